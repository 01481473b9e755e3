/*
 * Drives the teacher's roster screen through a live test under Robolectric, against real server
 * calls. The base class starts a test and opens the roster. Students come online over sockets,
 * leave through the API or drop their connection, and each test waits until the roster's statuses,
 * counts, pop-up and overlay follow. The helpers idle the main looper before reading views, so
 * work that was posted has run first. endProcess removes the application's lifecycle observer and
 * clears the pop-up's static instance, so the next test starts as if in a fresh process.
 */
package com.pelranix.pelranix.activities;

import static com.pelranix.pelranix.utilities.StudentStatus.DISCONNECTED;
import static com.pelranix.pelranix.utilities.StudentStatus.LEFT;
import static com.pelranix.pelranix.utilities.StudentStatus.OFFLINE;
import static com.pelranix.pelranix.utilities.StudentStatus.ONLINE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.PelraNixApplication;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.StudentLeftTestPopUp;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;
import com.pusher.client.util.HttpAuthorizer;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 24: the teacher's live roster during a test. */
public class TestRosterTest extends RosterJobTest {

    /** The teacher leaves the app and the process ends: the next test's application is a new one. */
    @After
    public void endProcess() throws Exception {
        // The pop-up is closed first, while the roster is still resumed, so its OK handler runs
        // before the activity is paused and stopped.
        closePopUp();
        // controller is null when a test has already destroyed the activity itself, as the last
        // test does.
        if (controller != null) {
            controller.pause().stop();
        }
        // One simulated second lets delayed main-looper work finish before the observer is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The application observes the process lifecycle; removing it keeps this test's
        // application from getting the next test's lifecycle events.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(PelraNixApplication.pelraNixApplication);
        // The pop-up class holds a static instance; setting it to null through reflection makes
        // the next test build a new one.
        Field popUp = StudentLeftTestPopUp.class.getDeclaredField("instance");
        popUp.setAccessible(true);
        popUp.set(null, null);
    }

    private String text(int id) {
        return ((TextView) roster.findViewById(id)).getText().toString();
    }

    /**
     * Reads the newest pop-up the application shadow knows of; the empty string means there is
     * none or it is closed, so callers can test with isEmpty().
     */
    private String popUp() {
        PopupWindow popUp = shadowOf(app).getLatestPopupWindow();
        return popUp != null && popUp.isShowing() ? ((TextView) popUp.getContentView().findViewById(R.id.studentLeftTestPopUpList)).getText().toString() : "";
    }

