package com.pelranix.pelranix.utilities;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelranix.pelranix.CalculatorWebInterface;
import com.pelranix.pelranix.models.CalcControl;

import java.io.Serializable;

/**
 * @class CalculatorWebViewClass
 * @abstract Singleton class so we can have only one instance of a WebView during the application's run time. This class also handles the various Javascript interface calls made into the native API
 * */
@SuppressLint("ClickableViewAccessibility")
public class CalculatorWebViewClass implements Serializable, CalculatorWebInterface.CalculatorWebInterfaceListener{

    //Interface to listen for notifications from native API
    public interface  CalculatorWebViewClassListener{
        void JSOpenDrawer();
        void JSUpdateBrightness(float newBrightness);
        void JSCalculatorIsAlive();
        void JSCalculatorVibrate();
        void JSHideHintArrows();
        void JSCalculatorVersionUpdate(String newVersion);
        void JSCalculatorTouched();
        void JSNavigateToStatsTutorial();
        void JSExitTest();

        void updateSharedCalculator(String key, String title, String description, String customUrlId, String metadata, String shareVersion);
        void createSharedCalculator(String calculatorData, String shareVersion);
    }

    //Exit early flag
    private boolean finishedLoadingJS = false;

    //Singleton declarations
    private static volatile CalculatorWebViewClass sSoleInstance;

    //Context
    private Context applicationContext;


    //JavaScript WebView
    private WebView calculatorWebView;

    //Current calculator Version
    private String calculatorVersion = "loading...";

    private CalculatorWebViewClassListener calculatorWebViewClassListener;

    private boolean isListeningToCalculatorTouches = false;

    private SharedPreferences sharedPreferences;

    /**
     * Constructor
     * @abstract Constructor for the singleton pattern
     */
    private CalculatorWebViewClass() {
        //Prevent from a reflection making a sSoleInstance
        if (sSoleInstance != null) {
            // Guards against a second instance created through reflection once the singleton
            // exists; the first construction always passes.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * getInstance
     * @abstract Gets the singleton instance for this class
     * @return instance of this class
     */
    public static CalculatorWebViewClass getInstance() {
        //Prevent from a thread synchronization making a sSoleInstance
        if (sSoleInstance == null) {
            // This is double-checked locking: the lock is taken only while no instance exists, and
            // the volatile field ensures other threads see a fully built instance.
            synchronized (CalculatorWebViewClass.class) {
                if (sSoleInstance == null) sSoleInstance = new CalculatorWebViewClass();
            }
        }

        return sSoleInstance;
    }

    /**
     * setApplicationContext
     * @abstract Method required to initialize the application context that we are using ONLY ONCE per life cycle of the application
     * @param context context to use as application context
     */
    public void setApplicationContext(Context context) throws Exception{

        // Only an Application context is accepted, because this singleton outlives any Activity
        // and would keep an Activity context alive.
        if(!(context instanceof Application)){
            throw new Exception("Error: This method only accepts Application context (i.e. Try passing getApplicationContext())");
        }

        // The context and WebView are set up once per process; a second call throws instead of
        // creating another WebView.
        if(applicationContext != null){
            throw new Exception("Error: ApplicationContext was already set!");
        }


        // This must be set before initializeWebView, which builds the WebView from
        // applicationContext.
        applicationContext = context.getApplicationContext();

        //Initialize webView
        initializeWebView();

        // inputCreated reads this field, so JS input callbacks depend on this call having
        // completed.
        sharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
    }



    /**
     * getUserAgentString
     * @abstract Method that retrieves the JavaScript's web view's user agent string
     * @return user agent string
     */
    public String getUserAgentString(){
        return calculatorWebView.getSettings().getUserAgentString();
    }


    /**
     * addCalculatorToLayout
     * @abstract Method that adds the calculator's webView to the Layout of our choice, must be done only when needed as it will override the previous web view's layout
     * @param constraintLayout layout to add the webView to
     */
    public void addCalculatorToLayout(ConstraintLayout constraintLayout){
        // A View may have only one parent, and addView throws if the WebView is still attached to
        // a previous layout.
        if(calculatorWebView.getParent() != null){
            ((ViewGroup) calculatorWebView.getParent()).removeView(calculatorWebView);
        }


        // Index 0 draws the WebView beneath the layout's other children, so those stay visible on
        // top.
        constraintLayout.addView(calculatorWebView, 0);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        calculatorWebView.setLayoutParams(params);
    }


    /**
     * resetCalculator
     * @abstract This method resets the calculator to it's default state
     */
    public void resetCalculator(){

        //Unload calculator
        finishedLoadingJS = false;
        // The old WebView is destroyed and a fresh one loads the page again. Holders of the old
        // reference from getCalculatorWebView now hold a destroyed view.
        if(calculatorWebView != null){
            calculatorWebView.reload();
            calculatorWebView.stopLoading();
            calculatorWebView.destroy();
            calculatorWebView = null;
            initializeWebView();
        }

        CCLogger.log_d("---CRASH N: CALCULATOR RESET");

        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }


    /**
     * initializeWebView
     * @abstract WebView's Initializer
     */
    private void initializeWebView(){

        //Create WebView
        calculatorWebView = new WebView(applicationContext);

        //Disable long clicks
        calculatorWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long click, so the WebView's default long-press
                // handling never runs.
                return true;
            }
        });


