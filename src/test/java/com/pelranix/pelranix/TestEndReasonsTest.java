package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelranix.pelranix.events.MyAccessibilityServiceEvent.TestEndedReason;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

/** Job 20's rules: removal, the emergency exit and unpinning each end the test with their own reason. */
public class TestEndReasonsTest extends StudentJobs {

    private void invitedAgain() {
        api("POST", "ClassStudents/sendInvite", teacher.token, "request",
                "{\"classId\":\"" + classId + "\",\"studentId\":\"" + student.id + "\"}");
    }

    private void released(String what) {
        waitFor(what, () -> !MyAccessibilityService.isInLockdown && prefs().getInt("TEST_MODE", -1) == 0);
    }

    @Test
    public void removalEmergencyExitAndUnpinningEndTheTestEachWithItsReason() throws Exception {
        teacherAndStudent(true);
        startTest(teacher, classId);
        launch();

        joinThroughTheWizard();
        String classStudentId = classStudent(teacher, classId, student.id).getString("id");
        api("POST", "ClassStudents/deleteSelected", teacher.token, "classId", classId, "ids[0]", classStudentId);
        released("the removal");

        api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + classCode + "\"}");
        invitedAgain();
        joinThroughTheWizard();
        View overlay = CalculatorWebViewClass.getInstance().getCalculatorWebView().getRootView();
        ((CalculatorWebInterface) shadowOf(CalculatorWebViewClass.getInstance().getCalculatorWebView())
                .getJavascriptInterface("CalculatorWebInterface")).exit_test();
        shadowOf(Looper.getMainLooper()).idle();
        overlay.findViewById(R.id.emergencyExitDialogExitTest).performClick();
        released("the emergency exit");
        waitFor("the teacher told", () -> classStudent(teacher, classId, student.id).optInt("takingTest") == 3);

        invitedAgain();
        joinThroughTheWizard();
        unpin();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        released("the unpinning");
        waitFor("the teacher told", () -> classStudent(teacher, classId, student.id).optInt("takingTest") == 3);

        assertEquals(Arrays.asList(TestEndedReason.TEACKER_KICKED, TestEndedReason.EMERGENCY_EXITED,
                TestEndedReason.PIN_MODE_EXITED), endings);
    }
}
