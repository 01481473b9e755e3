/*
 * Keeps one shared Pusher realtime client for the app and turns its connection states and channel
 * events into EventBus posts and local broadcasts. getInstance builds the client once from the
 * stored access token. Students then call studentJoinedTest to subscribe to a class presence
 * channel and their own private channel; teachers call teacherStartedTest to subscribe to their
 * private channel and fetch unread test logs. Each successful subscription records its channel
 * name in channelSubscriptions, which disconnectAndUnsubscribe drains before closing the socket.
 * The connection listener keeps the socket open only while stored TEST_MODE is 2, a test is
 * committed, or lockdown is on.
 */
package com.pelranix.pelranix.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelranix.pelranix.activities.StudentTestInviteActivity;
import com.pelranix.pelranix.events.PusherConnectionStatusEvent;
import com.pelranix.pelranix.events.StudentLeftTestEvent;
import com.pelranix.pelranix.events.TestEndedEvent;
import com.pelranix.pelranix.services.MyAccessibilityService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PusherManager {

    /**
     * Null until getInstance succeeds, and null again after resetPusher. A failed construction
     * also leaves it null, so the next getInstance call tries again.
     */
    private static PusherManager ourInstance;
    /**
     * Id of the teacher's current classroom test. getClassroomTest sets it from the server
     * response, setReadLogIds sends it with the ids it marks read, and teacherEndedTest clears it.
     */
    private String classTestId;
    /**
     * Names of channels whose subscription succeeded, or that were found already subscribed. It is
     * copy-on-write, so adds from Pusher callbacks while unsubscribeFromAllChannels iterates do
     * not disturb that loop.
     */
    private CopyOnWriteArrayList<String> channelSubscriptions = new CopyOnWriteArrayList<>();
    /**
     * Set true on the first CONNECTED state that passes the test-mode check. Nothing in this class
     * sets it back to false, so it keeps reporting true after later disconnects.
     */
    private boolean isInitialConnectionEstablished = false;
    private Pusher pusher;
    /**
     * The one listener that connect() registers. Its state switch decides whether a fresh
     * connection is kept or torn down.
     */
    private ConnectionEventListener connectionEventListener;

//-----------------------------------------------------------------------------------------------------------

    public static PusherManager getInstance(final Context context){

        // Example: with no stored token the constructor throws, this returns null and ourInstance
        // stays null. Callers must handle a null result, and a later call retries once a token is
        // saved.
        if(ourInstance == null) {
            try {
                ourInstance = new PusherManager(context);
            } catch (IllegalStateException e) {
                CCLogger.log_e(e,"---G: Illegal state");
                return null;
            }
        }

        return ourInstance;
    }

    /**
     * Only drops the reference. The next getInstance builds a new client from whatever token is
     * stored at that moment.
     */
    static void resetPusher(){
        CCLogger.log_d("Nullify Pusher's instance");
        ourInstance = null;
    }

    /**
     * Builds the client and its listener but does not open a socket. Connecting happens only from
     * studentJoinedTest and teacherStartedTest.
     */
    private PusherManager(final Context context) throws IllegalStateException {

        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String userAccessToken = settings.getString("userAccessToken" , null);
        // A missing token aborts construction, and getInstance turns this into a null return.
        if(userAccessToken == null) {
            throw new IllegalStateException("Access token not defined");
        }

        // The access token is fixed into the auth URL used for every private and presence channel
        // auth request. A new token therefore needs a new instance through resetPusher.
        HttpAuthorizer authorizer = new HttpAuthorizer("https://prod.mathtool.example/api/Pusher/auth?access_token="
                + userAccessToken);

        PusherOptions options = new PusherOptions();
        options.setCluster("us3");
        options.setAuthorizer(authorizer);
        options.setMaxReconnectionAttempts(0);
        // With these timeouts the client pings after 4 seconds without traffic and treats the
        // socket as lost if no pong arrives within another 4 seconds.
        options.setActivityTimeout(4000L);
        options.setPongTimeout(4000L);

        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);

        // Created here but bound only when connect() passes it to the client for all connection
        // states.
        connectionEventListener = new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                CCLogger.log_d("---G: State changed from " + change.getPreviousState().toString() + " to " + change.getCurrentState().toString());

                SharedPreferences settings;
                switch (change.getCurrentState()) {

                    // A new connection is kept only if stored TEST_MODE is 2 or either static flag
                    // shows a test in progress. Example: TEST_MODE 0 with both flags false posts
                    // no CONNECTED event and calls disconnectAndUnsubscribe.
                    case CONNECTED:

                        CCLogger.log_d("---G: PUSHER CONNECTED");

                        settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                        int testMode = settings.getInt("TEST_MODE", 0);
                        if(testMode == 2 || StudentTestInviteActivity.isCommittedToTest || MyAccessibilityService.isInLockdown) {

                            isInitialConnectionEstablished = true;
                            // The class id text and the null payload are the same on every post,
                            // so receivers learn only the status.
                            EventBus.getDefault().post(new PusherConnectionStatusEvent(PusherConnectionStatusEvent.CONNECTED, "NOT SET CLASS ID", null));
                            break;
                        }

                        CCLogger.log_d("---G: PUSHER CONNECTED BUT DISCONNECTING");

                        // This also empties channelSubscriptions, so the next join starts with no
                        // listed channels.
                        disconnectAndUnsubscribe();
                        break;

                    // Uses the same check as CONNECTED, but posts nothing when the test is still
                    // on; the next CONNECTED state reports it.
                    case RECONNECTING:

                        CCLogger.log_d("---G: PUSHER RECONNECTING");
                        settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                        testMode = settings.getInt("TEST_MODE", 0);
                        if(testMode == 2 || StudentTestInviteActivity.isCommittedToTest || MyAccessibilityService.isInLockdown) {
                            break;
                        }

                        CCLogger.log_d("---G: PUSHER RECONNECTING BUT DISCONNECTING");
                        disconnectAndUnsubscribe();

                        break;

                    case DISCONNECTED:

                        CCLogger.log_d("---G: PUSHER DISCONNECTED");
                        // Posted on every disconnect, including those this class starts through
                        // disconnect() or disconnectAndUnsubscribe().
                        EventBus.getDefault().post(new PusherConnectionStatusEvent(PusherConnectionStatusEvent.DISCONNECTED, "NOT SET CLASS ID", null));

                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                CCLogger.log_e(e, "---G: There was a problem connecting Pusher. Message: " + message + ", code: " + code);
                disconnect();
            }

        };

    }

    /**
     * Binds the shared listener for all states and opens the socket. Both join paths call it each
     * time, so repeated joins call it again on the same client.
     */
    private void connect(){

        if(pusher != null) {
            pusher.connect(connectionEventListener, ConnectionState.ALL);
        }
        else {
            CCLogger.log_e("---G: Can't connect to pusher, because it hasn't been initialized.");
        }
    }

    /**
     * Passes no listener, so only a listener bound by an earlier connect() call reports the
     * resulting state changes.
     */
    public void reconnect() {
        if (pusher != null){
            pusher.connect();
        }
    }

    /**
     * Reads the live socket state, so CONNECTING or RECONNECTING count as not connected.
     */
    public boolean isConnected() {
        if (pusher != null) {
            return (pusher.getConnection().getState().equals(ConnectionState.CONNECTED));
        } else {
            return false;
        }
    }

    private void disconnect() {
        if(pusher != null) {
            // Index 3 skips the stack-trace frames and this method, so the log names the method
            // that asked for the disconnect.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StackTraceElement callerFrame = stackTrace[3];
            CCLogger.log_e("---G: PUSHER DISCONNECT. Caller: " + callerFrame.getClassName() + '.' + callerFrame.getMethodName());
            pusher.disconnect();
        }
    }

    /**
     * Called by the connection listener, by studentLeftTest once its request finishes, and by
     * teacherEndedTest.
     */
    public void disconnectAndUnsubscribe() {

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement callerFrame = stackTrace[3];
        CCLogger.log_e("---G: PUSHER DISCONNECT AND UNSUBSCRIBE. Caller: " + callerFrame.getClassName() + '.' +
                callerFrame.getMethodName() + "(" + callerFrame.getLineNumber() + ")");

        // Channels are dropped before the socket, so channelSubscriptions ends empty except for
        // names added while the loop runs.
        unsubscribeFromAllChannels();
        disconnect();
    }

    private void unsubscribeFromAllChannels(){

        // With no client nothing is unsubscribed and the list keeps its names.
        if(pusher != null) {

            // Names are collected and removed after the loop. The loop walks a snapshot, so a
            // name that a subscription callback adds meanwhile stays listed for the next call.
            ArrayList<String> treated = new ArrayList<>();
            for(String channelName: channelSubscriptions) {
                pusher.unsubscribe(channelName);
                treated.add(channelName);
            }
            channelSubscriptions.removeAll(treated);
        }
    }

