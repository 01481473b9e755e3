package com.pelranix.pelranix.utilities;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelranix.pelranix.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The teacher's pop-up listing the students who left the test or lost connection. The same leave
 * can arrive more than once (Pusher, the unread-log replay, a push message), so entries are
 * deduped by log id. The pop-up shows over one activity at a time; closing it marks its logs read
 * and empties the list.
 */
public class StudentLeftTestPopUp {
    private static StudentLeftTestPopUp instance;

    private final Set<Integer> knownLogIds = new HashSet<>();
    private final ArrayList<Integer> unreadLogIds = new ArrayList<>();
    // One entry per student id, the latest leave wins.
    private final Map<String, LeftStudent> students = new LinkedHashMap<>();

    private PopupWindow popupWindow;
    private Activity shownOver;

    public static synchronized StudentLeftTestPopUp getInstance() {
        if (instance == null) {
            instance = new StudentLeftTestPopUp();
        }
        return instance;
    }

    /**
     * Returns true when the leave was not known yet and has been added to the list.
     */
    public boolean addStudent(String studentName, boolean isConnectionLost, String studentId, int logId) {
        if (!knownLogIds.add(logId)) {
            return false;
        }
        unreadLogIds.add(logId);
        students.remove(studentId);
        students.put(studentId, new LeftStudent(studentName, isConnectionLost));
        return true;
    }

    public void show(final Activity activity) {
        hide(shownOver);

        View content = LayoutInflater.from(activity).inflate(R.layout.popup_student_left_test, null);
        ArrayList<String> texts = new ArrayList<>();
        for (LeftStudent student : students.values()) {
            texts.add(activity.getString(student.isConnectionLost ? R.string.core_student_lost_connection_line
                    : R.string.core_student_left_test_line, student.name));
        }
        ((TextView) content.findViewById(R.id.studentLeftTestPopUpList)).setText(TextUtils.join("\n", texts));
        content.findViewById(R.id.studentLeftTestPopUpOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(activity);
            }
        });

        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        shownOver = activity;
    }

    /**
     * Hides the pop-up if it shows over this activity; the list is kept for the next show.
     */
    public void hide(Activity activity) {
        if (popupWindow != null && shownOver == activity) {
            popupWindow.dismiss();
            popupWindow = null;
            shownOver = null;
        }
    }

    private void close(Activity activity) {
        hide(activity);
        students.clear();
        PusherManager pusherManager = PusherManager.getInstance(activity);
        if (pusherManager != null && !unreadLogIds.isEmpty()) {
            pusherManager.setReadLogIds(activity, new ArrayList<>(unreadLogIds));
        }
        unreadLogIds.clear();
    }

    private static class LeftStudent {
        final String name;
        final boolean isConnectionLost;

        LeftStudent(String name, boolean isConnectionLost) {
            this.name = name;
            this.isConnectionLost = isConnectionLost;
        }
    }
}
