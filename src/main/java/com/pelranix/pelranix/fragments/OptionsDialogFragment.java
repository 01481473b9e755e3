/*
 * Shows a roster options dialog with three actions: cancel, resend invites, and change the custom
 * calculator. The host activity, classroom and calculator control are not passed to the
 * constructor. They are set through the three setters and must be set before the dialog is shown,
 * because the actions read them. Resending posts the classroom and calculator control to the
 * start-test endpoint; on success it shows a toast and sends a local broadcast carrying the
 * classroom id. Changing the calculator starts TestHubActivity for a result on the host activity,
 * so the result arrives there rather than in this dialog. Both actions first check connectivity,
 * and if that fails they close the dialog and let the host show a connection error.
 */
package com.pelranix.pelranix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.TestHubActivity;
import com.pelranix.pelranix.activities.TestRosterActivity;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.models.Class;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class OptionsDialogFragment extends DialogFragment {

    /**
     * These three references are filled only by the setters below, so right after the constructor
     * they are null.
     */
    private Class classroom;
    private TestRosterActivity activity;
    private CalcControl calcControl;
    private TextView textViewChangeCustomCalc;

    /**
     * The framework recreates fragments through a public no-argument constructor, which is why
     * state comes in through setters instead of constructor arguments.
     */
    public OptionsDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout has its own buttons instead of the builder's, so every action, cancel
        // included, is wired by hand below.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_test_roster_options, null);
        builder.setView(v);

        View cancelButton = v.findViewById(R.id.buttonDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View textViewResendInvites = v.findViewById(R.id.textViewResendInvites);
        textViewResendInvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CCLogger.log_d("Re-send invites selected");

                // The check comes before any request. When it returns false, the dialog closes,
                // the host shows the error, and nothing is posted.
                if(!UtilityFunctions.getInstance().shouldContinue(activity)) {
                    dismiss();
                    activity.showConnectionError(true);
                    return;
                }

                SharedPreferences systemDefaults = activity.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
                String userId = systemDefaults.getString("userId", null);
                String userName = systemDefaults.getString("usersName", null);

                User sender = new User(userId == null ? classroom.getTeacherId() : userId, userName == null ? classroom.getTeacherName() : userName);

                // The request completes later through its handler, so the dismiss below takes
                // effect first. That is why the handlers rely on the stored activity.
                updateTestPostRequest();

                dismiss();

            }
        });

        textViewChangeCustomCalc = v.findViewById(R.id.textViewChangeCustomCalc);
        textViewChangeCustomCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CCLogger.log_d("Change custom calc selected");

                // This is the same connectivity guard as the resend action, so neither action
                // proceeds while shouldContinue is false.
                if(!UtilityFunctions.getInstance().shouldContinue(activity)) {
                    dismiss();
                    activity.showConnectionError(true);
                    return;
                }

                Intent i = new Intent(v.getContext(), TestHubActivity.class);
                i.putExtra("customCalc", calcControl);
                // Request code 2 goes both into the extras and to startActivityForResult on the
                // host activity. The result then comes back to TestRosterActivity with code 2, not
                // to this dialog.
                i.putExtra("REQUEST_CODE", 2);
                activity.startActivityForResult(i, 2);

                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Builds the start-test parameters from the classroom and calculator control and posts them
     * with the saved access token in the query string. If no token is stored, nothing is sent and
     * no error appears. Success produces a toast and a local broadcast; failure produces an error
     * label.
     */
    private void updateTestPostRequest() {
        SharedPreferences systemDefaults = getActivity().getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        String accessToken = systemDefaults.getString("userAccessToken", null);

        if(accessToken != null) {
            String url = "Classes/startTest?access_token=" + accessToken;

            RequestParams params = UtilityFunctions.getInstance().prepareStartTestRequest(classroom, calcControl);

            WebClient.getInstance().postRequest(getActivity(), url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.log_d("Update class and test success");

                    Toast.makeText(activity, R.string.invitations_resent, Toast.LENGTH_LONG).show();

                    Intent i = new Intent("resentMassInviteBroadcast");
                    // Listeners must use the same action string and this key to read which
                    // classroom was updated.
                    i.putExtra("classroomIdFromBroadcast", classroom.getId());
                    // the dialog is already dismissed here, so use the stored activity as context
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.log_d("Update class and test failure");

                    // By now the fragment is detached and getActivity returns null, so the
                    // stored activity shows the error, as in onSuccess.
                    if(activity != null) {
                        String error = Validator.parseErrorResponse(errorResponse, null, activity);
                        String throwableError = Validator.parseThrowable(throwable, null, activity);

                        // The generic unexpected-error label appears only when both parse results
                        // are empty strings. If either parser yields text, this branch adds
                        // nothing.
                        if (error.isEmpty() && throwableError.isEmpty()) {
                            Validator.showErrorLabel(R.string.error_message_unexpected, null, activity);
                        }
                    }
                }
            });
        }

    }

    /**
     * Must be called before the dialog is shown. The click handlers and both response callbacks
     * use this reference as their context.
     */
    public void setActivity(TestRosterActivity activity) {
        this.activity = activity;
    }

    public void setCalcControl(CalcControl calcControl) {
        this.calcControl = calcControl;
    }

    public void setClassroom(Class classroom) {
        this.classroom = classroom;
    }
}
