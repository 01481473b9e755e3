/*
 * Under Robolectric, with the PageScripts shadow whose scripts list the test reads, checks that
 * the launcher intent opens CalculatorActivity and that the shared calculator WebView sits in its
 * container with JavaScript on and the asset page loaded. After loadPage it checks the scripts the
 * load sends and answers the getVersion call with a version string. It then checks which drawer
 * rows a signed-out user sees, and that sign-in and self lockdown lead to their screens.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.SignInActivity;
import com.pelranix.pelranix.activities.SignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher opens the calculator page in the shared WebView, with the signed-out drawer. */
@Config(shadows = JobTest.PageScripts.class)
public class AppStartTest extends JobTest {

    @Test
    public void launcherShowsCalculatorPageAndSignedOutDrawer() {
        // Robolectric builds the application class the manifest names, so this proves
        // PelraNixApplication is registered there.
        assertTrue(app instanceof PelraNixApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CalculatorActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before anything is
        // inspected.
        CalculatorActivity activity = Robolectric.buildActivity(CalculatorActivity.class, launcher).setup().get();

        WebView page = page();
        // assertSame proves the one shared WebView is attached to this activity's container and
        // not to another parent.
        assertSame(activity.findViewById(R.id.calculatorContainer), page.getParent());
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(bridge() != null && page.getSettings().getJavaScriptEnabled());

        // The page loads: the app leaves test mode, enables every button, starts the heartbeat and asks the version.
        loadPage();
        assertTrue(PageScripts.scripts.containsAll(java.util.Arrays.asList("nativeCalls.exitTestMode()",
                "nativeCalls.disableButtons([])", "nativeCalls.startListeningToCalculatorIsAlive()", "nativeCalls.changeProfileSource('DEFAULT_IMAGE')")));
        // getVersion must be the last evaluated script, so the callback the shadow kept is the one
        // answered next.
        assertEquals("nativeCalls.getVersion()", shadowOf(page).getLastEvaluatedJavascript());
        // The value arrives JSON-encoded, with its quotes, as WebView evaluation callbacks deliver
        // strings.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"4.2.0\"");
        // The drawer text is filled in later, so it is polled until it holds both the app's build
        // version and the page's version.
        waitFor("version in the drawer", () -> text(activity, R.id.nav_app_info).contains("1.11.11.25(79)")
                && text(activity, R.id.nav_app_info).contains("4.2.0"));

        for (int id : new int[]{R.id.logInFrame, R.id.signUpFrame, R.id.selfLockdownFrame, R.id.tutorialFrame,
                R.id.ContactFeedbackFrame, R.id.faqFrame, R.id.aboutFrame, R.id.vibrationMenuButton, R.id.nav_app_info}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // These rows need an account; GONE means they also take no space in the drawer.
        for (int id : new int[]{R.id.startATestFrame, R.id.joinAClassFrame, R.id.settingsFrame, R.id.LogOutFrame, R.id.userType}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(app.getString(R.string.no_username), text(activity, R.id.username));

        activity.findViewById(R.id.logInFrame).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The started intent is read from the shadow without launching it, and it must carry
        // shouldKeepScreenBrightness set to true.
        assertTrue(signIn.getBooleanExtra("shouldKeepScreenBrightness", false));
        // Self lockdown needs an account: its dialog leads to sign-up.
        activity.findViewById(R.id.selfLockdownFrame).performClick();
        assertEquals(app.getString(R.string.self_lock_dialog_not_logged_in_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogTitle)).getText().toString());
        // getNextStartedActivity removes intents as it returns them, so the sign-in intent is
        // already gone and this one comes from the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogRightButton).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
