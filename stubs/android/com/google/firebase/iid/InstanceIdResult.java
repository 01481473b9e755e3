// Stand-in for com.google.firebase.iid.InstanceIdResult of firebase-iid (kept off the class path: its token comes from
// Google's FCM service). It is not the real library: it holds the token that the stand-in FirebaseInstanceId made.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
