/*
 * Base class for the roster tests. startTest creates a teacher, a class and its students through
 * the API, starts a test on the server without a calculator, and signs the teacher in. openRoster
 * then builds TestRosterActivity and waits until it lists every student and has subscribed to the
 * teacher's private Pusher channel. student, status and order read the roster's private students
 * list by reflection, so startTest must run before openRoster and before any of those helpers.
 */
package com.pelranix.pelranix.activities;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.StudentStatus;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Base of the roster job tests: a teacher's running test, students played through the API and socket.io. */
public abstract class RosterJobTest extends JobTest {
    protected Account teacher;
    protected String classId;
    protected String classCode;
    /**
     * LinkedHashMap keeps the names in joining order, and its size is the row count openRoster
     * waits for.
     */
    protected final Map<String, Account> students = new LinkedHashMap<>();
    /**
     * controller and roster are only set by openRoster; the student lookups fail with a
     * NullPointerException before it runs.
     */
    protected ActivityController<TestRosterActivity> controller;
    protected TestRosterActivity roster;

    /** A class with these students and a test running in it, started as the hub starts it (no calc). */
    protected void startTest(String... names) throws Exception {
        // Clearing the signed-in user's cache first keeps state from an earlier test out of this
        // one.
        UtilityFunctions.getInstance().clearUserCacheOnSignOut(app);
        teacher = account("teacher", "Rita", "Roster");
        JSONObject klass = api("POST", "Classes", teacher.token, "className", "Period 1").getJSONObject("data").getJSONObject("class");
        classId = klass.getString("id");
        classCode = klass.getString("classCode");
        for (String name : names) {
            students.put(name, join(name));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes a literal Z, so the formatter must use UTC; without it local time
        // would be sent labelled as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The test starts now and ends decades later, so it stays running for the whole test
        // method.
        api("POST", "Classes/startTest", teacher.token, "classId", classId, "startTime", format.format(new Date()),
                "endTime", "2097-01-01T00:00:00.000Z");
        signIn(teacher);
        // This is the same preference the hub writes when it starts a test and opens the roster.
        prefs().edit().putString("classroomFromTestId", classId).apply();
    }

    protected Account join(String name) {
        Account student = account("student", name, "S");
        api("POST", "ClassStudents/joinClassByCode", student.token, "request", "{\"classCode\":\"" + classCode + "\"}");
        return student;
    }

    /** Opens the roster and waits for its students and its Pusher channel. */
    protected void openRoster() {
        controller = Robolectric.buildActivity(TestRosterActivity.class).setup();
        roster = controller.get();
        RecyclerView list = roster.findViewById(R.id.recyclerViewStudents);
        // Both conditions must hold together: the adapter count equals the number of students, and
        // PusherManager's private channelSubscriptions list contains private-user- followed by the
        // teacher's id.
        waitFor("the students and the teacher's Pusher channel", () -> list.getAdapter().getItemCount() == students.size()
                && ((List<?>) field(PusherManager.getInstance(app), "channelSubscriptions")).contains("private-user-" + teacher.id));
    }

    @SuppressWarnings("unchecked")
    protected List<User> list() {
        // The list is the roster's own live field, not a copy, so every read reflects its latest
        // state.
        return (List<User>) field(roster, "students");
    }

    protected User student(String name) {
        for (User user : list()) {
            // Students are created with last name S, and the roster's User holds the combined "Eve
            // S" in its first name. A name with no match returns null, and status then throws.
            if (user.getFirstName().equals(name + " S")) {
                return user;
            }
        }
        return null;
    }

    protected StudentStatus status(String name) {
        return student(name).getIsTakingTest();
    }

    protected List<String> order() {
        List<String> names = new ArrayList<>();
        for (User user : list()) {
            // Each entry keeps only the first three characters, so names must have at least three
            // (for example Eve) or substring throws.
            names.add(user.getFirstName().substring(0, 3));
        }
        return names;
    }

    /** The test's log as the server keeps it (Classes/test). */
    protected JSONObject log() {
        return api("GET", "Classes/test", teacher.token, "classId", classId).optJSONObject("data");
    }

    protected static Object field(Object owner, String name) {
        try {
            // getDeclaredField only finds fields declared on the object's own runtime class, not
            // inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
