/*
 * Stands in for Play services: answerGoogleSignIn takes the app's pending sign-in request and
 * returns a signed-in account built from an id token. A known account goes straight to the
 * calculator. A new one is sent to the sign-up screen to set its role, where a blacklisted device
 * cannot take the student role until it is taken off the list.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.activities.SignUpActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 8: sign in with Google; a new Google account picks its role on the sign-up screen. */
public class GoogleSignInTest extends JobTest {

    /** Plays Play services: answers the app's sign-in Intent with the chosen account and its id token. */
    static void answerGoogleSignIn(Activity screen, String idToken) throws Exception {
        // Takes the next startActivityForResult request and checks that it is the Google sign-in
        // action.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
        String email = idToken.split(":")[1];
        // The account comes from passing a JSON string to zab. The id is "1" followed by the
        // email's hash code, and the token is kept as given.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "1" + email.hashCode())
                .put("tokenId", idToken).put("email", email).put("expirationTime", "4102444800")
                .put("obfuscatedIdentifier", email).put("grantedScopes", new org.json.JSONArray()).toString());
        // The result comes back as RESULT_OK, with the account under the googleSignInAccount
        // extra.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    @Test
    public void knownAccountSignsInAndANewOneSetsItsRoleFirst() throws Exception {
        Account teacher = account("teacher", "Ada", "Byron");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.google_sign_in_button).performClick();
        answerGoogleSignIn(signIn, "google:" + teacher.email);
        started(CalculatorActivity.class);
        assertEquals(teacher.id, prefs().getString("userId", null));
        // The session is marked as coming from Google.
        assertTrue(prefs().getBoolean("isFromGoogle", false));

        String email = "grace" + System.nanoTime() + "@school.example";
        signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.google_sign_in_button).performClick();
        answerGoogleSignIn(signIn, "google:" + email + ":Grace:Hopper");
        Intent setRole = started(SignUpActivity.class);
        // The Intent that opens the sign-up screen carries isFromSetRole as true.
        assertTrue(setRole.getBooleanExtra("isFromSetRole", false));
        // blacklist rewrites the stub server's data, so it must run before the role is picked.
        SignInTest.blacklist(true);
        SignUpActivity blocked = Robolectric.buildActivity(SignUpActivity.class, setRole).setup().get();
        blocked.findViewById(R.id.imageButtonStudent).performClick();
        waitFor("the blocked-device dialog",
                () -> blocked.getSupportFragmentManager().findFragmentByTag("Device blocked dialog fragment") != null);
        assertFalse("no student role from a blocked device", blocked.findViewById(R.id.buttonSignup_next).isEnabled());
        SignInTest.blacklist(false);
        // After unblocking, a fresh screen is built from the same Intent, because Next stays
        // disabled on the blocked one.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, setRole).setup().get();
        signUp.findViewById(R.id.imageButtonStudent).performClick();
        signUp.findViewById(R.id.buttonSignup_next).performClick();
        started(CalculatorActivity.class);
        assertEquals("student", prefs().getString("userRole", null));
        assertEquals("Grace", prefs().getString("usersName", null));
        // Logging in again with the same token shows that the server now holds the student role.
        assertEquals("student", api("POST", "AppUsers/google/login", null, "idToken", "google:" + email)
                .getJSONObject("data").getJSONObject("user").getString("role"));
    }
}
