/*
 * Opens the forgot-password screen from the sign-in screen's link and submits two emails. An
 * unknown one must show the not-found error and keep the sent notice hidden. The account's own
 * email must show the sent notice naming that email and clear the error.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.ForgotPasswordActivity;
import com.pelranix.pelranix.activities.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 11: forgot password, from the sign-in screen. */
public class ForgotPasswordTest extends JobTest {

    @Test
    public void resetIsSentForAKnownEmailAndRefusedForAnUnknownOne() {
        Account teacher = account("teacher", "Ada", "Byron");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        tap(signIn.getWindow().getDecorView(), signIn.getString(R.string.ly_forgot_password));
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                started(ForgotPasswordActivity.class)).setup().get();
        EditText email = forgot.findViewById(R.id.editTextForgotPasswordEmail);
        TextView error = forgot.findViewById(R.id.textViewErrorMessage_forgotPassword);
        TextView sent = forgot.findViewById(R.id.textViewResetSent);

        // The nanoTime suffix gives an email that no account has.
        email.setText("nobody" + System.nanoTime() + "@school.example");
        forgot.findViewById(R.id.buttonSendReset).performClick();
        // The error appears only after the reply, so the test waits for it.
        waitFor("the refusal", () -> error.getText().length() > 0);
        assertEquals(forgot.getString(R.string.forgot_password_email_not_found), error.getText().toString());
        assertEquals(View.GONE, sent.getVisibility());

        email.setText(teacher.email);
        forgot.findViewById(R.id.buttonSendReset).performClick();
        waitFor("the reset sent", () -> sent.getVisibility() == View.VISIBLE);
        assertEquals(forgot.getString(R.string.forgot_password_sent, teacher.email), sent.getText().toString());
        // The error left by the first attempt is cleared once the reset is sent.
        assertEquals("", error.getText().toString());
    }
}
