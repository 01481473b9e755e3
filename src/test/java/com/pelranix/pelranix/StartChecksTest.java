/*
 * Drives CalculatorActivity through its start-up checks under Robolectric: version codes that
 * versions() writes to a temporary JSON file named by the stubserver.data property, a
 * blocked-device dialog for the manufacturer and device set on ShadowBuild, and a WebView whose
 * Chrome major version is set in page()'s user agent. Each start builds the activity with setup()
 * and polls with waitFor, because the pages appear only once an answer arrives. Each controller is
 * torn down with pause, stop and destroy before the next is built, so the next start reads the
 * preferences the last one left. settle covers the cases where the right result is that nothing
 * shows.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.fragments.UpdateWebViewFragment;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** Job 3: the checks at start, from the server's App/versions and App/blacklist and the WebView's version. */
public class StartChecksTest extends JobTest {

    /**
     * A WebView user agent whose %d takes the Chrome major version: 124 in the blocked-device
     * test, and 54 to fall below 55 in the WebView test.
     */
    private static final String WEBVIEW = "Mozilla/5.0 (Linux; Android 15; wv) Chrome/%d.0.0.0 Mobile Safari/537.36";

    @Test
    public void versionsAskForRequiredAndRecommendedUpdates() throws Exception {
        signIn(account("student", "Vera", "Stone"));
        // A required code of 80 with a recommended code of 1 should give the required variant of
        // the update page, whose cancel button stays GONE so it can't be dismissed.
        versions(80, 1);
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        CalculatorActivity activity = controller.get();
        View updatePage = activity.findViewById(R.id.update_page);
        waitFor("required update page", () -> updatePage.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.update_required), AppStartTest.text(activity, R.id.update_page_title));
        assertEquals(View.GONE, activity.findViewById(R.id.update_required_cancel_button).getVisibility());

        // Update opens the store; back without updating, the page comes back.
        activity.findViewById(R.id.update_page_update_button).performClick();
        // The Update button starts the store for a result, and this takes that Intent so its URI
        // can be checked and a result sent back.
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("market://details?id=com.pelranix.pelranix", store.intent.getDataString());
        // Sending RESULT_CANCELED hides the page straight away, and the waitFor that follows shows
        // it coming back because the update is still required.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, updatePage.getVisibility());
        waitFor("required update page again", () -> updatePage.getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();

        // A recommended update can be put off, and that version is not offered again.
        versions(1, 81);
        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        activity = controller.get();
        View recommended = activity.findViewById(R.id.update_page);
        waitFor("recommended update page", () -> recommended.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.pelranix_update), AppStartTest.text(activity, R.id.update_page_title));
        activity.findViewById(R.id.update_required_cancel_button).performClick();
        assertEquals(View.GONE, recommended.getVisibility());
        // Cancelling stores the declined recommended code (81) under
        // VERSION_OF_REJECTED_APP_UPDATE. The start that follows, with the same data, finds it and
        // shows no page.
        assertEquals(81, prefs().getInt("VERSION_OF_REJECTED_APP_UPDATE", 0));
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        // The page's absence can't be polled for, so settle gives the versions answer time to
        // arrive before the GONE check.
        settle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.update_page).getVisibility());
    }

    @Test
    public void blacklistedDeviceShowsDialogAndSignsStudentOut() throws Exception {
        // With the property cleared, the stub server uses its own data. The manufacturer and
        // device pair set next is what that data's blacklist should match.
        System.clearProperty("stubserver.data");
        ShadowBuild.setManufacturer("ExampleBrand");
        ShadowBuild.setDevice("example_device");
        // Chrome 124 is above 55, so the WebView check stays out of the way and only the
        // blocked-device dialog appears.
        page().getSettings().setUserAgentString(String.format(WEBVIEW, 124));

        // Signed out: told once.
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        gotIt(controller.get());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        settle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Device blocked dialog fragment"));
        controller.pause().stop().destroy();

        // A student: told at every start, and signed out after the dialog.
        Account student = account("student", "Ivo", "Marsh");
        signIn(student);
        CalculatorActivity activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        gotIt(activity);
        // For a signed-in student the dialog returns at this start. After Got it, SignInActivity
        // is started, the stored role falls back to guest, and the server rejects the old token
        // with INVALID_ACCESS_TOKEN.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("guest", prefs().getString("userRole", null));
        waitFor("token revoked", () -> "INVALID_ACCESS_TOKEN".equals(api("GET", "Classes/byStudent", student.token).optString("code")));
    }

    @Test
    public void webViewBelowChrome55AsksForItsUpdate() {
        // Chrome 54 is below 55, so setup() alone should add an UpdateWebViewFragment tagged
        // "update webview", checked without any waiting.
        page().getSettings().setUserAgentString(String.format(WEBVIEW, 54));
        assertTrue(Robolectric.buildActivity(CalculatorActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentByTag("update webview") instanceof UpdateWebViewFragment);
    }

    /**
     * Waits for the device-blocked dialog, checks that its window isn't floating (the full-screen
     * style), taps Got it, and waits until the fragment is removed.
     */
    private static void gotIt(CalculatorActivity activity) {
        waitFor("device blocked dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("Device blocked dialog fragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Device blocked dialog fragment");
        assertFalse("the frameless full-screen style", dialog.getDialog().getWindow().isFloating());
        dialog.getView().findViewById(R.id.buttonGotIt).performClick();
        waitFor("dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag("Device blocked dialog fragment") == null);
    }

    /**
     * Writes android required and recommended codes with an empty blacklist, so the device dialog
     * stays away. Each call makes a new temporary file, and the property points to the newest one.
     */
    private static void versions(int required, int recommended) throws Exception {
        Path data = Files.createTempFile("versions", ".json");
        Files.writeString(data, "{\"versions\":{\"android\":{\"required\":{\"code\":" + required
                + "},\"recommended\":{\"code\":" + recommended + "}}},\"blacklist\":[]}");
        System.setProperty("stubserver.data", data.toString());
    }

    /** Lets any answer arrive when the right result is that nothing shows. */
    private static void settle() {
        // The condition turns true only after 1500 ms of wall time, so waitFor's polling gives any
        // pending answer its chance to land.
        long end = System.currentTimeMillis() + 1500;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }
}
