package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.services.MyFirebaseMessagingService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: FCM gives the app a new token; the server gets it for the signed-in user. */
public class PushTokenTest extends JobTest {

    /** Threads other than this one that wait in a Looper for work. */
    private static long loopingThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals("android.os.Looper")
                && frame.getMethodName().equals("loop"))).count();
    }

    @Test
    public void newTokenIsSentForTheSignedInUser() {
        Account student = account("student", "Sam", "Lee");
        signIn(student);
        long looping = loopingThreads();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
        waitFor("the token on the server", () -> "fcm-token-2".equals(api("POST", "AppUsers/login", null,
                "email", student.email, "password", student.password).optJSONObject("data").optJSONObject("user").optString("pushToken")));
        assertEquals("fcm-token-2", prefs().getString("pushToken", null));
        // The refresh leaves no thread behind.
        assertEquals(looping, loopingThreads());
    }
}
