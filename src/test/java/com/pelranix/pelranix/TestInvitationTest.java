package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: a teacher's test invitation, the join wizard, and the calculator locked in the test. */
public class TestInvitationTest extends StudentJobs {

    @Test
    public void anInvitationJoinedThroughTheWizardLocksTheStudentIntoTheTest() throws Exception {
        teacherAndStudent(true);
        startTest(teacher, classId, "sin", "graphing-calc");
        launch();
        TextView invitedBy = invitation().getContentView().findViewById(R.id.testInvitationPopupTeacherName);
        assertEquals(app.getString(R.string.join_class_title, "Grace Hopper"), invitedBy.getText().toString());
        invitation().getContentView().findViewById(R.id.testInvitationPopupDeclineButton).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_decline));
        assertFalse(UtilityFunctions.getTestInvitationPopupWindow().isShowing());
        waitFor("the teacher told the student left", () -> classStudent(teacher, classId, student.id).optInt("takingTest") == 3);

        api("POST", "ClassStudents/sendInvite", teacher.token, "request", "{\"classId\":\"" + classId + "\",\"studentId\":\"" + student.id + "\"}");

        joinThroughTheWizard();

        assertTrue(MyAccessibilityService.isInLockdown);
        assertEquals(2, prefs().getInt("TEST_MODE", 0));
        View overlay = CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();
        assertTrue(overlay.isAttachedToWindow() && overlay.findViewById(R.id.topBarFragmentContainer).getVisibility() == View.VISIBLE);
        String disabled = RecordingWebView.scripts.stream().filter(s -> s.startsWith("nativeCalls.disableButtons([")).reduce("", (a, b) -> b);
        assertTrue(disabled, disabled.contains("'sin'") && disabled.contains("'graphing-calc'"));
        assertTrue(RecordingWebView.scripts.contains("nativeCalls.setTestMode()"));
        assertTrue(PusherManager.getInstance(app).isConnected() && SocketIOManager.getInstance().isConnected());
        assertEquals(2, classStudent(teacher, classId, student.id).getInt("takingTest"));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter());
    }
}
