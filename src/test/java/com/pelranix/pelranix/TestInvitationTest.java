package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;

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
        assertEquals(app.getString(R.string.join_class_title, "Grace Hopper"), invitedBy.getText().toString());
        invitation().getContentView().findViewById(R.id.testInvitationPopupDeclineButton).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_decline));
        assertFalse(invitedBy.isShown());
        waitFor("the teacher told", () -> rosterRow().optInt("takingTest") == 3);

        api("POST", "ClassStudents/sendInvite", teacher.token, "request", "{\"classId\":\"" + classId + "\",\"studentId\":\"" + student.id + "\"}");
        joinThroughTheWizard();

        assertEquals(2, prefs().getInt("TEST_MODE", 0));
        View overlay = CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();
        assertTrue(overlay.isAttachedToWindow() && overlay.findViewById(R.id.topBarFragmentContainer).isShown());
        String disabled = PageScripts.scripts.stream().filter(s -> s.startsWith("nativeCalls.disableButtons([")).reduce("", (a, b) -> b);
        assertTrue(disabled, disabled.contains("'sin'") && disabled.contains("'graphing-calc'"));
        assertTrue(PageScripts.scripts.contains("nativeCalls.setTestMode()"));
        assertTrue(PusherManager.getInstance(app).isConnected() && SocketIOManager.getInstance().isConnected());
        assertEquals(2, rosterRow().getInt("takingTest"));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        assertTrue(MyAccessibilityService.isInLockdown);
    }
}
