package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignUpActivity;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: sign up as a teacher with a picture and as a student without, then the automatic login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest extends JobTest {

    private SignUpActivity signUp;

    private void type(int field, String text) {
        ((EditText) signUp.findViewById(field)).setText(text);
    }

    private String text(int view) {
        return ((TextView) signUp.findViewById(view)).getText().toString();
    }

    private boolean shown(int view) {
        return signUp.findViewById(view).getVisibility() == View.VISIBLE;
    }

    /** Role, names and a free email, then the two passwords: the picture step is shown. */
    private void fillIn(int role, String first, String last, String email) {
        signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(role).performClick();
        signUp.findViewById(R.id.buttonSignup).performClick();
        type(R.id.editTextFirstName, first);
        type(R.id.editTextLastName, last);
        type(R.id.editTextSchoolEmail, email);
        signUp.findViewById(R.id.button_next_).performClick();
        waitFor("the password step", () -> shown(R.id.ll_password));
        type(R.id.editTextPassword, "Secret123");
        type(R.id.editTextConfirmPassword, "Secret123");
        signUp.findViewById(R.id.buttonContinue).performClick();
        assertTrue(shown(R.id.linearLayout5));
    }

    private JSONObject user(String email) throws Exception {
        return api("POST", "AppUsers/login", null, "email", email, "password", "Secret123").getJSONObject("data").getJSONObject("user");
    }

    @Test
    public void teacherSignsUpWithAPictureAndIsLoggedIn() throws Exception {
        String email = "ada" + System.nanoTime() + "@school.example";
        fillIn(R.id.imageButtonTeacher, "Ada", "Byron", email);
        signUp.findViewById(R.id.imageViewCamera).performClick();
        pickPicture(signUp);
        signUp.findViewById(R.id.buttonUpload).performClick();
        started(CalculatorActivity.class);

        JSONObject user = user(email);
        assertEquals("teacher", user.getString("role"));
        assertEquals(user.getString("picture"), prefs().getString("userPicture", null));
        assertEquals("image/jpeg", new URL(user.getString("picture")).openConnection().getContentType());
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), user.getString("pushToken"));
        assertEquals(user.getString("id"), prefs().getString("userId", null));
    }

    @Test
    public void studentSignsUpWithoutAPictureAfterTheFormRefusesATakenEmailAndBadPasswords() throws Exception {
        Account taken = account("teacher", "Ada", "Byron");
        signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.imageButtonStudent).performClick();
        signUp.findViewById(R.id.buttonSignup).performClick();
        type(R.id.editTextFirstName, "Sam");
        type(R.id.editTextLastName, "Lee");
        type(R.id.editTextSchoolEmail, taken.email);
        signUp.findViewById(R.id.button_next_).performClick();
        waitFor("the taken email", () -> text(R.id.textViewErrorMessageEmail).equals(signUp.getString(R.string.str_email_already_taken)));
        assertEquals("", text(R.id.editTextSchoolEmail));

        String email = "sam" + System.nanoTime() + "@school.example";
        type(R.id.editTextSchoolEmail, email);
        signUp.findViewById(R.id.button_next_).performClick();
        waitFor("the password step", () -> shown(R.id.ll_password));
        type(R.id.editTextPassword, "Secret123");
        type(R.id.editTextConfirmPassword, "Secret124");
        signUp.findViewById(R.id.buttonContinue).performClick();
        assertEquals(signUp.getString(R.string.str_passwords_dont_match), text(R.id.textViewErrorMessageConfirmPassword));
        type(R.id.editTextPassword, "Short1");
        type(R.id.editTextConfirmPassword, "Short1");
        signUp.findViewById(R.id.buttonContinue).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(R.id.ll_password));
        type(R.id.editTextPassword, "Secret123");
        type(R.id.editTextConfirmPassword, "Secret123");
        signUp.findViewById(R.id.buttonContinue).performClick();

        signUp.findViewById(R.id.button_sign_up_without_photo).performClick();
        started(CalculatorActivity.class);
        JSONObject user = user(email);
        assertEquals("student", prefs().getString("userRole", null));
        assertEquals("NOT_SET", user.getString("picture"));
        assertEquals(user.getString("id"), prefs().getString("userId", null));
    }
}
