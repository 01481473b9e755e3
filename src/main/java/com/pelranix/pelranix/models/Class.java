/*
 * Holds a classroom's teacher details, test set, class code with its expiry, test timing, timer
 * flag and student count. Equality and hashing rest on the id alone, while ordering uses the name
 * ignoring case, so sorting and equality use different keys. copy overwrites every field from
 * another instance, which lets a held object be refreshed in place without replacing references to
 * it.
 */
package com.pelranix.pelranix.models;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Class implements Serializable, Comparable<Class> {

    private String name;
    private String id;
    private String teacherId;
    private String teacherName;
    private String teacherEmail;
    private String testSetId;
    private String classCode;
    private Date classCodeExpiryTime;
    private boolean isTestConducting;
    private Date testStartTime;
    private Date testEndTime;
    private boolean isTimerAdded;
    private int studentCount;

    /**
     * Only id and name are set here. The other fields keep Java defaults: null references, false
     * flags and a student count of 0.
     */
    public Class(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int compareTo(Class input) {
        // Both names must be non-null. Ignoring case puts "biology" before "Chem", whereas a plain
        // compareTo would put "Chem" first because uppercase letters sort lower.
        return this.getName().compareToIgnoreCase(input.getName());
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Class) {
            Class c = (Class) o;

            // Two instances with the same id are equal even if their names or counts differ,
            // matching hashCode. This side's id must be non-null.
            return this.id.equals(c.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public String toString() {
        // The test start and end times and the timer flag are left out of this text.
        return String.format(
                "name: %s, id: %s, teacherName: %s, teacherEmail: %s, teacherId: %s, isTestConducting: %s," +
                " testSetId: %s, classCode: %s, classCodeExpiryTime: %s, studentCount: %s",
                name, id, teacherName, teacherEmail, teacherId, isTestConducting, testSetId, classCode, classCodeExpiryTime, studentCount);
    }

    /**
     * All thirteen fields are copied, id included, so the target takes on the input's identity for
     * equals and hashCode. The Date fields are copied by reference, so both instances share the
     * same Date objects.
     */
    public void copy(Class input) {
        this.name = input.name;
        this.id = input.id;
        this.teacherName = input.teacherName;
        this.teacherEmail = input.teacherEmail;
        this.teacherId = input.teacherId;
        this.isTestConducting = input.isTestConducting;
        this.testSetId = input.testSetId;

        this.classCode = input.classCode;
        this.classCodeExpiryTime = input.classCodeExpiryTime;
        this.studentCount = input.studentCount;

        this.testStartTime = input.testStartTime;
        this.testEndTime = input.testEndTime;
        this.isTimerAdded = input.isTimerAdded;
    }

    public String getClassCode() {
        return classCode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public boolean isTimerAdded() {
        return isTimerAdded;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public void setClassCodeExpiryTime(Date classCodeExpiryTime) {
        this.classCodeExpiryTime = classCodeExpiryTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStudentCount(int studentCount) {
        this.studentCount = studentCount;
    }

    public void setTeacherEmail(String teacherEmail) {
        this.teacherEmail = teacherEmail;
    }

    public void setTeacherId(String userId) {
        this.teacherId = userId;
    }

    public void setTeacherName(String username) {
        this.teacherName = username;
    }

    public void setTestConducting(boolean testConducting) {
        isTestConducting = testConducting;
    }

    public void setTestEndTime(Date testEndTime) {
        this.testEndTime = testEndTime;
    }

    public void setTestSetId(String testSetId) {
        this.testSetId = testSetId;
    }

    public void setTestStartTime(Date testStartTime) {
        this.testStartTime = testStartTime;
    }

    public Date getTestEndTime() {
        return testEndTime;
    }

    public Date getTestStartTime() {
        return testStartTime;
    }

    public void setTimerAdded(boolean timerAdded) {
        isTimerAdded = timerAdded;
    }
}
