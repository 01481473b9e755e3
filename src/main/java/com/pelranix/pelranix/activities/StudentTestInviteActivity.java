/*
 * Walks a student through joining a test lockdown as a one-way series of screens: Do Not Disturb
 * access, the accessibility service, screen pinning, then the connection, after which it hands off
 * to CalculatorActivity. The static studentJoinStep records how far the student got, so it
 * survives this activity being finished and relaunched. onCreate reads it to pick a screen, and
 * the pin-state and test-ended event handlers compare it against the ordered STEP constants.
 * Permission screens poll with timers and relaunch the activity once the grant appears. The flow
 * leaves through startTest on success or through endTestProcedure on decline, unpin or failure;
 * both finish the activity and reset the static flags they own.
 */
package com.pelranix.pelranix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pelranix.pelranix.PelraNixApplication;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.events.PinModeStatusEvent;
import com.pelranix.pelranix.events.PusherConnectionStatusEvent;
import com.pelranix.pelranix.events.SocketConnectionStatusEvent;
import com.pelranix.pelranix.events.TestEndedEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered on the default EventBus from onCreate to onDestroy, so its onEvent handlers fire only
 * while an instance exists. The back key is swallowed, so the page is left only through its own
 * flows.
 */
public class StudentTestInviteActivity extends AppCompatActivity {
    /**
     * Static flag raised in onCreate and lowered in onDestroy, so code outside this class can tell
     * whether the invite page is up.
     */
    public static Boolean isShowing = false;
    private Context context;

    /**
     * Shared by all instances; teacherName is formatted into the page title and studentId is sent
     * with the PusherManager join calls.
     */
    static String teacherName = "";
    static String studentId = "";

    /**
     * Request code for the accessibility settings screen; the grant is detected by the polling
     * timer rather than by a returned result.
     */
    private static final int REQUEST_ACCESSIBILITY_PERMISSION = 1;
    /**
     * Poll timers for the two settings screens; each is replaced when its button is pressed again
     * and cancelled once the grant is seen or in onDestroy.
     */
    Timer timerToCheckForDoNotDisturbPermission;
    Timer timerToCheckForAccessibilityPermission;

    /**
     * Step values are ordered by progress and are compared with > and >=, so any new step must
     * keep that order; a step after STEP_PIN is treated as already pinned for the test.
     */
    static final int STEP_SHOWING = 0;
    private static final int STEP_DND = 1;
    private static final int STEP_ACCESSIBILITY = 2;
    private static final int STEP_START_PIN = 3;
    private static final int STEP_PIN = 4;
    private static final int STEP_READY_TO_JOIN = 5;
    private static final int STEP_CONNECTING = 6;
    private static final int STEP_TEST_JOINED = 7;
    /**
     * Static so progress survives the finish-and-relaunch done by the permission polls.
     */
    public static int studentJoinStep = STEP_SHOWING;
    /**
     * STEP_NONE is below STEP_SHOWING, so every ordered comparison here counts it as not past any
     * step, and onCreate sends it down the DNDStep path.
     */
    public static final int STEP_NONE = -1;
    /**
     * Set true once handlePusherConnection has silenced sound, and cleared by startTest. While
     * true, the saved pre-test sound filter is not overwritten and test-ended events are honoured
     * even in the connecting step.
     */
    public static boolean isCommittedToTest = false;
    /**
     * Marks a lockdown the student started alone. It swaps the title text, skips the PusherManager
     * join, stores TEST_MODE 1 instead of 2 and lets closing skip the decline prompt; startTest
     * and endTestProcedure clear it.
     */
    public static boolean selfLock = false;
    /**
     * Per instance, so at most one test-ended dialog is queued per page even if the event arrives
     * several times.
     */
    private Boolean isShowingThatTestEnded = false;

    /**
     * App-private "PelraNix" preferences, read for the class id and access token and written with
     * the test mode and the saved sound filter.
     */
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        isShowing = true;

        EventBus.getDefault().register(this);

        settings = getApplicationContext().getSharedPreferences("PelraNix", MODE_PRIVATE);

