/*
 * Application-wide object that, while the process is in the foreground, polls the server every 4
 * seconds for pending test invitations, checks internet and server connectivity every 2 seconds,
 * and collects session-length analytics. Process lifecycle callbacks drive it: onMoveToForeground
 * starts the connectivity loop, the invite Timer and the 2-second analytics start mark, and sends
 * the stored session totals. onMoveToBackground cancels the Timer and the pending start mark, then
 * adds the finished session to the stored totals. Results reach the rest of the app as EventBus
 * events and as values written to the "PelraNix" preferences. The Timer thread only hands each
 * tick to the main looper, where the abort checks and the request start run.
 */
package com.pelranix.pelranix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelranix.pelranix.activities.StudentTestInviteActivity;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.events.PinModeStatusEvent;
import com.pelranix.pelranix.events.TestEndedEvent;
import com.pelranix.pelranix.events.TestInvitationEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;
import com.pelranix.pelranix.utilities.UserRole;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelraNixApplication extends Application implements LifecycleObserver {

    /**
     * Holds the instance assigned in onCreate; it is null until then.
     */
    public static PelraNixApplication pelraNixApplication;
    public static boolean appStarted = true;

    private Handler handler = new Handler();
    private SharedPreferences settings, analyticsSharedPreferences;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor analyticsEditor;
    /**
     * Becomes true only after the delayed startRecordingTime has run, so recordSessionLength
     * counts a session only if the app stayed in the foreground at least 2 seconds.
     */
    private Boolean waitTimeHasElapsed = false;

    /**
     * Number of upcoming invite checks to drop; each call of shouldCheckForPendingInvitesAbort
     * that reaches that test uses up one.
     */
    private int skipInvitesForTurns = 0;
    private Boolean isInBackground = false;

    /**
     * Wall-clock time of the last reconnect attempt, used to keep attempts at least 15 seconds
     * apart.
     */
    private long timeOfLastReconnectAttempt = 0;

    private boolean isPinModeRunnableActive = false;
    private boolean shouldStopTestInvites = false;

    private Timer checkForInvitesTimer = null;

    /**
     * Milliseconds between invite polls, also used as the first delay when delayFirstCheck is
     * true.
     */
    private final int CHECK_FOR_INVITES_PERIOD = 4000;

    @Override
    public void onCreate() {
        super.onCreate();
        pelraNixApplication = this;

        Fabric.with(this, new Crashlytics());

        // Observes the whole-process lifecycle, so ON_START and ON_STOP follow the app as a whole
        // becoming visible or hidden, not each activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        settings = getApplicationContext().getSharedPreferences("PelraNix", MODE_PRIVATE);
        editor = settings.edit();

        // Every process start resets TEST_MODE to 0; elsewhere 1 is read as practice mode and 2 as
        // test mode.
        editor.putInt("TEST_MODE", 0);
        editor.apply();

        StudentTestInviteActivity.studentJoinStep = -1;

        // A default of -1 marks a key never written, so these three defaults are set once and
        // later values are kept.
        if (settings.getInt("VIBRATION_TYPE", -1) == -1)
            settings.edit().putInt("VIBRATION_TYPE", 1).apply();

        if (settings.getInt("NUMBER_OF_TIMES_RATE_US_SHOWN", -1) == -1)
            settings.edit().putInt("NUMBER_OF_TIMES_RATE_US_SHOWN", 0).apply();

        if (settings.getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", -1) == -1)
            settings.edit().putInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0).apply();

        //----- Analytics ---------//
        analyticsSharedPreferences = getApplicationContext().getSharedPreferences("analyticsSharedPreferences", MODE_PRIVATE);
        analyticsEditor = analyticsSharedPreferences.edit();

        // A failure here is logged and swallowed so that onCreate still completes.
        try {
            CalculatorWebViewClass.getInstance().setApplicationContext(this);
        } catch (Exception e) {
            CCLogger.log_e(e.getMessage());
            e.printStackTrace();
        }

        CCLogger.log_e("---R: PelraNixApplication created: ");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        StudentTestInviteActivity.studentJoinStep = -1;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        isInBackground = false;
        // Removing first keeps a single connectivity loop pending, since the runnable reposts
        // itself every 2 seconds.
        handler.removeCallbacks(checkInternetConnectionRunnable);
        handler.postDelayed(checkInternetConnectionRunnable, 2000);

        // Restarts the invite Timer with the first poll 4 seconds out.
        startCheckForInvitesTimer(true);

        // analytics
        handler.postDelayed(startRecordingTime, 2000);

        // These totals were stored by earlier recordSessionLength calls; sendSessionAnalytics
        // subtracts exactly these values on success, so sessions added meanwhile are kept.
        int previousSessionCount = analyticsSharedPreferences.getInt("nSessions", 0);
        long previousSessionLength = analyticsSharedPreferences.getLong("length", 0);
        int testMode = getApplicationContext().getSharedPreferences("PelraNix", MODE_PRIVATE).getInt("TEST_MODE", 0);

        boolean inTestMode = testMode == 2;
        boolean inPracticeMode = testMode == 1;


        // With the 0 defaults an empty store still passes, so a zero-count report is sent on every
        // foreground.
        if (previousSessionLength >= 0 && previousSessionCount >= 0) {
            CCLogger.log_d("AMLogAnalytics - Total session time: " + previousSessionLength);
            sendSessionAnalytics(previousSessionCount, previousSessionLength, inTestMode, inPracticeMode);
        }

        int previousInputCount = analyticsSharedPreferences.getInt("nInputs", 0);

        if (previousInputCount > 0) {
            CCLogger.log_d("AMLogAnalytics - Total input count: " + previousInputCount);
            sendInputAnalytics(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        isInBackground = true;

        // No polls are scheduled in the background; the isInBackground test in the abort check
        // covers ticks that were already posted.
        stopCheckForInvitesTimer();

        // Cancelling the start mark for a foreground stay under 2 seconds leaves
        // waitTimeHasElapsed false, so recordSessionLength adds nothing for it.
        handler.removeCallbacks(startRecordingTime);
        recordSessionLength();
    }

    public boolean isAppInBackground() {
        return isInBackground;
    }

    /**
     * E.g. turns = 3 restarts the Timer, so the ticks at 4, 8 and 12 s each use up one turn and
     * the first request goes out at about 16 s.
     */
    public void skipTestInviteForTurns(int turns) {
        skipInvitesForTurns = turns;
        startCheckForInvitesTimer(true);
    }

    public void setShouldStopTestInvites(boolean value) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        CCLogger.log_e("---G: setShouldStopTestInvites called with value: " + value + ". Caller: " + ste[3].getClassName() + "." + ste[3].getMethodName());

        shouldStopTestInvites = value;
        // Restarting applies the new value with a full 4-second wait before the next poll.
        startCheckForInvitesTimer(true);
    }

    public boolean areTestInvitesStopped() {
        return shouldStopTestInvites;
    }

    /**
     * Runs both before a request is sent and again when its answer arrives, since state can change
     * while the request is in flight. Order matters: being in the background returns before a skip
     * turn is used, but every later abort reason still costs a turn.
     */
    private boolean shouldCheckForPendingInvitesAbort(boolean checkSkipTurns) {
        if (isInBackground) {
            return true;
        }
        if (skipInvitesForTurns > 0) {
            skipInvitesForTurns--;
            return true;
        }
        if (settings.getInt("TEST_MODE", 0) == 2) {
            return true;
        }
        // A missing userRole defaults to not signed in, which aborts; only students are polled.
        if (!settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole()).equals(UserRole.STUDENT.getRole())) {
            return true;
        }
        if (StudentTestInviteActivity.isCommittedToTest || MyAccessibilityService.isCommittedToTest) {
            return true;
        }
        // Lockdown blocks invites except in practice mode (TEST_MODE 1); test mode has already
        // returned above.
        if (settings.getInt("TEST_MODE", 0) != 1 && MyAccessibilityService.isInLockdown) {
            return true;
        }
        if (shouldStopTestInvites) {
            return true;
        }
        return false;
    }

    private void stopCheckForInvitesTimer() {
        if (checkForInvitesTimer != null) {
            checkForInvitesTimer.cancel();
            checkForInvitesTimer = null;
        }
    }

    private void startCheckForInvitesTimer(boolean delayFirstCheck) {
        // A cancelled Timer cannot be reused, so the old one is cancelled and dropped and a new
        // one is created, leaving only one Timer polling.
        stopCheckForInvitesTimer();

        checkForInvitesTimer = new Timer();

        int whenToStart = 0;
        if (delayFirstCheck) {
            whenToStart = CHECK_FOR_INVITES_PERIOD;
        }

        // The TimerTask runs on the Timer's own thread, and each tick only posts work to the main
        // looper.
        checkForInvitesTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run() {
                // post a runnable to the handler
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldCheckForPendingInvitesAbort(true)) {
                            return;
                        }

                        WebClient.getInstance().sendGetPendingInvitesRequest(getApplicationContext(), new JsonHttpResponseHandler() {

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (shouldCheckForPendingInvitesAbort(false)) {
                                        return;
                                    }

                                    // A missing "data" array throws a JSONException, which is
                                    // caught below and logged.
                                    JSONArray data = response.getJSONArray("data");

                                    if (data.length() > 0) {
                                        JSONObject newestInvite = data.getJSONObject(0);
                                        JSONObject anInvite;

                                        // Linear scan keeps the invite with the latest inviteTime;
                                        // on equal times the earlier entry stays, because before()
                                        // is false.
                                        for (int i = 1; i < data.length(); i++) {
                                            anInvite = data.getJSONObject(i);
                                            if (UtilityFunctions.getInstance().dateFromString(newestInvite.getString("inviteTime")).before(UtilityFunctions.getInstance().dateFromString(anInvite.getString("inviteTime")))) {
                                                newestInvite = anInvite;
                                            }
                                        }

                                        String classId = newestInvite.getString("classId");
                                        String conductingTeacherName = newestInvite.getString("teacherName");

                                        boolean isTestConducting = newestInvite.getBoolean("isTestConducting");
                                        // optString with a null default leaves customCalcId null
                                        // when the key is absent.
                                        String customCalcId = newestInvite.optString("customCalcId", null);

                                        String receivedStudentId = newestInvite.getString("studentId");

                                        // The invite is acted on only when it names the signed-in
                                        // user and a test is running; the class and calc ids are
                                        // saved before the event is posted.
                                        if (receivedStudentId.equals(settings.getString("userId", "")) && isTestConducting) {
                                            editor.putString("classroomFromTestId", classId);
                                            editor.putString("calcControlFromTestId", customCalcId);
                                            editor.apply();

                                            CCLogger.log_e("---Z: TEST INVITE ARRIVED");
                                            EventBus.getDefault().post(new TestInvitationEvent(classId, conductingTeacherName, receivedStudentId));
                                        } else {
                                            CCLogger.log_w("Got an illegal invitation");
                                        }
                                    } else if (StudentTestInviteActivity.isShowing || (MyAccessibilityService.myAccessibilityService != null && MyAccessibilityService.myAccessibilityService.isTestInviteShowing())) {
                                        CCLogger.log_e("---Z: TEST ENDED ARRIVED");
                                        EventBus.getDefault().post(new TestEndedEvent(TestEndedEvent.TEST_ENDED));
                                    }
                                } catch (JSONException e) {
                                    CCLogger.log_e(e, "There was an error retrieving the response's data");
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                CCLogger.logServerFailure("Get pending invites request failure. Response is", errorResponse);
                                // The failure is always logged, but it is passed to Validator only
                                // while polling should still run.
                                if (shouldCheckForPendingInvitesAbort(false)) {
                                    return;
                                }

                                Validator.parseErrorResponse(errorResponse, null, getApplicationContext());
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                    }
                });

            }
        }, whenToStart, CHECK_FOR_INVITES_PERIOD);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //--- Let's listen to internet connection changes

    private Runnable checkInternetConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the loop in the background; onMoveToForeground
            // starts it again.
            if (isInBackground) {
                return;
            }
            int testMode = settings.getInt("TEST_MODE", 0);

            // Reconnects are tried only in test mode when the device has internet but no server
            // connection.
            if (testMode == 2 &&
                    UtilityFunctions.getInstance().isConnectedToInternet(getApplicationContext()) &&
                    !UtilityFunctions.getInstance().isConnectedToServer(getApplicationContext())) {
                // We are in-testing. We have internet, but we don't have the server connection.
                // First let's see if it's not because we are disconnected from pusher
                if (System.currentTimeMillis() - timeOfLastReconnectAttempt > 15000) {
                    // If we haven't tried to reconnect in the last 15 seconds, lets try to reconnect...
                    timeOfLastReconnectAttempt = System.currentTimeMillis();
                    // This local shadows the settings field but opens the same "PelraNix" file.
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("PelraNix", MODE_PRIVATE); // Accessing local storage
                    PusherManager mPusherManager = PusherManager.getInstance(getApplicationContext());
                    // PusherManager is asked to reconnect only if an initial connection once
                    // succeeded and it is now down.
                    if (mPusherManager != null && mPusherManager.isInitialConnectionEstablished() && !mPusherManager.isConnected()) {
                        CCLogger.log_e("---G: Application pusher reconnect");
                        mPusherManager.reconnect();
                    }
                    // Now let's check if socketIO needs to reconnect...
                    if (UserRole.STUDENT.getRole().equals(settings.getString("userRole", ""))
                            && !SocketIOManager.getInstance().isConnected()) {
                        CCLogger.log_e("---G: Application socket reconnect");
                        // A missing token is passed to connect as null.
                        String accessToken = settings.getString("userAccessToken", null);
                        SocketIOManager.getInstance().connect(accessToken);
                    }
                }
            }
            // Posted on every foreground tick, in or out of test mode, with the current
            // server-connection state.
            EventBus.getDefault().post(new InternetConnectionEvent(UtilityFunctions.getInstance().isConnectedToServer(getApplicationContext())));
            handler.postDelayed(this, 2000);
        }
    };

    //--- Let's listen to lockdown-mode changes
    /*
        Listener to Pin Mode enabling and disabling:
        posts the current pin mode status every second while active
    */
    private Runnable checkLockdownModeStatus = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag ends the loop at its next run even if a posted callback was not
            // removed.
            if (!isPinModeRunnableActive) {
                return;
            }

            boolean pinModeActive = UtilityFunctions.getInstance().isPinModeActive();

            EventBus.getDefault().post(new PinModeStatusEvent(pinModeActive));
            handler.postDelayed(this, 1000);
        }
    };

    public void startListeningToLockdownModeChange() {
        isPinModeRunnableActive = true;
        CCLogger.log_d("PelraNixApplication: StartListeningToLockdownModeChange");
        CCLogger.log_file("PM: CCA: StartListeningToLockdownModeChange", Log.DEBUG);
        // Removing before posting means repeated starts do not run two 1-second loops.
        handler.removeCallbacks(checkLockdownModeStatus);
        handler.post(checkLockdownModeStatus);
    }

    public void stopListeningToLockdownModeChange() {
        isPinModeRunnableActive = false;
        handler.removeCallbacks(checkLockdownModeStatus);
    }

    //--- Analytics

    private Runnable startRecordingTime = new Runnable() {
        @Override
        public void run() {
            CCLogger.log_d("AMLogAnalytics - 2 Second Timer finished. Record start time!");

            // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the
            // measured length is not skewed by clock adjustments.
            long startTime = SystemClock.elapsedRealtime();
            analyticsEditor.putLong("analyticsStartTimeOfSession", startTime).apply();
            waitTimeHasElapsed = true;
        }
    };

    /**
     * E.g. with a stored length of 60000 ms and nSessions 2, a session marked at 100000 and ended
     * at 130000 ms stores length 90000 and nSessions 3.
     */
    private void recordSessionLength() {

        if (waitTimeHasElapsed) {
            CCLogger.log_d("AMLogAnalytics - Recording session length");
            // Cleared first so a second background event without a new start mark adds nothing.
            waitTimeHasElapsed = false;
            int previousSessionCount = analyticsSharedPreferences.getInt("nSessions", 0);
            previousSessionCount++;
            long previousStartingTime = analyticsSharedPreferences.getLong("analyticsStartTimeOfSession", 0);

            long currentTime = SystemClock.elapsedRealtime();
            long currentSessionTime = currentTime - previousStartingTime;

            long previousStoredTime = analyticsSharedPreferences.getLong("length", 0);
            long newCalculatedTime = previousStoredTime + currentSessionTime;

            analyticsEditor.putLong("length", newCalculatedTime).apply();
            analyticsEditor.putInt("nSessions", previousSessionCount).apply();

        }
    }

    private void sendInputAnalytics(final boolean saveToArchive) {

        WebClient.getInstance().sendInputAnalytics(this);
    }

    private void sendSessionAnalytics(final int recentSessionCount, final long recentSessionTime, boolean inTestMode, boolean inPracticeMode) {

        // A missing token sends an empty access_token value.
        String accessToken = settings.getString("userAccessToken", "");

        RequestParams requestParams = UtilityFunctions.getInstance().prepareSessionAnalytics(recentSessionCount, recentSessionTime, inTestMode, inPracticeMode);

        String extendedUrl = "Stats/session?access_token=" + accessToken;

        WebClient.getInstance().postRequest(this, extendedUrl, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.log_d("AMLogAnalytics - onSuccess: SESSIONS SENT!!");

                SharedPreferences analyticsSharedPreferences = getApplicationContext().getSharedPreferences("analyticsSharedPreferences", MODE_PRIVATE);

                int previousSessionCount = analyticsSharedPreferences.getInt("nSessions", 0);
                long previousSessionTime = analyticsSharedPreferences.getLong("length", 0);

                // Subtracting what was sent keeps sessions recorded during the request: e.g. with
                // 3 sessions and 90000 ms sent and 4 and 120000 now stored, 1 and 30000 remain.
                // Results below 0 are clamped to 0.
                int currentSessionCount = previousSessionCount - recentSessionCount;
                long currentSessionTime = previousSessionTime - recentSessionTime;

                if (currentSessionTime < 0) {
                    currentSessionTime = 0;
                }

                if (currentSessionCount < 0) {
                    currentSessionCount = 0;
                }

                analyticsSharedPreferences.edit().putInt("nSessions", currentSessionCount).apply();
                analyticsSharedPreferences.edit().putLong("length", currentSessionTime).apply();

                CCLogger.log_d("AMLogAnalytics - Current session count: " + currentSessionCount);
                CCLogger.log_d("AMLogAnalytics - Current session length: " + currentSessionTime);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the totals stay stored and are sent again at the next foreground.
                CCLogger.log_d("AMLogAnalytics - onFailure: SESSIONS FAILED TO SEND " + errorResponse);
            }
        });
    }

}
