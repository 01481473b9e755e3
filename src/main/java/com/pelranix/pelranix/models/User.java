/*
 * Holds a user's profile and test-taking details, keyed by id. Equality and hashing use only the
 * id, so two instances with the same id count as one in sets and maps. Sorting goes by first name
 * ignoring case, with a missing name treated as empty.
 */
package com.pelranix.pelranix.models;

import com.pelranix.pelranix.utilities.StudentStatus;

import java.io.Serializable;
import java.util.Objects;

public class User implements Serializable, Comparable<User> {

    /**
     * These public flags are outside equals and hashCode, so changing them never moves a user
     * within a hash set. The boxed flag starts as false, not null.
     */
    public Boolean isSelectedForDeletion = false;
    public boolean isInReinviteProcess = false;

    private String id;
    private String firstName;
    private String email;
    private String lastSeen;
    private String classroomStudentId;
    private StudentStatus isTakingTest;
    private String pictureUrl;
    private boolean isOnline;
    private int status;

    /**
     * Leaves firstName null, which compareTo treats as an empty string.
     */
    public User(String id) {
        this.id = id;
    }

    public User(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    @Override
    public int compareTo(User input) {
        // Null first names become "" before comparing. An unnamed user therefore sorts ahead of
        // "Ann" instead of throwing.
        return Objects.toString(this.getFirstName(), "").compareToIgnoreCase(Objects.toString(input.getFirstName(), ""));
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof User) {
            User u = (User) o;

            // This side's id must be non-null. If the other user's id is null, the result is
            // false.
            return this.id.equals(u.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Unlike Objects.hashCode, this throws on a null id, so a user needs an id before going
        // into a hash-based collection.
        return this.id.hashCode();
    }

    public String getClassroomStudentId() {
        return classroomStudentId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public StudentStatus getIsTakingTest() {
        return isTakingTest;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setClassroomStudentId(String classroomStudentId) {
        this.classroomStudentId = classroomStudentId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIsTakingTest(StudentStatus isTakingTest) {
        this.isTakingTest = isTakingTest;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