//-----------------------------------------------------------------------------------------------------------
// student side

    public void studentJoinedTest(final Context context, final String classId, String userId){

        // Without a client the join stops after logging, and no channel is subscribed.
        if(pusher == null) {
            CCLogger.log_e("---G: Can't subscribe to pusher, because it hasn't been initialized.");
            disconnect();
            return;
        }

        // The role check uses UtilityFunctions. Non-students are turned away before the connection
        // is touched.
        if(!UtilityFunctions.getInstance().isStudent(context)) {
            CCLogger.log_w("---G: Only students should call 'studentJoinedTest' in Pusher");
            return;
        }

        // Example: class id 12 and user id 40 give "presence-class-12" and "private-user-40". The
        // presence- and private- prefixes make Pusher authorize both through the HttpAuthorizer.
        final String presencePushChannel = "presence-class-" + classId;
        String privatePushChannel = "private-user-" + userId;

        try {

            // The socket is opened first. Subscribing then registers both channels on the same
            // client whether or not the connection has finished opening.
            connect();

            // Only testEnded and testSetChanged are bound on the class channel, so other events on
            // it never reach onEvent.
            pusher.subscribePresence(presencePushChannel, new PresenceChannelEventListener() {

                // Member joins, leaves and the member list are not used here.
                @Override
                public void userSubscribed(String channelName, User user) {
                }

                @Override
                public void userUnsubscribed(String channelName, User user) {
                    //ignored
                }

                @Override
                public void onUsersInformationReceived(String channelName, Set<User> users) {
                }

                @Override
                public void onAuthenticationFailure(String s, Exception e) {
                    // An auth failure on this one channel closes the whole connection, and the
                    // private channel goes with it.
                    CCLogger.log_e(e, "---G: onAuthenticationFailure: " + s);
                    disconnect();
                }

                @Override
                public void onSubscriptionSucceeded(String channelName) {

                    CCLogger.log_d("---G: onSubscriptionSucceeded: " + channelName);
                    // Recorded so disconnectAndUnsubscribe can unsubscribe this channel later.
                    channelSubscriptions.add(channelName);

                    // Presence alone does not show whether a test is still running, so the class
                    // details are fetched after subscribing. A finished test turns into a
                    // TestEndedEvent instead of a connected status. The handler is built on Pusher's
                    // event thread, which needs a Looper for it; its callbacks come on the pool thread.
                    if (Looper.myLooper() == null) Looper.prepare();
                    WebClient.getInstance().sendGetClassroomAndCustomCalcDetailsRequest(context, classId, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {

                                // Example:
                                // {"data":{"class":{"isTestConducting":true},"testSet":{...}}}
                                // saves and silently broadcasts the test set, then posts
                                // SUBSCRIBED_TO_CHANNEL with it. A missing data or class key
                                // throws JSONException, and nothing is posted.
                                if(response.getJSONObject("data").getJSONObject("class").getBoolean("isTestConducting")) {

                                    JSONObject jsonCalc = null;
                                    if(response.getJSONObject("data").has("testSet")) {
                                        jsonCalc = response.getJSONObject("data").getJSONObject("testSet");
                                        if (jsonCalc != null) {
                                            UtilityFunctions.getInstance().saveReceivedCalcControl(context, jsonCalc);
                                            // True marks this as a silent update, unlike the live
                                            // testSetChanged path below.
                                            broadcastCustomCalcChanged(context, jsonCalc, true);
                                        }
                                    }

                                    //send broadcast that connection was established
                                    EventBus.getDefault().post(new PusherConnectionStatusEvent(PusherConnectionStatusEvent.SUBSCRIBED_TO_CHANNEL, "NOT SET CLASS ID", jsonCalc));

                                } else {
                                    CCLogger.log_d("---G: Pusher debug: tes has already ended");
                                    EventBus.getDefault().post(new TestEndedEvent(TestEndedEvent.TEST_ENDED));
                                }

                            } catch (JSONException e) {
                                CCLogger.log_e(e, "---G: Could not get Classroom and CustomCalc details");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // A failed request posts neither a status nor a TestEndedEvent.
                            CCLogger.logServerFailure("---G: Get classroom and CustomCalc details request failure. Response is", errorResponse);
                            Validator.parseErrorResponse(errorResponse, null, context);
                        }

                    }, true);

                }

                @Override
                public void onEvent(PusherEvent event) {

                    CCLogger.log_d("---G: onEvent: " + event.getEventName() + ", channelName: " + event.getChannelName() + ", data: " + event.getData());

                    switch (event.getEventName()) {
                        // Only posts the event; the socket stays open until something calls
                        // disconnectAndUnsubscribe.
                        case "testEnded":

                            EventBus.getDefault().post(new TestEndedEvent(TestEndedEvent.TEST_ENDED));
                            break;

                        case "testSetChanged":

                            try {

                                JSONObject dataJson = new JSONObject(event.getData());
                                // Accepts both a wrapped {"testSet":{...}} payload and a bare one.
                                // Unlike the subscription path, the test set is not saved locally
                                // here and is broadcast as a visible change.
                                JSONObject jsonCalc = dataJson.has("testSet") ? dataJson.getJSONObject("testSet") : dataJson;
                                broadcastCustomCalcChanged(context, jsonCalc, false);

                            } catch (JSONException e) {
                                CCLogger.log_e(e, "---G: Could not get updated CustomCalc");
                            }
                            break;

                        default:
                            break;
                    }

                }

            }, "testEnded", "testSetChanged");


            // Sits in the same try as the presence subscription, so if that call throws, this
            // private channel is never subscribed.
            pusher.subscribePrivate(privatePushChannel, new PrivateChannelEventListener() {

                @Override
                public void onEvent(PusherEvent event) {

                    CCLogger.log_d("---G: onEvent: " + event.getEventName() + ", channelName: " + event.getChannelName() + ", data: " + event.getData());

                    switch (event.getEventName()) {
                        // A kick reuses TestEndedEvent with TEST_KICKED_OUT, so the receivers of a
                        // normal test end also handle it.
                        case "studentKickedFromTest":
                            EventBus.getDefault().post(new TestEndedEvent(TestEndedEvent.TEST_KICKED_OUT));
                            break;

                        default:
                            break;
                    }

                }

                @Override
                public void onAuthenticationFailure(String s, Exception e) {
                    CCLogger.log_e(e, "---G: onAuthenticationFailure: " + s);
                    disconnect();
                }

                @Override
                public void onSubscriptionSucceeded(String channelName) {

                    CCLogger.log_d("---G: onSubscriptionSucceeded: " + channelName);
                    channelSubscriptions.add(channelName);
                }

            }, "studentKickedFromTest");
        }
        catch (IllegalArgumentException e){

            // The match is on the message text. In this branch only the presence channel name is
            // logged and recorded, and only if it is not listed yet.
            if(e.getLocalizedMessage().startsWith("Already subscribed to a channel with name")){
                CCLogger.log_w("---G: Already subscribed to channel " + presencePushChannel);
                if(!channelSubscriptions.contains(presencePushChannel)){
                    channelSubscriptions.add(presencePushChannel);
                }
            }
            else {
                // Any other argument error drops the connection and leaves channelSubscriptions
                // unchanged.
                CCLogger.log_e(e, "---G: Could not subscribe to channel");
                disconnect();
            }
        }

    }

    /**
     * Diagnostic only: it logs the connection state and whether both channels are known to the
     * client, and changes nothing. It reads pusher directly, so the client must already exist.
     */
    public void checkForSubscriptionStatus(String classId, String userId) {

        if (pusher.getConnection().getState() == ConnectionState.CONNECTED) {
            CCLogger.log_e("---A: PUSHER CONNECTED");
        } else {
            CCLogger.log_e("---A: PUSHER NOT CONNECTED");
        }

        if (pusher.getPresenceChannel("presence-class-" + classId) != null) {
            CCLogger.log_e("---A: PUSHER PRESENSE CHANNEL FOUND");
        } else {
            CCLogger.log_e("---A: PUSHER PRESENSE CHANNEL NOT FOUND");
        }

        if (pusher.getPrivateChannel("private-user-" + userId) != null) {
            CCLogger.log_e("---A: PUSHER PRIVATE CHANNEL FOUND");
        } else {
            CCLogger.log_e("---A: PUSHER PRIVATE CHANNEL NOT FOUND");
        }

    }

    /**
     * Sends a local broadcast with the test set's id and name. disabledFunctions becomes an
     * ArrayList only when the key is present and its text form is non-empty; otherwise the extra
     * is null. Example: [] prints as "[]", so it yields an empty list, not null. A missing id or
     * name throws, and nothing is sent.
     */
    private void broadcastCustomCalcChanged(Context context, JSONObject jsonCalc, boolean shouldUpdateSilently){

        try {
            Intent intent = new Intent("teacherChangedCustomCalcBroadcast");
            intent.putExtra("id", jsonCalc.getString("id"));
            intent.putExtra("name", jsonCalc.getString("name"));
            intent.putExtra("disabledFunctions", jsonCalc.has("disabledFunctions") && !jsonCalc.get("disabledFunctions").toString().isEmpty() ? UtilityFunctions.getInstance().jsonArrayToArrayList(jsonCalc.getJSONArray("disabledFunctions")) : null);
            intent.putExtra("shouldUpdateSilently", shouldUpdateSilently);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } catch (JSONException e) {
            CCLogger.log_e(e, "---G: Couldn't finish broadcasting CustomCalc changed");
        }
    }

    /**
     * The server is told first. The socket is closed in onFinish, which runs after either success
     * or failure.
     */
    public void studentLeftTest(final Context context, String classId) {

        if(!UtilityFunctions.getInstance().isStudent(context)) {
            CCLogger.log_w("---G: Only students should call 'studentLeftTest' in Pusher");
            return;
        }

        // Does not depend on the Pusher client, so the leave request is sent even when pusher is
        // null.
        RequestParams leaveTestParams = WebClient.getInstance().prepareLeaveTestRequest(classId);

        WebClient.getInstance().sendLeaveTestPostRequest(context, leaveTestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("---G: Leave test request success. Response is", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("----G: Leave test request failure. Response is", errorResponse);
                Validator.parseErrorResponse(errorResponse, null, context);
                Validator.parseThrowable(throwable, null, context);
            }

            @Override
            public void onFinish() {
                disconnectAndUnsubscribe();
            }

        });

    }

    /**
     * No response handler is passed, so this method never sees the result of the request.
     */
    public void setLastTappedCalculator(final Context context, String classId) {

        RequestParams lastTappedCalcParams = WebClient.getInstance().prepareLastTappedCalcRequest(classId);
        WebClient.getInstance().sendLastTappedCalcRequest(context, lastTappedCalcParams);
    }

