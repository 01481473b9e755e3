/*
 * Checks user-entered form fields and turns server error responses and network failures into
 * on-screen messages. Each field check reads the text of an EditText, stops at the first rule that
 * fails, writes a string resource into an optional error TextView and returns false.
 * parseErrorResponse takes the error code from the top level or from a nested "error" object and
 * acts on a few codes with forced sign-out or toasts. Otherwise it falls back to message matching
 * keyed on the calling activity's name. The sign-out paths read TEST_MODE from the "PelraNix"
 * preferences; when it is set, they broadcast a test-ended event and delay navigation by one
 * second.
 */
package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.events.TestEndedEvent;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class Validator {

    private static final String TAG = Validator.class.getSimpleName();

    /**
     * Any role other than NOT_SIGNED_IN counts as selected.
     */
    public static boolean isUserRoleSelected(UserRole role) {
        return role != UserRole.NOT_SIGNED_IN;
    }

    public static boolean isNameValid(EditText firstNameEditText, TextView errorLabel) {

        String firstName = firstNameEditText.getText().toString();

        // The pattern is compiled again on every call. It is a single character class of symbols
        // and punctuation, so find() rejects the name if any one character belongs to it. The ^ is
        // literal because it is not first in the class, and the four backslashes in source become
        // one literal backslash. Plain letters and spaces are outside the class.
        Pattern specialCharacters = Pattern.compile(
                "[_§¨¬°${}\\[\\]º~`´═╦\"¹²³⁴£¢€¥₱¿¡ø…½⅓¼⅛⅔¾⅜⅝⅞∅ⁿ№—–·±★†‡„“”«»‚‘’‹›♣♠♪♥♦•√ΩΠμπ÷×¶∆←↑↓→′″∞≠≈‰℅©®™✓≤≥" + "&+,:;=" +
                        "\\\\?@#|/<>.^*()%!" + "]",
                Pattern.CASE_INSENSITIVE);

        // Rules run in this order and only the first failure is reported: empty, more than 28
        // UTF-16 chars, leading space, any digit, any listed symbol. For example, "Anna2" passes
        // the first three checks and fails on the digit rule.
        if (firstName.isEmpty()) {
            showErrorLabel(R.string.error_message_empty_field, errorLabel);
            return false;
        }

        if (firstName.length() > 28) {
            showErrorLabel(R.string.error_message_long_name, errorLabel);
            return false;
        }

        // Only a leading space is rejected. Trailing or repeated spaces pass, and the text is not
        // trimmed or written back here.
        if (firstName.startsWith(" ")) {
            showErrorLabel(R.string.error_message_name_starts_with_space, errorLabel);
            return false;
        }

        // matches() must cover the whole string, hence the .* on both sides; a single digit
        // anywhere fails the name.
        if (firstName.matches(".*\\d.*")) {
            showErrorLabel(R.string.error_message_name_numbers, errorLabel);
            return false;
        }

        if (specialCharacters.matcher(firstName).find()) {
            CCLogger.log_d("The name contains symbols");
            showErrorLabel(R.string.error_message_name_special_chars, errorLabel);
            return false;
        }

        return true;
    }

    /**
     * Applies the same rules and limits as isNameValid. It differs only in the last-name error
     * strings for the leading-space, digit and symbol cases; the empty and too-long messages are
     * shared.
     */
    public static boolean isLastNameValid(EditText lastNameEditText, TextView errorLabel) {

        String lastName = lastNameEditText.getText().toString();

        Pattern specialCharacters = Pattern.compile(
                "[_§¨¬°${}\\[\\]º~`´═╦\"¹²³⁴£¢€¥₱¿¡ø…½⅓¼⅛⅔¾⅜⅝⅞∅ⁿ№—–·±★†‡„“”«»‚‘’‹›♣♠♪♥♦•√ΩΠμπ÷×¶∆←↑↓→′″∞≠≈‰℅©®™✓≤≥" + "&+,:;=" +
                        "\\\\?@#|/<>.^*()%!" + "]",
                Pattern.CASE_INSENSITIVE);

        if (lastName.isEmpty()) {
            showErrorLabel(R.string.error_message_empty_field, errorLabel);
            return false;
        }

        if (lastName.length() > 28) {
            showErrorLabel(R.string.error_message_long_name, errorLabel);
            return false;
        }

        if (lastName.startsWith(" ")) {
            showErrorLabel(R.string.error_message_last_name_starts_with_space, errorLabel);
            return false;
        }

        if (lastName.matches(".*\\d.*")) {
            showErrorLabel(R.string.error_message_last_name_numbers, errorLabel);
            return false;
        }

        if (specialCharacters.matcher(lastName).find()) {
            CCLogger.log_d("The last name contains symbols");
            showErrorLabel(R.string.error_message_last_name_special_chars, errorLabel);
            return false;
        }

        return true;
    }


    public static boolean isEmailValid(EditText emailEditText, TextView errorLabel) {

        final String email = emailEditText.getText().toString();

        // Empty input gets the empty-field message before the format check, so a blank field is
        // never reported as an invalid address.
        if (email.isEmpty()) {
            showErrorLabel(R.string.error_message_empty_field, errorLabel);
            return false;
        }

        // Patterns.EMAIL_ADDRESS is Android's built-in address pattern. matches() needs the whole
        // text to fit it, and nothing is trimmed, so a surrounding space makes it fail.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErrorLabel(R.string.error_message_invalid_email, errorLabel);
            return false;
        }

        return true;
    }

    public static boolean isPasswordConfirmationValid(EditText passwordEditText, EditText confirmPasswordEditText, TextView errorLabel) {

        final String confirmPassword = confirmPasswordEditText.getText().toString();

        // Only the confirmation field is checked for emptiness. An empty password with a non-empty
        // confirmation fails at the comparison instead.
        if (confirmPassword.isEmpty()) {
            showErrorLabel(R.string.error_message_empty_field, errorLabel);
            return false;
        }

        // equals is an exact, case-sensitive comparison of the two texts.
        if (!passwordEditText.getText().toString().equals(confirmPassword)) {
            showErrorLabel(R.string.error_message_confirm_password_not_match, errorLabel);
            return false;
        }

        return true;
    }

    public static boolean isProfilePictureSelected(Boolean isSignUpProfileImageSelected) {
        return isSignUpProfileImageSelected;
    }

    /**
     * Parses error response and shows error messages.
     *
     * @param response Response object containing error.
     * @param context Context used to show error message.
     * @param errorLabel Optional TextView to show message on
     * @return Returns String that contains error code
     */
    public static String parseErrorResponse(JSONObject response, TextView errorLabel, final Context context) {

        // A null response returns the empty string, the same value as an unrecognised error, and
        // leaves the label untouched.
        if (response == null) return "";

        String errorMessageCode;

        // A top-level "code" is tried first. If it is absent, getString throws, and the null
        // marker sends the next step to the nested "error" object.
        try {
            errorMessageCode = response.getString("code");
        } catch (JSONException e) {
            errorMessageCode = null;
        }

        // If neither location has a code, the JSONException from the nested lookup is caught
        // below. The switch is then skipped and control goes to the activity-based matching.
        try {

            // [Custom] JSONObject error response message extraction:
            if (errorMessageCode == null)
                errorMessageCode = response.getJSONObject("error").getString("code");

            final Intent signInIntent = new Intent(context, SignInActivity.class);

            // [Standard] Extract error response:
            switch (errorMessageCode) {

                // Every matched case returns the code itself, so callers can branch on it. Most
                // cases only log the top-level "message", using the code when that key is missing.
                // Codes with no case leave the switch and fall through to the activity checks.
                case "ACCESS_DENIED":

                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "INVALID_ACCESS_TOKEN":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    // A missing TEST_MODE reads as 0, which takes the immediate sign-out path.
                    final SharedPreferences mPrefs = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);

                    int testingMode = mPrefs.getInt("TEST_MODE", 0);
                    if (testingMode != 0) {

                        // In test mode the test-ended event is posted first. The cache clear and
                        // sign-in navigation are then posted to the main looper to run 1000 ms
                        // later.
                        handleEndingTest();

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UtilityFunctions.getInstance().clearUserCacheOnSignOut(context);
                                Validator.navigateToSignInWithError(R.string.error_message_invalid_access_token, context);
                            }
                        }, 1000);
                    } else {
                        // Outside test mode the cache is cleared and the sign-in screen is opened
                        // at once, on the calling thread.
                        UtilityFunctions.getInstance().clearUserCacheOnSignOut(context);
                        Validator.navigateToSignInWithError(R.string.error_message_invalid_access_token, context);
                    }
                    return errorMessageCode;

                // Passing a null label makes the three-argument showErrorLabel show a Toast, even
                // when the caller supplied errorLabel.
                case "INTERNAL_SERVER_ERROR":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    // Show alert.
                    showErrorLabel(R.string.error_message_unexpected, null, context);
                    return errorMessageCode;

                case "LOGIN_FAILED":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                // Both code spellings share one toast, and errorLabel is not used here either.
                case "INVALID_CODE":
                case "WRONG_CODE":

                    CCLogger.log_d("Invalid code");
                    Validator.showErrorLabel(R.string.error_message_invalid_code, null, context);
                    return errorMessageCode;

                case "NO_DUPLICATE_RESOURCES":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "INVALID_ARGUMENTS":

                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "INVALID_TYPE":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;


                // Mirrors INVALID_ACCESS_TOKEN, including the one-second delay in test mode. It
                // opens sign-in before clearing the cache and passes the already-logged-in
                // message.
                case "ALREADY_LOGGED_IN":
                    CCLogger.log_d(response.optString("message", errorMessageCode));

                    // Same "PelraNix" file as in the INVALID_ACCESS_TOKEN branch.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                    int testMode = sharedPreferences.getInt("TEST_MODE", 0);

                    if (testMode != 0) {

                        handleEndingTest();

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Validator.navigateToSignInWithError(R.string.error_message_already_logged_in, context);

                                UtilityFunctions.getInstance().clearUserCacheOnSignOut(context);
                            }
                        }, 1000);
                    } else {
                        Validator.navigateToSignInWithError(R.string.error_message_already_logged_in, context);

                        UtilityFunctions.getInstance().clearUserCacheOnSignOut(context);
                    }

                    return errorMessageCode;


                case "INVALID_REQUEST":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "RESOURCE_NOT_FOUND":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "BUCKET_NOT_FOUND":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "ALREADY_JOINED":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;

                case "INVALID_APPLE_SIGN_IN_STATE":
                    CCLogger.log_d(response.optString("message", errorMessageCode));
                    return errorMessageCode;
            }

        } catch (JSONException e) {
            // Reached when neither "code" location exists. The method then continues to the
            // activity matching instead of returning.
            CCLogger.log_w("No JSON attribute found for given value\n" + e.fillInStackTrace());
        }

        // Handle alternative cases:

        if (context instanceof Activity) {

            // getLocalClassName gives the activity's class name relative to the app package, so
            // these labels only match activities in the activities subpackage. A non-Activity
            // context skips this block and returns the empty string.
            switch (((Activity) context).getLocalClassName()) {

                case "activities.SignUpActivity":

                    try {
                        // Sign-up reads error.message. A message containing "Email already exists"
                        // sets the email-in-use label and returns "email"; any other message
                        // breaks out to the final empty return.
                        String message = response.getJSONObject("error")
                                .getString("message");

                        if (message.contains("Email already exists")) {
                            showErrorLabel(R.string.error_message_email_in_use, errorLabel);
                            return "email";
                        }

                    } catch (JSONException e) {
                        CCLogger.log_e("Couldn't get string from JSON Object" + e.fillInStackTrace());
                    }

                    break;

                case "activities.CreateClassActivity":

                    try {

                        // Class creation reports duplicates under error.errmsg, matched on the
                        // substring "duplicate key".
                        String errorMessage = response.getJSONObject("error")
                                .getString("errmsg");

                        if (errorMessage.contains("duplicate key")) {
                            showErrorLabel(R.string.error_message_class_exists, errorLabel);
                            return "duplicate";
                        }

                    } catch (JSONException e) {
                        CCLogger.log_e("Could not retrieve error message from JSON Object" + e.fillInStackTrace());
                    }
                    break;

                case "activities.CalcControlRulesActivity":
                case "activities.DuplicateClassActivity":
                case "activities.RenameClassActivity":

                    try {

                        // These screens look under Result.errmsg first, and only a missing path
                        // makes the catch retry error.errmsg. A Result message without "duplicate
                        // key" is therefore not retried and falls through to the empty return.
                        String errorMessage = response.getJSONObject("Result")
                                .getString("errmsg");

                        if (errorMessage.contains("duplicate key")) {
                            showErrorLabel(R.string.error_message_class_exists, errorLabel);
                            return "duplicate";
                        }
                    } catch (JSONException e) {

                        CCLogger.log_e("Could not retrieve error message from JSON Object\n" + e.fillInStackTrace());

                        try {

                            String errorMessageText = response.getJSONObject("error")
                                    .getString("errmsg");

                            if (errorMessageText.contains("duplicate key")) {
                                showErrorLabel(R.string.error_message_class_exists, errorLabel);
                                return "duplicate";
                            }

                        } catch (JSONException ex) {
                            CCLogger.log_e("Could not retrieve error message from JSON Object\n" + ex.fillInStackTrace());
                        }
                    }

                    break;
            }
        }

        // The empty string means nothing was recognised, the same value as for a null response.
        return "";
    }

    /**
     * Broadcasting test ending.
     */
    private static void handleEndingTest() {
        // Posts on the default EventBus with the INVALID_ACCESS_TOKEN reason; both test-mode
        // sign-out branches of parseErrorResponse call it.
        EventBus.getDefault().post(new TestEndedEvent(TestEndedEvent.INVALID_ACCESS_TOKEN));
    }

    public static String parseThrowable(Throwable error, TextView errorLabel, Context context) {

        if (error == null) return "";

        // Types are matched in order, and the first hit shows its message and returns a short tag.
        // A null error or an unmatched type returns the empty string with nothing shown. With a
        // null label each message appears as a long Toast.
        if (error instanceof ConnectTimeoutException || error instanceof SocketTimeoutException) {
            showErrorLabel(R.string.error_message_connection_time_out, errorLabel, context);
            return "timed out";
        }

        if (error instanceof ConnectException || error instanceof UnknownHostException) {
            // Connection and unknown-host errors only count when their message contains
            // "unreachable". Otherwise they fall through to the SSL check and then to the empty
            // return.
            if (error.getLocalizedMessage().contains("unreachable")) {
                showErrorLabel(R.string.error_message_no_connection, errorLabel, context);
                return "network unreachable";

            }
        }

        if (error instanceof SSLException) {
            showErrorLabel(R.string.error_message_ssl_exception, errorLabel, context);
            return "ssl exception";
        }

        return "";
    }


    public static boolean isCodeValid(EditText codeEditText) {
        final String classCode = codeEditText.getText().toString();

        // Requires exactly six characters, all digits. "123456" passes, "12345" fails on length
        // and "12a456" fails on the digit pattern. No error label is set here.
        if (classCode.length() != 6) {
            return false;
        }

        if (!classCode.matches("^\\d+$")) {
            return false;
        }

        return true;
    }

    public static boolean isClassNameValid(EditText classNameEditText, TextView errorLabel) {

        String className = classNameEditText.getText().toString();

        // Remove extra white spaces
        className = className.trim().replaceAll(" +", " ");

        // The cleaned text is written back to the field, so the user sees the collapsed spaces
        // even when validation fails. For example, "  Math   101 " becomes "Math 101". Only spaces
        // are collapsed, not tabs.
        classNameEditText.setText(className);

        if (className.isEmpty()) {
            showErrorLabel(R.string.error_message_empty_field, errorLabel);
            return false;
        }

        if (className.startsWith(" ")) {
            showErrorLabel(R.string.error_message_name_starts_with_space, errorLabel);
            return false;
        }

        // The 24-character limit is checked after cleanup, so collapsed spaces do not count
        // against it.
        if (className.length() > 24) {
            showErrorLabel(R.string.error_message_long_class_name, errorLabel);
            return false;
        }

        return true;
    }
    public static boolean isCalcControlNameValid(EditText calcControlNameEditText, Context context) {

        String calcControlName = calcControlNameEditText.getText().toString();

        // Remove extra white spaces
        calcControlName = calcControlName.trim().replaceAll(" +", " ");

        // Cleanup and write-back work as in isClassNameValid. When the result is empty, a short
        // toast is shown and the field gets a hint from a string resource; no error label is used.
        calcControlNameEditText.setText(calcControlName);

        if (calcControlName.isEmpty()) {

            Toast.makeText(context, R.string.error_message_empty_calc_control_name, Toast.LENGTH_SHORT).show();
            calcControlNameEditText.setHint(R.string.alternative_title_action_bar_calccontrol_rules_activity);
            return false;
        }
        return true;
    }


    /**
     * Without a label this overload shows nothing, whereas the three-argument form below falls
     * back to a Toast.
     */
    public static void showErrorLabel(int message, TextView errorLabel) {
        if (errorLabel != null) {
            errorLabel.setText(message);
        }
    }
    public static void showErrorLabel(int message, TextView errorLabel, Context context) {
        if (errorLabel != null) {
            errorLabel.setText(message);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
    private static void navigateToSignInWithError(int message, final Context context) {
        final Intent signInIntent = new Intent(context, SignInActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen. The
        // message resource id travels as an int extra.
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        signInIntent.putExtra("NAVIGATE_TO_SIGN_IN_WITH_ERROR_INTENT", message);

        context.startActivity(signInIntent);

        // finishAffinity closes the calling activity and the ones below it in the same task. If it
        // throws IllegalStateException, the error is logged and the method returns normally.
        if (context instanceof Activity) {
            try {
                ((Activity) context).finishAffinity();
            } catch (java.lang.IllegalStateException e) {
                CCLogger.log_e("Error: Failed to finish affinity");
            }
        }
    }

    public static void hideErrorLabel(TextView errorLabel) {
        // Unlike showErrorLabel, this method does not check for null, so a label must be passed.
        errorLabel.setText("");
    }

    public static void setEditTextError(EditText editText, Context context) {
        // Sets the red-bordered background, then focuses the field and puts the cursor after its
        // last character.
        editText.setBackground(context.getResources().getDrawable(R.drawable.rounded_rectangle_on_green_background_red_borders));
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }
    public static void setEditTextError(EditText editText, Drawable background, Context context) {
        // Does the same as the overload above, but with a background chosen by the caller.
        editText.setBackground(background);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }
    public static void removeEditTextError(Drawable background, EditText... editTexts) {
        // Puts one shared background on every field given; with no fields, nothing happens.
        for (EditText editText : editTexts) {
            editText.setBackground(background);
        }
    }
}
