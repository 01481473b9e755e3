package com.pelranix.pelranix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowActivity;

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

    /** The calculator page's WebView: one per process, made by PelraNixApplication. */
    protected static WebView page() {
        return CalculatorWebViewClass.getInstance().getCalculatorWebView();
    }

    /** The object the page calls as window.CalculatorWebInterface. */
    protected static CalculatorWebInterface bridge() {
        return (CalculatorWebInterface) shadowOf(page()).getJavascriptInterface("CalculatorWebInterface");
    }

    /** The WebView's part: index.html finishes loading (Robolectric's WebView loads nothing itself). */
    protected static void loadPage() {
        WebView page = page();
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/index.html");
    }

    /** Keeps every script the app runs in a WebView (ShadowWebView keeps the last); @Config(shadows = ...). */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        public static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Android's part: frames drawn for a second each, so view animations (drawer, menus) run. */
    protected static void drawFrames(Activity activity, int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    /** The next activity the app starts of the given class (others started meanwhile are passed over). */
    protected static Intent started(Class<?> activity) {
        Intent[] found = new Intent[1];
        waitFor(activity.getSimpleName() + " started", () -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the shown view with the text, or the clickable view that holds it, as a finger would. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Plays the user and Android after a tap on a picture: allows storage access if the app asked for it, and answers
     * the cropper's request for an image (ACTION_GET_CONTENT) with a picture, as a picker would. The cropper's result
     * goes back to the screen. Needs @GraphicsMode(NATIVE) for real image bytes.
     */
    protected void pickPicture(Activity screen) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        assertTrue(Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction()));
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/" + UUID.randomUUID());
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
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
