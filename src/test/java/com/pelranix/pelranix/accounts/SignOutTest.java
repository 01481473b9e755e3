/*
 * Checks sign-out from the calculator screen's drawer for a signed-in student. The test taps the
 * log-out frame, confirms in the two-button dialog, and expects three results: the sign-in screen
 * starts, the stored access token is removed, and the stored role is reset to the not-signed-in
 * value. Finally the server must refuse the old token.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.utilities.UserRole;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: sign out from the drawer. */
public class SignOutTest extends JobTest {

    @Test
    public void signOutEndsTheSessionOnTheServerAndOnTheDevice() {
        Account student = account("student", "Sam", "Lee");
        signIn(student);
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        calculator.findViewById(R.id.LogOutFrame).performClick();
        // The dialog's right-hand button is the one that goes through with the sign-out; the
        // assertions below depend on that click.
        ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogRightButton).performClick();

        started(SignInActivity.class);
        assertNull(prefs().getString("userAccessToken", null));
        assertEquals(UserRole.NOT_SIGNED_IN.getRole(), prefs().getString("userRole", null));
        // The old token is sent to an authenticated endpoint and must come back as
        // INVALID_ACCESS_TOKEN. The check is polled with waitFor rather than asserted once, so a
        // logout request that has not yet finished does not fail the test.
        waitFor("the token refused", () -> "INVALID_ACCESS_TOKEN".equals(
                api("POST", "AppUsers/pushToken", student.token, "pushToken", "t").optString("code")));
    }
}
