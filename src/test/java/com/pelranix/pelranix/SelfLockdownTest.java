package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelranix.pelranix.events.MyAccessibilityServiceEvent.TestEndedReason;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 19: self lockdown from the drawer, its emergency exit, and a test joined from the lock. */
public class SelfLockdownTest extends StudentJobs {

    private View selfLock() {
        calculator.get().findViewById(R.id.selfLockdownFrame).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_continue));
        wizardStarted();
        pinInTheWizard();
        wizardFinished(true);
        assertTrue(MyAccessibilityService.isInLockdown);
        assertEquals(1, prefs().getInt("TEST_MODE", 0));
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
        WebView page = CalculatorWebViewClass.getInstance().getCalculatorWebView();
        ((CalculatorWebInterface) shadowOf(page).getJavascriptInterface("CalculatorWebInterface")).exit_test();
        shadowOf(Looper.getMainLooper()).idle();
        overlay.findViewById(R.id.emergencyExitDialogExitTest).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MyAccessibilityService.isInLockdown);
        assertEquals(0, prefs().getInt("TEST_MODE", -1));
        assertEquals(List.of(TestEndedReason.EXITED_SELF_LOCK), endings);
        Dialog timestamp = ShadowDialog.getLatestDialog();
        assertEquals("Ada Lovelace", ((TextView) timestamp.findViewById(R.id.timestapDialogStudentName)).getText().toString());
        assertEquals(app.getString(R.string.timestamp_dialog_test_end_reason_ended_self_lock),
                ((TextView) timestamp.findViewById(R.id.testTimestampDialogMessage)).getText().toString());
        timestamp.findViewById(R.id.timestampDialogFinishButton).performClick();

        overlay = selfLock();
        overlay.findViewById(R.id.selfLockDialogOkButton).performClick();
        startTest(teacher, classId);
        View invite = overlay.findViewById(R.id.testInviteDialogContainer);
        waitLonger("the invitation on the lock", 2, invite::isShown);
        assertEquals(app.getString(R.string.join_class_title, "Grace Hopper"),
                ((TextView) overlay.findViewById(R.id.testInviteDialogTeacherName)).getText().toString());
        overlay.findViewById(R.id.testInviteDialogJoinButton).performClick();
        waitFor("the test joined", () -> prefs().getInt("TEST_MODE", 0) == 2);
        assertTrue(MyAccessibilityService.isInLockdown);
        assertEquals(classId, prefs().getString("STUDENT_TEST_CLASS_ID", ""));
        assertEquals("nativeCalls.setTestMode()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(2, rosterRow().getInt("takingTest"));
    }
}
