// Stands in for the app's socket.io server (BuildConfig.SERVER_URL https://prod.mathapp.example, which stubs/hosts
// points at 127.0.0.3:443): netty-socketio (engine.io v3, the protocol of socket.io-client 1.0.x) with TLS.
// A connection carries the access token and the class id as query parameters (token, classId); an unknown token
// is refused. A connection for a running test counts as the student being online in it (Backend).
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.InputStream;

final class SocketServer {
    private SocketIOServer server;

    void start(final Backend backend, String host, int port) throws Exception {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setKeyStoreFormat("JKS");
        config.setKeyStorePassword(Tls.PASSWORD);
        config.setPingInterval(5000);
        config.setPingTimeout(10000);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> backend.isValidToken(data.getSingleUrlParam("token")));
        try (InputStream keyStore = Tls.openKeyStore()) {
            config.setKeyStore(keyStore);
            server = new SocketIOServer(config);
            server.addConnectListener(client -> {
                try {
                    backend.socketConnected(client.getSessionId().toString(),
                            client.getHandshakeData().getSingleUrlParam("token"),
                            client.getHandshakeData().getSingleUrlParam("classId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.addDisconnectListener(client -> {
                try {
                    backend.socketDisconnected(client.getSessionId().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.start();
        }
    }

    void stop() {
        server.stop();
    }
}
