/*
 * Holds a student id and name, a class id, a connection-lost flag and an int log id, all set once
 * in the constructor, with getters and a single-string text dump.
 */
package com.pelranix.pelranix.events;

public class StudentLeftTestEvent {
    private String studentId;
    private String studentName;
    private String classId;

    private boolean isConnectionLost;
    private int logId;

    public StudentLeftTestEvent(String studentId, String studentName, String classId, boolean isConnectionLost, int logId) {
        this.studentId = studentId;
        this.studentName = studentName;
        this.classId = classId;
        this.isConnectionLost = isConnectionLost;
        this.logId = logId;
    }

    /**
     * Joins label-value pairs with no separator between them, so studentId 7 and name Ann give
     * "studentId: 7studentName: Ann...", and null fields print as "null".
     */
    public String convertToString() {
        String description = "studentId: " + studentId;
        description += "studentName: " + studentName;
        description += "classId: " + classId;
        description += "isConnectionLost: " + isConnectionLost;
        description += "logId: " + logId;

        return description;
    }


    public String getClassId() {
        return classId;
    }

    public int getLogId() {
        return logId;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public boolean isConnectionLost() {
        return isConnectionLost;
    }
}
