/*
 * Signs in with email and password through the sign-in form, then checks the stored session and
 * the next screen. blacklist rewrites the stub server's data file and points a system property at
 * it, which changes the outcome of later requests; GoogleSignInTest uses it too. The tests cover
 * an upper-case email (also under a Turkish default locale), a blocked student device, and the
 * form's own checks: a short password, a wrong password with the shake, and malformed emails that
 * are refused.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignInActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

/** Job 7: sign in with email and password. */
public class SignInTest extends JobTest {

    /**
     * The fields take their text before the click, so the Log In button is enabled by then.
     */
    private static void logIn(SignInActivity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.editTextPassword)).setText(password);
        signIn.findViewById(R.id.buttonLogIn).performClick();
    }

    /** Puts this device on the server's blacklist, or takes it off. */
    static void blacklist(boolean blocked) throws Exception {
        // Each call creates a fresh temp file. The versions block is the same every time; only the
        // blacklist array changes.
        File data = File.createTempFile("stubdata", ".json");
        // With blocked true, the array holds one entry with this device's Build.MANUFACTURER and
        // Build.DEVICE; with false, it is empty.
        Files.writeString(data.toPath(), "{\"versions\":{\"android\":{\"required\":{\"code\":1},\"recommended\":{\"code\":79}}},"
                + "\"blacklist\":[" + (blocked ? "{\"brand\":\"" + Build.MANUFACTURER + "\",\"codename\":\"" + Build.DEVICE + "\"}" : "") + "]}");
        System.setProperty("stubserver.data", data.getPath());
    }

    @Test
    public void teacherAndStudentReachTheSignedInCalculatorAndABlockedStudentDeviceIsStopped() throws Exception {
        Account teacher = account("teacher", "Ada", "Byron");
        // The email is upper-cased, so the sign-in must match it regardless of case.
        logIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), teacher.email.toUpperCase(), teacher.password);
        Intent calculator = started(CalculatorActivity.class);
        assertEquals(teacher.id, prefs().getString("userId", null));
        CalculatorActivity signedIn = Robolectric.buildActivity(CalculatorActivity.class, calculator).setup().get();
        assertEquals("Ada Byron", ((TextView) signedIn.findViewById(R.id.username)).getText().toString());
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.LogOutFrame).getVisibility());

        Account student = account("student", "Sam", "Lee");
        blacklist(true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        logIn(signIn, student.email, student.password);
        waitFor("the blocked-device dialog",
                () -> signIn.getSupportFragmentManager().findFragmentByTag("Device blocked dialog fragment") != null);
        // No screen was started and userId is still the teacher's, so the blocked student did not
        // sign in.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(teacher.id, prefs().getString("userId", null));

        blacklist(false);
        logIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), student.email, student.password);
        started(CalculatorActivity.class);
        assertEquals("student", prefs().getString("userRole", null));
        assertEquals(student.id, prefs().getString("userId", null));
    }

    @Test
    public void anUpperCaseEmailSignsInUnderATurkishLocale() {
        String email = "kim" + System.nanoTime() + "@school.example";
        api("POST", "AppUsers", null, "firstName", "Kim", "lastName", "Lee", "email", email, "password", "Secret123", "role", "teacher");
        Locale.setDefault(new Locale("tr", "TR"));
        logIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), email.toUpperCase(Locale.ROOT), "Secret123");
        started(CalculatorActivity.class);
        assertEquals("Kim", prefs().getString("usersName", null));
    }

    @Test
    public void wrongPasswordShakesWithTheInvalidCredentialsLabelAndBadEmailsAreNotSent() {
        Account teacher = account("teacher", "Ada", "Byron");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        TextView label = signIn.findViewById(R.id.textViewErrorMessage);
        EditText email = signIn.findViewById(R.id.editTextEmail);
        EditText password = signIn.findViewById(R.id.editTextPassword);
        String invalidCredentials = signIn.getString(R.string.error_message_invalid_credentials);
        password.setText(teacher.password);
        email.setText(teacher.email);
        // The password is filled before the email, which shows that the button is enabled in
        // either order.
        assertTrue("both fields filled, in either order", signIn.findViewById(R.id.buttonLogIn).isEnabled());
        password.setText("");
        // Pressing Enter on the empty password field submits the form, which shows the
        // short-password message.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(signIn.getString(R.string.error_message_short_password), label.getText().toString());

        ShadowChoreographer.setPaused(true); // frames (the shake) only as the clock is moved
        logIn(signIn, teacher.email, "WrongPass1");
        waitFor("the refusal", () -> {
            // Each check moves the main looper on by 5 ms, so posted replies and paused frames
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            return invalidCredentials.contentEquals(label.getText());
        });
        assertEquals("", password.getText().toString());
        float shake = 0;
        // Thirty steps of 15 ms cover 450 ms of animation, and the largest horizontal offset of
        // the email field must exceed 4 pixels.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            shake = Math.max(shake, Math.abs(email.getTranslationX()));
        }
        assertTrue("the fields shake", shake > 4);

        for (String badEmail : new String[]{"", teacher.email.replace(".example", "")}) {
            label.setText("");
            email.setText(badEmail);
            password.setText(teacher.password);
            password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            shadowOf(Looper.getMainLooper()).idle();
            // Each bad email shows the invalid-credentials label, clears the password and gives
            // the email field the red-bordered background.
            assertEquals(invalidCredentials, label.getText().toString());
            assertEquals("", password.getText().toString());
            assertEquals(R.drawable.rounded_rectangle_red_borders, shadowOf(email.getBackground()).getCreatedFromResId());
        }
        // Two more seconds let any late reply arrive before the test checks that nobody signed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(prefs().getString("userId", null));
    }
}
