/*
 * Checks two student-side invitation rules against the stub backend, with teachers played through
 * api() and the student through the app. The first test gives the student two teachers with
 * running tests and reads the teacher name on the invitation pop-up, first while a self-lockdown
 * confirm dialog is open and then after it closes. The second test opens the join wizard twice and
 * leaves it before joining, once because the test ends and once by declining. It then checks the
 * roster, the Do Not Disturb filter and TEST_MODE, and that the wizard is not started again.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.pelranix.pelranix.activities.StudentTestInviteActivity;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18's rules: the poll shows the newest invitation, and none while invitations are stopped; a wizard left
 * before joining (declined, or the test ended meanwhile) tells the teacher, leaves Do Not Disturb as it was and
 * does not come back.
 */
public class InvitationRulesTest extends StudentJobs {

    /**
     * Reads the teacher line of the invitation pop-up, which holds the formatted join_class_title
     * string, so callers compare it with getString(R.string.join_class_title, name) rather than
     * the bare name.
     */
    private String invitedBy() {
        return ((TextView) invitation().getContentView().findViewById(R.id.testInvitationPopupTeacherName)).getText().toString();
    }

    @Test
    public void thePollShowsTheNewestInvitationAndNoneWhileInvitationsAreStopped() {
        teacherAndStudent(true);
        Account turing = account("teacher", "Alan", "Turing");
        // A second class, owned by a second teacher; the answer nests its id under data.class, and
        // its class code is read next so the student can join it.
        String logic = api("POST", "Classes", turing.token, "className", "Logic").optJSONObject("data").optJSONObject("class").optString("id");
        String code = api("GET", "Classes/" + logic, turing.token).optJSONObject("data").optJSONObject("class").optString("classCode");
        api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + code + "\"}");
        // The confirm dialog stays open until its left button is clicked below, and while it shows
        // no invitation pop-up may appear.
        launch().findViewById(R.id.selfLockdownFrame).performClick();
        Dialog confirmSelfLock = ShadowDialog.getLatestDialog();

        startTest(teacher, classId);
        startTest(turing, logic);
        long twoPolls = System.currentTimeMillis() + 9000;
        // Used as a sleep of nine real seconds that keeps idling the main looper, so the app's
        // poll gets to run while the dialog is open.
        waitFor("two polls", () -> System.currentTimeMillis() > twoPolls);
        // The pop-up window may not exist yet, so both null and not showing pass.
        assertFalse(UtilityFunctions.getTestInvitationPopupWindow() != null && UtilityFunctions.getTestInvitationPopupWindow().isShowing());

        confirmSelfLock.findViewById(R.id.twoButtonDialogLeftButton).performClick();
        // Turing's test was started after the first teacher's, so his is the newest invitation.
        assertEquals(app.getString(R.string.join_class_title, "Alan Turing"), invitedBy());
        api("POST", "Classes/endTest", turing.token, "classId", logic);
        waitFor("the other invitation", () -> invitedBy().equals(app.getString(R.string.join_class_title, "Grace Hopper")));
    }

    @Test
    public void theWizardLeftBeforeJoiningTellsTheTeacherAndKeepsDoNotDisturbAsItWas() throws Exception {
        teacherAndStudent(true);
        grantDoNotDisturbAccess();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Priority mode is set before anything runs, so each later check shows the wizard left the
        // filter as it found it.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        startTest(teacher, classId);
        launch();
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        api("POST", "Classes/endTest", teacher.token, "classId", classId);
        waitLonger("the test-ended notice", 2, () -> ShadowDialog.getLatestDialog() != null);
        Dialog ended = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.notification_test_ended_title), ((TextView) ended.findViewById(R.id.oneButtonDialogTitle)).getText().toString());
        ended.findViewById(R.id.oneButtonDialogButton).performClick();
        wizardFinished(false);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        startTest(teacher, classId);
        invitation().getContentView().findViewById(R.id.testInvitationPopupJoinButton).performClick();
        wizardStarted();
        // In the second round, Cancel on the accessibility step and then Decline in the dialog
        // that follows leave the wizard.
        tap(wizardScreen(), app.getString(R.string.ly_join_step_accessibility_button));
        tap(wizardScreen(), app.getString(R.string.button_cancel));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.button_decline));
        wizardFinished(false);
        // The test waits for roster value 3 as the sign that the teacher was told of the decline.
        waitFor("the teacher told", () -> rosterRow().optInt("takingTest") == 3);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(0, prefs().getInt("TEST_MODE", -1));

        // The service turned on after all: the declined wizard stays closed.
        turnOnAccessibilityService();
        long end = System.currentTimeMillis() + 1000;
        waitFor("the wizard's poll", () -> System.currentTimeMillis() > end);
        // Drains every activity started so far; intents without a component are passed over, and
        // none may name the invite activity.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(StudentTestInviteActivity.class.getName()));
        }
    }
}
