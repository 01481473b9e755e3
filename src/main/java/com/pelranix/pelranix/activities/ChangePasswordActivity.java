/*
 * Two-step password change. onClickVerifyPassword checks the field and the connection and sends
 * the current password through WebClient, whose replies come back through
 * handleVerifyPasswordSuccess or handleVerifyPasswordFailure. On success the form is hidden and a
 * NewPasswordFragment, given the verified password, takes over. Its outcome arrives at
 * handleChangePasswordSuccess, which finishes the screen, or at handleChangePasswordFailure. The
 * change callbacks rely on the fragment field set by the verify success, so the verify step has to
 * succeed first.
 */
package com.pelranix.pelranix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.fragments.NewPasswordFragment;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.WebClient;

/**
 * Changes the signed-in user's password in two steps: the current password is checked with
 * AppUsers/verifyPassword, then NewPasswordFragment asks for the new one and sends
 * AppUsers/changePassword. WebClient reports back through the handle* methods.
 */
public class ChangePasswordActivity extends PelraNixBaseActivity {

    private EditText editTextCurrentPassword;
    private TextView textViewErrorMessage;
    private ProgressBar progressBar;
    private View verifyPasswordLayout;
    /**
     * Null until the current password is verified; handleChangePasswordFailure dereferences it.
     */
    private NewPasswordFragment newPasswordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initializeConnectionSnackbar();

        editTextCurrentPassword = findViewById(R.id.editTextCurrentPassword);
        textViewErrorMessage = findViewById(R.id.textViewErrorMessage_currentPassword);
        progressBar = findViewById(R.id.progressBarVerifyPassword);
        verifyPasswordLayout = findViewById(R.id.verifyPasswordLayout);
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        finish();
    }

    @SuppressWarnings("unused")
    public void onClickVerifyPassword(View view) {
        String password = editTextCurrentPassword.getText().toString();
        // An empty password sends nothing and only shows the empty-field error.
        if (password.isEmpty()) {
            textViewErrorMessage.setText(R.string.error_message_empty_field);
            return;
        }
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
            return;
        }
        // Clears any earlier error before the new attempt. This screen's own progressBar, not the
        // base spinner, is shown and passed to WebClient.
        textViewErrorMessage.setText("");
        progressBar.setVisibility(View.VISIBLE);
        WebClient.getInstance().sendVerifyPasswordRequest(this, this, password, progressBar);
    }

    /**
     * The current password is right: the new-password step replaces the form.
     */
    public void handleVerifyPasswordSuccess() {
        UtilityFunctions.getInstance().hideKeyboard(this, editTextCurrentPassword);
        verifyPasswordLayout.setVisibility(View.GONE);
        findViewById(R.id.newPasswordFragmentContainer).setVisibility(View.VISIBLE);

        newPasswordFragment = new NewPasswordFragment();
        // The field still holds the password just verified, so the fragment can send it as the old
        // one.
        newPasswordFragment.setOldPassword(editTextCurrentPassword.getText().toString());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.newPasswordFragmentContainer, newPasswordFragment)
                .commit();
    }

    public void handleVerifyPasswordFailure() {
        textViewErrorMessage.setText(R.string.settings_password_not_valid);
        // Clearing the field makes the user retype the password rather than edit the wrong one.
        editTextCurrentPassword.setText("");
    }

    public void handleChangePasswordSuccess() {
        Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_LONG).show();
        // Finishing returns to the screen that opened this one.
        finish();
    }

    /**
     * WebClient has already put the reason into the fragment's label; this makes it visible.
     */
    public void handleChangePasswordFailure() {
        newPasswordFragment.showErrorMessage();
    }

    public void showPasswordIsTooShort() {
        Toast.makeText(this, R.string.error_message_short_password, Toast.LENGTH_LONG).show();
    }
}
