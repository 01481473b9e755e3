/*
 * Hosts the calculator WebView with its side drawer, and drives the screen, sound and network
 * behaviour of a student or teacher test. Nearly every method reads the "PelraNix" preferences in
 * settings: userRole, the user ids, screenBrightness, classroomFromTestId and TEST_MODE, where 0
 * is no test, 1 gets the self-lock colours and 2 the on-test ones. onCreate builds the layout and
 * starts the version, WebView and blocked-device checks. onResume reapplies test UI, brightness
 * and the calculator watchdog. After that, EventBus events (taps, test end, connectivity, students
 * leaving) and JS* callbacks from CalculatorWebViewClass move the state along. Shared calculators
 * are created, updated and loaded through WebClient, and each failure has a numbered error pop-up
 * that can offer a retry.
 */
package com.pelranix.pelranix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelranix.pelranix.BuildConfig;
import com.pelranix.pelranix.PelraNixApplication;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.events.MyAccessibilityServiceEvent;
import com.pelranix.pelranix.events.StudentLeftTestEvent;
import com.pelranix.pelranix.fragments.DeviceBlockedDialogFragment;
import com.pelranix.pelranix.fragments.UpdateWebViewFragment;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;
import com.pelranix.pelranix.utilities.StudentLeftTestPopUp;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UserRole;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the listener lets CalculatorWebViewClass deliver drawer, brightness, vibration,
 * heartbeat, touch, version and sharing calls here. onCreate registers this instance with the
 * WebView singleton.
 */
public class CalculatorActivity extends PelraNixBaseActivity implements CalculatorWebViewClass.CalculatorWebViewClassListener {
    /**
     * Single-thread executor made by startThirtySecondTimer. It ticks every 5 seconds. It is shut
     * down when the test ends, and also before a rerun creates a new one.
     */
    private ScheduledExecutorService fiveSecondTimer;
    /**
     * Counts the 5-second ticks while TEST_MODE is 2. It resets only after a tap has been
     * reported, so a report can go out no sooner than 6 ticks, which is 30 seconds.
     */
    private int fiveSecondTimerCounterForSendingTapsToTeacher = 0;
    /**
     * Set to this in onCreate. Listeners and timer ticks use it, and some code casts it back to
     * Activity to read the window brightness.
     */
    private Context context;
    /**
     * Holds the pending 1-second task from onResume that clears
     * MyAccessibilityService.doNotAdvertiseDrawOverEvent. disablePowerButtonSolution cancels it so
     * the flag it sets stays true.
     */
    private Handler doNotDetectDrawOverTimerHandler = null;
    /**
     * Filled in onCreate. It builds wakeLock, and onPause calls isInteractive on it to detect that
     * the screen went off.
     */
    PowerManager powerManager;
    /* Start Drawer members */
    private DrawerLayout drawer;
    /**
     * drawerStub is emptied and refilled with the side_drawer layout on every
     * setupNavigationDrawer call. The two arrow layouts are the one-time swipe hints.
     */
    private ConstraintLayout drawerStub, leftHintArrowLayout, rightHintArrowLayout;
    /**
     * textViewStartTest is looked up only in the teacher paths of setupNavigationDrawer and
     * onResume. It mirrors whether teacherTestId holds a running test.
     */
    private TextView textViewStartTest, updatePopUpTitle, updatePopUpSubtext, updatePopUpLogoutButton;
    private SimpleDraweeView profilePicture;
    /**
     * Each drawer rebuild assigns only the frames that belong to the current role. The others keep
     * whatever a previous rebuild stored.
     */
    private FrameLayout frameLayoutLogin, frameLayoutSignUp, frameLayoutTutorial, frameLayoutClassrooms, frameSelfLockdown, frameLayoutLogout;

    /**
     * Classroom id of the teacher's running test, or empty when there is none. It picks the drawer
     * button text and filters StudentLeftTestEvent by class.
     */
    private String teacherTestId = "";
    /**
     * The "PelraNix" preferences, shared by almost every method. receivers and
     * checkCalculatorVersion reload it if it is still null.
     */
    public SharedPreferences settings;
    /**
     * Vibration level: 0 off, 1 soft, 2 medium, 3 heavy. setupNavigationDrawer reads it with a
     * default of 2, and the drawer buttons change it.
     */
    private int vibrationType;
    private Vibrator vibrator;
    /**
     * Registered only below API 23, while a student test runs. It keeps the ringer silent and is
     * removed in setUIOnTestEnded.
     */
    private MyRingModeReceiver myRingModeReceiver;
    /**
     * Full wake lock built in onCreate. It stays null when PowerManager was unavailable. The
     * artificial lock acquires it, and the end of a test releases it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Set by any tap and cleared after the 30-second report to the server.
     */
    private boolean tappedOnCalculator = false;
    /**
     * Time of the latest tap. The 5-second ticker compares against it: 60 seconds idle dims the
     * screen, 120 seconds blanks it.
     */
    private long lastTappedOnCalculatorTime;

    private Dialog rateUsDialog;

    private ConstraintLayout updatePopUpViewBackground;
    private ImageView updatePopUpExclamationButton;
    private Button updatePopUpUpdateButton;
    /**
     * Recommended version code from the latest version check. Cancelling the update page stores it
     * as the rejected version.
     */
    private int versionOfRecommendedUpdate;
    /**
     * Brightness to restore when the artificial lock ends, and also when a test ends. It is
     * captured from the stored screenBrightness just before the screen is blanked.
     */
    private float preArtificialLockBrightness = 1.0f;
    /**
     * True while this activity has blanked the screen itself. A tap event or a second power-button
     * toggle turns it off.
     */
    private boolean isArtificialPhoneLockActivated = false;
    /**
     * Debounces the power-button toggle. A second toggle within 1000 ms of the last one is
     * ignored. The starting value 0 lets the first toggle always run.
     */
    private long lastFakeLockTime = 0L;
    /**
     * Request code for the store intent. onActivityResult uses it to hide the update page and
     * check the version again.
     */
    private final int RESULT_FOR_UPDATE = 3143;
    /**
     * Version reported by the calculator. While it is null, setAppInfo shows "loading..." in its
     * place.
     */
    private String calculatorVersion;
    /**
     * Set when showing the blocked-device dialog threw IllegalStateException. onResumeFragments
     * retries the dialog once.
     */
    private boolean showDeviceBlockedOnResumeFragments = false;
    /**
     * One fragment instance is reused for every blocked-device check. The student path adds a
     * sign-out listener to it.
     */
    private DeviceBlockedDialogFragment deviceBlockedDialogFragment = new DeviceBlockedDialogFragment();
    private ConstraintLayout calculatorCrashedPopUpContainer;
    private ConstraintLayout calculatorContainer;

    /**
     * Set true when a disconnect event arrives during a TEST_MODE 2 test. It is cleared only by a
     * reconnect answer saying the student is online or by a successful reconnect.
     */
    private Boolean isDisconnectedFromServer = false;
    /**
     * Prevents overlapping reconnect requests. sendReconnectRequest sets it, and the request's
     * onFinish clears it.
     */
    private boolean reconnectAttemptInProgress = false;
    /**
     * Limits reconnect attempts to one per 5 seconds.
     */
    private long lastReconnectAttemptTime = 0;

    /**
     * Time of the last calculator heartbeat. It is null until the first one and after a reset, and
     * while it is null the watchdog makes no judgement.
     */
    private Long lastIAmAliveTime = null;
    private Handler calculatorIsAliveHandler = new Handler();
    /**
     * True from onResume until onPause or onDestroy. When it is false, the watchdog runnable stops
     * rescheduling itself.
     */
    private Boolean calculatorIsAliveIsRunning = false;
    private CalcControl currentCalcControl;
    /**
     * Set when the student test UI has been applied and cleared when the test ends. It keeps
     * onResume from reapplying the TEST_MODE 2 UI each time. TEST_MODE 1 is reapplied on every
     * resume.
     */
    private boolean uiTestStartedFinished = false;
    /**
     * System brightness as a 0..1 fraction, read when a test starts and written back when it ends.
     */
    private float preTestSystemBrightness = 1.0f;
    /**
     * Set when disablePowerButtonSolution relaxed the interruption filter to ALL. onResume then
     * puts it back to NONE.
     */
    private boolean didDisableDnDForAlarm = false;

    /**
     * Static, so every instance shares it. It is true from onResume until onPause or onDestroy,
     * and the news pop-up checks it before showing.
     */
    public static boolean isActive = true;

    /**
     * Starts true and is cleared when handleSharedGraph first runs. onResume therefore reads the
     * launch intent's link once per instance, and later links come in through onNewIntent.
     */
    boolean graphSharedAllowedFromOnResume = true;

    // Saves the custom calculator sent by the teacher and applies its disabled functions
    private BroadcastReceiver teacherChangedCustomCalc = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When true, the calc control is saved and applied without telling the student.
            boolean shouldUpdateSilently = intent.getBooleanExtra("shouldUpdateSilently", false);

            if (settings == null) {
                settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
            }

            // Any extra that is missing becomes a null value, and JSONObject.put with null removes
            // the key. The saved object then lacks that field instead of holding an explicit null.
            JSONObject calcControlObject = new JSONObject();
            try {
                calcControlObject.put("id", intent.hasExtra("id") ? intent.getStringExtra("id") : null);
                calcControlObject.put("name", intent.hasExtra("name") ? intent.getStringExtra("name") : null);
                calcControlObject.put("disabledFunctions", intent.hasExtra("disabledFunctions")
                        ? new JSONArray(intent.getStringArrayListExtra("disabledFunctions")) : null);
            } catch (JSONException e) {
                // On a JSON error, whatever was filled in so far is still saved below.
                CCLogger.log_e(e, "Could not get updated CustomCalc");
            }

            // Saves the object, then setDisabledFunctions reapplies whatever calc control the
            // preferences now hold to the WebView.
            UtilityFunctions.getInstance().saveReceivedCalcControl(context, calcControlObject);

            // The dialog goes through the accessibility service's static instance, so it is
            // attempted only while lockdown is active.
            if (!shouldUpdateSilently && MyAccessibilityService.isInLockdown) {
                MyAccessibilityService.myAccessibilityService.showSingleButtonDialog(R.string.notification_calc_control_updated_title,
                        R.string.notification_calc_control_updated_message, MyAccessibilityService.DIALOG_DISMISS);
            }

