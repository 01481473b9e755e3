/*
 * Collects a new password and its confirmation, gives live feedback on whether they match, and
 * submits the change through WebClient when both checks pass. Each edit runs
 * checkIfPasswordsMatch, which only sets the confirm message and dims or brightens the update
 * button. The click handler repeats the checks itself, so a dimmed button still reacts to taps. On
 * click, a length under 8 is reported through the host ChangePasswordActivity, a mismatch shows
 * the confirm error, and otherwise the request goes out with the old password supplied beforehand
 * through setOldPassword. The host must be ChangePasswordActivity, since the activity is cast to
 * that type.
 */
package com.pelranix.pelranix.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.ChangePasswordActivity;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;

public class NewPasswordFragment extends Fragment {
    private TextView textViewErrorMessageNewPassword;
    private TextView textViewErrorMessageConfirmNewPassword;
    private EditText editTextNewPassword, editTextConfirmNewPassword;
    private Button updatePasswordButton;
    /**
     * Set by the host through setOldPassword and sent unchanged with the request; it stays null if
     * never set.
     */
    private String oldPassword;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        textViewErrorMessageNewPassword = view.findViewById(R.id.textViewErrorMessage_newPassword);
        textViewErrorMessageConfirmNewPassword = view.findViewById(R.id.textViewErrorMessage_confirmNewPassword);

        editTextNewPassword = view.findViewById(R.id.editTextNewPassword);
        editTextConfirmNewPassword = view.findViewById(R.id.editTextConfirmNewPassword);

        // Set to only accept 32 character max input.
        editTextNewPassword.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(32)});
        editTextConfirmNewPassword.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(32)});

        updatePasswordButton = view.findViewById(R.id.buttonDialogOK3);
        // Starts at half opacity; alpha is only a visual cue and the button stays enabled.
        updatePasswordButton.setAlpha(.5f);
        updatePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // length() counts the characters in the field, so 7 characters are rejected and 8
                // pass; the 32-character filter caps the top end.
                if (editTextNewPassword.length() < 8) {
                    // First check that the password is at least the minimum length.
                    if(getActivity() != null) {
                        ((ChangePasswordActivity) getActivity()).showPasswordIsTooShort();
                    }
                } else {
                    // Then make sure that the 2 passwords match.
                    boolean areConfirmationPasswordsSame = Validator.isPasswordConfirmationValid(editTextNewPassword, editTextConfirmNewPassword, textViewErrorMessageConfirmNewPassword);
                    // The validator's result alone decides between showing the error and
                    // submitting.
                    if (!areConfirmationPasswordsSame) {
                        textViewErrorMessageConfirmNewPassword.setVisibility(View.VISIBLE);
                    } else {
                        // Hidden before submitting; the same view is passed to the request call
                        // along with the host activity.
                        textViewErrorMessageConfirmNewPassword.setVisibility(View.GONE);

                        // If they match, send the form off to the back-end.
                        WebClient.getInstance().sendChangePasswordRequest(((ChangePasswordActivity) getActivity()), getActivity(), oldPassword, editTextNewPassword.getText().toString(), textViewErrorMessageConfirmNewPassword);
                    }
                }
            }
        });

        // Rechecks after every edit of the new password, so the message and the button alpha
        // follow changes in either field.
        editTextNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkIfPasswordsMatch();
            }
        });

        editTextConfirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the confirm message first; checkIfPasswordsMatch shows it again unless a
                // field is empty.
                textViewErrorMessageConfirmNewPassword.setVisibility(View.GONE);
                checkIfPasswordsMatch();
            }
        });
    }

    /**
     * When the user is entering their New Password and Confirm New Password, dynamically check that the two match.
     * If the password and confirm password match, show the match message below Confirm New Password.
     */
    private void checkIfPasswordsMatch() {
        // Guard branch: logs the problem and shows a generic error in the confirm message view in
        // the error color.
        if (editTextNewPassword.getText() == null || editTextConfirmNewPassword.getText() == null) {
            CCLogger.log_e("Error: Unknown error occurred. editTextPassword.getText or editTextConfirmPassword.getText returned null");
            this.textViewErrorMessageConfirmNewPassword.setVisibility(View.VISIBLE);
            textViewErrorMessageConfirmNewPassword.setText(R.string.unknown_error);
            textViewErrorMessageConfirmNewPassword.setTextColor(getResources().getColor(R.color.colorErrorLabel));
        } else {
            String newPassword = editTextNewPassword.getText().toString();
            String confirmPassword = editTextConfirmNewPassword.getText().toString();

            // If at least one of the textViews is empty, hide the message.
            if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
                updatePasswordButton.setAlpha(.5f);
                textViewErrorMessageConfirmNewPassword.setVisibility(View.GONE);
            } else {

                // "abcdefgh" against "abcdefgx" dims the button and shows the mismatch text in the
                // error color; equal strings brighten the button and show the match text in the
                // primary dark color.
                if (!confirmPassword.equals(newPassword)) {
                    updatePasswordButton.setAlpha(.5f);
                    textViewErrorMessageConfirmNewPassword.setVisibility(View.VISIBLE);
                    textViewErrorMessageConfirmNewPassword.setText(R.string.error_message_confirm_password_not_match);
                    textViewErrorMessageConfirmNewPassword.setTextColor(getResources().getColor(R.color.colorErrorLabel));
                } else {
                    updatePasswordButton.setAlpha(1);
                    textViewErrorMessageConfirmNewPassword.setVisibility(View.VISIBLE);
                    textViewErrorMessageConfirmNewPassword.setText(R.string.error_message_confirm_password_match);
                    textViewErrorMessageConfirmNewPassword.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
            }
        }
        // Runs after every branch, so matching passwords under 8 characters still leave the button
        // dimmed: "abc" in both fields shows the match text with alpha 0.5.
        if (editTextNewPassword.getText().toString().length() < 8) {
            updatePasswordButton.setAlpha(.5f);
        }
    }

    /**
     * Let the host show or hide the confirm message view without changing its text or color.
     */
    public void showErrorMessage() {
        textViewErrorMessageConfirmNewPassword.setVisibility(View.VISIBLE);
    }
    public void hideErrorMessage() {
        textViewErrorMessageConfirmNewPassword.setVisibility(View.GONE);
    }

    /**
     * Needs to be called before the update button is pressed, because the click handler reads this
     * value when it sends the request.
     */
    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
