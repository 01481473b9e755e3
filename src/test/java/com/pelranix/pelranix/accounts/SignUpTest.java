/*
 * Drives the sign-up form through its steps: choose a role, enter the names, email and passwords,
 * then pick a picture or skip it. Each pass starts from details, which builds a fresh
 * SignUpActivity into the shared signUp field; the type, click and text helpers all read that
 * field, so details must run before them. signedUp then waits for the calculator screen and logs
 * in through the API to compare the server's user with the stored preferences. The second test
 * first walks through the form's refusals: a malformed email, a taken email, mismatched passwords
 * and a short password.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignUpActivity;

import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: sign up as a teacher with a picture and as a student without, then the automatic login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest extends JobTest {

    /**
     * The screen under test. It is replaced on every call to details, so views read before a new
     * details call belong to the old activity.
     */
    private SignUpActivity signUp;

    private void type(int field, String text) {
        ((EditText) signUp.findViewById(field)).setText(text);
    }

    private void click(int view) {
        signUp.findViewById(view).performClick();
    }

    private String text(int view) {
        return ((TextView) signUp.findViewById(view)).getText().toString();
    }

    /** Role, names and email; Next asks the server whether the email is free. */
    private void details(int role, String email) {
        signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The role button must be chosen before buttonSignup opens the name and email form.
        click(role);
        click(R.id.buttonSignup);
        type(R.id.editTextFirstName, "Ada");
        type(R.id.editTextLastName, "Byron");
        type(R.id.editTextSchoolEmail, email);
        click(R.id.button_next_);
    }

    private void passwords(String password, String confirmation) {
        // The password step only becomes visible after the server has answered the email check, so
        // the test polls instead of typing straight away.
        waitFor("the password step", () -> signUp.findViewById(R.id.ll_password).getVisibility() == View.VISIBLE);
        type(R.id.editTextPassword, password);
        type(R.id.editTextConfirmPassword, confirmation);
        click(R.id.buttonContinue);
    }

    /**
     * The API login uses the fixed password Secret123, so this only works for accounts that
     * finished sign-up with that password. The returned user's id must match the userId preference
     * the app stored after its automatic login.
     */
    private JSONObject signedUp(String email) throws Exception {
        started(CalculatorActivity.class);
        JSONObject user = api("POST", "AppUsers/login", null, "email", email, "password", "Secret123")
                .getJSONObject("data").getJSONObject("user");
        assertEquals(user.getString("id"), prefs().getString("userId", null));
        return user;
    }

    @Test
    public void teacherSignsUpWithAPictureAndIsLoggedIn() throws Exception {
        // System.nanoTime makes the address new on every run, so the server never reports it as
        // taken.
        String email = "ada" + System.nanoTime() + "@school.example";
        details(R.id.imageButtonTeacher, email);
        passwords("Secret123", "Secret123");
        click(R.id.imageViewCamera);
        pickPicture(signUp);
        click(R.id.buttonUpload);
        JSONObject user = signedUp(email);
        assertEquals("teacher", user.getString("role"));
        assertEquals(user.getString("picture"), prefs().getString("userPicture", null));
        // Opening the stored picture URL and reading its content type proves the upload reached
        // the server as a JPEG, not just that a URL was saved.
        assertEquals("image/jpeg", new URL(user.getString("picture")).openConnection().getContentType());
        // The pushToken on the server must equal this device's Firebase instance token, so sign-up
        // also registers the device for pushes.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), user.getString("pushToken"));
    }

    @Test
    public void studentSignsUpWithoutAPictureAfterTheFormRefusesATakenEmailAndBadPasswords() throws Exception {
        // An existing teacher account makes its email address taken, for the refusal further down.
        Account taken = account("teacher", "Ada", "Byron");
        ShadowChoreographer.setPaused(true); // frames (the shake) only as the clock is moved
        details(R.id.imageButtonStudent, "ada@school");
        float shake = 0;
        // 30 steps of 15 ms each advance 450 ms of frames. The loop keeps the largest horizontal
        // offset of the email field seen so far, and the assertion requires it to exceed 4 pixels.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            shake = Math.max(shake, Math.abs(signUp.findViewById(R.id.editTextSchoolEmail).getTranslationX()));
        }
        assertTrue("the invalid email shakes", shake > 4);
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the frames left
        // The same signUp activity is reused here (no new details call), so the form keeps the
        // role and names already entered.
        type(R.id.editTextSchoolEmail, taken.email);
        click(R.id.button_next_);
        waitFor("the taken email", () -> text(R.id.textViewErrorMessageEmail).equals(signUp.getString(R.string.str_email_already_taken)));
        // After the taken-email error, the email field is emptied as well as the message being
        // shown.
        assertEquals("", text(R.id.editTextSchoolEmail));

        String email = "sam" + System.nanoTime() + "@school.example";
        type(R.id.editTextSchoolEmail, email);
        click(R.id.button_next_);
        // Two passwords that differ by one character produce the inline mismatch error. The
        // activity stays on the password step, so passwords can be called again.
        passwords("Secret123", "Secret124");
        assertEquals(signUp.getString(R.string.str_passwords_dont_match), text(R.id.textViewErrorMessageConfirmPassword));
        // Matching passwords can still be refused. Here the refusal comes as a dialog rather than
        // as the inline error text.
        passwords("Short1", "Short1");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        passwords("Secret123", "Secret123");
        click(R.id.button_sign_up_without_photo);
        JSONObject user = signedUp(email);
        assertEquals("student", user.getString("role"));
        // A student who skips the photo is stored with the literal picture value NOT_SET.
        assertEquals("NOT_SET", user.getString("picture"));
    }
}
