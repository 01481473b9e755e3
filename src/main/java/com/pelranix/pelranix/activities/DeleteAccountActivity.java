package com.pelranix.pelranix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.CalculatorWebViewClass;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.WebClient;

/**
 * Deletes the signed-in user's account after the password is entered (AppUsers/deleteAccount).
 * On success the user is signed out on this device and taken to sign-in.
 */
public class DeleteAccountActivity extends PelraNixBaseActivity {

    private EditText editTextPassword;
    private TextView textViewErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        initializeConnectionSnackbar();

        editTextPassword = findViewById(R.id.editTextDeleteAccountPassword);
        textViewErrorMessage = findViewById(R.id.textViewErrorMessage_deleteAccount);
    }

    @SuppressWarnings("unused")
    public void onClickBack(View view) {
        finish();
    }

    @SuppressWarnings("unused")
    public void onClickDeleteAccount(View view) {
        String password = editTextPassword.getText().toString();
        if (password.isEmpty()) {
            textViewErrorMessage.setText(R.string.error_message_empty_field);
            return;
        }
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            UtilityFunctions.getInstance().showConnectionErrorDialog(this);
            return;
        }
        textViewErrorMessage.setText("");
        UtilityFunctions.getInstance().hideKeyboard(this, editTextPassword);
        showProgressSpinner();
        WebClient.getInstance().sendDeleteAccountRequest(this, this, password, textViewErrorMessage);
    }

    /**
     * The account is gone, so its session is cleared here the same way a sign-out clears it.
     */
    public void handleDeleteAccountSuccess() {
        hideProgressSpinner();
        UtilityFunctions.getInstance().clearUserCacheOnSignOut(this);
        CalculatorWebViewClass.getInstance().setProfilePicture();
        Toast.makeText(this, R.string.delete_account_success, Toast.LENGTH_LONG).show();

        Intent intentLogin = new Intent(this, SignInActivity.class);
        intentLogin.putExtra("shouldKeepScreenBrightness", true);
        finishAffinity();
        startActivity(intentLogin);
    }

    /**
     * WebClient has already written the reason into the error label.
     */
    public void handleDeleteAccountFailure() {
        hideProgressSpinner();
        editTextPassword.setText("");
    }
}
