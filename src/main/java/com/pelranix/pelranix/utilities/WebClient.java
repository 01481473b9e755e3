/*
 * Wraps one shared AsyncHttpClient through which the app's server calls are sent. The generic
 * post, get and delete helpers put the API base URL in front of an endpoint string. When their
 * connectivity check fails they send nothing and only call the handler's sendFinishMessage, so
 * just onFinish runs. Most request methods read userAccessToken from the "PelraNix" preferences,
 * add it as an access_token query value, build a body with a prepare helper and attach a handler
 * that updates screens, writes preferences or starts activities. Sign-in flows post to a login
 * endpoint, run a device blacklist check for students, then cache the response and open the
 * calculator screen with the back stack cleared.
 */
package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.ChangePasswordActivity;
import com.pelranix.pelranix.activities.ChooseProfilePictureActivity;
import com.pelranix.pelranix.activities.DeleteAccountActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.activities.SignUpActivity;
import com.pelranix.pelranix.fragments.DeviceBlockedDialogFragment;
import com.pelranix.pelranix.utilities.errortypes.InvalidAppleStateError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one AsyncHttpClient for the whole app in an eagerly built singleton, with one analytics
 * in-progress flag beside it. Many methods call getInstance() rather than using this directly, but
 * both refer to the same object, so the client and the flag are shared by every caller.
 */
public class WebClient {
    // Tag for join or reconnect HTTP requests
    public static final String JOIN_OR_RECONNECT_TAG = "JOIN_OR_RECONNECT_TAG";

    // Singleton
    private static final WebClient ourInstance = new WebClient();

    // AsyncHttpClient that will make all the HTTP requests.
    private AsyncHttpClient client;

    // Flag to prevent the user from sending another analytics request while waiting for a response
    private Boolean analyticsRequestInProgress = false;

    /**
     * The instance is created once when the class is initialised, so every call returns that same
     * object and builds nothing.
     */
    public static synchronized WebClient getInstance() {
        return ourInstance;
    }

    /**
     * Private, so the static field is the only place an instance is built; the client inside it is
     * then reused for every request.
     */
    private WebClient() {
        client = new AsyncHttpClient();
    }

    //<editor-fold desc="Methods used to make HTTP requests">
    public void postRequest(final Context context, final String urlString, final RequestParams params, final AsyncHttpResponseHandler handler) {
        // If the server is not reachable, no request is sent. sendFinishMessage makes the handler
        // run only onFinish, with neither success nor failure, so code that resets spinners or
        // flags in onFinish still runs. The Context is used only for this check.
        if(!UtilityFunctions.getInstance().isConnectedToServer(context)){
            handler.sendFinishMessage();
            return;
        }

        // params may be null, and then the overload without a body is used. urlString is appended
        // to the API base path as is, so it may carry its own query string, such as the
        // ?access_token= value most callers add.
        if(params != null) {
            client.post("https://api.server.example/api/" + urlString, params, handler);
        } else {
            client.post("https://api.server.example/api/" + urlString, handler);
        }
    }

    public void postRequestWithTag(final Context context, final String urlString, final RequestParams params, final AsyncHttpResponseHandler handler, String tag) {
        // Same offline behaviour as postRequest: only the handler's finish message is sent, and
        // nothing is tagged because no request exists.
        if(!UtilityFunctions.getInstance().isConnectedToServer(context)){
            handler.sendFinishMessage();
            return;
        }

        if(params != null) {
            // Tagging the returned RequestHandle lets cancelRequestWithTag later cancel every
            // request posted with the same tag, such as JOIN_OR_RECONNECT_TAG.
            client.post("https://api.server.example/api/" + urlString, params, handler).setTag(tag);
        } else {
            client.post("https://api.server.example/api/" + urlString, handler).setTag(tag);
        }
    }

    public void cancelRequestWithTag(String tag){
        // Cancels all pending requests that carry this tag. The true argument lets requests that
        // are already running be interrupted as well.
        client.cancelRequestsByTAG(tag, true);
    }

    public void getRequest(final Context context, String urlString, RequestParams params, AsyncHttpResponseHandler handler) {
        // Unlike postRequest and the other helpers, this GET is gated on isConnectedToInternet
        // rather than isConnectedToServer. The skip behaviour is the same, with only onFinish run.
        if(!UtilityFunctions.getInstance().isConnectedToInternet(context)){
            handler.sendFinishMessage();
            return;
        }

        if(params != null) {
            client.get("https://api.server.example/api/" + urlString, params, handler);
        } else {
            client.get("https://api.server.example/api/" + urlString, handler);
        }
    }

    public void getRequestWithoutConnectionLostBroadcast(final Context context, String urlString, RequestParams params, AsyncHttpResponseHandler handler){
            // Same body as getRequest, but gated on isConnectedToServer instead of
            // isConnectedToInternet. The poll-style getters below all use this variant.
            if(!UtilityFunctions.getInstance().isConnectedToServer(context)){
                handler.sendFinishMessage();
                return;
            }

            if(params != null) {
                client.get("https://api.server.example/api/" + urlString, params, handler);
            } else {
                client.get("https://api.server.example/api/" + urlString, handler);
            }
    }

