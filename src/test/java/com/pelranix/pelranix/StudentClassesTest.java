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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: a student's classes (Classes/byStudent) and joining one by its code (ClassStudents/joinClassByCode). */
public class StudentClassesTest extends StudentJobs {

    @Test
    public void joiningByCodeAddsTheClassToMyClasses() {
        teacherAndStudent(false);
        View drawer = launch().findViewById(R.id.drawer_layout);
        drawer.findViewById(R.id.joinAClassFrame).performClick();

        ActivityController<ClassroomsActivity> classes = open(ClassroomsActivity.class, started(ClassroomsActivity.class));
        RecyclerView list = classes.get().findViewById(R.id.recyclerViewClassrooms);
        waitFor("the empty list", () -> !classes.get().isProgressSpinnerVisible());
        assertEquals(0, list.getAdapter().getItemCount());

        click(classes.get().getWindow().getDecorView(), app.getString(R.string.ly_join_class));
        Intent joinIntent = started(JoinByCodeActivity.class);
        JoinByCodeActivity join = open(JoinByCodeActivity.class, joinIntent).get();
        ((EditText) join.findViewById(R.id.editTextEnterJoinCode)).setText(classCode);
        join.findViewById(R.id.buttonJoin).performClick();
        waitFor("the join", join::isFinishing);
        shadowOf(classes.get()).receiveResult(joinIntent, Activity.RESULT_OK, null);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.got_it));
        assertTrue(classes.get().isFinishing());

        ClassroomsActivity again = open(ClassroomsActivity.class, null).get();
        RecyclerView rows = again.findViewById(R.id.recyclerViewClassrooms);
        waitFor("the joined class listed", () -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals("Algebra", ((TextView) rows.getChildAt(0).findViewById(R.id.classroomListItem)).getText().toString());
        assertEquals("With Grace Hopper", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewItemClassroomTeacherName)).getText().toString());
    }

    @Test
    public void wrongCodesAndAClassAlreadyJoinedShowTheirErrors() {
        teacherAndStudent(true);
        JoinByCodeActivity join = open(JoinByCodeActivity.class, null).get();
        EditText code = join.findViewById(R.id.editTextEnterJoinCode);
        TextView error = join.findViewById(R.id.textViewInvalidClassCodeErrorMessage);

        code.setText("12345");
        join.findViewById(R.id.buttonJoin).performClick();
        assertEquals(app.getString(R.string.error_message_invalid_code), error.getText().toString());

        code.setText(classCode.equals("000000") ? "000001" : "000000");
        assertTrue(error.getVisibility() != View.VISIBLE);
        join.findViewById(R.id.buttonJoin).performClick();
        waitFor("the wrong-code answer", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_message_invalid_code), error.getText().toString());

        code.setText(classCode);
        join.findViewById(R.id.buttonJoin).performClick();
        waitFor("the already-joined answer", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_message_already_joined_class), error.getText().toString());
        assertTrue(!join.isFinishing() && join.findViewById(R.id.buttonJoin).getVisibility() == View.VISIBLE);
    }
}
