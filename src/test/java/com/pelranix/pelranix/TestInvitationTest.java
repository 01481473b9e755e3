/*
 * Plays a teacher's invitation end to end. A test is started with sin and graphing-calc disabled,
 * and the app's poll shows the pop-up. Declining, once confirmed, sets takingTest to 3 on the
 * roster. A second invitation comes with Do Not Disturb access and the accessibility service
 * already granted, so Join leads straight to the wizard's pin step. There a cover check is made to
 * fail once before pinning succeeds. The locked state is then checked through the overlay, the
 * page scripts, the connections, the roster, the interruption filter and the lockdown flag.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: a teacher's test invitation, declined, then joined through the wizard into the locked calculator. */
public class TestInvitationTest extends StudentJobs {

    @Test
    public void anInvitationJoinedThroughTheWizardLocksTheStudentIntoTheTest() throws Exception {
        teacherAndStudent(true);
        startTest(teacher, classId, "sin", "graphing-calc");
        launch();
        TextView invitedBy = invitation().getContentView().findViewById(R.id.testInvitationPopupTeacherName);
        // The pop-up's title is the join_class_title format filled in with the teacher's full
        // name.
        assertEquals(app.getString(R.string.join_class_title, "Grace Hopper"), invitedBy.getText().toString());
        invitation().getContentView().findViewById(R.id.testInvitationPopupDeclineButton).performClick();
        // Decline asks for confirmation in a dialog, and only confirming hides the pop-up and
        // tells the teacher.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_decline));
        assertFalse(invitedBy.isShown());
        waitFor("the teacher told", () -> rosterRow().optInt("takingTest") == 3);

        api("POST", "ClassStudents/sendInvite", teacher.token, "request", "{\"classId\":\"" + classId + "\",\"studentId\":\"" + student.id + "\"}");
        // Granting both permissions before Join lets the wizard skip its Do Not Disturb and
        // accessibility steps.
        grantDoNotDisturbAccess();
        turnOnAccessibilityService();
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        // Another accessibility service turned on after ours covers the check view: told so after pinning, the
        // student turns it off and goes back through the accessibility step to the pin step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        MyAccessibilityService service = MyAccessibilityService.myAccessibilityService;
        List<AccessibilityWindowInfo> windows = service.getWindows();
        // With an empty window list the service can't find its check view, so pinning reports it
        // as covered. The windows are restored before the dialog's button is pressed, so the next
        // pin attempt passes.
        shadowOf(service).setWindows(List.of());
        tap(wizardScreen(), app.getString(R.string.ly_join_step_pin_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        shadowOf(service).setWindows(windows);
        ShadowDialog.getLatestDialog().findViewById(R.id.oneButtonDialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // The dialog sends the student back through the steps, and the wizard must stay open
        // rather than finish.
        assertFalse("still joining", wizard.get().isFinishing());
        pinInTheWizard();
        wizardFinished(true);

        // TEST_MODE 2 marks a locked test; TestEndReasonsTest expects 0 once it ends.
        assertEquals(2, prefs().getInt("TEST_MODE", 0));
        View overlay = CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();
        assertTrue(overlay.isAttachedToWindow() && overlay.findViewById(R.id.topBarFragmentContainer).isShown());
        // The reduce keeps the last disableButtons script sent, or an empty string if none was
        // sent, and that string becomes the failure message.
        String disabled = PageScripts.scripts.stream().filter(s -> s.startsWith("nativeCalls.disableButtons([")).reduce("", (a, b) -> b);
        assertTrue(disabled, disabled.contains("'sin'") && disabled.contains("'graphing-calc'"));
        assertTrue(PageScripts.scripts.contains("nativeCalls.setTestMode()"));
        assertTrue(PusherManager.getInstance(app).isConnected() && SocketIOManager.getInstance().isConnected());
        // takingTest is 2 while the student is in the test, against 3 after the decline above.
        assertEquals(2, rosterRow().getInt("takingTest"));
        // INTERRUPTION_FILTER_NONE means Do Not Disturb is fully on for the locked test.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        assertTrue(MyAccessibilityService.isInLockdown);
    }
}
