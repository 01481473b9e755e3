/*
 * Handles Firebase Cloud Messaging callbacks. A token refresh is handed to UtilityFunctions on the
 * main thread. Each incoming message has its student, class and log fields read from the data
 * payload, and when the notification title says a student left the test, a StudentLeftTestEvent is
 * posted on the default EventBus for subscribers elsewhere. Notifications whose title contains
 * "test started" are dropped before any payload is read, and no state is kept between messages.
 */
package com.pelranix.pelranix.services;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pelranix.pelranix.events.StudentLeftTestEvent;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Runs on every token refresh, off the main thread. The update request is posted to the main
     * Looper, where its answer is handled.
     */
    @Override
    public void onNewToken(@NonNull final String token) {
        super.onNewToken(token);
        CCLogger.log_d("Push token refreshed");
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                UtilityFunctions.getInstance().sendUserPushTokenUpdatePostRequest(getBaseContext(), token);
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        CCLogger.log_d("Remote message received");

        if(remoteMessage.getNotification() != null){
            CCLogger.log_d("Message notification title: " + remoteMessage.getNotification().getTitle());
        }

        CCLogger.log_d("Message data payload: " + remoteMessage.getData());

        // The title is lower-cased first, so "Test Started" and "TEST STARTED" both end handling
        // here, before any payload field is read and with no event posted.
        if(remoteMessage.getNotification() != null && remoteMessage.getData() != null &&
                remoteMessage.getNotification().getTitle() != null && remoteMessage.getNotification().getTitle().toLowerCase()
                        .contains("test started")) {
            return;
        }

        // These defaults reach the event unchanged when the payload lacks the matching key: null
        // strings and a logId of -1.
        String studentId = null;
        String studentName = null;
        String classId = null;
        int logId = -1;

        if(remoteMessage.getData().size() > 0) {
            CCLogger.log_d("Message data payload: " + remoteMessage.getData());
            // A "studentId" key wins over "user"; the "user" value is read only when "studentId"
            // is absent.
            if(remoteMessage.getData().containsKey("studentId")) {
                studentId = remoteMessage.getData().get("studentId");
            }
            else if(remoteMessage.getData().containsKey("user")) {
                studentId = remoteMessage.getData().get("user");
                // The "user" value may be a bare id or a JSON object string, and only values
                // containing "id" in any case are parsed. For example {"id":"42"} yields "42"; on
                // a JSONException studentId keeps the raw string.
                if(studentId.toLowerCase().contains("id")) {
                    try {
                        JSONObject userObject = new JSONObject(studentId);
                        studentId = userObject.getString("id");
                    } catch(JSONException jsonException) {
                        CCLogger.log_d("Could not get the JSON Object from studentId string\n" + jsonException.fillInStackTrace());
                    }
                }
            }
            if(remoteMessage.getData().containsKey("classId")) {
                classId = remoteMessage.getData().get("classId");
            }
            if(remoteMessage.getData().containsKey("studentName")) {
                studentName = remoteMessage.getData().get("studentName");
            }
            if(remoteMessage.getData().containsKey("logId")) {
                String logIdStr = remoteMessage.getData().get("logId");
                if(logIdStr != null) {
                    // Parsed as a base-10 int, so "17" gives 17.
                    logId = Integer.parseInt(logIdStr);
                }
            }
        }
        if(remoteMessage.getNotification() != null) {
            CCLogger.log_d("Message Notification Body: " + remoteMessage.getNotification().getBody());

            // Only titles containing "left the test" lead to an event, and only when a body is
            // present from which the networkError flag is chosen.
            if(remoteMessage.getNotification().getTitle() != null &&
                    remoteMessage.getNotification().getTitle().toLowerCase().contains("left the test")) {
                boolean networkError = false;
                if(remoteMessage.getNotification().getBody() != null) {
                    if(remoteMessage.getNotification().getBody().toLowerCase().contains("left the test due to network interruption")) {
                        CCLogger.log_d("A student lost internet connection, broadcasting event");
                        networkError = true;
                    } else {
                        CCLogger.log_d("A student left the test, broadcasting event");
                    }
                    // Posted on the default EventBus from the thread that delivered the message;
                    // each subscriber's EventBus thread mode decides where it is handled.
                    EventBus.getDefault().post(new StudentLeftTestEvent(studentId, studentName, classId, networkError, logId));
                }
            }
        }

    }

    private void handleTestInvite(@NonNull RemoteMessage remoteMessage) {

    }
}
