/*
 * Runs self lockdown from the calculator's drawer. selfLock() goes through the confirm dialog, the
 * join wizard and the PIN, checks that the lock is on, and returns the WebView's root view, under
 * which the lock overlay's views are found. The single test then checks the signal bars, a join
 * closed before its connections are up, the emergency exit and its timestamp dialog, and a second
 * lock from which an invitation is joined. MyAccessibilityService.isInLockdown and the TEST_MODE
 * preference carry the state from step to step.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranix.pelranix.events.MyAccessibilityServiceEvent.TestEndedReason;
import com.pelranix.pelranix.events.PusherConnectionStatusEvent;
import com.pelranix.pelranix.events.SocketConnectionStatusEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Job 19: self lockdown from the drawer, its emergency exit, and a test joined from the lock. */
public class SelfLockdownTest extends StudentJobs {

    /**
     * Needs the calculator launched and the accessibility service on, as the test arranges first;
     * TEST_MODE 1 marks the self lock.
     */
    private View selfLock() {
        calculator.get().findViewById(R.id.selfLockdownFrame).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_continue));
        wizardStarted();
        pinInTheWizard();
        wizardFinished(true);
        assertTrue(MyAccessibilityService.isInLockdown);
        assertEquals(1, prefs().getInt("TEST_MODE", 0));
        // The overlay's dialogs are looked up under this root view rather than from the activity.
        return CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();
    }

    @Test
    public void selfLockEndsWithTheTimestampAndAnInvitationCanBeJoinedFromTheLock() throws Exception {
        teacherAndStudent(true);
        grantDoNotDisturbAccess();
        turnOnAccessibilityService();
        launch();
        View overlay = selfLock();
        assertTrue(PageScripts.scripts.contains("nativeCalls.setSelfLock()"));
        // The phone reports an unknown mobile signal (GSM 99): the top bar shows the weakest bars.
        shadowOf(MyAccessibilityService.myAccessibilityService.getSystemService(TelephonyManager.class))
                .setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        ImageView bars = overlay.findViewById(R.id.topBarFragmentSignalStrengthImage);
        // The drawable's source resource is compared, so no pixels are read.
        waitFor("the unknown signal", () -> shadowOf(bars.getDrawable()).getCreatedFromResId() == R.drawable.mobile_data_very_weak);

        // A join closed before its connections are up: Pusher and the socket report in after the close, before the
        // leave has torn them down, and the student stays in the self lock.
        overlay.findViewById(R.id.selfLockDialogOkButton).performClick();
        startTest(teacher, classId);
        waitLonger("the invitation on the lock", 2, overlay.findViewById(R.id.testInviteDialogContainer)::isShown);
        // Join, then close the joining dialog at once, before any connection event is posted.
        overlay.findViewById(R.id.testInviteDialogJoinButton).performClick();
        overlay.findViewById(R.id.joiningTestDialogCloseButton).performClick();
        // These are posted by hand in place of the real Pusher and socket clients, after the
        // close.
        EventBus.getDefault().post(new PusherConnectionStatusEvent(1, "NOT SET CLASS ID", null));
        EventBus.getDefault().post(new PusherConnectionStatusEvent(0, "NOT SET CLASS ID", null));
        EventBus.getDefault().post(new SocketConnectionStatusEvent(true, classId));
        waitFor("the teacher told", () -> rosterRow().optInt("takingTest") == 3);
        // It is still 1, so the closed join left the self lock in place.
        assertEquals(1, prefs().getInt("TEST_MODE", 0));

        WebView page = CalculatorWebViewClass.getInstance().getCalculatorWebView();
        ((CalculatorWebInterface) shadowOf(page).getJavascriptInterface("CalculatorWebInterface")).exit_test();
        shadowOf(Looper.getMainLooper()).idle();
        overlay.findViewById(R.id.emergencyExitDialogExitTest).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MyAccessibilityService.isInLockdown);
        assertEquals(0, prefs().getInt("TEST_MODE", -1));
        // List equality means exactly one ending was recorded, with the self-lock reason.
        assertEquals(List.of(TestEndedReason.EXITED_SELF_LOCK), endings);
        // The timestamp dialog names the student and gives the self-lock end reason.
        Dialog timestamp = ShadowDialog.getLatestDialog();
        assertEquals("Ada Lovelace", ((TextView) timestamp.findViewById(R.id.timestapDialogStudentName)).getText().toString());
        assertEquals(app.getString(R.string.timestamp_dialog_test_end_reason_ended_self_lock),
                ((TextView) timestamp.findViewById(R.id.testTimestampDialogMessage)).getText().toString());
        timestamp.findViewById(R.id.timestampDialogFinishButton).performClick();

        // A second self lock on the same account, this time joined into the teacher's test instead
        // of exited.
        overlay = selfLock();
        overlay.findViewById(R.id.selfLockDialogOkButton).performClick();
        startTest(teacher, classId);
        View invite = overlay.findViewById(R.id.testInviteDialogContainer);
        waitLonger("the invitation on the lock", 2, invite::isShown);
        assertEquals(app.getString(R.string.join_class_title, "Grace Hopper"),
                ((TextView) overlay.findViewById(R.id.testInviteDialogTeacherName)).getText().toString());
        overlay.findViewById(R.id.testInviteDialogJoinButton).performClick();
        // TEST_MODE 2 marks a joined test; the lockdown stays on, the class id is stored, the
        // page's last script switches it to test mode, and the roster shows 2.
        waitFor("the test joined", () -> prefs().getInt("TEST_MODE", 0) == 2);
        assertTrue(MyAccessibilityService.isInLockdown);
        assertEquals(classId, prefs().getString("STUDENT_TEST_CLASS_ID", ""));
        assertEquals("nativeCalls.setTestMode()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(2, rosterRow().getInt("takingTest"));
    }
}
