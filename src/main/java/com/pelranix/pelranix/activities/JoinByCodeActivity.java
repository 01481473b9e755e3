package com.pelranix.pelranix.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.StudentStatus;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is where students enter the class code provided by their teacher in order to join a class.
 */
public class JoinByCodeActivity extends PelraNixBaseActivity
{
    //UI elements within the view.
    private EditText editTextEnterCode;
    private Button buttonJoin;
    private TextView textViewInvalidClassCodeErrorMessage;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    //The last known connection status of the device.
    private String connectionStatus = "CONNECTION_STATUS_CONNECTED";


    /**
     * Method called up from a parent class. This is where the application checks for internet connectivity
     * or bad internet. The method will either hide or show the error dialog and report the connection status.
     * @param event The event type internetConnectionEvent.
     */
    @Override
    @Subscribe
    public void onEvent(final InternetConnectionEvent event) {

        // The parent class handles the event first; this override only tracks the status and the
        // join button.
        super.onEvent(event);
        if(!event.isConnected())
        {
            // The join button is restored only on the change from connected to disconnected, so
            // repeated disconnected events do nothing here.
            if(connectionStatus.equals("CONNECTION_STATUS_CONNECTED"))
            {
                removeProgressBarShowJoinButton();//Remove spinner to prevent user from clicking join when not connected
            }

            connectionStatus = "CONNECTION_STATUS_DISCONNECTED";


        }else //the device is connected
        {
            connectionStatus = "CONNECTION_STATUS_CONNECTED";
        }
    }

    /**
     * Method for initializing the activity.
     * @param savedInstanceState The previously saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_by_code);

        initializeConnectionSnackbar();

        settings = getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        editor = settings.edit();

        //Initialize UI variables.
        editTextEnterCode = findViewById(R.id.editTextEnterJoinCode);
        buttonJoin = findViewById(R.id.buttonJoin);
        textViewInvalidClassCodeErrorMessage = findViewById(R.id.textViewInvalidClassCodeErrorMessage);

        //Create listener for when text changes within the text box so we can hide the error label.
        editTextEnterCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Any edit to the code hides the error label until the next failed attempt shows
                // it again.
                textViewInvalidClassCodeErrorMessage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Method called when leaving the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // This flag is true while the screen is paused and false while it is resumed, so it tracks
        // whether this screen is in the foreground.
        editor.putBoolean("shouldShowSystemNotification", true).apply();

        // An open test invitation popup is dismissed when leaving this screen so it is not left
        // showing over another activity.
        if (UtilityFunctions.getTestInvitationPopupWindow() != null && UtilityFunctions.getTestInvitationPopupWindow().isShowing()) {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    UtilityFunctions.getTestInvitationPopupWindow().dismiss();
                }
            });
        }
    }

    /**
     * Method called when resuming the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        editor.putBoolean("shouldShowSystemNotification", false).apply();

        //Make brightness of screen normal again if it has been changed previously by starting and/cancelling a test
        //before resuming this activity.
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
    }

    /**
     * Method which returns to the previous activity in the stack.
     * @param view The current view.
     */
    @SuppressWarnings("unused")
    public void onClickBack(View view)
    {
        onBackPressed();
    }

    /**
     * This method detects that the user has clicked join after entering a class code. It starts a request to the
     * server to get the class room that the student joined and brings the student into the class.
     * @param view The current view.
     */
    public void onClickJoin(View view)
    {
        if (!UtilityFunctions.getInstance().shouldContinue(this)) {
            return;//Click was prevented
        }

        if(!Validator.isCodeValid(editTextEnterCode))
        {
            showError(R.string.error_message_invalid_code);

            return;
        }

        sendJoinByCodeRequest();
    }

