/*
 * Loads the signed-in student's classrooms from the server and shows them in a RecyclerView.
 * onCreate builds an adapter over the same list that the response parser later clears, refills,
 * sorts and signals. Network events drive a two-state connectionStatus string: a drop hides the
 * spinner, and a return re-sends the request unless one is still running. Resume and pause flip a
 * shared "shouldShowSystemNotification" preference. The add button opens JoinByCodeActivity under
 * request code 3, and a successful join ends with a dialog that closes this screen.
 */
package com.pelranix.pelranix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.adapters.MyClassroomRecyclerViewAdapter;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.models.Class;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of classrooms.
 */
public class ClassroomsActivity extends PelraNixBaseActivity{

    /**
     * The adapter is built with this instance in onCreate, and parseGetStudentClassroomsResponse
     * only mutates it in place, so reassigning the field would leave the adapter showing an old
     * list.
     */
    private ArrayList<Class> classrooms;
    private RecyclerView.Adapter adapter;
    /**
     * Starts as connected, so the first disconnect event hides the spinner; the value is only
     * compared against these two literals, so a typo in either one silently breaks the reconnect
     * refetch.
     */
    private String connectionStatus = "CONNECTION_STATUS_CONNECTED";
    /**
     * Created once in onCreate and reused by onResume and onPause, which run only after onCreate.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences settings;

    /**
     * Called upon network changes.
     */
    @Subscribe
    @Override
    public void onEvent(final InternetConnectionEvent internetConnectionEvent) {
        super.onEvent(internetConnectionEvent);

        if (!internetConnectionEvent.isConnected()) {

            // Hide the spinner only when switching from connected to disconnected
            if ((connectionStatus.equals("CONNECTION_STATUS_CONNECTED"))) {
                // Example: connected, then disconnected, then disconnected again hides the spinner
                // once; the second event finds the status already disconnected.
                hideProgressSpinner();
            }

            connectionStatus = "CONNECTION_STATUS_DISCONNECTED";

        } else {

            // Only a disconnected-to-connected change refetches; repeated connected events send
            // nothing. A visible spinner means an earlier request has not reached onFinish, so no
            // duplicate is sent.
            if (connectionStatus.equals("CONNECTION_STATUS_DISCONNECTED")) {

                // Connection is back - request again unless a request is already in progress
                if (!isProgressSpinnerVisible())
                    sendGetStudentClassroomsRequest();
            }

            connectionStatus = "CONNECTION_STATUS_CONNECTED";

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classrooms);
        getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorStatusBarGreen));

        // Initialize the connection Snackbar
        initializeConnectionSnackbar();

        // Get access to shared preferences
        settings = getSharedPreferences("PelraNix", MODE_PRIVATE);
        editor = settings.edit();

        // Set up the list and the adapter
        classrooms = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.recyclerViewClassrooms);
        adapter = new MyClassroomRecyclerViewAdapter(this, classrooms);
        recyclerView.setAdapter(adapter);

        // Send a request to get the main list
        sendGetStudentClassroomsRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is in front the flag stays false; onPause sets it back to true.
        editor.putBoolean("shouldShowSystemNotification", false).apply();
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        editor.putBoolean("shouldShowSystemNotification", true).apply();
        // The popup is held statically by UtilityFunctions, so it can outlive this screen; it is
        // dismissed when the activity leaves the foreground.
        if (UtilityFunctions.getTestInvitationPopupWindow() != null
                && UtilityFunctions.getTestInvitationPopupWindow().isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilityFunctions.getTestInvitationPopupWindow().dismiss();
                }
            });
        }
    }

    public void onClickCancel(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must match the request code passed to startActivityForResult in onClickAdd; a cancelled
        // or failed join shows nothing.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // A new class was successfully joined - notify the user
                final OneButtonDialog oneButtonDialog = new OneButtonDialog(this);
                oneButtonDialog.setTitle(R.string.dialog_joined_new_class_title)
                        .setMessageHeader(R.string.dialog_joined_new_class_body)
                        .setMessage(R.string.dialog_joined_new_class_body_2)
                        .setButtonText(R.string.got_it)
                        .setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                oneButtonDialog.dismiss();
                                // Closing the activity after the dialog means the list is not
                                // reloaded here to include the new class.
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Called when the user wants to Join a Class by entering code.
     */
    public void onClickAdd(View v) {
        if (!UtilityFunctions.getInstance().shouldContinue(this))
            return;
        Intent intent = new Intent(ClassroomsActivity.this, JoinByCodeActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Sends a request to the server to get the student's Classrooms from the server.
     */
    private void sendGetStudentClassroomsRequest() {

        // Both credentials are required; if either is missing the method returns before any
        // spinner is shown, so none is left on screen.
        String userId = settings.getString("userId", null);
        String userAccessToken = settings.getString("userAccessToken", null);
        if (userId == null || userAccessToken == null)
            return;

        // Send a request to the server
        String extensionURLString = "Classes/byStudent?access_token=" + userAccessToken;

        // Shows the spinner only when connected; onFinish hides it again whatever the outcome.
        showProgressBar();

        WebClient.getInstance().getRequest(this,extensionURLString, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // response <- {data: [classrooms]}
                CCLogger.logServerSuccess("Get classrooms request success. Response is", response);

                // A null body leaves the current list unchanged.
                if (response != null)
                    try {
                        // Parse response
                        JSONArray classroomsJsonArray = response.getJSONArray("data");
                        // A body without a "data" array throws JSONException, which is logged and
                        // leaves the list as it was.
                        parseGetStudentClassroomsResponse(classroomsJsonArray);
                    } catch (JSONException e) {
                        CCLogger.log_e("Failed to get data from the response" + e.fillInStackTrace());
                    }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Get classrooms request failure. Response is", errorResponse);
                // Show that something went wrong if the error message is empty
                String errorMessageResponse = Validator.parseErrorResponse(errorResponse, null, ClassroomsActivity.this);
                // Both parsers run; the generic label appears only when each returns an empty
                // string, so it never stacks on a specific message.
                String errorMessageThrowable = Validator.parseThrowable(throwable, null, ClassroomsActivity.this);
                if (errorMessageResponse.isEmpty() && errorMessageThrowable.isEmpty())
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, ClassroomsActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                CCLogger.logServerFailure("Get classrooms request failure. Response is", errorResponse);
                // Show that something went wrong if the error message is empty
                String errorMessage = Validator.parseThrowable(throwable, null, ClassroomsActivity.this);
                // An array-shaped error body gets no response parsing, only the throwable is
                // examined.
                if (errorMessage.isEmpty())
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, ClassroomsActivity.this);
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the spinner clears on every completed
                // request.
                hideProgressSpinner();
            }
        });
    }

    /**
     * Parses the list of Classrooms from the JSON and displays the objects in the list.
     */
    private void parseGetStudentClassroomsResponse(JSONArray newClassroomsArray) {

        // Cleared first so the list reflects only the latest response. Each entry is parsed on its
        // own: with three entries where the second lacks "classCode", getString throws, that entry
        // is logged and skipped, and two classes remain.
        classrooms.clear();
        for (int j = 0; j < newClassroomsArray.length(); j++) {
            try {
                JSONObject classroomJSON = newClassroomsArray.getJSONObject(j);

                String name = classroomJSON.getString("name");
                String id = classroomJSON.getString("id");
                String teacherId = classroomJSON.getString("teacherId");
                // teacherName and teacherEmail are optional and default to an empty string; the
                // other fields are required.
                String teacherName = classroomJSON.optString("teacherName", "");
                String classCode = classroomJSON.getString("classCode");
                String classCodeExpiryTime = classroomJSON.getString("classCodeExpiry");
                String teacherEmail = classroomJSON.optString("teacherEmail", "");

                Class classroom = new Class(id, name);
                classroom.setTeacherId(teacherId);
                classroom.setTeacherName(teacherName);
                classroom.setClassCode(classCode);
                classroom.setClassCodeExpiryTime(UtilityFunctions.getInstance().dateFromString(classCodeExpiryTime));
                classroom.setTeacherEmail(teacherEmail);

                classrooms.add(classroom);

            } catch (JSONException e) {
                CCLogger.log_e("Could not retrieve JSON Object values" + e.fillInStackTrace());
            }
        }
        // Ordering comes from Class's own compareTo.
        Collections.sort(classrooms);
        // A full refresh, since the list may have changed size and order completely.
        adapter.notifyDataSetChanged();
    }

    /**
     * Skipping the spinner while disconnected keeps isProgressSpinnerVisible false, so the next
     * reconnect event in onEvent is free to send the request again.
     */
    public void showProgressBar() {
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            showProgressSpinner();
        }
    }
}