//-----------------------------------------------------------------------------------------------------------
// teacher side

    public void teacherStartedTest(final Context context) {

        // Without a client the teacher path stops before the role check or any request.
        if (pusher == null) {
            CCLogger.log_e("---G: Can't subscribe to pusher, because it hasn't been initialized.");
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        // Non-teachers are turned away before the socket is opened.
        if (!UtilityFunctions.getInstance().isTeacher(context)) {
            CCLogger.log_w("---G: Only teachers should call 'teacherStartTest' in Pusher");
            return;
        }

        // Without a stored userId the socket still connects, but no logs are fetched and no
        // channel is subscribed.
        final String userId = settings.getString("userId", null);

        connect();

            if (userId != null) {

                // The unread-log fetch starts before the subscription, and its asynchronous reply
                // can arrive before or after live events.
                getClassroomTest(context);

                String privatePushChannel = "private-user-" + userId;

                try {

                    // All five student event names share this one listener.
                    pusher.subscribePrivate(privatePushChannel, new PrivateChannelEventListener() {

                        @Override
                        public void onEvent(PusherEvent event) {

                            CCLogger.log_d("---G: onEvent: " + event.getEventName() + ", channelName: " + event.getChannelName() + ", data: " + event.getData());

                            try {

                                JSONObject dataJson = new JSONObject(event.getData());
                                // studentId and classId are read before the event name is checked.
                                // Any event missing either field ends in the catch and is dropped.
                                String dataJsonStudentId = dataJson.getString("studentId");
                                String dataJsonClassId = dataJson.getString("classId");
                                // Names map to keys 0 to 4. An unknown name keeps -1 and reaches
                                // the empty default case.
                                int switchKey = -1;

                                switch (event.getEventName()) {
                                    case "studentJoinedTest":
                                        switchKey = 0;
                                        break;
                                    case "studentLeftTest":
                                        switchKey = 1;
                                        break;
                                    case "studentDisconnected":
                                        switchKey = 2;
                                        break;
                                    case "studentJoinedClass":
                                        switchKey = 3;
                                        break;
                                    case "lastTappedCalc":
                                        switchKey = 4;
                                        break;
                                    default:
                                        break;
                                }

                                switch (switchKey) {
                                    case 0: // STUDENT_JOINED_TEST
                                        // Example: {"studentId":"s1","classId":"c1","logId":17}
                                        // broadcasts a join with log id 17. A non-numeric logId
                                        // throws and the event is dropped.
                                        int dataJsonLogId = dataJson.getInt("logId");
                                        broadcastStudentJoinedTest(context, dataJsonStudentId, dataJsonClassId, dataJsonLogId);
                                        break;

                                    case 1: // STUDENT_LEFT_TEST
                                        dataJsonLogId = dataJson.getInt("logId");
                                        String dataJsonStudentName = dataJson.getString("studentName");
                                        // False marks a voluntary leave; case 2 passes true for a
                                        // dropped connection. Both go out as StudentLeftTestEvent.
                                        broadcastStudentLeftTest(context, dataJsonStudentId, dataJsonStudentName, dataJsonClassId, false, dataJsonLogId);
                                        break;

                                    case 2: // STUDENT_DISCONNECTED
                                        dataJsonLogId = dataJson.getInt("logId");
                                        dataJsonStudentName = dataJson.getString("studentName");
                                        broadcastStudentLeftTest(context, dataJsonStudentId, dataJsonStudentName, dataJsonClassId, true, dataJsonLogId);
                                        break;

                                    case 3: // STUDENT_JOINED_CLASS
                                        // A class join needs studentName, studentPicture and
                                        // classStudentId; if any one is missing, nothing is
                                        // broadcast.
                                        dataJsonStudentName = dataJson.getString("studentName");
                                        String dataJsonStudentPicture = dataJson.getString("studentPicture");
                                        String classroomStudentId = dataJson.getString("classStudentId");
                                        broadcastStudentJoinedClass(context, dataJsonStudentId, dataJsonStudentName, dataJsonStudentPicture, classroomStudentId, dataJsonClassId);
                                        break;

                                    case 4: // STUDENT_TAPPED_ON_CALCULATOR
                                        broadcastStudentTappedOnCalculator(context, dataJsonStudentId, dataJsonClassId);
                                        break;

                                    default:

                                        break;
                                }

                            } catch (JSONException e) {
                                CCLogger.log_e(e, "---G: Error retrieving teacher's data from Pusher");
                            }

                        }

                        @Override
                        public void onAuthenticationFailure(String s, Exception e) {
                            CCLogger.log_e(e, "---G: onAuthenticationFailure: " + s);
                            disconnect();
                        }

                        @Override
                        public void onSubscriptionSucceeded(String channelName) {

                            CCLogger.log_d("---G: onSubscriptionSucceeded: " + channelName);
                            channelSubscriptions.add(channelName);
                        }

                    }, "studentJoinedTest", "studentLeftTest", "studentDisconnected", "studentJoinedClass", "lastTappedCalc");
                }
                catch (IllegalArgumentException e){

                    // Only the private channel can raise this here, and it is recorded once if it
                    // is not listed yet.
                    if(e.getLocalizedMessage().startsWith("Already subscribed to a channel with name")) {
                        CCLogger.log_w("Already subscribed to channel" + privatePushChannel);
                        if(!channelSubscriptions.contains(privatePushChannel)) {
                            channelSubscriptions.add(privatePushChannel);
                        }
                    }
                    else {
                        CCLogger.log_e(e, "---G: Could not subscribe to channel");
                        disconnect();
                    }
                }
            }

    }

//-----------------------------------------------------------------------------------------------------------

    private void getClassroomTest(final Context context) {

        SharedPreferences settings = context.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String classroomFromTestId = settings.getString("classroomFromTestId", "");

        RequestParams logIdParams = WebClient.getInstance().prepareGetClassroomTest(classroomFromTestId);
        WebClient.getInstance().sendGetClassroomTestRequest(context, logIdParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                CCLogger.logServerSuccess("---G: Get classroom's test request success. Response is",response);

                try {

                    JSONObject data = response.getJSONObject("data");
                    // setReadLogIds sends the value stored here. Until this reply arrives,
                    // classTestId holds whatever it held before.
                    classTestId = data.getString("id");
                    JSONArray unreadLogIds = data.getJSONArray("unreadLogIds");
                    // The full data object is passed so handleUnreadLogIds can read logs and
                    // classId without another request.
                    handleUnreadLogIds(context, unreadLogIds, data);

                } catch (JSONException e) {
                    CCLogger.log_e(e, "---G: Couldn't get classroom's test details");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                CCLogger.logServerFailure("---G: Get classroom's test request failure. Response is",errorResponse);
                Validator.parseErrorResponse(errorResponse, null, context);
            }

        });

    }

    /**
     * The server replies with the ids still unread. These go back into handleUnreadLogIds without
     * data, and if any remain that triggers a fresh getClassroomTest, so fetching and marking
     * repeat until the server reports none unread.
     */
    public void setReadLogIds(final Context context, final ArrayList<Integer> logIds) {

        RequestParams logIdParams = WebClient.getInstance().prepareReadLogIds(classTestId, logIds);
        WebClient.getInstance().sendReadLogIdsPostRequest(context, logIdParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                CCLogger.logServerSuccess("---G: Get classroom's test request success. Response is",response);

                try {

                    // The caller's list is cleared in place, but only after a successful reply.
                    logIds.clear();
                    JSONObject data = response.getJSONObject("data");
                    JSONArray unreadLogIds = data.getJSONArray("unreadLogIds");
                    handleUnreadLogIds(context, unreadLogIds, null);

                } catch (JSONException e) {
                    CCLogger.log_e(e, "---G: Couldn't get test's unread log ids");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                CCLogger.logServerFailure("---G: Get classroom's test request failure. Response is",errorResponse);
                Validator.parseErrorResponse(errorResponse, null, context);
            }

        });

    }

    /**
     * Keeps the newest unread event per student, marks older ones read and broadcasts the rest.
     * Example: an empty unreadLogIds leaves logs null, so it returns after a warning and nothing
     * is marked or sent.
     */
    private void handleUnreadLogIds(Context context, JSONArray unreadLogIds, JSONObject data) {

        JSONArray logs = null;
        String classId = null;

        if(unreadLogIds.length() > 0) {

            // A null data means the call came from setReadLogIds. The logs are fetched again, and
            // this call returns.
            if(data == null) {

                getClassroomTest(context);
                return;
            }

            try {

                logs = data.getJSONArray("logs");
                classId = data.getString("classId");

            } catch (JSONException e) {
                // If logs parsed but classId is missing, processing continues, and the broadcasts
                // below carry a null class id.
                CCLogger.log_e(e,"---G: Could not retrieve classroom's test");
            }
        }

        if(logs == null) {
            CCLogger.log_w("---G: Can't handle unread logs ids for null logs, skipping it");
            return;
        }

        // keeps only the latest event per student; older ones are marked as read
        Map<String, JSONObject> currentlyHandledEvents = new HashMap<>();
        ArrayList<Integer> processedLogIds = new ArrayList<>();

        for(int i = 0; i < unreadLogIds.length(); i++) {

            try {

                int currentLogId = unreadLogIds.getInt(i);

                JSONObject jsonEvent = null;

                // the log id is tried as an index first, then looked up by value
                JSONObject jsonEventCheck = logs.optJSONObject(currentLogId);
                // Example: log id 7 stored at index 7 matches in one step. If index 7 is past the
                // end, optJSONObject returns null and the loop searches the "id" fields instead.
                if (jsonEventCheck != null && jsonEventCheck.getInt("id") == currentLogId) {
                    jsonEvent = jsonEventCheck;
                } else {
                    for (int j = 0; j < logs.length(); j++) {
                        JSONObject jsonEventTmp = logs.getJSONObject(j);
                        int idInLogsTmp = jsonEventTmp.getInt("id");
                        if (idInLogsTmp == currentLogId) {
                            jsonEvent = logs.getJSONObject(j);
                            break;
                        }
                    }
                }

                // Ids with no matching log entry are neither broadcast nor marked read.
                if(jsonEvent == null) {
                    continue;
                }

                String currentStudentId = jsonEvent.getString("studentId");

                // Example: student A has id 5 at 10:00 and id 7 at 10:05. Id 5 is marked read and
                // id 7 is broadcast, in whichever order the two are listed.
                if(currentlyHandledEvents.containsKey(currentStudentId)) {

                    JSONObject existingEvent = currentlyHandledEvents.get(currentStudentId);
                    if(existingEvent != null) {
                        String existingEventOccurrenceTimeStr = existingEvent.getString("occurrenceTime");
                        String currentEventOccurrenceTimeStr = jsonEvent.getString("occurrenceTime");
                        if(existingEventOccurrenceTimeStr != null) {
                            Date existingEventOccurrenceTimeDate = UtilityFunctions.getInstance().dateFromString(existingEventOccurrenceTimeStr);
                            Date currentEventOccurrenceTimeDate = UtilityFunctions.getInstance().dateFromString(currentEventOccurrenceTimeStr);
                            // If both times are equal, neither branch runs. The event seen first
                            // is kept, and the other id is neither broadcast nor marked read.
                            if (existingEventOccurrenceTimeDate.before(currentEventOccurrenceTimeDate)) {
                                processedLogIds.add(existingEvent.getInt("id"));
                                currentlyHandledEvents.put(currentStudentId, jsonEvent);
                            }
                            else if (currentEventOccurrenceTimeDate.before(existingEventOccurrenceTimeDate)) {
                                processedLogIds.add(jsonEvent.getInt("id"));
                            }
                        } else {
                            processedLogIds.add(existingEvent.getInt("id"));
                            currentlyHandledEvents.put(currentStudentId, jsonEvent);
                        }
                    }
                    else {
                        currentlyHandledEvents.put(currentStudentId, jsonEvent);
                    }
                }
                else {
                    currentlyHandledEvents.put(currentStudentId, jsonEvent);
                }

            } catch (JSONException e) {

                CCLogger.log_e(e,"---G: Couldn't get value from JSONObject");
            }

        }

        // Only superseded ids are sent as read. The kept events stay unread on the server at this
        // point.
        if(processedLogIds.size() > 0) {
            setReadLogIds(context, processedLogIds);
        }

        // Broadcasts follow HashMap order, not log order, with at most one event per student.
        for(JSONObject event : currentlyHandledEvents.values()){

            try {

                // Codes 2, 3 and 4 become join, leave and disconnect broadcasts. Any other code is
                // skipped, but its id was already kept or marked above.
                int eventCode = event.getInt("eventCode");
                int logId = event.getInt("id");
                String studentId = event.getString("studentId");
                String studentName = event.getString("studentName");

                switch(eventCode) {
                    case 2: // STUDENT_JOINED_TEST
                        broadcastStudentJoinedTest(context, studentId, classId, logId);
                        break;

                    case 3: // STUDENT_LEFT_TEST
                        broadcastStudentLeftTest(context, studentId, studentName, classId, false, logId);
                        break;

                    case 4: // STUDENT_DISCONNECTED
                        broadcastStudentLeftTest(context, studentId, studentName, classId, true, logId);
                        break;

                    default:
                        break;
                }

            } catch (JSONException e) {

                CCLogger.log_e(e,"---G: Couldn't get event's values");
            }

        }

    }

    /**
     * Local broadcast of a student joining a test, carrying the student id, class id and log id.
     */
    private void broadcastStudentJoinedTest(Context context, String studentId, String classId, int logId) {
        Intent intent = new Intent("studentOnlineNotification");
        intent.putExtra("studentIdFromBroadcast", studentId);
        intent.putExtra("classroomIdFromBroadcast", classId);
        intent.putExtra("logIdFromBroadcast", logId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Leaves and disconnects are posted on EventBus, while joins, class joins and calculator taps
     * go out as local broadcasts.
     */
    private void broadcastStudentLeftTest(Context context, String studentId, String studentName, String classId, boolean isDisconnected, int logId) {
        EventBus.getDefault().post(new StudentLeftTestEvent(studentId, studentName, classId, isDisconnected, logId));
    }

    /**
     * Builds a User model stamped with the current time as last seen and marked OFFLINE, then
     * sends it with the class id as a local broadcast.
     */
    private void broadcastStudentJoinedClass(Context context, String studentId, String studentName, String studentPicture, String classroomStudentId, String classId) {
        Intent intent = new Intent("studentJoinedClassNotification");
        Date date = new Date();
        com.pelranix.pelranix.models.User student = new com.pelranix.pelranix.models.User(studentId, studentName);
        student.setPictureUrl(studentPicture);
        student.setLastSeen(UtilityFunctions.getInstance().stringFromDate(date));
        student.setClassroomStudentId(classroomStudentId);
        student.setIsTakingTest(StudentStatus.OFFLINE);
        intent.putExtra("studentFromBroadcast", student);
        intent.putExtra("classroomIdFromBroadcast", classId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Local broadcast of a student tapping the calculator; it carries only the student and class
     * ids.
     */
    private void broadcastStudentTappedOnCalculator(Context context, String studentId, String classId) {
        Intent intent = new Intent("studentTappedCalculatorNotification");
        intent.putExtra("studentIdFromBroadcast", studentId);
        intent.putExtra("classroomIdFromBroadcast", classId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Clears classTestId, so a later setReadLogIds sends a null test id until getClassroomTest
     * runs again, then tears down the channels and the socket.
     */
    void teacherEndedTest(Context context) {

        if (!UtilityFunctions.getInstance().isTeacher(context)) {
            CCLogger.log_w("---G: Only teachers should call 'teacherEndedTest' in Pusher");
            return;
        }

        classTestId = null;
        disconnectAndUnsubscribe();
    }

    /**
     * Reflects only whether a kept CONNECTED state has ever occurred on this instance, not the
     * current connection; use isConnected for that.
     */
    public boolean isInitialConnectionEstablished() {
        return isInitialConnectionEstablished;
    }
}
