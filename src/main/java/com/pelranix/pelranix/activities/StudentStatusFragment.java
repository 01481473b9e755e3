package com.pelranix.pelranix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.StudentStatus;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;

/**
 * Shows one student's status as a screen over the activity. The argument bundle must hold
 * "studentId", "firstName", "profilePicUri", "lastSeen" and "studentStatus".
 */
public class StudentStatusFragment extends Fragment
{
    private TextView studentName;
    private SimpleDraweeView studentProfilePicture;
    private TextView studentDescription;
    private TextView studentLastActiveTime;
    private ImageView errorTriangleImage;
    private Button questionButton;
    private ConstraintLayout resendInviteConstraintLayout;
    private String studentId;

    private StudentStatusFragmentListener mStudentStatusFragmentListener;

    public StudentStatusFragment()
    {
    }

    public StudentStatusFragment(StudentStatusFragmentListener mStudentStatusFragmentListener)
    {
        this.mStudentStatusFragmentListener = mStudentStatusFragmentListener;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A fragment recreated by the system has no listener; its host activity is the listener.
        if (context instanceof StudentStatusFragmentListener)
        {
            mStudentStatusFragmentListener = (StudentStatusFragmentListener) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_class_student_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        studentName = view.findViewById(R.id.studentName);
        studentProfilePicture = view.findViewById(R.id.studentProfilePicture);
        studentDescription = view.findViewById(R.id.studentDescription);
        studentLastActiveTime = view.findViewById(R.id.studentLastActiveTime);
        errorTriangleImage = view.findViewById(R.id.errorTriangleImage);
        questionButton = view.findViewById(R.id.questionButton);

        view.findViewById(R.id.exitImageButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismissFragment();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showStudentConnectionError();
            }
        });

        resendInviteConstraintLayout = view.findViewById(R.id.resendInviteConstraintLayout);
        ConstraintLayout removeFromClassConstraintLayout = view.findViewById(R.id.removeFromClassConstraintLayout);

        resendInviteConstraintLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // studentId is read at click time, so it is the value loaded by the last
                // setUpStatusScreen call.
                mStudentStatusFragmentListener.onResendInviteClickListener(studentId);
                dismissFragment();
            }
        });

        removeFromClassConstraintLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike resend invite, this path does not remove the fragment itself. The
                // listener decides what happens next.
                final TwoButtonDialog removeStudentDialog = new TwoButtonDialog(getActivity());
                removeStudentDialog.setTitle(R.string.remove_selected_student_from_class_dialog_title)
                    .setMessage(getResources().getString(R.string.remove_selected_student_from_class_dialog_message,
                        String.valueOf(studentName.getText())))
                    .setRightButtonText(R.string.remove_selected_student_from_class_dialog_ok_option)
                    .invertButtonColors()
                    .setRightButtonOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The dialog closes before the listener runs. The student is removed
                            // only on the right button.
                            removeStudentDialog.dismiss();
                            mStudentStatusFragmentListener.onRemoveStudentFromClassClickListener(studentId);
                        }
                    })
                    .show();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A clickable root view takes touches that would otherwise fall through to views beneath
        // this screen. onStop turns this off again.
        getView().setClickable(true);
        // Runs on every start, so the screen is rebuilt from the arguments, including values
        // written by updateStudentStatus.
        setUpStatusScreen();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        getView().setClickable(false);
    }

    public void showStudentConnectionError()
    {
        final Dialog studentDisconnectedErrorDialog = new Dialog(getContext());
        studentDisconnectedErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close this dialog. Only studentLostConnectionDialogButton
        // dismisses it.
        studentDisconnectedErrorDialog.setCancelable(false);

        studentDisconnectedErrorDialog.setContentView(R.layout.activity_student_connection_error_dialog);

        if(studentDisconnectedErrorDialog.getWindow() != null)
        {
            // Required so dialog extends to edges of screen and so its surrounding background is transparent
            studentDisconnectedErrorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            studentDisconnectedErrorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Allows for dynamic notification bar color changes
            studentDisconnectedErrorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        studentDisconnectedErrorDialog.findViewById(R.id.contactPelraNixButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Creates an intent to send a support email to PelraNix
                Intent intent = UtilityFunctions.prepareIntentToSendSupportEmail();

                // Executes the intent
                startActivity(Intent.createChooser(intent, "Choose an email client"));
            }
        });

        studentDisconnectedErrorDialog.findViewById(R.id.studentLostConnectionDialogButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                studentDisconnectedErrorDialog.dismiss();
            }
        });

        studentDisconnectedErrorDialog.show();
    }

    public void dismissFragment()
    {
        // The commit is asynchronous, so the fragment is removed after this returns. The fragment
        // must still be attached to an activity, which may be stopped when a server answer calls
        // this.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private void setUpStatusScreen()
    {
        // This is the only place studentId is set, so getStudentId returns null until the first
        // onStart.
        studentId = getArguments().getString("studentId");
        String studentFirstName = getArguments().getString("firstName");
        studentName.setText(studentFirstName);

        // Sets the student's profile picture if it is available. If not, sets the placeholder profile picture
        Uri studentProfilePictureUri = Uri.parse(getArguments().getString("profilePicUri"));
        // "NOT_SET" is the marker for "no picture". The argument itself must be present for
        // Uri.parse.
        if(!studentProfilePictureUri.toString().equals("NOT_SET"))
        {
            studentProfilePicture.setImageURI(studentProfilePictureUri);
        }
        else
        {
            studentProfilePicture.setActualImageResource(R.drawable.profile);
        }

        String lastSeen = getArguments().getString("lastSeen");

        // Translates last seen string to date object
        Date date = UtilityFunctions.getInstance().dateFromString(lastSeen);

        // Gets the time since last seen
        String timeSinceLastSeen = UtilityFunctions.getInstance().timeSinceDate(date);

        // Formats the time since last seen
        String formattedTimeSinceLastSeen = UtilityFunctions.getInstance().formatTimeSinceDate(timeSinceLastSeen);

        // Gets the local time zone time for when the student was last seen
        String localLastSeenTime = UtilityFunctions.getInstance().dateToLocalTimeZone(date);

        // The text is filled with the local clock time of the last ping and the formatted elapsed
        // time since it.
        studentLastActiveTime.setText(getView().getResources().getString(R.string.text_student_status_time,
            localLastSeenTime, formattedTimeSinceLastSeen));

        // Status travels as a StudentStatus ordinal, so reordering the enum changes how stored
        // values are read. A missing key reads as 0, the first constant's ordinal. A value that
        // matches no branch leaves the border, description and buttons as they were.
        Integer studentStatus = getArguments().getInt("studentStatus");

        if(studentStatus.equals(StudentStatus.ONLINE.ordinal()))
        {
            studentDescription.setText(studentFirstName + " " + getString(R.string.text_student_status_description_online));

            // Sets student profile pic border to the online color
            int studentOnlineColor = getResources().getColor(R.color.colorStudentOnline);
            RoundingParams roundingParams = new RoundingParams();
            // The border is 20 units wide. Each call replaces the whole RoundingParams, so no
            // border from an earlier status remains.
            roundingParams.setBorder(studentOnlineColor, 20.0f);
            roundingParams.setRoundAsCircle(true);
            studentProfilePicture.getHierarchy().setRoundingParams(roundingParams);

            // Student is already in class, so hides the "resend invite" button, the error triangle image and the question button
            resendInviteConstraintLayout.setVisibility(View.GONE);
            errorTriangleImage.setVisibility(View.INVISIBLE);
            questionButton.setVisibility(View.INVISIBLE);
        }
        else if(studentStatus.equals(StudentStatus.LEFT.ordinal()))
        {
            studentDescription.setText(studentFirstName + " " + getString(R.string.text_student_status_description_left));

            // Sets student profile pic border to the left color
            int studentLeftColor = getResources().getColor(R.color.colorStudentLeft);
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setBorder(studentLeftColor, 20.0f);
            roundingParams.setRoundAsCircle(true);
            studentProfilePicture.getHierarchy().setRoundingParams(roundingParams);

            // Student is not in class, so shows the "resend invite" button and hides the error triangle image and the question button
            resendInviteConstraintLayout.setVisibility(View.VISIBLE);
            errorTriangleImage.setVisibility(View.INVISIBLE);
            questionButton.setVisibility(View.INVISIBLE);
        }
        else if(studentStatus.equals(StudentStatus.DISCONNECTED.ordinal()))
        {
            studentDescription.setText(studentFirstName + " " + getString(R.string.text_student_status_description_disconnected));

            // Sets student profile pic border to the left color
            // DISCONNECTED shares the LEFT border color. It differs from LEFT only by the error
            // triangle and question button.
            int studentDisconnectedColor = getResources().getColor(R.color.colorStudentLeft);
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setBorder(studentDisconnectedColor, 20.0f);
            roundingParams.setRoundAsCircle(true);
            studentProfilePicture.getHierarchy().setRoundingParams(roundingParams);

            // Student is not in class, so shows the "resend invite" button, the error triangle image and the question button
            errorTriangleImage.setVisibility(View.VISIBLE);
            questionButton.setVisibility(View.VISIBLE);
            resendInviteConstraintLayout.setVisibility(View.VISIBLE);
        }
        else if(studentStatus.equals(StudentStatus.OFFLINE.ordinal()))
        {
            studentDescription.setText(studentFirstName + " " + getString(R.string.text_student_status_description_pending));

            // Sets student profile pic border to the offline color
            int studentOfflineColor = getResources().getColor(R.color.colorStudentOffline);
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setBorder(studentOfflineColor, 20.0f);
            roundingParams.setRoundAsCircle(true);
            studentProfilePicture.getHierarchy().setRoundingParams(roundingParams);

            // Student is not in class, so shows the "resend invite" button and hides the error triangle image and the question button
            resendInviteConstraintLayout.setVisibility(View.VISIBLE);
            errorTriangleImage.setVisibility(View.INVISIBLE);
            questionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes into the argument bundle so a later onStart shows this status instead of the original
     * one. Arguments must be set, and the view must exist, because the screen is redrawn at once.
     */
    public void updateStudentStatus(Integer studentStatus, String dateOfLastPingFromStudentAsString)
    {
        Bundle bundle = getArguments();
        bundle.putInt("studentStatus", studentStatus);
        bundle.putString("lastSeen", dateOfLastPingFromStudentAsString);
        setUpStatusScreen();
    }

    public String getStudentId()
    {
        return studentId;
    }

    public interface StudentStatusFragmentListener
    {
        void onResendInviteClickListener(String studentId);
        void onRemoveStudentFromClassClickListener(String studentId);
    }
}
