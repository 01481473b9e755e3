package com.pelranix.pelranix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.PopupWindow;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.StudentTestInviteActivity;
import com.pelranix.pelranix.events.MyAccessibilityServiceEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the student jobs share: a teacher and a class played through the API, the calculator started as the
 * launcher does, and Android's side of Do Not Disturb access, the accessibility service and screen pinning.
 */
@Config(shadows = {StudentJobs.RecordingWebView.class, StudentJobs.OneLockTaskState.class})
public abstract class StudentJobs extends JobTest {

    /** Keeps every script the app sends to the calculator page (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Screen pinning is one state of the device, whichever context asks (Robolectric keeps one per context). */
    @Implements(ActivityManager.class)
    public static class OneLockTaskState extends ShadowActivityManager {
        static int state = ActivityManager.LOCK_TASK_MODE_NONE;

        @Override
        public void setLockTaskModeState(int lockTaskModeState) {
            state = lockTaskModeState;
        }

        @Implementation
        @Override
        protected int getLockTaskModeState() {
            return state;
        }
    }

    /** How lockdowns ended, as the overlay reported them. */
    protected final List<MyAccessibilityServiceEvent.TestEndedReason> endings = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(MyAccessibilityServiceEvent event) {
        if (event.getEventType() == MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED) {
            endings.add(event.getTestEndedReason());
        }
    }

    @Before
    public void listen() {
        // Android creates the manifest's providers as the process starts; Robolectric does not. This one tells
        // PelraNixApplication when the app comes to the foreground (its invitation poll runs only then).
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        OneLockTaskState.state = ActivityManager.LOCK_TASK_MODE_NONE;
        EventBus.getDefault().register(this);
    }

    /** The student leaves the app: its screens close and it goes to the background (its timers stop). */
    @After
    public void leaveTheApp() {
        EventBus.getDefault().unregister(this);
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Answers still on their way (the invitation poll's) arrive while the app is in the background.
        long end = System.currentTimeMillis() + 1500;
        waitFor("answers on their way", () -> System.currentTimeMillis() > end);
        // The process ends with the test: the next test's Application is a new one.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(PelraNixApplication.pelraNixApplication);
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts the activity with the Intent the app sent, as Android does. */
    protected <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(screen);
        return screen;
    }

    protected Account teacher;
    protected Account student;
    protected String classId;
    protected String classCode;

    /** A teacher with a class, and a student signed in on this device. */
    protected void teacherAndStudent(boolean joined) {
        teacher = account("teacher", "Grace", "Hopper");
        JSONObject klass = api("POST", "Classes", teacher.token, "className", "Algebra").optJSONObject("data").optJSONObject("class");
        classId = klass.optString("id");
        classCode = klass.optString("classCode");
        student = account("student", "Ada", "Lovelace");
        if (joined) {
            api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + classCode + "\"}");
        }
        signIn(student);
    }

    /** The teacher starts a test with a custom calculator that disables the given functions. */
    protected void startTest(Account teacher, String classId, String... disabled) {
        String[] fields = new String[2 + 2 * disabled.length];
        fields[0] = "name";
        fields[1] = "Quiz calc";
        for (int i = 0; i < disabled.length; i++) {
            fields[2 + 2 * i] = "disabledFunctions[" + i + "]";
            fields[3 + 2 * i] = disabled[i];
        }
        String testSetId = api("POST", "TestSets", teacher.token, fields).optString("id");
        api("POST", "Classes/startTest", teacher.token, "classId", classId, "testSetId", testSetId);
    }

