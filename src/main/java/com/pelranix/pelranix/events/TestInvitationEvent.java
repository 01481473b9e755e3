/*
 * Holds a class id, a teacher name and a student id, set once in the constructor and returned
 * unchanged by the getters, with no validation or defaults.
 */
package com.pelranix.pelranix.events;

public class TestInvitationEvent {
    private String classId;
    private String teacherName;
    private String studentId;

    public TestInvitationEvent(String classId, String teacherName, String studentId) {
        this.classId = classId;
        this.teacherName = teacherName;
        this.studentId = studentId;
    }

    public String getClassId() {
        return classId;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getTeacherName() {
        return teacherName;
    }
}
