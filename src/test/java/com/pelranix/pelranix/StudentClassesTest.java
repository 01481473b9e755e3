/*
 * Tests the student's class list in ClassroomsActivity and joining a class by its code in
 * JoinByCodeActivity, against a class made through the API by teacherAndStudent. Each screen is
 * opened from the Intent the app started (started, then open). Results between screens are handed
 * back by hand with receiveResult. joinWith enters a code and returns the error text, which the
 * tests compare with string resources.
 */
package com.pelranix.pelranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.activities.ClassroomsActivity;
import com.pelranix.pelranix.activities.JoinByCodeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: my classes (Classes/byStudent) and joining a class by its code (ClassStudents/joinClassByCode). */
public class StudentClassesTest extends StudentJobs {

    /**
     * Types the code, taps Join, and waits until either the error shows or the screen finishes,
     * then returns the error view's text. The second test calls this three times in a row, so the
     * check before the tap relies on new text hiding an earlier error.
     */
    private String joinWith(JoinByCodeActivity join, String code) {
        ((EditText) join.findViewById(R.id.editTextEnterJoinCode)).setText(code);
        TextView error = join.findViewById(R.id.textViewInvalidClassCodeErrorMessage);
        assertTrue(error.getVisibility() != View.VISIBLE);
        join.findViewById(R.id.buttonJoin).performClick();
        waitFor("the answer", () -> error.getVisibility() == View.VISIBLE || join.isFinishing());
        return error.getText().toString();
    }

    @Test
    public void joiningByCodeAddsTheClassToMyClasses() {
        teacherAndStudent(false);
        launch().findViewById(R.id.joinAClassFrame).performClick();
        ClassroomsActivity classes = open(ClassroomsActivity.class, started(ClassroomsActivity.class)).get();
        RecyclerView list = classes.findViewById(R.id.recyclerViewClassrooms);
        waitFor("the list", () -> !classes.isProgressSpinnerVisible());
        // A student who has not joined yet starts with an empty list.
        assertEquals(0, list.getAdapter().getItemCount());

        tap(classes.getWindow().getDecorView(), app.getString(R.string.ly_join_class));
        Intent joinIntent = started(JoinByCodeActivity.class);
        JoinByCodeActivity join = open(JoinByCodeActivity.class, joinIntent).get();
        joinWith(join, classCode);
        assertTrue(join.isFinishing());
        // Robolectric doesn't deliver results between activities, so RESULT_OK is passed by hand.
        // It brings up a dialog whose Got it closes the list.
        shadowOf(classes).receiveResult(joinIntent, Activity.RESULT_OK, null);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.got_it));
        assertTrue(classes.isFinishing());

        // The list is reopened so the class is read again from Classes/byStudent. layout() gives
        // the rows a size, so getChildAt(0) exists.
        RecyclerView rows = open(ClassroomsActivity.class, null).get().findViewById(R.id.recyclerViewClassrooms);
        waitFor("the class listed", () -> rows.getAdapter().getItemCount() == 1);
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Algebra", ((TextView) rows.getChildAt(0).findViewById(R.id.classroomListItem)).getText().toString());
        assertEquals("With Grace Hopper", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewItemClassroomTeacherName)).getText().toString());
    }

    @Test
    public void wrongCodesAndAClassAlreadyJoinedShowTheirErrors() {
        teacherAndStudent(true);
        JoinByCodeActivity join = open(JoinByCodeActivity.class, null).get();
        String invalid = app.getString(R.string.error_message_invalid_code);
        // Five digits are rejected. The next code is six digits but differs from the class's own,
        // picking 000001 when the class code happens to be 000000.
        assertEquals(invalid, joinWith(join, "12345"));
        assertEquals(invalid, joinWith(join, classCode.equals("000000") ? "000001" : "000000"));
        // teacherAndStudent(true) has already joined the student, so the class's real code gives
        // the already-joined error, and the screen stays open.
        assertEquals(app.getString(R.string.error_message_already_joined_class), joinWith(join, classCode));
        assertTrue(!join.isFinishing() && join.findViewById(R.id.buttonJoin).getVisibility() == View.VISIBLE);
    }
}
