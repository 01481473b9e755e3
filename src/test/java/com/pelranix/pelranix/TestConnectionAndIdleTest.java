package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pelranix.pelranix.utilities.CalculatorWebViewClass;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Job 20's rules: a dropped and restored connection asks ClassStudents/test/reconnect, an idle screen dims after
 * 60 s and goes dark after 120 s (not under a pop-up), and a tap wakes it to the student's own brightness and reaches
 * the teacher (ClassStudents/lastTappedCalc). The calculator screen reads System.currentTimeMillis(); instrumented, it
 * reads the clock that idleFor moves, as on a device where the wall clock and the looper's timers move together.
 */
@Config(instrumentedPackages = "com.pelranix.pelranix.activities")
public class TestConnectionAndIdleTest extends StudentJobs {

    private View overlay;

    private int debugColor() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((ColorDrawable) overlay.findViewById(R.id.debug_window).getBackground()).getColor();
    }

    private float brightness() {
        return calculator.get().getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void reconnectIdleDimmingAndTaps() throws Exception {
        teacherAndStudent(true);
        startTest(teacher, classId);
        launch();
        bridge().updateBrightness(0.6f);
        shadowOf(Looper.getMainLooper()).idle();
        joinThroughTheWizard();
        overlay = CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0xFFFF0000, debugColor());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitFor("the reconnect answered", () -> debugColor() == 0xFF00FF00);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        long tick = System.currentTimeMillis() + 6000;
        waitFor("a tick", () -> System.currentTimeMillis() > tick);
        assertEquals("not under the joined-test prompt", 0.6f, brightness(), 0.001f);
        overlay.findViewById(R.id.joinedTestModeDialogButton).performClick();
        waitFor("dimmed after 60 s", () -> brightness() == 0.15f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("dark after 120 s", () -> brightness() == 0f);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.wake_up_screen_button).getVisibility());

        overlay.findViewById(R.id.touchListener).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the student's own brightness back", 0.6f, brightness(), 0.001f);
        assertEquals("and kept", 0.6f, prefs().getFloat("screenBrightness", -1), 0.001f);
        assertEquals(View.GONE, overlay.findViewById(R.id.wake_up_screen_button).getVisibility());
        waitLonger("the tap reported", 3, () -> !rosterRow().isNull("lastTappedCalc"));
    }
}
