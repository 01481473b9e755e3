// Stand-in for com.google.firebase.iid.FirebaseInstanceId of firebase-iid (kept off the class path: its token comes
// from Google's FCM service). It is not the real library: the token is made on the device from SecureRandom and kept
// in memory, so every call in one process gets the same token and a new process gets a new one (getInstance() takes no
// Context, so there is nowhere to store it).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
