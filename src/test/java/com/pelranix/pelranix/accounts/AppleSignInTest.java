/*
 * Drives sign-in with Apple as the browser would. A test taps the Apple button, and browserReturns
 * catches the view Intent sent to Apple's authorize page and builds the redirect deep link that
 * comes back. viewed takes view Intents from the application's queue of started activities, so
 * calls must follow the order in which the app sends them.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.activities.SignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: sign in with Apple through the browser and the app's deep links. */
public class AppleSignInTest extends JobTest {

    /** The next view Intent the app sends out (to the browser, or a deep link into itself). */
    private Intent viewed() {
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor("a view Intent", () -> {
            // Each Intent read here leaves the queue, so any non-view Intents skipped on the way
            // are gone for later calls.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Plays the browser: Apple's page signs the user in and the server sends the app to pelranix://redirect. */
    Intent browserReturns(String state, String email, String firstName, String lastName) {
        Intent authorize = viewed();
        assertTrue(authorize.getDataString().startsWith("https://appleid.apple.com/auth/authorize?"));
        // With state null, the link copies the state query parameter of the authorize request,
        // which is the one the app sent. Any other value, such as forged in the first test, does
        // not match it. The id token takes the form apple:<email>.
        String link = "pelranix://redirect?state=" + (state != null ? state : authorize.getData().getQueryParameter("state"))
                + "&code=c1&idToken=apple:" + email + "&firstName=" + firstName + "&lastName=" + lastName;
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The manifest routes this link to the sign-in screen, so building SignInActivity with it
        // stands for the browser's return.
        assertEquals(SignInActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        return redirect;
    }

    static void tapApple(Activity screen) {
        tap(screen.getWindow().getDecorView(), screen.getString(R.string.ly_sign_in_apple));
    }

    @Test
    public void theRedirectSignsInOnlyWithTheStateTheAppSent() throws Exception {
        Account teacher = account("teacher", "Ada", "Byron");
        // A sign-up redirect without a state, when no sign-in was started, is refused too.
        Robolectric.buildActivity(SignUpActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("pelranix://redirect_sign_up?code=c1&idToken=apple:" + teacher.email + "&role=teacher"))).setup();
        assertEquals(app.getString(R.string.error_apple_sign_in),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorText)).getText().toString());

        tapApple(Robolectric.buildActivity(SignInActivity.class).setup().get());
        Robolectric.buildActivity(SignInActivity.class, browserReturns("forged", teacher.email, "Ada", "Byron")).setup();
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_apple_sign_in), ((TextView) popUp.findViewById(R.id.errorText)).getText().toString());
        // No userId is stored, so the forged return signed nobody in.
        assertNull(prefs().getString("userId", null));

        tapApple(Robolectric.buildActivity(SignInActivity.class).setup().get());
        // Passing null reuses the state the app sent, so this return is accepted.
        Robolectric.buildActivity(SignInActivity.class, browserReturns(null, teacher.email, "Ada", "Byron")).setup();
        started(CalculatorActivity.class);
        assertEquals(teacher.id, prefs().getString("userId", null));
    }

    @Test
    public void signUpWithAppleComesBackThroughRedirectSignUpWithTheRole() throws Exception {
        String email = "tim" + System.nanoTime() + "@school.example";
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The role chosen here must come back in the forwarded sign-up link.
        signUp.findViewById(R.id.imageButtonTeacher).performClick();
        signUp.findViewById(R.id.apple_sign_in_button).performClick();
        Robolectric.buildActivity(SignInActivity.class, browserReturns(null, email, "Tim", "Cook")).setup();
        // The sign-in screen sends the return on as a second view Intent with host
        // redirect_sign_up, which resolves to SignUpActivity.
        Intent forwarded = viewed();
        assertEquals("redirect_sign_up", forwarded.getData().getHost());
        assertEquals(SignUpActivity.class.getName(), app.getPackageManager().resolveActivity(forwarded, 0).activityInfo.name);

        Robolectric.buildActivity(SignUpActivity.class, forwarded).setup();
        started(CalculatorActivity.class);
        assertEquals("teacher", prefs().getString("userRole", null));
        assertEquals("Tim", prefs().getString("usersName", null));
        // A new Apple account stores APPLE_SET instead of a picture address.
        assertEquals("APPLE_SET", prefs().getString("userPicture", null));
    }
}
