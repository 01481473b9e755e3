package com.pelranix.pelranix.accounts;

import static org.junit.Assert.assertEquals;

import com.pelranix.pelranix.JobTest;
import com.pelranix.pelranix.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: FCM gives the app a new token; the server gets it for the signed-in user. */
public class PushTokenTest extends JobTest {

    @Test
    public void newTokenIsSentForTheSignedInUser() {
        Account student = account("student", "Sam", "Lee");
        signIn(student);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");
        waitFor("the token on the server", () -> "fcm-token-2".equals(api("POST", "AppUsers/login", null,
                "email", student.email, "password", student.password).optJSONObject("data").optJSONObject("user").optString("pushToken")));
        assertEquals("fcm-token-2", prefs().getString("pushToken", null));
    }
}
