/*
 * Runs one end-to-end test of a student locked into a test. The teacher starts a test, and the
 * student joins through the invitation pop-up and the wizard, repeating the pin step. The teacher
 * then switches the test set and finally ends the test. Server changes go through api, and the
 * outcome is read from MyAccessibilityService, the page scripts, preferences and system services.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelranix.pelranix.events.MyAccessibilityServiceEvent.TestEndedReason;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** Job 20: in a test, the teacher changes the calculator, then ends the test; the lock shows both. */
public class InTestTest extends StudentJobs {

    @Test
    public void theTeachersCalcChangeReachesTheLockAndEndingTheTestReleasesIt() throws Exception {
        // The test starts with "sin", and do-not-disturb access and the accessibility service are
        // granted before launch, so the join can go all the way to the lock.
        teacherAndStudent(true);
        startTest(teacher, classId, "sin");
        grantDoNotDisturbAccess();
        turnOnAccessibilityService();
        launch();
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        // Pinned, and unpinned before the wizard connects: the pin step comes back and the student pins again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(wizardScreen(), app.getString(R.string.ly_join_step_pin_button));
        // Unpinning before the wizard connects sends it back to the pin step, and pinning again
        // must still let it finish.
        unpin();
        pinInTheWizard();
        wizardFinished(true);
        // The overlay is the root view that holds the calculator WebView while locked.
        View overlay = CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();
        overlay.findViewById(R.id.joinedTestModeDialogButton).performClick();

        // The new set disables cos and matrix-calc, and switching the class to it must reach the
        // student during the test.
        String stricter = api("POST", "TestSets", teacher.token, "name", "Stricter", "disabledFunctions[0]", "cos",
                "disabledFunctions[1]", "matrix-calc").optString("id");
        api("POST", "TestSets/change", teacher.token, "classId", classId, "testSetId", stricter);
        View dialog = overlay.findViewById(R.id.singleButtonDialogContainer);
        // The change arrives asynchronously, so the dialog is polled until it shows.
        waitFor("the calc control dialog", dialog::isShown);
        assertEquals(app.getString(R.string.notification_calc_control_updated_title),
                ((TextView) overlay.findViewById(R.id.singleButtonDialogTitle)).getText().toString());
        // The newest page script must disable cos and matrix-calc and no longer sin, so the new
        // set replaced the old one.
        String disabled = PageScripts.scripts.get(PageScripts.scripts.size() - 1);
        assertTrue(disabled, disabled.startsWith("nativeCalls.disableButtons([") && disabled.contains("'cos'")
                && disabled.contains("'matrix-calc'") && !disabled.contains("'sin'"));
        overlay.findViewById(R.id.singleButtonDialogButton).performClick();
        assertFalse(dialog.isShown());

        api("POST", "Classes/endTest", teacher.token, "classId", classId);
        // Ending the test must give exactly one TEST_ENDED ending and set TEST_MODE back to 0.
        waitFor("the lock released", () -> !MyAccessibilityService.isInLockdown);
        assertEquals(List.of(TestEndedReason.TEST_ENDED), endings);
        assertEquals(0, prefs().getInt("TEST_MODE", -1));
        // The overlay is detached and both the Pusher and socket.io connections are closed.
        assertFalse(overlay.isAttachedToWindow() || PusherManager.getInstance(app).isConnected() || SocketIOManager.getInstance().isConnected());
        assertTrue(PageScripts.scripts.contains("nativeCalls.exitTestMode()"));
        // The interruption filter must be back to ALL, undoing the do-not-disturb set for the
        // lock.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
    }
}
