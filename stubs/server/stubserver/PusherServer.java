// Stands in for Pusher's hosted WebSocket service (wss://ws-us3.pusher.com:443/app/<key>?client=...&protocol=...,
// the host pusher-java-client uses for cluster us3; stubs/hosts points it at 127.0.0.2): the Pusher protocol on
// Java-WebSocket's server. connection_established with a socket id, ping/pong, subscribe/unsubscribe with the
// auth signature that Backend's Pusher/auth issued for that socket (HMAC-SHA256 with this server's secret),
// presence member data, and the events Backend triggers.
package stubserver;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.CustomSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speaks the Pusher WebSocket protocol to the app. onOpen checks the app key path and hands out a
 * random socket id, onMessage answers pings and routes subscribe and unsubscribe, and trigger fans
 * Backend's events out to a channel's subscribers. Private and presence subscriptions pass only
 * when auth equals APP_KEY plus sign() of the socket id, the channel and, for presence, the
 * channel data. The channels map is shared state guarded by this object's monitor, and
 * startAndWait must return before Backend is given the server.
 */
final class PusherServer extends WebSocketServer {
    /** The app key the app's PusherManager uses. */
    static final String APP_KEY = "YOUR_PUSHER_APP_KEY";
    /**
     * A real Pusher app's secret is fixed in its settings. This one is new in each JVM, so only
     * signatures made through sign() in the same run match.
     */
    private static final String SECRET;

    static {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        SECRET = Backend.hex(bytes);
    }

    private final SecureRandom random = new SecureRandom();
    /** channel -> subscribed connections, each with its channel_data (presence) or null. */
    private final Map<String, Map<WebSocket, JSONObject>> channels = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    PusherServer(String host, int port) throws Exception {
        super(new InetSocketAddress(host, port));
        // Surefire runs with -ea, and an assert in Java-WebSocket's SSLSocketChannel2 fails now and then during a
        // TLS handshake, which kills the selector thread: no later connection gets through. Run it as it ships.
        PusherServer.class.getClassLoader().setPackageAssertionStatus("org.java_websocket", false);
        // TLS 1.2 only: with TLS 1.3 the client's first frame can arrive with its last handshake message, and
        // Java-WebSocket's server channel drops it now and then, leaving the connection hanging.
        setWebSocketFactory(new CustomSSLWebSocketServerFactory(Tls.serverContext(), new String[]{"TLSv1.2"}, null));
        setReuseAddr(true);
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
            return Backend.hex(mac.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("Pusher stand-in did not start on " + getAddress(), startError);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor().split("\\?")[0];
        if (!path.equals("/app/" + APP_KEY)) {
            send(conn, "pusher:error", null, "{\"code\":4001,\"message\":\"App key not in this app\"}");
            conn.close(4001, "App key not in this app");
            return;
        }
        String socketId = random.nextInt(1000000000) + "." + random.nextInt(1000000000);
        conn.setAttachment(socketId);
        send(conn, "pusher:connection_established", null, "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            String event = json.optString("event");
            Object data = json.opt("data");
            JSONObject dataJson = data instanceof JSONObject ? (JSONObject) data
                    : data instanceof String && ((String) data).startsWith("{") ? new JSONObject((String) data) : new JSONObject();
            // Pusher can relay client- events between members of private and presence channels
            // when the app allows them. This stub ignores every event except ping, subscribe and
            // unsubscribe.
            if (event.equals("pusher:ping")) {
                send(conn, "pusher:pong", null, "{}");
            } else if (event.equals("pusher:subscribe")) {
                subscribe(conn, dataJson);
            } else if (event.equals("pusher:unsubscribe")) {
                unsubscribe(conn, dataJson.optString("channel"));
            }
        } catch (Exception e) {
            send(conn, "pusher:error", null, "{\"code\":4200,\"message\":\"Bad message\"}");
        }
    }

    private synchronized void subscribe(WebSocket conn, JSONObject data) throws Exception {
        String channel = data.optString("channel");
        boolean presence = channel.startsWith("presence-");
        JSONObject member = null;
        if (presence || channel.startsWith("private-")) {
            String channelData = data.optString("channel_data");
            String signed = conn.getAttachment() + ":" + channel + (presence ? ":" + channelData : "");
            if (!data.optString("auth").equals(APP_KEY + ":" + sign(signed))) {
                send(conn, "pusher:error", null, "{\"code\":4009,\"message\":\"Invalid signature for " + channel + "\"}");
                return;
            }
            if (presence) {
                member = new JSONObject(channelData);
            }
        }
        Map<WebSocket, JSONObject> subscribers = channels.get(channel);
        if (subscribers == null) {
            subscribers = new LinkedHashMap<>();
            channels.put(channel, subscribers);
        }
        boolean newMember = member != null && !memberIds(subscribers).contains(member.optString("user_id"));
        subscribers.put(conn, member);
        if (!presence) {
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
            return;
        }
        JSONObject hash = new JSONObject();
        for (JSONObject m : subscribers.values()) {
            hash.put(m.optString("user_id"), m.has("user_info") ? m.get("user_info") : new JSONObject());
        }
        List<String> ids = memberIds(subscribers);
        JSONObject presenceData = new JSONObject().put("ids", new JSONArray(ids)).put("hash", hash).put("count", ids.size());
        send(conn, "pusher_internal:subscription_succeeded", channel, new JSONObject().put("presence", presenceData).toString());
        if (newMember) {
            for (WebSocket other : subscribers.keySet()) {
                if (other != conn) {
                    send(other, "pusher_internal:member_added", channel, member.toString());
                }
            }
        }
    }

    private synchronized void unsubscribe(WebSocket conn, String channel) {
        Map<WebSocket, JSONObject> subscribers = channels.get(channel);
        if (subscribers == null || !subscribers.containsKey(conn)) {
            return;
        }
        JSONObject member = subscribers.remove(conn);
        if (member != null && !memberIds(subscribers).contains(member.optString("user_id"))) {
            for (WebSocket other : subscribers.keySet()) {
                send(other, "pusher_internal:member_removed", channel, "{\"user_id\":" + JSONObject.quote(member.optString("user_id")) + "}");
            }
        }
        if (subscribers.isEmpty()) {
            channels.remove(channel);
        }
    }

    private static List<String> memberIds(Map<WebSocket, JSONObject> subscribers) {
        List<String> ids = new ArrayList<>();
        for (JSONObject m : subscribers.values()) {
            if (m != null && !ids.contains(m.optString("user_id"))) {
                ids.add(m.optString("user_id"));
            }
        }
        return ids;
    }

    /** Sends an event to every connection subscribed to the channel. */
    synchronized void trigger(String channel, String event, String data) {
        Map<WebSocket, JSONObject> subscribers = channels.get(channel);
        if (subscribers != null) {
            for (WebSocket conn : subscribers.keySet()) {
                send(conn, event, channel, data);
            }
        }
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        try {
            JSONObject message = new JSONObject().put("event", event).put("data", data);
            if (channel != null) {
                message.put("channel", channel);
            }
            conn.send(message.toString());
        } catch (Exception e) {
            // The connection closed meanwhile; onClose removes it.
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (String channel : new ArrayList<>(channels.keySet())) {
            unsubscribe(conn, channel);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }
}
