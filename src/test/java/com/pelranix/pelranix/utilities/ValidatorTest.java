package com.pelranix.pelranix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.pelranix.pelranix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-up and sign-in field rules that accounts rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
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
        assertTrue(Validator.isNameValid(field("Ada Lovelace "), errorLabel));
        assertRefused(Validator.isNameValid(field(""), errorLabel), R.string.error_message_empty_field);
        assertRefused(Validator.isNameValid(field("A234567890123456789012345678x"), errorLabel), R.string.error_message_long_name);
        assertRefused(Validator.isNameValid(field(" Ada"), errorLabel), R.string.error_message_name_starts_with_space);
        assertRefused(Validator.isNameValid(field("Ada2"), errorLabel), R.string.error_message_name_numbers);
        assertRefused(Validator.isNameValid(field("Ada.L"), errorLabel), R.string.error_message_name_special_chars);
        assertRefused(Validator.isLastNameValid(field("O'Brien#"), errorLabel), R.string.error_message_last_name_special_chars);
    }

    @Test
    public void emailMustBeAWholeAddress() {
        assertTrue(Validator.isEmailValid(field("ada@school.example"), errorLabel));
        assertRefused(Validator.isEmailValid(field(""), errorLabel), R.string.error_message_empty_field);
        assertRefused(Validator.isEmailValid(field(" ada@school.example"), errorLabel), R.string.error_message_invalid_email);
    }
}
