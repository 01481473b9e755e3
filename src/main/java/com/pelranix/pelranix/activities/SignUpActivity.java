/*
 * Runs a sign-up screen that moves through role selection, basic details, password and an optional
 * profile photo, and also starts Google sign-in, the appleSignIn flow and a role-only path used
 * when the intent carries isFromSetRole. The four isFrom flags and the container visibilities move
 * together, so each step handler and onClickBack_ must set both in the same way. Final submission
 * is chained: sendUploadPhotoRequest uploads the cropped file if there is one, then
 * sendSignUpPostRequest fetches a push token, posts the account, and then signs in with the same
 * email and password. userRole, isRoleSelected and isDeviceBlocked together decide which entry
 * buttons are enabled, and disableAllTouches blocks input while a request is running.
 */
package com.pelranix.pelranix.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.databinding.ActivitySignUpBinding;
import com.pelranix.pelranix.fragments.DeviceBlockedDialogFragment;
import com.pelranix.pelranix.fragments.HintFragment;
import com.pelranix.pelranix.utilities.AnimationViewError;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.Constants;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.PushTokenCallback;
import com.pelranix.pelranix.utilities.UserRole;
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
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because setGoogleSignInValues passes this activity to
 * enableAutoManage as the failure listener. Connection problems with the Google API client then
 * arrive in onConnectionFailed below.
 */
