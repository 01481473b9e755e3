/*
 * onClickSendReset validates the typed email, checks the connection, then posts it to
 * AppUsers/reset through WebClient with an anonymous JsonHttpResponseHandler. Success shows a
 * notice naming the email. Failure fills the error label: EMAIL_NOT_FOUND gets its own message,
 * other errors go through Validator, and a generic message appears if nothing was written.
 * onFinish hides the spinner in both cases, and errorCode reads the server's code from either of
 * two JSON shapes.
 */
package com.pelranix.pelranix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Asks the server (AppUsers/reset) to send password reset instructions to an account's email,
 * and shows its answer.
 */
public class ForgotPasswordActivity extends PelraNixBaseActivity {

    private EditText editTextEmail;
    private TextView textViewErrorMessage;
    private TextView textViewResetSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        initializeConnectionSnackbar();

        editTextEmail = findViewById(R.id.editTextForgotPasswordEmail);
        textViewErrorMessage = findViewById(R.id.textViewErrorMessage_forgotPassword);
        textViewResetSent = findViewById(R.id.textViewResetSent);
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        finish();
    }

    @SuppressWarnings("unused")
    public void onClickSendReset(View view) {
        // Both labels are reset so a second tap does not leave the previous attempt's error or
        // sent notice showing.
        textViewErrorMessage.setText("");
        textViewResetSent.setVisibility(View.GONE);
        // The validator gets the error label, and a rejected email stops here before any network
        // use.
        if (!Validator.isEmailValid(editTextEmail, textViewErrorMessage)) {
            return;
        }
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
            return;
        }
        UtilityFunctions.getInstance().hideKeyboard(this, editTextEmail);
        showProgressSpinner();
        WebClient.getInstance().postRequest(this, "AppUsers/reset", UtilityFunctions.getInstance().prepareSendCodeRequest(editTextEmail), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Password reset request success. Response is", response);
                // The email is read from the field when the answer arrives and put into the sent
                // notice.
                textViewResetSent.setText(getString(R.string.forgot_password_sent, editTextEmail.getText().toString()));
                textViewResetSent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Password reset request failure. Response is", errorResponse);
                // A null body skips the code check and goes straight to the validators.
                if (errorResponse != null && "EMAIL_NOT_FOUND".equals(errorCode(errorResponse))) {
                    textViewErrorMessage.setText(R.string.forgot_password_email_not_found);
                    return;
                }
                // Both run in turn on the same label, the throwable after the response body.
                Validator.parseErrorResponse(errorResponse, textViewErrorMessage, ForgotPasswordActivity.this);
                Validator.parseThrowable(throwable, textViewErrorMessage, ForgotPasswordActivity.this);
                // Codes the validator only logs leave the label empty.
                if (textViewErrorMessage.getText().length() == 0) {
                    textViewErrorMessage.setText(R.string.error_message_unexpected);
                }
            }

            @Override
            public void onFinish() {
                // The loopj handler calls onFinish after success and after failure, so the spinner
                // is hidden either way.
                hideProgressSpinner();
            }
        });
    }

    /**
     * The server's error code, at the top level or inside "error".
     */
    private static String errorCode(JSONObject errorResponse) {
        // Example: {"error":{"code":"EMAIL_NOT_FOUND"}} gives EMAIL_NOT_FOUND and {"code":"X"}
        // gives X. An "error" value that is not an object falls back to the top level, and a
        // missing code gives an empty string, which matches nothing.
        JSONObject error = errorResponse.optJSONObject("error");
        if (error != null) {
            return error.optString("code");
        }
        return errorResponse.optString("code");
    }
}