    private void closePopUp() {
        // Only a showing pop-up is clicked; after this click the tests wait for the server's
        // unread log list to empty.
        if (!popUp().isEmpty()) {
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.studentLeftTestPopUpOkButton).performClick();
        }
    }

    private void leave(String name) {
        // Uses the student's own token, so the server records that student leaving the class's
        // test, which the roster then shows as LEFT.
        api("POST", "ClassStudents/test/leave", students.get(name).token, "classId", classId);
    }

    private View row(String name) {
        // Scans only the rows the RecyclerView has as children and matches the shown name, the
        // first name followed by " S"; a student without a bound row gives null.
        RecyclerView list = roster.findViewById(R.id.recyclerViewStudents);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.contentStudent)).getText().toString().equals(name + " S")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private View overlay() {
        // Idling first lets a pending fragment transaction commit before the overlay fragment's
        // root view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return roster.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerFrame).getView();
    }

    private void click(int textId) {
        // Clicks the view under the window that shows the string for textId, then idles so a
        // dialog it opens is ready to read.
        clickText(roster.getWindow().getDecorView(), roster.getString(textId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what reloads the roster and waits until the reload's replay of the unread logs has been handled. */
    private void reloaded(Runnable reload) throws Exception {
        Field classTestId = PusherManager.class.getDeclaredField("classTestId");
        classTestId.setAccessible(true);
        // Clearing classTestId gives a signal: the wait below passes only once the reload sets it
        // again, and without the reset it would pass at once.
        classTestId.set(PusherManager.getInstance(app), null);
        reload.run();
        waitFor("the reload's replay", () -> field(PusherManager.getInstance(app), "classTestId") != null);
    }

    private static String dialogTitle() {
        // Expects the latest dialog to use the one-button layout; any other dialog gives a null
        // view and a NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.oneButtonDialogTitle)).getText().toString();
    }

    @Test
    public void rosterFollowsStudentsThroughTheTestAndEndsIt() throws Exception {
        // The roster opens before any student connects, so each starts OFFLINE.
        startTest("Ann", "Ben", "Cal");
        openRoster();
        assertEquals("Period 1", text(R.id.textViewClassName));
        assertEquals("Class code: " + classCode, text(R.id.textViewClassCode));
        assertEquals(OFFLINE, status("Ann"));

        Socket ann = online(students.get("Ann"), classId);
        waitFor("Ann online", () -> status("Ann") == ONLINE);
        String seen = student("Ann").getLastSeen();
        // The last-seen value is saved, then 5 ms pass, so the tap stores a later time that
        // differs from it.
        Thread.sleep(5);
        api("POST", "ClassStudents/lastTappedCalc", students.get("Ann").token, "classId", classId);
        waitFor("Ann's tap", () -> !student("Ann").getLastSeen().equals(seen));
        // A student who joins mid-test is added to the roster live and stays offline until
        // connected.
        students.put("Dan", join("Dan"));
        waitFor("Dan in the class", () -> student("Dan") != null && status("Dan") == OFFLINE);

        online(students.get("Ben"), classId);
        waitFor("Ben online", () -> status("Ben") == ONLINE);
        leave("Ben");
        waitFor("Ben left", () -> status("Ben") == LEFT);
        // The pop-up lists one event per line in arrival order; after the drop below it holds two
        // lines.
        assertEquals("Ben S left the test", popUp());
        ann.disconnect();
        waitFor("Ann disconnected", () -> status("Ann") == DISCONNECTED);
        assertEquals("Ben S left the test\nAnn S lost connection", popUp());
        closePopUp();
        // Closing the pop-up is followed by polling the server's unreadLogIds until it is empty.
        waitFor("the logs read", () -> log().optJSONArray("unreadLogIds").length() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Four students: none online, Cal and Dan never connected (offline 2), and Ben who left
        // plus Ann who dropped give left 2, so a DISCONNECTED student is counted with those who
        // left.
        assertEquals(asList("0", "2", "2"), asList(text(R.id.textViewActiveQuantity), text(R.id.textViewOfflineQuantity),
                text(R.id.textViewLeftQuantity)));

        // The lost-connection dialog is the latest dialog once the pop-up is closed; its contact
        // button starts a chooser whose EXTRA_INTENT is the e-mail.
        Dialog lost = ShadowDialog.getLatestDialog();
        lost.findViewById(R.id.contactPelraNixButton).performClick();
        Intent email = shadowOf(roster).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@maker.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ((CheckBox) lost.findViewById(R.id.doNotShowCheckBox)).setChecked(true);
        lost.findViewById(R.id.studentLostConnectionDialogButton).performClick();
        assertFalse(prefs().getBoolean("showStudentConnectionErrorPrompt", true));

        // Ending takes two clicks: the end button, then the confirm dialog's right button.
        click(R.string.end_test_alert_dialog_ok_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogRightButton).performClick();
        waitFor("the test ended", () -> roster.isFinishing());
        // The server itself must report that no test is running, not just the app.
        assertFalse(api("GET", "Classes/" + classId, teacher.token).getJSONObject("data").getJSONObject("class").getBoolean("isTestConducting"));
        assertNull(prefs().getString("classroomFromTestId", null));
        // The finishing roster starts TestHubActivity; building it from that intent shows the
        // test-ended notice.
        Robolectric.buildActivity(TestHubActivity.class, shadowOf(roster).getNextStartedActivity()).setup();
        assertEquals(roster.getString(R.string.notification_test_ended_title), dialogTitle());
    }

    @Test
    public void openedMidTestStatusesComeFromTakingTestTheMissedLogIsReplayedAndSortFlips() throws Exception {
        // Three students connect, then one leaves and one drops before the roster opens, so its
        // statuses must come from the server's state, not from live events.
        startTest("Ann", "Ben", "Cal", "Dan");
        online(students.get("Ann"), classId);
        online(students.get("Ben"), classId);
        Socket cal = online(students.get("Cal"), classId);
        // The class log gains one entry per event: three come-online entries, then the leave and
        // the drop make five.
        waitFor("three online", () -> log().optJSONArray("logs").length() == 3);
        leave("Ben");
        cal.disconnect();
        waitFor("Cal dropped", () -> log().optJSONArray("logs").length() == 5);

        openRoster();
        assertEquals(asList(ONLINE, LEFT, DISCONNECTED, OFFLINE), asList(status("Ann"), status("Ben"), status("Cal"), status("Dan")));
        // Online first: ONLINE, OFFLINE, LEFT, then DISCONNECTED gives Ann, Dan, Ben, Cal.
        assertEquals(asList("Ann", "Dan", "Ben", "Cal"), order());
        // The missed leave and drop are replayed as the roster opens; their lines may come in
        // either order, so they are compared as a set.
        waitFor("the replayed leaves", () -> popUp().split("\n").length == 2);
        assertEquals(new HashSet<>(asList("Ben S left the test", "Cal S lost connection")), new HashSet<>(asList(popUp().split("\n"))));
        // After the replay, two of the five logs are still unread, the leave and the drop, until
        // the pop-up's OK is clicked.
        waitFor("the join logs read", () -> log().optJSONArray("unreadLogIds").length() == 2);
        closePopUp();
        waitFor("the leave logs read", () -> log().optJSONArray("unreadLogIds").length() == 0);

        roster.findViewById(R.id.textViewSortOnlineOffline).performClick();
        assertEquals(roster.getString(R.string.action_sort_offline), text(R.id.textViewSortOnlineOffline));
        // The toggle changes its label and reverses the order to LEFT, DISCONNECTED, OFFLINE,
        // ONLINE.
        assertEquals(asList("Ben", "Cal", "Dan", "Ann"), order());

        ((EditText) roster.findViewById(R.id.editTextSearch)).setText("dan");
        // Pausing and resuming reloads the roster with the search filter still set; a new object
        // for Dan shows that the reload ran.
        Object dan = student("Dan");
        controller.pause().resume();
        waitFor("the reload", () -> student("Dan") != dan);
        online(students.get("Dan"), classId);
        waitFor("Dan online", () -> status("Dan") == ONLINE);
        // The row is clicked after the reload with the filter on, so the overlay must describe the
        // reloaded student's ONLINE state.
        row("Dan").performClick();
        assertEquals("the searched row follows the reload", "Dan S is online and using the calculator.",
                ((TextView) overlay().findViewById(R.id.studentDescription)).getText().toString());

        // Signing the teacher out on the server first makes the resend below fail on an invalid
        // token.
        api("POST", "AppUsers/logout", teacher.token);
        click(R.string.ly_options);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewResendInvites).performClick();
        // Each poll moves the looper 100 ms ahead, because the sign-out is delayed and polling
        // alone would never run it.
        waitFor("the teacher signed out", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the sign-out follows the test's end by 1 s
            return prefs().getString("userId", null) == null;
        });
        assertEquals("a failed resend is told, here by the sign-in screen", R.string.error_message_invalid_access_token,
                started(SignInActivity.class).getIntExtra("NAVIGATE_TO_SIGN_IN_WITH_ERROR_INTENT", 0));
    }

    @Test
    public void teacherReinvitesRemovesResendsChangesTheCalcAndSeesTheConnectionDrop() throws Exception {
        // Android creates the manifest's providers as the process starts (Robolectric does not); this one tells
        // PelraNixApplication it is in the foreground, where its connection check runs every 2 s.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        startTest("Ann", "Ben");
        // A second calc control is created on the server now; it is returned later as the
        // chooser's result.
        CalcControl calc = new CalcControl(api("POST", "TestSets", teacher.token, "name", "Calc B").getString("id"), "Calc B");
        openRoster();
        click(R.string.ly_info);
        assertEquals(roster.getString(R.string.test_roster_tip_alert_dialog_title), dialogTitle());

        // Reinviting shows one toast; the student's fetch of pending invites follows, and the
        // count staying at 1 shows no second toast, while the button reads Sent.
        row("Ann").findViewById(R.id.reinviteButton).performClick();
        waitFor("the invitation", () -> ShadowToast.shownToastCount() > 0);
        api("GET", "ClassStudents/invites/pending", students.get("Ann").token);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Sent", ((TextView) row("Ann").findViewById(R.id.reinviteButton)).getText().toString());

        Socket ben = online(students.get("Ben"), classId);
        waitFor("Ben online", () -> status("Ben") == ONLINE);
        row("Ben").performClick();
        // The description view kept here is read again after the leave, so the open overlay has to
        // update live.
        TextView description = overlay().findViewById(R.id.studentDescription);
        assertEquals("Ben S is online and using the calculator.", description.getText().toString());
        leave("Ben");
        waitFor("the overlay following Ben", () -> description.getText().toString().equals("Ben S left the test."));
        // Resending from the overlay returns the student to OFFLINE.
        overlay().findViewById(R.id.resendInviteConstraintLayout).performClick();
        waitFor("Ben invited again", () -> status("Ben") == OFFLINE);

        row("Ann").performClick();
        // The broadcast manager's private action map gives the receiver count for
        // studentOnlineNotification before recreation; an equal count afterward shows the old
        // instance unregistered its receivers.
        Map<?, ?> receivers = (Map<?, ?>) field(LocalBroadcastManager.getInstance(app), "mActions");
        int registered = ((List<?>) receivers.get("studentOnlineNotification")).size();
        roster = controller.recreate().get();
        waitFor("the rotated roster's students", () -> list().size() == 2);
        assertEquals("the rotated-away roster's receivers are gone", registered, ((List<?>) receivers.get("studentOnlineNotification")).size());
        // The overlay still shows the student clicked before recreation, and its remove action
        // asks for confirmation.
        overlay().findViewById(R.id.removeFromClassConstraintLayout).performClick();
        RecyclerView rows = roster.findViewById(R.id.recyclerViewStudents);
        // lastRow is the second of two bound rows; after removal only position 0 exists, and any
        // exception from the taps below fails the test.
        View lastRow = rows.getChildAt(1);
        RecyclerView.Adapter<?> adapter = rows.getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (list().size() == 1) { // taps on the last row as the list shrinks, before the rows are bound again
                    adapter.unregisterAdapterDataObserver(this);
                    lastRow.performClick();
                    lastRow.findViewById(R.id.reinviteButton).performClick();
                }
            }
        });
        // Confirming the removal reloads the roster; reloaded waits for the replay, so the checks
        // below see the reloaded list.
        reloaded(() -> ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogRightButton).performClick());
        waitFor("Ann removed", () -> list().size() == 1 && student("Ann") == null);
        assertEquals("the reload keeps Ben invited", OFFLINE, status("Ben"));
        // The server's class keeps one student id.
        assertEquals(1, api("GET", "Classes/byTeacher", teacher.token).getJSONArray("data").getJSONObject(0).getJSONArray("studentIds").length());

        // Reconnecting and leaving again gives the resend below a LEFT student to act on.
        ben.disconnect();
        online(students.get("Ben"), classId);
        waitFor("Ben back", () -> status("Ben") == ONLINE);
        leave("Ben");
        waitFor("Ben left", () -> status("Ben") == LEFT);
        click(R.string.ly_options);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewResendInvites).performClick();
        waitFor("the invitations resent", () -> status("Ben") == OFFLINE);
        assertEquals(roster.getString(R.string.invitations_resent), ShadowToast.getTextOfLatestToast());

        // A copy-on-write list, because the Pusher listener adds from its own thread while the
        // test reads.
        List<String> told = new CopyOnWriteArrayList<>();
        // A separate client authorized with the student's token joins the class's presence channel
        // to catch the testSetChanged event.
        Pusher device = new Pusher("YOUR_PUSHER_APP_KEY", new PusherOptions().setCluster("us3").setAuthorizer(
                new HttpAuthorizer("https://prod.mathtool.example/api/Pusher/auth?access_token=" + students.get("Ben").token)));
        device.connect();
        PresenceChannel channel = device.subscribePresence("presence-class-" + classId, new PresenceChannelEventListener() {
            public void onEvent(PusherEvent event) { told.add(event.getData()); }
            public void onSubscriptionSucceeded(String name) { }
            public void onAuthenticationFailure(String message, Exception e) { }
            public void onUsersInformationReceived(String name, Set<User> users) { }
            public void userSubscribed(String name, User user) { }
            public void userUnsubscribed(String name, User user) { }
        }, "testSetChanged");
        waitFor("Ben's device on the class channel", channel::isSubscribed);
        click(R.string.ly_options);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewChangeCustomCalc).performClick();
        Intent chooser = shadowOf(roster).getNextStartedActivity();
        // The options' change-calc item starts the chooser with request code 2.
        assertEquals(2, chooser.getIntExtra("REQUEST_CODE", 0));
        controller.pause().stop();
        // The result arrives while the roster is stopped, as when the chooser covers it; restart
        // and resume then reload the roster.
        shadowOf(roster).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("customCalc", calc));
        reloaded(() -> controller.restart().resume());
        assertEquals("back on the roster, Ben is still invited", OFFLINE, status("Ben"));
        // An equal count after the stop and restart shows the receivers were not registered twice.
        assertEquals(registered, ((List<?>) receivers.get("studentOnlineNotification")).size());
        // Exactly one event reaches the channel, and it names the new calc.
        waitFor("the students told", () -> told.size() == 1 && told.get(0).contains("Calc B"));
        device.disconnect();
        assertEquals("Calc B", prefs().getString("calcControlFromTestName", null));

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo up = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The application checks the connection every 2 s while in the foreground; after 18
        // simulated seconds without a network, the banner is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertEquals(View.VISIBLE, roster.findViewById(R.id.constraintLayoutConnectionError).getVisibility());
        View error = overlay();
        ((CheckBox) error.findViewById(R.id.checkBoxDoNotShowConnectionError)).setChecked(true);
        error.findViewById(R.id.buttonConnectionErrorOK).performClick();
        assertFalse(prefs().getBoolean("showStudentErrorPrompt", true));
        shadowOf(network).setActiveNetworkInfo(up);
        // 2 s after the network returns, the banner is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, roster.findViewById(R.id.constraintLayoutConnectionError).getVisibility());
        // Tapping the triangle opens the error overlay again, now without its do-not-show
        // checkbox.
        roster.findViewById(R.id.imageViewErrorTriangle).performClick();
        assertEquals(View.GONE, overlay().findViewById(R.id.checkBoxDoNotShowConnectionError).getVisibility());

        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        // With the prompt off, a new drop still shows the banner, checked through its alpha of 1.
        assertEquals("the banner shown again", 1f, roster.findViewById(R.id.constraintLayoutConnectionError).getAlpha(), 0f);
        shadowOf(network).setActiveNetworkInfo(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The prompt is turned back on, then the network drops shortly before the roster goes to
        // the background for 18 s; on return the overlay shows with its checkbox.
        prefs().edit().putBoolean("showStudentErrorPrompt", true).apply();
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause().stop(); // the teacher goes to the home screen during the drop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        controller.restart().resume();
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.checkBoxDoNotShowConnectionError).getVisibility());
        shadowOf(network).setActiveNetworkInfo(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The last drop runs after the roster is finished and destroyed; controller is set to null
        // so that endProcess skips it.
        roster.finish();
        controller.pause().stop().destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        shadowOf(network).setActiveNetworkInfo(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
