/*
 * Lets a user build or edit a custom calculator configuration: a name plus a list of disabled
 * functions, which the activity keeps in a CalcControl and syncs with a web service. An existing
 * configuration arrives in the "customCalc" intent extra and has its saved locks replayed onto the
 * screen; without it, the user first names a new one, which is POSTed to create it on the server.
 * Lock buttons and the OperationType and CalculatorFunction helpers all change the same
 * calcControl through its add and remove calls. Saving sends that object as an update and returns
 * it to the caller as the result, and touches are blocked while a request is running.
 */
package com.pelranix.pelranix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.fragments.ConfirmationDialogFragment;
import com.pelranix.pelranix.fragments.CustomCalcInstructionDialogFragment;
import com.pelranix.pelranix.fragments.NameClassCustomCalcFragment;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.CalculatorFunction;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.OperationType;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both the naming fragment and the lock confirmation dialog. calcControl
 * stays null until an existing configuration is loaded or a create request succeeds, so methods
 * that dereference it are only reached after one of those.
 */
public class CustomCalculatorActivity extends PelraNixBaseActivity implements NameClassCustomCalcFragment.NameClassCustomCalcFragmentListener,
        ConfirmationDialogFragment.ConfirmationDialogFragmentListener {

    /**
     * Preferences named "PelraNix"; holds the "userAccessToken" that every server request needs.
     */
    private SharedPreferences settings;

    // NameClassCustomCalcFragment ref is retained so it can be detached
    private NameClassCustomCalcFragment nameClassCustomCalcFragment;

    // ConfirmationDialogFragment Ref is retained so that we have access to the isCheckBoxChecked method
    private ConfirmationDialogFragment confirmationDialogFragment;

    /**
     * Kept so that dismissInstructionDialog can close the dialog that
     * showCustomCalcInstructionDialog opened.
     */
    private CustomCalcInstructionDialogFragment instructionDialogFragment;

    /**
     * The activity itself, stored so showErrorDialog can build dialogs from inside network
     * callbacks.
     */
    private Context context;

    /**
     * Hidden together with the save button while the naming fragment is shown, and shown again
     * when it closes.
     */
    private LinearLayout backButtonLinearLayout;
    private ImageView imageViewSaveAndSelect;
    private TextView textViewName;

    /**
     * Snapshot of the configuration as it was on entry; onClickBack compares calcControl against
     * it to decide whether to warn about unsaved changes.
     */
    private CalcControl calcControlWhenActivityStarted = new CalcControl("");
    /**
     * The configuration being edited; null for a new calculator until the create request succeeds.
     */
    private CalcControl calcControl = null;

    /**
     * While true, dispatchTouchEvent swallows every touch so the user cannot act during a pending
     * request.
     */
    private Boolean disableAllTouches = false;

    /**
     * Tracks the last known connection state, so a disconnect is acted on only when it changes
     * that state from connected.
     */
    private String connectionStatus = "CONNECTION_STATUS_CONNECTED";

    /**
     * Height reserved above the top bar, worked out in setTopPadding and passed on to the naming
     * fragment.
     */
    int topPadding = 0;

    @Subscribe
    @Override
    public void onEvent(InternetConnectionEvent event) {
        super.onEvent(event);
        // A disconnect clears the spinner and unblocks touches, since a request in progress may
        // never finish; doing so only on the connected-to-disconnected change avoids repeating it
        // for each further disconnect event.
        if (!event.isConnected()) {
            if (connectionStatus.equals("CONNECTION_STATUS_CONNECTED"))
                removeProgressBarLoadingDone();

            connectionStatus = "CONNECTION_STATUS_DISCONNECTED";
        } else {
            connectionStatus = "CONNECTION_STATUS_CONNECTED";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_calculator);
        context = this;

        initializeConnectionSnackbar();

        // Lets the layout draw under the status bar; setTopPadding then pushes the top bar down so
        // it is not covered.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setTopPadding();
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));

        backButtonLinearLayout = findViewById(R.id.backButtonLinearLayout);
        imageViewSaveAndSelect = findViewById(R.id.textViewSave);
        textViewName = findViewById(R.id.textViewCustomCalcName);
        settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        // Non-null when an existing configuration is being edited, null when a new one is being
        // created.
        CalcControl customCalc = (CalcControl) getIntent().getSerializableExtra("customCalc");

        if (customCalc != null) {
            calcControl = customCalc;
            // The copy is made before any edits, so the snapshot reflects the state on entry.
            calcControlWhenActivityStarted.copy(customCalc);
            textViewName.setText(calcControl.getName());
            // Functions are replayed first, because that call rebuilds the disabled list that
            // lockPreviouslyDisabledCalcs then reads.
            lockPreviouslyDisabledFunctions();
            lockPreviouslyDisabledCalcs();
        } else {
            // On the very first visit the naming fragment is held back; onStart shows the
            // instruction dialog instead, and dismissInstructionDialog opens naming once
            // calcControl is still null. The flag is read here before onStart clears it.
            if (!getSharedPreferences("PelraNix", MODE_PRIVATE).getBoolean("first-time-show-instruction", true))
                createNamingFragment();
            initializeLockCounter();
        }

        setListeners();
    }
    /**
     * Uses the larger of the display cutout's top inset (Android Q and later) and the system
     * status bar height. For example, a cutout ending at 80 px with a 63 px status bar gives
     * topPadding 80; with no cutout and no status bar resource it stays 0.
     */
    private void setTopPadding() {
        int notchHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout dc = getWindow().getWindowManager().getDefaultDisplay().getCutout();
            if (dc != null) {
                notchHeight = dc.getBoundingRectTop().bottom;
            }
        }
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int heightStatusBar = 0;
        if (resourceId > 0) {
            heightStatusBar = getResources().getDimensionPixelSize(resourceId);
        }
        topPadding = Math.max(notchHeight, heightStatusBar);
        findViewById(R.id.topBar).setPadding(0, topPadding, 0,0);
    }
    /**
     * Flips whether "scientific-calc" is in the disabled list; called together with
     * toggleLockIconAndAlpha so that the list and the lock icon stay in step. The next three
     * methods do the same for their own keys.
     */
    public void addRemoveScientificInCalcControl(){
        if(calcControl.getDisabledFunctions().contains("scientific-calc")) {
            calcControl.removeDisabledFunction("scientific-calc");
        } else {
            calcControl.addDisabledFunction("scientific-calc");
        }
    }

    public void addRemoveGraphingInCalcControl(){
        if(calcControl.getDisabledFunctions().contains("graphing-calc")) {
            calcControl.removeDisabledFunction("graphing-calc");
        } else {
            calcControl.addDisabledFunction("graphing-calc");
        }
    }

    public void addRemoveMatrixInCalcControl() {
        if (calcControl.getDisabledFunctions().contains("matrix-calc")) {
            calcControl.removeDisabledFunction("matrix-calc");
        } else {
            calcControl.addDisabledFunction("matrix-calc");
        }
    }

    public void addRemoveSymbolicInCalcControl() {
        if (calcControl.getDisabledFunctions().contains("cas")) {
            calcControl.removeDisabledFunction("cas");
        } else {
            calcControl.addDisabledFunction("cas");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The flag defaults to true, so the instructions appear once per install; it is then
        // cleared with apply().
        if (settings.getBoolean("first-time-show-instruction", true)) {
            showCustomCalcInstructionDialog();
            editor.putBoolean("first-time-show-instruction", false).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls the shared screen-brightness helper with false each time the activity resumes.
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super consumes the event, so no view receives it while a
        // request is pending.
        return disableAllTouches || super.dispatchTouchEvent(ev);
    }

    private void setListeners() {
        // Each OperationType value wires up its own controls against this activity.
        for (OperationType operationType: OperationType.values()) {
            operationType.setListeners(this);
        }
    }

    /**
     * Rebuilds the disabled list from scratch: it starts empty, the four whole-calculator keys are
     * re-added directly, and each other value is handed to its matching CalculatorFunction to
     * lock. A value with no matching CalculatorFunction is not re-added here.
     */
    private void lockPreviouslyDisabledFunctions() {
        ArrayList<String> disabledFunctions = calcControl.getDisabledFunctions();
        calcControl.setDisabledFunctions(new ArrayList<>());

        for (String disabledFunction: disabledFunctions) {

            if (disabledFunction.equals("graphing-calc")
                    || disabledFunction.equals("scientific-calc")
                    || disabledFunction.equals("matrix-calc")
                    || disabledFunction.equals("cas")) {
                calcControl.addDisabledFunction(disabledFunction);
                continue;
            }

            CalculatorFunction calculatorFunction = CalculatorFunction.findCalculatorFunctionWithValue(disabledFunction);
            if (calculatorFunction != null) {
                calculatorFunction.lockFunction(this);
            }
        }
        
        // Runs after all functions are locked, so each OperationType sees the final set when
        // deciding its category's lock state.
        for (OperationType operationType: OperationType.values()) {
            operationType.shouldLockUnlockCategory(this);
        }
    }

    // Loop through all of the disabled functions of the calc control, if
    // graphing, matrix, scientific or symbolic are found, lock the buttons.

    private void lockPreviouslyDisabledCalcs() {
        // toggleLockIconAndAlpha flips the current state, so this depends on each lock icon
        // starting INVISIBLE in the layout; running it twice would unlock again.
        List<String> disabledFunctions = calcControl.getDisabledFunctions();
        if (disabledFunctions.contains("scientific-calc")) {
            toggleLockIconAndAlpha(findViewById(R.id.scientificLayoutButton), findViewById(R.id.scientificLock));
        }

        if (disabledFunctions.contains("graphing-calc")) {
            toggleLockIconAndAlpha(findViewById(R.id.graphingLayoutButton), findViewById(R.id.graphingLock));
        }

        if (disabledFunctions.contains("matrix-calc")) {
            toggleLockIconAndAlpha(findViewById(R.id.matrixLayoutButton), findViewById(R.id.matrixLock));
        }

        if (disabledFunctions.contains("cas")) {
            toggleLockIconAndAlpha(findViewById(R.id.CASLayoutButton), findViewById(R.id.casLock));
        }
    }

    public void onClickName(View view) {
        // The shared shouldContinue check can stop renaming before the fragment opens.
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            return;
        }

       createNamingFragment();
    }

    public void onClickBack(View view) {
        // Any difference from the entry snapshot, whether in name or disabled functions, raises
        // the discard-or-save dialog. The left button leaves through onBackPressed (cancelled
        // result), and the right button saves, which finishes with RESULT_OK only if the update
        // succeeds.
        if (!calcControl.equals(calcControlWhenActivityStarted)) {
            final TwoButtonDialog cancelWithoutSavingDialog = new TwoButtonDialog(this);

            cancelWithoutSavingDialog.setTitle(R.string.saving_title)
                    .setMessage(R.string.saving_message)
                    .setLeftButtonText(R.string.saving_cancel_button)
                    .setRightButtonText(R.string.saving_ok_button)
                    .setLeftButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelWithoutSavingDialog.dismiss();
                            onBackPressed();
                        }
                    })
                    .setRightButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelWithoutSavingDialog.dismiss();
                            onClickSave(imageViewSaveAndSelect);
                        }
                    })
                    .show();

        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_CANCELED, but still returns the current calcControl, which may be
        // null or may hold unsaved edits, for the caller to use as it sees fit.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("customCalc", calcControl);
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }

    public void onClickShowPreview(View view) {
        // Passes the current in-memory configuration, including unsaved edits, to the preview
        // screen.
        Intent previewIntent = new Intent(this, PreviewCalcControlActivity.class);
        previewIntent.putExtra("customCalc", calcControl);
        startActivity(previewIntent);
    }

    public void onClickSave(View view) {
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            return;
        }

        // true makes the update finish the activity with RESULT_OK once the server accepts it.
        sendCalcControlUpdateRequest(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Locked state must be removed for any locked function
        // otherwise it will still be locked when returning from
        // this activity
        for (CalculatorFunction calcFunction : CalculatorFunction.values()) {
            calcFunction.setLocked(false);
        }
    }

    //================ NAME CALC CONTROL===================//

    private void createNamingFragment() {

        // Back and save are hidden so the user cannot leave or save while naming is still open.
        backButtonLinearLayout.setVisibility(View.INVISIBLE);
        imageViewSaveAndSelect.setVisibility(View.INVISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        nameClassCustomCalcFragment = new NameClassCustomCalcFragment();
        // The fragment receives the same top inset so its content clears the status bar.
        nameClassCustomCalcFragment.topPadding = topPadding;
        // The current name is pre-filled only when renaming an existing configuration; a new one
        // starts blank.
        if (calcControl != null) {
            nameClassCustomCalcFragment.name = textViewName.getText().toString();
        }
        transaction.replace(R.id.namingFragmentFrame, nameClassCustomCalcFragment);
        findViewById(R.id.namingFragmentFrame).setVisibility(View.VISIBLE);
        transaction.commit();
    }

    /**
     * Must follow createNamingFragment, because it detaches the stored fragment reference and then
     * clears it.
     */
    private void closeNamingFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.detach(nameClassCustomCalcFragment);
        transaction.commit();
        nameClassCustomCalcFragment = null;
        backButtonLinearLayout.setVisibility(View.VISIBLE);
        imageViewSaveAndSelect.setVisibility(View.VISIBLE);
        findViewById(R.id.namingFragmentFrame).setVisibility(View.GONE);
    }
    @Override
    public void namingFinished(String name) {

        // Closes the fragment first, then shows the chosen name; the update request reads its name
        // from textViewName.
        closeNamingFragment();
        textViewName.setText(name);

        // An existing configuration is renamed on the server and the user stays on this screen
        // (shouldExit false); a new one is created with a POST.
        if (calcControl != null) {
            sendCalcControlUpdateRequest(false);
        } else {
            sendCalcControlPostRequest();
        }
    }

    @Override
    public void createCancelled(Boolean firstTime) {
        closeNamingFragment();
        // Cancelling the very first naming leaves the activity, since there is nothing to edit
        // without a name.
        if (firstTime) {
            onBackPressed();
        }
    }
    //============= END OF NAMING CALC CONTROL=============//

    public void addDisabledFunction(String value) {
        // Public pass-throughs to the edited configuration, for helpers that hold a reference to
        // this activity.
        calcControl.addDisabledFunction(value);
    }

    public void removeDisabledFunction(String value) {
        calcControl.removeDisabledFunction(value);
    }

    private void sendCalcControlPostRequest() {
        // Without a stored access token nothing is sent and calcControl stays null.
        String userAccessToken = settings.getString("userAccessToken", null);
        if (userAccessToken != null) {
            // The request is built from the name just typed into textViewName.
            RequestParams requestParams = UtilityFunctions.getInstance().prepareCreateCalcControlRequest(this, textViewName.getText().toString());
            String url = "TestSets?access_token=" + userAccessToken;

            showProgressBarWhenLoading();

            WebClient.getInstance().postRequest(this, url, requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Send calc clontrol post request success. Response is", response);
                    // A null body leaves calcControl null.
                    if (response != null) {
                        parsePostRequestResponse(response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Send calc clontrol post request failed. Response is", errorResponse);
                    showErrorDialog(errorResponse, throwable);
                    // Reopens naming after a failure so the user can retry the create.
                    createNamingFragment();
                }

                @Override
                public void onFinish() {
                    // Called after either success or failure, so touches are always unblocked once
                    // the request ends.
                    removeProgressBarLoadingDone();
                }
            });
        }
    }

    /**
     * Builds calcControl from the server's reply. "id", "teacherId" and "name" are required: if
     * any is missing, the JSONException is logged and calcControl stays null. "disabledFunctions"
     * is optional, and without it the new object's default list is kept.
     */
    private void parsePostRequestResponse(JSONObject response) {
        try {
            String id = response.getString("id");
            String teacherId = response.getString("teacherId");
            String name = response.getString("name");
            JSONArray jsonArray = response.optJSONArray("disabledFunctions");
            CalcControl newCalcControl = new CalcControl(id, name);
            newCalcControl.setTeacherId(teacherId);
            if (jsonArray != null) {
                newCalcControl.setDisabledFunctions(UtilityFunctions.getInstance().jsonArrayToArrayList(jsonArray));
            }

            calcControl = newCalcControl;
        } catch (JSONException e) {
            CCLogger.log_e("Could not retrieve the values from the JSON Object" + e.fillInStackTrace());
        }
    }

    private void sendCalcControlUpdateRequest(final Boolean shouldExit) {

        String userAccessToken = settings.getString("userAccessToken", null);
        // Saved before the name is overwritten, so a failed update can restore both the label and
        // the object.
        final String tempName = calcControl.getName();

        if (userAccessToken != null) {
            String url = "TestSets/updateTestSet?access_token=" + userAccessToken;

            // The name on screen is copied into calcControl before the request is built, so the
            // server receives the latest name.
            calcControl.setName(textViewName.getText().toString());

            RequestParams requestParams = UtilityFunctions.getInstance().prepareUpdateCalcControlRequest(calcControl);

            showProgressBarWhenLoading();

            WebClient.getInstance().postRequest(this, url, requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Update calc clontrol post request success. Response is", response);
                    // Only a save exits; a rename keeps the user on this screen with the updated
                    // calcControl.
                    if (shouldExit) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("customCalc", calcControl);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Update calc clontrol post request failure. Response is", errorResponse);
                    // Rolls back the rename so the screen and the object match what the server
                    // still holds.
                    textViewName.setText(tempName);
                    calcControl.setName(tempName);
                    showErrorDialog(errorResponse, throwable);
                }

                @Override
                public void onFinish() {
                    removeProgressBarLoadingDone();
                }
            });
        }
    }

    // Shows either a dialog with the server error or if there
    // was no error from throwable a dialog with the generic error
    private void showErrorDialog(JSONObject errorResponse, Throwable throwable) {
        String errorMessage;
        try {
            // A null errorResponse throws NullPointerException, and a missing "message" throws
            // JSONException; both fall back to the generic message.
            errorMessage = errorResponse.get("message").toString();
        } catch (JSONException | NullPointerException e) {
            errorMessage = getResources().getString(R.string.error_message_unexpected);
        }

        // A non-empty message derived from the throwable takes priority over the server's message.
        String customErrorMessage = Validator.parseThrowable(throwable, null, this);
        if (!customErrorMessage.isEmpty()) {
            errorMessage = customErrorMessage;
        }

        new OneButtonDialog((Activity) context).setTitle(R.string.error)
                .setMessage(errorMessage).show();
    }

    public void showProgressBarWhenLoading() {
        // Touches are blocked only when a server connection exists. removeProgressBarLoadingDone
        // is called from each request's onFinish and on disconnect, and it always unblocks them.
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            showProgressSpinner();
            disableAllTouches = true;
        }
    }

    public void removeProgressBarLoadingDone() {
        disableAllTouches = false;
        hideProgressSpinner();
    }

    /**
     * Only new configurations reach this; each OperationType sets up its own lock counter against
     * this activity.
     */
    private void initializeLockCounter() {
        for (OperationType operationType: OperationType.values()) {
            operationType.initializeCounter(this);
        }
    }

    public void onClickLockMatrixCalcButton(View view) {
        final SharedPreferences settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        final View layout = findViewById(R.id.matrixLayoutButton);
        final ImageView lock = layout.findViewById(R.id.matrixLock);

        // Toggles straight away when the user has turned off the alert, or when the lock is
        // already visible (that is, unlocking). Only locking an unlocked button asks for
        // confirmation. The same pattern repeats for the scientific, graphing and symbolic buttons
        // below.
        if (settings.getBoolean("dontShowLockAlert", false) || lock.getVisibility() == View.VISIBLE) {
            toggleLockIconAndAlpha(layout, lock);
            addRemoveMatrixInCalcControl();
        } else {
            // The anonymous listener replaces the activity's own onClickConfirm for this dialog.
            // It applies the toggle only on confirm and stores the opt-out if the checkbox is
            // ticked.
            confirmationDialogFragment = ConfirmationDialogFragment.newInstance("matrix", new ConfirmationDialogFragment.ConfirmationDialogFragmentListener(){
                @Override
                public void onClickConfirm(View view) {
                    toggleLockIconAndAlpha(layout, lock);
                    addRemoveMatrixInCalcControl();
                    if (confirmationDialogFragment.isCheckBoxChecked()) {
                        editor.putBoolean("dontShowLockAlert", true).apply();
                    }
                    confirmationDialogFragment.dismiss();
                }
            });
            confirmationDialogFragment.show(getSupportFragmentManager(), "Matrix Calc Lock Alert");
        }
    }
    public void onClickLockScientificCalcButton(View view) {
        final SharedPreferences settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        final View layout = findViewById(R.id.scientificLayoutButton);
        final ImageView lock = layout.findViewById(R.id.scientificLock);

        if (settings.getBoolean("dontShowLockAlert", false) || lock.getVisibility() == View.VISIBLE) {
            toggleLockIconAndAlpha(layout, lock);
            addRemoveScientificInCalcControl();

        } else {
            confirmationDialogFragment = ConfirmationDialogFragment.newInstance("scientific", new ConfirmationDialogFragment.ConfirmationDialogFragmentListener(){
                @Override
                public void onClickConfirm(View view) {
                    toggleLockIconAndAlpha(layout, lock);
                    addRemoveScientificInCalcControl();
                    if (confirmationDialogFragment.isCheckBoxChecked()) {
                        editor.putBoolean("dontShowLockAlert", true).apply();
                    }
                    confirmationDialogFragment.dismiss();

                }
            });
            confirmationDialogFragment.show(getSupportFragmentManager(), "Scientific Calc Lock Alert");

        }
    }

    public void onClickLockGraphingCalcButton(View view) {
        final SharedPreferences settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        final View layout = findViewById(R.id.graphingLayoutButton);
        final ImageView lock = layout.findViewById(R.id.graphingLock);

        if (settings.getBoolean("dontShowLockAlert", false) || lock.getVisibility() == View.VISIBLE) {
            toggleLockIconAndAlpha(layout, lock);
            addRemoveGraphingInCalcControl();

        } else {
            confirmationDialogFragment = ConfirmationDialogFragment.newInstance("graphing", new ConfirmationDialogFragment.ConfirmationDialogFragmentListener(){
                @Override
                public void onClickConfirm(View view) {
                    toggleLockIconAndAlpha(layout, lock);
                    addRemoveGraphingInCalcControl();

                    if (confirmationDialogFragment.isCheckBoxChecked())
                        editor.putBoolean("dontShowLockAlert", true).apply();

                    confirmationDialogFragment.dismiss();
                }
            });
            confirmationDialogFragment.show(getSupportFragmentManager(), "Graphing Calc Lock Alert");
        }
    }

    public void onClickCASCalcButton(View view) {
        final SharedPreferences settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        final View layout = findViewById(R.id.CASLayoutButton);
        final ImageView lock = layout.findViewById(R.id.casLock);

        // Symbolic uses its own opt-out key, "dontShowCASLockAlert", so turning off the alert for
        // the other three buttons does not skip this one.
        if (settings.getBoolean("dontShowCASLockAlert", false) || lock.getVisibility() == View.VISIBLE) {
            toggleLockIconAndAlpha(layout, lock);
            addRemoveSymbolicInCalcControl();
        } else {
            confirmationDialogFragment = ConfirmationDialogFragment.newInstance("symbolic", new ConfirmationDialogFragment.ConfirmationDialogFragmentListener(){
                @Override
                public void onClickConfirm(View view) {
                    toggleLockIconAndAlpha(layout, lock);
                    addRemoveSymbolicInCalcControl();

                    if (confirmationDialogFragment.isCheckBoxChecked())
                        editor.putBoolean("dontShowCASLockAlert", true).apply();

                    confirmationDialogFragment.dismiss();
                }
            });
            confirmationDialogFragment.show(getSupportFragmentManager(), "Symbolic Calc Lock Alert");
        }
    }

    /**
     * INVISIBLE means unlocked; any other visibility is treated as locked and is turned back to
     * INVISIBLE. A locked button is dimmed to half opacity.
     */
    private void toggleLockIconAndAlpha(View view, ImageView lock) {
        if (lock.getVisibility() == View.INVISIBLE) {
            lock.setVisibility(View.VISIBLE);
            view.setAlpha(0.5f);
        } else {
            lock.setVisibility(View.INVISIBLE);
            view.setAlpha(1.0f);
        }
    }

    // =================SHOW INSTRUCTIONS================//

    public void onClickQuestionMark(View view) {
        showCustomCalcInstructionDialog();
    }

    private void showCustomCalcInstructionDialog() {
        instructionDialogFragment = new CustomCalcInstructionDialogFragment();
        // Not cancelable, so the dialog closes only through an explicit dismiss such as
        // dismissInstructionDialog, which is also the point where naming starts for a new
        // configuration.
        instructionDialogFragment.setCancelable(false);
        instructionDialogFragment.show(getSupportFragmentManager(), "Instruction Dialog");
    }

    @Override
    public void onClickConfirm(View view) {
        // Null until a lock confirmation has been created.
        if (confirmationDialogFragment != null) {
            confirmationDialogFragment.dismiss();
        }
    }

    public void dismissInstructionDialog() {
        if (instructionDialogFragment != null) {
            instructionDialogFragment.dismiss();
        }
        // A new configuration with no name yet goes straight to naming once the instructions
        // close.
        if (calcControl == null) {
            createNamingFragment();
        }
    }
}
