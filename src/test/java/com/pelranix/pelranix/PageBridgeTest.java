package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.StatsTutorialActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Job 2: the page drives the app through the CalculatorWebInterface object its WebView was given. The activity's
 * package is instrumented so that its System.currentTimeMillis follows the looper's clock, as on a device.
 */
@Config(instrumentedPackages = "com.pelranix.pelranix.activities")
public class PageBridgeTest extends JobTest {

    @Test
    public void pageCallsReachTheApp() {
        prefs().edit().putInt("VIBRATION_TYPE", 3).apply();
        CalculatorActivity activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        loadPage();
        CalculatorWebInterface page = bridge();
        View crashed = activity.findViewById(R.id.calculator_crashed_pop_up_container);

        // Heartbeat: silence over 10 s shows the crashed pop-up, the next heartbeat hides it.
        page.sendIAmAliveMessage();
        idle(Duration.ofSeconds(8));
        assertEquals(View.GONE, crashed.getVisibility());
        idle(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, crashed.getVisibility());
        page.sendIAmAliveMessage();
        idle(Duration.ofSeconds(2));
        assertEquals(View.GONE, crashed.getVisibility());

        // Brightness slider: the window and the stored value follow; NaN is ignored.
        page.updateBrightness(0.25f);
        idle(Duration.ZERO);
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        page.updateBrightness(Float.NaN);
        idle(Duration.ZERO);
        assertEquals(0.25f, prefs().getFloat("screenBrightness", -1), 0.001f);

        // Key vibration by the saved setting: heavy 30 ms, medium 20 ms, off none.
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        page.calcVibrate();
        idle(Duration.ZERO);
        assertEquals(30, vibrator.getMilliseconds());
        activity.findViewById(R.id.vibrationButtonMedium).performClick();
        page.calcVibrate();
        idle(Duration.ofSeconds(1));
        assertEquals(20, vibrator.getMilliseconds());
        activity.findViewById(R.id.vibrationButtonOff).performClick();
        page.calcVibrate();
        idle(Duration.ZERO);
        assertFalse(vibrator.isVibrating());

        // Each input counts towards rate-us and input analytics.
        SharedPreferences analytics = app.getSharedPreferences("analyticsSharedPreferences", Context.MODE_PRIVATE);
        int rateUs = prefs().getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0);
        int inputs = analytics.getInt("nInputs", 0);
        page.inputCreated();
        assertEquals(rateUs + 1, prefs().getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0));
        assertEquals(inputs + 1, analytics.getInt("nInputs", 0));

        // The page's profile picture opens the drawer.
        page.showDrawer();
        drawFrames(activity, 3);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        // Paste: the clipboard text comes back escaped; an empty clipboard gives no answer.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "it's 2\\3\n"));
        page.getClipboardContent();
        idle(Duration.ZERO);
        assertEquals("nativeCalls.getClipboardContent('it\\'s 2\\\\3\\n');", shadowOf(page()).getLastEvaluatedJavascript());
        // A clip of a link, not text, is pasted as its text.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://maker.example/x")));
        page.getClipboardContent();
        idle(Duration.ZERO);
        assertEquals("nativeCalls.getClipboardContent('https://maker.example/x');", shadowOf(page()).getLastEvaluatedJavascript());

        page.navigateToStatsTutorial();
        idle(Duration.ZERO);
        assertEquals(StatsTutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