    /** The class's students as the teacher's roster reads them. */
    protected static JSONObject classStudent(Account teacher, String classId, String studentId) {
        try {
            String filter = URLEncoder.encode("{\"where\":{\"classId\":\"" + classId + "\",\"studentId\":\"" + studentId + "\"}}", "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.server.example/api/ClassStudents?filter="
                    + filter + "&access_token=" + teacher.token).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            connection.getInputStream().transferTo(body);
            return new JSONArray(body.toString("UTF-8")).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitLonger(String what, int seconds, BooleanSupplier condition) {
        for (int i = 1; i < seconds / 15; i++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError notYet) {
                // the condition may need more time: one more round
            }
        }
        waitFor(what, condition);
    }

    protected ActivityController<CalculatorActivity> calculator;

    /** Starts the calculator as the launcher does. */
    protected CalculatorActivity launch() {
        calculator = open(CalculatorActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return calculator.get();
    }

    /** The next activity the app started of that class (others started meanwhile are passed over). */
    protected Intent started(Class<? extends Activity> activityClass) {
        Intent[] found = new Intent[1];
        waitFor(activityClass.getSimpleName() + " started", () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the view that shows the text, as a user would. */
    protected static void click(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing on screen shows \"" + text + "\"");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected ActivityController<StudentTestInviteActivity> wizard;

    /** The invitation pop-up, once the app's poll has shown it. */
    protected PopupWindow invitation() {
        waitLonger("the invitation", 30, () -> UtilityFunctions.getTestInvitationPopupWindow() != null
                && UtilityFunctions.getTestInvitationPopupWindow().isShowing());
        return UtilityFunctions.getTestInvitationPopupWindow();
    }

    /** The wizard the app started comes to the front (and the one before it, if any, goes). */
    protected void wizardStarted() {
        ActivityController<StudentTestInviteActivity> previous = wizard;
        (previous != null ? previous : calculator).pause();
        wizard = open(StudentTestInviteActivity.class, started(StudentTestInviteActivity.class));
        if (previous != null) {
            previous.stop().destroy();
        } else {
            calculator.stop();
        }
    }

    protected View wizardScreen() {
        return wizard.get().getWindow().getDecorView();
    }

    /**
     * From the invitation's Join to the calculator locked in the test, through the wizard's steps; the student
     * gives Android's permissions that are not yet given.
     */
    protected void joinThroughTheWizard() throws Exception {
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        if (find(wizardScreen(), app.getString(R.string.ly_join_step_dnd_button)) != null) {
            click(wizardScreen(), app.getString(R.string.ly_join_step_dnd_button));
            grantDoNotDisturbAccess();
            wizardStarted();
        }
        if (MyAccessibilityService.myAccessibilityService == null) {
            click(wizardScreen(), app.getString(R.string.ly_join_step_accessibility_button));
            turnOnAccessibilityService();
            wizardStarted();
        }
        pinInTheWizard();
        wizardFinished(true);
        assertTrue("locked", MyAccessibilityService.isInLockdown);
    }

    /** The wizard's last step: the student pins the app (and confirms Android's prompt). */
    protected void pinInTheWizard() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(wizardScreen(), app.getString(R.string.ly_join_step_pin_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /** The wizard finishes and the calculator below it comes back to the front (with its Intent, if it sent one). */
    protected void wizardFinished(boolean calculatorStarted) {
        waitLonger("the wizard done", 30, () -> wizard.get().isFinishing());
        Intent back = calculatorStarted ? started(CalculatorActivity.class) : null;
        wizard.pause();
        calculator.restart();
        if (back != null) {
            calculator.newIntent(back);
        }
        calculator.resume();
        wizard.stop().destroy();
        wizard = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ---- Android's side: what the student turns on in Settings, and the system's answers ----

    protected void grantDoNotDisturbAccess() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    /** The student turns the service on in Settings: Android creates it, binds it and connects it. */
    protected MyAccessibilityService turnOnAccessibilityService() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getName());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        // The windows on screen as Android lists them: the app, and the service's 3x2 check view on top.
        AccessibilityWindowInfo appWindow = AccessibilityWindowInfo.obtain();
        ((ShadowAccessibilityWindowInfo) Shadow.extract(appWindow)).setBoundsInScreen(new Rect(0, 0, 1080, 1920));
        ((ShadowAccessibilityWindowInfo) Shadow.extract(appWindow)).setLayer(1);
        AccessibilityWindowInfo checkView = AccessibilityWindowInfo.obtain();
        ((ShadowAccessibilityWindowInfo) Shadow.extract(checkView)).setBoundsInScreen(new Rect(4, 3, 7, 5));
        ((ShadowAccessibilityWindowInfo) Shadow.extract(checkView)).setLayer(2);
        shadowOf(service).setWindows(Arrays.asList(appWindow, checkView));
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)))
                .init(new IAccessibilityServiceConnection.Default() {
                    @Override
                    public AccessibilityServiceInfo getServiceInfo() {
                        return info;
                    }
                }, 1, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The student unpins the app with Android's gesture. */
    protected void unpin() {
        OneLockTaskState.state = ActivityManager.LOCK_TASK_MODE_NONE;
    }
}
