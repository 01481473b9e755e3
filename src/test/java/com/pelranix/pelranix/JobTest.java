package com.pelranix.pelranix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.pelranix.pelranix.utilities.UtilityFunctions;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: the app runs under Robolectric against the stub servers (started once per test JVM by
 * stubserver.StubServerListener). The other side of a job (a teacher, a student's device) is played through the
 * server's HTTPS API and a socket.io client, as the real people's apps would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: the app's answers come from other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A call to the backend, as another person's app makes it: form fields in, JSON out (errors too). */
    protected static JSONObject api(String method, String route, String token, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            String query = token == null ? "" : "?access_token=" + token;
            if (method.equals("GET") && form.length() > 0) {
                query += (query.isEmpty() ? "?" : "&") + form;
            }
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("https://api.server.example/api/" + route + query).openConnection();
            connection.setRequestMethod(method);
            if (!method.equals("GET")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String text = body.toString("UTF-8");
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(method + " " + route, e);
        }
    }

    /** An account made and logged in through the API. */
    protected static final class Account {
        public final String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@school.example";
        public final String password = "Secret123";
        public String firstName;
        public String lastName;
        public String role;
        public String id;
        public String token;
        public JSONObject login;
    }

    protected static Account account(String role, String firstName, String lastName) {
        Account account = new Account();
        account.role = role;
        account.firstName = firstName;
        account.lastName = lastName;
        api("POST", "AppUsers", null, "firstName", firstName, "lastName", lastName, "email", account.email,
                "password", account.password, "role", role);
        account.login = api("POST", "AppUsers/login", null, "email", account.email, "password", account.password);
        JSONObject user = account.login.optJSONObject("data").optJSONObject("user");
        account.id = user.optString("id");
        account.token = user.optString("accessToken");
        return account;
    }

    /** Signs the app in as the account, with the app's own code for a login answer. */
    protected void signIn(Account account) {
        UtilityFunctions.getInstance().saveValuesToCache(app, account.login);
    }

    /** A student's device online in a running test (socket.io, as the app's SocketIOManager connects). */
    protected static Socket online(Account student, String classId) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[]{"websocket"};
        options.query = "token=" + student.token + "&classId=" + classId;
        Socket socket = IO.socket("https://prod.mathapp.example", options);
        socket.connect();
        return socket;
    }

    /** Clicks the view under root that shows this text, or its clickable parent (layouts give some no id). */
    protected static boolean clickText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            while (!root.hasOnClickListeners() && root.getParent() instanceof android.view.View) {
                root = (android.view.View) root.getParent();
            }
            return root.performClick();
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            if (clickText(((android.view.ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
