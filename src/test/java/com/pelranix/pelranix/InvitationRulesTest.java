package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelranix.pelranix.utilities.UtilityFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18's rules: the invitation poll shows the newest invitation and none while invitations are stopped; a
 * wizard left before joining (declined, or the test ended meanwhile) tells the teacher and leaves Do Not Disturb
 * as the student had it.
 */
public class InvitationRulesTest extends StudentJobs {

    private String invitedBy() {
        return ((TextView) invitation().getContentView().findViewById(R.id.testInvitationPopupTeacherName)).getText().toString();
    }

    @Test
    public void thePollShowsTheNewestInvitationAndNoneWhileInvitationsAreStopped() throws Exception {
        teacherAndStudent(true);
        Account otherTeacher = account("teacher", "Alan", "Turing");
        String otherClass = api("POST", "Classes", otherTeacher.token, "className", "Logic").optJSONObject("data").optJSONObject("class").optString("id");
        String otherCode = api("GET", "Classes/" + otherClass, otherTeacher.token).optJSONObject("data").optJSONObject("class").optString("classCode");
        api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + otherCode + "\"}");
        launch().findViewById(R.id.selfLockdownFrame).performClick();
        Dialog confirmSelfLock = ShadowDialog.getLatestDialog();

        startTest(teacher, classId);
        Thread.sleep(10);
        startTest(otherTeacher, otherClass);
        long twoPolls = System.currentTimeMillis() + 9000;
        waitFor("two polls", () -> System.currentTimeMillis() > twoPolls);
        PopupWindow none = UtilityFunctions.getTestInvitationPopupWindow();
        assertTrue("no invitation while the self-lock prompt is open", none == null || !none.isShowing());

        confirmSelfLock.findViewById(R.id.twoButtonDialogLeftButton).performClick();
        assertEquals(app.getString(R.string.join_class_title, "Alan Turing"), invitedBy());
        api("POST", "Classes/endTest", otherTeacher.token, "classId", otherClass);
        waitFor("the remaining invitation", () -> invitedBy().equals(app.getString(R.string.join_class_title, "Grace Hopper")));
    }

    @Test
    public void theWizardLeftBeforeJoiningTellsTheTeacherAndKeepsDoNotDisturbAsItWas() throws Exception {
        teacherAndStudent(true);
        grantDoNotDisturbAccess();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        startTest(teacher, classId);
        launch();

        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        api("POST", "Classes/endTest", teacher.token, "classId", classId);
        waitLonger("the test-ended notice", 30, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ended = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.notification_test_ended_title),
                ((TextView) ended.findViewById(R.id.oneButtonDialogTitle)).getText().toString());
        ended.findViewById(R.id.oneButtonDialogButton).performClick();
        wizardFinished(false);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        startTest(teacher, classId);
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        click(wizardScreen(), app.getString(R.string.button_cancel));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_decline));
        wizardFinished(false);
        waitFor("the teacher told the student left", () -> classStudent(teacher, classId, student.id).optInt("takingTest") == 3);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(0, prefs().getInt("TEST_MODE", -1));
    }
}
