// Stands in for the app's servers as a whole: starts and stops the three stub servers of stubs/server, each on the
// address stubs/hosts gives its host (by default):
//   ApiServer     https://127.0.0.1:443  api.server.example, prod.mathtool.example (Pusher/auth), prod.app.example
//                                         (pictures), api.example: the REST backend (Backend)
//   PusherServer  wss://127.0.0.2:443    ws-us3.pusher.com: the Pusher protocol
//   SocketServer  https://127.0.0.3:443  prod.mathapp.example: socket.io
// The JVM that runs the app needs -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-tls.jks
// -Djavax.net.ssl.trustStorePassword=stubpass (surefire's argLine has them). The servers read target/stub-tls.jks
// (-Dstubserver.keystore to change) and stubs/server/data.json (-Dstubserver.data), relative to the working folder.
// start() and stop() may be called more than once; StubServerListener calls them once per test JVM, outside
// Robolectric's sandbox. A copy of these classes loaded inside the sandbox sees the system property
// "stubserver.running" and does not start a second set. By hand: StubServers.main (runs until killed).
//
// How a test plays a teacher or a student (state lives in the server; a test reaches it only over the network,
// with HttpsURLConnection or any client, and the hosts file and trust store above):
// - Form posts (application/x-www-form-urlencoded) to https://api.server.example/api/<route>, token as
//   ?access_token=<token>; answers are JSON; errors are {"code","message","error":{"statusCode","code","message"}}.
// - Account: POST AppUsers firstName, lastName, email, password, role=teacher|student; then POST AppUsers/login
//   email, password -> data.user.accessToken and data.user.id. (Google/Apple: see Backend for the token rule.)
// - Teacher: POST Classes className -> data.class.id, data.class.classCode; POST TestSets name, disabledFunctions[0]..
//   -> id; POST Classes/startTest classId[, testSetId], startTime, endTime (UTC yyyy-MM-dd'T'HH:mm:ss.SSS'Z';
//   "2097-01-01T00:00:00.000Z" = no timer) -> invites every student of the class; POST TestSets/change classId,
//   testSetId -> Pusher testSetChanged; POST ClassStudents/deleteSelected classId, ids=["<class student id>"] -> the
//   student gets studentKickedFromTest; POST Classes/endTest classId -> Pusher testEnded on presence-class-<classId>.
// - Student: POST ClassStudents/joinClassByCode request={"classCode":"123456"} -> Result.classId (the teacher gets
//   studentJoinedClass); GET ClassStudents/invites/pending -> data[] of running tests; to be online in the test,
//   open a socket.io connection (io.socket:socket.io-client 1.0.x):
//       IO.Options o = new IO.Options(); o.forceNew = true; o.reconnection = false;
//       o.transports = new String[]{"websocket"}; o.query = "token=" + token + "&classId=" + classId;
//       Socket s = IO.socket("https://prod.mathapp.example", o); s.connect();
//   -> the teacher gets studentJoinedTest (takingTest 2); s.disconnect() -> studentDisconnected (takingTest 4);
//   POST ClassStudents/test/leave classId -> studentLeftTest (takingTest 3); POST ClassStudents/lastTappedCalc
//   classId -> lastTappedCalc. Each of these test events is also a log of GET Classes/test?classId= (unreadLogIds).
// - Versions and blacklist: write a JSON file like stubs/server/data.json and set -Dstubserver.data to it (the
//   server reads it on every request): {"versions":{"android":{"required":{"code":N},"recommended":{"code":N}}},
//   "blacklist":[{"brand":"<Build.MANUFACTURER>","codename":"<Build.DEVICE>"}]}.
package stubserver;

public final class StubServers {
    // Each server listens where the hosts file (-Djdk.net.hosts.file) puts the host the app contacts.
    static final String API_HOST = address("api.server.example");
    static final String PUSHER_HOST = address("ws-us3.pusher.com");
    static final String SOCKET_HOST = address("prod.mathapp.example");
    static final int PORT = 443;

    private static ApiServer api;
    private static PusherServer pusher;
    private static SocketServer socket;

    private StubServers() {
    }

    private static String address(String host) {
        try {
            return java.net.InetAddress.getByName(host).getHostAddress();
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException("stubs/hosts names no address for " + host, e);
        }
    }

    public static synchronized void start() throws Exception {
        if (api != null || Boolean.getBoolean("stubserver.running")) {
            return;
        }
        Backend backend = new Backend();
        pusher = new PusherServer(PUSHER_HOST, PORT);
        pusher.startAndWait();
        backend.setPusher(pusher);
        socket = new SocketServer();
        socket.start(backend, SOCKET_HOST, PORT);
        api = new ApiServer(backend);
        api.start(API_HOST, PORT);
        System.setProperty("stubserver.running", "true");
    }

    public static synchronized void stop() {
        if (api == null) {
            return;
        }
        api.stop();
        socket.stop();
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        api = null;
        socket = null;
        pusher = null;
        System.clearProperty("stubserver.running");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("REST backend  https://" + API_HOST + ":" + PORT
                + "  (api.server.example, prod.mathtool.example, prod.app.example, api.example)");
        System.out.println("Pusher        wss://" + PUSHER_HOST + ":" + PORT + "  (ws-us3.pusher.com, key " + PusherServer.APP_KEY + ")");
        System.out.println("socket.io     https://" + SOCKET_HOST + ":" + PORT + "  (prod.mathapp.example)");
        System.out.println("Running until killed.");
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        Thread.currentThread().join();
    }
}