public class SignUpActivity extends PelraNixBaseActivity
        implements
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Data-binding handle created in onCreate. Most views are reached through it, while several
     * fields below hold findViewById results taken from the same inflated layout.
     */
    private ActivitySignUpBinding binding;
    private UserRole userRole;
    /**
     * Set to this activity in onCreate and cast back to Activity when the response handlers build
     * a OneButtonDialog.
     */
    private Context context;
    /**
     * Preferences file opened in onCreate. The editor is created once and shared:
     * sendSignUpPostRequest stores pushToken through it and later clears it, appleSignIn stores
     * the chosen role, and onStop commits it.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private AnimationViewError viewErrorAnimation;
    /**
     * Local path of the cropped picture, set in onActivityResult. A null value makes
     * sendUploadPhotoRequest skip the upload and sign up without a photo. The
     * sign-up-without-photo button sets it back to null even after a crop.
     */
    private Uri profilePictureUri;
    private boolean pictureSelected;
    /**
     * Password hint popup, looked up in onCreate. The focus and click handlers call hide on it
     * without a null check, so they depend on the layout supplying R.id.hintFragment.
     */
    private HintFragment hintFragment;
    private TextView txt_signup_without_photo;
    private LinearLayout ll_basic_detail;
    private Button button_next;
    private LinearLayout ll_password;
    private Button buttonSignup_next;
    private ConstraintLayout backConstraintLayout;
    private TextInputLayout txt_input_password, txt_input_confirm_password;
    private TextView txt_register_2, txt_register_4;
    private TextView or_text_view;
    private ConstraintLayout google_sign_in_button;
    private ConstraintLayout  apple_sign_in_button;
    /**
     * Value sent as the picture parameter of the sign-up request. It is the literal NOT_SET when
     * no file is chosen, or a download URL built from the name the server returned after the
     * upload.
     */
    private String pictureURL;
    /**
     * Request code for the Google sign-in activity. onActivityResult compares against it to send
     * the result to handleSignInResult.
     */
    private int RC_SIGN_IN = 101;
    /**
     * While true, dispatchTouchEvent swallows every touch. Only
     * showProgressBarRemoveContinueButton sets it and removeProgressBarShowContinueButton clears
     * it, so each request that shows the spinner must hide it again or the screen stays frozen.
     */
    private Boolean disableAllTouches = false;

    /**
     * Set by either role tap and cleared again when the blacklist response resets a student
     * choice. While false, setLogin dims and disables the sign-up, Google and apple buttons.
     */
    private boolean isRoleSelected = false;

    /**
     * Tracks only the confirm-password field. The touch listener installed in onCreate flips it
     * together with that field's transformation method and the toggle icon.
     */
    private boolean isPasswordVisible = false;

    private FragmentManager fragmentManager;

    /**
     * The isFrom flags track the visible sign-up step for onClickBack_, and at most one is true at
     * a time. 1st means basic details are shown, 2nd the password step, 3rd the photo step, and
     * 4th means submission was started from the photo step. All false means the role selection
     * page, from which back leaves the activity.
     */
    private boolean  isFrom1st = false;

    private boolean  isFrom2nd = false;

    private boolean  isFrom3rd = false;

    private boolean  isFrom4th = false;

    /**
     * Result of checkBlockedDevices. While true, a student tap shows DeviceBlockedDialogFragment
     * instead of choosing the role, and setLogin disables the student sign-up paths.
     */
    private boolean isDeviceBlocked = false;
    /**
     * Set when showing the blocked dialog failed with IllegalStateException. onResumeFragments
     * checks it, clears it and tries to show the dialog again.
     */
    private boolean showDeviceBlockedOnResumeFragments = false;
    /**
     * Any focus change on either password field, whether gaining or losing focus, hides the hint
     * popup, so a hint opened by onClickPasswordHintButton does not stay over the fields while the
     * user moves between them.
     */
    private void setOnFocusChangeListeners () {

        binding.editTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                hintFragment.hide();
            }
        });

        binding.editTextConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                hintFragment.hide();
            }
        });

    }

    // disable user touching screen
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        // Returning true without calling super marks the event as handled, so no view receives it.
        // This is what keeps every button inert while a request runs.
        if (!disableAllTouches) {
            consumed = super.dispatchTouchEvent(ev);
        } else {
            consumed = true;
        }
        return consumed;
    }

    /**
     * Wires the step buttons. Each network-bound action first calls isConnectedToServer and shows
     * the connection error dialog instead of acting when the server cannot be reached.
     */
    private void setOnClickListeners()
    {
        // On click privacy policy
        txt_register_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onClickPrivacy(); }
        });

        // On click terms
        txt_register_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onClickTerm(); }
        });

        // Dismiss keyboard when clicking any empty space
        binding.placeSnackbar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
            }
        });

        // Only visible when the intent carries isFromSetRole. It posts the idToken extra from the
        // launching intent together with the chosen role through sendGoogleSignInRolePostRequest.
        buttonSignup_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                    UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
                    String idToken = getIntent().getStringExtra("idToken");
                    // Any role other than TEACHER, including NOT_SIGNED_IN, is sent as student.
                    String role = (userRole == UserRole.TEACHER) ? "teacher" : "student";
                    WebClient.getInstance().sendGoogleSignInRolePostRequest(SignUpActivity.this, idToken, role);
                } else {
                    UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
                }
            }
        });

        binding.imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                    UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
                    // The crop picker result does not come back here. It arrives later in
                    // onActivityResult, which shows the picture and enables the upload button.
                    SignUpActivity.this.onChooseProfilePicture();
                    hintFragment.hide();
                } else {
                    UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
                }
            }
        });

        // Click to open the basic details page

        binding.buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                    // Entering step 1. Only isFrom1st is set, so a back press from here returns to
                    // role selection.
                    isFrom1st = true;
                    isFrom2nd = false;
                    isFrom3rd = false;
                    isFrom4th = false;
                    // placeSnackbar2 holds the role page, linearLayout5 the photo page, and
                    // ll_basic_detail and ll_password the two form steps. Each step change leaves
                    // exactly one of the four visible.
                    binding.placeSnackbar2.setVisibility(View.GONE);
                    binding.linearLayout5.setVisibility(View.GONE);
                    binding.editTextFirstName.requestFocus();
                    ll_basic_detail.setVisibility(View.VISIBLE);
                    ll_password.setVisibility(View.GONE);
                    UtilityFunctions.getInstance().showKeyboard(SignUpActivity.this);
                } else {
                    UtilityFunctions.getInstance().showConnectionErrorDialog(
                            SignUpActivity.this);
                }
            }
        });

        // Click to sign up without photo (upload form URL as null)
        binding.buttonSignUpWithoutPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                    try
                    {
                        UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
                        // Clearing the URI before onClickContinue forces the no-photo branch in
                        // sendUploadPhotoRequest, even if a picture was cropped earlier.
                        profilePictureUri = null;
                        // onClickContinue declares FileNotFoundException. The catch also swallows
                        // any other exception, in which case the photo step simply stays on
                        // screen.
                        onClickContinue(binding.buttonUpload);
                    } catch (Exception ex)
                    {
                        // Do nothing.  It should go to the next window on success.
                    }
                } else {
                    UtilityFunctions.getInstance().showConnectionErrorDialog(
                            SignUpActivity.this);
                }
            }
        });

        // Click to sign up with the selected photo
        binding.buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CCLogger.log_d("---A: binding.buttonUpload.setOnClickListener");
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                    try
                    {
                        UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
                        CCLogger.log_d("---A: binding.buttonUpload.setOnClickListener 1");
                        // Unlike the without-photo button, profilePictureUri is kept, so the
                        // cropped file is uploaded before the account is created.
                        onClickContinue(binding.buttonUpload);
                    } catch (Exception ex)
                    {
                        // Do nothing.  It should go to the next window on success.
                    }
                } else {
                    UtilityFunctions.getInstance().showConnectionErrorDialog(
                            SignUpActivity.this);
                }
            }
        });

        binding.buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {

                    // Equality is checked before length. Two different short passwords therefore
                    // show the mismatch message rather than the length dialog.
                    String password = binding.editTextPassword.getText().toString();
                    String confirmPassword = binding.editTextConfirmPassword.getText().toString();

                    if ( confirmPassword.equals(password)) {

                        // The minimum is 8 characters. The LengthFilter set in onCreate caps both
                        // fields at 32, so accepted passwords are 8 to 32 characters long.
                        if  (password.length() < 8) {
                            new OneButtonDialog((Activity) context)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.password_hint)
                                    .show();
                        } else  {
                            UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
                            isFrom1st = false;

                            isFrom2nd = false;
                            // Moving to step 3, the photo page. The password text stays in its
                            // field and is read again when the sign-up request is built.
                            isFrom3rd = true;
                            isFrom4th = false;
                            binding.placeSnackbar2.setVisibility(View.GONE);
                            binding.linearLayout5.setVisibility(View.VISIBLE);
                            ll_basic_detail.setVisibility(View.GONE);
                            ll_password.setVisibility(View.GONE);

                        }
                    } else {
                        // A mismatch marks both fields with red borders. The password and confirm
                        // TextWatchers reset the message on the next edit, and
                        // checkIfPasswordsMatch restores the normal borders.
                        binding.textViewErrorMessageConfirmPassword.setVisibility(View.VISIBLE);
                        binding.textViewErrorMessageConfirmPassword.setText(R.string.str_passwords_dont_match);
                        binding.textViewErrorMessageConfirmPassword.setTextColor(
                                getResources().getColor(R.color.error_color));
                        binding.editTextPassword.setBackground(getDrawable(R.drawable.rounded_rectangle_red_borders));
                        binding.editTextConfirmPassword.setBackground(getDrawable(R.drawable.rounded_rectangle_red_borders));
                    }
                } else {
                    UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, binding.editTextPassword);
                    UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
                }
            }
        });

        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                    UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
                    // All three validators run even after an earlier failure, so every bad field
                    // is queued and viewErrorAnimation.start animates them together.
                    Boolean hasError = false;
                    viewErrorAnimation.clear();

                    if (!(Validator.isNameValid(binding.editTextFirstName,
                            binding.editTextFirstName))) {
                        viewErrorAnimation.add(binding.editTextFirstName);
                        hasError = true;
                    }
                    if (!(Validator.isLastNameValid(binding.editTextLastName,
                            binding.editTextLastName))) {
                        viewErrorAnimation.add(binding.editTextLastName);
                        hasError = true;
                    }
                    if (!(Validator.isEmailValid(binding.editTextSchoolEmail,
                            binding.textViewErrorMessageEmail))) {
                        binding.textViewErrorMessageEmail.setVisibility(View.VISIBLE);
                        // The email error uses its own message view and red border, which the
                        // email TextWatcher clears on the next edit.
                        binding.editTextSchoolEmail.setBackground(getDrawable(R.drawable.rounded_rectangle_red_borders));
                        viewErrorAnimation.add(binding.editTextSchoolEmail);
                        binding.textViewErrorMessageEmail.setText(R.string.str_valid_email);
                        hasError = true;
                    }

                    if (hasError == false) {
                        // Connectivity is checked a second time after validation. checkValidEmail
                        // only moves on to the password step when the server accepts the address.
                        if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                            checkValidEmail();
                        } else {
                            UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, binding.textViewErrorMessageEmail);
                            UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
                        }
                    } else {
                        viewErrorAnimation.start();
                    }
                } else {
                    UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, binding.textViewErrorMessageEmail);
                    UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
                }
            }
        });
    }

    /**
     * Prepare and return the validate email request parameters
     * @param enteredEmail the email in the email field
     * @return the request parameters
     */
    public RequestParams prepareValidEmailRequest(String enteredEmail)
    {
        // Prepare the request content
        RequestParams requestParams = new RequestParams();
        requestParams.put("email", enteredEmail);
        return requestParams;
    }

    /**
     * Asks the server whether the entered address can be used. A success with a body moves to the
     * password step. A failure whose body has a message key clears the field and shows the
     * already-taken text. A failure without a body or without that key leaves the details step
     * unchanged.
     */
    private void checkValidEmail() {
        // Blocks touches until onFinish, so a second tap on Next cannot start a parallel check.
        showProgressBarRemoveContinueButton();

        RequestParams parameters = prepareValidEmailRequest(
                binding.editTextSchoolEmail.getText().toString());

        WebClient.getInstance().getRequest(this, // context
                "AppUsers/validateEmail", // url part
                parameters, // parameters
                new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(
                            int statusCode,
                            Header[] headers,
                            JSONObject response)
                    {
                        // A success with a null body leaves the details step shown with no
                        // message. The spinner is still removed in onFinish.
                        if(response != null)
                        {
                            try
                            {
                                // Step 2: only isFrom2nd is set, so back returns to the details
                                // page.
                                isFrom1st = false;

                                isFrom2nd = true;
                                isFrom3rd = false;
                                isFrom4th = false;
                                binding.placeSnackbar2.setVisibility(View.GONE);
                                binding.linearLayout5.setVisibility(View.GONE);
                                ll_basic_detail.setVisibility(View.GONE);
                                ll_password.setVisibility(View.VISIBLE);
                                binding.editTextPassword.requestFocus();
                                UtilityFunctions.getInstance().showKeyboard(SignUpActivity.this);

                            } catch(Exception ex)
                            {
                                // Do nothing.  It should go to the next window on success.
                            }
                        }
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            Throwable throwable,
                            JSONObject response)
                    {
                        CCLogger.log_e("Post image failure!");
                        if(response != null)
                        {
                            String errorResponse = "";
                            CCLogger.log_e("Received error response: " + response);
                            // Parse the error response
                            try
                            {
                                // The message value is read only to confirm that the key exists.
                                // Whatever it says, the UI shows str_email_already_taken and
                                // empties the field so the address has to be typed again.
                                errorResponse = response.get("message").toString();
                                binding.textViewErrorMessageEmail.setVisibility(View.VISIBLE);
                                binding.editTextSchoolEmail.setText("");
                                binding.textViewErrorMessageEmail.setText(R.string.str_email_already_taken);
                                binding.editTextSchoolEmail.setBackground(getDrawable(R.drawable.rounded_rectangle_red_borders));
                            }
                            catch (JSONException e)
                            {
                                errorResponse = getResources()
                                        .getString(R.string.error_message_unexpected);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The loopj handler calls onFinish after both success and failure, so
                        // touches are always released here.
                        removeProgressBarShowContinueButton();
                    }
                }
        );
    }


    /**
     * Each back press moves exactly one step back, following whichever isFrom flag is set. The
     * flags are tested in order 1st to 4th. From 4th the photo step is shown again rather than
     * left, so a failed upload can be retried.
     */
    public void onClickBack_(View v) {
        if  (isFrom1st) {
            UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
            binding.placeSnackbar2.setVisibility(View.VISIBLE);
            binding.linearLayout5.setVisibility(View.GONE);
            ll_basic_detail.setVisibility(View.GONE);
            ll_password.setVisibility(View.GONE);
             isFrom1st = false;
             isFrom2nd = false;
             isFrom3rd = false;
                isFrom4th = false;
        } else if (isFrom2nd) {
            binding.placeSnackbar2.setVisibility(View.GONE);
            binding.linearLayout5.setVisibility(View.GONE);
            ll_basic_detail.setVisibility(View.VISIBLE);
            ll_password.setVisibility(View.GONE);
            binding.editTextFirstName.requestFocus();
            UtilityFunctions.getInstance().showKeyboard(SignUpActivity.this);
             isFrom1st = true;
             isFrom2nd = false;
             isFrom3rd = false;
                isFrom4th = false;
        } else if (isFrom3rd) {
            binding.placeSnackbar2.setVisibility(View.GONE);
            binding.linearLayout5.setVisibility(View.GONE);
            ll_basic_detail.setVisibility(View.GONE);
            ll_password.setVisibility(View.VISIBLE);
            binding.editTextPassword.requestFocus();
            UtilityFunctions.getInstance().showKeyboard(SignUpActivity.this);
            isFrom1st = false;
            isFrom2nd = true;
            isFrom3rd = false;
                isFrom4th = false;
        } else if (isFrom4th) {
            UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
            binding.placeSnackbar2.setVisibility(View.GONE);
            binding.linearLayout5.setVisibility(View.VISIBLE);
            ll_basic_detail.setVisibility(View.GONE);
            ll_password.setVisibility(View.GONE);
             isFrom1st = false;
             isFrom2nd = false;
             isFrom3rd = true;
                isFrom4th = false;
        } else {
            UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, v);
            onBackPressed();
        }
    }


    /**
     * Save user data before closing the activity
     */
    @Override
    protected void onStop() {
        // Commits the shared editor synchronously whenever the activity stops, before the
        // superclass handles onStop.
        editor.commit();
        super.onStop();
    }

    /**
     * Hide the keyboard when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. The binding is still used here only to pass a view to the
        // keyboard helper.
        UtilityFunctions.getInstance().hideKeyboard(SignUpActivity.this, binding.editTextFirstName);
    }

    /**
     * Name fields get the letters-only filter and the email field gets the ignoreFirstWhiteSpace
     * filter. Every edit re-runs setNextButton or checkIfPasswordsMatch, so button states follow
     * the text as it is typed.
     */
    private void setAllEditTextListeners() {

        // Block invalid characters (like numbers) when typing
        // into the text field
        binding.editTextFirstName.setFilters(new InputFilter[]{UtilityFunctions.getInstance().onlyLetters()});
        binding.editTextLastName.setFilters(new InputFilter[]{UtilityFunctions.getInstance().onlyLetters()});
        binding.editTextSchoolEmail.setFilters(new InputFilter[] { UtilityFunctions.getInstance().ignoreFirstWhiteSpace() });

        binding.editTextFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setNextButton();
            }
        });

        binding.editTextLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setNextButton();
            }
        });

        binding.editTextSchoolEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any email edit restores the normal border. The error text is hidden only once
                // the field is non-empty, so deleting everything keeps a previous message visible.
                setNextButton();
                if  (binding.editTextSchoolEmail.getText().length() > 0) {
                    binding.textViewErrorMessageEmail.setVisibility(View.GONE);
                }
                binding.editTextSchoolEmail.setBackground(getDrawable(R.drawable.edit_text_design));
            }
        });

        binding.editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A password edit hides both error messages before re-checking, so a stale
                // mismatch from the continue handler disappears as soon as the user types.
                binding.textViewErrorMessagePassword.setVisibility(View.GONE);
                binding.textViewErrorMessageConfirmPassword.setVisibility(View.INVISIBLE);
                checkIfPasswordsMatch();
            }
        });

        binding.editTextConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reset the error message
                binding.textViewErrorMessageConfirmPassword.setVisibility(View.INVISIBLE);
                checkIfPasswordsMatch();
            }
        });
    }

    /**
     * Only checks lengths, never whether the two texts are equal; equality is checked in the
     * buttonContinue handler. Example: a password of 7 and a confirmation of 9 characters takes
     * the second branch, so the button stays enabled at alpha 0.5.
     */
    private void checkIfPasswordsMatch() {

        // Check the password and confirm password lengths
        if (binding.editTextPassword.getText() != null &&
                        binding.editTextConfirmPassword.getText() != null) {
            String password = binding.editTextPassword.getText().toString();
            String confirmPassword = binding.editTextConfirmPassword.getText().toString();

            // Check the passwords only if there are some characters in both fields
            if (!password.isEmpty() && !confirmPassword.isEmpty()) {
                // Greater than 7 means at least 8 characters, the same limit the continue handler
                // enforces.
                if ((confirmPassword.length() > 7)
                        && (password.length() > 7)) {
                    binding.buttonContinue.setEnabled(true);
                    binding.buttonContinue.setAlpha(1);
                    binding.buttonContinue.setBackground(getDrawable(R.drawable.rounded_rectangle_on_green));
                    binding.editTextPassword.setBackground(getDrawable(R.drawable.edit_text_design));
                    binding.editTextConfirmPassword.setBackground(getDrawable(R.drawable.edit_text_design));
                } else {
                    // Below the limit the button is dimmed but still enabled. A tap therefore
                    // reaches the length check in the continue handler, which shows the password
                    // hint dialog.
                    binding.buttonContinue.setEnabled(true);
                    binding.buttonContinue.setAlpha(0.5f);
                    binding.textViewErrorMessageConfirmPassword.setVisibility(View.INVISIBLE);
                    binding.editTextPassword.setBackground(getDrawable(R.drawable.edit_text_design));
                    binding.editTextConfirmPassword.setBackground(getDrawable(R.drawable.edit_text_design));
                }
            } else {
                // Do not show error message if at least one password field left empty
                binding.textViewErrorMessageConfirmPassword.setVisibility(View.INVISIBLE);
            }
        } else {
            // If either getText returns null, the confirm error view is shown in the error color
            // with whatever text it already holds.
            CCLogger.log_e("Error: Unknown error occured. " +
                    "editTextPassword.getText or editTextConfirmPassword.getText returned null");
            binding.textViewErrorMessageConfirmPassword.setVisibility(View.VISIBLE);
            binding.textViewErrorMessageConfirmPassword.setTextColor(
                    getResources().getColor(R.color.error_color));
        }
    }

    /**
     * Showing a DialogFragment after the activity's state has been saved throws
     * IllegalStateException. In that case the flag defers the dialog until onResumeFragments.
     */
    private void showDeviceBlockedDialog()
    {
        try
        {
            DeviceBlockedDialogFragment dialog = new DeviceBlockedDialogFragment();
            dialog.show(getSupportFragmentManager(), "Device blocked dialog fragment");
        }
        catch(IllegalStateException ex)
        {
            CCLogger.log_e(ex, "Could not show device blocked dialog");
            showDeviceBlockedOnResumeFragments = true;
        }
    }

    /**
     * Teacher is applied whether or not the device is blocked. It also clears the profile picture
     * errors, which the student path does not do.
     */
    public void onClickTeacher(View view)
    {
        isRoleSelected = true;
        toggleTeacherStudentButton(true);
        userRole = UserRole.TEACHER;
        CCLogger.log_d("Selected user role: " + userRole);
        clearProfilePictureErrors();
        hintFragment.hide();
        setLogin();
    }

    /**
     * isRoleSelected is set before the blocked check. On a blocked device only the dialog is
     * shown, and userRole, the icons and the buttons keep their previous state.
     */
    public void onClickStudent(View view)
    {
        isRoleSelected = true;
        if (isDeviceBlocked) {
            showDeviceBlockedDialog();
        } else {
            toggleTeacherStudentButton(false);
            userRole = UserRole.STUDENT;
            CCLogger.log_d("Selected user role: " + userRole);
            hintFragment.hide();
            setLogin();
        }
    }

    /**
     * Sets the entry buttons from isRoleSelected, userRole and isDeviceBlocked. Example: a blocked
     * device with TEACHER chosen gives all three buttons enabled at alpha 1. An unblocked device
     * with STUDENT chosen gives the same. Only blocked plus STUDENT gives disabled buttons at
     * alpha 0.5.
     */
    public  void setLogin() {
        if  (isRoleSelected == false) {
            binding.buttonSignup.setEnabled(false);
            binding.buttonSignup.setAlpha(0.5f);
            google_sign_in_button.setEnabled(false);
            google_sign_in_button.setAlpha(0.5f);
            apple_sign_in_button.setEnabled(false);
            apple_sign_in_button.setAlpha(0.5f);
            buttonSignup_next.setEnabled(true);
            buttonSignup_next.setAlpha(0.5f);
        } else {
            google_sign_in_button.setEnabled(!isDeviceBlocked || !userRole.equals(UserRole.STUDENT));
            google_sign_in_button.setAlpha(isDeviceBlocked && userRole.equals(UserRole.STUDENT) ? 0.5f : 1f);
            apple_sign_in_button.setEnabled(!isDeviceBlocked || !userRole.equals(UserRole.STUDENT));
            apple_sign_in_button.setAlpha(isDeviceBlocked && userRole.equals(UserRole.STUDENT) ? 0.5f : 1f);
            binding.buttonSignup.setEnabled(!isDeviceBlocked || !userRole.equals(UserRole.STUDENT));
            binding.buttonSignup.setAlpha(isDeviceBlocked && userRole.equals(UserRole.STUDENT) ? 0.5f : 1f);
            binding.buttonSignup.setBackground(getDrawable(R.drawable.login_buttons));
        }
        // When the screen was opened only to set a role, buttonSignup_next is the single action,
        // so it follows the same blocked-student rule. It sends every role other than TEACHER as
        // the student role, so on a blocked device it is enabled only for a teacher.
        if (getIntent().getBooleanExtra("isFromSetRole", false)) {
            buttonSignup_next.setEnabled(!isDeviceBlocked || userRole.equals(UserRole.TEACHER));
            buttonSignup_next.setAlpha(isDeviceBlocked && !userRole.equals(UserRole.TEACHER) ? 0.5f : 1f);
            buttonSignup_next.setBackground(getDrawable(R.drawable.rounded_rectangle_on_green));
        }

    }

    /**
     * Next is enabled only when all three detail fields are non-empty. Whether the content is
     * valid is checked later, when Next is tapped.
     */
    public void setNextButton(){
        if  ((binding.editTextFirstName.getText().toString().isEmpty()) ||
                (binding.editTextLastName.getText().toString().isEmpty()) ||
                 (binding.editTextSchoolEmail.getText().toString().isEmpty()))  {

            button_next.setEnabled(false);
            button_next.setAlpha(0.5f);
        } else {

            button_next.setEnabled(true);
            button_next.setAlpha(1f);
            button_next.setBackground(getDrawable(R.drawable.rounded_rectangle_on_green));
        }
    }

    /**
     * Swaps the icon resources so that only the chosen role shows its selected drawable.
     */
    private void toggleTeacherStudentButton(boolean isTeacherSelected)
    {
        GradientDrawable teacherBackground = (GradientDrawable) binding.imageButtonTeacher.getBackground();
        GradientDrawable studentBackground = (GradientDrawable) binding.imageButtonStudent.getBackground();
        if (isTeacherSelected)
        {
            binding.imageButtonTeacher.setImageResource(R.drawable.apple_selected);

            binding.imageButtonStudent.setImageResource(R.drawable.pencil);
        }
        else
        {
            binding.imageButtonTeacher.setImageResource(R.drawable.apple);

            binding.imageButtonStudent.setImageResource(R.drawable.pencil_selected);
        }
    }

    /**
     * Called in onCreate while userRole is still NOT_SIGNED_IN, so both role backgrounds become
     * transparent. The casts require both role buttons to have GradientDrawable backgrounds.
     */
    private void setTeacherStudentButton()
    {
        if (userRole.equals(UserRole.NOT_SIGNED_IN))
        {
            GradientDrawable unselectedTeacherBackground =
                    (GradientDrawable) binding.imageButtonTeacher.getBackground();
            GradientDrawable unselectedStudentBackground =
                    (GradientDrawable) binding.imageButtonStudent.getBackground();
            unselectedTeacherBackground.setColor(getResources().getColor(
                    R.color.colorTransparent));
            unselectedStudentBackground.setColor(getResources().getColor(
                    R.color.colorTransparent));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: userRole must be set before setTeacherStudentButton reads it, and
        // the findViewById fields must be assigned before the visibility setup and before
        // setOnClickListeners uses them.
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_sign_up);

        context = this;

        initializeConnectionSnackbar();

        // Initialize SharedPreferences
        settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        editor = settings.edit();

        // No profile picture, yet
        pictureSelected = false;

        // No user role selected, yet
        userRole = UserRole.NOT_SIGNED_IN;

        // Initialize animations error list
        viewErrorAnimation = new AnimationViewError(this);

        // Block entering more than 32 character in the password text fields
        binding.editTextPassword.setFilters( new
                InputFilter[]{new InputFilter.LengthFilter(32)});
        binding.editTextConfirmPassword.setFilters( new
                InputFilter[]{new InputFilter.LengthFilter(32)});


        // Set button background
        setTeacherStudentButton();

        // Check the blocked devices
        checkBlockedDevices();

        // Get reference to the fragment containing the password hints.
        hintFragment = (HintFragment) getSupportFragmentManager()
                .findFragmentById(R.id.hintFragment);
        // Only the parent layout setup is guarded. Other uses of hintFragment in this class assume
        // the lookup succeeded.
        if(hintFragment != null) {
            hintFragment.setParentLayout(binding.placeSnackbar); }

        fragmentManager = getSupportFragmentManager ();

        // Set up Google Sign In
        setGoogleSignInValues();

        buttonSignup_next = findViewById(R.id.buttonSignup_next);

        google_sign_in_button = findViewById(R.id.google_sign_in_button);

        apple_sign_in_button = findViewById(R.id.apple_sign_in_button);

        backConstraintLayout = findViewById(R.id.backConstraintLayout);

        or_text_view = findViewById(R.id.or_text_view);

        txt_signup_without_photo = findViewById(R.id.button_sign_up_without_photo);

        ll_basic_detail = findViewById(R.id.ll_basic_detail);

        button_next = findViewById(R.id.button_next_);

        ll_password = findViewById(R.id.ll_password);

        txt_input_password = findViewById(R.id.txt_input_password);

        txt_input_confirm_password = findViewById(R.id.txt_input_confirm_password);

        txt_register_4 = findViewById(R.id.txt_register_4);

        txt_register_2 = findViewById(R.id.txt_register_2);


        // Initial screen: the role page is visible, every other step is hidden, and the social
        // buttons stay dimmed until a role tap runs setLogin.
        binding.placeSnackbar2.setVisibility(View.VISIBLE);

        binding.linearLayout5.setVisibility(View.GONE);

        ll_basic_detail.setVisibility(View.GONE);
        ll_password.setVisibility(View.GONE);

        google_sign_in_button.setEnabled(false);
        google_sign_in_button.setAlpha(0.5f);
        apple_sign_in_button.setEnabled(false);
        apple_sign_in_button.setAlpha(0.5f);

        // In the role-only mode the normal sign-up and social entries are hidden, leaving
        // buttonSignup_next as the single action.
        if (getIntent().getBooleanExtra("isFromSetRole", false)) {
            binding.buttonSignup.setVisibility(View.GONE);
            binding.view7.setVisibility(View.GONE);
            binding.vw2.setVisibility(View.GONE);
            or_text_view.setVisibility(View.GONE);
            google_sign_in_button.setVisibility(View.GONE);
            apple_sign_in_button.setVisibility(View.GONE);
            buttonSignup_next.setVisibility(View.VISIBLE);
        }
        // The toggle is the first CheckableImageButton found inside txt_input_password. If none is
        // found, no custom toggle logic is installed.
        View showPassword = findTogglePasswordButton(txt_input_password);
        if (showPassword != null) {
            txt_input_password.setPasswordVisibilityToggleDrawable(R.drawable.ic_close_eye);
            txt_input_password.setPasswordVisibilityToggleEnabled(true);
            // The confirm field's own toggle drawable is set to null, so only the password field
            // shows an eye icon.
            txt_input_confirm_password.setPasswordVisibilityToggleDrawable(null);
            txt_input_confirm_password.setPasswordVisibilityToggleEnabled(true);
            // On ACTION_UP it flips only the confirm field's transformation and swaps the eye
            // icon. Returning false leaves the event to the button's own click handling.
            showPassword.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_UP) {
                        // On click of show pass image
                        if  (isPasswordVisible) {
                            binding.editTextConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            txt_input_password.setPasswordVisibilityToggleDrawable(R.drawable.ic_close_eye);
                            isPasswordVisible = false;
                        } else {
                            binding.editTextConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            txt_input_password.setPasswordVisibilityToggleDrawable(R.drawable.ic_open_eye);
                            isPasswordVisible = true;
                        }
                    }
                    return false;
                }
            });
        }

        // Listeners are attached only after every view field is assigned. evaluateIntent runs
        // last, so a redirect is handled once the screen is fully set up.
        setAllEditTextListeners();
        setOnClickListeners();
        setOnFocusChangeListeners();
        evaluateIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
    }

    /**
     * Handles a redirect_sign_up deep link. It reads state, idToken, code, role and names from the
     * query, and posts them only when isStateValid accepts the state; otherwise it shows
     * InvalidAppleStateError. Intents without data or with another host are ignored, and
     * Objects.equals also tolerates a null host.
     */
    private void evaluateIntent () {
        Intent appleIntent = getIntent();
        if (appleIntent != null && appleIntent.getData() != null) {
            Uri data = appleIntent.getData();
            if (Objects.equals(data.getHost(), "redirect_sign_up")) {
                String state = data.getQueryParameter("state");
                String idToken = data.getQueryParameter("idToken");
                String code = data.getQueryParameter("code");
                String role = data.getQueryParameter("role");
                String firstName = data.getQueryParameter("firstName");
                String lastName = data.getQueryParameter("lastName");
                if (!UtilityFunctions.getInstance().isStateValid(this, state)) {
                    UtilityFunctions.getInstance().showErrorPopUp(this, new InvalidAppleStateError(this));
                } else {
                    WebClient.getInstance().sendAppleSignInPostRequest(this, idToken, code, role, firstName, lastName);
                }
            }
        }
    }


    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // The flag is cleared before retrying, so if the dialog fails again
        // showDeviceBlockedDialog can set it for the next resume.
        if(showDeviceBlockedOnResumeFragments)
        {
            showDeviceBlockedOnResumeFragments = false;
            showDeviceBlockedDialog();
        }
    }

    /**
     * This check is asynchronous. Until the response arrives isDeviceBlocked is false, so the
     * student role can be picked. When the response marks the device blocked while student is
     * already chosen, the role, icons and buttons are reset and the dialog is shown. With any
     * other role the buttons are updated to the blocked state. A failed request or missing keys
     * leave isDeviceBlocked false.
     */
    private void checkBlockedDevices()
    {
        // The response handler runs after onCreate has finished, so the views it touches are
        // already assigned when it runs.
        WebClient.getInstance().validateAppBlacklist(this,
                new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        CCLogger.logServerSuccess("Validate app blacklist success. Response is", response);
                        try
                        {
                            JSONObject data = response.getJSONObject("data");
                            isDeviceBlocked = data.getBoolean("isBlocked");
                            if(isDeviceBlocked && userRole.equals(UserRole.STUDENT))
                            {
                                binding.imageButtonTeacher.setImageResource(R.drawable.apple);
                                binding.imageButtonStudent.setImageResource(R.drawable.pencil);
                                isRoleSelected = false;
                                userRole = UserRole.NOT_SIGNED_IN;
                                setLogin();
                                showDeviceBlockedDialog();
                            }
                            else if(isDeviceBlocked)
                            {
                                setLogin();
                            }
                        }
                        catch(JSONException ex)
                        {
                            CCLogger.log_e(ex, "Could not retrieve response's data");
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse)
                    {
                        CCLogger.logServerFailure("Validate app blacklist failed. Response is", errorResponse);
                        // The parsed error is not shown, so a failed check leaves the screen in
                        // the unblocked state.
                        String errorFromServer = Validator.parseErrorResponse(errorResponse, null,
                                SignUpActivity.this);
                    }
                });
    }

    /**
     * Launches the crop activity only when checkForWriteExternalStoragePermission returns true.
     * Otherwise nothing starts here, and a later grant with request code 5 calls this method
     * again.
     */
    public void onChooseProfilePicture()
    {
        if(UtilityFunctions.getInstance().checkForWriteExternalStoragePermission(this))
        {
            // Pick the image using the CropImage library
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        }
    }

    /**
     * Restores the optional-picture label and hides the required-picture error.
     */
    private void clearProfilePictureErrors()
    {
        binding.textViewPictureOptional.setVisibility(View.VISIBLE);
        binding.textViewErrorMessagePictureRequired.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            // Write external storage permission request
            case 5:
                // The permission is re-read through checkSelfPermission rather than taken from
                // grantResults.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // On permission granted
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        // Settings: Write external storage permission rejected boolean set to false,
                        // so we can pick cropped image if needed
                        settings.edit().putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED",
                                false).apply();
                        onChooseProfilePicture();
                    } // Permission rejected and do not show again checkbox clicked.
                    else
                    {
                        // After a denial, a false rationale result is treated as the
                        // don't-ask-again choice and recorded in settings.
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            // Settings: Write external storage permission rejected boolean set to true
                            // since user checked the Do not show again checkbox.  We can't pick
                            // the cropped image since we can't upload it to the server!
                            settings.edit().
                                    putBoolean("WRITE_EXTERNAL_PERMISSION_REJECTED_AND_DO_NOT_SHOW_CLICKED",
                                            true).apply();
                        }
                    }
                }
                break;
            default:
                // Other request codes are passed on to the base activity unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Handles two result sources: the crop activity, matched by the library's request code, and
     * Google sign-in, matched by RC_SIGN_IN. super is always called afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Receiving result back from the cropping activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                clearProfilePictureErrors();
                pictureSelected = true;
                // Show picture from local storage in GUI
                Uri resultUri = Uri.parse(result.getUri().getPath());
                binding.imageViewCamera.setImageURI(resultUri);
                // Save picture url to send to server
                profilePictureUri = resultUri;
                // The upload button becomes usable only after a successful crop. A cancelled crop
                // changes nothing.
                binding.buttonUpload.setEnabled(true);
                binding.buttonUpload.setAlpha(1);
                binding.buttonUpload.setBackground(getDrawable(R.drawable.login_buttons));
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                // Error while cropping
                Exception error = result.getError();
                // A crop error is only logged. The previous picture and button state stay as they
                // were.
                CCLogger.log_e("Error when getting cropped image: " + error.toString());
            }
        }
        else if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
            // Touches are re-enabled after the result is handled. handleSignInResult may already
            // have done this on failure, and calling it twice is harmless.
            removeProgressBarShowContinueButton();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Submits in two stages. Without a picture it posts sign-up at once with picture set to
     * NOT_SET. With one it uploads the file to Images/dps/upload and posts sign-up only after a
     * success whose body contains the stored name. Every early return here leaves the photo step
     * on screen and touches enabled.
     */
    private void sendUploadPhotoRequest()
            throws FileNotFoundException
    {
        CCLogger.log_d("Sending upload photo request");
        if(profilePictureUri == null)
        {
            pictureURL = "NOT_SET";
            sendSignUpPostRequest(null);
            CCLogger.log_d("sendUploadPhotoRequest: Created Teacher without image");
        }
        else
        {
            // Check for write external storage permission before attempting to open file
            if (!UtilityFunctions.getInstance().checkForWriteExternalStoragePermission(SignUpActivity.this))
            {
                // Without the storage permission nothing is sent. The indefinite snackbar explains
                // why, and its OK action only dismisses it.
                final Snackbar alertSnackBar = Snackbar.make(
                        binding.placeSnackbar2,
                        R.string.storage_permission_explanation,
                        Snackbar.LENGTH_INDEFINITE);
                alertSnackBar.setAction(getResources().getString(android.R.string.ok), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        alertSnackBar.dismiss();
                    }
                });
                alertSnackBar.show();
                return;
            }
            // Name
            final String name =
                    "ProfilePicture"
                            + String.valueOf(new Random().nextInt(100000000))
                            + String.valueOf(Math.abs(
                            binding.editTextSchoolEmail.getText().toString().hashCode()));
            // Prepare the parameters
            RequestParams parameters = new RequestParams();

            // Actual file
            if(profilePictureUri != null && profilePictureUri.getPath() != null)
            {
                // Wrapping the saved path in a File works because onActivityResult stored a bare
                // path rather than a content URI.
                File pictureFile = new File(profilePictureUri.getPath());
                String fileContentType =
                        UtilityFunctions.getInstance().getFileContentType(pictureFile);

                CCLogger.log_d("sendUploadPhotoRequest: lagarto name: " + name);
                try
                {
                    // A missing file or an unknown content type aborts with a toast before any
                    // request. A SecurityException while checking is logged and also aborts.
                    if(!pictureFile.exists() || fileContentType == null)
                    {
                        Toast.makeText(
                                SignUpActivity.this,
                                R.string.error_message_retrieve_image,
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }
                catch(SecurityException ex)
                {
                    CCLogger.log_e("Read access to file was denied. Error: " + ex.fillInStackTrace());
                    return;
                }

                CCLogger.log_d("sendUploadPhotoRequest: lagarto: pictureFile " + pictureFile);
                // The same name is both the multipart field key and the base of the file name,
                // with getFileExtension appended. The success handler uses it to read
                // result.files[name][0].name. It is ProfilePicture, then a random number below
                // 100000000, then the absolute email hash; for example 42 and -1234 give
                // ProfilePicture421234.
                parameters.put(
                        name,
                        pictureFile,
                        fileContentType,
                        name
                                + UtilityFunctions.getInstance()
                                .getFileExtension(pictureFile));

                // The spinner is shown only once the request is certain to be sent, and the upload
                // handler's onFinish hides it.
                showProgressBarRemoveContinueButton();

                WebClient.getInstance().postRequest(
                        this, // context
                        "Images/dps/upload", // url
                        parameters, // parameters
                        new JsonHttpResponseHandler() // Response handler
                        {
                            @Override
                            public void onSuccess(
                                    int statusCode,
                                    Header[] headers,
                                    JSONObject response)
                            {
                                if(response != null)
                                {
                                    CCLogger.log_d("Received response: ");
                                    CCLogger.logJson(response.toString());
                                    String serverImageName;
                                    try
                                    {
                                        // Expected response shape: result.files holds an array
                                        // under the upload's own field name, and the first entry's
                                        // name is the server file name.
                                        serverImageName = response.getJSONObject("result")
                                                .getJSONObject("files")
                                                .getJSONArray(name)
                                                .getJSONObject(0)
                                                .getString("name");
                                        String url = "https://prod.app.example/api";
                                        // The stored URL is a fixed base plus
                                        // /Images/dps/download/ plus the server file name. It is
                                        // not taken from the upload response.
                                        pictureURL = url
                                                + "/Images/dps/download/"
                                                + serverImageName;
                                    }
                                    catch(JSONException ex)
                                    {
                                        String errorMessage;
                                        CCLogger.log_e("Could not retrieve \"name\" from response"
                                                + "\n"
                                                + ex.fillInStackTrace());
                                        try
                                        {
                                            errorMessage = getResources()
                                                    .getString(R.string.error_message_unexpected);
                                            new OneButtonDialog((Activity) context)
                                                    .setTitle(R.string.error)
                                                    .setMessage(errorMessage)
                                                    .show();
                                        }
                                        catch(Resources.NotFoundException resEx)
                                        {
                                            CCLogger.log_e("Could not get string resource"
                                                    + "\n"
                                                    + resEx.fillInStackTrace());
                                        }
                                        catch(IllegalStateException illegStateEx)
                                        {
                                            CCLogger.log_e("Could not show dialog"
                                                    + "\n"
                                                    + illegStateEx.fillInStackTrace());
                                        }
                                        // Returning here skips sendSignUpPostRequest, so no
                                        // account is created without a usable upload answer.
                                        return;
                                    }
                                    CCLogger.log_d("Post image success!");
                                    // null means no push token yet, which makes
                                    // sendSignUpPostRequest fetch one before posting.
                                    sendSignUpPostRequest(null);
                                }
                            }

                            @Override
                            public void onFailure(
                                    int statusCode,
                                    Header[] headers,
                                    Throwable throwable,
                                    JSONObject response)
                            {
                                String errorMessage;
                                CCLogger.logServerFailure("Post image failure", response);
                                if(throwable != null)
                                {
                                    CCLogger.log_e(throwable, "Post image failure throwable");
                                }
                                // Default error message
                                errorMessage = getResources().getString(R.string.error_message_upload_profile_picture);
                                // At this point the response can be null since the request failed
                                // before reaching the server, in which case we have to take more
                                // human friendly approach to the error message.
                                if(response != null)
                                {
                                    // Known server codes map to specific upload messages. An empty
                                    // or unknown code keeps the default message.
                                    String errorResponse = Validator.parseErrorResponse(response, null, SignUpActivity.this);
                                    if (!errorResponse.isEmpty())
                                    {
                                        switch(errorResponse)
                                        {
                                            case "INVALID_ARGUMENTS":
                                                errorMessage = getResources().getString(R.string.error_message_upload_profile_picture_invalid_arguments);
                                                break;
                                            case "INVALID_TYPE":
                                                errorMessage = getResources().getString(R.string.error_message_upload_profile_picture_invalid_type);
                                                break;
                                            case "BUCKET_NOT_FOUND":
                                                errorMessage = getResources().getString(R.string.error_message_upload_profile_picture_bucket_not_found);
                                                break;
                                            default:
                                                // Nothing to do,
                                                // errorMessage was set to it's default value
                                        }
                                    }
                                }
                                // At this point the throwable can be any exception error
                                // so it is used for the error message.
                                String errorThrowable = Validator.parseThrowable(throwable, null, SignUpActivity.this);
                                // The throwable is checked after the server code, so a timeout,
                                // network or SSL category overrides any message chosen from the
                                // response.
                                if (!errorThrowable.isEmpty())
                                {
                                    switch(errorThrowable)
                                    {
                                        case "timed out":
                                            errorMessage = getResources().getString(R.string.error_message_upload_picture_connection_time_out);
                                            break;
                                        case "network unreachable":
                                            errorMessage = getResources().getString(R.string.error_message_upload_picture_no_connection);
                                            break;
                                        case "ssl exception":
                                            errorMessage = getResources().getString(R.string.error_message_upload_picture_ssl_exception);
                                            break;
                                        default:
                                            // Nothing to do,
                                            // errorMessage keeps its current value
                                    }
                                }
                                // Show dialog containing the error
                                try
                                {
                                    // Both resource lookup and dialog display can fail, for
                                    // example after the activity has finished. Such failures are
                                    // logged and the user sees nothing.
                                    new OneButtonDialog((Activity) context)
                                            .setTitle(R.string.error)
                                            .setMessage(errorMessage)
                                            .show();
                                }
                                catch(Resources.NotFoundException resEx)
                                {
                                    CCLogger.log_e("Could not get string resource"
                                            + "\n"
                                            + resEx.fillInStackTrace());
                                }
                                catch(IllegalStateException illegStateEx)
                                {
                                    CCLogger.log_e("Could not show dialog"
                                            + "\n"
                                            + illegStateEx.fillInStackTrace());
                                }
                            }

                            @Override
                            public void onFinish()
                            {
                                // Touches come back after the upload succeeds or fails. A
                                // successful upload then starts the sign-up request, which shows
                                // no spinner of its own.
                                removeProgressBarShowContinueButton();
                            }
                        }
                );
            }
        }
    }

    /**
     * Send sign up request to the server
     */
    private void sendSignUpPostRequest(String pushToken)
    {
        RequestParams parameters = new RequestParams();
        // The first call passes null, so this branch fetches a push token and calls the method
        // again with it. The request is therefore sent only once a token exists. If fetching
        // fails, a toast is shown and nothing is posted.
        if  (pushToken == null || pushToken.isEmpty()) {
            UtilityFunctions.getInstance().getPushToken(new PushTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    sendSignUpPostRequest(token);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(SignUpActivity.this,
                                    R.string.error_message_unexpected,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            });
        } else  {
            // The token is applied at once. A successful sign-up later clears the whole
            // preferences file before saveValuesToCache writes the new values.
            editor.putString("pushToken", pushToken).apply();
            // Names are trimmed and internal runs of spaces collapsed, for example "  A   B "
            // becomes "A B". Email and password are sent exactly as typed.
            parameters.put("firstName", binding.editTextFirstName
                    .getText()
                    .toString()
                    .trim()
                    .replaceAll(" +", " "));
            parameters.put("lastName", binding.editTextLastName
                    .getText()
                    .toString()
                    .trim()
                    .replaceAll(" +", " "));
            parameters.put("email", binding.editTextSchoolEmail.getText().toString());
            parameters.put("password", binding.editTextPassword.getText().toString());
            // Any role other than TEACHER is posted as student, the same mapping used by the
            // Google and role-only paths.
            parameters.put("role", (userRole == UserRole.TEACHER) ? "teacher" : "student");
            parameters.put("picture", pictureURL);
            parameters.put("pushToken", pushToken);
            CCLogger.log_d("Sending sign up post request");
            WebClient.getInstance().postRequest(this, "AppUsers", parameters, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(
                        int statusCode,
                        Header[] headers,
                        JSONObject response)
                {
                    CCLogger.log_d("Sign up post request success");
                    if(response != null)
                    {
                        CCLogger.log_d("Received response " + response);
                        // Clear all shared preferences before saving the new values
                        editor.clear();
                        // commit writes the clear synchronously, so the cache starts empty before
                        // saveValuesToCache runs.
                        editor.commit();
                        UtilityFunctions.getInstance().saveValuesToCache(SignUpActivity.this, response);
                    }
                    // The follow-up sign-in also runs when the response body was null, using the
                    // same email and password still in the fields.
                    String email = binding.editTextSchoolEmail.getText().toString();
                    String password = binding.editTextPassword.getText().toString();
                    WebClient.getInstance().sendSignInPostRequest(SignUpActivity.this, email,
                            password, null, null, null);
                }

                @Override
                public void onFailure(
                        int statusCode,
                        Header[] headers,
                        Throwable throwable,
                        JSONObject response)
                {
                    String errorMessage;
                    CCLogger.logServerFailure("Sign up post request failure", response);
                    if (throwable != null)
                    {
                        CCLogger.log_e(throwable, "Sign up post request failure throwable");
                    }
                    // Default error message
                    errorMessage = getResources().getString(R.string.error_message_sign_up);
                    // At this point the response can be null since the request failed
                    // before reaching the server, in which case we have to take more
                    // human friendly approach to the error message.
                    if(response != null)
                    {
                        String errorResponse = Validator.parseErrorResponse(response, null, SignUpActivity.this);
                        if (!errorResponse.isEmpty())
                        {
                            switch(errorResponse)
                            {
                                case "INVALID_ARGUMENTS":
                                    // Here INVALID_ARGUMENTS is shown as email in use, while the
                                    // upload handler maps the same code to an invalid-arguments
                                    // message.
                                    errorMessage = getResources().getString(R.string.error_message_email_in_use);
                                    break;
                                case "INVALID_TYPE":
                                    errorMessage = getResources().getString(R.string.error_message_sign_up_invalid_type);
                                    break;
                                case "BUCKET_NOT_FOUND":
                                    errorMessage = getResources().getString(R.string.error_message_sign_up_bucket_not_found);
                                    break;
                                default:
                                    // Nothing to do,
                                    // errorMessage was set to it's default value
                            }
                        }
                    }
                    // As in the upload handler, a recognised throwable category replaces any
                    // message derived from the server code.
                    String errorThrowable = Validator.parseThrowable(throwable, null, SignUpActivity.this);
                    if (!errorThrowable.isEmpty())
                    {
                        switch(errorThrowable)
                        {
                            case "timed out":
                                errorMessage = getResources().getString(R.string.error_message_sign_up_connection_time_out);
                                break;
                            case "network unreachable":
                                errorMessage = getResources().getString(R.string.error_message_sign_up_no_connection);
                                break;
                            case "ssl exception":
                                errorMessage = getResources().getString(R.string.error_message_sign_up_ssl_exception);
                                break;
                            default:
                                // Nothing to do,
                                // errorMessage keeps its current value
                        }
                    }
                    // Show dialog containing the error
                    try
                    {
                        // Failures to build or show the dialog are logged only, so the user may
                        // see no error at all.
                        new OneButtonDialog((Activity) context)
                                .setTitle(R.string.error)
                                .setMessage(errorMessage)
                                .show();
                    }
                    catch(Resources.NotFoundException resEx)
                    {
                        CCLogger.log_e("Could not get string resource"
                                + "\n"
                                + resEx.fillInStackTrace());
                    }
                    catch(IllegalStateException illegStateEx)
                    {
                        CCLogger.log_e("Could not show dialog"
                                + "\n"
                                + illegStateEx.fillInStackTrace());
                    }
                }

                @Override
                public void onFinish()
                {
                    // Runs after success or failure. On success this happens while the follow-up
                    // sign-in request may still be running.
                    removeProgressBarShowContinueButton();
                }
            });
        }
    }

    /**
     * Show animation of loading
     */
    public void showProgressBarRemoveContinueButton()
    {
        // Pairs with removeProgressBarShowContinueButton. While set, dispatchTouchEvent drops
        // every touch until the matching call.
        disableAllTouches = true;
        showProgressSpinner();
    }

    /**
     * Hide animation of loading
     */
    public void removeProgressBarShowContinueButton()
    {
        disableAllTouches = false;
        hideProgressSpinner();
    }

    public void onClickPasswordHintButton(View view)
    {
        // The popup is placed above the password field, adjusted by the current scroll of
        // placeSnackbar so it follows the scrolled form.
        hintFragment.showAbove(
                binding.editTextPassword,
                getResources().getString(R.string.hint_password_text_field),
                binding.placeSnackbar.getScrollY());
    }

    /**
     * Check that fields are valid and send the profile picture upload
     * and sign up requests
     * @param view the view clicked
     * @throws FileNotFoundException when try to read profile picture
     */
    public void onClickContinue(View view) throws FileNotFoundException
    {
        // Final check before submission. It resets the password, terms and picture error views,
        // then re-validates the role and the password confirmation, and sends nothing if either
        // fails.
        CCLogger.log_d("---A: OnClickContinue");
        Boolean showErrors = false;
        viewErrorAnimation.clear();
        binding.textViewErrorMessagePassword.setVisibility(View.INVISIBLE);
        binding.textViewErrorMessageConfirmPassword.setVisibility(View.INVISIBLE);
        binding.checkBoxTermsConditions.setTextColor(getResources().getColor(R.color.colorEditTextActual));
        clearProfilePictureErrors();

        // Check if teacher or student selected (mandatory)
        if(!Validator.isUserRoleSelected(userRole))
        {
            // All four role views are queued for the error animation, so both role buttons and
            // their labels animate together.
            showErrors = true;
            viewErrorAnimation.add(binding.imageButtonTeacher);
            viewErrorAnimation.add(binding.buttonTeacherText);
            viewErrorAnimation.add(binding.imageButtonStudent);
            viewErrorAnimation.add(binding.buttonStudentText);
        }

        // Check password confirmation
        if (!Validator.isPasswordConfirmationValid(
                binding.editTextPassword,
                binding.editTextConfirmPassword,
                binding.textViewErrorMessageConfirmPassword))
        {
            showErrors = true;
            // The validator also receives the error view. Here it is made visible and the confirm
            // field is marked with a red border.
            binding.textViewErrorMessageConfirmPassword.setVisibility(View.VISIBLE);
            viewErrorAnimation.add(binding.editTextConfirmPassword);
            binding.editTextConfirmPassword.setBackground(getDrawable(R.drawable.rounded_rectangle_red_borders));
        }

        // Based on all the validations above, check if there are any errors
        if (showErrors)
        {
            viewErrorAnimation.start();
        }
        else
        {
            // Check for internet connection and whether there is a need to upload
            // the cropped profile picture that got selected
            if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
                // A picture, if one was chosen, is uploaded first; sign-up follows from inside
                // sendUploadPhotoRequest.
                sendUploadPhotoRequest();
            } else {
                UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
            }
            // Control moves to the 4th step as soon as submission starts. This also happens when
            // offline, before any request completes, so back then returns to the photo step.
            isFrom3rd = false;
            isFrom2nd = false;
            isFrom1st = false;
            isFrom4th = true;
        }
    }

    /**
     * onClick when custom Google sign in button clicked
     */
    public void googleSignIn(View view)
    {
        // Touches stay blocked until onActivityResult receives RC_SIGN_IN. The intent comes from
        // the client built in setGoogleSignInValues and stored in Constants.mGoogleApiClient.
        if(UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this))
        {
            showProgressBarRemoveContinueButton();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(Constants.mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
        else
        {
            UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
        }
    }

    public void appleSignIn(View view)
    {
        if(UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this))
        {
            showProgressBarRemoveContinueButton();
            // The role is stored in preferences before the flow starts. Any role other than
            // TEACHER is stored as the student role.
            editor.putString("appleSignInRole", (userRole == UserRole.TEACHER) ? UserRole.TEACHER.getRole() : UserRole.STUDENT.getRole()).apply();
            UtilityFunctions.getInstance().startAppleSignIn(SignUpActivity.this);
        }
        else
        {
            UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
        }
    }

    /**
     * Set Google sign in options on create
     */
    private void setGoogleSignInValues()
    {
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        Constants.mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Handles the response of the user that be sent after sign in completed
     * @param result result of sign in
     */
    private void handleSignInResult(GoogleSignInResult result)
    {
        // On success a pop-up is shown and the account's ID token is posted with the role through
        // sendGoogleSignInPostRequest. On failure only touches are restored.
        if (result.isSuccess())
        {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (UtilityFunctions.getInstance().isConnectedToServer(SignUpActivity.this)) {
                UtilityFunctions.getInstance().showsuccessfulPopUp(SignUpActivity.this);
                String idToken = acct.getIdToken();
                String role = (userRole == UserRole.TEACHER) ? "teacher" : "student";
                WebClient.getInstance().sendGoogleSignInPostRequest(this, idToken, role);
            } else {
                UtilityFunctions.getInstance().showConnectionErrorDialog(SignUpActivity.this);
            }
        }
        else
        {
            removeProgressBarShowContinueButton();
        }
    }

    /**
     * Handles the GoogleApiClientOnConnectionFailedListener
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called through enableAutoManage when the Google API client cannot connect. The result is
        // logged and a short toast is shown.
        Log.d("", "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Options to hide show password
     */
    private View findTogglePasswordButton(ViewGroup viewGroup) {
        // Depth-first search: nested groups are searched before later siblings, and the first
        // CheckableImageButton found is returned. It returns null when the tree has none.
        for (int i = 0, count = viewGroup.getChildCount(); i < count; ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                final View innerView = findTogglePasswordButton((ViewGroup) view);
                if (innerView != null) {
                    return innerView;
                }
            } else if (view instanceof CheckableImageButton) {
                return view;
            }
        }
        // Not found
        return null;
    }

    /**
     * Handles the hyperlink to view terms and condition
     */
    public void onClickTerm( ) {
        // Open the url in your browser
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.termly.io/document/terms-of-use-for-saas/062d98ef-988e-481d-9c05-bbc35161b77b"));
        // Opens the terms page through ACTION_VIEW. startActivity throws ActivityNotFoundException
        // if no app can handle the intent.
        startActivity(i);
    }

    /**
     * Handles the hyperlink to view privacy policy
     */
    public void onClickPrivacy( ) {
        // Open the url in your browser
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.termly.io/document/privacy-policy/a419c907-9462-44df-a2a3-4676cd2feb29"));
        // Opens the privacy page the same way as onClickTerm, through an ACTION_VIEW intent.
        startActivity(i);
    }

}
