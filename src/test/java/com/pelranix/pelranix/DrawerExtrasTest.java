/*
 * Two Robolectric tests of CalculatorActivity's extras. The rate-us test seeds the input count and
 * times-shown preferences through start, which also resets recorded dialogs and marks a fresh
 * process, then rates with stars and checks the follow-up dialog, the stored count and the store
 * link. The drawer test covers the first-start hint arrows, the tutorial and about dialogs, the
 * vibration menu, and the contact and FAQ pages, each checked through dialogs, preferences or the
 * intents the activity starts.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelranix.pelranix.activities.CalculatorActivity;
import com.pelranix.pelranix.activities.Contact_Faq_Activity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the drawer's extras and the pop-ups around the calculator. */
public class DrawerExtrasTest extends JobTest {

    @Test
    public void rateUsAfterEnoughInputs() {
        // 200 inputs: the first prompt; a low rating thanks for the feedback.
        CalculatorActivity activity = start(200, 0);
        // ShadowDialog was reset in start, so the latest dialog is the one this launch showed.
        Dialog rateUs = ShadowDialog.getLatestDialog();
        rateUs.findViewById(R.id.star2).performClick();
        // A two-star rating replaces the rating dialog's title with the bad-rating one.
        assertEquals(app.getString(R.string.rate_us_dialog_bad_rating_title), text(rateUs, R.id.confettiPopUpTitle));
        // Starting from a count of 0, the test expects the shown counter to read 5 after a low
        // rating.
        assertEquals(5, prefs().getInt("NUMBER_OF_TIMES_RATE_US_SHOWN", 0));
        rateUs.findViewById(R.id.rateUsDialogAfterRateButton).performClick();
        assertFalse(rateUs.isShowing());

        // Shown once before, 1000 inputs: the second prompt; a high rating leads to the store.
        activity = start(1000, 1);
        rateUs = ShadowDialog.getLatestDialog();
        rateUs.findViewById(R.id.star5).performClick();
        // A five-star rating opens a separate TwoButtonDialog, which the final assertion backs up
        // by checking that the rating dialog's title did not change to the bad-rating one.
        Dialog store = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_us_dialog_good_rating_title), text(store, R.id.twoButtonDialogTitle));
        store.findViewById(R.id.twoButtonDialogRightButton).performClick();
        // The store intent's data must end with the details path for this package id.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("details?id=com.pelranix.pelranix"));
        assertNotEquals(app.getString(R.string.rate_us_dialog_bad_rating_title), text(rateUs, R.id.confettiPopUpTitle));
    }

    @Test
    public void drawerExtras() {
        // The controller is kept so the activity can be taken through pause, stop and destroy
        // later.
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        CalculatorActivity activity = controller.get();

        // First start: hint arrows after 7 s, gone at the first touch of the calculator, not shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftHintArrow).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightHintArrow).getVisibility());
        WebView page = page();
        // One ACTION_DOWN at (5, 5) on the page hides the arrows, which become INVISIBLE rather
        // than GONE.
        page.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.leftHintArrow).getVisibility());
        // After a full teardown, a new activity waits 8 s and its arrows stay hidden, so the
        // dismissal outlives the first instance.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.leftHintArrow).getVisibility());

        // Tutorial dialog: the calculator tutorial opens in the browser.
        activity.findViewById(R.id.tutorialFrame).performClick();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.calculatorsTextView).performClick();
        // The URL is compared exactly, encoded characters included, and the choice also closes the
        // tutorial dialog.
        assertEquals("https://maker.example/tutorials/?v=graphing-calculator%e2%80%8b&cat=calculators&type=mobile",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(tutorial.isShowing());

        activity.findViewById(R.id.aboutFrame).performClick();
        assertEquals(app.getString(R.string.navigation_drawer_about_option_message),
                text(ShadowDialog.getLatestDialog(), R.id.oneButtonDialogMessage));

        // Vibration menu: opens, and a choice is kept and shown.
        activity.findViewById(R.id.vibrationMenuButton).performClick();
        // The menu's visibility is checked only after one frame is drawn.
        drawFrames(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vibrationMenu).getVisibility());
        activity.findViewById(R.id.vibrationButtonHeavy).performClick();
        // The heavy choice is stored as 3 under VIBRATION_TYPE, and the label shows the heavy
        // text.
        assertEquals(3, prefs().getInt("VIBRATION_TYPE", 0));
        assertEquals(app.getString(R.string.menu_item_current_vibration_heavy),
                ((TextView) activity.findViewById(R.id.vibrationTypeText)).getText().toString());

        // Contact and FAQ: one screen, each showing its own page.
        activity.findViewById(R.id.ContactFeedbackFrame).performClick();
        // Both rows start Contact_Faq_Activity, so the URL each loads is read from a screen built
        // from its intent.
        assertEquals("https://support.example/hc/en-us/requests/new", contactFaqPage(shadowOf(activity).getNextStartedActivity()));
        activity.findViewById(R.id.faqFrame).performClick();
        assertEquals("https://support.example/hc/en-us", contactFaqPage(shadowOf(activity).getNextStartedActivity()));
    }

    /**
     * Seeds the rate-us preferences and clears recorded dialogs before the activity is built, so
     * getLatestDialog returns this launch's dialog.
     */
    private CalculatorActivity start(int inputs, int timesShown) {
        prefs().edit().putInt("INPUT_COUNT_FOR_RATE_US_POP_UP", inputs).putInt("NUMBER_OF_TIMES_RATE_US_SHOWN", timesShown).apply();
        ShadowDialog.reset();
        PelraNixApplication.appStarted = true; // a new process
        return Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    /**
     * Builds the screen from the recorded intent, so the loaded URL reflects the extras that
     * intent carried.
     */
    private static String contactFaqPage(Intent intent) {
        Contact_Faq_Activity screen = Robolectric.buildActivity(Contact_Faq_Activity.class, intent).setup().get();
        return shadowOf((WebView) screen.findViewById(R.id.webViewContactFaq)).getLastLoadedUrl();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
