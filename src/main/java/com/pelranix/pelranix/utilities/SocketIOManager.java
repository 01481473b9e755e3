package com.pelranix.pelranix.utilities;

import android.os.Handler;
import android.os.Looper;

import com.pelranix.pelranix.BuildConfig;
import com.pelranix.pelranix.events.SocketConnectionStatusEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Single shared socket.io connection to the server at BuildConfig.SERVER_URL. A student's connection carries the
 * access token and the class id of the test, and counts as the student being online in that test. Connection
 * changes are posted as SocketConnectionStatusEvent on the main thread. The class id is kept across disconnects.
 */
public class SocketIOManager {

    private static final SocketIOManager ourInstance = new SocketIOManager();

    private Socket socket;
    private String classId;

    public static SocketIOManager getInstance() {
        return ourInstance;
    }

    private SocketIOManager() {
    }

    public synchronized void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * Does nothing without a token or while a connection is open or being opened. Reconnecting is left to the
     * caller, so automatic reconnection is off.
     */
    public synchronized void connect(String accessToken) {
        if (accessToken == null || socket != null) {
            return;
        }

        final String connectionClassId = classId;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[]{"websocket"};
        try {
            options.query = "token=" + URLEncoder.encode(accessToken, "UTF-8")
                    + "&classId=" + URLEncoder.encode(connectionClassId == null ? "" : connectionClassId, "UTF-8");
            socket = IO.socket(BuildConfig.SERVER_URL, options);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            CCLogger.log_e(e, "Could not create the socket");
            return;
        }

        final Socket connectingSocket = socket;
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                CCLogger.log_d("---G: Socket connected");
                postStatus(true, connectionClassId);
            }
        });
        Emitter.Listener lostListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                CCLogger.log_d("---G: Socket disconnected or failed to connect");
                closeSocket(connectingSocket);
                postStatus(false, connectionClassId);
            }
        };
        socket.on(Socket.EVENT_DISCONNECT, lostListener);
        socket.on(Socket.EVENT_CONNECT_ERROR, lostListener);
        socket.on(Socket.EVENT_ERROR, lostListener);
        socket.connect();
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Safe when never connected. No status event is posted for a disconnect asked for here.
     */
    public synchronized void disconnect() {
        if (socket != null) {
            closeSocket(socket);
        }
    }

    private synchronized void closeSocket(Socket closingSocket) {
        closingSocket.off();
        closingSocket.close();
        if (socket == closingSocket) {
            socket = null;
        }
    }

    private void postStatus(final boolean isConnected, final String connectionClassId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new SocketConnectionStatusEvent(isConnected, connectionClassId));
            }
        });
    }
}
