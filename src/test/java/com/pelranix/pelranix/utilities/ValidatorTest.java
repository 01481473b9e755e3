/*
 * Checks the static Validator rules on real EditText and TextView views. Each check returns
 * whether the field passes and, on failure, writes one message into the shared error label, which
 * assertRefused compares with the expected string. The last test sends real requests to the server
 * and passes each error response to parseErrorResponse. That call returns the error code, or an
 * empty string for an unknown code or null. For an invalid access token it also clears the stored
 * token and opens sign-in.
 */
package com.pelranix.pelranix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The field rules that accounts rest on, and how the app reads the server's errors. */
public class ValidatorTest extends JobTest {

    /**
     * The views are built on the Robolectric application, so string resources resolve.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One label is shared, so each assertRefused checks the message left by the call just made.
     */
    private final TextView errorLabel = new TextView(context);

    private EditText field(String text) {
        EditText editText = new EditText(context);
        editText.setText(text);
        return editText;
    }

    private void assertRefused(boolean valid, int message) {
        assertFalse(valid);
        assertEquals(context.getString(message), errorLabel.getText().toString());
    }

    @Test
    public void namesAreCheckedInOrderAndTheFirstFailureIsShown() {
        // A trailing space passes, but a leading one fails below.
        assertTrue(Validator.isNameValid(field("Ada Lovelace "), errorLabel));
        assertRefused(Validator.isNameValid(field(""), errorLabel), R.string.error_message_empty_field);
        // 29 characters, with digits as well, yet the long-name message shows, so length is
        // checked before digits.
        assertRefused(Validator.isNameValid(field("A234567890123456789012345678x"), errorLabel), R.string.error_message_long_name);
        assertRefused(Validator.isNameValid(field(" Ada"), errorLabel), R.string.error_message_name_starts_with_space);
        assertRefused(Validator.isNameValid(field("Ada2"), errorLabel), R.string.error_message_name_numbers);
        assertRefused(Validator.isNameValid(field("Ada.L"), errorLabel), R.string.error_message_name_special_chars);
        // Last names have their own check, with a message for special characters.
        assertRefused(Validator.isLastNameValid(field("O'Brien#"), errorLabel), R.string.error_message_last_name_special_chars);
    }

    @Test
    public void emailMustBeAWholeAddress() {
        assertTrue(Validator.isEmailValid(field("ada@school.example"), errorLabel));
        assertRefused(Validator.isEmailValid(field(""), errorLabel), R.string.error_message_empty_field);
        // A leading space makes an otherwise whole address invalid.
        assertRefused(Validator.isEmailValid(field(" ada@school.example"), errorLabel), R.string.error_message_invalid_email);
    }

    @Test
    public void passwordConfirmationMustBeGivenAndMatch() {
        assertTrue(Validator.isPasswordConfirmationValid(field("Secret123"), field("Secret123"), errorLabel));
        assertRefused(Validator.isPasswordConfirmationValid(field("Secret123"), field(""), errorLabel), R.string.error_message_empty_field);
        // The match is case-sensitive.
        assertRefused(Validator.isPasswordConfirmationValid(field("Secret123"), field("secret123"), errorLabel),
                R.string.error_message_confirm_password_not_match);
    }

    @Test
    public void classCodeIsExactlySixDigits() {
        // A leading zero is accepted, because the code is checked as text.
        assertTrue(Validator.isCodeValid(field("012345")));
        for (String code : new String[]{"", "12345", "1234567", "12345a", "12 345"}) {
            // Five digits, seven, a letter and an inner space each fail, and the code is the
            // assertion message.
            assertFalse(code, Validator.isCodeValid(field(code)));
        }
    }

    @Test
    public void serverErrorCodesAreReadAtTopLevelOrInsideErrorAndARefusedTokenSignsOut() throws Exception {
        Account teacher = account("teacher", "Ada", "Byron");
        JSONObject loginFailed = api("POST", "AppUsers/login", null, "email", teacher.email, "password", "wrong");
        assertEquals("LOGIN_FAILED", Validator.parseErrorResponse(loginFailed, errorLabel, context));
        // The same error put into a new object holding only the error key gives the same code.
        assertEquals("LOGIN_FAILED", Validator.parseErrorResponse(new JSONObject().put("error", loginFailed.get("error")), errorLabel, context));
        assertEquals("ACCESS_DENIED", Validator.parseErrorResponse(api("POST", "AppUsers/changePassword", teacher.token,
                "oldPassword", "wrong", "newPassword", "NewSecret1"), errorLabel, context));
        assertEquals("INVALID_ARGUMENTS", Validator.parseErrorResponse(api("GET", "AppUsers/validateEmail", null,
                "email", teacher.email), errorLabel, context));
        // A top-level code the method does not handle gives an empty string, as null input does.
        assertEquals("", Validator.parseErrorResponse(new JSONObject().put("code", "SOMETHING_ELSE"), errorLabel, context));
        assertEquals("", Validator.parseErrorResponse(null, errorLabel, context));

        signIn(teacher);
        api("POST", "AppUsers/logout", teacher.token);
        JSONObject refused = api("POST", "AppUsers/pushToken", teacher.token, "pushToken", "t");
        // The label can be null here; for this code the stored token is cleared and sign-in starts
        // with the invalid-token message.
        assertEquals("INVALID_ACCESS_TOKEN", Validator.parseErrorResponse(refused, null, context));
        assertNull(prefs().getString("userAccessToken", null));
        assertEquals(R.string.error_message_invalid_access_token,
                started(SignInActivity.class).getIntExtra("NAVIGATE_TO_SIGN_IN_WITH_ERROR_INTENT", -1));
    }
}
