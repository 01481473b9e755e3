/*
 * Tests the custom-calculator editor. A teacher names a calculator, locks single functions and
 * whole calculator layouts, previews the result in a WebView, and saves it, which returns the
 * CalcControl as the activity's result. The second test opens a saved calculator and checks that
 * the lock counters are rebuilt from its disabled-function names. It also checks how the CAS
 * layout and the lock-alert preference behave and that backing out without saving returns
 * RESULT_CANCELED. The calc helper reads the activity's private calcControl by reflection, because
 * creation finishes asynchronously and the test must wait on it.
 */
package com.pelranix.pelranix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.utilities.CalculatorFunction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 23: a teacher builds a custom calculator (a test set of disabled functions) and previews it. */
public class CustomCalculatorTest extends JobTest {

    /**
     * Lock state is set on the CalculatorFunction enum constants, which are shared objects, so a
     * lock left by one test could otherwise carry into the next.
     */
    @Before
    public void unlockAll() {
        for (CalculatorFunction function : CalculatorFunction.values()) {
            function.setLocked(false);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The click goes to the function label's parent view rather than to the label itself.
     */
    private static void tap(Activity activity, int functionId) {
        ((View) activity.findViewById(functionId).getParent()).performClick();
    }

    /** The calculator the screen edits; loopj may run onFinish before the parsed onSuccess, so the test waits on it. */
    private static CalcControl calc(CustomCalculatorActivity screen) {
        try {
            Field field = CustomCalculatorActivity.class.getDeclaredField("calcControl");
            field.setAccessible(true);
            return (CalcControl) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static DialogFragment dialog(CustomCalculatorActivity screen, String tag) {
        // Idling the main looper first lets pending fragment transactions commit. The lookup
        // returns null when no dialog with that tag is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void teacherNamesLocksPreviewsAndSavesACustomCalculator() throws Exception {
        Account teacher = account("teacher", "Tara", "Teach");
        signIn(teacher);
        CustomCalculatorActivity screen = Robolectric.buildActivity(CustomCalculatorActivity.class).setup().get();
        // On a first visit an instruction dialog is open and is closed before the editor is used.
        dialog(screen, "Instruction Dialog").getView().findViewById(R.id.buttonCloseInstruction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.editTextName)).setText(" Quiz  calc ");
        screen.findViewById(R.id.buttonNamingSave).performClick();
        waitFor("the calc created", () -> calc(screen) != null);
        tap(screen, R.id.textViewTrigSin);
        // Locking sin gives one of the eighteen trigonometric functions.
        assertEquals("1/18 locked", text(screen, R.id.textViewTrigLockCounter));
        screen.findViewById(R.id.scientificLayoutButton).performClick();
        DialogFragment confirm = dialog(screen, "Scientific Calc Lock Alert");
        ((CheckBox) confirm.getView().findViewById(R.id.checkBoxLockDoNotShowAgain)).setChecked(true);
        confirm.getView().findViewById(R.id.buttonLockConfirm).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scientificLock).getVisibility());
        assertTrue(prefs().getBoolean("dontShowLockAlert", false));
        screen.findViewById(R.id.graphingLayoutButton).performClick();
        assertNull(dialog(screen, "Graphing Calc Lock Alert"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.graphingLock).getVisibility());

        clickText(screen.getWindow().getDecorView(), screen.getString(R.string.ly_preview));
        Intent preview = shadowOf(screen).getNextStartedActivity();
        WebView page = Robolectric.buildActivity(PreviewCalcControlActivity.class, preview).setup().get()
                .findViewById(R.id.calculatorPreviewWebView);
        // onPageFinished is called by hand because the page never loads under Robolectric. The
        // JavaScript the preview then runs lists the locked names in the order they were locked.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertEquals("nativeCalls.disableButtons(['sin','scientific-calc','graphing-calc'])", shadowOf(page).getLastEvaluatedJavascript());

        clickText(screen.getWindow().getDecorView(), screen.getString(R.string.ly_back));
        // The right-hand button of the back dialog saves. The activity then finishes with
        // RESULT_OK and the calculator as customCalc.
        ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogRightButton).performClick();
        waitFor("the save", () -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String id = ((CalcControl) shadowOf(screen).getResultIntent().getSerializableExtra("customCalc")).getId();
        // The saved set is read back by attaching it to a new class and fetching that class's
        // testSet.
        String classId = api("POST", "Classes", teacher.token, "className", "Set").getJSONObject("data").getJSONObject("class").getString("id");
        api("POST", "TestSets/change", teacher.token, "classId", classId, "testSetId", id);
        JSONObject saved = api("GET", "Classes/" + classId, teacher.token).getJSONObject("data").getJSONObject("testSet");
        assertEquals("Quiz calc", saved.getString("name"));
        assertEquals("[\"sin\",\"scientific-calc\",\"graphing-calc\"]", saved.getJSONArray("disabledFunctions").toString());
    }

    @Test
    public void locksAreCountedPerCategoryRestoredOnReopenAndCasAsksOnItsOwn() {
        // Both preferences are preset so that neither the instruction dialog nor the lock alert
        // appears when the editor opens.
        prefs().edit().putBoolean("first-time-show-instruction", false).putBoolean("dontShowLockAlert", true).apply();
        // The list has 21 names: the 18 trigonometric ones, sqrt, cas and the unknown name nope.
        // The counters that follow read "All locked" for trigonometry and "1/13 locked" for
        // algebra, from sqrt.
        ArrayList<String> disabled = new ArrayList<>(Arrays.asList("sin", "cos", "tan", "csc", "sec", "cot", "asin",
                "acos", "atan", "acsc", "asec", "acot", "sinh", "cosh", "tanh", "csch", "sech", "coth", "sqrt", "cas", "nope"));
        CalcControl saved = new CalcControl("calc-1", "Trig free");
        saved.setTeacherId("teacher-1");
        saved.setDisabledFunctions(disabled);
        CustomCalculatorActivity screen = Robolectric.buildActivity(CustomCalculatorActivity.class,
                new Intent(app, CustomCalculatorActivity.class).putExtra("customCalc", saved)).setup().get();
        assertEquals("All locked", text(screen, R.id.textViewTrigLockCounter));
        assertEquals("1/13 locked", text(screen, R.id.textViewAlgLockCounter));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.casLock).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.matrixLock).getVisibility());
        // Tapping cos unlocks it (17/18), and a second tap locks it again (All locked).
        tap(screen, R.id.textViewTrigCos);
        assertEquals("17/18 locked", text(screen, R.id.textViewTrigLockCounter));
        tap(screen, R.id.textViewTrigCos);
        assertEquals("All locked", text(screen, R.id.textViewTrigLockCounter));

        // The first tap unlocks CAS. The second tap asks for confirmation in its own dialog even
        // though dontShowLockAlert is set, and Cancel leaves CAS unlocked.
        screen.findViewById(R.id.CASLayoutButton).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.casLock).getVisibility());
        screen.findViewById(R.id.CASLayoutButton).performClick();
        dialog(screen, "Symbolic Calc Lock Alert").getView().findViewById(R.id.buttonLockCancel).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.casLock).getVisibility());
        // Matrix has no dialog here, so one tap locks it straight away.
        screen.findViewById(R.id.matrixLayoutButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.matrixLock).getVisibility());

        clickText(screen.getWindow().getDecorView(), screen.getString(R.string.ly_back));
        // The left-hand button leaves without saving, so the result is RESULT_CANCELED while the
        // in-memory calculator keeps its edits.
        ShadowDialog.getLatestDialog().findViewById(R.id.twoButtonDialogLeftButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(calc(screen).getDisabledFunctions().contains("matrix-calc"));
        // The expected 20 are the 18 trigonometric names, sqrt and matrix-calc: cas was unlocked
        // and nope is not kept.
        assertEquals(20, calc(screen).getDisabledFunctions().size());
    }
}
