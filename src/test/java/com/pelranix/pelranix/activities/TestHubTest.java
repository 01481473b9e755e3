/*
 * Tests the teacher's test hub, a two-page ViewPager with classes on page 0 and custom calculators
 * on page 1, filled from what the server holds. The tests select, delete and search rows and start
 * a test, then check the server, the preferences and the started roster. Rows are found by their
 * visible name among the views a list has laid out. The last test also opens the hub in chooser
 * mode (REQUEST_CODE 2 with a customCalc extra), where it only returns a calculator, or an empty
 * one when the teacher removes it.
 */
package com.pelranix.pelranix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.adapters.NewUISectionsPagerAdapter;
import com.pelranix.pelranix.models.CalcControl;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: the teacher's test hub, from the classes and calculators the server holds to the roster. */
public class TestHubTest extends JobTest {

    /**
     * The page's fragment must already have a view, which holds once setup has created both pages
     * of the pager.
     */
    private RecyclerView list(TestHubActivity hub, int page) {
        ViewPager pager = hub.findViewById(R.id.viewPagerStartTest);
        return ((NewUISectionsPagerAdapter) pager.getAdapter()).getViewPagerFragments().get(page).getView()
                .findViewById(R.id.recyclerViewStartTestList);
    }

    /**
     * Only rows that currently exist as child views are searched, so a null result means the item
     * was deleted, filtered out, or not laid out.
     */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.textViewItemName)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /**
     * The JSON text of the response is returned, though callers here ignore it.
     */
    private static String join(Account student, JSONObject klass) throws Exception {
        return api("POST", "ClassStudents/joinClassByCode", student.token, "request",
                "{\"classCode\":\"" + klass.getString("classCode") + "\"}").toString();
    }

    private static JSONObject newClass(Account teacher, String name) throws Exception {
        return api("POST", "Classes", teacher.token, "className", name).getJSONObject("data").getJSONObject("class");
    }

    @Test
    public void teacherListsDeletesSelectsAndStartsATestWithACalc() throws Exception {
        Account teacher = account("teacher", "Tina", "Teach");
        JSONObject algebra = newClass(teacher, "Algebra");
        newClass(teacher, "Empty");
        // The disabledFunctions[0] field name sends a one-element array, and the new set's id is
        // read from the top level of the response.
        String quiz = api("POST", "TestSets", teacher.token, "name", "Quiz calc", "disabledFunctions[0]", "sin").getString("id");
        api("POST", "TestSets", teacher.token, "name", "Old calc");
        Account ann = account("student", "Ann", "A");
        join(ann, algebra);
        signIn(teacher);

        TestHubActivity hub = Robolectric.buildActivity(TestHubActivity.class).setup().get();
        RecyclerView classes = list(hub, 0);
        RecyclerView calcs = list(hub, 1);
        // Both pages load on their own, so the test waits until a known row is present in each
        // list.
        waitFor("both lists", () -> row(classes, "Empty") != null && row(calcs, "Old calc") != null);
        assertEquals("1 student", ((TextView) row(classes, "Algebra").findViewById(R.id.textViewItemStudentsCount)).getText().toString());

        join(account("student", "Ben", "B"), algebra);
        // Ben joins after the hub has loaded, so the clock is moved on for the count to refresh
        // from the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the count from ClassStudents/cachedIds", () -> ((TextView) row(classes, "Algebra")
                .findViewById(R.id.textViewItemStudentsCount)).getText().toString().equals("2 students"));

        // Choosing a class without students shows a dialog and leaves the selection at its default
        // text.
        row(classes, "Empty").findViewById(R.id.linearLayoutListItem).performClick();
        assertEquals(hub.getString(R.string.empty_class_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.oneButtonDialogTitle)).getText().toString());
        assertEquals("Choose Classroom", text(hub, R.id.textViewSelectedClassroom));
        row(classes, "Algebra").findViewById(R.id.linearLayoutListItem).performClick();
        assertEquals("Classroom:\nAlgebra", text(hub, R.id.textViewSelectedClassroom));

        row(classes, "Empty").findViewById(R.id.textViewDeleteItem).performClick();
        dialogClick(R.id.twoButtonDialogRightButton);
        // Deleting Empty must leave Algebra as the only laid-out row.
        waitFor("the class deleted", () -> row(classes, "Empty") == null && classes.getChildCount() == 1);

        // Tapping the selected-calculator bar switches the hub to the calculator page.
        hub.findViewById(R.id.linearLayoutSelectedCustomCalc).performClick();
        row(calcs, "Old calc").findViewById(R.id.textViewDeleteItem).performClick();
        dialogClick(R.id.twoButtonDialogRightButton);
        waitFor("the calc deleted", () -> row(calcs, "Old calc") == null && calcs.getChildCount() == 1);
        row(calcs, "Quiz calc").findViewById(R.id.linearLayoutListItem).performClick();
        assertEquals("CustomCalc:\nQuiz calc", text(hub, R.id.textViewSelectedCustomCalc));

        hub.findViewById(R.id.buttonStartTest).performClick();
        // Starting a test is confirmed in a dialog whose button id is rightButton, not the
        // two-button dialog's id.
        dialogClick(R.id.rightButton);
        waitFor("the roster", () -> hub.isFinishing());
        assertEquals(TestRosterActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // The hub writes the class and calculator ids into preferences before the roster opens.
        assertEquals(algebra.getString("id"), prefs().getString("classroomFromTestId", null));
        assertEquals(quiz, prefs().getString("calcControlFromTestId", null));
        JSONObject running = api("GET", "Classes/" + algebra.getString("id"), teacher.token).getJSONObject("data");
        assertTrue(running.getJSONObject("class").getBoolean("isTestConducting"));
        assertEquals("[\"sin\"]", running.getJSONObject("testSet").getJSONArray("disabledFunctions").toString());
        // Starting the test also left Ann with a pending invite for the Algebra class.
        assertEquals(algebra.getString("id"), api("GET", "ClassStudents/invites/pending", ann.token)
                .getJSONArray("data").getJSONObject(0).getString("classId"));
    }

    @Test
    public void aClassChosenAfterASearchIsClearedStaysMarked() throws Exception {
        Account teacher = account("teacher", "Sue", "Teach");
        JSONObject first = newClass(teacher, "Class 01");
        for (int i = 2; i <= 12; i++) {
            // %02d gives twelve names, Class 01 to Class 12. Searching "Class 1" matches only
            // Class 10, 11 and 12, so Class 01 is filtered out and comes back when the search is
            // cleared.
            newClass(teacher, String.format("Class %02d", i));
        }
        join(account("student", "Dee", "D"), first);
        signIn(teacher);
        TestHubActivity hub = Robolectric.buildActivity(TestHubActivity.class).setup().get();
        RecyclerView classes = list(hub, 0);
        waitFor("the classes", () -> row(classes, "Class 01") != null);

        EditText search = hub.findViewById(R.id.editTextSearch);
        search.setText("Class 1");
        // Each 100 ms idle gives the filter time to apply before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        search.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View chosen = row(classes, "Class 01");
        chosen.findViewById(R.id.linearLayoutListItem).performClick();
        assertEquals("Classroom:\nClass 01", text(hub, R.id.textViewSelectedClassroom));
        // Besides the header text, the row itself shows the selected marker after the list has
        // been rebuilt.
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.viewItemSelected).getVisibility());
    }

    @Test
    public void searchMatchesWholeNamesOnEitherPageAndATestStartsWithoutACalcOrACalcIsChosen() throws Exception {
        Account teacher = account("teacher", "Tom", "Teach");
        JSONObject physics = newClass(teacher, "Physics (B)");
        JSONObject biology = newClass(teacher, "Biology");
        api("POST", "TestSets", teacher.token, "name", "Basic");
        join(account("student", "Cat", "C"), physics);
        signIn(teacher);
        TestHubActivity hub = Robolectric.buildActivity(TestHubActivity.class).setup().get();
        RecyclerView classes = list(hub, 0);
        RecyclerView calcs = list(hub, 1);
        waitFor("both lists", () -> row(classes, "Biology") != null && row(calcs, "Basic") != null);

        EditText search = hub.findViewById(R.id.editTextSearch);
        // " (b" matches only "Physics (B)": the leading space and the bracket are matched as typed
        // and the case is ignored, so Biology is excluded.
        search.setText(" (b");
        assertEquals(1, classes.getAdapter().getItemCount());
        search.setText("bio");
        // Dot joins while "bio" is still in the search box, and Biology's count must update inside
        // the filtered list.
        join(account("student", "Dot", "D"), biology);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("Biology's new count while searching", () -> ((TextView) row(classes, "Biology")
                .findViewById(R.id.textViewItemStudentsCount)).getText().toString().equals("1 student"));
        search.setText("zz");
        assertEquals(0, classes.getAdapter().getItemCount());
        assertEquals(hub.getString(R.string.empty_search_classrooms_teacher_list_message),
                ((TextView) ((View) classes.getParent()).findViewById(R.id.textViewEmptyListMessage)).getText().toString());
        // The search text carries over to the calculator page, so "zz" leaves it empty until the
        // box is cleared.
        hub.findViewById(R.id.linearLayoutSelectedCustomCalc).performClick();
        assertEquals(0, calcs.getAdapter().getItemCount());
        search.setText("");
        assertEquals(1, calcs.getAdapter().getItemCount());
        hub.findViewById(R.id.linearLayoutSelectedClassroom).performClick();
        assertEquals(2, classes.getAdapter().getItemCount());

        // With no class chosen, starting a test only shows the no-classroom dialog.
        hub.findViewById(R.id.buttonStartTest).performClick();
        assertEquals(hub.getString(R.string.start_test_alert_dialog_no_classroom_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.oneButtonDialogTitle)).getText().toString());
        // Idling lets the list finish rebuilding after the search changes before a row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        row(classes, "Physics (B)").findViewById(R.id.linearLayoutListItem).performClick();
        hub.findViewById(R.id.buttonStartTest).performClick();
        // A start without a calculator is confirmed in the two-button dialog and does not attach a
        // testSet on the server.
        dialogClick(R.id.twoButtonDialogRightButton);
        waitFor("the roster", () -> hub.isFinishing());
        assertEquals(physics.getString("id"), prefs().getString("classroomFromTestId", null));
        assertNull(prefs().getString("calcControlFromTestId", null));
        assertFalse(api("GET", "Classes/" + physics.getString("id"), teacher.token).getJSONObject("data").has("testSet"));

        // REQUEST_CODE 2 together with a customCalc extra opens the hub only to choose a
        // calculator: the classroom bar is hidden, a remove button appears, and Start returns the
        // chosen calculator with RESULT_OK.
        Intent choose = new Intent(app, TestHubActivity.class).putExtra("REQUEST_CODE", 2)
                .putExtra("customCalc", new CalcControl("calc-1", "Basic"));
        TestHubActivity chooser = Robolectric.buildActivity(TestHubActivity.class, choose).setup().get();
        assertEquals(View.GONE, chooser.findViewById(R.id.linearLayoutSelectedClassroom).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.buttonRemoveCalc).getVisibility());
        assertEquals("CustomCalc:\nBasic", text(chooser, R.id.textViewSelectedCustomCalc));
        chooser.findViewById(R.id.buttonStartTest).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("calc-1", ((CalcControl) shadowOf(chooser).getResultIntent().getSerializableExtra("customCalc")).getId());

        TestHubActivity remover = Robolectric.buildActivity(TestHubActivity.class, choose).setup().get();
        // In this mode the back press does not finish the hub.
        remover.onBackPressed();
        assertFalse(remover.isFinishing());
        remover.findViewById(R.id.buttonRemoveCalc).performClick();
        dialogClick(R.id.twoButtonDialogRightButton);
        CalcControl removed = (CalcControl) shadowOf(remover).getResultIntent().getSerializableExtra("customCalc");
        // Removing returns a CalcControl with an empty id and no disabled functions rather than no
        // extra.
        assertEquals("", removed.getId());
        assertTrue(removed.getDisabledFunctions().isEmpty());
    }
}