        //Disable long clicks and click functions
        calculatorWebView.setLongClickable(false);
        calculatorWebView.setOnClickListener(null);

        // This is cleared so that onProgressChanged runs its one-time setup again for this
        // WebView.
        finishedLoadingJS = false;

        //Set web view client and listener to when the URL Page finishes loading we grab the calculator's version and set the state as not testing
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

                // Every freshly loaded page starts outside test mode, with no buttons disabled.
                setCalculatorTestMode(false, false);
                enableAllCalculatorFunctions();
                calculatorWebView.evaluateJavascript("nativeCalls.startListeningToCalculatorIsAlive()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });


                //Obtain calculator version from web
                calculatorWebView.evaluateJavascript("nativeCalls.getVersion()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        CCLogger.log_d("Calculator version: " + s);
                        //Cleanup string
                        calculatorVersion = s.replaceAll("\"", "");
                        if (calculatorWebViewClassListener != null){
                            calculatorWebViewClassListener.JSCalculatorVersionUpdate(calculatorVersion);
                        }
                    }
                });


                // Swapping in a plain client means this onPageFinished runs only for the first
                // page load of this WebView.
                calculatorWebView.setWebViewClient(new WebViewClient());
            }
        };

        //Set up WebView to listen, interpret and run Javascript calls
        calculatorWebView.setWebViewClient(webViewClient);
        calculatorWebView.loadUrl("file:///android_asset/index.html");
        CalculatorWebInterface calculatorWebInterface = new CalculatorWebInterface(this);
        // The page calls native code through this exact name, so renaming it breaks every
        // JS-to-native call.
        calculatorWebView.addJavascriptInterface(calculatorWebInterface, "CalculatorWebInterface");
        WebSettings webSettings = calculatorWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //Set to listen to touch listeners to hide arrows
        calculatorWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled, so each gesture triggers these callbacks once
                // rather than on every move event.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if (calculatorWebViewClassListener != null){
                        calculatorWebViewClassListener.JSHideHintArrows();
                    }

                    // JSCalculatorTouched fires only while setListeningToCalculatorTouches(true)
                    // is in effect; hint arrows are hidden regardless.
                    if (calculatorWebViewClassListener != null && isListeningToCalculatorTouches){
                        calculatorWebViewClassListener.JSCalculatorTouched();
                    }
                }
                // Returning false leaves the touch unconsumed, so the WebView still receives it.
                return false;
            }
        });

        calculatorWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                CCLogger.log_e("---JS: PROGRESS CHANGED TO: " + progress);
                //Check progress to show and hide popup
                if(progress == 100 && !(finishedLoadingJS)){
                    finishedLoadingJS = true;


                    calculatorWebView.evaluateJavascript("nativeCalls.startListeningToCalculatorIsAlive()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });


                    setProfilePicture();

                    SharedPreferences prefs = applicationContext.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                    // If no brightness was ever stored, 1.0 is used.
                    float storedBrightness = prefs.getFloat("screenBrightness", 1.0f);
                    changeBrightnessSliderValue(storedBrightness);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                CCLogger.log_e("---JS: " + cm.message());
                // Returning true marks the console message as handled after it is logged.
                return true;
            }
        });
    }


    /**
     * enableAllCalculatorFunctions
     * @abstract Method to enable all Javascript buttons to it's default enabled state
     */
    public void enableAllCalculatorFunctions(){
        if (calculatorWebView != null) {
            // Formatting an empty list yields nativeCalls.disableButtons([]), so nothing is
            // disabled.
            String javascriptCall = String.format("nativeCalls.disableButtons([%s])","");

            calculatorWebView.evaluateJavascript(javascriptCall, null);
        }else {
            CCLogger.log_w("WebView is null, can't enable all functions");
        }
    }

    /**
     * setDisabledFunctions
     * @abstract Method that changes buttons to the required disabled/enabled state
     */
    public void setDisabledFunctions(CalcControl calculatorSettings){

        if (calculatorWebView != null) {
            StringBuilder disabledFunctionsString = new StringBuilder();

            for(String disabledFunction : calculatorSettings.getDisabledFunctions()){
                // Each name is escaped and single-quoted. For example ["sin","cos"] becomes
                // 'sin','cos' once the trailing comma is removed. An empty list yields [], which
                // enables everything.
                String disabledFunctionQuotes = String.format("'%s',",escapeJsString(disabledFunction));
                disabledFunctionsString.append(disabledFunctionQuotes);
            }

            if (disabledFunctionsString.toString().endsWith(",")){
                // Delete trailing comma
                disabledFunctionsString.deleteCharAt(disabledFunctionsString.length()-1);
            }

            String javascriptCall = String.format("nativeCalls.disableButtons([%s])",disabledFunctionsString.toString());

            calculatorWebView.evaluateJavascript(javascriptCall, null);
        }else {
            CCLogger.log_w("WebView is null, can't disable functions");
        }
    }

    /**
     * setCalculatorTestMode
     * @abstract Changes the state of the calculator
     * @param testMode state of test (if true the user is in test mode)
     * @param selfLockedOutFromTest state of self locking (makes the user unable to exit the testMode once they're inside)
     */
    public void setCalculatorTestMode(boolean testMode, boolean selfLockedOutFromTest){

        String javascriptCall = "";
        // Precedence is self-lock, then test mode, then exit. Self-lock wins even when testMode is
        // false.
        if(selfLockedOutFromTest){
            javascriptCall = "nativeCalls.setSelfLock()";
        }else if(testMode){
            javascriptCall = "nativeCalls.setTestMode()";
        }else{
            javascriptCall = "nativeCalls.exitTestMode()";
        }

        if(calculatorWebView != null){
            calculatorWebView.evaluateJavascript(javascriptCall, null);
        }else{
            CCLogger.log_w("WebView is null, can't change toolbar color");
        }
    }

    /**
     * changeBrightnessSliderValue
     * @abstract Changes the brightness value of the slider
     * @param brightness new brightness value
     */
    public void changeBrightnessSliderValue(float brightness){
        if(calculatorWebView != null){
            // The float is sent as a quoted string; for example 0.5f produces
            // setBrightness('0.5').
            String javascriptCall = String.format("nativeCalls.setBrightness('%s')", String.valueOf(brightness));
            calculatorWebView.evaluateJavascript(javascriptCall, null);
        }else{
            CCLogger.log_w("WebView is null, can't change toolbar color");
        }
    }

    /**
     * setCalculatorState
     * @abstract sets the state of the calculator
     * @param calculatorData new calculator state
     * @param shareCalcMetaData shared calculator metadata
     */
    public void setCalculatorState(String calculatorData, String shareCalcMetaData){
        if(calculatorWebView != null){

            // Until the page has loaded, this retries every 1000 ms with no limit. The retries
            // stop only once loading finishes or the WebView becomes null.
            if(finishedLoadingJS){
                // A null argument reaches JS as the text 'null', because escapeJsString returns
                // null and String.format prints it.
                String javascriptCall = String.format("nativeCalls.applyCalculator('%s', '%s')", escapeJsString(calculatorData), escapeJsString(shareCalcMetaData));
                calculatorWebView.evaluateJavascript(javascriptCall, null);
            }else{
                //Wait a second and retry
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCalculatorState(calculatorData, shareCalcMetaData);
                    }
                }, 1000);
            }
        }else{
            CCLogger.log_w("WebView is null, can't change toolbar color");
        }
    }


    /**
     * updateSharedCalcPopUp
     * @abstract Method that calls the Javascript PopUp to change to Shared Calculator
     * @param linkId link id of the Shared Calculator that we want to display
     * @param key key of the Shared Calculator that we want to display
     */
    public void updateSharedCalcPopUp(String linkId, String key){
        //Move work to main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // WebView calls must run on the main thread, so this method may be called from any thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //Update popup
                if (calculatorWebView != null) {
                    // The third argument is an unquoted literal 0, so JS receives a number.
                    String javascriptCall = String.format("nativeCalls.updateSharedCalcPopup('%s', '%s', %s)",escapeJsString(linkId), escapeJsString(key), "0");
                    calculatorWebView.evaluateJavascript(javascriptCall, null);
                } else {
                    CCLogger.log_e("ERROR: WebView is null, can't change toolbar color");
                }
            }
        });
    }

    /**
     * closeSharedCalcPopUp
     * @abstract closes the Shared Calculator PopUp
     */
    public void closeSharedCalcPopUp() {

        //Move work to main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (calculatorWebView != null) {
                    String javascriptCall = "nativeCalls.closeSharedCalcPopup()";
                    calculatorWebView.evaluateJavascript(javascriptCall, null);
                } else {
                    CCLogger.log_e("ERROR: WebView is null, can't change toolbar color");
                }
            }
        });
    }


    /**
     * showSharedCalcPopUp
     * @abstract shows the Shared Calculator PopUp
     */
    public void showSharedCalcPopUp() {

        //Move work to main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (calculatorWebView != null) {
                    String javascriptCall = "nativeCalls.showSharedCalcPopup()";
                    calculatorWebView.evaluateJavascript(javascriptCall, null);
                } else {
                    CCLogger.log_e("ERROR: WebView is null, can't change toolbar color");
                }
            }
        });
    }



    /**
     * setProfilePicture
     * @abstract this method changes the profile picture on the calculator itself
     */
    public void setProfilePicture(){
        if(calculatorWebView != null){

            SharedPreferences sharedPrefs = applicationContext.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
            String userPicture = sharedPrefs.getString("userPicture",null);
            String userRole = sharedPrefs.getString("userRole", UserRole.NOT_SIGNED_IN.getRole());


            // A signed-out user always gets DEFAULT_IMAGE, whatever picture is stored.
            if(UserRole.NOT_SIGNED_IN.getRole().equals(userRole)){
                //User not signed in so set representative image
                userPicture = "DEFAULT_IMAGE";
            }else{
                //User signed in
                if(userPicture == null || userPicture.isEmpty()){
                    //No picture set, use initials or default one
                    userPicture = "NOT_SET";
                }
            }


            // Initials are the first characters of the first and last names; for example "Sam" and
            // "Lee" give "SL". An empty name makes charAt throw, which leads to the catch below.
            if(userPicture.equals("NOT_SET")){
                try{
                    String userName = sharedPrefs.getString("usersName","");
                    String userLastName = sharedPrefs.getString("usersLastName", "");
                    String initials = Character.toString(userName.charAt(0));
                    initials += Character.toString(userLastName.charAt(0));

                    String javascriptCall = String.format("nativeCalls.changeProfileImageToInitials('%s')", escapeJsString(initials));
                    calculatorWebView.evaluateJavascript(javascriptCall, null);

                    //Finish in this code branch
                    return;
                }catch (Exception e){
                    CCLogger.log_e("Unexpected error when trying to set initials for JS profile picture\n" + e.getLocalizedMessage());
                    // This fallback differs from DEFAULT_IMAGE, which is reserved for signed-out
                    // users.
                    userPicture = "DEFAULT_USER_IMAGE";
                }
            }

            String javascriptCall = String.format("nativeCalls.changeProfileSource('%s')", escapeJsString(userPicture));
            calculatorWebView.evaluateJavascript(javascriptCall, null);
        }else{
            CCLogger.log_e("WebView is null, can't set profile picture");
        }
    }

    /**
     * escapeJsString
     * @abstract Escapes a value so it stays inside a single-quoted JS string
     * @param value value to escape
     * @return escaped value
     */
    private static String escapeJsString(String value) {
        // A null input returns null.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled
        // again. For example it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

















    /** CALCULATOR WEB INTERFACE CALLS **/

    /**
     * showDrawer
     * @abstract request coming from the JS API to open the drawer / calculator settings (from the little arrow)
     */
    @Override
    public void showDrawer(){
        if(calculatorWebViewClassListener != null){
            calculatorWebViewClassListener.JSOpenDrawer();
        }
    }

    /**
     * updateBrightness
     * @abstract this method accepts requests from the JS API to change the brightness
     * @param newBrightness new brightness level coming from the JS API
     */
    @Override
    public void updateBrightness(float newBrightness) {
        if (calculatorWebViewClassListener != null) {
            calculatorWebViewClassListener.JSUpdateBrightness(newBrightness);
        }
    }

    /**
     * navigateToStatsTutorial
     * @abstract this method accepts requests from the JS API to open the StatsTutorial Fragment
     */
    @Override
    public void navigateToStatsTutorial(){
        if(calculatorWebViewClassListener != null){
            calculatorWebViewClassListener.JSNavigateToStatsTutorial();
        }
    }

    /**
     * exitTest
     * @abstract this method accepts request from the JS API to exit the Test the User is currently in.
     */
    @Override
    public void exitTest(){
        if (calculatorWebViewClassListener != null) {
            calculatorWebViewClassListener.JSExitTest();
        }
    }



    /**
     * calculatorIsAlive
     * @abstract method to remember the call from Calculator JS Module into here
     */
    @Override
    public void calculatorIsAlive(){

        if (calculatorWebViewClassListener != null) {
            calculatorWebViewClassListener.JSCalculatorIsAlive();
        }
    }


    /**
     * calculatorVibrate
     * @abstract method to remember the call from Calculator JS Module into here
     */
    @Override
    public void calculatorVibrate(){

        if (calculatorWebViewClassListener != null) {
            calculatorWebViewClassListener.JSCalculatorVibrate();
        }
    }


    /**
     * requestingClipboardContent
     * @abstract method that requests native clipboard content and sends it to JS for processing
     */
    @SuppressLint("NewApi")
    @Override
    public void requestingClipboardContent(){
        String clipboardJSCall;

        // The clipboard is read on the calling thread; only the evaluateJavascript call is posted
        // to the main thread.
        ClipboardManager clipboardManager = (ClipboardManager)applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager != null){
            ClipData clipData = clipboardManager.getPrimaryClip();
            if(clipData != null){
                //Escape the content so it stays inside the single-quoted JS string
                clipboardJSCall = String.format("nativeCalls.getClipboardContent('%s');",clipData.getItemAt(0).coerceToText(applicationContext).toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
            }else{
                CCLogger.log_e("Error: clipboardManager.getPrimaryClip() was null");
                return ;
            }
        }else{
            CCLogger.log_e("Error: clipboardManager was null");
            return ;
        }

        if(calculatorWebView != null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // JavascriptInterface callbacks arrive off the main thread, so the WebView call is
            // posted to the main looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    calculatorWebView.evaluateJavascript(clipboardJSCall, null);
                }
            });
        }else{
            CCLogger.log_w("WebView is null, can't send clipboard contents to Javascript");
        }
    }


    /**
     * inputCreated
     * @abstract method to remember the call from Calculator JS Module into here
     */
    @Override
    public void inputCreated(){
        // This counter persists across launches. apply() writes asynchronously, but the in-memory
        // value read back just after is already updated.
        int clicks = sharedPreferences.getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0);
        clicks += 1;
        sharedPreferences.edit().putInt("INPUT_COUNT_FOR_RATE_US_POP_UP", clicks).apply();
        CCLogger.log_e("---R: number of clicks: " + sharedPreferences.getInt("INPUT_COUNT_FOR_RATE_US_POP_UP", 0));
        UtilityFunctions.getInstance().addToInputCount(applicationContext);
    }


    /**
     * sharedCalcUpdate
     * @abstract This call is invoked for when the user clicks the update button on the 'my saved calculators' page
     * @param title title of the saved calculator
     * @param description description of the saved calculator
     * @param metadata shared calculator metadata
     * @param shareVersion version of the share format
     */
    @Override
    public void sharedCalcUpdate(String key, String title, String description, String customUrlId, String metadata, String shareVersion){
        if(calculatorWebViewClassListener != null){
            calculatorWebViewClassListener.updateSharedCalculator(key, title, description, customUrlId, metadata, shareVersion);
        }
    }


    /**
     * sharedCalcCreate
     * @abstract This call is invoked for when the user clicks the share this calculator button on the 'saved calculator' page
     * @param calculatorData calculator state in JSON format
     * @param shareVersion version of the share format
     */
    @Override
    public void sharedCalcCreate(String calculatorData, String shareVersion){
        if(calculatorWebViewClassListener != null){
            calculatorWebViewClassListener.createSharedCalculator(calculatorData, shareVersion);
        }
    }








    //<editor-fold desc="Getters">
    public String getCalculatorVersion() {
        return calculatorVersion;
    }

    /**
     * This may return null before setApplicationContext runs. After resetCalculator it returns a
     * different instance.
     */
    public WebView getCalculatorWebView() {
        return calculatorWebView;
    }

    public boolean isFinishedLoadingJS() {
        return finishedLoadingJS;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setCalculatorWebViewClassListener(CalculatorWebViewClassListener calculatorWebViewClassListener) {
        // Only one listener is held; setting a new one replaces the old, and null silences every
        // JS notification.
        this.calculatorWebViewClassListener = calculatorWebViewClassListener;
    }
    //</editor-fold>


    public void setListeningToCalculatorTouches(boolean listenToCalculatorTouches) {
        // This only gates JSCalculatorTouched; hint arrows are hidden on every touch regardless.
        isListeningToCalculatorTouches = listenToCalculatorTouches;
    }
}
