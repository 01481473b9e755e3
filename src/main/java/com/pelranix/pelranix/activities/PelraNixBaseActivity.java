package com.pelranix.pelranix.activities;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.pelranix.pelranix.PelraNixApplication;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.events.TestInvitationEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.WebClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens. While a screen is started it is registered on EventBus, so the
 * @Subscribe methods of it and its subclasses get events only while it is on screen. It shows the
 * no-connection snackbar, a progress spinner, and a signed-in student's test invitation when the
 * lockdown overlay is not there to show it.
 */
public class PelraNixBaseActivity extends AppCompatActivity {

    /**
     * False keeps the no-connection snackbar hidden; the snackbar's X sets it for this screen.
     */
    protected boolean shouldShowConnectionSnackbar = true;

    /**
     * The last InternetConnectionEvent status a subclass recorded. The base only reads events and
     * never writes it.
     */
    protected int previousConnectionStatus = InternetConnectionEvent.IS_CONNECTED;

    private Snackbar connectionSnackbar;
    private Snackbar reconnectedSnackbar;
    private ProgressBar progressBar;

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        // The invitation goes with the screen that showed it; the next poll shows it again on the
        // screen in front.
        PopupWindow invitationPopup = UtilityFunctions.getTestInvitationPopupWindow();
        if (invitationPopup != null && invitationPopup.isShowing() && invitationPopup.getContentView().getContext() == this) {
            invitationPopup.dismiss();
        }
    }

    /**
     * Builds the no-connection snackbar (with its X) and the one that tells the connection is
     * back. Called by subclasses after setContentView.
     */
    protected void initializeConnectionSnackbar() {
        ViewGroup container = findViewById(android.R.id.content);
        connectionSnackbar = UtilityFunctions.getInstance().createConnectionSnackbar(container, null, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shouldShowConnectionSnackbar = false;
            }
        });
        reconnectedSnackbar = UtilityFunctions.getInstance().createConnectionSnackbar_reconnect(container, R.string.core_connection_restored, null, null);
        reconnectedSnackbar.setDuration(Snackbar.LENGTH_SHORT);
    }

    @Subscribe
    public void onEvent(InternetConnectionEvent event) {
        if (connectionSnackbar == null) {
            return;
        }
        if (event.isConnected()) {
            if (connectionSnackbar.isShownOrQueued()) {
                connectionSnackbar.dismiss();
                reconnectedSnackbar.show();
            }
        } else if (shouldShowConnectionSnackbar && !connectionSnackbar.isShownOrQueued()) {
            connectionSnackbar.show();
        }
    }

    /**
     * Shows the no-connection snackbar even if the user closed it or the screen hides it; used
     * when an action is refused for lack of connection.
     */
    public void forceShowAlertSnackbar() {
        if (connectionSnackbar != null && !connectionSnackbar.isShownOrQueued()) {
            connectionSnackbar.show();
        }
    }

    public void showProgressSpinner() {
        getProgressBar().setVisibility(View.VISIBLE);
    }

    public void hideProgressSpinner() {
        getProgressBar().setVisibility(View.GONE);
    }

    public boolean isProgressSpinnerVisible() {
        return getProgressBar().getVisibility() == View.VISIBLE;
    }

    /**
     * The layout's own progressBar if it has one, otherwise a spinner added in the middle of the
     * screen.
     */
    public ProgressBar getProgressBar() {
        if (progressBar == null) {
            ViewGroup content = findViewById(android.R.id.content);
            // Only the layout is searched: the connection snackbar, also a child of content, has a
            // progressBar too.
            if (content.getChildCount() > 0) {
                progressBar = content.getChildAt(0).findViewById(R.id.progressBar);
            }
            if (progressBar == null) {
                progressBar = new ProgressBar(this);
                progressBar.setVisibility(View.GONE);
                progressBar.setElevation(100);
                content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
        return progressBar;
    }

    /**
     * A test invitation for a signed-in student outside lockdown (in lockdown the overlay shows
     * it). The poll repeats the invitation every few seconds, so one already shown for the same
     * class stays as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final TestInvitationEvent event) {
        if (!UtilityFunctions.getInstance().isStudent(this) || MyAccessibilityService.isInLockdown
                || getWindow().getDecorView().getWindowToken() == null) {
            return;
        }
        PopupWindow shownPopup = UtilityFunctions.getTestInvitationPopupWindow();
        if (shownPopup != null && shownPopup.isShowing()) {
            if (event.getClassId().equals(shownPopup.getContentView().getTag())) {
                return;
            }
            shownPopup.dismiss();
        }

        View content = LayoutInflater.from(this).inflate(R.layout.popup_test_invitation, null);
        content.setTag(event.getClassId());
        ((TextView) content.findViewById(R.id.testInvitationPopupTeacherName)).setText(getString(R.string.join_class_title, event.getTeacherName()));

        final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.findViewById(R.id.testInvitationPopupJoinButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                joinTest(event);
            }
        });
        content.findViewById(R.id.testInvitationPopupDeclineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeclineTest(popupWindow, event.getClassId());
            }
        });

        UtilityFunctions.setTestInvitationPopupWindow(popupWindow);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
    }

    /**
     * Starts the join wizard on its teacher-test path with what it reads: the teacher's name, the
     * student's id and the class id under STUDENT_TEST_CLASS_ID.
     */
    private void joinTest(TestInvitationEvent event) {
        getSharedPreferences("PelraNix", MODE_PRIVATE).edit().putString("STUDENT_TEST_CLASS_ID", event.getClassId()).apply();
        StudentTestInviteActivity.teacherName = event.getTeacherName();
        StudentTestInviteActivity.studentId = event.getStudentId();
        StudentTestInviteActivity.selfLock = false;
        StudentTestInviteActivity.studentJoinStep = StudentTestInviteActivity.STEP_SHOWING;
        startActivity(new Intent(this, StudentTestInviteActivity.class));
    }

    /**
     * Declining tells the server the student left the test (ClassStudents/test/leave) and skips
     * the next poll, as the overlay's decline does.
     */
    private void confirmDeclineTest(final PopupWindow popupWindow, final String classId) {
        final TwoButtonDialog declineDialog = new TwoButtonDialog(this);
        declineDialog.setTitle(R.string.decline_test_session_popup_title)
                .setMessage(R.string.decline_test_session_popup_message)
                .setLeftButtonText(R.string.button_cancel)
                .setRightButtonText(R.string.button_decline)
                .invertButtonColors()
                .setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        declineDialog.dismiss();
                        popupWindow.dismiss();
                        PelraNixApplication.pelraNixApplication.skipTestInviteForTurns(1);
                        WebClient.getInstance().studentLeftTest(PelraNixBaseActivity.this, classId);
                    }
                })
                .show();
    }
}
