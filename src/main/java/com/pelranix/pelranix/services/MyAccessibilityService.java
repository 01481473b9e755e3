/*
 * Keeps a full-screen overlay over every other app while lockdown is active. The overlay holds an
 * embedded calculator, a status bar showing battery, signal and clock, and a set of in-overlay
 * dialogs. onCreate inflates the overlay view once, createDrawOverCalculator wires it up and adds
 * it as a window, and endTestSetup removes it, stops its timers and listeners, and reopens
 * CalculatorActivity. The shared SharedPreferences key TEST_MODE holds 1 while self-locked and 2
 * once a teacher's test has been joined, and the bar colour, dialog texts and exit handling branch
 * on it. Joining a test is event-driven: an invite arrives over EventBus, and the switch to
 * TEST_MODE 2 waits until Pusher connect, Pusher subscribe and socket connect events have all
 * arrived.
 */
package com.pelranix.pelranix.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelranix.pelranix.PelraNixApplication;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.events.MyAccessibilityServiceEvent;
import com.pelranix.pelranix.events.PinModeStatusEvent;
import com.pelranix.pelranix.events.PusherConnectionStatusEvent;
import com.pelranix.pelranix.events.SocketConnectionStatusEvent;
import com.pelranix.pelranix.events.TestEndedEvent;
import com.pelranix.pelranix.events.TestInvitationEvent;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SocketIOManager;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.WebClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyAccessibilityService extends AccessibilityService {

    /**
     * Values stored as the tag of a dialog container; each OK button reads the tag to decide what
     * it does. DIALOG_TAG_DECLINE_TEST_MODE makes the two-button OK cancel the pending join, and
     * DIALOG_DISMISS makes the single-button OK simply hide its dialog.
     */
    public static final int DIALOG_TAG_DECLINE_TEST_MODE = 5;
    public static final int DIALOG_DISMISS = 4;
    /**
     * Reasons passed to testEnded. Each one maps to a MyAccessibilityServiceEvent.TestEndedReason
     * in the posted TEST_ENDED event, except that any reason becomes EXITED_SELF_LOCK while
     * TEST_MODE is 1.
     */
    public enum TestEndedReason {
        KICKED_OUT,
        TEST_ENDED,
        EMERGENCY_EXIT,
        PIN_MODE_DISABLED,
        INVALID_ACCESS_TOKEN,
        EXITED_SELF_LOCK
    }

    /**
     * Inclusive percentage bands for the battery icon, checked with isBetween. For example, 20
     * matches the low band (16 to 25). Anything from 0 to 15 matches no band and shows the empty
     * icon.
     */
    private static final int LOWER_HALF_BATTERY_LEVEL = 26;
    private static final int UPPER_HALF_BATTERY_LEVEL = 50;
    private static final int LOWER_FULL_BATTERY_LEVEL = 76;
    private static final int UPPER_FULL_BATTERY_LEVEL = 100;
    private static final int LOWER_ALMOST_FULL_BATTERY_LEVEL = 51;
    private static final int UPPER_ALMOST_FULL_BATTERY_LEVEL = 75;
    private static final int LOWER_LOW_BATTERY_LEVEL = 16;
    private static final int UPPER_LOW_BATTERY_LEVEL = 25;

    /**
     * Inclusive dBm bands for the mobile-data icon. The strong band runs up to 100, so it includes
     * the initial signalStrengthValue of -1 that is used before any signal callback. Values below
     * -70, and the Integer.MAX_VALUE used for unknown GSM strength, fall through to the very weak
     * icon.
     */
    private static final int UPPER_STRONG_SIGNAL_DBM = 100;
    private static final int LOWER_STRONG_SIGNAL_DBM = -50;
    private static final int UPPER_MEDIUM_SIGNAL_DBM = -51;
    private static final int LOWER_MEDIUM_SIGNAL_DBM = -60;
    private static final int UPPER_WEAK_SIGNAL_DBM = -61;
    private static final int LOWER_WEAK_SIGNAL_DBM = -70;


    /**
     * Set true by the first accessibility event or by onServiceConnected, and set false in
     * tearDownService; it is read through getIsAccessibilityConnected.
     */
    private static Boolean isAccessibilityConnected = false;
    /**
     * When true, onAccessibilityEvent returns straight after marking the service connected, so no
     * drawover is logged and no redraw happens.
     */
    public static Boolean doNotAdvertiseDrawOverEvent = false;
    /**
     * Set when the student taps join, and cleared on cancel or when the join completes.
     * attemptTestJoinedSetup does nothing while this is false.
     */
    public static boolean isCommittedToTest = false;
    /**
     * True from createDrawOverCalculator until endTestSetup. It gates the SCREEN_TAPPED posts from
     * touches, drawover handling, pin-mode exits, teacher test-end handling and the relaunch of
     * CalculatorActivity on teardown.
     */
    public static boolean isInLockdown = false;
    /**
     * Cleared at the start of each lockdown and set only by the PIN_MODE_DISABLED branch of
     * testEnded.
     */
    public static boolean leftTestDueToPinMode = false;
    /**
     * Lockdown start time, set in createDrawOverCalculator. showEmergencyExitAlertDialog formats
     * it and subtracts it from the current time, so that method needs a lockdown to have started
     * first.
     */
    public static Date testStartTime = null;


    /**
     * Static handle to the running service, assigned in onCreate.
     */
    public static MyAccessibilityService myAccessibilityService = null;
    private SharedPreferences settings;

    /**
     * Kept from createDrawOverCalculator so that redrawCalculator can re-add the overlay, and add
     * its white placeholder, with the same window settings.
     */
    private WindowManager.LayoutParams layoutParams;
    private ImageView imageViewSignalStrengthIcon, imageViewBatteryIcon;
    private ConstraintLayout calculatorContainer;
    private TextView textViewBattery;
    private TextView textTimer;
    private View view; // used to get the entire calculator dialog view
    /**
     * Created in topBarSetup and cancelled and nulled in endTestSetup.
     */
    private Timer checkBatteryChangeTimer, checkNetworkLevelTimer, updateTimeTimer;
    private WindowManager windowManager;
    /**
     * Its visibility decides whether touches on the overlay's root layer are consumed.
     */
    private Button wakeUpScreenButton;

    /**
     * Tiny probe window added by showCheckView and looked for by
     * areWeTheLatestAccessibilityToTurnOn.
     */
    private Button accessibilityOrderCheckerButton = null;
    /**
     * True from the start of createDrawOverCalculator until its 500 ms delayed step has run.
     */
    public static boolean createDrawOverCalculatorInProgress = false;

    /**
     * Non-null while the signal-strength listener is registered; endTestSetup unregisters the
     * listener and nulls this field.
     */
    TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Last reported mobile signal in dBm, or Integer.MAX_VALUE for an unknown GSM reading. It is
     * -1 until the first callback arrives.
     */
    private int signalStrengthValue = -1;

    /**
     * Uses getRealSize, which includes the system bars, so the overlay height spans the whole
     * physical screen and not just the app area.
     */
    private int getRealScreenHeight(){
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.y;
    }

    /**
     * On API 29 and up this is the bottom edge of the top display cutout, used as top padding so
     * the overlay's content sits below a notch. It stays 0 on older versions and when there is no
     * cutout object.
     */
    private int calculateTopPadding(){
        int topPadding = 0;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            DisplayCutout displayCutout = windowManager.getDefaultDisplay().getCutout();
            if(displayCutout != null){
                topPadding = displayCutout.getBoundingRectTop().bottom;
            }

        }

        return topPadding;
    }

    /**
     * Reports whether this service's overlay is stacked above every other window the service can
     * see. It finds the highest layer among windows whose screen bounds are exactly 4,3,7,5, which
     * is the probe from showCheckView, and the highest layer among all other windows. The result
     * is true only if the probe is strictly higher. With no probe found, or an empty window list,
     * both layers stay -1 and the result is false, so showCheckView must run before this check.
     */
    public boolean areWeTheLatestAccessibilityToTurnOn(){
        // these are the exact numbers of the check view I show in this service
        final int checkViewLeft = 4;
        final int checkViewRight = 7;
        final int checkViewTop = 3;
        final int checkViewBottom = 5;

        boolean areWe = false;

        List<AccessibilityWindowInfo> windows = getWindows();

        int checkViewLayer = -1;
        int otherViewLayer = -1;

        for(int i = 0; i < windows.size(); i++){
            int layer = windows.get(i).getLayer();
            Rect rect = new Rect();
            windows.get(i).getBoundsInScreen(rect);

            if(rect.left == checkViewLeft && rect.right == checkViewRight &&
                    rect.top == checkViewTop && rect.bottom == checkViewBottom){
                // Using <= with the running value keeps the maximum layer seen so far for this
                // group.
                if(checkViewLayer <= layer){
                    checkViewLayer = layer;
                }
            }
            else{
                if(otherViewLayer <= layer){
                    otherViewLayer = layer;
                }
            }
        }

        // A tie in layers counts as not being on top.
        if(checkViewLayer > otherViewLayer){
            areWe = true;
        }

        return areWe;
    }

    /**
     * Adds a 3 by 2 pixel, non-focusable accessibility overlay, placed at left 4 and top 3 with
     * TOP|START gravity. Its size and position match the bounds that
     * areWeTheLatestAccessibilityToTurnOn looks for.
     */
    public void showCheckView(){
        // first remove any check view
        removeCheckView();

        int checkViewLeft = 4;
        int checkViewRight = 7;
        int checkViewTop = 3;
        int checkViewBottom = 5;

        accessibilityOrderCheckerButton = new Button(this);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                checkViewRight - checkViewLeft, checkViewBottom - checkViewTop,
                checkViewLeft, checkViewTop,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_SECURE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;

        windowManager.addView(accessibilityOrderCheckerButton, params);
    }

    /**
     * Removes the probe window. The IllegalArgumentException that WindowManager throws when the
     * probe is not attached is ignored, so this can be called whether or not a probe is showing.
     */
    public void removeCheckView(){
        try{
            windowManager.removeView(accessibilityOrderCheckerButton);
        }
        catch(IllegalArgumentException ignored){
        }
    }

    /**
     * Marks the service connected on every event. It then ignores events while
     * doNotAdvertiseDrawOverEvent is set and events from this app's own package. During lockdown,
     * a window-state change from another package is logged as a drawover.
     */
    @Override
    public void onAccessibilityEvent(final AccessibilityEvent accessibilityEvent) {

        isAccessibilityConnected = true;

        if(MyAccessibilityService.doNotAdvertiseDrawOverEvent){
            return;
        }

        if(accessibilityEvent.getPackageName() != null && accessibilityEvent.getPackageName().equals(this.getPackageName())){
            return;
        }

        if(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == accessibilityEvent.getEventType()){
            if(isInLockdown){
                if(accessibilityEvent.getPackageName() != null && accessibilityEvent.getPackageName().equals(this.getPackageName())){
                    return;
                }

                CCLogger.log_e("Drawover detected: " + (accessibilityEvent.getPackageName() == null ? "empty_package_name" : accessibilityEvent.getPackageName().toString()));

                // Only below API 22 does the overlay use TYPE_SYSTEM_ERROR instead of an
                // accessibility overlay, and only there is the overlay pushed back on top with
                // redrawCalculator.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
                    redrawCalculator();
                }
            }
        }
    }

    /**
     * Takes the service info already configured, requests every feedback type, and sets
     * notificationTimeout to 0 so events of the same type are delivered without a throttling
     * interval.
     */
    @Override
    public void onServiceConnected() {
        CCLogger.log_d("MyAccessibilityService onServiceConnected called");

        isAccessibilityConnected = true;

        AccessibilityServiceInfo config = getServiceInfo();
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        config.notificationTimeout = 0;
        setServiceInfo(config);
    }

    @Override
    public void onInterrupt() {
        CCLogger.log_e("---A: ON INTERRUPT ARRIVED");
    }

    /**
     * Runs once per service instance. It stores the static handle, opens the PelraNix preferences,
     * and inflates the overlay view that createDrawOverCalculator later adds as a window. Every
     * later method that calls view.findViewById depends on this inflation having happened.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        myAccessibilityService = this;

        settings = getSharedPreferences("PelraNix", MODE_PRIVATE);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        view = View.inflate(getApplicationContext(), R.layout.calculator_in_test_constraint_layout, null);
        ConstraintLayout mainViewLayer = view.findViewById(R.id.touchListener);
        // The root layer consumes a touch only while the wake-up button is visible, and otherwise
        // lets it through to the child views. During lockdown every touch also posts
        // SCREEN_TAPPED.
        mainViewLayer.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent){
                boolean shouldConsumeTheEvent = wakeUpScreenButton.getVisibility() == View.VISIBLE;

                if(isInLockdown){
                    EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.SCREEN_TAPPED));
                }

                return shouldConsumeTheEvent;
            }
        });


        textViewBattery = view.findViewById(R.id.topBarFragmentBatteryPercentage);
        imageViewBatteryIcon = view.findViewById(R.id.topBarFragmentBatteryImage);
        calculatorContainer = view.findViewById(R.id.calculatorContainer);
        imageViewSignalStrengthIcon = view.findViewById(R.id.topBarFragmentSignalStrengthImage);
        textTimer = view.findViewById(R.id.textClock);
        wakeUpScreenButton = view.findViewById(R.id.wake_up_screen_button);

        View closeDebugWindowButton = view.findViewById(R.id.close_debug_window);
        // The close control hides only the debug window. updateDebugWindowColorAndText changes its
        // text and colour but does not show it again.
        closeDebugWindowButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                View debugWindow = view.findViewById(R.id.debug_window);
                debugWindow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the status bar, coloured for self lock when TEST_MODE is 1 and for a test otherwise.
     * It sets the first signal icon, starts listening for mobile signal strength, and starts three
     * repeating timers. Each timer task hops to the main looper with a Handler, because TimerTask
     * runs on the timer's own thread and views must be changed on the main thread.
     */
    private void topBarSetup(){
        View constraintLayout = view.findViewById(R.id.topBarFragmentContainer);
        constraintLayout.setVisibility(View.VISIBLE);

        if(settings.getInt("TEST_MODE", 0) == 1){
            view.findViewById(R.id.topBarFragmentContainer).setBackgroundColor(getResources().getColor(R.color.colorStudentOnSelfLock));
        }
        else{
            view.findViewById(R.id.topBarFragmentContainer).setBackgroundColor(getResources().getColor(R.color.colorStudentOnTest));
        }

        // A non-negative wifi level means wifi is connected, so the wifi icon wins. Otherwise the
        // mobile icon is drawn from the last stored dBm value.
        int wifiLevel = getWifiLevel();
        if(wifiLevel >= 0){
            updateWifiStrengthIcon(wifiLevel);
        }
        else{
            updateMobileDataIcon(signalStrengthValue);
        }

        phoneStateListener =  new PhoneStateListener(){
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength){
                super.onSignalStrengthsChanged(signalStrength);
                if(signalStrength.isGsm()){
                    // 99 is the GSM "unknown" value and is stored as Integer.MAX_VALUE, outside
                    // every band, as Android reports an unknown dBm. Any other value is ASU
                    // converted to dBm, for example ASU 20 gives 20*2 - 113 = -73 dBm.
                    if(signalStrength.getGsmSignalStrength() != 99)
                        signalStrengthValue = signalStrength.getGsmSignalStrength() * 2 - 113;
                    else
                        signalStrengthValue = Integer.MAX_VALUE;
                }
                else{
                    // On CDMA the platform already reports dBm, so no conversion is needed.
                    signalStrengthValue = signalStrength.getCdmaDbm();
                }
            }
        };

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is missing, signalStrengthValue keeps its last value and the
        // mobile icon is drawn from that.
        if(telephonyManager != null){
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }


        // The battery icon and text refresh every second, starting immediately.
        checkBatteryChangeTimer = new Timer();

        checkBatteryChangeTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        updateBatteryIcon();
                    }
                });

            }
        }, 0, 1000);


        // The signal icon is re-evaluated every 4 seconds using the same wifi-first rule as the
        // initial draw.
        checkNetworkLevelTimer = new Timer();

        checkNetworkLevelTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run(){

                        int wifiLevel = getWifiLevel();
                        if(wifiLevel >= 0){
                            updateWifiStrengthIcon(wifiLevel);
                        }
                        else{
                            updateMobileDataIcon(signalStrengthValue);
                        }
                    }
                });

            }
        }, 0, 4000);

        // The clock refreshes every 10 seconds in the default locale with the pattern h:mm a, for
        // example 3:07 PM, so the shown minute can lag by up to 10 seconds.
        updateTimeTimer = new Timer();
        updateTimeTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
                        String currentDateAndTime = sdf.format(new Date());
                        textTimer.setText(currentDateAndTime);
                    }
                });

            }
        }, 0, 10000);

    }

    /**
     * The joined-test notice appears only when TEST_MODE is 2 and the showJoinTestModePrompt
     * preference is still true (default true). Any other state hides it.
     */
    private void joinedTestModeDialogSetup(){
        ConstraintLayout container = view.findViewById(R.id.joinedTestModeDialogContainer);

        if(settings.getInt("TEST_MODE", 0) == 2){

            if(!settings.getBoolean("showJoinTestModePrompt", true)){
                container.setVisibility(View.GONE);
            }
            else{
                container.setVisibility(View.VISIBLE);

                View okButton = view.findViewById(R.id.joinedTestModeDialogButton);
                okButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // The outer class's view is named explicitly because the onClick
                        // parameter, also called view, shadows the field.
                        CheckBox checkBox = MyAccessibilityService.this.view.findViewById(R.id.joinedTestModeDialogCheckbox);
                        // The stored flag is the inverse of the checkbox, so ticking it saves
                        // false and suppresses the notice on later lockdowns.
                        boolean showPrompt = !checkBox.isChecked();

                        settings.edit().putBoolean("showJoinTestModePrompt", showPrompt).apply();
                        container.setVisibility(View.GONE);
                    }
                });
            }
        }
        else{
            container.setVisibility(View.GONE);
        }
    }

    /**
     * In self lock (TEST_MODE 1) this shows a notice with the student's stored first and last name
     * and the current time in the format M/dd/yyyy - h:mm a. Any other mode hides it. Missing
     * names give an empty string, so the name text can be a single space.
     */
    private void selfLockDialogSetup(){
        final ConstraintLayout container = view.findViewById(R.id.selfLockDialogContainer);
        if(settings.getInt("TEST_MODE", 0) == 1){
            String firstName = settings.getString("usersName", "");
            String lastName = settings.getString("usersLastName", "");
            String fullName = firstName + " " + lastName;
            TextView studentName = view.findViewById(R.id.selfLockDIalogStudentName);
            studentName.setText(fullName);
            container.setVisibility(View.VISIBLE);

            TextView timeText = view.findViewById(R.id.selfLockDialogTimeString);
            SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy - h:mm a", Locale.getDefault());
            timeText.setText(sdf.format(new Date()));


            View okButton = view.findViewById(R.id.selfLockDialogOkButton);
            okButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Dismissing the notice clears the application's stop-test-invites flag.
                    PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);
                    container.setVisibility(View.GONE);
                }
            });
        }
        else{
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Starts hidden. Its OK button hides the dialog only when the container's tag is
     * DIALOG_DISMISS, which showSingleButtonDialog sets before showing it; any other tag leaves
     * the dialog on screen.
     */
    private void singleButtonDialogSetup(){
        final ConstraintLayout container = view.findViewById(R.id.singleButtonDialogContainer);
        container.setVisibility(View.GONE);

        View okButton = view.findViewById(R.id.singleButtonDialogButton);
        okButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                int containerTag = (int)container.getTag();

                if(containerTag == DIALOG_DISMISS){
                    container.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts hidden. Cancel always hides it. OK acts only for the DIALOG_TAG_DECLINE_TEST_MODE
     * tag: it cancels the pending test join, notifying the teacher, and then hides the dialog.
     */
    private void twoButtonDialogSetup(){
        final ConstraintLayout container = view.findViewById(R.id.twoButtonDialogContainer);
        container.setVisibility(View.GONE);

        View cancelButton = view.findViewById(R.id.twoButtonDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                container.setVisibility(View.GONE);
            }
        });

        View okButton = view.findViewById(R.id.twoButtonDialogOkButton);
        okButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                int containerTag = (int)container.getTag();

                if(containerTag == DIALOG_TAG_DECLINE_TEST_MODE){
                    handleCancelTestRequest(true);
                    container.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts hidden. It fills in the student's name and picks self-lock or test wording from
     * TEST_MODE. attemptTestJoinedSetup later rewrites the title and message with test wording
     * after a successful join.
     */
    private void emergencyExitDialogSetup(){
        final ConstraintLayout container = view.findViewById(R.id.emergencyExitDialogContainer);
        container.setVisibility(View.GONE);

        String firstName = settings.getString("usersName", "");
        String lastName = settings.getString("usersLastName", "");
        String fullName = firstName + " " + lastName;
        TextView studentName = view.findViewById(R.id.emergencyExitDialogStudentName);
        studentName.setText(fullName);

        if(settings.getInt("TEST_MODE", 0) == 1){
            TextView title = view.findViewById(R.id.emergencyExitDialogTitle);
            title.setText(R.string.emergency_exit_alert_dialog_title_self_lock);

            TextView message = view.findViewById(R.id.emergencyExitDialogMessage);
            message.setText(R.string.emergency_exit_alert_dialog_message_self_lock);
        }
        else{
            TextView title = view.findViewById(R.id.emergencyExitDialogTitle);
            title.setText(R.string.emergency_exit_alert_dialog_title);

            TextView message = view.findViewById(R.id.emergencyExitDialogMessage);
            message.setText(R.string.emergency_exit_alert_dialog_message);
        }

        View cancelButton = view.findViewById(R.id.emergencyExitDialogCancelButton);
        // Backing out clears the stop-test-invites flag that showEmergencyExitAlertDialog set.
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                container.setVisibility(View.GONE);
                PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);
            }
        });

        Button exitButton = view.findViewById(R.id.emergencyExitDialogExitTest);
        // The dialog is hidden before testEnded is called. testEnded posts its work to the main
        // looper, so the teardown runs after this click handler returns.
        exitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                container.setVisibility(View.GONE);
                testEnded(TestEndedReason.EMERGENCY_EXIT);

                PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(false);
            }
        });
    }

    /**
     * Starts hidden. Declining does not cancel straight away; it opens a confirmation dialog
     * tagged DIALOG_TAG_DECLINE_TEST_MODE, and that dialog's OK performs the cancel.
     */
    private void testInviteDialogSetup(){
        final ConstraintLayout container = view.findViewById(R.id.testInviteDialogContainer);
        container.setVisibility(View.GONE);

        View cancelButton = view.findViewById(R.id.testInviteDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showTwoButtonDialog(R.string.decline_test_session_popup_title, R.string.decline_test_session_popup_message, DIALOG_TAG_DECLINE_TEST_MODE);
            }
        });

        View joinTestButton = view.findViewById(R.id.testInviteDialogJoinButton);
        joinTestButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                startJoiningTest();
            }
        });
    }

    /**
     * Commits to the invite held in selfLockToTestClassId and selfLockToTestTeacherName, replaces
     * the invite dialog with the joining dialog, and starts the Pusher join and the socket
     * connection. The switch to test mode happens later in attemptTestJoinedSetup, once the three
     * connection events have arrived.
     */
    private void startJoiningTest(){
        isCommittedToTest = true;
        final ConstraintLayout container = view.findViewById(R.id.joiningTestDialogContainer);
        container.setVisibility(View.VISIBLE);

        ConstraintLayout testInviteContainer = view.findViewById(R.id.testInviteDialogContainer);
        testInviteContainer.setVisibility(View.GONE);

        TextView teacherNameTextView = view.findViewById(R.id.joiningTestDIalogTeacherName);
        teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, selfLockToTestTeacherName));

        PusherManager pusherManager = PusherManager.getInstance(this);
        // Without a PusherManager instance no Pusher join is attempted. The stored userId is
        // passed as is and may be null.
        if(pusherManager != null){
            String userId = settings.getString("userId", null);
            pusherManager.studentJoinedTest(this, selfLockToTestClassId, userId);
        }

        String userAccessToken = settings.getString("userAccessToken", null);
        // The socket connection is started only when an access token is stored. Without one,
        // nothing here starts the socket, so selfLockToTestSocketConnected stays false.
        if(userAccessToken != null){
            SocketIOManager.getInstance().setClassId(selfLockToTestClassId);
            SocketIOManager.getInstance().connect(userAccessToken);
        }
    }


    /**
     * Handles Pusher status events on the main thread. Subscribed and connected each set their own
     * flag and retry attemptTestJoinedSetup. Disconnected only updates the debug text and does not
     * clear either flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PusherConnectionStatusEvent pusherConnectionStatusEvent){
        // status 0: subscribed, 1: connected, 2: disconnected
        if(pusherConnectionStatusEvent.getStatus() == PusherConnectionStatusEvent.SUBSCRIBED_TO_CHANNEL){
            CCLogger.log_d("---M: Pusher subscribed arrived");

            UtilityFunctions utilityFunctions = UtilityFunctions.getInstance();
            utilityFunctions.setConnectingToServerDebugText(this, true, view.findViewById(R.id.joinTestDialogDebugText));

            selfLockToTestPusherSubscribed = true;
            attemptTestJoinedSetup();
        }
        else if(pusherConnectionStatusEvent.getStatus() == PusherConnectionStatusEvent.DISCONNECTED){
            CCLogger.log_e("---M: Pusher disconnected arrived");

            UtilityFunctions utilityFunctions = UtilityFunctions.getInstance();
            utilityFunctions.setConnectingToServerDebugText(this, false, view.findViewById(R.id.joinTestDialogDebugText));
        }
        else if(pusherConnectionStatusEvent.getStatus() == PusherConnectionStatusEvent.CONNECTED){
            CCLogger.log_d("---M: Pusher connected");

            UtilityFunctions utilityFunctions = UtilityFunctions.getInstance();
            utilityFunctions.setConnectingToServerDebugText(this, selfLockToTestPusherSubscribed, view.findViewById(R.id.joinTestDialogDebugText));
            selfLockToTestPusherConnected = true;
            attemptTestJoinedSetup();
        }
    }

    /**
     * Every socket status event refreshes the debug text using the Pusher-subscribed flag. A
     * connect sets the socket flag and retries attemptTestJoinedSetup; a disconnect only logs and
     * leaves the flag as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectionStatusEvent socketConnectionStatusEvent){
        UtilityFunctions utilityFunctions = UtilityFunctions.getInstance();
        utilityFunctions.setConnectingToServerDebugText(this, selfLockToTestPusherSubscribed, view.findViewById(R.id.joinTestDialogDebugText));

        if(socketConnectionStatusEvent.getIsConnected()){
            CCLogger.log_d("---M: Socket connected");
            selfLockToTestSocketConnected = true;
            attemptTestJoinedSetup();
        }
        else{
            CCLogger.log_e("---M: Socket disconnected");
        }
    }

    /**
     * Finishes the join once all three connection flags are set. An existing TEST_MODE 2 makes it
     * a no-op, so later reconnect events do not run it again, and so does a join that was
     * cancelled or never started.
     */
    private void attemptTestJoinedSetup(){
        int currentStatus = settings.getInt("TEST_MODE", 0);
        boolean joinedTestMode = currentStatus == 2;

        if(!isCommittedToTest || !selfLockToTestPusherConnected || !selfLockToTestPusherSubscribed || !selfLockToTestSocketConnected || joinedTestMode)
            return;

        // Clearing the commitment and writing TEST_MODE 2 before the rest of the work makes any
        // later connection event return at the guard above.
        isCommittedToTest = false;
        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.SCREEN_TAPPED));
        CCLogger.log_d("---M: Test joined");

        settings.edit().putInt("TEST_MODE", 2).apply();
        CCLogger.log_e("---G: SETTING CLASS ID TO: >" + selfLockToTestClassId + "< IN ATTEMPT TEST JOINED SETUP");
        // The class id must be saved before resetSelfLockToTestFields empties the field.
        // endTestSetup and the test-ended paths read it back from STUDENT_TEST_CLASS_ID.
        settings.edit().putString("STUDENT_TEST_CLASS_ID", selfLockToTestClassId).apply();
        resetSelfLockToTestFields();


        ConstraintLayout joiningTestContainer = view.findViewById(R.id.joiningTestDialogContainer);
        joiningTestContainer.setVisibility(View.GONE);

        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.CHANGE_STATUS_BAR_COLOR));
        // These are the same colour and calculator mode that createDrawOverCalculator uses for a
        // non-self-lock lockdown, so the overlay now looks as if the lockdown had started in test
        // mode.
        view.findViewById(R.id.topBarFragmentContainer).setBackgroundColor(getResources().getColor(R.color.colorStudentOnTest));
        CalculatorWebViewClass.getInstance().setCalculatorTestMode(true, false);


        // The emergency-exit texts were set for self lock when emergencyExitDialogSetup ran, so
        // they are switched to test wording here.
        TextView title = view.findViewById(R.id.emergencyExitDialogTitle);
        title.setText(R.string.emergency_exit_alert_dialog_title);

        TextView message = view.findViewById(R.id.emergencyExitDialogMessage);
        message.setText(R.string.emergency_exit_alert_dialog_message);
    }


    /**
     * State of the current invite and join. The class id is an empty string when there is none,
     * and the three flags are set by connection events. resetSelfLockToTestFields clears all five
     * together.
     */
    private String selfLockToTestClassId = "";
    private String selfLockToTestTeacherName = "";
    private boolean selfLockToTestPusherConnected = false;
    private boolean selfLockToTestPusherSubscribed = false;
    private boolean selfLockToTestSocketConnected = false;

    /**
     * Backs out of an invite or a join in progress. It clears the commitment, cancels the pending
     * join or reconnect web request, and makes the application skip one test-invite turn. It then
     * either reports the student leaving to the teacher or just drops the Pusher and socket
     * connections. Finally it hides both invite dialogs, clears the invite state and puts
     * TEST_MODE back to 1.
     */
    private void handleCancelTestRequest(boolean shouldNotifyTeacher){
        isCommittedToTest = false;
        WebClient.getInstance().cancelRequestWithTag(WebClient.JOIN_OR_RECONNECT_TAG);
        PelraNixApplication.pelraNixApplication.skipTestInviteForTurns(1);

        if(selfLockToTestClassId != null && shouldNotifyTeacher){
            WebClient.getInstance().studentLeftTest(this, selfLockToTestClassId);
        }
        else{
            UtilityFunctions utilityFunctions = UtilityFunctions.getInstance();
            utilityFunctions.disconnectPusherAndSocket(this);
        }

        final ConstraintLayout testInviteContainer = view.findViewById(R.id.testInviteDialogContainer);
        testInviteContainer.setVisibility(View.GONE);

        final ConstraintLayout joiningTestContainer = view.findViewById(R.id.joiningTestDialogContainer);
        joiningTestContainer.setVisibility(View.GONE);

        resetSelfLockToTestFields();
        settings.edit().putInt("TEST_MODE", 1).apply();
    }

    /**
     * Starts the joining dialog hidden. Its close button cancels the join and notifies the
     * teacher.
     */
    private void testJoinDialogSetup(){

        final ConstraintLayout container = view.findViewById(R.id.joiningTestDialogContainer);
        container.setVisibility(View.GONE);

        View cancelButton = view.findViewById(R.id.joiningTestDialogCloseButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                handleCancelTestRequest(true);
            }
        });
    }

    /**
     * Starts a lockdown. It records the start time, registers for EventBus events, prepares the
     * status bar and every dialog, puts the calculator into its container, and adds the overlay
     * window with the calculator in self-lock or test mode. The same inflated view is added each
     * time, so a call must be followed by endTestSetup before the next one; WindowManager rejects
     * adding a view that is already attached.
     */
    public void createDrawOverCalculator(){
        createDrawOverCalculatorInProgress = true;

        CCLogger.log_e("---P: createDrawOverCalculator called");

        final MyAccessibilityService service = this;

        Handler handler = new Handler(Looper.getMainLooper());
        // After 500 ms it posts SCREEN_TAPPED, hides the wake-up button so touches reach the
        // calculator, and clears the in-progress flag.
        handler.postDelayed(new Runnable(){

            @Override
            public void run(){
                EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.SCREEN_TAPPED));
                CCLogger.log_e("---WAKE_UP: CREATE DRAW OVER CALCULATOR");
                service.setFakeLockButtonVisibility(View.GONE, "DEBUG: SHOULD BE GONE INS");
                createDrawOverCalculatorInProgress = false;
            }
        }, 500);

        resetSelfLockToTestFields();
        // remember when the lockdown started
        testStartTime = Calendar.getInstance().getTime();
        leftTestDueToPinMode = false;

        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when an earlier lockdown left it registered.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Set before the dialog setups, so touches and events that arrive from here on already see
        // the lockdown.
        isInLockdown = true;
        topBarSetup();
        joinedTestModeDialogSetup();
        selfLockDialogSetup();
        twoButtonDialogSetup();
        singleButtonDialogSetup();
        emergencyExitDialogSetup();
        testInviteDialogSetup();
        testJoinDialogSetup();

        CalculatorWebViewClass.getInstance().addCalculatorToLayout(calculatorContainer);
        // Self lock (TEST_MODE 1) uses calculator mode false,true, and every other mode uses
        // true,false, which matches what attemptTestJoinedSetup applies after a join.
        if(settings.getInt("TEST_MODE", 0) == 1){
            CalculatorWebViewClass.getInstance().setCalculatorTestMode(false, true);
        }
        else{
            CalculatorWebViewClass.getInstance().setCalculatorTestMode(true, false);
        }

        int topPadding = calculateTopPadding();
        int realScreenHeight = getRealScreenHeight();

        // API 22 and up use an accessibility overlay, which needs no extra permission for an
        // accessibility service. Older versions fall back to TYPE_SYSTEM_ERROR.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        view.setPadding(0, topPadding, 0, 0);
        // The window is full width and as tall as the real screen, not focusable, and marked
        // FLAG_SECURE, which blocks screenshots and screen recording of its contents.
        // FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_NO_LIMITS let it extend over the system bar areas.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, realScreenHeight, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_SECURE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
        windowManager.addView(view, layoutParams);

    }

    /**
     * Posts to the main looper so any thread can call it. The tag stored on the container decides
     * later what the OK button does.
     */
    public void showSingleButtonDialog(final int titleId, final int messageId, final int dialogTag){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run(){
                TextView title = view.findViewById(R.id.singleButtonDialogTitle);
                title.setText(titleId);

                TextView message = view.findViewById(R.id.singleButtonDialogMessage);
                message.setText(messageId);

                view.findViewById(R.id.singleButtonDialogContainer).setTag(dialogTag);
                view.findViewById(R.id.singleButtonDialogContainer).setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Same pattern as showSingleButtonDialog, but for the two-button dialog. Its tag is read by
     * that dialog's OK button.
     */
    public void showTwoButtonDialog(final int titleId, final int messageId, final int dialogTag){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run(){
                TextView title = view.findViewById(R.id.twoButtonDialogTitle);
                title.setText(titleId);

                TextView message = view.findViewById(R.id.twoButtonDialogMessage);
                message.setText(messageId);

                view.findViewById(R.id.twoButtonDialogContainer).setTag(dialogTag);
                view.findViewById(R.id.twoButtonDialogContainer).setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Raises the overlay above a window that has just appeared. A plain white window with the same
     * layout params covers the screen first. After 100 ms the overlay is removed and added again,
     * which puts it on top, and then the white cover is removed. new Handler() binds to the
     * calling thread's looper; onAccessibilityEvent runs on the main thread.
     */
    private void redrawCalculator(){
        if(view != null && calculatorContainer != null){
            // create mock activity
            final ConstraintLayout mockActivity = new ConstraintLayout(this);
            mockActivity.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            windowManager.addView(mockActivity, layoutParams);

            // wait so PelraNix can come to front
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    try{
                        // remove the actual PelraNix view
                        windowManager.removeView(view);
                        // toss it in front again
                        windowManager.addView(view, layoutParams);

                        // remove the mock activity
                        windowManager.removeView(mockActivity);
                    }
                    catch(IllegalArgumentException ex){
                        // A view that is already detached, for example because the lockdown ended
                        // during the 100 ms wait, makes WindowManager throw
                        // IllegalArgumentException, which is only logged here.
                        CCLogger.log_e("Error when redrawing calculator. " + ex.getLocalizedMessage());
                    }
                }
            }, 100);
        }
    }

    /**
     * Ends the lockdown on the main thread. It hides the status bar, resets the calculator mode,
     * and posts one TEST_ENDED event that carries testStartTime and the mapped reason. It also
     * drops the Pusher and socket connections or reports the student leaving, depending on the
     * reason, and finally runs endTestSetup. TEST_MODE is read inside the posted runnable, so a
     * value written just before the call decides the reason.
     */
    public void testEnded(final TestEndedReason initialReason){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run(){
                view.findViewById(R.id.topBarFragmentContainer).setVisibility(View.GONE);
                CalculatorWebViewClass.getInstance().setCalculatorTestMode(false, false);

                // in self lock mode (test mode = 1) always report EXITED_SELF_LOCK
                int currentStatus = settings.getInt("TEST_MODE", 0);
                boolean exitedSelfLockMode = currentStatus == 1;
                TestEndedReason reason = initialReason;
                // While self-locked every reason is reported as EXITED_SELF_LOCK. For example, a
                // pin-mode exit with TEST_MODE 1 posts EXITED_SELF_LOCK and never reaches the
                // PIN_MODE_DISABLED branch.
                if(exitedSelfLockMode){
                    reason = TestEndedReason.EXITED_SELF_LOCK;
                }

                switch(reason){
                    case EXITED_SELF_LOCK:
                        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED, testStartTime, MyAccessibilityServiceEvent.TestEndedReason.EXITED_SELF_LOCK));
                        break;
                    case KICKED_OUT:
                        UtilityFunctions utilityFunctions = UtilityFunctions.getInstance();
                        utilityFunctions.disconnectPusherAndSocket(MyAccessibilityService.this);
                        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED, testStartTime, MyAccessibilityServiceEvent.TestEndedReason.TEACKER_KICKED));
                        break;
                    case TEST_ENDED:
                        utilityFunctions = UtilityFunctions.getInstance();
                        utilityFunctions.disconnectPusherAndSocket(MyAccessibilityService.this);
                        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED, testStartTime, MyAccessibilityServiceEvent.TestEndedReason.TEST_ENDED));
                        break;
                    case EMERGENCY_EXIT:
                        WebClient.getInstance().studentLeftTest(MyAccessibilityService.this, settings.getString("STUDENT_TEST_CLASS_ID", ""));
                        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED, testStartTime, MyAccessibilityServiceEvent.TestEndedReason.EMERGENCY_EXITED));
                        break;
                    case PIN_MODE_DISABLED:
                        leftTestDueToPinMode = true;

                        WebClient.getInstance().studentLeftTest(MyAccessibilityService.this, settings.getString("STUDENT_TEST_CLASS_ID", ""));
                        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED, testStartTime, MyAccessibilityServiceEvent.TestEndedReason.PIN_MODE_EXITED));
                        break;
                    case INVALID_ACCESS_TOKEN:
                        // The teacher is told the student left only if a test had actually been
                        // joined (TEST_MODE 2).
                        if(settings.getInt("TEST_MODE", 0) == 2){
                            WebClient.getInstance().studentLeftTest(MyAccessibilityService.this, settings.getString("STUDENT_TEST_CLASS_ID", ""));
                        }

                        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.TEST_ENDED, testStartTime, MyAccessibilityServiceEvent.TestEndedReason.INVALID_ACCESS_TOKEN));
                        break;
                    default:
                        break;
                }

                endTestSetup();
            }
        });
    }

    /**
     * This same visibility decides whether the overlay's root layer consumes touches.
     */
    public int getWakeUpScreenButtonVisibility(){
        return wakeUpScreenButton.getVisibility();
    }

    /**
     * True if any of the seven dialog containers is visible. The debug window is not counted.
     */
    public boolean isShowingPopUp(){
        ConstraintLayout joinedTestModeDialogContainer = view.findViewById(R.id.joinedTestModeDialogContainer);
        ConstraintLayout twoButtonDialogContainer = view.findViewById(R.id.twoButtonDialogContainer);
        ConstraintLayout singleButtonDialogContainer = view.findViewById(R.id.singleButtonDialogContainer);
        ConstraintLayout selfLockDialogContainer = view.findViewById(R.id.selfLockDialogContainer);
        ConstraintLayout emergencyExitDialogContainer = view.findViewById(R.id.emergencyExitDialogContainer);
        ConstraintLayout testInviteDialogContainer = view.findViewById(R.id.testInviteDialogContainer);
        ConstraintLayout joiningTestDialogContainer = view.findViewById(R.id.joiningTestDialogContainer);

        return joinedTestModeDialogContainer.getVisibility() == View.VISIBLE ||
                twoButtonDialogContainer.getVisibility() == View.VISIBLE ||
                singleButtonDialogContainer.getVisibility() == View.VISIBLE ||
                selfLockDialogContainer.getVisibility() == View.VISIBLE ||
                emergencyExitDialogContainer.getVisibility() == View.VISIBLE ||
                testInviteDialogContainer.getVisibility() == View.VISIBLE ||
                joiningTestDialogContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * A visible wake-up button makes the overlay swallow touches, and a gone button lets them
     * reach the calculator. The button's text is cleared on every call.
     */
    public void setFakeLockButtonVisibility(int newVisibility, String logText){
        wakeUpScreenButton.setVisibility(newVisibility);
        wakeUpScreenButton.setText("");
    }

    /**
     * Blocks test invites while the dialog is open, labels the exit button for a test (TEST_MODE
     * 2) or for self lock, and shows the start time, the current time and the whole minutes
     * elapsed. Unlike the show*Dialog methods it does not post to the main looper, so it runs on
     * the caller's thread.
     */
    public void showEmergencyExitAlertDialog(){
        PelraNixApplication.pelraNixApplication.setShouldStopTestInvites(true);

        view.findViewById(R.id.emergencyExitDialogContainer).setVisibility(View.VISIBLE);

        if(settings.getInt("TEST_MODE", 0) == 2){
            Button emergencyExitButton = view.findViewById(R.id.emergencyExitDialogExitTest);
            emergencyExitButton.setText(R.string.emergency_exit_alert_dialog_exit_button);
        }
        else{
            Button emergencyExitButton = view.findViewById(R.id.emergencyExitDialogExitTest);
            emergencyExitButton.setText(R.string.emergency_exit_alert_dialog_exit_self_lock);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy - h:mm a", Locale.US);
        String testStartedCurrentDate = sdf.format(testStartTime);
        String testEndedCurrentDate = sdf.format(Calendar.getInstance().getTime());

        long timePassedInMilliseconds = System.currentTimeMillis() - testStartTime.getTime();
        // Integer division drops partial minutes; for example, 150000 ms gives 150 s and then 2
        // minutes.
        long minutesPassed = timePassedInMilliseconds / 1000 / 60;

        TextView startedTextView = view.findViewById(R.id.testStartedTimeAndDate);
        startedTextView.setText(testStartedCurrentDate);
        TextView endedTextView = view.findViewById(R.id.testEndedTimeAndDate);
        endedTextView.setText(testEndedCurrentDate);
        TextView minutesPassedTextView = view.findViewById(R.id.emergencyExitDialogPassedTimeText);

        minutesPassedTextView.setText(getResources().getString(R.string.emergency_exit_alert_dialog_minutes_in_test, String.valueOf(minutesPassed)));

    }

    /**
     * Updates the debug window's text and background colour without changing its visibility.
     */
    public void updateDebugWindowColorAndText(String message, int newColor){
        TextView debugTextView = view.findViewById(R.id.debug_text);
        debugTextView.setText(message);

        View debugWindow = view.findViewById(R.id.debug_window);
        debugWindow.setBackgroundColor(newColor);
    }

    /**
     * Unbinding and destroying both call tearDownService, so the teardown can run twice. On the
     * second run isInLockdown is already false, so CalculatorActivity is not launched again, and
     * the failed removeView is caught.
     */
    @Override
    public boolean onUnbind(Intent intent){
        CCLogger.log_d("MyAccessibilityService onUnbind called");
        tearDownService();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy(){
        CCLogger.log_d("MyAccessibilityService onDestroy called");
        tearDownService();
        super.onDestroy();
    }

    private void tearDownService(){
        isAccessibilityConnected = false;

        endTestSetup();
    }

    /**
     * Stops everything a lockdown started: it unregisters from EventBus, stops the lockdown-mode
     * listener, cancels the three timers and the signal listener, and removes the overlay window.
     * If a lockdown was active, it also clears the saved class id and brings CalculatorActivity to
     * the front unless that activity is already active.
     */
    private void endTestSetup(){
        EventBus.getDefault().unregister(this);
        ((PelraNixApplication)getApplicationContext()).stopListeningToLockdownModeChange();

        // removing the overlay view may fail, so it is wrapped in its own try/catch block
        try{
            if(view != null){

                if(calculatorContainer != null){
                    calculatorContainer.removeAllViews();
                }

                // The timers and the phone listener are stopped before removeView, so they are
                // already cancelled even when removeView throws.
                if(checkBatteryChangeTimer != null){
                    checkBatteryChangeTimer.cancel();
                    checkBatteryChangeTimer = null;
                }
                if(telephonyManager != null){
                    telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
                    telephonyManager = null;
                }
                if(checkNetworkLevelTimer != null){
                    checkNetworkLevelTimer.cancel();
                    checkNetworkLevelTimer = null;
                }
                if(updateTimeTimer != null){
                    updateTimeTimer.cancel();
                    updateTimeTimer = null;
                }

                // WindowManager throws IllegalArgumentException when the view is not attached, for
                // example on a second teardown or when no lockdown was started. That case is
                // logged by the catch below.
                windowManager.removeView(view);
            }
        }
        catch(IllegalArgumentException e){
            CCLogger.log_e("Error when trying to end test from MyAccessibilityService" + '\n' + e.getLocalizedMessage());
        }

        if(isInLockdown){
            isInLockdown = false;

            settings.edit().putString("STUDENT_TEST_CLASS_ID", "").apply();

            if(!CalculatorActivity.isActive){
                Intent intent = new Intent(MyAccessibilityService.this, CalculatorActivity.class);
                // A service is not an activity context, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }


    }

    /**
     * True while either the invite dialog or the joining dialog is on screen.
     */
    public boolean isTestInviteShowing(){
        ConstraintLayout testInviteDialog = view.findViewById(R.id.testInviteDialogContainer);
        ConstraintLayout joiningTestDialog = view.findViewById(R.id.joiningTestDialogContainer);

        return testInviteDialog.getVisibility() == View.VISIBLE || joiningTestDialog.getVisibility() == View.VISIBLE;
    }

    /**
     * Reacts only to pin mode being turned off during a lockdown. It stops the lockdown-mode
     * listener and ends the lockdown; the reason is reported as EXITED_SELF_LOCK when TEST_MODE is
     * 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PinModeStatusEvent pinModeStatusEvent){
        if(!pinModeStatusEvent.getPinModeStatus()){
            if(isInLockdown){
                ((PelraNixApplication)getApplicationContext()).stopListeningToLockdownModeChange();
                testEnded(TestEndedReason.PIN_MODE_DISABLED);
            }
        }
    }


    /**
     * An invalid access token ends the lockdown in every mode. Otherwise, in a joined test,
     * TEST_MODE is reset to 0 and, if locked down, the lockdown ends as kicked out or as test
     * ended. In self lock, the event matters only while an invite or join is on screen: that
     * invite is dropped without notifying the teacher and a dismissable notice is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TestEndedEvent testEndedEvent){
        if(testEndedEvent.getReason() == TestEndedEvent.INVALID_ACCESS_TOKEN){
            testEnded(TestEndedReason.INVALID_ACCESS_TOKEN);
            return;
        }

        if(settings.getInt("TEST_MODE", 0) == 2){
            CCLogger.log_e("---G: TEST ENDED ARRIVED AND WE ARE IN TEST MODE");
            // Writing 0 before calling testEnded means its self-lock check, which looks for 1,
            // cannot replace KICKED_OUT or TEST_ENDED.
            settings.edit().putInt("TEST_MODE", 0).apply();
            try{

                if(isInLockdown){
                    if(testEndedEvent.getReason() == TestEndedEvent.TEST_KICKED_OUT){
                        testEnded(TestEndedReason.KICKED_OUT);
                    }
                    else{
                        testEnded(TestEndedReason.TEST_ENDED);
                    }
                }
            }
            catch(IllegalStateException e){
                CCLogger.log_e("Could not show test ended dialog" + e.fillInStackTrace());
            }
        }
        else if(settings.getInt("TEST_MODE", 0) == 1){
            CCLogger.log_e("---G: TEST ENDED ARRIVED AND WE ARE IN SELF LOCK");

            ConstraintLayout testInviteDialog = view.findViewById(R.id.testInviteDialogContainer);
            ConstraintLayout joiningDialog = view.findViewById(R.id.joiningTestDialogContainer);

            if(testInviteDialog.getVisibility() == View.VISIBLE || joiningDialog.getVisibility() == View.VISIBLE){
                handleCancelTestRequest(false);

                showSingleButtonDialog(R.string.notification_test_ended_title, R.string.notification_test_ended_message, DIALOG_DISMISS);
            }

        }
    }

    /**
     * Shows a test invite. If an invite is already visible, one for the same class is ignored. One
     * for a different class first cancels the old one without notifying the teacher, then takes
     * its place. With no invite visible, the new teacher and class are stored and shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TestInvitationEvent testInvitationEvent){


        ConstraintLayout testInviteDialog = view.findViewById(R.id.testInviteDialogContainer);
        if(testInviteDialog.getVisibility() == View.VISIBLE){

            // an invite for the same class that is already shown is ignored
            if(!selfLockToTestClassId.equals(testInvitationEvent.getClassId())){
                handleCancelTestRequest(false);
                selfLockToTestTeacherName = testInvitationEvent.getTeacherName();
                selfLockToTestClassId = testInvitationEvent.getClassId();

                showTestInvite();
            }
        }
        else{

            selfLockToTestTeacherName = testInvitationEvent.getTeacherName();
            selfLockToTestClassId = testInvitationEvent.getClassId();

            showTestInvite();
        }

    }

    /**
     * Fills in the teacher's name, shows the invite dialog and posts SCREEN_TAPPED.
     */
    private void showTestInvite(){
        TextView teacherNameTextView = view.findViewById(R.id.testInviteDialogTeacherName);
        teacherNameTextView.setText(getApplicationContext().getString(R.string.join_class_title, selfLockToTestTeacherName));

        view.findViewById(R.id.testInviteDialogContainer).setVisibility(View.VISIBLE);

        EventBus.getDefault().post(new MyAccessibilityServiceEvent(MyAccessibilityServiceEvent.MyAccessibilityServiceEventType.SCREEN_TAPPED));
    }


    private void resetSelfLockToTestFields(){
        selfLockToTestClassId = "";
        selfLockToTestTeacherName = "";
        selfLockToTestPusherConnected = false;
        selfLockToTestPusherSubscribed = false;
        selfLockToTestSocketConnected = false;
    }

    /**
     * getBatteryStatus encodes charging as the percentage plus 101. For example, 80% while
     * charging gives 181, which shows as "80% " with a trailing space and the charging icon.
     * Without charging, 60 shows "60%" and matches the almost-full band (51 to 75).
     */
    private void updateBatteryIcon(){
        int batteryPercent = getBatteryStatus();

        String batteryPercentString = "";
        if(batteryPercent >= 101){
            batteryPercentString =  (batteryPercent - 101) + "% ";
        }
        else{
            batteryPercentString =  (batteryPercent) + "%";
        }
        textViewBattery.setText(batteryPercentString);


        if(batteryPercent >= 101){
            imageViewBatteryIcon.setImageResource(R.drawable.charging_battery);
        }
        else{

            if(isBetween(batteryPercent, LOWER_FULL_BATTERY_LEVEL, UPPER_FULL_BATTERY_LEVEL)){
                imageViewBatteryIcon.setImageResource(R.drawable.full_battery);
            }
            else if(isBetween(batteryPercent, LOWER_ALMOST_FULL_BATTERY_LEVEL, UPPER_ALMOST_FULL_BATTERY_LEVEL)){
                imageViewBatteryIcon.setImageResource(R.drawable.battery_almost_full);
            }
            else if(isBetween(batteryPercent, LOWER_HALF_BATTERY_LEVEL, UPPER_HALF_BATTERY_LEVEL)){
                imageViewBatteryIcon.setImageResource(R.drawable.half_battery);
            }
            else if(isBetween(batteryPercent, LOWER_LOW_BATTERY_LEVEL, UPPER_LOW_BATTERY_LEVEL)){
                imageViewBatteryIcon.setImageResource(R.drawable.low_battery);
            }
            else{
                imageViewBatteryIcon.setImageResource(R.drawable.empty_battery);
            }
        }
    }

    /**
     * Reads the charge percentage from BatteryManager and adds 101 when the status is charging or
     * full, so one int carries both facts. registerReceiver with a null receiver only returns the
     * last sticky ACTION_BATTERY_CHANGED intent and registers nothing. Without a BatteryManager
     * the result is 0.
     */
    private int getBatteryStatus() {

        int batteryLevel = 0;
        BatteryManager mBatteryManager = (BatteryManager) this.getSystemService(BATTERY_SERVICE);
        if(mBatteryManager!=null){
            batteryLevel = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                    batteryLevel += 101; // add 101 here in order to know its charging.
                }
            }
        }
        return batteryLevel;
    }

    /**
     * Both limits are inclusive.
     */
    private static boolean isBetween(int value, int lowerLimit, int upperLimit) {
        return lowerLimit <= value && value <= upperLimit;
    }

    /**
     * With no internet connection the no-connection icon wins whatever the signal value. Otherwise
     * the value is matched against the dBm bands; for example, ASU 20 gives -73 dBm, which is
     * below the weak band's -70 and shows the very weak icon.
     */
    private void updateMobileDataIcon(int signalValue){
        if(!UtilityFunctions.getInstance().isConnectedToInternet(this)){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.ic_no_connection);
        }
        else if(isBetween(signalValue, LOWER_STRONG_SIGNAL_DBM, UPPER_STRONG_SIGNAL_DBM)){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.mobile_data_strong);
        }
        else if(isBetween(signalValue, LOWER_MEDIUM_SIGNAL_DBM, UPPER_MEDIUM_SIGNAL_DBM)){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.mobile_data_medium);
        }
        else if(isBetween(signalValue, LOWER_WEAK_SIGNAL_DBM, UPPER_WEAK_SIGNAL_DBM)){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.mobile_data_weak);
        }
        else{
            imageViewSignalStrengthIcon.setImageResource(R.drawable.mobile_data_very_weak);
        }
    }

    /**
     * Maps a wifi level of 3, 2 or 1 to the strong, medium or weak icon. Level 0 falls through to
     * the else branch and also shows the weak icon.
     */
    private void updateWifiStrengthIcon(int value){
        if(value == WifiStrengths.WIFI_LEVEL_STRONG.getValue()){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.wifi_strong);
        }
        else if(value == WifiStrengths.WIFI_LEVEL_MEDIUM.getValue()){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.wifi_medium);
        }
        else if(value == WifiStrengths.WIFI_LEVEL_WEAK.getValue()){
            imageViewSignalStrengthIcon.setImageResource(R.drawable.wifi_weak);
        }
        else{
            imageViewSignalStrengthIcon.setImageResource(R.drawable.wifi_weak);
        }
    }

    /**
     * Returns -1 when the wifi network is not connected or a system service is unavailable.
     * Otherwise it returns the RSSI scaled by calculateSignalLevel into four levels, 0 to 3. A
     * NullPointerException while reading the connection info is logged, and -1 is returned.
     */
    private int getWifiLevel(){
        int levelToReturn = -1;

        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null)
                return -1;


            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null && networkInfo.isConnected()){
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager == null)
                    return -1;


                int rssi = wifiManager.getConnectionInfo().getRssi();


                levelToReturn = WifiManager.calculateSignalLevel(rssi, 4);
            }
        }
        catch(NullPointerException e){
            CCLogger.log_e("Error when trying to get the wifi level" + '\n' + e.toString());
        }

        return levelToReturn;
    }

    // WiFi STATIC VARIABLES
    private enum WifiStrengths{
        WIFI_LEVEL_WEAK(1),
        WIFI_LEVEL_MEDIUM(2),
        WIFI_LEVEL_STRONG(3);

        private final int value;

        WifiStrengths(int val){
            value = val;
        }

        public int getValue(){
            return value;
        }
    }


    public static Boolean getIsAccessibilityConnected(){
        return isAccessibilityConnected;
    }
}