    /**
     * Perform the request to join a class via a code.
     */
    private void sendJoinByCodeRequest()
    {
        // Without a stored access token no request is sent, and because the spinner has not been
        // shown yet the join button stays visible.
        final String authorizationToken = settings.getString("userAccessToken", null);
        if(authorizationToken == null)
            return;

        RequestParams params = UtilityFunctions.getInstance().prepareJoinClassByCodeRequest(this,
                editTextEnterCode.getText().toString());

        //Perform request only if the authorization token is not null.
        String url = "ClassStudents/joinClassByCode?access_token=" + authorizationToken;


        // The spinner is shown before the request starts, and onFinish hides it again after either
        // success or failure.
        showProgressBarRemoveJoinButton();

        WebClient.getInstance().postRequest(this, url, params, new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CCLogger.logServerSuccess("Join by code request success. Response is", response);

                // A null body does nothing here, and onFinish still restores the join button.
                if (response != null)
                {
                    try
                    {
                        // The server reports a wrong code or an already joined class as a success
                        // response with a text Result. Any other Result value falls to the default
                        // branch and counts as a successful join.
                        switch (response.getString("Result")) {
                            case "Wrong Code.":
                                showError(R.string.error_message_invalid_code);

                                Toast.makeText(JoinByCodeActivity.this, R.string.error_message_invalid_code, Toast.LENGTH_SHORT).show();

                                break;
                            case "You have already joined this class.":
                                showError(R.string.error_message_already_joined_class);
                                Toast.makeText(JoinByCodeActivity.this, R.string.error_message_already_joined_class, Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            default:
                                // This parses the joined class data. A parse failure is logged
                                // there and the join still completes below.
                                sendJoinedClassSocket(response);

                                //Send result back to the calling activity.
                                setResult(RESULT_OK);
                                // setResult must come before finish so the calling activity
                                // receives RESULT_OK.
                                finish();
                                break;
                        }
                    } catch (JSONException f)
                    {
                        // A missing "Result" key leaves the screen unchanged apart from onFinish
                        // restoring the button.
                        CCLogger.log_d("Could not retrieve value from JSON Object" + f.fillInStackTrace());
                    }
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                CCLogger.logServerFailure("Join by code request failure. Response is", response);

                TextView errorHttpStatusMessage = null;

                // An empty return means the error body held no message the parser could read.
                String serverErrorMessage = Validator.parseErrorResponse(response, errorHttpStatusMessage, JoinByCodeActivity.this);

                if (!serverErrorMessage.isEmpty()) {

                    // "ALREADY_JOINED" gets its own label and toast. Any other server message is
                    // shown as an invalid code.
                    if (serverErrorMessage.equals("ALREADY_JOINED"))
                    {
                        showError(R.string.error_message_already_joined_class);
                        Toast.makeText(JoinByCodeActivity.this, R.string.error_message_already_joined_class, Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        showError(R.string.error_message_invalid_code);

                    }
                }

                String throwableErrorMessage = Validator.parseThrowable(throwable, errorHttpStatusMessage, JoinByCodeActivity.this);

                // The generic label is shown only when neither the error body nor the throwable
                // produced a message.
                if (serverErrorMessage.isEmpty() && throwableErrorMessage.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, JoinByCodeActivity.this);
                }
            }

            @Override
            public void onFinish()
            {
                // This runs after both onSuccess and onFailure paths, so the join button always
                // comes back.
                removeProgressBarShowJoinButton();
            }
        });
    }

    /**
     * Show the error label which says the code the student provided is invalid.
     * @param errorResourceID The error message id.
     */
    private void showError(int errorResourceID)
    {
        // The caret is placed at the end of the code so the student can correct it straight away.
        editTextEnterCode.requestFocus();
        editTextEnterCode.setSelection(editTextEnterCode.getText().length());
        textViewInvalidClassCodeErrorMessage.setVisibility(View.VISIBLE);
        textViewInvalidClassCodeErrorMessage.setText(errorResourceID);
    }

    /**
     * Method to send a joined class socket.
     * @param response The data the socket will send.
     */
    private void sendJoinedClassSocket(JSONObject response)
    {
        try
        {
            //Initialize classroom variable
            com.pelranix.pelranix.models.Class classroom;

            //Get json object with join code data
            JSONObject joinedClassResponse = response.getJSONObject("Result");

            // Class object holds id and name
            String classRoomName = joinedClassResponse.getString("className");
            String classRoomID = joinedClassResponse.getString("classId");
            classroom = new com.pelranix.pelranix.models.Class(classRoomID, classRoomName);

            //User object holds id and name
            String classroomStudentId = joinedClassResponse.getString("id");
            // The "id" field is stored as the classroom student id, and "studentId" is used as the
            // user id.
            String studentRoomID = joinedClassResponse.getString("studentId");
            String studentRoomName = joinedClassResponse.getString("studentName");
            String studentRoomPicture = joinedClassResponse.getString("studentPicture");

            //Get taking test status
            int takingSocketTest = joinedClassResponse.getInt("takingTest");
            User student = new User(studentRoomID, studentRoomName);
            student.setPictureUrl(studentRoomPicture);
            student.setClassroomStudentId(classroomStudentId);


            // Only the values 1, 2 and 3 are mapped. Any other value leaves the test status unset.
            switch (takingSocketTest) {
                case 1:
                    student.setIsTakingTest(StudentStatus.OFFLINE);
                    break;
                case 2:
                    student.setIsTakingTest(StudentStatus.ONLINE);
                    break;
                case 3:
                    student.setIsTakingTest(StudentStatus.LEFT);
                    break;
            }

            String teacherId = joinedClassResponse.getString("teacherId");

        } catch (JSONException f)
        {
            CCLogger.log_e("Could not retrieve value from JSON Object" + f.fillInStackTrace());
        }
    }

    /**
     * Method to show the progress spinner and hide the join button.
     */
    @SuppressWarnings("all")
    public void showProgressBarRemoveJoinButton()
    {
        // When the server is unreachable the button stays visible and no spinner is shown.
        if (UtilityFunctions.getInstance().isConnectedToServer(this))
        {
            //Hide the join by code button
            buttonJoin.setVisibility(View.GONE);

            showProgressSpinner();
        }
    }
    /**
     * Method to hide the progress spinner and show the join button again.
     */
    @SuppressWarnings("all")
    public void removeProgressBarShowJoinButton()
    {
        hideProgressSpinner();

        buttonJoin.setVisibility(View.VISIBLE);
    }
}
