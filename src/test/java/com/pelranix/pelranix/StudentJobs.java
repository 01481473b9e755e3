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
import android.view.accessibility.AccessibilityWindowInfo;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.StudentTestInviteActivity;
import com.pelranix.pelranix.events.MyAccessibilityServiceEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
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

/**
 * What the student jobs share: a teacher and a class played through the API, the app's screens started as Android
 * starts them, and Android's side of Do Not Disturb access, the accessibility service and screen pinning.
 */
@Config(shadows = {JobTest.PageScripts.class, StudentJobs.OneLockTaskState.class})
public abstract class StudentJobs extends JobTest {

    /** Screen pinning is one state of the device, as on Android (Robolectric keeps one per context). */
    @Implements(ActivityManager.class)
    public static class OneLockTaskState extends ShadowActivityManager {
        static int state;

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
    private final List<ActivityController<?>> screens = new ArrayList<>();
    protected ActivityController<CalculatorActivity> calculator;
    protected ActivityController<StudentTestInviteActivity> wizard;
    protected Account teacher;
    protected Account student;
    protected String classId;
    protected String classCode;

    @Subscribe
    public void onEvent(MyAccessibilityServiceEvent event) {
        if (event.getEventType() == MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED) {
            endings.add(event.getTestEndedReason());
        }
    }

    @Before
    public void startProcess() {
        // Android creates the manifest's providers as the process starts (Robolectric does not); this one tells
        // PelraNixApplication when the app is in the foreground, where its invitation poll runs.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        OneLockTaskState.state = ActivityManager.LOCK_TASK_MODE_NONE;
        EventBus.getDefault().register(this);
    }

    /** The student leaves the app (its screens close, its poll stops) and the process ends. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(this);
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long end = System.currentTimeMillis() + 1500;
        waitFor("answers on their way", () -> System.currentTimeMillis() > end);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(PelraNixApplication.pelraNixApplication);
    }

    /** A teacher with a class, and a student (in the class, or not) signed in on this device. */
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
    protected static void startTest(Account teacher, String classId, String... disabled) {
        List<String> fields = new ArrayList<>(List.of("name", "Quiz calc"));
        for (int i = 0; i < disabled.length; i++) {
            fields.addAll(List.of("disabledFunctions[" + i + "]", disabled[i]));
        }
        String testSetId = api("POST", "TestSets", teacher.token, fields.toArray(new String[0])).optString("id");
        api("POST", "Classes/startTest", teacher.token, "classId", classId, "testSetId", testSetId);
    }

    /** The student's row in the teacher's roster (GET ClassStudents). */
    protected JSONObject rosterRow() {
        try {
            String filter = URLEncoder.encode("{\"where\":{\"classId\":\"" + classId + "\",\"studentId\":\"" + student.id + "\"}}", "UTF-8");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new URL("https://api.server.example/api/ClassStudents?filter=" + filter + "&access_token=" + teacher.token)
                    .openStream().transferTo(body);
            return new JSONArray(body.toString("UTF-8")).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitLonger(String what, int rounds, BooleanSupplier condition) {
        for (int i = 1; i < rounds; i++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError notYet) {
                // one more round
            }
        }
        waitFor(what, condition);
    }

    /** Starts the activity with the Intent the app sent, as Android does. */
    protected <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(screen);
        return screen;
    }

    protected CalculatorActivity launch() {
        calculator = open(CalculatorActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return calculator.get();
    }

    /** The invitation pop-up, once the app's poll shows it. */
    protected PopupWindow invitation() {
        waitLonger("the invitation", 2, () -> UtilityFunctions.getTestInvitationPopupWindow() != null
                && UtilityFunctions.getTestInvitationPopupWindow().isShowing());
        return UtilityFunctions.getTestInvitationPopupWindow();
    }

    /** The wizard the app started comes to the front over the calculator (or the wizard before it, which goes). */
    protected void wizardStarted() {
        ActivityController<?> below = wizard != null ? wizard : calculator;
        below.pause();
        wizard = open(StudentTestInviteActivity.class, started(StudentTestInviteActivity.class));
        below.stop();
        if (below != calculator) {
            below.destroy();
        }
    }

    protected View wizardScreen() {
        return wizard.get().getWindow().getDecorView();
    }

    /** From the invitation's Join through the wizard (giving what Android has not been given) to the locked test. */
    protected void joinThroughTheWizard() throws Exception {
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        if (find(wizardScreen(), app.getString(R.string.ly_join_step_dnd_button)) != null) {
            tap(wizardScreen(), app.getString(R.string.ly_join_step_dnd_button));
            grantDoNotDisturbAccess();
            wizardStarted();
        }
        if (!MyAccessibilityService.getIsAccessibilityConnected()) {
            tap(wizardScreen(), app.getString(R.string.ly_join_step_accessibility_button));
            turnOnAccessibilityService();
            wizardStarted();
        }
        pinInTheWizard();
        wizardFinished(true);
        assertTrue("locked", MyAccessibilityService.isInLockdown);
    }

    /** The wizard's last step: the student pins the app (Robolectric plays Android's prompt as accepted). */
    protected void pinInTheWizard() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(wizardScreen(), app.getString(R.string.ly_join_step_pin_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /** The wizard finishes; the calculator below comes back (with the Intent the wizard sent it, if any). */
    protected void wizardFinished(boolean calculatorStarted) {
        waitLonger("the wizard done", 2, () -> wizard.get().isFinishing());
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

    private static AccessibilityWindowInfo window(Rect bounds, int layer) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ((ShadowAccessibilityWindowInfo) Shadow.extract(window)).setBoundsInScreen(bounds);
        ((ShadowAccessibilityWindowInfo) Shadow.extract(window)).setLayer(layer);
        return window;
    }

    /** The student turns the service on in Settings: Android creates it, binds it and connects it. */
    protected void turnOnAccessibilityService() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getName());
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        // The windows Android lists: the app's, and the service's 3x2 check view on top.
        shadowOf(service).setWindows(List.of(window(new Rect(0, 0, 1080, 1920), 1), window(new Rect(4, 3, 7, 5), 2)));
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)))
                .init(new IAccessibilityServiceConnection.Default() {
                    @Override
                    public AccessibilityServiceInfo getServiceInfo() {
                        return info;
                    }
                }, 1, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The student unpins the app with Android's gesture. */
    protected static void unpin() {
        OneLockTaskState.state = ActivityManager.LOCK_TASK_MODE_NONE;
    }
}
