/*
 * Tests the class screen from start to finish: a new class is named, its roster code is read,
 * students join through the API, the teacher searches and renames, removes every student, and
 * finally selects the class for the hub. Students are added on the server and appear on the screen
 * only after waitForStudents advances the looper and polls the list's adapter. The final selection
 * is read back from the activity's result intent as a serialized Class.
 */
package com.pelranix.pelranix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.Class;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the class screen, from naming a new class to handing it to the hub with the students who joined it. */
public class ClassScreenTest extends JobTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same steps serve both creating a class and renaming it, since the naming panel uses the
     * same field and save button each time.
     */
    private static void name(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
        activity.findViewById(R.id.buttonNamingSave).performClick();
    }

    /**
     * The endpoint expects the class code inside a JSON string carried in a single form field
     * named request.
     */
    private static void join(Account student, String code) {
        api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + code + "\"}");
    }

    /**
     * The main looper clock is moved on by four seconds so work scheduled with a delay can run.
     * Then the adapter is polled until it holds exactly count rows.
     */
    private static void waitForStudents(ClassActivity screen, int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        RecyclerView list = screen.findViewById(R.id.recyclerViewStudents);
        waitFor(count + " students", () -> list.getAdapter().getItemCount() == count);
    }

    @Test
    public void teacherCreatesRenamesSeesWhoJoinedDeletesThemAndSelectsTheClass() throws Exception {
        Account teacher = account("teacher", "Tess", "Teach");
        signIn(teacher);
        ClassActivity screen = Robolectric.buildActivity(ClassActivity.class).setup().get();
        // The server stores "Chem 1": the outer spaces are trimmed and the run of inner spaces
        // becomes one space.
        name(screen, "  Chem   1 ");
        waitFor("the roster code", () -> text(screen, R.id.textViewRosterCode).matches("Roster code: \\d{6}"));
        // The code is whatever follows the fixed prefix, for example the six digits in "Roster
        // code: 123456".
        String code = text(screen, R.id.textViewRosterCode).substring("Roster code: ".length());
        assertEquals("Chem 1", api("GET", "Classes/byTeacher", teacher.token).getJSONArray("data").getJSONObject(0).getString("name"));

        join(account("student", "Ann", "A"), code);
        join(account("student", "Ben", "B"), code);
        waitForStudents(screen, 2);
        RecyclerView list = screen.findViewById(R.id.recyclerViewStudents);
        // Rows only exist as child views after a measure and layout pass. Without these two calls,
        // getChildAt(0) would find no row to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("Ann A", ((TextView) list.getChildAt(0).findViewById(R.id.contentStudent)).getText().toString());
        assertEquals("2 students", text(screen, R.id.textViewStudentsQuantity));
        EditText search = screen.findViewById(R.id.editTextSearch);
        // The filter "an" matches Ann A and Dan D but not Ben B. So after Dan joins, the filtered
        // list still shows 2 while three students are in the class.
        search.setText("an");
        join(account("student", "Dan", "D"), code);
        waitForStudents(screen, 2);
        search.setText("");

        // Tapping the class name reopens the naming panel with the current name filled in, which
        // is what the next assertion reads.
        screen.findViewById(R.id.textViewClassName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chem 1", ((EditText) screen.findViewById(R.id.editTextName)).getText().toString());
        name(screen, "Chemistry");
        waitFor("the rename", () -> api("GET", "Classes/byTeacher", teacher.token).optJSONArray("data")
                .optJSONObject(0).optString("name").equals("Chemistry"));

        screen.findViewById(R.id.textViewOptions).performClick();
        // Select-all changes its own label to the deselect text; the trash button then removes
        // every selected student.
        screen.findViewById(R.id.textViewSelectDeselectAll).performClick();
        assertEquals(screen.getString(R.string.button_deselect_all), text(screen, R.id.textViewSelectDeselectAll));
        screen.findViewById(R.id.trashcanButton).performClick();
        waitFor("the students deleted", () -> list.getAdapter().getItemCount() == 0);
        // The removal is checked on the server too: the class's studentIds array must be empty.
        assertEquals(0, api("GET", "Classes/byTeacher", teacher.token).getJSONArray("data").getJSONObject(0)
                .getJSONArray("studentIds").length());
        // A class with no students cannot be selected, and only a toast appears.
        screen.findViewById(R.id.textViewSelectClass).performClick();
        assertEquals(screen.getString(R.string.select_empty_class_warning), ShadowToast.getTextOfLatestToast());

        join(account("student", "Cal", "C"), code);
        waitForStudents(screen, 1);
        screen.findViewById(R.id.textViewSelectClass).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Class selected = (Class) shadowOf(screen).getResultIntent().getSerializableExtra("class");
        assertEquals("Chemistry", selected.getName());
        // The student count in the result reflects the one student who joined after the removal.
        assertEquals(1, selected.getStudentCount());
    }
}