            setDisabledFunctions();
        }
    };

    // Error codes: 3453-3455 retrieving, 3456 parsing, 3457 creating, 3458 updating a shared calculator
    private void showGetSharedCalculatorErrorPopUp(final int errorCode, final String[] dataForRetrying) {
        // Posted to the UI thread because HTTP callbacks and retry handlers call this method. The
        // switch picks a title and a message with errorCode formatted into it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String explanationText = "";
                int panelTitle;
                boolean showSingleButtonDialog = true;

                // 3453 to 3455 are failures to fetch a shared calculator, 3456 is an unparsable
                // create response, and 3457 and 3458 are failed create and update requests.
                switch(errorCode) {
                    case 3456: {
                        explanationText = getApplicationContext().getString(R.string.dialog_failed_parse_save_Request_create_shared_calc_message, errorCode);
                        panelTitle = R.string.dialog_failed_parse_save_Request_create_shared_calc_title;
                        break;
                    }
                    case 3453:
                    case 3454:
                    case 3455: {
                        explanationText = getApplicationContext().getString(R.string.dialog_failed_to_retrieve_shared_calc_message, errorCode);
                        panelTitle = R.string.dialog_failed_to_retrieve_shared_calc_title;
                        break;
                    }
                    case 3457: {
                        explanationText = getApplicationContext().getString(R.string.dialog_failed_http_request_update_create_shared_calc_message, errorCode);
                        panelTitle = R.string.dialog_failed_http_request_update_create_shared_calc_title;

                        // For 3457 and 3458, retry data turns the dialog into Cancel/Retry.
                        // Without it, a single OK button is shown.
                        showSingleButtonDialog = dataForRetrying != null ? false : true;
                        break;
                    }
                    case 3458: {
                        explanationText = getApplicationContext().getString(R.string.dialog_failed_http_request_update_create_shared_calc_message, errorCode);
                        panelTitle = R.string.dialog_failed_http_request_update_create_shared_calc_title;

                        showSingleButtonDialog = dataForRetrying != null ? false : true;
                        break;
                    }
                    default: {
                        explanationText = "";
                        panelTitle = 0;
                        showSingleButtonDialog = false;
                        break;
                    }
                }

                if (showSingleButtonDialog) {
                    OneButtonDialog oneButtonDialog = new OneButtonDialog(CalculatorActivity.this);
                    oneButtonDialog
                            .setTitle(panelTitle)
                            .setMessage(explanationText)
                            .setTopImage(R.drawable.ic_danger, 39, 36)
                            .setButtonBlueBackground()
                            .setButtonText(R.string.button_ok)
                            .show();
                } else {
                    final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(CalculatorActivity.this);
                    twoButtonDialog.setTitle(panelTitle)
                                    .setMessage(explanationText)
                                    .setTopImage(R.drawable.ic_danger, 39, 36)
                                    .setLeftButtonText(R.string.button_cancel)
                                    .setRightButtonText(R.string.dialog_failed_shared_calc_http_response_retry_button)
                                    .setLeftButtonOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                           twoButtonDialog.dismiss();
                                        }
                                    })
                                    .setRightButtonOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            twoButtonDialog.dismiss();

                                            // Retry replays the original call from the saved
                                            // array. 3457 expects {calculatorData, shareVersion}.
                                            // 3458 expects the six updateSharedCalculator
                                            // arguments in parameter order.
                                            if (errorCode == 3457) {
                                                createSharedCalculator(dataForRetrying[0], dataForRetrying[1]);
                                            } else if (errorCode == 3458) {
                                                updateSharedCalculator(dataForRetrying[0], dataForRetrying[1], dataForRetrying[2], dataForRetrying[3], dataForRetrying[4], dataForRetrying[5]);
                                            }
                                        }
                                    })
                                    .show();
                }
            }
        });


    }

    /*
     * Loads a shared calculator from a Firebase dynamic link whose path points to a share.
     */
    private void handleSharedGraph(final Intent intent, final boolean isComingFromOnResume) {
        // Cleared before the asynchronous lookup, so a failed or empty link is not tried again on
        // this instance's later resumes.
        graphSharedAllowedFromOnResume = false;
        // The listeners are tied to the activity, so the Task API drops them when it stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        // Plain launches carry no dynamic link. The data, or its link, is then
                        // null and nothing more happens.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        // Only the two hosts written here are accepted. Links on any other host
                        // are ignored.
                        if (deepLink != null && deepLink.getHost() != null &&
                                (deepLink.getHost().equals("app.maker.example") || deepLink.getHost().equals("maker.example"))) {
                            List<String> paths = deepLink.getPathSegments();
                            // Path segment 1 names the action and segment 2 holds the share key.
                            // Actions other than "share", and paths too short to hold a key, are
                            // ignored.
                            final String macroName = paths.size() > 2 ? paths.get(1) : "";

                            // Example: segments [a, share, k1] give a size of 3, which is more
                            // than 2, so macroName is share and key is k1. Segments [a, share]
                            // give an empty macroName and do nothing.
                            if (macroName.equals("share")) {
                                final String key = paths.get(2);

                                WebClient.getInstance().getSharedCalculatorData(CalculatorActivity.this, key, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try {
                                            CCLogger.logServerSuccess("Get shared calculator success. Response is", response);
                                            // Expects data.calculatorData.calculatorData. A
                                            // missing level throws JSONException, which is
                                            // reported as 3453.
                                            JSONObject calculatorDataObject = response.getJSONObject("data").getJSONObject("calculatorData");

                                            String calculatorData = calculatorDataObject.getString("calculatorData");

                                            // Check if metadata exists
                                            String metaData = response.getJSONObject("data").has("metadata") ? response.getJSONObject("data").getString("metadata") : "";

                                            // Hands the state to the WebView singleton. On the
                                            // onNewIntent path the activity is then recreated.
                                            CalculatorWebViewClass.getInstance().setCalculatorState(calculatorData, metaData);
                                            if (!isComingFromOnResume) {
                                                // Coming from onNewIntent, restart the activity
                                                recreate();
                                            }
                                        } catch (JSONException e) {
                                            // 3453 means the shared data came back but could not
                                            // be parsed. 3454 is the HTTP failure and 3455 the
                                            // failed link lookup.
                                            showGetSharedCalculatorErrorPopUp(3453, null);
                                            CCLogger.log_e(e, "ERROR: Failed to parse JSON for shared calc");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject data) {
                                        showGetSharedCalculatorErrorPopUp(3454, null);
                                        CCLogger.logServerFailure("Get shared calculator request failure. Response is", data);
                                    }
                                });
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showGetSharedCalculatorErrorPopUp(3455, null);
                        CCLogger.log_e("ERROR: failed to get dynamic link from firebase. Intent data is: " + intent.getDataString());
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new link. Passing false makes handleSharedGraph
        // recreate the activity after loading.
        super.onNewIntent(intent);
        setIntent(intent);
        handleSharedGraph(intent, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the window and the inflated views use
        // this theme.
        setTheme(R.style.AppTheme_CalculatorScreen);

        super.onCreate(savedInstanceState);
        CCLogger.log_e("---P: ON CREATE: " + hashCode());
        // Loaded first, because almost every step below reads it.
        settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        context = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        changeStatusBarColor();

        // Fresco must be initialized before the layout inflates its SimpleDraweeView profile
        // picture.
        Fresco.initialize(this);
        setContentView(R.layout.activity_calculator);

        initializeConnectionSnackbar();

        // Users whose picture is marked "APPLE_SET" are sent to choose a profile picture first
        if (Objects.equals(settings.getString("userPicture", null), "APPLE_SET")) {
            // finish plus return skips all remaining setup. This instance never attaches the
            // calculator or builds the drawer.
            startActivity(new Intent(CalculatorActivity.this, ChooseProfilePictureActivity.class));
            finish();
            return;
        }


        drawer = findViewById(R.id.drawer_layout);
        drawerStub = findViewById(R.id.layout_stub);

        updatePopUpViewBackground = findViewById(R.id.update_page);
        updatePopUpTitle = findViewById(R.id.update_page_title);
        updatePopUpSubtext = findViewById(R.id.update_page_text_body);
        updatePopUpUpdateButton = findViewById(R.id.update_page_update_button);
        updatePopUpLogoutButton = findViewById(R.id.update_page_logout_button);
        updatePopUpExclamationButton = findViewById(R.id.update_page_exclamation);
        calculatorCrashedPopUpContainer = findViewById(R.id.calculator_crashed_pop_up_container);
        calculatorContainer = findViewById(R.id.calculatorContainer);
        leftHintArrowLayout = findViewById(R.id.leftHintArrow);
        rightHintArrowLayout = findViewById(R.id.rightHintArrow);

        // Make these containers intercept clicks
        calculatorContainer.setClickable(true);

        final ConstraintLayout updatePopUpBlocker = findViewById(R.id.update_page_pop_up);
        // setOnClickListener, even with null, makes the view clickable. The update page therefore
        // swallows taps instead of passing them to the calculator underneath.
        updatePopUpBlocker.setOnClickListener(null);

        // initScreenBrightness runs first. setScreenBrightness then applies the stored value, and
        // the default -1 means none is stored, which makes it fall back to the system brightness.
        initScreenBrightness();
        setScreenBrightness(settings.getFloat("screenBrightness", -1.0f));

        // A push token update is sent only for signed-in users.
        if (!settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole()).equals(UserRole.NOT_SIGNED_IN.getRole())) {
            UtilityFunctions.getInstance().sendUserPushTokenUpdatePostRequest(this, null);
        }

        setupNavigationDrawer();
        // Locked closed, so the drawer cannot be swiped open. JSOpenDrawer still opens it from
        // code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Passing false means a teacher with a running test is taken straight to
        // TestRosterActivity.
        shouldSetTest(settings.getString("userId", null), false);
        // When the WebView is new enough, this also starts the blocked-device check.
        checkWebViewVersion();
        setOnUpdatePageClickListeners();
        checkCalculatorVersion();
        shouldShowHintArrows();
        shouldShowPelraNixFunctionalityPopUp();
        showSchoolEmailPopUp();

        // The listener is set before the singleton WebView is attached to this instance's
        // container, so its callbacks reach this activity.
        CalculatorWebViewClass.getInstance().setCalculatorWebViewClassListener(this);
        calculatorContainer.setHapticFeedbackEnabled(true);
        CalculatorWebViewClass.getInstance().addCalculatorToLayout(calculatorContainer);
        // May be null until the calculator reports a version. setAppInfo then shows "loading..."
        // until JSCalculatorVersionUpdate arrives.
        calculatorVersion = CalculatorWebViewClass.getInstance().getCalculatorVersion();
        setAppInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A value other than -1 stored under this key is applied once, then reset to -1 so
            // later launches leave the sound mode alone.
            int soundRingerModeBeforeTest = settings.getInt("SOUND_INTERRUPT_FILTER_STATE_BEFORE_TEST", -1);

            if (soundRingerModeBeforeTest != -1) {
                UtilityFunctions.getInstance().setSoundMode(soundRingerModeBeforeTest);
                settings.edit().putInt("SOUND_INTERRUPT_FILTER_STATE_BEFORE_TEST", -1).apply();
            }
        } else {
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Below API 23 the ringer mode saved when a test started is restored if it is
                // still pending, and the key is cleared first.
                int soundRingerModeBeforeTest = settings.getInt("SOUND_RINGER_MODE_BEFORE_TEST", -1);

                if (soundRingerModeBeforeTest != -1) {
                    settings.edit().putInt("SOUND_RINGER_MODE_BEFORE_TEST", -1).apply();
                    audioManager.setRingerMode(soundRingerModeBeforeTest);
                }
            }
        }

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // Potentially ask for app rating
        if (PelraNixApplication.appStarted) {
            // Cleared so the rating check runs only on the first creation after the application
            // starts.
            PelraNixApplication.appStarted = false;

            int inputCount = settings.getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0);
            int numberOfTimesRateUsPopUpShown = settings.getInt("NUMBER_OF_TIMES_RATE_US_SHOWN", -1);

            // Thresholds grow with each showing: 0 shown needs 200 inputs, 1 needs 1000, 2 needs
            // 2000. For example, 1 shown with 1500 inputs shows it again. With the default -1, no
            // branch matches.
            if  (numberOfTimesRateUsPopUpShown == 0 && inputCount >= 200) {
                showRateUsPopUp();
            } else if (numberOfTimesRateUsPopUpShown == 1 && inputCount >= 1000) {
                showRateUsPopUp();
            } else if (numberOfTimesRateUsPopUpShown == 2 && inputCount >= 2000) {
                showRateUsPopUp();
            }
        }
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PelraNix::CalcOnTestMode");
        } else {
            CCLogger.log_e("ERROR: Power mananger was null");
        }
    }
    /**
     * Pending timer for the sharing news pop-up. onPause cancels it.
     */
    Timer timerToShowCalcShareNewsPopUp = null;

    /**
     * Runs only while the pop-up was never acknowledged. After 20 seconds it builds the dialog on
     * the main looper and shows it if the activity is still eligible.
     */
    private void showSharedCalculatorNewsPopUp() {
        if (!settings.getBoolean("CALC_SHARE_POP_UP_IS_SHOWN", false)) {
            // Cancel timer if one already exists
            if (timerToShowCalcShareNewsPopUp != null) {
                timerToShowCalcShareNewsPopUp.cancel();
                timerToShowCalcShareNewsPopUp.purge();
                timerToShowCalcShareNewsPopUp = null;
            }

            timerToShowCalcShareNewsPopUp = new Timer();
            timerToShowCalcShareNewsPopUp.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's own thread, so the dialog is built on the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final Dialog newFeatureDialog = new Dialog(CalculatorActivity.this);
                            newFeatureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            newFeatureDialog.setCancelable(false);
                            newFeatureDialog.setContentView(R.layout.calc_share_update_news_pop_up);

                            if (newFeatureDialog.getWindow() != null) {
                                newFeatureDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                newFeatureDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                newFeatureDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            }

                            View oKButton = newFeatureDialog.findViewById(R.id.calcShareUpdatePopUpButton);
                            oKButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    newFeatureDialog.dismiss();
                                    // Either button records the pop-up as shown, so it never
                                    // appears again.
                                    settings.edit().putBoolean("CALC_SHARE_POP_UP_IS_SHOWN", true).apply();
                                }
                            });

                            View tutorialButton = newFeatureDialog.findViewById(R.id.openTutorialButton);
                            tutorialButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/tutorials/?v=sharing-and-embedding&cat=calculators")));

                                    newFeatureDialog.dismiss();
                                    settings.edit().putBoolean("CALC_SHARE_POP_UP_IS_SHOWN", true).apply();
                                }
                            });

                            // Show only while the calculator is active, test invites are not stopped
                            // and the pop up was not shown before
                            if (isActive && !PelraNixApplication.pelraNixApplication.areTestInvitesStopped()
                                    && !settings.getBoolean("CALC_SHARE_POP_UP_IS_SHOWN", false)) {
                                newFeatureDialog.show();
                            }
                        }
                    });
                }
            }, 20000); // Wait 20 seconds to potentially show news pop up
        }
    }

    private void showRateUsPopUp() {
        // The counter rises as soon as the pop-up opens, so a cancel also counts. For example, 0
        // becomes 1, which makes the next threshold 1000 inputs.
        int numberOfTimesPromptShown = settings.getInt("NUMBER_OF_TIMES_RATE_US_SHOWN", -1);
        settings.edit().putInt("NUMBER_OF_TIMES_RATE_US_SHOWN", numberOfTimesPromptShown + 1).apply();

        rateUsDialog = new Dialog(this);
        rateUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateUsDialog.setCancelable(false);
        rateUsDialog.setContentView(R.layout.dialog_rate_us);

        if (rateUsDialog.getWindow() != null) {
            rateUsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            rateUsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rateUsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        View.OnClickListener starClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any star stores 5, above every threshold count in onCreate, so the pop-up never
                // returns.
                settings.edit().putInt("NUMBER_OF_TIMES_RATE_US_SHOWN", 5).apply();

                // One to three stars go straight to the thank-you screen. Four or five first offer
                // the store page.
                switch(view.getId()) {
                    case R.id.star1:
                    case R.id.star2:
                    case R.id.star3: {
                        showAfterRateUsScreen(rateUsDialog, true);
                        break;
                    }
                    case R.id.star4:
                    case R.id.star5: {
                        final TwoButtonDialog goodRatingDialog = new TwoButtonDialog(CalculatorActivity.this, true);
                        goodRatingDialog
                                .setTitle(R.string.rate_us_dialog_good_rating_title)
                                .setMessage(R.string.rate_us_dialog_good_rating_message)
                                .setRightButtonText(R.string.rate_us_dialog_good_rating_button_to_store)
                                .setLeftButtonText(R.string.rate_us_dialog_good_rating_button_cancel)
                                .setLeftButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        rateUsDialog.dismiss();
                                        goodRatingDialog.dismiss();
                                    }
                                })
                                .setRightButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UtilityFunctions.getInstance().openAppRating(CalculatorActivity.this);
                                        goodRatingDialog.dismiss();

                                        // After opening the store, the same rating dialog switches
                                        // to the good-rating thank-you screen.
                                        showAfterRateUsScreen(rateUsDialog, false);
                                    }
                                })
                                .show();
                        break;
                    }
                }
            }
        };

        rateUsDialog.findViewById(R.id.star1).setOnClickListener(starClickListener);
        rateUsDialog.findViewById(R.id.star2).setOnClickListener(starClickListener);
        rateUsDialog.findViewById(R.id.star3).setOnClickListener(starClickListener);
        rateUsDialog.findViewById(R.id.star4).setOnClickListener(starClickListener);
        rateUsDialog.findViewById(R.id.star5).setOnClickListener(starClickListener);

        View cancelButton = rateUsDialog.findViewById(R.id.rateUsDialogNegativeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateUsDialog.dismiss();
            }
        });

        rateUsDialog.show();
    }

    private void showAfterRateUsScreen(final Dialog rateUsDialog, final boolean isBadRating) {
        // Replaces the rating dialog's content with the thank-you layout. The star and cancel
        // views of the old layout stop existing.
        rateUsDialog.setContentView(R.layout.dialog_rate_us_after_rate);

        // A bad rating replaces the title. A good rating keeps the layout's own title.
        if (isBadRating) {
            ((TextView) rateUsDialog.findViewById(R.id.confettiPopUpTitle)).setText(R.string.rate_us_dialog_bad_rating_title);
        }

        KonfettiView view = rateUsDialog.findViewById(R.id.viewKonfetti);
        Point p = new Point();
        // getRealSize includes system bars, so the confetti spans the whole physical width.
        getWindowManager().getDefaultDisplay().getRealSize(p);

        view.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.RED)
                .setDirection(0.0, 359.0)
                .setSpeed(3f, 7f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2500L)
                .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                .addSizes(new Size(12, 5f), new Size(16, 6f))
                .setPosition(-50f, p.x + 50f, -50f, -50f)
                .streamFor(300, 0);

        View afterRateButton = rateUsDialog.findViewById(R.id.rateUsDialogAfterRateButton);
        afterRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateUsDialog.dismiss();
            }
        });
    }

    public void dismissCalculatorCrashedPopUp(View view) {
        // Stamps a fresh heartbeat time, so the watchdog waits another full 10 seconds before
        // showing the pop-up again.
        lastIAmAliveTime = System.currentTimeMillis();

        if (calculatorCrashedPopUpContainer.getVisibility() == View.VISIBLE) {
            calculatorCrashedPopUpContainer.setVisibility(View.GONE);
        }
    }

    public void resetCrashedCalculator(View view) {
        // Clearing the heartbeat pauses the watchdog until the reloaded calculator reports in. The
        // view is removed, reset and attached again. A removal failure is ignored.
        lastIAmAliveTime = null;

        try {
            calculatorContainer.removeView(CalculatorWebViewClass.getInstance().getCalculatorWebView());
        } catch (Exception e) { }

        CalculatorWebViewClass.getInstance().resetCalculator();
        CalculatorWebViewClass.getInstance().addCalculatorToLayout(calculatorContainer);
    }

    private void checkCalculatorVersion() {
        // Signed-out users get no version check and the update page stays hidden. Signed-in users
        // get the page according to the server's required and recommended codes.
        if (settings == null) {
            settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        }

        if (settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole()).equals(UserRole.NOT_SIGNED_IN.getRole())) {
            updatePopUpViewBackground.setVisibility(View.GONE);
        } else {
            WebClient.getInstance().sendGetCalculatorVersionRequest(this, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Reads data.android.required.code and data.android.recommended.code. A
                        // missing field ends in the JSON catch, and the page is left unchanged.
                        int androidRequired  = response.getJSONObject("data").getJSONObject("android").getJSONObject("required").getInt("code");
                        int androidRecommended = response.getJSONObject("data").getJSONObject("android").getJSONObject("recommended").getInt("code");

                        CCLogger.log_e("Got required version code: " + androidRequired);
                        CCLogger.log_e("Got recommended version code: " + androidRecommended);

                        // Stored before any comparison, so cancelling the recommended page records
                        // the code that was just shown.
                        versionOfRecommendedUpdate = androidRecommended;
                        // If the required version of the app is newer than this one (means we force an update)
                        if (androidRequired > BuildConfig.VERSION_CODE) {
                            // VERSION_CODE is the build number that setAppInfo shows. A
                            // required code above it forces the update page, which offers logout
                            // but no cancel.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updatePopUpTitle.setText(R.string.update_required);
                                    updatePopUpSubtext.setText(R.string.update_required_explanation);
                                    updatePopUpLogoutButton.setVisibility(View.VISIBLE);
                                    updatePopUpLogoutButton.setText(R.string.log_out);
                                    updatePopUpExclamationButton.setVisibility(View.VISIBLE);
                                    updatePopUpViewBackground.setVisibility(View.VISIBLE);
                                }
                            });

                        } else if (androidRecommended > BuildConfig.VERSION_CODE && (androidRecommended != settings.getInt("VERSION_OF_REJECTED_APP_UPDATE", -1))) {
                            // A recommended code above VERSION_CODE shows a page that can be cancelled. It
                            // is not shown if that same code was declined before. For example,
                            // recommended 81 with 81 declined shows nothing; recommended 82 shows
                            // it again.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updatePopUpTitle.setText(R.string.pelranix_update);
                                    updatePopUpSubtext.setText(R.string.update_recommended_explanation);
                                    updatePopUpLogoutButton.setVisibility(View.GONE);
                                    updatePopUpExclamationButton.setVisibility(View.GONE);
                                    updatePopUpViewBackground.setVisibility(View.VISIBLE);

                                    // The cancel button is shown only on the recommended page.
                                    findViewById(R.id.update_required_cancel_button).setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        CCLogger.log_e(e, "ERROR: There was an error retrieving the response's data");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    CCLogger.log_e("ERROR: Request to get app version failed:\n" + response);
                }
            });
        }
    }

    @Override
    protected void onResumeFragments() {
        // A point where fragment transactions are allowed again. A blocked-device dialog deferred
        // by showDeviceBlockedDialog is retried here, and the drawer is rebuilt on every resume.
        super.onResumeFragments();
        if (showDeviceBlockedOnResumeFragments) {
            showDeviceBlockedOnResumeFragments = false;
            showDeviceBlockedDialog();
        }

        setupNavigationDrawer();
    }

    private void checkWebViewVersion() {
        // Takes the digits after "Chrome/" in the WebView user agent. For example 54 is below 55
        // and shows the update fragment, while 83 goes on to checkBlockedDevices. An empty digit
        // group throws NumberFormatException, which is caught below.
        try {
            String userAgent = CalculatorWebViewClass.getInstance().getUserAgentString();

            Pattern pattern = Pattern.compile("Chrome/(\\d*).");
            Matcher matcher = pattern.matcher(userAgent);
            if (matcher.find()) {
                String version = matcher.group(1);
                CCLogger.log_i("WebView version: " + version);

                if (Integer.parseInt(Objects.requireNonNull(matcher.group(1))) < 55) {
                    UpdateWebViewFragment updateWebViewFragment = new UpdateWebViewFragment() ;
                    // show can throw IllegalStateException after the state is saved. The catch
                    // below only logs it.
                    updateWebViewFragment.show(getSupportFragmentManager(), "update webview");
                    CCLogger.log_w("OUTDATED WEBVIEW: The webview installed is not supported by PelraNix.");
                } else {
                    checkBlockedDevices();
                }
            } else {
                CCLogger.log_e("ERROR: Failed to retrieve WebView version.");
            }
        } catch (NumberFormatException | IllegalStateException e) {
            CCLogger.log_e(e, "Error: Could not create dialog");
        }
    }


    public void calculatorIsAlive() {
        // Heartbeat from JSCalculatorIsAlive, already posted to the main looper. The watchdog
        // compares this time with the current time.
        lastIAmAliveTime = System.currentTimeMillis();
    }

    /*
     * Checks whether the signed in teacher has a classroom on test and restores its state.
     */
    private void shouldSetTest(String userId, boolean isCalledAfterNetworkInterruption) {
        // Needs a token, a user id and the teacher role. Any other case returns before the spinner
        // is shown.
        final String accessToken = settings.getString("userAccessToken", null);
        String signInType = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());

        if (accessToken == null || userId == null || !signInType.equals(UserRole.TEACHER.getRole())) {
            return;
        }

        showProgressSpinner();
        // The user id and token go into a fixed percent-encoded filter. The user id is inserted as
        // it is.
        String url = "Classes?filter=%7B%22where%22%20%3A%20%7B%22teacherId%22%20%3A%20%7B%22like%22%20%3A%20%22" +
                userId +
                "%22%7D%2C%20%22isTestConducting%22%20%3A%201%7D%7D" +
                "&access_token=" + accessToken;

        WebClient.getInstance().getRequest(this, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // The spinner is hidden in onFinish as well as in each callback, so every outcome
                // clears it.
                hideProgressSpinner();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                hideProgressSpinner();
                CCLogger.logServerSuccess("Get classrooms on test request success. Response is", responseArray);

                // A non-empty result means a classroom is on test. An empty one clears the cached
                // teacher test state.
                if (responseArray != null && responseArray.length() > 0) {
                    parseClassroomResponse(responseArray, isCalledAfterNetworkInterruption);
                } else {
                    UtilityFunctions.getInstance().clearTeacherTestCache(CalculatorActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray responseArray) {
                hideProgressSpinner();
                CCLogger.logServerFailure("Get classrooms on test request failed. Response is", responseArray);
                String error = Validator.parseThrowable(throwable, null, CalculatorActivity.this);

                // A generic error label appears only when parseThrowable produced no message of
                // its own.
                if (error.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, CalculatorActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                hideProgressSpinner();
                CCLogger.logServerFailure("Get class details request failed. Response is", response);
                String error  = Validator.parseErrorResponse(response, null, CalculatorActivity.this);
                String error2 = Validator.parseThrowable(throwable, null, CalculatorActivity.this);

                if (error.isEmpty() && error2.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, CalculatorActivity.this);
                }

            }
        });
    }

    private void parseClassroomResponse(JSONArray responseArray, boolean isCalledAfterNetworkInterruption) {
        // Each element overwrites classroomFromTestId and teacherTestId, so with several
        // classrooms the last one wins.
        for (int i = 0; i < responseArray.length(); i++) {
            try {
                JSONObject classroomDetails = responseArray.getJSONObject(i);

                settings.edit().putString("classroomFromTestId",classroomDetails.getString("id")).apply();

                if (settings.getString("classroomFromTestId", null) != null) {
                    teacherTestId = classroomDetails.getString("id");

                    textViewStartTest.setText(R.string.menu_item_on_a_test);
                    textViewStartTest.setBackground(getDrawable(R.drawable.new_ui_red_background_border_round_corners));
                    // TEST_MODE 2 marks the teacher as on a test. onBackPressed and onKeyDown then
                    // hold back the back and volume keys.
                    settings.edit().putInt("TEST_MODE", 2).apply();

                    // After a network interruption only the stored state and the button are
                    // refreshed, without opening the roster.
                    if (!isCalledAfterNetworkInterruption) {
                        startActivity(new Intent(this, TestRosterActivity.class));
                    }

                } else {
                    teacherTestId = "";
                    textViewStartTest.setText(R.string.menu_item_classrooms_and_test_mode);
                    textViewStartTest.setBackground(getDrawable(R.drawable.new_ui_button_background_round_corners));
                    settings.edit().putInt("TEST_MODE", 0).apply();
                }

            } catch (JSONException e) {
                CCLogger.log_e("Could not get JSON Object" + e.fillInStackTrace());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CCLogger.log_e("---P: ON RESUME" + hashCode());

        // Handles a link in the launch intent once per instance, as explained at
        // graphSharedAllowedFromOnResume.
        if (graphSharedAllowedFromOnResume) {
            Intent intent = getIntent();
            handleSharedGraph(intent, true);
        }

        isActive = true;

        // Pairs with disablePowerButtonSolution. The interruption filter it relaxed to ALL goes
        // back to NONE when the activity is resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && didDisableDnDForAlarm) {
            didDisableDnDForAlarm = false;

            UtilityFunctions.getInstance().setSoundMode(NotificationManager.INTERRUPTION_FILTER_NONE);
        }

        // Cancelling before posting keeps one watchdog chain. The first check comes 4 seconds
        // after resume and later ones every 2 seconds.
        calculatorIsAliveHandler.removeCallbacks(checkIfCalculatorIsAlive);
        calculatorIsAliveIsRunning = true;
        calculatorIsAliveHandler.postDelayed(checkIfCalculatorIsAlive, 4000);

        // Restarts the 1-second task that clears doNotAdvertiseDrawOverEvent.
        // disablePowerButtonSolution cancels it when it sets the flag.
        if (doNotDetectDrawOverTimerHandler != null) {
            doNotDetectDrawOverTimerHandler.removeCallbacksAndMessages(null);
            doNotDetectDrawOverTimerHandler = null;
        }

        doNotDetectDrawOverTimerHandler = new Handler();
        doNotDetectDrawOverTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyAccessibilityService.doNotAdvertiseDrawOverEvent = false;
                doNotDetectDrawOverTimerHandler = null;
            }
        }, 1000);

        String userRole = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());

        // For a student outside lockdown, TEST_MODE 2 applies the test UI once, through
        // uiTestStartedFinished, while TEST_MODE 1 reapplies it on every resume.
        if (UserRole.STUDENT.getRole().equals(userRole) && !MyAccessibilityService.isInLockdown) {

            if (settings.getInt("TEST_MODE", 0) == 2 && !uiTestStartedFinished) {
                setUIOnTestStarted();
            } else if (settings.getInt("TEST_MODE", 0) == 1) {
                setUIOnTestStarted();
            }
        } else if (UserRole.TEACHER.getRole().equals(userRole)) {
            // For a teacher, the drawer button follows the stored classroomFromTestId. When it is
            // set, TEST_MODE is forced to 2 and PusherManager is told again that the test is
            // running.
            textViewStartTest = findViewById(R.id.nav_start_test);
            ImageView startATestImage = findViewById(R.id.startATestImage);

            if (settings.getString("classroomFromTestId", null) != null) {
                teacherTestId = settings.getString("classroomFromTestId", null);
                textViewStartTest.setText(R.string.menu_item_on_a_test);
                textViewStartTest.setBackground(getDrawable(R.drawable.new_ui_red_background_border_round_corners));
                startATestImage.setImageDrawable(getDrawable(R.drawable.ic_side_drawer_test_panel_icon));

                String teacherId = settings.getString("userId", null);
                settings.edit().putInt("TEST_MODE", 2).apply();

                if (teacherId != null) {
                    PusherManager pusherManager = PusherManager.getInstance(this);
                    if (pusherManager != null) {
                        pusherManager.teacherStartedTest(this);
                    }
                }

            } else {
                try {
                    teacherTestId = "";
                    textViewStartTest.setText(R.string.menu_item_classrooms_and_test_mode);
                    textViewStartTest.setBackground(getDrawable(R.drawable.new_ui_button_background_round_corners));
                    startATestImage.setImageDrawable(getDrawable(R.drawable.ic_side_drawer_start_test_icon));

                    settings.edit().putInt("TEST_MODE", 0).apply();
                } catch (Exception e) {
                    CCLogger.log_e("Error when trying to set teacher panel button text\n" + e.getMessage());
                }
            }

        }

        // Brings the slider and the window brightness back in line with the stored value after
        // returning.
        CalculatorWebViewClass.getInstance().changeBrightnessSliderValue(settings.getFloat("screenBrightness", 1.0f));
        UtilityFunctions.getInstance().changeScreenBrightness(this, MyAccessibilityService.isInLockdown);
        updateProfilePicture();

        // A PIN-mode exit flagged by the accessibility service ends the test UI here with
        // PIN_MODE_EXITED. setUIOnTestEnded clears the flag.
        if (MyAccessibilityService.leftTestDueToPinMode) {
            setUIOnTestEnded(MyAccessibilityService.testStartTime, MyAccessibilityServiceEvent.TestEndedReason.PIN_MODE_EXITED);
        }
    }

    // Shows the crashed pop up when the calculator has not reported being alive for 10 seconds
    private final Runnable checkIfCalculatorIsAlive = new Runnable() {
        @Override
        public void run() {
            // The chain stops once onPause or onDestroy clears the running flag.
            if (!calculatorIsAliveIsRunning) {
                calculatorIsAliveHandler.removeCallbacks(checkIfCalculatorIsAlive);
                return;
            }

            CCLogger.log_d("---CRASH N: checkIfCalculatorIsAlive Running 1");

            // Judged only after a first heartbeat and once the JS has loaded. For example, a last
            // beat 11 seconds ago shows the pop-up, and a new beat hides it on the next check.
            if (lastIAmAliveTime != null && CalculatorWebViewClass.getInstance().isFinishedLoadingJS()) {
                CCLogger.log_d("---CRASH N: checkIfCalculatorIsAlive Running 2");
                if (System.currentTimeMillis() - lastIAmAliveTime > 10 * 1000) {
                    CCLogger.log_d("---CRASH N: checkIfCalculatorIsAlive Running 3");

                    if (calculatorCrashedPopUpContainer.getVisibility() != View.VISIBLE) {
                        CCLogger.log_e("---CRASH N: CALCULATOR CRASHED");

                        calculatorCrashedPopUpContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    CCLogger.log_d("---CRASH N: checkIfCalculatorIsAlive Running 4");

                    if (calculatorCrashedPopUpContainer.getVisibility() == View.VISIBLE) {
                        CCLogger.log_d("---CRASH N: checkIfCalculatorIsAlive Running 5");

                        calculatorCrashedPopUpContainer.setVisibility(View.GONE);
                    }
                }
            }

            // Reposts itself, checking every 2 seconds while running.
            calculatorIsAliveHandler.postDelayed(this, 2000);
        }
    };

    /*
     * Toggles an artificial screen lock while in lockdown when the screen was turned off.
     */
    private void disablePowerButtonSolution() {
        CCLogger.log_e("---P: disablePowerButtonSolution 1");
        // Counts as a tap, so the idle ticker restarts even when the method returns early.
        lastTappedOnCalculatorTime = System.currentTimeMillis();
        tappedOnCalculator = true;

        // Works only in lockdown, and not while the service is building its overlay.
        if (!MyAccessibilityService.isInLockdown || MyAccessibilityService.createDrawOverCalculatorInProgress) {
            return;
        }

        CCLogger.log_e("---P: disablePowerButtonSolution 2");

        // The interruption filter is relaxed to ALL. The flag tells onResume to restore NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            didDisableDnDForAlarm = true;

            UtilityFunctions.getInstance().setSoundMode(NotificationManager.INTERRUPTION_FILTER_ALL);
        }

        Handler hideScreenOnTestHandler = new Handler(Looper.getMainLooper());
        // Runs 200 ms later on the main looper.
        hideScreenOnTestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag stays true because the onResume task that would clear it is cancelled
                // here.
                MyAccessibilityService.doNotAdvertiseDrawOverEvent = true;

                if (doNotDetectDrawOverTimerHandler != null) {
                    doNotDetectDrawOverTimerHandler.removeCallbacksAndMessages(null);
                    doNotDetectDrawOverTimerHandler = null;
                }

                // Debounce: two calls 600 ms apart toggle once, because the second finds less than
                // 1000 ms since lastFakeLockTime. The wake lock is still acquired for both.
                if (System.currentTimeMillis() - lastFakeLockTime > 1000) {
                    lastFakeLockTime = System.currentTimeMillis();
                    // The toggle either restores the saved brightness and hides the wake button,
                    // or saves the brightness, sets it to 0 and shows the button.
                    if (isArtificialPhoneLockActivated) {
                        setScreenBrightness(preArtificialLockBrightness);
                        CCLogger.log_e("---WAKE_UP: ARTIFICIAL LOCK ENDED");
                        setWakeUpScreenButtonVisibility(View.GONE, "DEBUG: SHOULD BE GONE FAKE");

                    } else {
                        CCLogger.log_e("---P: disablePowerButtonSolution SLEEPING");
                        preArtificialLockBrightness = settings.getFloat("screenBrightness", 1.0f);
                        setScreenBrightness(0.0f);
                        setWakeUpScreenButtonVisibility(View.VISIBLE, "DEBUG:  Fake Lock");
                    }

                    isArtificialPhoneLockActivated = !isArtificialPhoneLockActivated;
                }
                CCLogger.log_e("---P: disablePowerButtonSolution executed after timer");
                // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen back on after the power
                // button turned it off.
                acquireWakelock();
            }
        }, 200);



    }

    private void showAppOnTopOfLockScreen() {
        // API 27 and up use the activity methods. Older releases use window flags, which also
        // dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void disableShowAppOnTopOfLockScreen() {
        // Undoes showAppOnTopOfLockScreen with the same API split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void setWakeUpScreenButtonVisibility(int visibility, String debug) {
        // Visible means the screen is blanked, so the status bar turns black. When hidden,
        // TEST_MODE 1 gets the self-lock colour and anything else the on-test colour.
        if (visibility == View.VISIBLE) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        } else {
            if (settings.getInt("TEST_MODE", 0) == 1) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStudentOnSelfLock));
            } else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStudentOnTest));
            }
        }

        // The button itself belongs to the accessibility service, so it changes only in lockdown.
        // The debug text is passed along with it.
        if (MyAccessibilityService.isInLockdown) {
            MyAccessibilityService.myAccessibilityService.setFakeLockButtonVisibility(visibility, debug);
        }
    }

    private void updateProfilePicture() {
        // With no stored picture nothing changes. NOT_SET and APPLE_SET, in any case, show the
        // placeholder, and anything else is loaded as a URI.
        String photo_path = settings.getString("userPicture", null);
        if (photo_path != null) {
            if (photo_path.equalsIgnoreCase("NOT_SET") || photo_path.equalsIgnoreCase("APPLE_SET")) {
                profilePicture.setActualImageResource(R.drawable.profile);
            } else {
                profilePicture.setImageURI(photo_path);
            }
        }

        CalculatorWebViewClass.getInstance().setProfilePicture();
    }

    private void initScreenBrightness() {
        // Skipped when the caller asked to keep the brightness. The system value 0..255 becomes a
        // fraction, so 128 gives about 0.502.
        if (!getIntent().getBooleanExtra("shouldKeepScreenBrightness", false)) {
            // Start from the system brightness
            try {
                UtilityFunctions.getInstance().setScreenBrightnessValue(getApplicationContext(), Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS)/ 255f);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CCLogger.log_e("---P: ON PAUSE");

        // Stops a pending news pop-up from firing while the activity is away.
        if (timerToShowCalcShareNewsPopUp != null) {
            timerToShowCalcShareNewsPopUp.cancel();
            timerToShowCalcShareNewsPopUp.purge();
            timerToShowCalcShareNewsPopUp = null;
        }

        isActive = false;

        // In PIN mode, a pause with the screen off is treated as a power-button press, which
        // toggles the artificial lock.
        if (UtilityFunctions.getInstance().isPinModeActive()) {
            if (!powerManager.isInteractive()) {
                CCLogger.log_e("---P: CALLING DISABLE POWER BUTTON SOLUTION");
                disablePowerButtonSolution();
            }
        }

        // Remove popup
        StudentLeftTestPopUp.getInstance().hide(this);
        // Stops the watchdog. onResume starts it again.
        calculatorIsAliveIsRunning = false;
        calculatorIsAliveHandler.removeCallbacks(checkIfCalculatorIsAlive);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the store hides the update page and checks the version again, so a
        // still-required update brings the page back.
        if (requestCode == RESULT_FOR_UPDATE) {
            updatePopUpViewBackground.setVisibility(View.GONE);
            checkCalculatorVersion();
        }


    }

    private void checkBlockedDevices() {
        final String userRole = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        // Pop-up flags are kept in a separate preferences file from the main settings.
        final SharedPreferences sharedPreferences = getSharedPreferences("PelraNixPopUpStates", Context.MODE_PRIVATE);
        final SharedPreferences.Editor popUpStatesEditor = sharedPreferences.edit();

        // Defaults to true, so signed-out users are checked until a blocked result clears it.
        boolean shouldCheckBlockedDevicesOnLaunch = sharedPreferences.getBoolean("shouldShowBlockedDeviceOnAppOpen", true);

        // Signed-out users are checked only until the first blocked result. That result clears the
        // flag in PelraNixPopUpStates. Teachers are never checked.
        if (userRole != null && userRole.equals(UserRole.NOT_SIGNED_IN.getRole()) && shouldCheckBlockedDevicesOnLaunch) {
            WebClient.getInstance().validateAppBlacklist(CalculatorActivity.this, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Validate app blacklist success. Response is", response);

                    try {
                        boolean isAppBlocked = response.getJSONObject("data").getBoolean("isBlocked");

                        if (isAppBlocked) {
                            // Only show the dialog once to users who are not logged in
                            popUpStatesEditor.putBoolean("shouldShowBlockedDeviceOnAppOpen", false);
                            popUpStatesEditor.apply();

                            showDeviceBlockedDialog();
                        }
                    } catch (JSONException e) {
                        CCLogger.log_e(e, "Could not retrieve response's data");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    CCLogger.logServerFailure("Validate app blacklist failed. Response is", response);
                    Validator.parseErrorResponse(response, null, CalculatorActivity.this);
                }
            });
        } else if (userRole.equals(UserRole.STUDENT.getRole())) {

            WebClient.getInstance().validateAppBlacklist(CalculatorActivity.this, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Validate app blacklist success. Response is", response);

                    try {
                        boolean isAppBlocked = response.getJSONObject("data").getBoolean("isBlocked");

                        // For students a blocked result shows the dialog on every check, and its
                        // OK button signs the student out.
                        if (isAppBlocked) {
                            deviceBlockedDialogFragment.setOKClickListener(new DeviceBlockedDialogFragment.OKButtonClickListener() {
                                @Override
                                public void onOKClicked(View view) {
                                    signOut();
                                }
                            });

                            showDeviceBlockedDialog();
                        }
                    } catch (JSONException e) {
                        CCLogger.log_e(e, "Could not retrieve response's data");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    CCLogger.logServerFailure("Validate app blacklist failed. Response is", response);
                    Validator.parseErrorResponse(response, null, CalculatorActivity.this);
                }
            });
        }
    }

    private void showDeviceBlockedDialog() {
        // The same fragment instance is shown each time. If the state is already saved, showing is
        // deferred to onResumeFragments.
        try {
            deviceBlockedDialogFragment.show(getSupportFragmentManager(), "Device blocked dialog fragment");
        } catch (IllegalStateException e) {
            CCLogger.log_e(e, "Could not show device blocked dialog");
            showDeviceBlockedOnResumeFragments = true;
        }
    }

    /*
     * This drawer menu is used with all user types
     */
    private void setupNavigationDrawer() {
        // Runs from onCreate and from every onResumeFragments, so the drawer always matches the
        // current role and stored profile.
        String userRole = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        String usersName = settings.getString("usersName", null);
        String usersLastName = settings.getString("usersLastName", null);
        String picturePathString = settings.getString("userPicture", "");
        TextView textView;

        // The drawer is emptied and inflated again, so views and listeners are new on each call.
        // attachToRoot is false because addView attaches it.
        drawerStub.removeAllViews();
        View drawerView = LayoutInflater.from(this).inflate(R.layout.side_drawer, drawerStub, false);
        drawerStub.addView(drawerView);

        //Set the app information in side drawer menu.
        setAppInfo();

        // Every role-specific row is hidden first. Each branch below then shows only its own rows.
        findViewById(R.id.startATestFrame).setVisibility(View.GONE);
        findViewById(R.id.joinAClassFrame).setVisibility(View.GONE);
        findViewById(R.id.selfLockdownFrame).setVisibility(View.GONE);
        findViewById(R.id.logInFrame).setVisibility(View.GONE);
        findViewById(R.id.signUpFrame).setVisibility(View.GONE);
        findViewById(R.id.settingsFrame).setVisibility(View.GONE);
        findViewById(R.id.LogOutFrame).setVisibility(View.GONE);
        findViewById(R.id.userType).setVisibility(View.GONE);

        textView = findViewById(R.id.username); //get the username text view

        if (UserRole.TEACHER.getRole().equals(userRole)) {
            findViewById(R.id.startATestFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.LogOutFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.userType).setVisibility(View.VISIBLE);

            TextView userType = findViewById(R.id.userType);
            userType.setText(getResources().getString(R.string.user_type_teacher));
            profilePicture = findViewById(R.id.profilePicture);

            textViewStartTest = findViewById(R.id.nav_start_test);
            frameLayoutLogout = findViewById(R.id.LogOutFrame);
            frameLayoutTutorial = findViewById(R.id.tutorialFrame);
            ImageView startTestImageView = findViewById(R.id.startATestImage);

            // The test button shows the running-test look only while teacherTestId is non-empty.
            if (teacherTestId != null && !teacherTestId.isEmpty()) {
                textViewStartTest.setText(R.string.menu_item_on_a_test);
                textViewStartTest.setBackground(getDrawable(R.drawable.new_ui_red_background_border_round_corners));
                startTestImageView.setImageDrawable(getDrawable(R.drawable.ic_side_drawer_test_panel_icon));
            } else {
                textViewStartTest.setText(R.string.menu_item_classrooms_and_test_mode);
                textViewStartTest.setBackground(getDrawable(R.drawable.new_ui_button_background_round_corners));
                startTestImageView.setImageDrawable(getDrawable(R.drawable.ic_side_drawer_start_test_icon));
            }

            // Shows the full name when a last name is stored and the first name alone otherwise.
            if (usersName != null && textView != null) {
                if (usersLastName != null) {
                    textView.setText(usersName + " " + usersLastName);
                } else {
                    textView.setText(usersName);
                }
            }

            // An empty path or NOT_SET shows the placeholder. Any other value is loaded as a URI.
            if (!picturePathString.isEmpty() && !picturePathString.equals("NOT_SET")) {
                profilePicture.setImageURI(picturePathString);
            } else {
                profilePicture.setActualImageResource(R.drawable.profile);
            }

            setOnTeacherClickListeners();

        } else if (UserRole.STUDENT.getRole().equals(userRole)) {
            findViewById(R.id.joinAClassFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.selfLockdownFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.LogOutFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.userType).setVisibility(View.VISIBLE);

            TextView userType = findViewById(R.id.userType);
            userType.setText(getResources().getString(R.string.user_type_student));
            profilePicture = findViewById(R.id.profilePicture);

            Button button = findViewById(R.id.joinAClassButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection a snackbar is shown instead of opening the classrooms.
                    if (!UtilityFunctions.getInstance().shouldContinue(CalculatorActivity.this)) {
                        forceShowAlertSnackbar();
                    } else {
                        Intent intent = new Intent(CalculatorActivity.this, ClassroomsActivity.class);
                        startActivity(intent);
                        closeDrawers();
                    }
                }
            });
            frameLayoutClassrooms = findViewById(R.id.joinAClassFrame);
            frameSelfLockdown =  findViewById(R.id.selfLockdownFrame);
            frameLayoutLogout = findViewById(R.id.LogOutFrame);
            frameLayoutTutorial = findViewById(R.id.tutorialFrame);

            if (usersName != null && textView != null) {
                if (usersLastName != null) {
                    textView.setText(usersName + " " + usersLastName);
                } else {
                    textView.setText(usersName);
                }
            }

            if (!picturePathString.isEmpty() && !picturePathString.equals("NOT_SET")) {
                profilePicture.setImageURI(picturePathString);
            } else {
                profilePicture.setActualImageResource(R.drawable.profile);
            }
            setOnStudentClickListeners();
        } else {
            // The signed-out branch shows log in, sign up and self-lock, with the logo picture and
            // the no-username text.
            findViewById(R.id.logInFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.signUpFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.selfLockdownFrame).setVisibility(View.VISIBLE);

            textView.setText(getResources().getString(R.string.no_username));
            profilePicture = findViewById(R.id.profilePicture);

            profilePicture.setActualImageResource(R.drawable.profile_logo);

            frameLayoutLogin = findViewById(R.id.logInFrame);
            frameLayoutSignUp = findViewById(R.id.signUpFrame);
            frameLayoutTutorial = findViewById(R.id.tutorialFrame);
            frameSelfLockdown =  findViewById(R.id.selfLockdownFrame);

            setOnClickListeners();
        }

        // Need to have the same self lockdown functionality on these user types
        if (userRole.equals(UserRole.STUDENT.getRole()) || userRole.equals(UserRole.NOT_SIGNED_IN.getRole())) {
            frameSelfLockdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The role is read again at click time. Students start self-lock. Everyone
                    // else gets a prompt whose right button clicks the sign-up row, which exists
                    // only in the signed-out drawer.
                    if (settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole()).equals(UserRole.STUDENT.getRole())) {
                        initiateSelfLockdown();
                    } else {
                        TwoButtonDialog twoButtonDialog = new TwoButtonDialog(CalculatorActivity.this, true);
                        twoButtonDialog
                                .setTitle(R.string.self_lock_dialog_not_logged_in_title)
                                .setMessage(R.string.self_lock_dialog_not_logged_in_message)
                                .setTopImage(R.drawable.ic_danger, 39, 36)
                                .setLeftButtonText(R.string.button_cancel)
                                .setRightButtonText(R.string.self_lock_dialog_not_logged_in_go_to_sign_up_button_text)
                                .setLeftButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        twoButtonDialog.dismiss();
                                    }
                                })
                                .setRightButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        twoButtonDialog.dismiss();

                                        frameLayoutSignUp.performClick();
                                    }
                                })
                                .show();
                    }

                }
            });
        }

        FrameLayout frameContact_Feedback = findViewById(R.id.ContactFeedbackFrame);
        frameContact_Feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawers();
                Intent intent_contact_faq = new Intent(CalculatorActivity.this, Contact_Faq_Activity.class);
                // Extra value 1 opens the contact page and 2 the FAQ page.
                intent_contact_faq.putExtra("navigationContactOrFaqUrl", 1);
                startActivity(intent_contact_faq);
            }
        });

        FrameLayout frameFaq = findViewById(R.id.faqFrame);
        frameFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawers();
                Intent intent_contact_faq = new Intent(CalculatorActivity.this, Contact_Faq_Activity.class);
                intent_contact_faq.putExtra("navigationContactOrFaqUrl", 2);
                startActivity(intent_contact_faq);
            }
        });

        FrameLayout settingsFrame = findViewById(R.id.settingsFrame);
        if (settingsFrame != null) {
            settingsFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFromGoogle is read at click time, so a sign-in after the drawer was built
                    // is taken into account.
                    boolean isFromGoogle = getSharedPreferences("PelraNix", MODE_PRIVATE)
                            .getBoolean("isFromGoogle", false);

                    Intent intentSettings = new Intent(CalculatorActivity.this, SettingsActivity.class);
                    intentSettings.putExtra("isFromGoogle", isFromGoogle);
                    startActivity(intentSettings);
                }
            });
        }

        FrameLayout frameLayoutAbout = findViewById(R.id.aboutFrame);

        frameLayoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OneButtonDialog((Activity) context)
                        .setTitle(R.string.navigation_drawer_about_option_title)
                        .setMessage(R.string.navigation_drawer_about_option_message)
                        .show();
            }
        });

        final ConstraintLayout vibrationMenu = findViewById(R.id.vibrationMenu);
        // The vibration menu starts collapsed on each rebuild. Its button toggles it with a 200 ms
        // animation.
        vibrationMenu.setVisibility(View.GONE);

        Button vibrationMenuButton = findViewById(R.id.vibrationMenuButton);
        vibrationMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vibrationMenu.getVisibility() == View.VISIBLE) {
                    UtilityFunctions.getInstance().collapseView(vibrationMenu, 200);
                } else {
                    UtilityFunctions.getInstance().expandView(vibrationMenu, 200);
                }
            }
        });

        setPhoneVibrationText();
        // Reloaded on each rebuild, defaulting to 2 (medium).
        vibrationType = settings.getInt("VIBRATION_TYPE", 2);

        View.OnClickListener vibrationTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button stores its level, 0 to 3, and updates the field, so hapticVibrate
                // uses it at once. The menu then collapses without animation.
                switch (view.getId()) {
                    case R.id.vibrationButtonOff: {
                        settings.edit().putInt("VIBRATION_TYPE", 0).apply();
                        vibrationType = 0;
                        break;
                    }
                    case R.id.vibrationButtonSoft: {
                        settings.edit().putInt("VIBRATION_TYPE", 1).apply();
                        vibrationType = 1;
                        break;
                    }
                    case R.id.vibrationButtonMedium: {
                        settings.edit().putInt("VIBRATION_TYPE", 2).apply();
                        vibrationType = 2;
                        break;
                    }
                    case R.id.vibrationButtonHeavy: {
                        settings.edit().putInt("VIBRATION_TYPE", 3).apply();
                        vibrationType = 3;
                        break;
                    }
                }

                setPhoneVibrationText();

                if (vibrationMenu.getVisibility() == View.VISIBLE) {
                    UtilityFunctions.getInstance().collapseView(vibrationMenu, 0);
                }
            }
        };

        findViewById(R.id.vibrationButtonOff).setOnClickListener(vibrationTypeClickListener);
        findViewById(R.id.vibrationButtonSoft).setOnClickListener(vibrationTypeClickListener);
        findViewById(R.id.vibrationButtonMedium).setOnClickListener(vibrationTypeClickListener);
        findViewById(R.id.vibrationButtonHeavy).setOnClickListener(vibrationTypeClickListener);
    }

    private void setPhoneVibrationText() {
        // Off is shown in the off colour and the other levels in the default colour. A value
        // outside 0..3 leaves the text as it was.
        int vibrationTypeFromSettings = settings.getInt("VIBRATION_TYPE", 2);

        switch (vibrationTypeFromSettings) {
            case 0: {
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setText(getResources().getString(R.string.menu_item_current_vibration_off));
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setTextColor(ContextCompat.getColor(context, R.color.colorVibrationTextOff));
                break;
            }
            case 1: {
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setText(getResources().getString(R.string.menu_item_current_vibration_soft));
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setTextColor(ContextCompat.getColor(context, R.color.colorVibrationTextDefault));
                break;
            }
            case 2: {
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setText(getResources().getString(R.string.menu_item_current_vibration_medium));
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setTextColor(ContextCompat.getColor(context, R.color.colorVibrationTextDefault));
                break;
            }
            case 3: {
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setText(getResources().getString(R.string.menu_item_current_vibration_heavy));
                ((TextView) findViewById(R.id.vibrationTypeText))
                        .setTextColor(ContextCompat.getColor(context, R.color.colorVibrationTextDefault));
                break;
            }
        }
    }

    public void closeDrawers() {
        // Does nothing before the drawer exists. Otherwise it also collapses the vibration menu at
        // once.
        if (drawer != null) {
            drawer.closeDrawers();
            UtilityFunctions.getInstance().collapseView(findViewById(R.id.vibrationMenu), 0);
        }
    }

    private void setAppInfo() {
        TextView releaseTextView = findViewById(R.id.nav_app_info);
        Button buttonSendEmail = findViewById(R.id.nav_send_email);

        // Locale.ENGLISH keeps the build number in ASCII digits, e.g. "(79)". It is the same
        // VERSION_CODE that checkCalculatorVersion compares against.
        releaseTextView.setText(String.format(getString(R.string.app_info_release), BuildConfig.VERSION_NAME + String.format(Locale.ENGLISH, "(%d)", BuildConfig.VERSION_CODE), calculatorVersion == null ? "loading..." : calculatorVersion));
        // The send-email button is always hidden.
        buttonSendEmail.setVisibility(View.GONE);
    }

    public void onClickStartTest(View view) {
        // Without a connection only the alert snackbar is shown. Otherwise a stored test classroom
        // opens the roster and no classroom opens the test hub.
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            forceShowAlertSnackbar();
            return;
        }

        Intent intent;
        if (settings.getString("classroomFromTestId", null) != null) {
            intent = new Intent(this, TestRosterActivity.class);
        } else {
            intent = new Intent(this, TestHubActivity.class);
        }

        startActivity(intent);
        closeDrawers();
    }

    public void onCLickEmailLogs(View view) {
        CCLogger.emailLogs(this);
    }

    private void setOnTeacherClickListeners(){

        // The teacher drawer wires sign-out and tutorial. The test button itself calls
        // onClickStartTest.
        frameLayoutLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOutDialog();
            }
        });

        frameLayoutTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialPopUp();
            }
        });
    }

    private void showSignOutDialog() {
        // Only the right button is wired. Confirming calls signOut.
        TwoButtonDialog twoButtonDialog = new TwoButtonDialog(CalculatorActivity.this);

        twoButtonDialog
                .setTitle(R.string.warning)
                .setMessage(R.string.log_out_alert_dialog_message)
                .invertButtonColors()
                .setRightButtonText(R.string.log_out_alert_dialog_ok_button)
                .setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        signOut();
                    }
                })
                .show();
    }

    private void setOnUpdatePageClickListeners() {
        // Cancel hides the page and stores the recommended code as rejected. For example,
        // rejecting 81 hides the page until a code above 81 is recommended.
        findViewById(R.id.update_required_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePopUpViewBackground.setVisibility(View.GONE);
                settings.edit().putInt("VERSION_OF_REJECTED_APP_UPDATE", versionOfRecommendedUpdate).apply();
            }
        });

        updatePopUpUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = CalculatorActivity.this.getPackageName();
                try {
                    // The market scheme may have no handler, which throws
                    // ActivityNotFoundException. The web store URL is tried instead with the same
                    // request code.
                    startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), RESULT_FOR_UPDATE);
                } catch (ActivityNotFoundException anfe) {
                    startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)), RESULT_FOR_UPDATE);
                }
            }
        });

        updatePopUpLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignOutDialog();
            }
        });
    }

    private void setOnStudentClickListeners() {
        frameLayoutLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOutDialog();
            }
        });

        frameLayoutClassrooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the join button, this row returns silently when there is no connection.
                if (!UtilityFunctions.getInstance().shouldContinue(CalculatorActivity.this)) {
                    return;
                }
                Intent intent = new Intent(CalculatorActivity.this, ClassroomsActivity.class);
                startActivity(intent);
                closeDrawers();
            }
        });

        frameLayoutTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialPopUp();
            }
        });
    }

    private void initiateSelfLockdown() {
        closeDrawers();
        // Test invites are stopped while the confirmation is open. Cancel lets them through again.
        PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(true);
        final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(CalculatorActivity.this);

        twoButtonDialog
                .setTitle(R.string.confirm_self_lock_dialog_title)
                .setMessage(R.string.confirm_self_lock_dialog_message)
                .setTopImage(R.drawable.ic_lock_with_hole_gray)
                .setRightButtonText(R.string.button_continue)
                .setLeftButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);
                        twoButtonDialog.dismiss();
                    }
                })
                .setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        twoButtonDialog.dismiss();

                        StudentTestInviteActivity.studentJoinStep = StudentTestInviteActivity.STEP_SHOWING; //makes sure that the steps match
                        StudentTestInviteActivity.selfLock = true;
                        CCLogger.log_e("---G: SETTING CLASS ID TO EMPTY IN INITIALIZE SELF LOCKDOWN");
                        // Self-lock uses an empty class id, teacher name and student id before
                        // StudentTestInviteActivity opens.
                        settings.edit().putString("STUDENT_TEST_CLASS_ID","").apply();
                        StudentTestInviteActivity.teacherName = "";
                        StudentTestInviteActivity.studentId = "";

                        Intent intent = new Intent(context, StudentTestInviteActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

    private void setOnClickListeners(){
        // Sign-in is asked to keep the brightness. Sign-up is marked as opened from the drawer.
        frameLayoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalculatorActivity.this, SignInActivity.class);
                intent.putExtra("shouldKeepScreenBrightness", true);
                startActivity(intent);
                closeDrawers();
            }
        });

        frameLayoutSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalculatorActivity.this, SignUpActivity.class);
                intent.putExtra("isFromNavDrawer", true);
                startActivity(intent);
                closeDrawers();
            }
        });

        frameLayoutTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialPopUp();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open drawer closes first. Otherwise back works only with TEST_MODE 0, and during a
        // test the press is swallowed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (settings.getInt("TEST_MODE", 0) == 0) {
            super.onBackPressed();
        }
    }

    public void hideHintArrows() {
        // Acts only when both arrows are showing. It hides them and commits the flag synchronously
        // so they never come back.
        if (leftHintArrowLayout.getVisibility() == View.VISIBLE && rightHintArrowLayout.getVisibility() == View.VISIBLE) {
            leftHintArrowLayout.setVisibility(View.INVISIBLE);
            rightHintArrowLayout.setVisibility(View.INVISIBLE);
            SharedPreferences.Editor editor = getSharedPreferences("PelraNixPopUpStates", Context.MODE_PRIVATE).edit();
            editor.putBoolean("shouldShowPelraNixHintArrows", false);
            editor.commit();
        }
    }

    private void shouldShowHintArrows() {
        // The arrows fade in over 1 second after a 7-second delay. The flag is cleared when they
        // appear, so they show only once.
        SharedPreferences sharedPreferences = getSharedPreferences("PelraNixPopUpStates", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean shouldShowHintArrows = sharedPreferences.getBoolean("shouldShowPelraNixHintArrows", true);
        if(shouldShowHintArrows) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new AlphaAnimation(0f, 1f);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.setDuration(1000);
                    AnimationSet animationSet = new AnimationSet(false); //false means don't share interpolators
                    animationSet.addAnimation(anim);
                    leftHintArrowLayout.setVisibility(View.VISIBLE);
                    leftHintArrowLayout.setAnimation(animationSet);
                    rightHintArrowLayout.setVisibility(View.VISIBLE);
                    rightHintArrowLayout.setAnimation(animationSet);
                    editor.putBoolean("shouldShowPelraNixHintArrows", false);
                    editor.commit();
                }
            }, 7000);
        }
    }

    private void shouldShowPelraNixFunctionalityPopUp() {
        SharedPreferences sharedPreferences = getSharedPreferences("PelraNixPopUpStates", Context.MODE_PRIVATE);
        boolean shouldShowPelraNixFunctionalityAdvertiserPopUp = sharedPreferences.getBoolean("shouldShowPelraNixFunctionalityAdvertiserPopUp", true);
        // Callers can pass false to keep a launch from counting toward the pop-up.
        final boolean shouldCountAsAppOpened = getIntent().getBooleanExtra("shouldCountAsAppOpened", true);

        // Needs the flag, a counted launch and a signed-out user, and then a 1-in-5 draw:
        // nextInt(5) returns 0 to 4.
        if (!(shouldShowPelraNixFunctionalityAdvertiserPopUp
                && shouldCountAsAppOpened
                && settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole()).equals(UserRole.NOT_SIGNED_IN.getRole())
                && new Random().nextInt(5) == 0)) {
            return;
        }

        // The status bar colour changes while the pop-up shows. Closing sets it back to the
        // default colour.
        getWindow().setStatusBarColor(getResources().getColor(R.color.statubar_color));
        final ConstraintLayout advertisementPopUpContainer = findViewById(R.id.advertisement_pop_up_container);
        advertisementPopUpContainer.setVisibility(View.VISIBLE);

        TextView tapTextView = findViewById(R.id.tapTextView);
        UtilityFunctions.getInstance().setTextInTextViewAsLink(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maker.example"));
                context.startActivity(linkIntent);
            }

        }, tapTextView, context.getString(R.string.popup_tap_text));

        ImageView closeButton = findViewById(R.id.imageViewClosePelraNixFunctionality);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = findViewById(R.id.checkBox);

                // Checking the box before closing turns the pop-up off for good.
                if (checkBox.isChecked()) {
                    context.getSharedPreferences("PelraNixPopUpStates", Context.MODE_PRIVATE).edit().putBoolean("shouldShowPelraNixFunctionalityAdvertiserPopUp", false).apply();
                }

                advertisementPopUpContainer.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarDefault, context.getTheme()));
                } else {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarDefault_API_LESS_THAN_23));
                }
            }
        });
    }

    private void signOut() {
        // The sign-out request goes out first, then the local cache is cleared. The WebView
        // refreshes its picture before this activity finishes.
        Intent intentLogin = new Intent(CalculatorActivity.this, SignInActivity.class);
        WebClient.getInstance().sendSignOutPostRequest(this);

        UtilityFunctions.getInstance().clearUserCacheOnSignOut(this);
        intentLogin.putExtra("shouldKeepScreenBrightness", true);
        startActivity(intentLogin);
        CalculatorWebViewClass.getInstance().setProfilePicture();
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is handled on key down through onBackPressed and consumed, so the test-mode
        // rule there also covers the hardware key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed in any test mode other than 0.
        if (settings.getInt("TEST_MODE", 0) != 0 && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            CCLogger.log_d("User pressed volume button while it's disabled");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setUIOnTestStarted() {
        CCLogger.log_e("-------------------------A: SET UI ON TEST STARTED");
        String userRole = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());

        // Applies to students only. uiTestStartedFinished keeps onResume from running it again for
        // TEST_MODE 2.
        if (userRole.equals(UserRole.STUDENT.getRole())) {
            uiTestStartedFinished = true;
            showAppOnTopOfLockScreen();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Any earlier receiver is unregistered before a new one is registered. The ringer
                // mode saved here is what the end of the test restores.
                if (myRingModeReceiver != null) {
                    unregisterReceiver(myRingModeReceiver);
                    myRingModeReceiver = null;
                }

                IntentFilter ringModeFilter = new IntentFilter();
                ringModeFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                myRingModeReceiver = new MyRingModeReceiver();
                registerReceiver(myRingModeReceiver,ringModeFilter);

                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    int ringerModeBeforeTest = audioManager.getRingerMode();
                    settings.edit().putInt("SOUND_RINGER_MODE_BEFORE_TEST", ringerModeBeforeTest).apply();
                }
            }

            // A teacher-chosen calc control applies only to a TEST_MODE 2 test, not to self-lock.
            if (settings.getInt("TEST_MODE", 0) == 2) {
                setDisabledFunctions();
            }

            // Teacher calc control changes arrive through this receiver until setUIOnTestEnded
            // unregisters it.
            LocalBroadcastManager.getInstance(this).registerReceiver(teacherChangedCustomCalc, new IntentFilter("teacherChangedCustomCalcBroadcast"));
            changeStatusBarColor();
            closeDrawers();
            // Starts the idle and tap-report ticker described at startThirtySecondTimer.
            startThirtySecondTimer();

            CalculatorWebViewClass.getInstance().setListeningToCalculatorTouches(true);
            //test mode is started. Prevent the taking of screenshots form the app.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

            // Create the draw over the calculator
            MyAccessibilityService.myAccessibilityService.createDrawOverCalculator();

            try {
                // The system brightness is saved so the end of the test can restore it. The system
                // value is then set to the calculator's brightness.
                preTestSystemBrightness = Settings.System.getInt( getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
                float currentCalculatorBrightness = settings.getFloat("screenBrightness", 1.0f);

                UtilityFunctions.getInstance().changeSystemBrightness(context, currentCalculatorBrightness);

            } catch(Settings.SettingNotFoundException e) {
                CCLogger.log_e("Error: Cannot access system brightness");
                e.printStackTrace();
            }
        }
    }

    private void calculatorTapped() {
        CCLogger.log_e("---P: Calculator tapped called");

        // A tap while the screen is blanked hides the wake button.
        if (MyAccessibilityService.isInLockdown && MyAccessibilityService.myAccessibilityService.getWakeUpScreenButtonVisibility() == View.VISIBLE) {
            CCLogger.log_e("---WAKE_UP: CALCULATOR TAPPED");
            setWakeUpScreenButtonVisibility(View.GONE, "DEBUG: SHOULD BE GONE TAP");
        }

        // if the screen brightness is lower than the saved one, raise it.
        if (settings.getFloat("screenBrightness", 1f) > ((Activity) context).getWindow().getAttributes().screenBrightness) {
            UtilityFunctions.getInstance().changeScreenBrightness(context, MyAccessibilityService.isInLockdown);
        }

        // Resets the idle clock and marks a tap for the 30-second report.
        lastTappedOnCalculatorTime = System.currentTimeMillis();
        tappedOnCalculator = true;
    }

    private void setUIOnTestEnded(Date testStartTime, MyAccessibilityServiceEvent.TestEndedReason reason) {
        // Clears the PIN flag first, so onResume does not end the test again.
        MyAccessibilityService.leftTestDueToPinMode = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        CCLogger.log_d("Set UI on test ended");
        uiTestStartedFinished = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(teacherChangedCustomCalc);

        if (myRingModeReceiver != null) {
            unregisterReceiver(myRingModeReceiver);
            myRingModeReceiver = null;

            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // A missing key gives RINGER_MODE_NORMAL. A stored -1 means the mode was already
                // restored, so nothing changes.
                int ringerModeBeforeTest = settings.getInt("SOUND_RINGER_MODE_BEFORE_TEST", AudioManager.RINGER_MODE_NORMAL);

                if (ringerModeBeforeTest != -1) {
                    settings.edit().putInt("SOUND_RINGER_MODE_BEFORE_TEST", -1).apply();
                    audioManager.setRingerMode(ringerModeBeforeTest);
                }
            }
        }
        // Restores the brightness saved before the last blanking, or 1.0 if there was none.
        setScreenBrightness(preArtificialLockBrightness);
        CalculatorWebViewClass.getInstance().addCalculatorToLayout(calculatorContainer);

        // Stops the ticker, so no dimming or tap reports happen after the test.
        if (fiveSecondTimer != null) {
            fiveSecondTimer.shutdownNow();
        }
        // Stop listening to calculator touches
        CalculatorWebViewClass.getInstance().setListeningToCalculatorTouches(false);
        // The calc control is dropped and every calculator function is enabled again.
        currentCalcControl = null;

        CalculatorWebViewClass.getInstance().enableAllCalculatorFunctions();
        //clear all cached student test data
        UtilityFunctions.getInstance().clearStudentTestCache(this);

        changeStatusBarColor();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The system brightness saved at test start is written back after the shared test-end
        // handling.
        UtilityFunctions.getInstance().handleTestEndingState(this, null, false);

        UtilityFunctions.getInstance().changeSystemBrightness(context, preTestSystemBrightness);
        PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);

        // A self-lock exit keeps the window over the lock screen until the timestamp dialog's
        // finish button is pressed. Other reasons drop it at once.
        if (reason == MyAccessibilityServiceEvent.TestEndedReason.EXITED_SELF_LOCK) {
            showTimestampDialog(testStartTime, reason);
        } else {
            disableShowAppOnTopOfLockScreen();
        }
        // TEST_MODE and the class id are cleared last, after every step that reads them.
        settings.edit().putInt("TEST_MODE", 0).apply();
        settings.edit().putString("STUDENT_TEST_CLASS_ID", "").apply();
    }

    private void showTimestampDialog(Date testStartedTime, MyAccessibilityServiceEvent.TestEndedReason reason) {
        // Invites stay blocked until Finish is pressed. The dialog is shown first and its fields
        // are filled afterwards.
        PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(true);
        final Dialog timestampDialog = new Dialog(this);
        timestampDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timestampDialog.setCancelable(false);
        timestampDialog.setContentView(R.layout.dialog_timestamp);

        if (timestampDialog.getWindow() != null) {
            timestampDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            timestampDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            timestampDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        timestampDialog.show();
        String studentFirstName = settings.getString("usersName", "");
        String studentLastName = settings.getString("usersLastName", "");
        TextView studentName = timestampDialog.findViewById(R.id.timestapDialogStudentName);
        studentName.setText(studentFirstName + " " + studentLastName);
        String testEndedTimeString = new SimpleDateFormat("M/dd/yyyy - h:mm a", Locale.getDefault()).format(new Date());
        String testStartedTimeString = new SimpleDateFormat("M/dd/yyyy - h:mm a", Locale.getDefault()).format(testStartedTime);
        Date testEndedTime = new Date();

        // Whole minutes, rounded down: 125,000 ms divided by 60,000 gives 2.
        long elapsedTimeInMillis = testEndedTime.getTime() - testStartedTime.getTime();
        long numberOfMinutesTestWasOpenFor = elapsedTimeInMillis / (1000 * 60);
        TextView testStartedTimeText = timestampDialog.findViewById(R.id.testStartedTimeAndDate);
        testStartedTimeText.setText(testStartedTimeString);
        TextView testEndedTimeText = timestampDialog.findViewById(R.id.testEndedTimeAndDate);
        testEndedTimeText.setText(testEndedTimeString);
        TextView testOpenForMinutes = timestampDialog.findViewById(R.id.testTimestampDialogPassedTimeText);
        testOpenForMinutes.setText(this.getResources().getString(R.string.emergency_exit_alert_dialog_minutes_in_test, String.valueOf(numberOfMinutesTestWasOpenFor)));
        TextView timestampError = timestampDialog.findViewById(R.id.testTimestampDialogMessage);

        // Each end reason has its own message. An unlisted reason leaves the layout's text.
        switch(reason) {
            case EXITED_SELF_LOCK: {
                timestampError.setText(R.string.timestamp_dialog_test_end_reason_ended_self_lock);
                break;
            }
            case EMERGENCY_EXITED: {
                timestampError.setText(R.string.timestamp_dialog_test_end_reason_emergency_exited);
                break;
            }
            case PIN_MODE_EXITED: {
                timestampError.setText(R.string.timestamp_dialog_test_end_reason_pin_mode_exited);
                break;
            }
            case TEST_ENDED: {
                timestampError.setText(R.string.timestamp_dialog_test_end_reason_instructor_ended);
                break;
            }
            case TEACKER_KICKED: {
                timestampError.setText(R.string.timestamp_dialog_test_end_reason_instructor_kicked);
                break;
            }
        }

        View finishButton = timestampDialog.findViewById(R.id.timestampDialogFinishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish lets invites through again and removes the window from over the lock
                // screen.
                PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);
                disableShowAppOnTopOfLockScreen();
                timestampDialog.dismiss();
            }
        });
    }

    private void startThirtySecondTimer() {
        CCLogger.log_d("Starting thirty second scheduled service to track interaction with calculator");
        // The tap flag and the idle clock are reset so a new ticker starts from a clean state.
        tappedOnCalculator = false;
        lastTappedOnCalculatorTime = System.currentTimeMillis();

        // A rerun (self lock resumed while not in lockdown) replaces the earlier ticker instead of
        // adding a second one.
        if (fiveSecondTimer != null) {
            fiveSecondTimer.shutdownNow();
        }
        fiveSecondTimer = new ScheduledThreadPoolExecutor(1);
        // The first tick comes after 5 seconds and then every 5 seconds. The work is posted to the
        // main looper because it reads and changes views and window brightness.
        fiveSecondTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with a tap at 12 seconds the counter reaches 6 at 30 seconds
                        // and reports. With no tap it keeps counting and reports on the first tick
                        // after a tap.
                        if (settings.getInt("TEST_MODE", 0) == 2) {
                            fiveSecondTimerCounterForSendingTapsToTeacher++;

                            if (fiveSecondTimerCounterForSendingTapsToTeacher >= 6 && tappedOnCalculator) {
                                String teacherId = settings.getString("userId", null);
                                String classId = settings.getString("classroomFromTestId", null);

                                // Sends only when a userId is stored. The class id may be null.
                                if (teacherId != null) {
                                    PusherManager pusherManager = PusherManager.getInstance(CalculatorActivity.this);
                                    if (pusherManager != null) {
                                        pusherManager.setLastTappedCalculator(CalculatorActivity.this, classId);
                                    }
                                }

                                tappedOnCalculator = false;
                                fiveSecondTimerCounterForSendingTapsToTeacher = 0;
                            }
                        }

                        if (MyAccessibilityService.isInLockdown) {
                            // Idle handling is paused while the service shows a pop-up.
                            if (!MyAccessibilityService.myAccessibilityService.isShowingPopUp()) {
                                // Example: idle 70 seconds at 0.8 dims to 0.15. Idle 125 seconds
                                // blanks to 0 and shows the wake button, unless the button is
                                // already visible.
                                if (System.currentTimeMillis() - lastTappedOnCalculatorTime > 1000 * 120 &&
                                        MyAccessibilityService.myAccessibilityService.getWakeUpScreenButtonVisibility() != View.VISIBLE) {
                                    CCLogger.log_e("---PF: Calculator timer execution, time difference " + (System.currentTimeMillis() - lastTappedOnCalculatorTime) / 1000);
                                    CCLogger.log_e("---PF: VISIBILITY IS: " + MyAccessibilityService.myAccessibilityService.getWakeUpScreenButtonVisibility());
                                    CCLogger.log_e("---PF: HASH IS: " + hashCode());
                                    CCLogger.log_e("---PF: TIMER HASH IS: " + fiveSecondTimer.hashCode());
                                    CCLogger.log_e("---PF: CLASS HASH IS: " + CalculatorActivity.this.hashCode());
                                    preArtificialLockBrightness = settings.getFloat("screenBrightness", 1.0f);
                                    UtilityFunctions.getInstance().changeScreenBrightness(context, 0f, MyAccessibilityService.isInLockdown);
                                    setWakeUpScreenButtonVisibility(View.VISIBLE, "DEBUG: last Tapped: " + (System.currentTimeMillis() - lastTappedOnCalculatorTime) / 1000);
                                    // Marks the blanking as an artificial lock, so the next
                                    // screen-tap event restores the brightness stored above.
                                    isArtificialPhoneLockActivated = true;
                                } else if (System.currentTimeMillis() - lastTappedOnCalculatorTime > 1000 * 60 && ((Activity) context).getWindow().getAttributes().screenBrightness > 0.15) {
                                    UtilityFunctions.getInstance().changeScreenBrightness(context, 0.15f, MyAccessibilityService.isInLockdown);
                                }
                            }
                        }
                    }
                });
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    private void setDisabledFunctions() {
        // The id and name must both be stored. A null set means no functions are disabled.
        // Otherwise the set is copied into a list in the set's own order.
        Set<String> disabledFunctionsSet = settings.getStringSet("calcControlFromTestDisabledFunctions", null);
        CCLogger.log_d("Setting disabled functions: " + disabledFunctionsSet);
        String calcControlIdFromTest = settings.getString("calcControlFromTestId", null);
        String calcControlNameFromTest = settings.getString("calcControlFromTestName", null);

        if (calcControlIdFromTest != null && calcControlNameFromTest != null) {
            currentCalcControl = new CalcControl(calcControlIdFromTest, calcControlNameFromTest);

            if (disabledFunctionsSet != null) {
                currentCalcControl.setDisabledFunctions(new ArrayList<>(disabledFunctionsSet));
            }

            CalculatorWebViewClass.getInstance().setDisabledFunctions(currentCalcControl);
        }
    }

    private void changeStatusBarColor() {
        // 1 uses the self-lock colour and 2 the test colour. Anything else gets the default,
        // picked by API level.
        if (settings.getInt("TEST_MODE", 0) == 1) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStudentOnSelfLock));
        } else if (settings.getInt("TEST_MODE", 0) == 2) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStudentOnTest));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatusBarDefault));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarDefault_API_LESS_THAN_23));
            }
        }
    }

    /*
     * Sets the screen brightness passed to its correct value and changes the position of the slider
     * on the UI graphics
     */
    private void setScreenBrightness(float screenBrightness) {
        // -1 means no stored value. The system brightness is scaled from 0..255 to 0..1, so 204
        // gives 0.8, and a read failure gives 1.0.
        if (screenBrightness == -1) {
            //There is no screen brightness value. Use the system value;
            try {
                screenBrightness = (float) (Settings.System.getInt( getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS) / 255.0);
            } catch (Settings.SettingNotFoundException e) {
                screenBrightness = 1.0f;
                CCLogger.log_e("ERROR: Failed to retrieve system brightness.\n" + e.getMessage());
            }
        }

        // In order: the slider moves, the value is stored, then the window brightness is applied
        // with the lockdown flag.
        CalculatorWebViewClass.getInstance().changeBrightnessSliderValue(screenBrightness);
        UtilityFunctions.getInstance().setScreenBrightnessValue(this, screenBrightness);
        UtilityFunctions.getInstance().changeScreenBrightness(this, MyAccessibilityService.isInLockdown);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StudentLeftTestEvent event){
        // Only teachers handle this event. The student must have an id and belong to
        // teacherTestId's class.
        String role = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        // Only handled when a teacher is logged in
        if (role.equals(UserRole.TEACHER.getRole())) {
            CCLogger.log_d("---A: Received student left test event\n" + event.convertToString());
            CCLogger.log_e("---L: CALLING SHOW FROM CALCULATOR 1");
            CCLogger.log_file("---L: CALLING SHOW FROM CALCULATOR 1", Log.DEBUG);
            if (event.getStudentId() != null && teacherTestId != null && teacherTestId.equals(event.getClassId())) {
                boolean didAddStudent =  StudentLeftTestPopUp.getInstance().addStudent(event.getStudentName(), event.isConnectionLost(), event.getStudentId(), event.getLogId());
                CCLogger.log_e("---L: CALLING SHOW FROM CALCULATOR. AddedStudent is: " + didAddStudent);
                CCLogger.log_file("---L: CALLING SHOW FROM CALCULATOR. AddedStudent is: " + didAddStudent, Log.DEBUG);

                // The pop-up is shown only when addStudent reports that it took the student.
                if (didAddStudent) {
                    CCLogger.log_e("---L: CALLING SHOW FROM CALCULATOR. ACTUAL SHOW CALLED: ");
                    CCLogger.log_file("---L: CALLING SHOW FROM CALCULATOR. ACTUAL SHOW CALLED", Log.DEBUG);

                    StudentLeftTestPopUp.getInstance().show(this);
                }
            } else {
                CCLogger.log_e("---A: Error, something was wrong in the message");

                if (event.getStudentId() == null){
                    CCLogger.log_e("---A: STUDENT ID was null");
                }

                if (teacherTestId == null){
                    CCLogger.log_e("---A: teacherTestId was null");
                }

                if (!teacherTestId.equals(event.getClassId())){
                    CCLogger.log_e("---A: teacherTestId was not equal to class id");
                }
            }
        }
    }

    @Subscribe
    @Override
    public void onEvent(InternetConnectionEvent event) {
        // The base class handles the event first. previousConnectionStatus still holds the earlier
        // status until the end of this method.
        super.onEvent(event);

        // In lockdown, show the connection debug info
        if (MyAccessibilityService.isInLockdown) {
            // Green when connected to the server, red otherwise
            int debugColor = Color.RED;
            // Green needs both a server connection and no pending reconnect. Anything else is red.
            if (UtilityFunctions.getInstance().isConnectedToServer(this) && !isDisconnectedFromServer) {
                debugColor = Color.GREEN;
            }

            String deviceStatus = "DISCONNECTED";
            if (UtilityFunctions.getInstance().isConnectedToInternet(this)) {
                deviceStatus = "CONNECTED";
            }

            String pusherStatus = Objects.requireNonNull(PusherManager.getInstance(this)).isConnected() ? "CONNECTED" : "DISCONNECTED";
            String socketIOStatus = SocketIOManager.getInstance().isConnected() ? "CONNECTED" : "DISCONNECTED";
            String serverStatus = UtilityFunctions.getInstance().isConnectedToServer(this) ? "CONNECTED" : "DISCONNECTED";
            String eventString = "Internet connection: " + deviceStatus + "\n" +
                    "Server connection: " + serverStatus + "\n" +
                    "Pusher connection: " + pusherStatus + "\n" +
                    "SocketIO connection: " + socketIOStatus + "\n";

            if (MyAccessibilityService.isInLockdown) {
                MyAccessibilityService.myAccessibilityService.updateDebugWindowColorAndText(eventString, debugColor);
            }
        }

        // Going from disconnected to connected checks again for a teacher test without reopening
        // the roster.
        if (previousConnectionStatus == InternetConnectionEvent.IS_DISCONNECTED && event.getStatus() == InternetConnectionEvent.IS_CONNECTED) {
            // Check again for a teacher test when the connection status goes from 0 to 1
            shouldSetTest(settings.getString("userId", null), true);
        }

        // Only while on a test
        if (settings.getInt("TEST_MODE", 0) == 2) {
            // While a reconnect is pending nothing changes. A disconnect sets the flag, and a
            // later connect reconnects once at least 5 seconds have passed since the last attempt.
            if (!reconnectAttemptInProgress) {
                if (event.isConnected()) {
                    if (isDisconnectedFromServer && System.currentTimeMillis() - lastReconnectAttemptTime > 1000 * 5) {
                        CCLogger.log_e("---G: EVENT CONNECTED ARRIVED AND WE NEED TO RECONNECT");
                        lastReconnectAttemptTime = System.currentTimeMillis();
                        sendReconnectRequest();
                    }
                } else {
                    CCLogger.log_e("---G: EVENT DISCONNECTED ARRIVED");
                    if (!isDisconnectedFromServer) {
                        CCLogger.log_e("---G: EVENT DISCONNECTED ARRIVED AND isDisconnectedFromServer is false");
                        isDisconnectedFromServer = true;
                    }
                }
            }
        }

        // Stored last, so the next event is compared with this one.
        previousConnectionStatus = event.getStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MyAccessibilityServiceEvent event) {
        switch(event.getEventType()) {
            // A tap ends an artificial lock by restoring its brightness, then resets the status
            // bar colour and the idle clock.
            case SCREEN_TAPPED: {
                CCLogger.log_e("---P: Got screen tapped event");
                if (isArtificialPhoneLockActivated) {
                    setScreenBrightness(preArtificialLockBrightness);
                    isArtificialPhoneLockActivated = false;
                }
                if(settings.getInt("TEST_MODE", 0) == 1){
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStudentOnSelfLock));
                }else{
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStudentOnTest));
                }
                calculatorTapped();
                break;
            }
            case TEST_ENDED: {
                // The test end, with its start time and reason, comes from the accessibility
                // service.
                setUIOnTestEnded(event.getTestStartTime(), event.getTestEndedReason());
                break;
            }
            case CHANGE_STATUS_BAR_COLOR: {
                changeStatusBarColor();
                break;
            }
            case CHANGE_STATUS_BAR_COLOR_TRANSPARENT: {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));
                break;
            }
        }
    }

    private void sendReconnectRequest() {
        // Set before the request so InternetConnectionEvent starts no second attempt. onFinish
        // clears it.
        reconnectAttemptInProgress = true;
        CCLogger.log_e("---G: Sending reconnect request");
        final String accessToken = settings.getString("userAccessToken", null);

        if (accessToken != null) {
            RequestParams params = new RequestParams();
            // The student's test class id is sent, or an empty string when none is stored.
            String classId = settings.getString("STUDENT_TEST_CLASS_ID", "");
            params.put("classId", classId);

            WebClient.getInstance().postRequest(this, "ClassStudents/test/reconnect?access_token=" + accessToken, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("---G: Reconnect request success. Response is", response);
                    //mark reconnect status as false.
                    isDisconnectedFromServer = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    CCLogger.logServerSuccess("---G: Reconnect request failure. Response is", response);

                    try {
                        String message = response.getString("message");
                        // An answer saying the student is already online clears the flag. Any
                        // other message keeps it set.
                        isDisconnectedFromServer = !message.contains("The current status is \"online\"");

                    } catch (JSONException | NullPointerException e) {
                        // Any other error means a reconnect is still needed.
                        isDisconnectedFromServer = true;
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    reconnectAttemptInProgress = false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActive = false;
        calculatorIsAliveIsRunning = false;
        calculatorIsAliveHandler.removeCallbacks(checkIfCalculatorIsAlive);
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakelock() {
        try {
            // A held lock is released and acquired again so ACQUIRE_CAUSES_WAKEUP turns the screen
            // on again. A null lock also ends in the catch.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock.acquire();
            } else {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            CCLogger.log_e("ERROR: Wakelock exception %s", e.getMessage());
        }
    }

    private void showTutorialPopUp() {
        // Cancelable and closes on an outside touch. Image and text each open the matching
        // tutorial and close the drawer.
        final Dialog tutorialDialog = new Dialog(this);
        tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tutorialDialog.setCancelable(true);
        tutorialDialog.setCanceledOnTouchOutside(true);
        tutorialDialog.setContentView(R.layout.tutorial_dialog);
        closeDrawers();

        if (tutorialDialog.getWindow() != null) {
            tutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tutorialDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        View.OnClickListener onCalculatorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalculatorActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/tutorials/?v=graphing-calculator%e2%80%8b&cat=calculators&type=mobile")));
                tutorialDialog.dismiss();
                closeDrawers();
            }
        };

        View.OnClickListener onClassRoomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalculatorActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/tutorials/?v=graphing-calculator%E2%80%8B&cat=classrooms&type=mobile")));
                tutorialDialog.dismiss();
                closeDrawers();
            }
        };

        tutorialDialog.findViewById(R.id.calculatorTutorialImage).setOnClickListener(onCalculatorClickListener);
        tutorialDialog.findViewById(R.id.calculatorsTextView).setOnClickListener(onCalculatorClickListener);
        tutorialDialog.findViewById(R.id.classesTutorialImage).setOnClickListener(onClassRoomClickListener);
        tutorialDialog.findViewById(R.id.classroomsTextView).setOnClickListener(onClassRoomClickListener);
        tutorialDialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialDialog.dismiss();
                closeDrawers();
            }
        });

        tutorialDialog.show();
    }

    private void showSchoolEmailPopUp() {
        // Only teachers missing a school or district name see this dialog. Finish stays disabled
        // until both fields have text.
        String userRole = settings.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());
        if (userRole != null && userRole.equals(UserRole.TEACHER.getRole())) {
            String school = settings.getString("schoolName", "");
            String district = settings.getString("districtName", "");

            if(school.isEmpty() || district.isEmpty()) {
                final Dialog dialogView = new Dialog(this);
                dialogView.setContentView(R.layout.dialog_school_and_district_name);
                final EditText editDistrictName = dialogView.findViewById(R.id.editDistrictName);
                final EditText editSchoolName = dialogView.findViewById(R.id.editSchoolName);
                final Button buttonFinish = dialogView.findViewById(R.id.buttonFinish);

                editDistrictName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        // Text is centred as soon as typing starts and returns to the start edge
                        // once the field is empty again.
                        editDistrictName.setGravity(Gravity.CENTER);
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editDistrictName.getText().length() <= 0) {
                            editDistrictName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        }
                    }
                });

                editSchoolName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        editSchoolName.setGravity(Gravity.CENTER);
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editSchoolName.getText().length() <= 0) {
                            editSchoolName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        }
                    }
                });

                buttonFinish.setEnabled(false);
                buttonFinish.setAlpha(0.5f);

                buttonFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a server connection an error dialog is shown and this dialog
                        // stays open.
                        if (UtilityFunctions.getInstance().isConnectedToServer(CalculatorActivity.this)) {
                            WebClient.getInstance().sendSchoolEmailRequest(CalculatorActivity.this, editDistrictName.getText().toString(), editSchoolName.getText().toString(), getProgressBar());
                            UtilityFunctions.getInstance().hideKeyboard(CalculatorActivity.this, editDistrictName);
                            dialogView.dismiss();
                        } else {
                            UtilityFunctions.getInstance().showConnectionErrorDialog(CalculatorActivity.this);
                        }
                    }
                });


                dialogView.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Back is consumed and outside touches are off, so only a successful
                        // Finish closes the dialog.
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });

                editDistrictName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Both fields run setFinish after each edit.
                        setFinish(editDistrictName, editSchoolName, buttonFinish);
                    }
                });

                editSchoolName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        setFinish(editDistrictName, editSchoolName, buttonFinish);
                    }
                });

                if (dialogView.getWindow() != null) {
                    dialogView.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogView.setCanceledOnTouchOutside(false);
                    dialogView.show();
                }
            }
        }
    }

    private void setFinish(EditText editDistrictName, EditText editSchoolName, Button buttonFinish) {
        // Example: district "North" with an empty school keeps Finish at half opacity and
        // disabled. Text in both enables it.
        if (editDistrictName.getText().length() > 0 && editSchoolName.getText().length() > 0) {
            buttonFinish.setEnabled(true);
            buttonFinish.setAlpha(1.0f);
            buttonFinish.setBackground(getDrawable(R.drawable.login_buttons));
        } else {
            buttonFinish.setEnabled(false);
            buttonFinish.setAlpha(0.5f);
        }
    }

    // Keeps the ringer silent while the receiver is registered
    public class MyRingModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            // A missing extra gives -1, which is not silent, so the receiver forces silent then as
            // well.
            int ringer_mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE,-1);

            if (ringer_mode != AudioManager.RINGER_MODE_SILENT) {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        }
    }

    public void hapticVibrate() {
        // 1 uses the system key haptic even when haptics are off globally. 2 and 3 vibrate for 20
        // and 30 ms at amplitudes 150 and 225 of 255 on API 26 and up, or for 15 and 40 ms on
        // older releases.
        if (vibrationType == 0) {
            return;
        }

        if (vibrationType == 1) {
            calculatorContainer.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } else if (vibrationType == 2) {

            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(20, 150));
                } else {
                    vibrator.vibrate(15);
                }
            }

        } else if (vibrationType == 3) {

            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(30, 225));
                } else {
                    vibrator.vibrate(40);
                }
            }
        }
    }

    @Override
    public void JSOpenDrawer() {
        // JS callbacks are posted to the main looper because they touch views. The drawer opens
        // here even though it is locked closed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout vibrationMenu = findViewById(R.id.vibrationMenu);
                UtilityFunctions.getInstance().collapseView(vibrationMenu, 0);
                drawer.openDrawer(GravityCompat.START);
            }
        });
    }

    @Override
    public void JSUpdateBrightness(final float brightness) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A NaN brightness from the page is ignored.
                if (!Float.isNaN(brightness)) {
                    setScreenBrightness(brightness);
                }
            }
        });
    }

    @Override
    public void JSExitTest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The emergency exit dialog can be shown only in lockdown, through the service
                // instance.
                if (MyAccessibilityService.isInLockdown) {
                    MyAccessibilityService.myAccessibilityService.showEmergencyExitAlertDialog();
                }
            }
        });
    }

    @Override
    public void JSCalculatorVibrate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hapticVibrate();
            }
        });

    }

    @Override
    public void JSCalculatorIsAlive() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                calculatorIsAlive();
            }
        });

    }

    @Override
    public void JSNavigateToStatsTutorial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent statsTutorialActivity = new Intent(context, StatsTutorialActivity.class);
                context.startActivity(statsTutorialActivity);
            }
        });

    }

    @Override
    public void JSCalculatorVersionUpdate(final String calculatorVersion) {
         new Handler(Looper.getMainLooper()).post(new Runnable() {
             @Override
             public void run() {
                 // The parameter shadows the field, so the field is named through
                 // CalculatorActivity.this.
                 CalculatorActivity.this.calculatorVersion = calculatorVersion;
                 // The field is set before the info text is rebuilt.
                 setAppInfo();
             }
         });

    }

    @Override
    public void JSCalculatorTouched() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                calculatorTapped();
            }
        });

    }

    @Override
    public void JSHideHintArrows() {
        // Called directly, without posting to the main looper like the other callbacks.
        hideHintArrows();
    }

    /* Start Shared Calculator Implementation */

    @Override
    public void updateSharedCalculator(final String key, final String title, final String description, final String customURL, final String shareCalcMetaData, final String shareVersion) {
        // Offline, the snackbar and a 3458 retry dialog are shown with all six arguments. Online,
        // success is only logged and a failure offers the same retry.
        if (!UtilityFunctions.getInstance().isConnectedToInternet(this)) {
            forceShowAlertSnackbar();
            showGetSharedCalculatorErrorPopUp(3458, new String[]{key, title, description, customURL, shareCalcMetaData, shareVersion});
            return;
        }

        CCLogger.log_d("Update shared calculator request with following parameters.\nkey: " + key + "\ntitle: " + title + "\ndescription: " + description + "\ncustomURL: " + customURL + "\nshareCalcMetaData: " + shareCalcMetaData);

        WebClient.getInstance().updateSharedCalculator(this, key, title, description, customURL, shareCalcMetaData, shareVersion, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Update shared calculator success. Response is", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                CCLogger.logServerFailure("Update shared calculator request failure. Response is", response);
                showGetSharedCalculatorErrorPopUp(3458, new String[]{key, title, description, customURL, shareCalcMetaData, shareVersion});
            }
        });
    }

    @Override
    public void createSharedCalculator(final String calculatorData, final String shareVersion) {
        if (!UtilityFunctions.getInstance().isConnectedToInternet(this)) {
            CalculatorWebViewClass.getInstance().closeSharedCalcPopUp();
            showGetSharedCalculatorErrorPopUp(3457, new String[]{calculatorData, shareVersion});
            forceShowAlertSnackbar();
            return;
        }

        CalculatorWebViewClass.getInstance().showSharedCalcPopUp();
        JSONObject calculatorDataObject = new JSONObject();

        try {
            calculatorDataObject.put("calculatorData", calculatorData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CCLogger.log_d("Create shared calculator request with following parameters.\ncalculatorData: " + calculatorDataObject.toString());

        WebClient.getInstance().createSharedCalculator(this, calculatorDataObject.toString(), shareVersion,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Create shared calculator success. Response is", response);
                try {
                    // data.linkId and data.key fill the pop-up. A missing field closes it and
                    // shows 3456, without retry.
                    JSONObject dataObject = response.getJSONObject("data");
                    String linkUrl = dataObject.getString("linkId");
                    String key = dataObject.getString("key");

                    CalculatorWebViewClass.getInstance().updateSharedCalcPopUp(linkUrl, key);
                } catch (JSONException e) {
                    CCLogger.log_e(e, "ERROR: Failed to parse JSON for shared calc");
                    CalculatorWebViewClass.getInstance().closeSharedCalcPopUp();
                    showGetSharedCalculatorErrorPopUp(3456, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                CCLogger.logServerFailure("Create shared calculator request failure. Response is", response);
                // An HTTP failure closes the pop-up and offers a 3457 retry with the original
                // data.
                CalculatorWebViewClass.getInstance().closeSharedCalcPopUp();
                showGetSharedCalculatorErrorPopUp(3457, new String[]{calculatorData, shareVersion});
            }
        });
    }
    /* End Shared Calculator Implementation */
}
