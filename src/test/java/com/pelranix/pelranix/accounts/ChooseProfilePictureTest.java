/*
 * Checks the profile-picture step after a first Apple sign-in. appleSignedIn saves a fresh Apple
 * login as the cached session and opens the calculator, which finishes at once and starts the
 * picture screen; it then returns that screen. The test goes through the screen twice: once
 * uploading a picked picture, and once continuing without one.
 */
package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.ChooseProfilePictureActivity;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 14: after a first Apple sign-in the calculator asks for a profile picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseProfilePictureTest extends JobTest {

    /** Signs in as a new Apple account (its picture is "APPLE_SET") and opens the calculator. */
    private ChooseProfilePictureActivity appleSignedIn() {
        String email = "tim" + System.nanoTime() + "@school.example";
        // The login reply from the stub API is saved as the app's session. The nanoTime suffix
        // makes the email new on every call, so each account is first-time.
        UtilityFunctions.getInstance().saveValuesToCache(app, api("POST", "AppUsers/apple/login", null,
                "idToken", "apple:" + email, "role", "student", "firstName", "Tim", "lastName", "Cook"));
        assertEquals("APPLE_SET", prefs().getString("userPicture", null));
        // As on Android, an activity that finishes in onCreate is destroyed without being started.
        ActivityController<CalculatorActivity> calculator = Robolectric.buildActivity(CalculatorActivity.class).create();
        // isFinishing shows that the calculator left in onCreate instead of showing itself;
        // destroy then ends its lifecycle without a start or resume.
        assertTrue(calculator.get().isFinishing());
        calculator.destroy();
        return Robolectric.buildActivity(ChooseProfilePictureActivity.class, started(ChooseProfilePictureActivity.class)).setup().get();
    }

    @Test
    public void aPictureIsUploadedOrTheUserContinuesWithout() throws Exception {
        ChooseProfilePictureActivity choose = appleSignedIn();
        // Upload stays disabled until a picture is picked.
        assertTrue(!choose.findViewById(R.id.buttonUpload).isEnabled());
        choose.findViewById(R.id.profilePicture).performClick();
        pickPicture(choose);
        choose.findViewById(R.id.buttonUpload).performClick();
        started(CalculatorActivity.class);
        // After the upload, the stored picture is the server's download address for the image.
        assertTrue(prefs().getString("userPicture", "").startsWith("https://prod.app.example/api/Images/dps/download/"));

        appleSignedIn().findViewById(R.id.button_continue_without_photo).performClick();
        started(CalculatorActivity.class);
        // Skipping the photo replaces APPLE_SET with NOT_SET.
        assertEquals("NOT_SET", prefs().getString("userPicture", null));
    }
}
