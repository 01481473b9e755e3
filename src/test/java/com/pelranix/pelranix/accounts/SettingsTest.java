/*
 * Tests the settings screen reached from the signed-in calculator's settings frame. openSettings
 * creates an account, signs it in, opens the calculator and keeps the settings screen in a field
 * that openRow and the tests use. Each test checks one branch against the stub server through
 * login: a picture change and a cancelled cropper, a password change after the old one is
 * verified, account deletion with sign-out, and the licence expiry text.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.ChangePasswordActivity;
import com.pelranix.pelranix.activities.DeleteAccountActivity;
import com.pelranix.pelranix.activities.SettingsActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.activities.SubscriptionActivity;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Job 13: the account settings screen, opened from the signed-in calculator's drawer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends JobTest {

    /**
     * Set by openSettings, which each test must call before openRow or reading this screen.
     */
    private SettingsActivity settings;

    private Account openSettings(String role) {
        Account account = account(role, "Ada", "Byron");
        signIn(account);
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        calculator.findViewById(R.id.settingsFrame).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
        return account;
    }

    /**
     * Taps the row whose text is the given string resource, then builds the screen that the tap
     * started.
     */
    private <T extends android.app.Activity> T openRow(int row, Class<T> screen) {
        tap(settings.getWindow().getDecorView(), settings.getString(row));
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static String text(android.app.Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Returns the server's raw reply; a wrong password gives code LOGIN_FAILED instead of data.
     */
    private static JSONObject login(Account account, String password) {
        return api("POST", "AppUsers/login", null, "email", account.email, "password", password);
    }

    @Test
    public void profileIsShownAndThePictureIsChangedThroughTheCropper() throws Exception {
        Account teacher = openSettings("teacher");
        assertEquals("Ada Byron", text(settings, R.id.usernameTextView));
        assertEquals("Teacher", text(settings, R.id.roleTextView));
        assertEquals(teacher.email, text(settings, R.id.emailTextView));

        settings.findViewById(R.id.profilePicture).performClick();
        pickPicture(settings);
        // The picture in preferences becomes an https address once the upload is done.
        waitFor("the new picture stored", () -> prefs().getString("userPicture", "").startsWith("https://"));
        String picture = login(teacher, teacher.password).getJSONObject("data").getJSONObject("user").getString("picture");
        // The server's picture for the account must equal the one stored locally.
        assertEquals(picture, prefs().getString("userPicture", null));

        // The cropper opened again and left without a picture: nothing is uploaded.
        settings.findViewById(R.id.profilePicture).performClick();
        // The cropper request is answered with RESULT_CANCELED and no data.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The condition only checks the clock, so the wait lasts about 1.5 seconds and gives any
        // upload time to happen before the server is asked again.
        long end = System.currentTimeMillis() + 1500;
        waitFor("any upload", () -> System.currentTimeMillis() > end);
        assertEquals(picture, login(teacher, teacher.password).getJSONObject("data").getJSONObject("user").getString("picture"));
    }

    @Test
    public void passwordIsChangedOnlyAfterTheOldOneIsVerified() throws Exception {
        Account student = openSettings("student");
        ChangePasswordActivity change = openRow(R.string.ly_change_password, ChangePasswordActivity.class);
        EditText current = change.findViewById(R.id.editTextCurrentPassword);
        current.setText("NotMyPassword");
        change.findViewById(R.id.buttonVerifyPassword).performClick();
        waitFor("the old password refused", () -> text(change, R.id.textViewErrorMessage_currentPassword)
                .equals(change.getString(R.string.settings_password_not_valid)));

        current.setText(student.password);
        change.findViewById(R.id.buttonVerifyPassword).performClick();
        // The new-password form appears only after the old password is accepted.
        waitFor("the new password form", () -> change.findViewById(R.id.buttonDialogOK3) != null);
        ((EditText) change.findViewById(R.id.editTextNewPassword)).setText("NewSecret99");
        ((EditText) change.findViewById(R.id.editTextConfirmNewPassword)).setText("NewSecret99");
        change.findViewById(R.id.buttonDialogOK3).performClick();
        waitFor("the change done", change::isFinishing);

        // The old password now fails, and the new one logs into the same account id.
        assertEquals("LOGIN_FAILED", login(student, student.password).getString("code"));
        assertEquals(student.id, login(student, "NewSecret99").getJSONObject("data").getJSONObject("user").getString("id"));
    }

    @Test
    public void accountIsDeletedOnlyWithItsPasswordAndTheUserIsSignedOut() throws Exception {
        Account teacher = openSettings("teacher");
        DeleteAccountActivity delete = openRow(R.string.ly_delete_account, DeleteAccountActivity.class);
        EditText password = delete.findViewById(R.id.editTextDeleteAccountPassword);
        password.setText("NotMyPassword");
        delete.findViewById(R.id.buttonDeleteAccount).performClick();
        waitFor("the password refused", () -> text(delete, R.id.textViewErrorMessage_deleteAccount)
                .equals(delete.getString(R.string.settings_password_not_valid)));
        // The refused attempt leaves the user signed in.
        assertEquals(teacher.id, prefs().getString("userId", null));

        password.setText(teacher.password);
        delete.findViewById(R.id.buttonDeleteAccount).performClick();
        started(SignInActivity.class);
        // Deletion clears the access token and sends the user to the sign-in screen.
        assertNull(prefs().getString("userAccessToken", null));
        assertEquals("LOGIN_FAILED", login(teacher, teacher.password).getString("code"));
    }

    @Test
    public void subscriptionShowsTheLicenceExpiryStoredAtLogin() throws Exception {
        Account teacher = openSettings("teacher");
        // Each pair holds a stored expiry and its expected formatted date: one in the future and
        // one in the past.
        String[][] cases = {{"2099-06-30T12:00:00.000Z", "June 30, 2099"}, {"2001-06-30T12:00:00.000Z", "June 30, 2001"}};
        for (String[] expiry : cases) {
            // Copies the account's login reply so that editing licenseExpiry leaves teacher.login
            // unchanged. The copy is then saved as the cached session, as a login would save it.
            JSONObject login = new JSONObject(teacher.login.toString());
            login.getJSONObject("data").getJSONObject("user").put("licenseExpiry", expiry[0]);
            UtilityFunctions.getInstance().saveValuesToCache(app, login);
            SubscriptionActivity subscription = openRow(R.string.ly_subscription, SubscriptionActivity.class);
            // A reference check picks the message: the first case expects the valid-until text and
            // the second expects the expired-on text.
            int message = expiry == cases[0] ? R.string.subscription_valid_until : R.string.subscription_expired_on;
            assertEquals(app.getString(message, expiry[1]), text(subscription, R.id.textViewSubscriptionStatus));
        }
    }
}