    public void deleteRequest(final Context context, String urlString, RequestParams params, AsyncHttpResponseHandler handler){
        // DELETE counterpart of postRequest, with the same server check and the same null-params
        // handling.
        if(!UtilityFunctions.getInstance().isConnectedToServer(context)){
            handler.sendFinishMessage();
            return;
        }

        if(params != null) {
            client.delete("https://api.server.example/api/" + urlString, params, handler);
        } else {
            client.delete("https://api.server.example/api/" + urlString, handler);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Request Methods">
    public void sendSignInPostRequest(final Context context, String email, String password, final TextView textViewErrorMessage, final AnimationViewError viewErrorAnimation, final EditText editTextPassword) {
        // prepareSignInRequest lower-cases the email with Locale.ROOT, so mixed-case input matches
        // the stored account. The password is sent as typed.
        RequestParams params = prepareSignInRequest(email, password);

        // The progress bar replaces the action button only on the two authentication screens.
        // onFinish reverses exactly the same change for the same context type, so other contexts
        // see no UI change at all.
        if(context instanceof SignInActivity){
            ((SignInActivity) context).showProgressBarRemoveLogInButton();
        } else if(context instanceof SignUpActivity){
            ((SignUpActivity) context).showProgressBarRemoveContinueButton();
        }

        // Goes through postRequest, so when the server is unreachable only onFinish runs: the
        // buttons come back, but no error text is shown.
        WebClient.getInstance().postRequest(context, "AppUsers/login", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Signed in request success. Response is", response);
                // A null body on success does nothing further; the user stays on the screen once
                // onFinish restores the button.
                if (response != null) {
                    // role stays empty when data.user.role is missing. Such a response falls
                    // through to finishSigningIn like any non-student.
                    String role = "";
                    try{
                        role = response.getJSONObject("data").getJSONObject("user").getString("role");
                    } catch (JSONException e) {
                        // Do nothing. This can happen if the role is not returned by the server
                    }
                    // The comparison is case-sensitive. Only the exact student role goes through
                    // the device blacklist check first; every other value, including an empty one,
                    // signs in at once with isFromGoogle false.
                    if(role.equals(UserRole.STUDENT.getRole())){
                        checkIsDeviceBlocked(context, response, false);
                    } else {
                        finishSigningIn(context, response, false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Signed in request failed. Response is", errorResponse);
                // The returned string is compared with both a message form and a code form of the
                // login failure. Both that comparison and the later isEmpty check call methods on
                // it, so this call must return a non-null string even when errorResponse is null.
                String errorResponseString = Validator.parseErrorResponse(errorResponse, textViewErrorMessage, context);
                if (errorResponse != null && (errorResponseString.equals("login failed") || errorResponseString.equals("LOGIN_FAILED"))) {
                    // A null error TextView marks an automatic login with no form on screen.
                    // editTextPassword is cleared only in the manual branch, so it may be null
                    // when the TextView is null.
                    if (textViewErrorMessage != null) {
                        // Login failed
                        textViewErrorMessage.setVisibility(View.VISIBLE);
                        textViewErrorMessage.setText(R.string.error_message_invalid_credentials);
                        editTextPassword.setText("");
                        if (viewErrorAnimation != null) viewErrorAnimation.start();
                    } else {
                        // Automatic login failed
                        if (viewErrorAnimation != null) viewErrorAnimation.start();
                        // Automatic login gives no inline field for the error, so a long toast
                        // shows it instead.
                        Toast.makeText(context, R.string.error_message_automatic_login_failed, Toast.LENGTH_LONG).show();

                        // Return the user to the sign in activity if they were using the sign up activity
                        if(context instanceof SignUpActivity){
                            Intent intent = new Intent(context, SignInActivity.class);
                            context.startActivity(intent);
                        }
                    }
                }

                String throwableValidationResult = Validator.parseThrowable(throwable, textViewErrorMessage, context);
                // The unexpected-error label appears only when both parse calls return empty
                // strings, meaning neither the body nor the throwable was recognised. Example: an
                // error body of LOGIN_FAILED makes errorResponseString non-empty, so this label is
                // skipped and only the invalid-credentials handling above applies.
                if (errorResponseString.isEmpty() && throwableValidationResult.isEmpty()) {
                    //If it came here, it means that the error response it didn't have an handled code.
                    //If also the throwable if null, it means that the error is unexpected
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                }
            }

            @Override
            public void onFinish() {
                // Runs after onSuccess or onFailure and also when postRequest skipped the request,
                // so the button always comes back. On success it runs before any follow-up
                // blacklist request has answered.
                if(context instanceof SignInActivity){
                    ((SignInActivity) context).removeProgressBarShowLogInButton();
                } else if(context instanceof SignUpActivity){
                    ((SignUpActivity) context).removeProgressBarShowContinueButton();
                }
            }
        });
    }

    /**
     * Request to determine if the user's device is  blocked
     * @param signInResponse Sign in response JSON from server
     */
    private void checkIsDeviceBlocked(final Context context, final JSONObject signInResponse, final boolean isFromGoogleSignIn){
        // Sign-in completes only from this handler's success branch. A failed blacklist request, a
        // skipped offline request or a malformed body leaves the user on the current screen with
        // the button already restored. The login response is kept in the closure and is what gets
        // cached.
        getInstance().validateAppBlacklist(context, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Validate app blacklist success. Response is", response);
                try {
                    // A missing data object or isBlocked key throws JSONException, which is
                    // logged; the user is then neither blocked nor signed in.
                    if(response.getJSONObject("data").getBoolean("isBlocked")) {
                        // Blocked students only see the dialog. Nothing is cached and no activity
                        // is started.
                        showDeviceBlockedDialog(context);
                    } else {
                        // Popup state lives in its own preferences file, separate from the
                        // "PelraNix" file used for sign-in data.
                        SharedPreferences settings = context.getSharedPreferences("PelraNixPopUpStates", Context.MODE_PRIVATE);
                        // Reset the preference saying that we should not show another popup with the same build next time the student gets blocked
                        boolean shouldShowBlockedDeviceOnAppOpen = settings.getBoolean("shouldShowBlockedDeviceOnAppOpen", true);
                        // Writes only when the stored flag is false. In the usual case, where it
                        // is absent or already true, nothing is written.
                        if (!shouldShowBlockedDeviceOnAppOpen) {
                            SharedPreferences.Editor popUpStateEditor = settings.edit();
                            popUpStateEditor.putBoolean("shouldShowBlockedDeviceOnAppOpen", true);
                            popUpStateEditor.apply();
                        }
                        // The earlier sign-in response, not this blacklist response, is passed on
                        // and cached.
                        finishSigningIn(context, signInResponse, isFromGoogleSignIn);
                    }
                } catch(JSONException e){
                    CCLogger.log_e(e, "Could not retrieve signInResponse's data");
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Validate app blacklist failed. Response is", errorResponse);
                // The returned string is ignored. Apart from whatever parseErrorResponse shows, a
                // failed check ends the flow.
                Validator.parseErrorResponse(errorResponse, null, context);
            }
        });
    }

    private void showDeviceBlockedDialog(final Context context) {
        // The cast requires context to be a FragmentActivity. DialogFragment.show throws
        // IllegalStateException once the activity has saved its state; that is logged here and the
        // dialog is simply not shown.
        try {
            DeviceBlockedDialogFragment deviceBlockedDialogFragment = new DeviceBlockedDialogFragment();
            deviceBlockedDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "Device blocked dialog fragment");
        }
        catch (IllegalStateException e) {
            CCLogger.log_e(e, "Could not show device blocked dialog");
        }
    }

    /**
     * Final step shared by the password, Google and Apple sign-in paths. It records how the user
     * signed in, hands the whole response to saveValuesToCache, then replaces the task's
     * activities with the calculator screen.
     */
    private void finishSigningIn(Context context, JSONObject response, boolean isFromGoogleSignIn) {
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Save flag regarding whether the user logged in from sign in with Google
        editor.putBoolean("isFromGoogle", isFromGoogleSignIn);
        // apply writes asynchronously but updates the in-memory preferences at once, so code on
        // the next screen already reads the new isFromGoogle value.
        editor.apply();

        // Save values to cache to be accessed in the future
        UtilityFunctions.getInstance().saveValuesToCache(context, response);

        /* Proceed to Calculator activity */
        Intent calculatorActivityIntent = new Intent(context, CalculatorActivity.class);
        // The same flag travels as an extra, so the calculator screen can read it without going
        // back to preferences.
        calculatorActivityIntent.putExtra("isFromGoogle", isFromGoogleSignIn);
        calculatorActivityIntent.putExtra("shouldKeepScreenBrightness", true);
        // clear back stack
        ((Activity)context).finishAffinity();
        // The cast requires an Activity context. finishAffinity finishes the current activity and
        // those below it in the task, so pressing back from the calculator does not return to
        // sign-in.
        context.startActivity(calculatorActivityIntent);
    }

    public void sendSignOutPostRequest(final Context context) {
        // Send WebClient exit request to the server
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        // A missing token comes back as null, and string concatenation then writes the text "null"
        // into the query.
        String accessToken = settings.getString("userAccessToken", null);
        String signOutEndpoint = "AppUsers/logout" + "?access_token=" + accessToken;
        // The handler only logs and reports errors; no stored session data is cleared or changed
        // here.
        WebClient.getInstance().postRequest(context, signOutEndpoint, null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Log out successful. Response is", response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Log out failure. Response is", errorResponse);
                String validationResultServerError = Validator.parseErrorResponse(errorResponse, null, context);
                String validationResultServerTimeout = Validator.parseThrowable(throwable, null, context);

                // As in sign-in, the generic unexpected-error label appears only when neither the
                // error body nor the throwable parsed to a known message.
                if (validationResultServerError.isEmpty() && validationResultServerTimeout.isEmpty()) {
                    //If it came here, it means that the error response it didn't have an handled code.
                    //If also the throwable if null, it means that the error is unexpected
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                }
            }
        });
    }

    public void sendGoogleSignInRolePostRequest(final Context context, String accessToken, String role) {
        // prepareSetRoleInRequest puts only the role in the body. The accessToken argument reaches
        // the server only through the access_token query value below.
        RequestParams params = prepareSetRoleInRequest(accessToken, role);

        // Same progress-bar swap as sendSignInPostRequest, undone by this handler's onFinish.
        if (context instanceof SignInActivity) {
            ((SignInActivity) context).showProgressBarRemoveLogInButton();
        } else if (context instanceof SignUpActivity) {
            ((SignUpActivity) context).showProgressBarRemoveContinueButton();
        }

        WebClient.getInstance().postRequest(context, "AppUsers/setRole" + "?access_token=" + accessToken, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Signed in request success. Response is", response);
                // A null success body does nothing beyond onFinish. A missing role leaves it empty
                // and takes the else branch.
                if (response != null) {
                    String role = "";
                    try {
                        role = response.getJSONObject("data").getJSONObject("user").getString("role");
                    } catch (JSONException e) {
                        // Do nothing. This can happen if the role is not returned by the server
                        // In that case, we should direct the user to complete their account creation
                    }
                    // Here the match ignores case, and student and teacher both sign in directly.
                    // There is no blacklist check on this path, unlike the password and token
                    // sign-in paths.
                    if (role.equalsIgnoreCase(UserRole.STUDENT.getRole()) || role.equalsIgnoreCase(UserRole.TEACHER.getRole())) {
                        // Repeats finishSigningIn's steps inline with isFromGoogle fixed to true:
                        // save the flag, cache the response, clear the stack and open the
                        // calculator.
                        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Save flag regarding whether the user logged in from sign in with Google
                        editor.putBoolean("isFromGoogle", true);
                        editor.apply();

                        // Save values to cache to be accessed in the future
                        UtilityFunctions.getInstance().saveValuesToCache(context, response);

                        /* Proceed to Calculator activity */
                        Intent calculatorActivityIntent = new Intent(context, CalculatorActivity.class);
                        calculatorActivityIntent.putExtra("isFromGoogle", true);
                        calculatorActivityIntent.putExtra("shouldKeepScreenBrightness", true);
                        // clear back stack
                        ((Activity) context).finishAffinity();
                        context.startActivity(calculatorActivityIntent);
                    } else {
                        // Any other role sends the user to sign-up only when this runs from the
                        // sign-in screen. From the sign-up screen the user stays where they are.
                        if (context instanceof SignInActivity) {
                            Intent signUpIntent = new Intent(context, SignUpActivity.class);
                            signUpIntent.putExtra("isFromSetRole", true);
                            context.startActivity(signUpIntent);
                            ((SignInActivity) context).finish();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Signed in request failed. Response is", errorResponse);
                // optString returns an empty string for a missing field instead of throwing. Only
                // a login failure, matched by message or code, shows an error label; any other
                // failure just restores the buttons in onFinish.
                if (errorResponse != null && (errorResponse.optString("message").equals("login failed") || errorResponse.optString("code").equals("LOGIN_FAILED"))) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                }
            }

            @Override
            public void onFinish() {
                if (context instanceof SignInActivity) {
                    ((SignInActivity) context).removeProgressBarShowLogInButton();
                } else if (context instanceof SignUpActivity) {
                    ((SignUpActivity) context).removeProgressBarShowContinueButton();
                }
            }
        });
    }

    public void sendGoogleSignInPostRequest(final Context context, String idToken, String role) {
        // The role is sent with the token, so the server can assign it when the account is new.
        RequestParams params = prepareGoogleSignInRequest(idToken, role);
        if (context instanceof SignInActivity) {
            ((SignInActivity) context).showProgressBarRemoveLogInButton();
        } else if (context instanceof SignUpActivity) {
            ((SignUpActivity) context).showProgressBarRemoveContinueButton();
        }

        WebClient.getInstance().postRequest(context, "AppUsers/google/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Signed in request success. Response is", response);
                if (response != null) {
                    String role = "";
                    String accessToken = "";
                    try {
                        // Both lookups share one try. If role is missing, the throw also skips the
                        // accessToken lookup, so both stay empty and the user lands on sign-up
                        // with an empty idToken. If only accessToken is missing, role is kept and
                        // sign-in still proceeds.
                        role = response.getJSONObject("data").getJSONObject("user").getString("role");
                        accessToken = response.getJSONObject("data").getJSONObject("user").getString("accessToken");
                    } catch (JSONException e) {
                        // Do nothing. This can happen if the role is not returned by the server
                        // In that case, we should direct the user to complete their account creation
                    }
                    // Student and teacher both sign in with isFromGoogle true, but only students
                    // go through the blacklist check first.
                    if (role.equalsIgnoreCase(UserRole.STUDENT.getRole()) || role.equalsIgnoreCase(UserRole.TEACHER.getRole())) {
                        if(role.equalsIgnoreCase(UserRole.STUDENT.getRole())){
                            checkIsDeviceBlocked(context, response, true);
                        } else {
                            finishSigningIn(context, response, true);
                        }
                    } else {
                        // A missing or unrecognised role lands here and sends the user to sign-up
                        // with the access token as idToken, from the sign-in or the sign-up screen.
                        Intent signUpIntent = new Intent(context, SignUpActivity.class);
                        signUpIntent.putExtra("isFromSetRole", true);
                        signUpIntent.putExtra("idToken", accessToken);
                        // Both navigations finish the current activity through an Activity cast,
                        // so the context must be an Activity.
                        context.startActivity(signUpIntent);
                        ((Activity) context).finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Signed in request failed. Response is", errorResponse);
                if (errorResponse != null) {
                    String errorResponseCode = Validator.parseErrorResponse(errorResponse, null, context);
                    // A switch on a String needs a non-null value; the null-body check above
                    // covers errorResponse, but parseErrorResponse must also return non-null. Only
                    // LOGIN_FAILED shows a label here, and other codes add nothing.
                    switch(errorResponseCode) {
                        case "LOGIN_FAILED":
                            Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                            break;
                    }
                }
            }

            @Override
            public void onFinish() {
                if (context instanceof SignInActivity) {
                    ((SignInActivity) context).removeProgressBarShowLogInButton();
                } else if (context instanceof SignUpActivity) {
                    ((SignUpActivity) context).removeProgressBarShowContinueButton();
                }
            }
        });
    }

    public void sendAppleSignInPostRequest(final Context context, String idToken, String authorizationCode, String role, String firstName, String lastName) {
        // prepareAppleSignInRequest adds a fixed client id and redirect URI to the five caller
        // values.
        RequestParams params = prepareAppleSignInRequest(idToken, authorizationCode, role, firstName, lastName);
        if (context instanceof SignInActivity) {
            ((SignInActivity) context).showProgressBarRemoveLogInButton();
        } else if (context instanceof SignUpActivity) {
            ((SignUpActivity) context).showProgressBarRemoveContinueButton();
        }

        WebClient.getInstance().postRequest(context, "AppUsers/apple/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Apple sign in request success. Response is", response);
                if (response != null) {
                    try {
                        // Unlike the Google path, all four lookups sit in one try. A missing data,
                        // user, role or accessToken key goes straight to the catch: the error is
                        // logged and no navigation happens.
                        JSONObject userData = response.getJSONObject("data").getJSONObject("user");
                        String role = userData.getString("role");
                        String accessToken = userData.getString("accessToken");
                        // Same routing as Google sign-in: students get the blacklist check,
                        // teachers finish at once, and any other role goes to sign-up with the
                        // access token as idToken.
                        if (role.equalsIgnoreCase(UserRole.STUDENT.getRole()) || role.equalsIgnoreCase(UserRole.TEACHER.getRole())) {
                            if (role.equalsIgnoreCase(UserRole.STUDENT.getRole())) {
                                checkIsDeviceBlocked(context, response, true);
                            } else {
                                finishSigningIn(context, response, true);
                            }
                        } else {
                            Intent signUpIntent = new Intent(context, SignUpActivity.class);
                            signUpIntent.putExtra("isFromSetRole", true);
                            signUpIntent.putExtra("idToken", accessToken);
                            context.startActivity(signUpIntent);
                            ((Activity) context).finish();
                        }
                    } catch (JSONException e) {
                        CCLogger.log_e(e, "Could not complete apple sign in");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Signed in request failed. Response is", errorResponse);
                if (errorResponse != null) {
                    String errorResponseString = Validator.parseErrorResponse(errorResponse, null, context);
                    // Every non-null error body shows something: a label for LOGIN_FAILED and for
                    // any unmatched code, and an error popup for an invalid sign-in state. A null
                    // body shows nothing.
                    switch(errorResponseString) {
                        case "LOGIN_FAILED":
                            Validator.showErrorLabel(R.string.error_message_automatic_login_failed, null, context);
                            break;
                        case "INVALID_APPLE_SIGN_IN_STATE":
                            UtilityFunctions.getInstance().showErrorPopUp(context, new InvalidAppleStateError(context));
                            break;
                        default:
                            Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                            break;
                    }
                }
            }

            @Override
            public void onFinish() {
                if (context instanceof SignInActivity) {
                    ((SignInActivity) context).removeProgressBarShowLogInButton();
                } else if (context instanceof SignUpActivity) {
                    ((SignUpActivity) context).removeProgressBarShowContinueButton();
                }
            }
        });
    }

    public void sendChangePasswordRequest(final ChangePasswordActivity activity, final Context context, String oldPassword, String newPassword, final TextView textViewErrorMessage) {
        RequestParams params = prepareChangePasswordRequest(oldPassword, newPassword);
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "AppUsers/changePassword" + "?access_token=" + accessToken;
        // Success and failure are reported only through the activity's handlers. When the request
        // is skipped offline, neither of them is called, because this handler has no onFinish.
        getInstance().postRequest(context, endpoint, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Change password request success. Response is", response);
                // status is read only as a presence check. If it is missing, getString throws, and
                // the empty catch skips handleChangePasswordSuccess without any message.
                if (response != null) {
                    try{
                       response.getString("status");
                       activity.handleChangePasswordSuccess();
                    } catch (JSONException e) {}
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerSuccess("Change password request failure. Response is", errorResponse);

                // The error TextView is passed to the parser. For ACCESS_DENIED the code then
                // replaces its text with the invalid-password message, so this TextView must not
                // be null in that case.
                String errorResponseCode = Validator.parseErrorResponse(errorResponse, textViewErrorMessage, context);
                if (errorResponseCode.equals("ACCESS_DENIED")) {
                    textViewErrorMessage.setText(R.string.settings_password_not_valid);
                }

                // Called after any text change, whatever the error code, so the activity learns of
                // every failure that reaches this handler.
                activity.handleChangePasswordFailure();
            }
        });
    }

    public void sendVerifyPasswordRequest(final ChangePasswordActivity activity, final Context context, String password, final ProgressBar progressBar) {
        // Only the password goes in the body; the user is identified by the access token in the
        // query.
        RequestParams params = new RequestParams();
        params.put("password", password);

        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "AppUsers/verifyPassword" + "?access_token=" + accessToken;
        // The spinner is hidden only from onSuccess and onFailure. A request skipped by
        // postRequest runs neither of them, so it is not hidden here.
        getInstance().postRequest(context, endpoint, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                // Prevent the spinner from disappearing too quickly
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                }, 1000);
                CCLogger.logServerSuccess("Verify password request success. Response is", response);
                // handleVerifyPasswordSuccess runs at once, while the bar disappears one second
                // later on the main looper.
                activity.handleVerifyPasswordSuccess();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                }, 1000);
                CCLogger.logServerSuccess("Change password request failure. Response is", errorResponse);

                try {
                    // A null error body becomes an empty code. Only INVALID_PASSWORD calls the
                    // activity's failure handler, so other errors just hide the spinner after the
                    // delay.
                    String errorResponseString = errorResponse != null ? errorResponse.getString("code") : "";
                    if (errorResponseString.equals("INVALID_PASSWORD")) {
                        activity.handleVerifyPasswordFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void studentLeftTest(final Context context, String classId) {
        // Element 3 of the current thread's stack trace is logged as the caller. It is only read
        // for the log line and does not affect the request.
        final StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        CCLogger.log_e("---G: studentLeftTest. Caller: " + caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getLineNumber() + ")");

        // Non-students return after a warning. No request is sent, and the realtime connections
        // handled in onFinish are not touched.
        if(!UtilityFunctions.getInstance().isStudent(context)){
            CCLogger.log_w("Only students should call 'studentLeftTest' in Pusher");
            return;
        }

        // The body carries only classId. sendLeaveTestPostRequest adds the stored access token to
        // the URL.
        RequestParams params = getInstance().prepareLeaveTestRequest(classId);

        CCLogger.log_e("---G: Making HTTP request to leave the class with ID: >" +  classId + "<");

        getInstance().sendLeaveTestPostRequest(context, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                        CCLogger.logServerSuccess("---G: Leave test request success. Response is", response);
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        CCLogger.logServerFailure("---G: Leave test request failure. Response is", errorResponse);

                        Validator.parseErrorResponse(errorResponse, null, context);
                        Validator.parseThrowable(throwable, null, context);
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs after success, after failure and after an offline skip, so
                        // the Pusher subscription and the socket connection are dropped whatever
                        // the server answered. PusherManager.getInstance can return null, hence
                        // the check.
                        PusherManager pusherManager = PusherManager.getInstance(context);
                        if(pusherManager != null){
                            pusherManager.disconnectAndUnsubscribe();
                        }

                        SocketIOManager.getInstance().disconnect();
                    }
        });
    }

    public void sendDeleteAccountRequest(final DeleteAccountActivity activity, final Context context, String password, final TextView textViewErrorMessage){
        // Same pattern as change password: the password goes in the body, the token goes in the
        // query, and the result goes to the activity's handlers.
        RequestParams params = prepareDeleteAccountRequest(password);
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "AppUsers/deleteAccount" + "?access_token=" + accessToken;
        getInstance().postRequest(context, endpoint, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Delete Account request success. Response is", response);
                // status is only checked for presence. If it is missing, the empty catch skips
                // handleDeleteAccountSuccess and reports nothing.
                if (response != null) {
                    try{
                        response.getString("status");
                        activity.handleDeleteAccountSuccess();
                    } catch (JSONException e) {}
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerSuccess("Delete Account request success. Response is", errorResponse);
                // For ACCESS_DENIED the invalid-password text replaces whatever the parser set, so
                // the TextView must not be null then. handleDeleteAccountFailure runs for every
                // failure.
                String errorResponseCode = Validator.parseErrorResponse(errorResponse, textViewErrorMessage, context);
                if (errorResponseCode.equals("ACCESS_DENIED")) {
                    textViewErrorMessage.setText(R.string.settings_password_not_valid);
                }
                activity.handleDeleteAccountFailure();
            }
        });
    }

    public void sendChangeProfilePictureRequest(final Context context, RequestParams params, final SimpleDraweeView profilePictureView, final ProgressBar progressBar){
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "AppUsers/changeProfilePicture" + "?access_token=" + accessToken;
        // params come from the caller as is; this method adds only the access token to the URL.
        getInstance().postRequest(context, endpoint, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Change profile picture request success. Response is", response);
                if (response != null) {
                    try{
                        // Update profile picture reference in cache
                        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // data.picture is read before putString runs, so a missing field throws
                        // before anything is written. The empty catch then skips the cache update,
                        // the image update and the navigation.
                        editor.putString("userPicture", response.getJSONObject("data").getString("picture"));
                        editor.apply();

                        // Update image view if it exists
                        if(profilePictureView != null){
                            // profilePictureView is optional. When it is null, only the cached
                            // userPicture changes.
                            profilePictureView.setImageURI(response.getJSONObject("data").getString("picture"));
                        }

                        // Only from ChooseProfilePictureActivity does a successful upload move on
                        // to the calculator screen. isFromGoogle is set to true there whatever way
                        // the user signed in.
                        if(context instanceof ChooseProfilePictureActivity){
                            // Proceed to Calculator activity
                            Intent calculatorActivityIntent = new Intent(context, CalculatorActivity.class);
                            calculatorActivityIntent.putExtra("isFromGoogle", true);
                            calculatorActivityIntent.putExtra("shouldKeepScreenBrightness", true);
                            // clear back stack
                            ((Activity)context).finishAffinity();
                            context.startActivity(calculatorActivityIntent);
                        }
                    } catch (JSONException e) {}
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerSuccess("Change profile picture request fail. Response is", errorResponse);
                // Every failure shows the same unexpected-error label; neither the error body nor
                // the throwable is parsed.
                Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
            }

            @Override
            public void onFinish(){
                // Prevent the spinner from disappearing too quickly
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(progressBar != null){
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            }
        });
    }

    public void sendSchoolEmailRequest(final Context context, final String districtName, final String schoolName, final ProgressBar progressBar){
            // The request uses postRequest, so when the server is unreachable neither callback
            // runs and the spinner is not hidden.
            RequestParams params = prepareSchoolEmailRequest(districtName, schoolName);
            SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
            String accessToken = settings.getString("userAccessToken", null);
            String endpoint = "AppUsers/school" + "?access_token=" + accessToken;
            getInstance().postRequest(context, endpoint, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                    // Prevent the spinner from disappearing too quickly
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 1000);
                    CCLogger.logServerSuccess("School Email request success. Response is", response);

                    // Save district and school names in cache
                    SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("districtName", districtName);
                    editor.putString("schoolName", schoolName);
                    editor.apply();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("School Email request fail. Response is", errorResponse);
                    // Prevent the spinner from disappearing too quickly
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 1000);
                    // Both parse calls run and their results are ignored; no unexpected-error
                    // fallback is shown here.
                    Validator.parseErrorResponse(errorResponse, null, context);
                    Validator.parseThrowable(throwable, null, context);
                }
            });
    }

    public void sendGetPendingInvitesRequest(Context context, AsyncHttpResponseHandler responseHandler){
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "ClassStudents/invites/pending" + "?access_token=" + accessToken;
        // With setUsePoolThread(true) the library runs this handler's callbacks on its worker
        // thread instead of posting them to a looper, so callers must not touch views directly in
        // them.
        responseHandler.setUsePoolThread(true);
        getInstance().getRequestWithoutConnectionLostBroadcast(context, endpoint, null, responseHandler);
    }

    public void sendGetCalculatorVersionRequest(Context context, AsyncHttpResponseHandler responseHandler){
        responseHandler.setUsePoolThread(true);
        // The versions endpoint is called without an access token, so it works before sign-in.
        getInstance().getRequestWithoutConnectionLostBroadcast(context, "App/versions", null, responseHandler);
    }

    // Make request to retrieve the cached class student IDs
    public void sendGetCachedClassStudentIds(Context context, RequestParams params, AsyncHttpResponseHandler responseHandler){
        // The token is already in the query string. The caller's params are added by the GET
        // request as further query values.
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "ClassStudents/cachedIds" + "?access_token=" + accessToken;
        responseHandler.setUsePoolThread(true);
        getInstance().getRequestWithoutConnectionLostBroadcast(context, endpoint, params, responseHandler);
    }

    public void sendGetClassroomAndCustomCalcDetailsRequest(Context context, String classId, AsyncHttpResponseHandler responseHandler, boolean usePoolThread){
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        // classId is placed in the path as given. Unlike the neighbouring getters, the caller
        // chooses the callback thread, and the request goes through getRequest, so it is gated on
        // the internet check.
        String endpoint = "Classes/" + classId + "?access_token=" + accessToken;
        responseHandler.setUsePoolThread(usePoolThread);
        getInstance().getRequest(context, endpoint, null, responseHandler);
    }

    /*
     Create a new shared calculator by making a server request; the handler receives the key for the shared calculator deep link
     */
    public void createSharedCalculator(Context context, String calculatorData, String shareVersion, AsyncHttpResponseHandler handler){
        // Forces callbacks back through the handler's looper rather than the worker thread. The
        // share endpoints send no access token.
        handler.setUsePoolThread(false);

        RequestParams params = new RequestParams();
        params.put("calculatorData", calculatorData);
        params.put("shareVersion", shareVersion);

        String endpoint = "Calculator/share";
        getInstance().postRequest(context, endpoint, params, handler);
    }

    /*
     Update a shared calculator by making a server request
     */
    public void updateSharedCalculator(Context context,
                                       String key,
                                       String title,
                                       String description,
                                       String customUrlId,
                                       String metadata,
                                       String shareVersion,
                                       AsyncHttpResponseHandler handler){
        // Callbacks are posted through the handler's looper, as in createSharedCalculator; key is
        // always sent.
        handler.setUsePoolThread(false);

        RequestParams params = new RequestParams();
        params.put("key", key);

        // title and customUrlId go together. A title without customUrlId logs an error and returns
        // before any request, so the handler gets no callback at all, not even onFinish. A
        // customUrlId without a title is simply not sent.
        if(title != null){
            if(customUrlId != null){
                params.put("title", title);
                params.put("customUrlId", customUrlId);
            } else {
                CCLogger.log_e("ERROR: customUrlId should be set if title is set");
                return;
            }
        }

        // description and metadata are optional: a null value leaves that field out, so the server
        // gets only the fields being changed.
        if(description != null){
            params.put("description", description);
        }

        if(metadata != null){
            params.put("metadata", metadata);
        }

        params.put("shareVersion", shareVersion);

        String endpoint = "Calculator/share/update";
        getInstance().postRequest(context, endpoint, params, handler);
    }

    /*
     Get info for a shared calculator deep link by sending a server request
     */
    public void getSharedCalculatorData(Context context, String key, AsyncHttpResponseHandler handler){
        // The key goes into the URL path as is, and callbacks run through the handler's looper.
        handler.setUsePoolThread(false);
        String endpoint = "Calculator/share/deepLink/" + key;
        getInstance().getRequest(context, endpoint, null, handler);
    }

    /**
     * Make Leave Test Post request (Student leaving test)
     * @param context Context
     */
    public void sendLeaveTestPostRequest(final Context context, RequestParams params, AsyncHttpResponseHandler responseHandler){
        // The caller supplies the body, usually the classId built by prepareLeaveTestRequest, and
        // its handler. Only the token is added here.
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);

        String endpoint = "ClassStudents/test/leave" + "?access_token=" + accessToken;
        WebClient.getInstance().postRequest(context, endpoint, params, responseHandler);
    }

    /**
     * Send last tapped CalculatorType request
     * @param context Context
     * @param params RequestParams: classId
     */
    public void sendLastTappedCalcRequest(final Context context, RequestParams params) {
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);

        String endpoint = "ClassStudents/lastTappedCalc" + "?access_token=" + accessToken;

        // The handler only logs the outcome and passes failures to the parser, so callers get no
        // result back.
        AsyncHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Last tapped calc request success. Response is", response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Last tapped calc request failure. Response is", errorResponse);
                Validator.parseErrorResponse(errorResponse, null, context);
            }
        };

        // Set to the worker thread, since these callbacks touch no views.
        responseHandler.setUsePoolThread(true);
        WebClient.getInstance().postRequest(context, endpoint, params, responseHandler);
    }

    /**
     * Make Change CustomCalc Post request to notify server when a student changes their CustomCalc
     * @param context current context
     * @param params request parameters (classId, testSetId)
     */
    public void sendChangeCustomCalcPostRequest(final Context context, RequestParams params) {
        // Fire-and-forget like the last-tapped request: the outcome is logged and failures are
        // parsed, nothing more.
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);

        String endpoint = "TestSets/change" + "?access_token=" + accessToken;
        WebClient.getInstance().postRequest(context, endpoint, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Change CustomCalc request success. Response is", response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Change CustomCalc request failure. Response is", errorResponse);
                Validator.parseErrorResponse(errorResponse, null, context);
            }
        });
    }

    public void sendGetClassroomTestRequest(Context context, RequestParams params, AsyncHttpResponseHandler responseHandler){
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        String endpoint = "Classes/test" + "?access_token=" + accessToken;
        // GET with the token in the path and the caller's params added as query values; it uses
        // the internet check rather than the server check.
        getInstance().getRequest(context, endpoint, params, responseHandler);
    }

    public void sendReadLogIdsPostRequest(final Context context, RequestParams params, final AsyncHttpResponseHandler responseHandler){
        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = settings.getString("userAccessToken", null);
        // The whole params object is logged before sending.
        CCLogger.log_d("Sending read log ids with parameters: " + params);
        String endpoint = "Classes/test/readLog" + "?access_token=" + accessToken;
        getInstance().postRequest(context, endpoint, params, responseHandler);
    }

    // Sends the locally counted inputs; sends again when 15 or more inputs are still counted
    public void sendInputAnalytics(final Context context) {
        // Only one input-analytics request runs at a time. The flag is set just before posting and
        // is cleared when the request finishes (also offline, where only onFinish runs).
        if(analyticsRequestInProgress) return;

        // The default here is an empty string, unlike the null default used elsewhere, so a
        // missing token sends an empty access_token value.
        SharedPreferences sharedPreferences = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("userAccessToken", "");

        final SharedPreferences analyticsSharedPreferences = context.getSharedPreferences("analyticsSharedPreferences", Context.MODE_PRIVATE);
        // This is the counter at send time. Keeping it in a final local lets the callbacks
        // subtract exactly what this request reported, even if more inputs are counted while it
        // runs.
        final int inputsCountSentToServer = analyticsSharedPreferences.getInt("nInputs", 0);

        // TEST_MODE 2 sets the test-mode flag and 1 sets the self-lock flag. 0, or any other
        // value, leaves both false.
        boolean isRequestFromTestMode = (sharedPreferences.getInt("TEST_MODE", 0) == 2);
        boolean isRequestFromSelfLock = (sharedPreferences.getInt("TEST_MODE", 0) == 1);

        RequestParams parameters = UtilityFunctions.getInstance().prepareInputAnalytics(inputsCountSentToServer, isRequestFromTestMode, isRequestFromSelfLock);

        String endpoint = "Stats/input" + "?access_token=" + accessToken;
        // Set only after the params are built, just before sending. Every exit of the request
        // clears it again, and an offline skip reaches onFinish.
        analyticsRequestInProgress = true;
        getInstance().postRequest(context, endpoint, parameters, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                CCLogger.log_d("AMLogAnalytics - onSuccess: INPUTS SENT!!");
                // Example: 20 inputs were sent and 7 more were counted meanwhile, so the stored 27
                // becomes 27 - 20 = 7, and 7 is below 15, so nothing more is sent. The clamp keeps
                // the result at 0 if the stored count dropped below the snapshot.
                int inputCount = analyticsSharedPreferences.getInt("nInputs", 0) - inputsCountSentToServer;
                if (inputCount < 0) {
                    inputCount = 0;
                }
                analyticsSharedPreferences.edit().putInt("nInputs", inputCount).apply();
                // Cleared before the follow-up call so that the in-progress guard at the top lets
                // the next send through.
                analyticsRequestInProgress = false;
                if (inputCount >= 15){
                    sendInputAnalytics(context);
                }
                CCLogger.log_d("AMLogAnalytics - Sent inputs : " + inputsCountSentToServer);
                CCLogger.log_d("AMLogAnalytics - Current input count : " + inputCount);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.log_d("AMLogAnalytics - onFailure: INPUTS FAILED TO SEND " + errorResponse);
                // Nothing is subtracted on failure, so the counted inputs stay stored for a later
                // send.
                if(inputsCountSentToServer >= 15){
                    sendInputAnalytics(context);
                }
                analyticsRequestInProgress = false;
            }

            @Override
            public void onFinish() {
                analyticsRequestInProgress = false;
            }
        });
    }

    /**
     * Request to check if the current device has been manually blocked
     */
    public void validateAppBlacklist(final Context context, AsyncHttpResponseHandler responseHandler){
        // The body identifies the device by Build.MANUFACTURER and Build.DEVICE. The request goes
        // through getRequest, so offline only the handler's onFinish runs.
        RequestParams params = prepareAppBlacklistGetRequest();
        CCLogger.log_d("Sending app blacklist validation with parameters: " + params);
        getInstance().getRequest(context, "App/blacklist", params, responseHandler);
    }
    //</editor-fold>

    //<editor-fold desc="Request Parameters Preparation Methods">
    public RequestParams prepareSignInRequest(String email, String password){
        // Builds the body for the login endpoint.
        RequestParams params = new RequestParams();
        params.put("email", email.toLowerCase(Locale.ROOT)); //In this case, we don't need to do any particular validation, since we are trying to sign in an already existing user
        params.put("password", password);
        return params;
    }

    /**
     * idToken and role are put in unchanged; the role lets the server set up a new account.
     */
    public RequestParams prepareGoogleSignInRequest(String idToken, String role) {
        RequestParams params = new RequestParams();
        params.put("idToken", idToken);
        params.put("role", role);
        return params;
    }

    public RequestParams prepareAppleSignInRequest(String idToken, String authorizationCode, String role, String firstName, String lastName) {
        RequestParams params = new RequestParams();
        // clientId and redirectUri are constants, the same for every request; the other five
        // values come from the caller unchanged.
        params.put("idToken", idToken);
        params.put("clientId", "YOUR_APPLE_CLIENT_ID");
        params.put("authorizationCode", authorizationCode);
        params.put("redirectUri", "https://api.server.example/api/Auth/android");
        params.put("role", role);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        return params;
    }

    public RequestParams prepareSetRoleInRequest(String accessToken, String role) {
        RequestParams params = new RequestParams();
        // Only role goes in the body; the accessToken argument is not used here.
        params.put("role", role);
        return params;
    }

    /**
     * These values are also what sendSchoolEmailRequest caches after success.
     */
    public RequestParams prepareSchoolEmailRequest(String districtName, String schoolName) {
        RequestParams params = new RequestParams();
        params.put("districtName", districtName);
        params.put("schoolName", schoolName);
        return params;
    }

    /**
     * Both passwords are sent as given, with no checks in this method.
     */
    public RequestParams prepareChangePasswordRequest(String oldPassword, String newPassword){
        RequestParams params = new RequestParams();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        return params;
    }

    /**
     * The account is identified by the access token, so only the password is needed here.
     */
    public RequestParams prepareDeleteAccountRequest(String password){
        RequestParams params = new RequestParams();
        params.put("password", password);
        return params;
    }

    public RequestParams prepareGetCachedClassStudentsIdsRequest(ArrayList<String> classIds){
        RequestParams params = new RequestParams();
        // The list is handed to RequestParams as is, and the library decides how to encode the
        // list entries.
        params.put("classIds", classIds);
        return params;
    }

    /**
     * Body for sendLeaveTestPostRequest, as built by studentLeftTest.
     */
    public RequestParams prepareLeaveTestRequest(String classId){
        RequestParams params = new RequestParams();
        params.put("classId", classId);
        return params;
    }

    /**
     * Same single-field body as the leave-test request, used for sendLastTappedCalcRequest.
     */
    public RequestParams prepareLastTappedCalcRequest(String classId){
        RequestParams params = new RequestParams();
        params.put("classId", classId);
        return params;
    }

    /**
     * The two ids sendChangeCustomCalcPostRequest expects.
     */
    public RequestParams prepareChangeCustomCalcRequest(String classId, String testSetId){
        RequestParams params = new RequestParams();
        params.put("classId", classId);
        params.put("testSetId", testSetId);
        return params;
    }

    /**
     * Same classId-only body, sent as query values by sendGetClassroomTestRequest.
     */
    public RequestParams prepareGetClassroomTest(String classId){
        RequestParams params = new RequestParams();
        params.put("classId", classId);
        return params;
    }

    /**
     * Pairs the test id with the log ids being marked as read; the list is handed to RequestParams
     * as is.
     */
    public RequestParams prepareReadLogIds(String classTestId, ArrayList<Integer> logIds){
        RequestParams params = new RequestParams();
        params.put("classTestId", classTestId);
        params.put("logIds", logIds);
        return params;
    }

    /**
     * Private because only validateAppBlacklist uses it; the values come from android.os.Build,
     * not from the caller.
     */
    private RequestParams prepareAppBlacklistGetRequest(){
        RequestParams params = new RequestParams();
        params.put("brand", Build.MANUFACTURER);
        params.put("codename", Build.DEVICE);
        return params;
    }


    //</editor-fold>
}
