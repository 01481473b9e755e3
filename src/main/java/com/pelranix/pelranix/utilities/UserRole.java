package com.pelranix.pelranix.utilities;

/**
 * The role strings are the ones the server stores and returns as the user's role; they are
 * saved in the "userRole" preference.
 */
public enum UserRole {
    NOT_SIGNED_IN("guest"),
    STUDENT("student"),
    TEACHER("teacher");

    private final String role;

    UserRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