        // Fresh invite: the ready screen appears only if the app is already pinned and both DND
        // and accessibility are granted, since accessibilityAllowed is folded into that AND.
        // Example: accessibility on and DND off gives false, so the flow starts at DNDStep.
        if(studentJoinStep == STEP_SHOWING) {
            Boolean dndAllowed = hasDnd();
            Boolean accessibilityAllowed = MyAccessibilityService.getIsAccessibilityConnected();
            if(accessibilityAllowed) {
                accessibilityAllowed = dndAllowed;
            }
            if(UtilityFunctions.getInstance().isPinModeActive() && accessibilityAllowed) {
                ReadyToJoinSetup();
            }
            else {
                DNDStep();
            }
        }
        else if(studentJoinStep == STEP_START_PIN) {
            PinModeSetup();
        }
        else {
            DNDStep();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isShowing = false;
        EventBus.getDefault().unregister(this);
        // The timers keep firing after the activity is gone unless they are cancelled here.
        if(timerToCheckForDoNotDisturbPermission != null) {
            timerToCheckForDoNotDisturbPermission.cancel();
        }
        if(timerToCheckForAccessibilityPermission != null) {
            timerToCheckForAccessibilityPermission.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the test joined and stores the lock type under TEST_MODE (1 for a self lockdown, 2
     * otherwise), then finishes and starts CalculatorActivity.
     */
    private void startTest() {
        studentJoinStep = STEP_TEST_JOINED;

        if(StudentTestInviteActivity.selfLock) {
            settings.edit().putInt("TEST_MODE", 1).apply();
            StudentTestInviteActivity.selfLock = false;
        }
        else {
            settings.edit().putInt("TEST_MODE", 2).apply();
        }
        // Cleared so that, with the step now STEP_TEST_JOINED, the TestEndedEvent guard ignores
        // any further events on this page.
        StudentTestInviteActivity.isCommittedToTest = false;

        finish();
        Intent intent = new Intent(this, CalculatorActivity.class);
        startActivity(intent);
    }

    /**
     * Close button handler. A self lockdown ends at once with no class id passed, while a teacher
     * test first asks for confirmation, and declining passes the stored class id.
     */
    public void closeStudentInvitePage(View view) {
        if(StudentTestInviteActivity.selfLock) {
            endTestProcedure(false);
        }
        else {
            new TwoButtonDialog(this)
                    .setTitle(R.string.decline_test_session_popup_title)
                    .setMessage(R.string.decline_test_session_popup_message)
                    .setLeftButtonText(R.string.button_cancel)
                    .setRightButtonText(R.string.button_decline)
                    .invertButtonColors()
                    .setRightButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            endTestProcedure(true);
                        }
                    })
                    .show();
        }
    }

    @Subscribe
    public void onEvent(TestEndedEvent event) {
        // Ignored once connecting has started without commitment, which covers the latest-service
        // check window and the state after startTest, and ignored if a dialog is already queued.
        // Example: step 7 with isCommittedToTest false returns; step 4 with false, or step 6 with
        // true, shows the dialog.
        if((studentJoinStep >= STEP_CONNECTING && !isCommittedToTest) || isShowingThatTestEnded) {
            return;
        }
        isShowingThatTestEnded = true;

        // The event may be posted from a background thread, so the dialog is built on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final OneButtonDialog testEndedDialog = new OneButtonDialog((Activity) context);

                testEndedDialog
                        .setTitle(R.string.notification_test_ended_title)
                        .setMessage(R.string.notification_test_ended_message)
                        .setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                testEndedDialog.dismiss();
                                endTestProcedure(false);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Hands cleanup to handleTestEndingState, passing the stored STUDENT_TEST_CLASS_ID only when
     * isRejectedFromFooter is true and null otherwise. It then resets setShouldStopTestInvites and
     * selfLock and finishes. Callers that pass true are the decline prompt and losing the pin
     * after STEP_PIN.
     */
    private void endTestProcedure(boolean isRejectedFromFooter) {
        if(isRejectedFromFooter) {
            String testClassId;
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("PelraNix", MODE_PRIVATE);
            // Falls back to an empty string when no class id was stored.
            testClassId = sharedPreferences.getString("STUDENT_TEST_CLASS_ID", "");

            UtilityFunctions.getInstance().handleTestEndingState(context, testClassId, true);
        }
        else {
            UtilityFunctions.getInstance().handleTestEndingState(context, null, true);
        }

        PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);
        StudentTestInviteActivity.selfLock = false;
        finish();
    }

    /**
     * Reached only from onCreate when every grant is already in place; the join button then goes
     * to ConnectingToPusherSetup.
     */
    private void ReadyToJoinSetup() {
        setContentView(R.layout.fragment_join_test_ready_to_join);

        // A self lockdown gets a fixed title; otherwise teacherName is formatted into
        // join_class_title. Every screen of this flow repeats the same choice.
        if(StudentTestInviteActivity.selfLock) {
            TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
            teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title_self_lockdown));
        }
        else {
            TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
            teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, teacherName));
        }
        studentJoinStep = STEP_READY_TO_JOIN;
    }

    public void readyToJoinButtonClicked(View view) {
        ConnectingToPusherSetup();
    }

    /**
     * Sets the step before unpinning so that the unpin event, seeing a step not past STEP_PIN,
     * does not end the test.
     */
    public void AccessibilitySetup() {
        studentJoinStep = STEP_ACCESSIBILITY;

        UtilityFunctions.getInstance().unpinTheApp(this);

        CCLogger.log_e("Inside StudentTestInviteActivity accessibility connection status is: " + MyAccessibilityService.getIsAccessibilityConnected());
        if(MyAccessibilityService.getIsAccessibilityConnected()) {
            // On N and later a check view is shown for 500 ms, then
            // areWeTheLatestAccessibilityToTurnOn decides. If this service is not the latest, it
            // disables itself and the whole step is retried 100 ms later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MyAccessibilityService.myAccessibilityService.showCheckView();

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean isLatestAccessibilityToTurnOn = MyAccessibilityService.myAccessibilityService.areWeTheLatestAccessibilityToTurnOn();
                        MyAccessibilityService.myAccessibilityService.removeCheckView();

                        if(isLatestAccessibilityToTurnOn) {
                            studentJoinStep = STEP_START_PIN;
                            PinModeSetup();
                        }
                        else {
                            MyAccessibilityService.myAccessibilityService.disableSelf();

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessibilitySetup();
                                }
                            }, 100);
                        }
                    }
                }, 500);
            }
            else {
                CCLogger.log_e("Navigating to pin mode setup since accessibility is connected");
                studentJoinStep = STEP_START_PIN;
                PinModeSetup();
            }
        }
        else {
            // Not connected: on the next main-loop pass the accessibility screen is shown, with
            // the same title choice as the other screens.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CCLogger.log_e("Showing accessibility menu since accessibility is not connected");
                    setContentView(R.layout.fragment_join_test_accessibility);
                    if(StudentTestInviteActivity.selfLock) {
                        TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
                        teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title_self_lockdown));
                    }
                    else {
                        TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
                        teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, teacherName));
                    }
                }
            });
        }
    }

    /**
     * Cancels any earlier poll, opens the system accessibility settings and then polls every 250
     * ms from the start. Once the service reports connected, it sets STEP_START_PIN, finishes, and
     * starts CalculatorActivity and then a new task with this activity, whose onCreate opens the
     * pin screen.
     */
    public void accessibilitySettingsButtonClicked(View view) {
        if(timerToCheckForAccessibilityPermission != null) {
            timerToCheckForAccessibilityPermission.cancel();
            timerToCheckForAccessibilityPermission = null;
        }
        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), REQUEST_ACCESSIBILITY_PERMISSION);
        timerToCheckForAccessibilityPermission = new Timer();
        timerToCheckForAccessibilityPermission.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MyAccessibilityService.getIsAccessibilityConnected()) {
                                    studentJoinStep = STEP_START_PIN;
                                    finish();
                                    Intent intent = new Intent(context, CalculatorActivity.class);
                                    startActivity(intent);

                                    intent = new Intent(context, StudentTestInviteActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    // Stops polling; without this, each further tick would
                                    // relaunch again while the service stays connected.
                                    if(timerToCheckForAccessibilityPermission != null) {
                                        timerToCheckForAccessibilityPermission.cancel();
                                        timerToCheckForAccessibilityPermission = null;
                                    }
                                }
                            }
                        });
                    }
                }, 0, 250
        );
    }

    /**
     * Entered from the pin event or the ready button. On N and later it runs the same 500 ms
     * latest-service check as AccessibilitySetup; if this service is not the latest, it is
     * disabled and the dialog sends the student back through AccessibilitySetup after 200 ms.
     */
    public void ConnectingToPusherSetup() {
        // Setting STEP_CONNECTING first means that losing the pin during the check ends the test,
        // and that a test-ended event in this window is ignored while isCommittedToTest is false.
        studentJoinStep = STEP_CONNECTING;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MyAccessibilityService.myAccessibilityService.showCheckView();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isLatestAccessibilityToTurnOn = MyAccessibilityService.myAccessibilityService.areWeTheLatestAccessibilityToTurnOn();
                    MyAccessibilityService.myAccessibilityService.removeCheckView();

                    if(isLatestAccessibilityToTurnOn) {
                        handlePusherConnection();
                    }
                    else {
                        MyAccessibilityService.myAccessibilityService.disableSelf();

                        OneButtonDialog oneBottomButtonDialog = new OneButtonDialog(StudentTestInviteActivity.this);
                        oneBottomButtonDialog
                                .setTopImage(R.drawable.ic_danger, 39, 36)
                                .setTitle(R.string.accessibility_not_up_to_date_error_dialog_title)
                                .setMessage(R.string.accessibility_not_up_to_date_error_dialog_message)
                                .setButtonText(R.string.got_it)
                                .setButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Back before the pin step first, so the unpinning
                                        // below is not taken for leaving the test.
                                        studentJoinStep = STEP_ACCESSIBILITY;
                                        UtilityFunctions.getInstance().unpinTheApp(StudentTestInviteActivity.this);
                                        oneBottomButtonDialog.dismiss();

                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                AccessibilitySetup();
                                            }
                                        }, 200);
                                    }
                                })
                                .show();
                    }
                }
            }, 500);
        }
        else {
            handlePusherConnection();
        }
    }

    /**
     * On M and later, the current interruption filter is saved under
     * SOUND_INTERRUPT_FILTER_STATE_BEFORE_TEST before it is set to INTERRUPTION_FILTER_NONE.
     * Saving it afterwards would record the silenced state instead, so a second pass (pinning
     * was lost and redone) keeps the value the first pass saved.
     */
    private void handlePusherConnection() {
        studentJoinStep = STEP_CONNECTING;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int muteStateBeforeTest = UtilityFunctions.getInstance().getSoundSettings(context);
            if(!StudentTestInviteActivity.isCommittedToTest) {
                settings.edit().putInt("SOUND_INTERRUPT_FILTER_STATE_BEFORE_TEST", muteStateBeforeTest).apply();
            }

            UtilityFunctions.getInstance().setSoundMode(NotificationManager.INTERRUPTION_FILTER_NONE);
        }

        // Marked committed before the pin check, so a second pass after re-pinning keeps the sound
        // filter saved by the first pass, and test-ended events are honoured from here on.
        StudentTestInviteActivity.isCommittedToTest = true;
        // Pinning lost: back to the pin screen. Pinning again fires the pin event, which re-enters
        // ConnectingToPusherSetup and then this method.
        if(!UtilityFunctions.getInstance().isPinModeActive()) {
            PinModeSetup();
        }
        else if(hasDnd() && MyAccessibilityService.getIsAccessibilityConnected()){
            // A self lockdown needs no server join and starts at once.
            if(StudentTestInviteActivity.selfLock) {
                startTest();
            }
            else {
                setContentView(R.layout.fragment_join_test_connecting);
                TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
                teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, teacherName));

                // If PusherManager.getInstance returns null, no join is sent and the connecting
                // screen stays up. Otherwise the socket is opened later from the
                // SUBSCRIBED_TO_CHANNEL event, and its connected event calls startTest.
                PusherManager pusherManager = PusherManager.getInstance(this);
                if(pusherManager != null) {
                    String testClassId = settings.getString("STUDENT_TEST_CLASS_ID", "");
                    pusherManager.checkForSubscriptionStatus(testClassId, studentId);

                    pusherManager.studentJoinedTest(this, testClassId, studentId);
                }
            }
        }
        else {
            // Sound has already been silenced and isCommittedToTest set by this point; the error
            // dialog's only button ends the test.
            createTestJoinErrorDialog(hasDnd(), MyAccessibilityService.getIsAccessibilityConnected());
        }
    }

    /**
     * Non-cancelable dialog that hides the row of each grant reported correct. For example,
     * isDNDCorrect true with isAccessibilityCorrect false leaves only the accessibility row
     * visible.
     */
    private void createTestJoinErrorDialog(boolean isDNDCorrect, boolean isAccessibilityCorrect) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_error_when_joining_test);

        if(isDNDCorrect) {
            dialog.findViewById(R.id.doNotDisturbCross).setVisibility(View.GONE);
            dialog.findViewById(R.id.doNotDisturbText).setVisibility(View.GONE);
        }

        if(isAccessibilityCorrect) {
            dialog.findViewById(R.id.accessibilityCross).setVisibility(View.GONE);
            dialog.findViewById(R.id.accessibilityText).setVisibility(View.GONE);
        }

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {

            }

        };
        UtilityFunctions.getInstance().setTextInTextViewAsLink(clickableSpan, dialog.findViewById(R.id.for_more_help_text), "help@support.example");

        // Because the dialog cannot be cancelled, this button is the only way out, and it ends the
        // test without a class id.
        Button gotItButton = dialog.findViewById(R.id.button);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                endTestProcedure(false);
            }
        });

        dialog.show();
    }

    @Subscribe
    public void onEvent(final PusherConnectionStatusEvent event) {
        // The handler looks up and updates views, so the work runs on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // SUBSCRIBED_TO_CHANNEL reconnects the socket only when an access token is stored. The
                // class id is set on SocketIOManager before connect. Every other status only
                // updates the debug text.
                if(event.getStatus() == PusherConnectionStatusEvent.SUBSCRIBED_TO_CHANNEL) {
                    UtilityFunctions.getInstance().setConnectingToServerDebugText(context, true, findViewById(R.id.joinTestConnectingDebugText));

                    // With no stored token, nothing more happens here and the connecting screen
                    // stays up.
                    String userAccessToken = settings.getString("userAccessToken", null);
                    if(userAccessToken != null) {
                        PusherManager pusherManager = PusherManager.getInstance(StudentTestInviteActivity.this);
                        if(pusherManager != null) {
                            String testClassId = settings.getString("STUDENT_TEST_CLASS_ID", "");
                            pusherManager.checkForSubscriptionStatus(testClassId, studentId);
                        }

                        CCLogger.log_d("StudentTestInvite Connect to socket");
                        String testClassId = settings.getString("STUDENT_TEST_CLASS_ID", "");
                        SocketIOManager.getInstance().setClassId(testClassId);
                        SocketIOManager.getInstance().connect(userAccessToken);
                    }
                }
                else if(event.getStatus() == PusherConnectionStatusEvent.DISCONNECTED) {
                    UtilityFunctions.getInstance().setConnectingToServerDebugText(context, false, StudentTestInviteActivity.this.findViewById(R.id.joinTestConnectingDebugText));
                }
                else {
                    UtilityFunctions.getInstance().setConnectingToServerDebugText(context, false, StudentTestInviteActivity.this.findViewById(R.id.joinTestConnectingDebugText));
                }
            }
        });
    }

    /**
     * With no thread mode given, this runs on the thread that posts the event. The debug text is
     * set with true either way, and only a connected status calls startTest.
     */
    @Subscribe
    public void onEvent(final SocketConnectionStatusEvent event) {
        UtilityFunctions.getInstance().setConnectingToServerDebugText(context, true, StudentTestInviteActivity.this.findViewById(R.id.joinTestConnectingDebugText));
        if(event.getIsConnected()) {
            startTest();
        }
    }

    /**
     * Shows the pin screen and sets STEP_PIN last. Pinning then moves the flow on only while the
     * step is exactly STEP_PIN.
     */
    public void PinModeSetup() {
        setContentView(R.layout.fragment_join_test_pin);
        if(StudentTestInviteActivity.selfLock) {
            TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
            teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title_self_lockdown));
        }
        else {
            TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
            teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, teacherName));
        }
        studentJoinStep = STEP_PIN;

    }

    /**
     * Pins the task with startLockTask, then has the application start listening for lockdown-mode
     * changes.
     */
    public void pinModeButtonClicked(View view) {
        startLockTask();
        ((PelraNixApplication)getApplicationContext()).startListeningToLockdownModeChange();
    }

    @Subscribe
    public void onEvent(final PinModeStatusEvent event) {
        // Pinned: the flow proceeds only from STEP_PIN, so repeated events or pinning at another
        // step do nothing. Unpinned: the test ends, with the class id, only past STEP_PIN, because
        // earlier steps unpin deliberately in DNDStep and AccessibilitySetup.
        if(event.getPinModeStatus()) {
            if(studentJoinStep == STEP_PIN) {
                ConnectingToPusherSetup();
            }
        }
        else {
            if(studentJoinStep > STEP_PIN) {
                endTestProcedure(true);
            }
        }
    }

    /**
     * Unpins first. On M and later it shows the DND screen only when policy access is missing;
     * otherwise it falls through to AccessibilitySetup.
     */
    public void DNDStep() {
        UtilityFunctions.getInstance().unpinTheApp(this);
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // For android versions before M, we don't check for do not disturb permission
            AccessibilitySetup();
        }
        else {
            if(!hasDnd()) {
                setContentView(R.layout.fragment_join_test_dnd);
                if(StudentTestInviteActivity.selfLock) {
                    TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
                    teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title_self_lockdown));
                }
                else {
                    TextView teacherNameTextView = StudentTestInviteActivity.this.findViewById(R.id.testInviteTeacherName);
                    teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, teacherName));
                }
                studentJoinStep = STEP_DND;
            }
            else {
                AccessibilitySetup();
            }
        }
    }

    /**
     * Before M there is no notification policy access to grant, so it counts as granted; a null
     * NotificationManager counts as not granted.
     */
    public Boolean hasDnd() {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null
                || !mNotificationManager.isNotificationPolicyAccessGranted()) {
            return false;
        }
        return true;
    }

    /**
     * Opens the policy access settings when some app handles that intent, and otherwise shows a
     * toast. It then polls every 250 ms, and once hasDnd is true it relaunches with STEP_DND so
     * onCreate resumes at DNDStep. Below M no screen opens and hasDnd is already true, so the
     * first tick relaunches.
     */
    public void openDoNotDisturbSettings(View view) {
        if(timerToCheckForDoNotDisturbPermission != null) {
            timerToCheckForDoNotDisturbPermission.cancel();
            timerToCheckForDoNotDisturbPermission = null;
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.dnd_dialog_from_settings_message), Toast.LENGTH_LONG).show();
            }
        }

        timerToCheckForDoNotDisturbPermission = new Timer();
        timerToCheckForDoNotDisturbPermission.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(hasDnd()) {
                                    studentJoinStep = STEP_DND;
                                    finish();
                                    Intent intent = new Intent(context, CalculatorActivity.class);
                                    startActivity(intent);

                                    intent = new Intent(context, StudentTestInviteActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    // Stops polling; without this, each further tick would
                                    // relaunch again while access stays granted.
                                    if(timerToCheckForDoNotDisturbPermission != null) {
                                        timerToCheckForDoNotDisturbPermission.cancel();
                                        timerToCheckForDoNotDisturbPermission = null;
                                    }
                                }
                            }
                        });
                    }
                }, 0, 250
        );
    }

    /**
     * Back does nothing: super is not called, so the page stays until one of its flows finishes
     * it.
     */
    @Override
    public void onBackPressed() {

    }
}
