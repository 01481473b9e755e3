/*
 * Runs the sign-in screen, where the user logs in with email and password, with a Google account,
 * or through a redirect-based Apple flow, and each route ends in a post to the server through
 * WebClient. onCreate finds the views, builds the Google client and stores it in
 * Constants.mGoogleApiClient, and sets the starting state of the login button. Its last step,
 * evaluateIntent, reads and clears one-shot flags in SharedPreferences to decide whether an
 * incoming redirect link is handled. The disableAllTouches flag is shared state: the spinner
 * helpers set and clear it, and dispatchTouchEvent drops every touch while it is true. Back
 * navigation clears the user cache and returns to CalculatorActivity.
 */
package com.pelranix.pelranix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.AnimationViewError;
import com.pelranix.pelranix.utilities.Constants;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.pelranix.pelranix.utilities.errortypes.InvalidAppleStateError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

/**
 * Listens to its own Google client: onConnected signs out and revokes the account, and
 * onConnectionFailed shows a toast.
 */
public class SignInActivity extends PelraNixBaseActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = "SignInActivity";
    private AnimationViewError viewErrorAnimation;
    private static FragmentManager fragmentManager;
    private TextView textViewSignUp, textViewErrorMessage;
    private EditText editTextPassword, editTextEmail;
    private Button buttonLogIn;
    /**
     * Request code for the Google account picker; onActivityResult only handles results that carry
     * this value.
     */
    private int RC_SIGN_IN = 101;
    private ConstraintLayout google_sign_in_button;
    /**
     * Set to true while the progress spinner is shown, so that dispatchTouchEvent blocks all input
     * until one of the remove methods clears it.
     */
    private Boolean disableAllTouches = false;
    private ConstraintLayout placeSnackbar;

    //visibility eye
    private boolean isPasswordVisible = false;
    private ImageView img_back;
    private TextInputLayout editTextPasswordContainer;

    //resize content after keyboard appears
    private int googleOldHeight = 46, googleNewHeight;
    private int gBottomNew, gTopNew;
    private int gBottomOld = 11, gTopOld = 13;

    private int emailOldHeight = 48, emailNewHeight;

    private int passwordOldHeight = 48, passwordNewHeight;

    private int oldScreenHeight, newScreenHeight;
    private float initialY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super consumes the event, so no view gets it. When the
        // flag is false, dispatch goes ahead as normal.
        return disableAllTouches || super.dispatchTouchEvent(ev);
    }

    private void setOnClickListeners() {
        // Tapping the empty background closes the keyboard without moving focus to another field.
        View placeSnackbar = findViewById(R.id.placeSnackbar);
        placeSnackbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilityFunctions.getInstance().hideKeyboard(SignInActivity.this, v);
            }
        });

        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilityFunctions.getInstance().hideKeyboard(SignInActivity.this, v);
                // The back arrow takes the same route as the system back key, through
                // onClickBackToCalculator.
                onClickBackToCalculator();
            }
        });
    }

    private void signIn() {
        // The spinner is shown before the picker opens, so touches stay blocked until
        // onActivityResult removes it.
        showProgressBarRemoveLogInButton();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(Constants.mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void setAllEditTextListeners() {
        // Applies the whitespace filter from the start; afterTextChanged sets it again on each
        // edit.
        editTextEmail.setFilters(new InputFilter[]{UtilityFunctions.getInstance().ignoreFirstWhiteSpace()});
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editTextEmail.setFilters(new InputFilter[]{UtilityFunctions.getInstance().ignoreFirstWhiteSpace()});
                // Any edit to the email removes the red borders left by a failed attempt from both
                // fields.
                editTextPassword.setBackground(getDrawable(R.drawable.edit_text_design));
                editTextEmail.setBackground(getDrawable(R.drawable.edit_text_design));
                // Re-checks whether both fields are filled, to enable or dim the login button.
                setLogin();
            }
        });
        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Password edits update the login button in the same way as email edits, but they
                // don't reset the borders here; setLogin does that once both fields are filled.
                setLogin();
            }
        });
        editTextPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a login, so the matching key-up does not start
                // a second one. Returning true stops the Enter from reaching the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onClickLogin(editTextPassword);
                    return true;
                }
                return false;
            }
        });
    }

    private void setTextLinkInsideTextView() {
        ClickableSpan signUpLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClickSignUp(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The span keeps the link colour from the default draw state but turns off the
                // underline.
                ds.setUnderlineText(false);
            }
        };
        UtilityFunctions.getInstance().setTextInTextViewAsLink(signUpLinkSpan, textViewSignUp, getString(R.string.action_sign_up_link));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the keyboard when the screen is destroyed, using the email field as the anchor
        // view.
        UtilityFunctions.getInstance().hideKeyboard(this, editTextEmail);
    }

    /**
     * Clears the cached user data first, so the calculator opens signed out. The two extras tell
     * CalculatorActivity not to count this as an app open and to keep the screen brightness. A
     * zero transition removes the animation, and finish takes the sign-in screen off the back
     * stack.
     */
    public void onClickBackToCalculator() {
        UtilityFunctions.getInstance().clearUserCacheOnSignOut(this);
        Intent intent = new Intent(SignInActivity.this, CalculatorActivity.class);
        intent.putExtra("shouldCountAsAppOpened", false);
        intent.putExtra("shouldKeepScreenBrightness", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void onClickForgotPassword(View view) {
        Intent goToForgotPassword = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
        startActivity(goToForgotPassword);
    }

    public void onClickSignUp(View view) {
        Intent goToSignUp = new Intent(this, SignUpActivity.class);
        startActivity(goToSignUp);
    }

    public void onClickLogin(View view) {
        Boolean isEmailEmpty = false;
        Boolean isEmailInvalid = false;
        Boolean isPasswordEmpty = false;

        // Resets the views registered for the shake animation, because lines below add the two
        // fields again on every attempt.
        viewErrorAnimation.clear();
        Validator.hideErrorLabel(textViewErrorMessage);

        // Each failing check overwrites currentErrorId, so when several fail, the last one's
        // message is shown. The password is checked only once the email passed, because a failed
        // email check clears the password field.
        int currentErrorId = R.string.error_message_invalid_email;

        // Example: if the email is "abc" and the password is "x", the email is not empty, so the
        // next check runs. isEmailValid fails, the invalid-credentials message is chosen and the
        // password is cleared. When the server is reachable, both fields get red borders, they
        // shake, and the method returns before any request.
        if (editTextEmail.getText().toString().isEmpty()) {
            currentErrorId = R.string.error_message_invalid_credentials;
            Validator.showErrorLabel(R.string.error_message_invalid_credentials, textViewErrorMessage);
            isEmailEmpty = true;
            editTextPassword.setText("");
        }


        if (!Validator.isEmailValid(this.editTextEmail, this.textViewErrorMessage)) {
            currentErrorId = R.string.error_message_invalid_credentials;
            Validator.showErrorLabel(R.string.error_message_invalid_credentials, textViewErrorMessage);
            isEmailInvalid = true;
            editTextPassword.setText("");
        } else if (editTextPassword.getText().toString().isEmpty()) {
            currentErrorId = R.string.error_message_short_password;
            Validator.showErrorLabel(R.string.error_message_short_password, textViewErrorMessage);
            isPasswordEmpty = true;
        }

        // True if any local check failed. It stops the request only in the branch where the server
        // is reachable.
        Boolean animationToBeTriggered = isEmailEmpty || isEmailInvalid || isPasswordEmpty;

        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            if (animationToBeTriggered) {
                // This block sets the error label again from currentErrorId, so the text shown is
                // the one chosen last, even though each check above has already shown its own.
                this.textViewErrorMessage.setVisibility(View.VISIBLE);
                editTextEmail.setBackground(getDrawable((R.drawable.rounded_rectangle_red_borders)));
                Validator.showErrorLabel(currentErrorId, textViewErrorMessage);
                editTextPassword.setText("");
                editTextPassword.setBackground(getDrawable((R.drawable.rounded_rectangle_red_borders)));
                viewErrorAnimation.start();
                return;
            }
        } else {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
        }
        // The two fields are registered so that WebClient, which receives the animation together
        // with the error label and password field, can shake them when the server rejects the
        // login.
        viewErrorAnimation.add(editTextEmail);
        viewErrorAnimation.add(editTextPassword);

        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            // Sends the email and password as typed. Only the whitespace filter on the email has
            // changed the input.
            WebClient.getInstance().sendSignInPostRequest(this, this.editTextEmail.getText().toString(), this.editTextPassword.getText().toString(), textViewErrorMessage, viewErrorAnimation, editTextPassword);
        } else {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
        }
    }


    /**
     * Blocks input and shows the spinner. Google sign-in, Apple sign-in and any caller of this
     * public method use it.
     */
    public void showProgressBarRemoveLogInButton() {
        disableAllTouches = true;
        showProgressSpinner();
    }

    /**
     * Reverses showProgressBarRemoveLogInButton. It does the same as
     * removeProgressBarShowLogInButton.
     */
    public void removeProgressBarShowContinueButton() {
        disableAllTouches = false;
        hideProgressSpinner();
    }

    public void setLogin() {
        // The button is enabled only when both fields hold at least one character. Example: email
        // "a" with an empty password gives a disabled button at 50% opacity. Enabling also hides
        // the error label and resets both borders.
        if (editTextPassword.getText().toString().length() > 0 && !editTextEmail.getText().toString().isEmpty()) {
            enableLogin(buttonLogIn);
            Validator.hideErrorLabel(textViewErrorMessage);
            editTextPassword.setBackground(getDrawable(R.drawable.edit_text_design));
            editTextEmail.setBackground(getDrawable(R.drawable.edit_text_design));
        } else {
            buttonLogIn.setEnabled(false);
            buttonLogIn.setAlpha(0.5f);
        }
    }

    public void enableLogin(Button button) {
        button.setEnabled(true);
        button.setAlpha(1f);
        // The button background is set only when it is enabled. Disabling only dims it and turns
        // it off.
        button.setBackground(getDrawable(R.drawable.login_buttons));
    }


    /**
     * Same effect as removeProgressBarShowContinueButton: touches are allowed again and the
     * spinner is hidden.
     */
    public void removeProgressBarShowLogInButton() {
        disableAllTouches = false;
        hideProgressSpinner();
    }

    private void initScreenBrightness() {
        // Extras that are missing count as false, so the system brightness is applied unless the
        // caller asks to keep the current one.
        Boolean shouldKeepScreenBrightness = getIntent().getBooleanExtra("shouldKeepScreenBrightness", false);
        if (shouldKeepScreenBrightness == false) {
            int brightnessValue = 0;
            try {
                // The system setting runs from 0 to 255 and is scaled to 0–1 for the window. For
                // example, 128 becomes about 0.502. If the setting is missing, the stack trace is
                // printed and the brightness stays as it is.
                brightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                UtilityFunctions.getInstance().setScreenBrightnessValue(this, brightnessValue / 255f);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);


// error single user dialog

        if (getIntent().getIntExtra("NAVIGATE_TO_SIGN_IN_WITH_ERROR_INTENT", -1) != -1) {
            // The dialog is shown only when the extra holds a string resource id; -1 means the
            // extra is absent. It can't be cancelled, so only the OK button closes it.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.single_user_dialog);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
            TextView singleUserDialogMessage = dialog.findViewById(R.id.singleUserDialogMessage);
            // The int extra is used as a string resource id for the message, so the caller must
            // pass an id from R.string.
            singleUserDialogMessage.setText(getIntent().getIntExtra("NAVIGATE_TO_SIGN_IN_WITH_ERROR_INTENT", -1));
            TextView ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // connection to internet snackbar listener
        initializeConnectionSnackbar();

        editTextPassword = findViewById(R.id.editTextPassword);
        // Limits the password to 32 characters. The email field gets no length filter.
        editTextPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        img_back = findViewById(R.id.img_back);
        editTextEmail = findViewById(R.id.editTextEmail);
        textViewErrorMessage = findViewById(R.id.textViewErrorMessage);
        textViewSignUp = findViewById(R.id.textViewSignUp);
        google_sign_in_button = findViewById(R.id.google_sign_in_button);
        buttonLogIn = findViewById(R.id.buttonLogIn);

        //visibility eye
        editTextPasswordContainer = findViewById(R.id.editTextPasswordContainer);

        viewErrorAnimation = new AnimationViewError(this);
        // This must run before any Google sign-in, because signIn reads the client from
        // Constants.mGoogleApiClient.
        setGoogleSignInValues();
        // The spinner starts hidden and touches start enabled, because the flag's default is
        // false.
        hideProgressSpinner();

        //visibility eye
        View toggleButton = findTogglePasswordButton(editTextPasswordContainer);
        // The toggle is found by searching the layout's children. If none is found, the container
        // keeps its default toggle setup and no icon swapping is added.
        if (toggleButton != null) {
            editTextPasswordContainer.setPasswordVisibilityToggleDrawable(R.drawable.ic_close_eye);
            editTextPasswordContainer.setPasswordVisibilityToggleEnabled(true);
            // Tracks visibility on ACTION_UP only, so each tap switches the icon once. Returning
            // false lets TextInputLayout handle the tap and switch the text too.
            toggleButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isPasswordVisible) {
                            editTextPasswordContainer.setPasswordVisibilityToggleDrawable(R.drawable.ic_close_eye);
                            isPasswordVisible = false;
                        } else {
                            editTextPasswordContainer.setPasswordVisibilityToggleDrawable(R.drawable.ic_open_eye);
                            isPasswordVisible = true;
                        }
                    }
                    return false;
                }
            });
        }

        // Runs before the text listeners are attached, so the button starts dimmed and disabled
        // when the fields are empty.
        setLogin();
        setOnClickListeners();
        setAllEditTextListeners();
        setTextLinkInsideTextView();
        fragmentManager = getSupportFragmentManager();
        initScreenBrightness();
        // Runs last because it may start another activity and call finish.
        evaluateIntent();



    }


    private void setGoogleSignInValues() {
        // Asks for an ID token and the email. handleSignInResult sends that ID token to the
        // server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        // enableAutoManage ties the connection to this activity's lifecycle and sends failures to
        // onConnectionFailed. The client is stored globally so that signIn and signout can reach
        // it.
        Constants.mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner is removed after any result with this request code, whether sign-in worked,
        // failed or was cancelled.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
            removeProgressBarShowContinueButton();
        }
    }

    /**
     * On success with a reachable server, shows the success popup and posts the account's ID token
     * with an empty second argument. If the server can't be reached, the account is signed out of
     * the client before the connection error appears. On failure, the spinner is removed here as
     * well as by the caller.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        UtilityFunctions.getInstance().hideKeyboard(this, editTextEmail);
        if (result.isSuccess()) {
            if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
                GoogleSignInAccount acct = result.getSignInAccount();
                UtilityFunctions.getInstance().hideKeyboard(this, editTextEmail);
                UtilityFunctions.getInstance().showsuccessfulPopUp(this);
                WebClient.getInstance().sendGoogleSignInPostRequest(this, acct.getIdToken(), "");
            } else {
                if (Constants.mGoogleApiClient != null) {
                    signout();
                }
                UtilityFunctions.getInstance().hideKeyboard(this, editTextEmail);
                UtilityFunctions.getInstance().showConnectionErrorDialog(this);
            }
        } else {
            removeProgressBarShowContinueButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, after the brightness set in onCreate.
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
    }

    /**
     * Both SharedPreferences flags are read first and then cleared, so each one applies to a
     * single launch only. A link with host "redirect" is handled only if SHOULD_ACCEPT_REDIRECTION
     * was true when it was read.
     */
    private void evaluateIntent() {
        Intent receivedIntent = getIntent();
        SharedPreferences sharedPreferences = this.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String appleSignInRole = sharedPreferences.getString("appleSignInRole", null);
        Boolean shouldAcceptRedirection = sharedPreferences.getBoolean("SHOULD_ACCEPT_REDIRECTION", false);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (appleSignInRole != null) {
            editor.putString("appleSignInRole", null).apply();
        }
        if (shouldAcceptRedirection == true) {
            editor.putBoolean("SHOULD_ACCEPT_REDIRECTION", false).apply();
        }
        if (receivedIntent != null && receivedIntent.getData() != null) {
            Uri data = receivedIntent.getData();
            String host = data.getHost();
            if (Objects.equals(host, "redirect") && shouldAcceptRedirection) {
                if (appleSignInRole != null) {
                    String signUpLink = data.getScheme() + "://redirect_sign_up?" + data.getQuery() + "&role=" + appleSignInRole;
                    Intent signUpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(signUpLink));
                    startActivity(signUpIntent);
                    finish();
                } else {
                    String state = data.getQueryParameter("state");
                    String code = data.getQueryParameter("code");
                    String id_token = data.getQueryParameter("idToken");
                    String fName = data.getQueryParameter("firstName");
                    String lName = data.getQueryParameter("lastName");
                    // The state from the link must pass isStateValid before the token, code and
                    // names are posted. If it fails, an InvalidAppleStateError popup is shown and
                    // nothing is sent.
                    if (!UtilityFunctions.getInstance().isStateValid(this, state)) {
                        UtilityFunctions.getInstance().showErrorPopUp(this, new InvalidAppleStateError(this));
                    } else {
                        WebClient.getInstance().sendAppleSignInPostRequest(this, id_token, code, null, fName, lName);
                    }
                }
            }
        }
    }


    // Google Signin
    public void googleSignIn(View view) {
        // Checks the server connection before opening the picker. When offline, only the
        // connection dialog is shown and input stays enabled.
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            UtilityFunctions.getInstance().hideKeyboard(this, view);
            signIn();
        } else {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
        }
    }

    public void appleSignIn(View view) {
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            // Blocks input before the external sign-in starts. When offline, the spinner is never
            // shown.
            showProgressBarRemoveLogInButton();
            UtilityFunctions.getInstance().startAppleSignIn(this);
        } else {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Each time the client connects, any account already signed in through it is signed out
        // and its access is revoked.
        if (Constants.mGoogleApiClient != null) {
            signout();
        }
    }

    private void signout() {
        // Both calls need a connected client, so nothing happens while it is disconnected. The
        // revoke result is only logged.
        if (Constants.mGoogleApiClient != null && Constants.mGoogleApiClient.isConnected()) {
            Log.e("", "signOut: " + Constants.mGoogleApiClient + Constants.mGoogleApiClient.isConnected());
            Auth.GoogleSignInApi.signOut(Constants.mGoogleApiClient);
            Auth.GoogleSignInApi.revokeAccess(Constants.mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.i("", "onResult: Revoke Access status:" + status.getStatus());
                        }
                    });
        }
    }


    /**
     * Nothing is done when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection only shows a short toast; the sign-in buttons stay available.
        Log.d("", "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the same route as the back arrow, which opens
        // the calculator and finishes this screen.
        super.onBackPressed();
        onClickBackToCalculator();
    }

    //resize content after keyboard appears

    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView()
                .findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The gap between the window's root view and the content view is taken as
                        // the keyboard height. For example, a 2000 px root with 1200 px of content
                        // gives 800, which is more than the 100 px threshold.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            UtilityFunctions.getInstance().showKeyboard(SignInActivity.this);
                        } else {
                            UtilityFunctions.getInstance().showKeyboard(SignInActivity.this);
                        }
                    }
                });
    }

    /**
     * Searches depth-first and returns the first CheckableImageButton it finds. Nested groups are
     * searched before the next sibling, and null is returned if there is none.
     */
    private View findTogglePasswordButton(ViewGroup viewGroup) {
        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                View toggleButton = findTogglePasswordButton((ViewGroup) view);
                if (toggleButton != null) {
                    return toggleButton;
                }
            } else {
                if (view instanceof CheckableImageButton) {
                    return view;
                }
            }
        }
        return null;
    }

}
