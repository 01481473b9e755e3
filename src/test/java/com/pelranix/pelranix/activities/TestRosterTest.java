package com.pelranix.pelranix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.StudentStatus;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 24: the teacher's live roster during a test. */
public class TestRosterTest extends RosterJobTest {

    private String text(int id) {
        return ((TextView) roster.findViewById(id)).getText().toString();
    }

    private String popUp() {
        PopupWindow popUp = shadowOf(app).getLatestPopupWindow();
        return popUp != null && popUp.isShowing() ? ((TextView) popUp.getContentView().findViewById(R.id.studentLeftTestPopUpList)).getText().toString() : "";
    }

    @Test
    public void rosterFollowsStudentsThroughTheTestAndEndsIt() throws Exception {
        startTest("Ann", "Ben", "Cal");
        openRoster();
        assertEquals("Period 1", text(R.id.textViewClassName));
        assertEquals("Class code: " + classCode, text(R.id.textViewClassCode));
        assertEquals(StudentStatus.OFFLINE, status("Ann"));

        Socket ann = online(students.get("Ann"), classId);
        waitFor("Ann online", () -> status("Ann") == StudentStatus.ONLINE);
        String seen = student("Ann").getLastSeen();
        Thread.sleep(5);
        api("POST", "ClassStudents/lastTappedCalc", students.get("Ann").token, "classId", classId);
        waitFor("Ann's tap", () -> !student("Ann").getLastSeen().equals(seen));
        students.put("Dan", join("Dan"));
        waitFor("Dan in the class", () -> student("Dan") != null && status("Dan") == StudentStatus.OFFLINE);

        Socket ben = online(students.get("Ben"), classId);
        waitFor("Ben online", () -> status("Ben") == StudentStatus.ONLINE);
        api("POST", "ClassStudents/test/leave", students.get("Ben").token, "classId", classId);
        waitFor("Ben left", () -> status("Ben") == StudentStatus.LEFT);
        assertEquals("Ben S left the test", popUp());
        ann.disconnect();
        waitFor("Ann disconnected", () -> status("Ann") == StudentStatus.DISCONNECTED);
        assertEquals("Ben S left the test\nAnn S lost connection", popUp());
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.studentLeftTestPopUpOkButton).performClick();
        waitFor("the leave logs read", () -> log().optJSONArray("unreadLogIds").length() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("0", "2", "2"), Arrays.asList(text(R.id.textViewActiveQuantity),
                text(R.id.textViewOfflineQuantity), text(R.id.textViewLeftQuantity)));

        Dialog lost = ShadowDialog.getLatestDialog();
        lost.findViewById(R.id.contactPelraNixButton).performClick();
        Intent email = shadowOf(roster).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@maker.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ((CheckBox) lost.findViewById(R.id.doNotShowCheckBox)).setChecked(true);
        lost.findViewById(R.id.studentLostConnectionDialogButton).performClick();
        assertFalse(prefs().getBoolean("showStudentConnectionErrorPrompt", true));

        clickText(roster.getWindow().getDecorView(), roster.getString(R.string.end_test_alert_dialog_ok_button));
        ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogRightButton).performClick();
        waitFor("the test ended", () -> roster.isFinishing());
        assertFalse(api("GET", "Classes/" + classId, teacher.token).getJSONObject("data").getJSONObject("class").getBoolean("isTestConducting"));
        assertNull(prefs().getString("classroomFromTestId", null));
        Intent hub = shadowOf(roster).getNextStartedActivity();
        Robolectric.buildActivity(TestHubActivity.class, hub).setup();
        assertEquals(roster.getString(R.string.notification_test_ended_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.oneButtonDialogTitle)).getText().toString());
    }

    @Test
    public void openedMidTestStatusesComeFromTakingTestTheMissedLogIsReplayedAndSortFlips() throws Exception {
        startTest("Ann", "Ben", "Cal", "Dan");
        online(students.get("Ann"), classId);
        Socket ben = online(students.get("Ben"), classId);
        Socket cal = online(students.get("Cal"), classId);
        waitFor("three online", () -> log().optJSONArray("logs").length() == 3);
        api("POST", "ClassStudents/test/leave", students.get("Ben").token, "classId", classId);
        cal.disconnect();
        waitFor("Cal dropped", () -> log().optJSONArray("logs").length() == 5);

        openRoster();
        assertEquals(Arrays.asList(StudentStatus.ONLINE, StudentStatus.LEFT, StudentStatus.DISCONNECTED, StudentStatus.OFFLINE),
                Arrays.asList(status("Ann"), status("Ben"), status("Cal"), status("Dan")));
        assertEquals(Arrays.asList("Ann", "Dan", "Ben", "Cal"), order());
        waitFor("the replayed leaves", () -> popUp().split("\n").length == 2);
        assertEquals(new HashSet<>(Arrays.asList("Ben S left the test", "Cal S lost connection")),
                new HashSet<>(Arrays.asList(popUp().split("\n"))));
        waitFor("the join logs read", () -> log().optJSONArray("unreadLogIds").length() == 2);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.studentLeftTestPopUpOkButton).performClick();
        waitFor("the leave logs read", () -> log().optJSONArray("unreadLogIds").length() == 0);

        roster.findViewById(R.id.textViewSortOnlineOffline).performClick();
        assertEquals(roster.getString(R.string.action_sort_offline), text(R.id.textViewSortOnlineOffline));
        assertEquals(Arrays.asList("Ben", "Cal", "Dan", "Ann"), order());
        roster.findViewById(R.id.textViewSortOnlineOffline).performClick();
        assertEquals(Arrays.asList("Ann", "Dan", "Ben", "Cal"), order());
    }
}
