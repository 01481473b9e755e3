/*
 * Runs one student through three locked tests, ended in turn by removal from the class, the
 * emergency exit and unpinning. It checks that the TEST_ENDED reasons collected in endings come in
 * that order. released waits until the lockdown is off and TEST_MODE is 0, and, when asked, until
 * the roster row shows takingTest 3. rejoin has the teacher invite again, then goes through the
 * wizard.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelranix.pelranix.events.MyAccessibilityServiceEvent.TestEndedReason;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** Job 20's rules: removal, the emergency exit and unpinning end the test, each with its reason. */
public class TestEndReasonsTest extends StudentJobs {

    private void rejoin() throws Exception {
        api("POST", "ClassStudents/sendInvite", teacher.token, "request", "{\"classId\":\"" + classId + "\",\"studentId\":\"" + student.id + "\"}");
        joinThroughTheWizard();
    }

    private void released(boolean teacherTold) {
        waitFor("the lock released", () -> !MyAccessibilityService.isInLockdown && prefs().getInt("TEST_MODE", -1) == 0);
        waitFor("the teacher told", () -> !teacherTold || rosterRow().optInt("takingTest") == 3);
    }

    @Test
    public void removalEmergencyExitAndUnpinningEndTheTestEachWithItsReason() throws Exception {
        teacherAndStudent(true);
        startTest(teacher, classId);
        launch();
        joinThroughTheWizard();
        // After deleteSelected there is no roster row left for rosterRow to read, so released is
        // told not to check the teacher's side.
        api("POST", "ClassStudents/deleteSelected", teacher.token, "classId", classId, "ids[0]", rosterRow().getString("id"));
        released(false);

        // Removal took the student out of the class, so they must join by code again before a new
        // invitation can reach them.
        api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + classCode + "\"}");
        rejoin();
        ((CalculatorWebInterface) shadowOf(CalculatorWebViewClass.getInstance().getCalculatorWebView())
                .getJavascriptInterface("CalculatorWebInterface")).exit_test();
        // Idling lets the emergency-exit dialog show before its Exit test button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView().findViewById(R.id.emergencyExitDialogExitTest).performClick();
        released(true);

        rejoin();
        // unpin sets the shared lock-task state to none. A second of looper time lets the app
        // notice the change and end the test.
        unpin();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        released(true);
        assertEquals(List.of(TestEndedReason.TEACKER_KICKED, TestEndedReason.EMERGENCY_EXITED, TestEndedReason.PIN_MODE_EXITED), endings);
    }
}
