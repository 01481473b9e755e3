/*
 * Checks that a "left the test" push reaches the teacher's roster: a running test with student Eve
 * is started and the roster is opened. A RemoteMessage built from a Bundle is then delivered twice
 * to the app's messaging service. Eve's status must become DISCONNECTED, and the latest pop-up
 * must name her exactly once despite the repeated message.
 */
package com.pelranix.pelranix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.services.MyFirebaseMessagingService;
import com.pelranix.pelranix.utilities.StudentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 25: FCM's "left the test" message marks the student on the roster, and the pop-up lists them once. */
public class LeftTestPushTest extends RosterJobTest {

    @Test
    public void leftTheTestMessageMarksTheStudentAndListsThemOnce() throws Exception {
        startTest("Eve");
        openRoster();
        Bundle message = new Bundle();
        // The gcm.n.* keys hold the notification title and body as RemoteMessage reads them. The
        // remaining keys are the data the service uses to find the student and the class.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Eve S left the test");
        message.putString("gcm.n.body", "Eve S left the test due to network interruption");
        message.putString("studentId", students.get("Eve").id);
        message.putString("classId", classId);
        message.putString("studentName", "Eve S");
        message.putString("logId", "41");
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(message));
        // The same message is sent a second time on purpose; the pop-up text below must still
        // contain one line.
        fcm.onMessageReceived(new RemoteMessage(message));

        waitFor("Eve marked", () -> status("Eve") == StudentStatus.DISCONNECTED);
        PopupWindow popUp = shadowOf(app).getLatestPopupWindow();
        // The pop-up uses its own wording, "lost connection", rather than the push title.
        assertEquals("Eve S lost connection",
                ((TextView) popUp.getContentView().findViewById(R.id.studentLeftTestPopUpList)).getText().toString());
    }
}
