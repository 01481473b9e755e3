/*
 * Runs the teacher's live roster screen for a test in progress, for the classroom whose id is
 * stored in shared preferences. On every resume it loads the class and its linked
 * calculator-control settings, then chains a request for the class's students, which it parses,
 * sorts and binds to a RecyclerView. Local broadcasts and EventBus events then change individual
 * rows (online, offline, left, disconnected, joined, tapped calculator) and refresh the active,
 * pending and left counters. A shared connection-state string, a 15-second error timer, a count-up
 * test timer and a 30-second refresh loop run on Handlers alongside the network calls. Ending the
 * test, reinviting and removing students go through WebClient POST requests.
 */
package com.pelranix.pelranix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.InternetConnectionErrorDialog;
import com.pelranix.pelranix.R;
import com.pelranix.pelranix.adapters.MyClassStudentRecyclerViewAdapter;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.events.StudentLeftTestEvent;
import com.pelranix.pelranix.fragments.OptionsDialogFragment;
import com.pelranix.pelranix.fragments.SearchBarFragment;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.PusherManager;
import com.pelranix.pelranix.utilities.SortByOfflineComparator;
import com.pelranix.pelranix.utilities.SortByOnlineComparator;
import com.pelranix.pelranix.utilities.StudentLeftTestPopUp;
import com.pelranix.pelranix.utilities.StudentStatus;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the search bar, the per-student status fragment, the
 * connection error dialog and the roster adapter, so every callback from those views lands back in
 * this activity and works on the same students list.
 */
public class TestRosterActivity extends PelraNixBaseActivity implements SearchBarFragment.SearchBarFragmentListener,
                                                                         StudentStatusFragment.StudentStatusFragmentListener,
                                                                         InternetConnectionErrorDialog.InternetConnectionErrorDialogListener,
                                                                         MyClassStudentRecyclerViewAdapter.ClassStudentRecyclerViewListener
{
    /**
     * Private preferences file shared with other screens; it holds the classroom id, access token,
     * user id, TEST_MODE and the calculator-control values this screen reads and writes.
     */
    private SharedPreferences settings;
    /**
     * A single editor reused by every write; changes are only persisted by the apply() calls that
     * follow them.
     */
    private SharedPreferences.Editor editor;
    private RecyclerView recyclerViewStudents;
    private MyClassStudentRecyclerViewAdapter adapter;
    /**
     * Start of the test used by the count-up timer; it holds whatever dateFromString(null) returns
     * until the classroom response provides the real start time.
     */
    private Date startDate;
    private TextView textViewTimer;
    private TextView textViewSortOnlineOffline;
    private TextView textViewClassCode;
    private TextView textViewTitleActionBar;
    /**
     * Created during activity construction on the main thread, so its runnables run on the UI
     * thread and may touch views.
     */
    Handler countUpTimerHandler = new Handler();
    private Context context;
    /**
     * Master roster list; the adapter holds this same list reference, so changing it and calling
     * notifyDataSetChanged redraws the rows.
     */
    private ArrayList<User> students;
    /**
     * Filtered subset built by searchByName; it is bound to the adapter only when a search leaves
     * out at least one student.
     */
    private ArrayList<User> studentsToShow;
    /**
     * Last search pattern, kept so a reload of the students can apply the same filter again.
     */
    private Pattern searchPattern;
    /**
     * The status panel currently shown for one student, or null before any was opened; status
     * updates and removals are sent to it.
     */
    private StudentStatusFragment studentStatusFragment;
    /**
     * Stays null until the first successful classroom response, and every receiver checks it
     * before matching a broadcast's classroom id.
     */
    private com.pelranix.pelranix.models.Class testClassroom = null;
    /**
     * Calculator control linked to this test, set from the classroom response or from the edit
     * screen result, and passed to the options dialog and the invitation request.
     */
    private CalcControl testCalcControl = null;
    private ConstraintLayout constraintConnectionError;
    /**
     * Holds one of two string values and is compared only to spot transitions, so repeated events
     * with the same state do nothing.
     */
    private String connectionStatus = "CONNECTION_STATUS_CONNECTED";
    private Handler connectionErrorTimerHandler = new Handler();
    private Handler timeAgoHandler = new Handler();
    
    /**
     * Prevents a second disconnected-student dialog from being stacked on one that is still open;
     * only that dialog's close button resets it.
     */
    private Boolean studentDisconnectedErrorDialogIsShown = false;
    
    @Override
    @Subscribe
    public void onEvent(InternetConnectionEvent event)
    {
        super.onEvent(event);
        
        if (event.isConnected())
        {
            if (connectionStatus.equals("CONNECTION_STATUS_DISCONNECTED")) {
                connectionErrorTimerHandler.removeCallbacks(connectionErrorRunnable);
                hideConnectionError();
                getClassroomData();
            }
            // Set after the checks above so the comparison still sees the previous state.
            connectionStatus = "CONNECTION_STATUS_CONNECTED";
        }
        else
        {
            if (connectionStatus.equals("CONNECTION_STATUS_CONNECTED")) {
                removeProgressBarLoadingDone();
                // Delay lets brief drops pass unnoticed; a second disconnect event in the meantime
                // does not schedule another runnable because the state is already DISCONNECTED.
                connectionErrorTimerHandler.postDelayed(connectionErrorRunnable, 15000);
            }
            connectionStatus = "CONNECTION_STATUS_DISCONNECTED";
        }
    }
    
    /**
     * Redraws the elapsed test time twice a second. It is started from onResume with no delay and
     * removed in onPause, so it runs only while the screen is in the foreground.
     */
    Runnable countUpTimerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            String time = UtilityFunctions.getInstance().timeSinceDate(startDate);
            // A start time later than now produces a negative difference containing a minus sign,
            // which is shown as zero instead.
            if (time.contains("-")) {time = "00:00";}
            textViewTimer.setText(time);
            // Re-posts itself, forming the loop that onPause stops.
            countUpTimerHandler.postDelayed(this, 500);
        }
    };
    
    /**
     * Runs once the connection has been down for 15 s. The banner is shown in every case; the
     * dialog with its "do not show" checkbox appears only while the showStudentErrorPrompt
     * preference is true, which onOKClicked turns off when the box is checked.
     */
    private Runnable connectionErrorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            boolean shouldShow = settings.getBoolean("showStudentErrorPrompt", true);
            CCLogger.log_e("---A: calling show connection error with: " + shouldShow);
            showConnectionError(shouldShow);
        }
    };
    
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(StudentLeftTestEvent event)
    {
        CCLogger.log_d("---A: Received student left test broadcast\n" + event.convertToString());
        // Called before the status change below, but the counters are computed after a 200 ms
        // delay, so the new status is already counted.
        updateActivePendingLeftCounters();
        if (event.getStudentId() != null)
        {
            // The test classroom might not have been loaded yet
            if (testClassroom == null || !testClassroom.getId().equals(event.getClassId()))
                return;
            
            // Locates the row by building a User from the id alone and relying on the list's
            // equals-based lookup; -1 means the student is not in this roster and the event is
            // ignored.
            int whichStudent = students.indexOf(new User(event.getStudentId()));
            
            if (whichStudent != -1)
            {
                if (event.isConnectionLost())
                {
                    students.get(whichStudent).setIsTakingTest(StudentStatus.DISCONNECTED);
                    checkIfAllowedToShowStudentConnectionError();
                }
                else
                {
                    students.get(whichStudent).setIsTakingTest(StudentStatus.LEFT);
                }
    
                students.get(whichStudent).setLastSeen(UtilityFunctions.getInstance().stringFromDate(new Date()));
                // Sorting moves rows, so the student's index is looked up again before updating
                // the status panel below.
                sortStudentsList();
                adapter.notifyDataSetChanged();
                recyclerViewStudents.scrollToPosition(0);
                
                boolean addedStudent = StudentLeftTestPopUp.getInstance().addStudent(event.getStudentName(),
                                                                                     event.isConnectionLost(),
                                                                                     event.getStudentId(),
                                                                                     event.getLogId());
                
                CCLogger.log_e("---L: CALLING SHOW FROM TEST ROASTER. AddedStudent is: " + addedStudent);
                CCLogger.log_file("---L: CALLING SHOW FROM TEST ROASTER. AddedStudent is: " + addedStudent, Log.DEBUG);
                if (addedStudent)
                {
                    CCLogger.log_e("---L: CALLING SHOW FROM TEST ROASTER. ACTUAL SHOW CALLED");
                    CCLogger.log_file("---L: CALLING SHOW FROM TEST ROASTER. ACTUAL SHOW CALLED", Log.DEBUG);
                    StudentLeftTestPopUp.getInstance().show(this);
                }
    
                // The index from before the sort is stale, which is why the lookup is repeated
                // here.
                updateStudentStatusFragment(students.indexOf(new User(event.getStudentId())));
            }
        }
    }
    
    /**
     * Pushes the student's current status and last-seen text into the open status panel, but only
     * when it is attached and showing the same student id. Callers pass an index they have just
     * confirmed with indexOf, since the list is read at that position. The status is sent as the
     * enum ordinal, the same form showInviteStudentDialog puts in the fragment arguments.
     */
    private void updateStudentStatusFragment(int studentPosition)
    {
        // Check if we have a student status fragment opened right now to display for this student
        if (studentStatusFragment != null && studentStatusFragment.isAdded())
        {
            if (studentStatusFragment.getStudentId().equals(students.get(studentPosition).getId()) ) {
                int studentStatus = students.get(studentPosition).getIsTakingTest().ordinal();
                String studentLastSeen = students.get(studentPosition).getLastSeen();
                studentStatusFragment.updateStudentStatus(studentStatus, studentLastSeen);
            }
        }
    }
    
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        // A status fragment restored after recreation is the one updates and removals go to.
        if (fragment instanceof StudentStatusFragment)
        {
            studentStatusFragment = (StudentStatusFragment) fragment;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_roster_activity);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarRed));
        context = this;
        settings = this.getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putInt("TEST_MODE", 2).apply();
        
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        
        initializeConnectionSnackbar();
        shouldShowConnectionSnackbar = false; // The connection error banner is used instead of the snackbar
    
        // Placeholder start time so the timer has a date before the classroom response arrives.
        startDate = UtilityFunctions.getInstance().dateFromString(null);
        textViewTimer = findViewById(R.id.textViewTimer);
        textViewSortOnlineOffline = findViewById(R.id.textViewSortOnlineOffline);
        textViewClassCode = findViewById(R.id.textViewClassCode);
        textViewTitleActionBar = findViewById(R.id.textViewClassName);
        recyclerViewStudents = findViewById(R.id.recyclerViewStudents);
        constraintConnectionError = findViewById(R.id.constraintLayoutConnectionError);
        
        // Title stays blank until the classroom name is loaded.
        textViewTitleActionBar.setText("");
        
        students = new ArrayList<>();
        studentsToShow = new ArrayList<>();
        // Bound to the master list so receivers can change students and just notify the adapter.
        adapter = new MyClassStudentRecyclerViewAdapter(students, true);
        adapter.setClassStudentRecyclerViewListener(this);
        recyclerViewStudents.setAdapter(adapter);
    
        // Setting up the error triangle on click listener to let users see what this means.
        findViewById(R.id.imageViewErrorTriangle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showInternetConnectionErrorDialog(false);
            }
        });
        
        // Starts the 30-second refresh loop once; calling it again would start a second, parallel
        // loop.
        updateTimeAgoHandler();
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        unregisterBroadcastReceivers();
        registerBroadcastReceivers();
        countUpTimerHandler.postDelayed(countUpTimerRunnable, 0);
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);
        getClassroomData();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        StudentLeftTestPopUp.getInstance().hide(this);
        countUpTimerHandler.removeCallbacks(countUpTimerRunnable);
        
        // Receivers stay registered while the activity is paused, so roster updates keep arriving
        // in the background. They are removed when the activity finishes or is destroyed.
        if (this.isFinishing()) {
            unregisterBroadcastReceivers();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterBroadcastReceivers();
        // Passing null removes every callback and message on this handler, which ends the
        // self-reposting time-ago loop.
        timeAgoHandler.removeCallbacksAndMessages(null);
        connectionErrorTimerHandler.removeCallbacks(connectionErrorRunnable);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    
        if (requestCode == 2) {
            CCLogger.log_d("Returned from edit CalcControl");
            if (resultCode == Activity.RESULT_OK) {
                CalcControl calcControl = (CalcControl) data.getSerializableExtra("customCalc");
                
                if (calcControl != null) {
                    testCalcControl = calcControl;
                    RequestParams params = WebClient.getInstance().prepareChangeCustomCalcRequest(testClassroom.getId(),
                                                                                                  calcControl.getId());
                    WebClient.getInstance().sendChangeCustomCalcPostRequest(this, params);
    
                    editor.putString("calcControlFromTestName", testCalcControl.getName());
                    // The preferences API stores a Set, so the list is copied into a HashSet,
                    // which drops any duplicate function names.
                    Set<String> functions = new HashSet<>(testCalcControl.getDisabledFunctions());
                    editor.putStringSet("calcControlFromTestDisabledFunctions", functions);
                    editor.apply();
                }
            }
        }
    }
    
    @Override
    public void updateSearchResult(Pattern pattern)
    {
        searchByName(pattern);
        searchPattern = pattern;
    }
    
    /**
     * First step of the loading chain. It finishes the screen when no classroom id is stored,
     * otherwise it shows the blocking spinner and requests the classroom together with its
     * calculator-control set. On success it rebuilds testClassroom, stores its values in
     * preferences and calls getClassroomStudentsRequest, which clears the spinner when it
     * finishes. A JSON error or a failed request clears the spinner here instead.
     */
    public void getClassroomData()
    {
        String classRoomIdFromTest = settings.getString("classroomFromTestId", null);
        if (classRoomIdFromTest == null)
        {
            finish();
            return;
        }
        
        showProgressBarWhenLoading();
        WebClient.getInstance().sendGetClassroomAndCustomCalcDetailsRequest(this, classRoomIdFromTest, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CCLogger.logServerSuccess("Get Test Details request success. Response is", response);
            
                if (response != null)
                {
                    try
                    {
                        // Every getString/getBoolean below throws JSONException when its key is
                        // missing, so a response missing any required class field skips the rest
                        // and only clears the spinner; teacherName is optional and defaults to
                        // empty.
                        JSONObject data = response.getJSONObject("data");
                        JSONObject classJson = data.getJSONObject("class");
                        String classId = classJson.getString("id");
                        String name = classJson.getString("name");
                        String teacherId = classJson.getString("teacherId");
                        String teacherName = classJson.optString("teacherName", "");
                        String classCode = classJson.getString("classCode");
                        String startTime = classJson.getString("startTime");
                        String endTime = classJson.getString("endTime");
                        // The count-up timer reads this field on its next tick, so the displayed
                        // time jumps to the real elapsed time within 500 ms.
                        startDate = UtilityFunctions.getInstance().dateFromString(startTime);
    
                        // Re-stores the id returned by the server under the key this method reads.
                        editor.putString("classroomFromTestId", classId);
    
                        boolean isTestConducting = classJson.getBoolean("isTestConducting");
                        
                        // Example: isTestConducting true stores 2, false stores 0.
                        int testStatus = isTestConducting ? 2 : 0;
                        editor.putInt("TEST_MODE", testStatus);
                        testClassroom = new com.pelranix.pelranix.models.Class(classId, name);
                        testClassroom.setTeacherId(teacherId);
                        testClassroom.setTeacherName(teacherName);
                        testClassroom.setClassCode(classCode);
                        testClassroom.setTestStartTime(UtilityFunctions.getInstance().dateFromString(startTime));
                        testClassroom.setTestEndTime(UtilityFunctions.getInstance().dateFromString(endTime));
    
                        // The UI can be updated only on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                textViewClassCode.setText(String.format(Locale.US, "%s %s", getString(R.string.text_class_code), testClassroom.getClassCode()));
                                textViewTitleActionBar.setText(String.format(Locale.US, "%s", testClassroom.getName()));
                            }
                        });
    
                        // The test-set block is read only when the class links a test set and the
                        // response includes one with the same id; otherwise testCalcControl and
                        // its stored values stay as they were.
                        if (classJson.has("testSetId"))
                        {
                            String testSetClassLink = classJson.getString("testSetId");
        
                            CCLogger.log_d("Class details\n" + testClassroom.toString());
                            // get information about CalcControl assigned to Class for starting test
                            if (data.has("testSet"))
                            {
                                JSONObject testSet = data.getJSONObject("testSet");
                                String testSetId = testSet.getString("id");
                                if (testSetId.equals(testSetClassLink))
                                {
                                    // only use the testSet if its id matches the one linked to the class
                                    editor.putString("calcControlFromTestId", testSetId);
                                    String testSetName = testSet.getString("name");
                                    editor.putString("calcControlFromTestName", testSetName);
                                    String testSetTeacherId = testSet.getString("teacherId");
                                    
                                    // Optional array; when it is absent the previously stored
                                    // disabled-function set in preferences is left unchanged.
                                    JSONArray disabledFunctions = testSet.optJSONArray("disabledFunctions");
                                    
                                    testCalcControl = new CalcControl(testSetId, testSetName);
                                    testCalcControl.setTeacherId(testSetTeacherId);
                                    if (disabledFunctions != null)
                                    {
                                        ArrayList<String> list = UtilityFunctions.getInstance().jsonArrayToArrayList(disabledFunctions);
                                        Set<String> functions = new HashSet<>(list);
        
                                        testCalcControl.setDisabledFunctions(list);
                                        editor.putStringSet("calcControlFromTestDisabledFunctions", functions);
                                    }
                                }
                            }
                        }
    
                        // One apply writes every value put above in a single batch, including
                        // TEST_MODE and the classroom and calculator-control entries.
                        editor.apply();
    
                        // Called only after testClassroom has been assigned, because the students
                        // request builds its URL from testClassroom's id.
                        getClassroomStudentsRequest();
                    }
                    catch (JSONException e)
                    {
                        CCLogger.log_e("Could not get JSON Object or its values" + e.fillInStackTrace());
                        removeProgressBarLoadingDone();
                    }
                }
            }
        
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                removeProgressBarLoadingDone();
                CCLogger.logServerFailure("Get class request failed. Response is", errorResponse);
            
                // Show Error Label!
                String errorResponseString = Validator.parseErrorResponse(errorResponse, null, TestRosterActivity.this);
                String throwableString = Validator.parseThrowable(throwable, null, TestRosterActivity.this);
            
                // The generic message is shown only when neither the error body nor the throwable
                // yields any text.
                if (errorResponseString.isEmpty() && throwableString.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, TestRosterActivity.this);
                }
            }
        }, false);
    }
    
    public void onClickBack(View view)
    {
        this.finish();
    }
    
    /**
     * The sort mode has no separate field: the label's current text decides it. Example: with the
     * label showing the "sort online" string, a tap switches it to "sort offline", and
     * sortStudentsList then picks the offline comparator from that new text.
     */
    public void onClickSort(View view)
    {
        if (textViewSortOnlineOffline.getText().toString().equals(getString(R.string.action_sort_online)))
        {
            textViewSortOnlineOffline.setText(R.string.action_sort_offline);
            CCLogger.log_d("Changed to Sort by Offline");
        } else
            {
            textViewSortOnlineOffline.setText(R.string.action_sort_online);
            CCLogger.log_d("Changed to Sort by Online");
        }
        sortStudentsList();
        adapter.notifyDataSetChanged();
    }
    
    public void onClickOptions(View view)
    {
        // shouldContinue acts as a connectivity gate; when it fails, the banner and the checkbox
        // dialog are shown and no options dialog opens.
        if (!UtilityFunctions.getInstance().shouldContinue(this))
        {
            showConnectionError(true);
            return;
        }
        
        // The dialog receives the current classroom, calculator control and this activity; it is
        // shown through the framework fragment manager, not the support one used by the other
        // panels.
        OptionsDialogFragment optionsDialogFragment = new OptionsDialogFragment();
        optionsDialogFragment.setClassroom(testClassroom);
        optionsDialogFragment.setCalcControl(testCalcControl);
        optionsDialogFragment.setActivity(this);
        optionsDialogFragment.show(getFragmentManager(), "Test roster options dialog");
    }
    
    public void onClickInfo(View view)
    {
        // Static tip dialog with a title and message only.
        new OneButtonDialog(this)
                .setTitle(R.string.test_roster_tip_alert_dialog_title)
                .setMessage(R.string.test_roster_tip_alert_dialog_message)
                .show();
    }
    
    public void onClickEndTest(View view)
    {
        // Checked before opening the confirmation and again when it is confirmed, because the
        // connection can drop while the dialog is open.
        if (!UtilityFunctions.getInstance().shouldContinue(this))
        {
            showConnectionError(true);
            return;
        }
        
        final TwoButtonDialog endTestDialog = new TwoButtonDialog(this);
        endTestDialog.setTitle(R.string.end_test_alert_dialog_title)
                .setMessage(R.string.end_test_alert_dialog_message)
                .setLeftButtonText(R.string.end_test_alert_dialog_cancel_button)
                .setRightButtonText(R.string.end_test_alert_dialog_ok_button)
                .invertButtonColors()
                .setRightButtonOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!UtilityFunctions.getInstance().shouldContinue(context))
                        {
                            showConnectionError(true);
                            return;
                        }
    
                        // The request is started before the dialog is dismissed; its onFinish
                        // clears the spinner.
                        endTestRequest();
                        endTestDialog.dismiss();
                    }
                })
                .show();
    }
    
    /**
     * Second step of the loading chain, run after testClassroom is set. It returns without a
     * request when no access token is stored. The classroom id is inserted into an already
     * URL-encoded filter query, followed by the token. onFinish runs after success or failure and
     * removes the spinner started by getClassroomData.
     */
    private void getClassroomStudentsRequest()
    {
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken == null)
        {
            return;
        }
        String requestString = "ClassStudents?filter=%7B%22where%22%20%3A%20%7B%22and%22%3A%20%5B%7B%22classId%22%20%3A%20%7B%22like%22%20%3A%20%22"
                               + testClassroom.getId()
                               + "%22%7D%7D%2C%20%7B%22status%22%20%3A%202%7D%5D%7D%7D"
                               + "&access_token=" + accessToken;
    
        WebClient.getInstance().getRequest(this, requestString, null, new JsonHttpResponseHandler()
        {
            // Built once per request so the success branch can show it when the response array is
            // null.
            Toast unexpectedError = Toast.makeText(TestRosterActivity.this, R.string.error_message_unexpected, Toast.LENGTH_LONG);
        
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                CCLogger.logServerSuccess("Get classroom`s student request received. Response is", response);
            
                if (response != null)
                {
                    parseGetStudentsResponse(response);
                }
                else
                {
                    unexpectedError.show();
                }
            }
        
            // The library calls this overload when the error body is a JSON array and the next one
            // when it is an object; both show the generic message only when no other error text
            // was found.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
            {
                CCLogger.logServerSuccess("Get classroom`s student request failed. Response is", errorResponse);
                String throwableString = Validator.parseThrowable(throwable, null, TestRosterActivity.this);
            
                if (throwableString.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, TestRosterActivity.this);
                }
            }
        
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                CCLogger.logServerSuccess("Get classroom`s student request received. Response is", errorResponse);
            
                // Show Error Label!
                String errorResponseString = Validator.parseErrorResponse(errorResponse, null, TestRosterActivity.this);
                String throwableString = Validator.parseThrowable(throwable, null, TestRosterActivity.this);
            
                if (errorResponseString.isEmpty() && throwableString.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, TestRosterActivity.this);
                }
            }
        
            @Override
            public void onFinish()
            {
                removeProgressBarLoadingDone();
            }
        });
    }
    
    private void parseGetStudentsResponse(JSONArray response)
    {
        students.clear();
        for (int i = 0; i < response.length(); ++i)
        {
            try
            {
                JSONObject student = response.getJSONObject(i);
                String id = student.getString("studentId");
                String name = student.getString("studentName");
                String profilePicUrl = student.getString("studentPicture");
                String classStudentId = student.getString("id");
                boolean isOnline = student.optBoolean("isOnline", false);
                boolean gotDisconnected = student.optBoolean("gotDisconnected", false);
                // Example: an entry without takingTest becomes OFFLINE and, if lastOnline is
                // non-empty, shows that as its last-seen value.
                int takingTest = student.optInt("takingTest", 1);
                String lastOnline = student.optString("lastOnline");
                String lastTappedCalc = student.optString("lastTappedCalc");
                String leftTestAt = student.optString("leftTestAt");
                
                User studentObject = new User(id, name);
                studentObject.setPictureUrl(profilePicUrl);
                studentObject.setClassroomStudentId(classStudentId);
                studentObject.setOnline(isOnline);
                studentObject.setLastSeen(getString(R.string.last_seen_no_record));
                // Sets the separate status value, independent of the isTakingTest switch below.
                if (gotDisconnected)
                {
                    studentObject.setStatus(4);
                }
                
                // Values other than 1 to 4 match no case, so this method sets no isTakingTest
                // value for them.
                switch (takingTest)
                {
                    // 1 - OFFLINE
                    // 2 - ONLINE
                    // 3 - LEFT TEST
                    // 4 - DISCONNECTED
                    
                    case 1:
                    {
                        studentObject.setIsTakingTest(StudentStatus.OFFLINE);
                        if (!lastOnline.isEmpty())
                        {
                            studentObject.setLastSeen(lastOnline);
                        }
                        break;
                    }
                    case 2:
                    {
                        studentObject.setIsTakingTest(StudentStatus.ONLINE);
                        if (!lastTappedCalc.isEmpty())
                        {
                            studentObject.setLastSeen(lastTappedCalc);
                        }
                        break;
                    }
                    case 3:
                    {
                        studentObject.setIsTakingTest(StudentStatus.LEFT);
                        if (!leftTestAt.isEmpty())
                        {
                            studentObject.setLastSeen(leftTestAt);
                        }
                        break;
                    }
                    // Disconnected students use the same leftTestAt timestamp as those who left.
                    case 4:
                    {
                        studentObject.setIsTakingTest(StudentStatus.DISCONNECTED);
                        if (!leftTestAt.isEmpty())
                        {
                            studentObject.setLastSeen(leftTestAt);
                        }
                        break;
                    }
                }
                
                students.add(studentObject);
            } catch (JSONException e)
            {
                CCLogger.log_d("Couldn't retrieve JSON value" + e.fillInStackTrace());
            }
        }
    
        // Counters, sorting, filtering and the adapter refresh run once after the whole list is
        // rebuilt, not once per student.
        updateActivePendingLeftCounters();
        sortStudentsList();
        // A search in progress is run again, so the filtered rows are the reloaded students.
        if (searchPattern != null)
        {
            searchByName(searchPattern);
        }
        adapter.notifyDataSetChanged();
    
        // The real-time connection is told the teacher started the test only when a user id is
        // stored and PusherManager returns an instance.
        String userId = settings.getString("userId", null);
        if (userId != null)
        {
            PusherManager pusherManager = PusherManager.getInstance(this);
            if (pusherManager != null) {
                pusherManager.teacherStartedTest(this);
            }
        }
    }
    
    private void sendStudentInvitationPostRequest(final String studentId)
    {
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken == null)
        {
            return;
        }
        
        User teacher = new User(testClassroom.getTeacherId(), testClassroom.getTeacherName());
        RequestParams params = UtilityFunctions.getInstance()
                                               .prepareStudentInvitationRequest(testClassroom, teacher, testCalcControl, studentId);
        String requestString = "ClassStudents/sendInvite?access_token=" + accessToken;

        WebClient.getInstance().postRequest(this, requestString, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CCLogger.logServerSuccess("Student test invitation post request success. Response is", response);
                // Shown as soon as the request succeeds, before the count in the response is
                // checked.
                Toast.makeText(TestRosterActivity.this, R.string.invited_student, Toast.LENGTH_SHORT).show();
                
                try
                {
                    // A positive count sends a studentOfflineNotification broadcast, which this
                    // activity's studentBecameOffline receiver handles by resetting the row to
                    // OFFLINE with no last-seen record.
                    if (response.getInt("count") > 0)
                    {
                        // Mark the reinvited student as offline
                        Intent studentOfflineIntent = new Intent("studentOfflineNotification");
                        studentOfflineIntent.putExtra("studentIdFromBroadcast", studentId);
                        studentOfflineIntent.putExtra("classroomIdFromBroadcast", testClassroom.getId());
                        LocalBroadcastManager.getInstance(TestRosterActivity.this).sendBroadcast(studentOfflineIntent);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
    
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                CCLogger.logServerFailure("Student test invitation post request failure. Response is", errorResponse);
                String errorResponseString = Validator.parseErrorResponse(errorResponse, null, TestRosterActivity.this);
                String throwableString = Validator.parseThrowable(throwable, null, TestRosterActivity.this);
            
                if (errorResponseString.isEmpty() && throwableString.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, TestRosterActivity.this);
                }
            }
        });
    }
    
    private void endTestRequest()
    {
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken == null)
        {
            return;
        }
        String requestString = "Classes/endTest?access_token=" + accessToken;
        RequestParams params = UtilityFunctions.getInstance().prepareEndTestRequest(testClassroom);
        
        showProgressBarWhenLoading();
        WebClient.getInstance().postRequest(this, requestString, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CCLogger.logServerSuccess("End test post request success. Response is", response);
                handleEndTestSuccess();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                CCLogger.logServerFailure("End test post request failure. Response is", errorResponse);
                String errorResponseString = Validator.parseErrorResponse(errorResponse, null, TestRosterActivity.this);
                
                if (errorResponseString.equals("INVALID_REQUEST")) {
                    handleEndTestSuccess();
                }
                
                String throwableString = Validator.parseThrowable(throwable, null, TestRosterActivity.this);
    
                if (errorResponseString.isEmpty() && throwableString.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, TestRosterActivity.this);
                }
            }
    
            @Override
            public void onFinish()
            {
                removeProgressBarLoadingDone();
            }
        });
    }
    
    private void removeStudentFromClass(final String studentId)
    {
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken == null)
        {
            return;
        }
        String requestString = "ClassStudents/deleteSelected?access_token=" + accessToken;
        String[] ids = {studentId};
        RequestParams params = UtilityFunctions.getInstance().prepareDeleteSelectedStudent(testClassroom, ids);
    
        showProgressBarWhenLoading();
        WebClient.getInstance().postRequest(this, requestString, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                CCLogger.logServerSuccess("Remove student post request success. Response is", response);
                
                // Reached only from the status panel's remove button, so studentStatusFragment has
                // been set by then.
                studentStatusFragment.dismissFragment();
                getClassroomData();
            }
        
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                CCLogger.logServerFailure("Remove student post request failure. Response is", errorResponse);
                removeProgressBarLoadingDone();
                String errorResponseString = Validator.parseErrorResponse(errorResponse, null, TestRosterActivity.this);
                
                // An INVALID_REQUEST error leads to the same end-of-test navigation as in
                // endTestRequest.
                if (errorResponseString.equals("INVALID_REQUEST")) {
                    handleEndTestSuccess();
                }
                
                String throwableString = Validator.parseThrowable(throwable, null, TestRosterActivity.this);
    
                if (errorResponseString.isEmpty() && throwableString.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, TestRosterActivity.this);
                }
            }
    
            @Override
            public void onFinish()
            {
                removeProgressBarLoadingDone();
            }
        });
    }
    
    private void handleEndTestSuccess()
    {
        editor.putInt("TEST_MODE", 0).apply();
        UtilityFunctions.getInstance().clearTeacherTestCache(TestRosterActivity.this);
        Intent intent = new Intent(this, TestHubActivity.class);
        intent.putExtra("testEnded", true);
        startActivityForResult(intent, 5);
        finish();
    }
    
    public void showInviteStudentDialog(User student)
    {
        if (!UtilityFunctions.getInstance().shouldContinue(this))
        {
            showConnectionError(true);
            return;
        }
        
        // set data for use when displaying Fragment
        Bundle args = new Bundle();
        args.putString("studentId", student.getId());
        args.putString("firstName", student.getFirstName());
        args.putString("lastSeen", student.getLastSeen());
        args.putString("accessToken", settings.getString("userAccessToken", null));
        args.putString("studentClassroomId", student.getClassroomStudentId());
    
        args.putInt("studentStatus", student.getIsTakingTest().ordinal());
        
        // Uri.parse is applied to the picture URL, so a student without a picture URL must not
        // reach this check.
        if (Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(student.getPictureUrl()))) {
            args.putString("profilePicUri", Uri.parse(student.getPictureUrl()).toString());
        }
        else
        {
            args.putString("profilePicUri", "NOT_SET");
        }
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        studentStatusFragment = new StudentStatusFragment(this);
        studentStatusFragment.setArguments(args);
        fragmentTransaction.add(R.id.fragmentContainerFrame, studentStatusFragment);
        fragmentTransaction.show(studentStatusFragment);
        fragmentTransaction.commit();
    }
    
    public void showInternetConnectionErrorDialog(boolean showCheckBox)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        InternetConnectionErrorDialog fragment = new InternetConnectionErrorDialog(this, showCheckBox);
        fragmentTransaction.add(R.id.fragmentContainerFrame, fragment);
        fragmentTransaction.show(fragment);
        // The 15 s connection-error timer may fire while the roster is stopped.
        fragmentTransaction.commitAllowingStateLoss();
    }
    
    /**
     * Looks the student up by id and reinvites each match; ids are expected to be unique, so
     * normally one request is sent.
     */
    @Override
    public void onResendInviteClickListener(String studentId)
    {
        for (User student : students)
        {
            if (student.getId().equals(studentId))
            {
                studentReinviteWasClicked(student);
            }
        }
    }
    
    @Override
    public void onRemoveStudentFromClassClickListener(String studentId)
    {
        for (User student : students)
        {
            if (student.getId().equals(studentId))
            {
                removeStudentFromClass(student.getClassroomStudentId());
            }
        }
    }
    
    @Override
    public void onOKClicked(InternetConnectionErrorDialog fragment, boolean doNotShowCheckBoxChecked)
    {
        editor.putBoolean("showStudentErrorPrompt", !doNotShowCheckBoxChecked).apply();
        fragment.dismissFragment();
    }
    
    /**
     * Overload for the dialog shown without a checkbox; nothing is stored.
     */
    @Override
    public void onOKClicked(InternetConnectionErrorDialog fragment)
    {
        fragment.dismissFragment();
    }
    
    @Override
    public void onContactClicked()
    {
        Intent emailIntent = UtilityFunctions.prepareIntentToSendSupportEmail();
        startActivity(Intent.createChooser(emailIntent, "Choose an email client"));
    }
    
    @Override
    public void studentWasClicked(User student)
    {
        showInviteStudentDialog(student);
    }
    
    @Override
    public void studentReinviteWasClicked(final User student)
    {
        if (students.contains(student))
        {
            // The list's own instance carries the flag, since the passed-in User may be a
            // different object that compares equal.
            User studentInTheList = students.get(students.indexOf(student));
            if (!studentInTheList.isInReinviteProcess)
            {
                sendStudentInvitationPostRequest(student.getId());
                studentInTheList.isInReinviteProcess = true;
                adapter.notifyDataSetChanged();
    
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        studentInTheList.isInReinviteProcess = false;
                        adapter.notifyDataSetChanged();
                    }
                }, 3000);
            }
        }
        else
        {
            sendStudentInvitationPostRequest(student.getId());
        }
        
        updateActivePendingLeftCounters();
    }
    
    private void updateActivePendingLeftCounters()
    {
        // The counters are refreshed after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int activeQuantity = 0;
                int pendingQuantity = 0;
                int leftQuantity = 0;
    
                for (int i = 0; i < students.size(); ++i) {
                    switch (students.get(i).getIsTakingTest())
                    {
                        case ONLINE:
                            ++activeQuantity;
                            break;
                            
                        case OFFLINE:
                            ++pendingQuantity;
                            break;
                        
                        case LEFT:
                        case DISCONNECTED:
                            ++leftQuantity;
                            break;
                    }
                }
                
                TextView textViewActiveQuantity = findViewById(R.id.textViewActiveQuantity);
                TextView textViewPendingQuantity = findViewById(R.id.textViewOfflineQuantity);
                TextView textViewLeftQuantity = findViewById(R.id.textViewLeftQuantity);
    
                textViewActiveQuantity.setText(String.valueOf(activeQuantity));
                textViewPendingQuantity.setText(String.valueOf(pendingQuantity));
                textViewLeftQuantity.setText(String.valueOf(leftQuantity));
            }
        }, 200);
    }
    
    /**
     * Handles "studentOnlineNotification": a student of this classroom becomes ONLINE with a
     * last-seen time of now, the list is re-sorted and the open panel updated. The broadcast's log
     * id is then marked read through PusherManager even when the student is not in the roster; a
     * missing id, read as the -1 default, is logged and nothing is marked.
     */
    private BroadcastReceiver studentBecameOnline = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            
            CCLogger.logIntentExtras("Received student became online broadcast", intent);
            String receivedStudentId = intent.getStringExtra("studentIdFromBroadcast");
            String receivedClassroomId = intent.getStringExtra("classroomIdFromBroadcast");
        
            updateActivePendingLeftCounters();
        
            // Drops broadcasts without a student id, those arriving before the classroom is loaded
            // and those for another classroom.
            if (receivedStudentId != null && testClassroom != null && testClassroom.getId().equals(receivedClassroomId))
            {
                int whichStudent = students.indexOf(new User(receivedStudentId));
        
                if (whichStudent != -1)
                {
                    students.get(whichStudent).setIsTakingTest(StudentStatus.ONLINE);
                    students.get(whichStudent).setLastSeen(UtilityFunctions.getInstance().stringFromDate(new Date()));
                    sortStudentsList();
                    adapter.notifyDataSetChanged();
                    updateStudentStatusFragment(students.indexOf(new User(receivedStudentId)));
                }
            }
    
            // Mark the log of this broadcast as read
            PusherManager pusherManager = PusherManager.getInstance(context);
            if (pusherManager != null)
            {
                int logId = intent.getIntExtra("logIdFromBroadcast", -1);
                if (logId == -1) {
                    CCLogger.log_e("Broadcast extra doesn't have a log id");
                    return;
                }
    
                ArrayList<Integer> readLogIds = new ArrayList<>();
                readLogIds.add(logId);
                pusherManager.setReadLogIds(TestRosterActivity.this, readLogIds);
            }
        }
       
    };
    
    /**
     * Handles "studentOfflineNotification": the student is reset to OFFLINE with the "no record"
     * last-seen text. Besides outside senders, this activity sends it itself after a successful
     * reinvite and for each student in resentMassInvite.
     */
    private BroadcastReceiver studentBecameOffline = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CCLogger.logIntentExtras("Received set student became offline broadcast", intent);
            String receivedStudentId = intent.getStringExtra("studentIdFromBroadcast");
            String receivedClassroomId = intent.getStringExtra("classroomIdFromBroadcast");
        
            updateActivePendingLeftCounters();
            
            if (receivedStudentId == null)
            {
                return;
            }
            
            if (testClassroom == null || !testClassroom.getId().equals(receivedClassroomId))
            return;
            
            int whichStudent = students.indexOf(new User(receivedStudentId));
    
            if (whichStudent != -1)
            {
                students.get(whichStudent).setIsTakingTest(StudentStatus.OFFLINE);
                students.get(whichStudent).setLastSeen(getString(R.string.last_seen_no_record));
                sortStudentsList();
                adapter.notifyDataSetChanged();
                updateStudentStatusFragment(students.indexOf(new User(receivedStudentId)));
            }
        }
    };
    
    /**
     * Handles "resentMassInviteBroadcast" for the loaded classroom by sending one offline
     * broadcast per LEFT or DISCONNECTED student. LocalBroadcastManager.sendBroadcast delivers
     * asynchronously on the main looper, so the loop finishes before studentBecameOffline changes
     * and re-sorts the list.
     */
    private BroadcastReceiver resentMassInvite = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CCLogger.logIntentExtras("Received mass invite resent broadcast", intent);
            // Return if the broadcast is not for the active classroom
            String receivedClassroomId = intent.getStringExtra("classroomIdFromBroadcast");
    
            if (testClassroom == null ||
                !testClassroom.getId().equals(receivedClassroomId))
            return;
            
            for (User student : students)
            {
                if (student.getIsTakingTest().equals(StudentStatus.LEFT) ||
                    student.getIsTakingTest().equals(StudentStatus.DISCONNECTED))
                {
                    Intent studentOfflineIntent = new Intent("studentOfflineNotification");
                    studentOfflineIntent.putExtra("studentIdFromBroadcast", student.getId());
                    studentOfflineIntent.putExtra("classroomIdFromBroadcast", receivedClassroomId);
                    LocalBroadcastManager.getInstance(TestRosterActivity.this).sendBroadcast(studentOfflineIntent);
                }
            }
        }
    };
    
    /**
     * Handles "studentJoinedClassNotification" by appending the serialized User carried in the
     * broadcast. The duplicate check runs before the classroom check, so a student already in the
     * roster is ignored whatever the classroom id.
     */
    private BroadcastReceiver studentJoinedClass = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CCLogger.logIntentExtras("Received student joined class broadcast", intent);
            
            User receivedStudent = (User) intent.getSerializableExtra("studentFromBroadcast");
            String receivedClassroomId = intent.getStringExtra("classroomIdFromBroadcast");
            
            updateActivePendingLeftCounters();
    
            // If we already have the current student then leave
            if (students.indexOf(receivedStudent) >= 0) {
                return;
            }
            
            if (testClassroom == null || receivedClassroomId == null ||
                !receivedClassroomId.equals(testClassroom.getId()))
            return;
            
            // Appended and then sorted into place, because the adapter reads the same list.
            students.add(receivedStudent);
            sortStudentsList();
            adapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Handles "studentTappedCalculatorNotification" by setting the student's last-seen time to now
     * without changing the status or re-sorting. The classroom filter rejects a broadcast only
     * when both its id and the loaded classroom are known and differ, so one without a classroom
     * id is still applied.
     */
    private BroadcastReceiver studentTappedCalculator = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CCLogger.logIntentExtras("Received student tapped calculator broadcast", intent);
            String receivedStudentId = intent.getStringExtra("studentIdFromBroadcast");
            String receivedClassroomId = intent.getStringExtra("classroomIdFromBroadcast");
            
            if (receivedClassroomId != null &&
                testClassroom != null &&
                !testClassroom.getId().equals(receivedClassroomId))
            return;
            
            if (receivedStudentId == null) {
                return;
            }
            
            int whichStudent = students.indexOf(new User(receivedStudentId));
            
            // indexOf only returns -1 or a valid index, so only the -1 case returns here.
            if (whichStudent == -1 || whichStudent >= students.size()) {
                return;
            }
            
            students.get(whichStudent).setLastSeen(UtilityFunctions.getInstance().stringFromDate(new Date()));
            adapter.notifyDataSetChanged();
            updateStudentStatusFragment(whichStudent);
        }
    };
    
    /**
     * Registers one receiver per local action; onResume unregisters them first so no receiver ends
     * up registered twice.
     */
    private void registerBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(studentBecameOnline, new IntentFilter("studentOnlineNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(studentBecameOffline, new IntentFilter("studentOfflineNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resentMassInvite, new IntentFilter("resentMassInviteBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(studentJoinedClass, new IntentFilter("studentJoinedClassNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(studentTappedCalculator, new IntentFilter("studentTappedCalculatorNotification"));
    }
    
    /**
     * Called from onResume, onPause when finishing and onDestroy, so it can run more than once on
     * the same receivers.
     */
    private void unregisterBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(studentBecameOnline);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(studentBecameOffline);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resentMassInvite);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(studentJoinedClass);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(studentTappedCalculator);
    }
    
    private void searchByName(Pattern pattern)
    {
        studentsToShow.clear();
        for (User student : students)
        {
            if (pattern.matcher(student.getFirstName()).matches())
            {
                studentsToShow.add(student);
            }
        }
        
        if (studentsToShow.size() == students.size())
        {
            adapter = new MyClassStudentRecyclerViewAdapter(students, true);
        }
        else
        {
            adapter = new MyClassStudentRecyclerViewAdapter(studentsToShow, true);
        }
        
        recyclerViewStudents.setAdapter(adapter);
        adapter.setClassStudentRecyclerViewListener(this);
    }
    
    private void sortStudentsList()
    {
        Collections.sort(students);
        if (textViewSortOnlineOffline.getText().toString().equals(getString(R.string.action_sort_online))) {
            Collections.sort(students, new SortByOnlineComparator());
        } else {
            Collections.sort(students, new SortByOfflineComparator());
        }
    }
    
    public void showProgressBarWhenLoading()
    {
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            showProgressSpinner();
    
            // Prevents screen touches while API call is running
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
    
    public void removeProgressBarLoadingDone()
    {
        hideProgressSpinner();
        
        // Remove screen touch restrictions.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    
    public void showConnectionError(boolean shouldShow)
    {
        CCLogger.log_e("---A: showConnectionError called 1");
        if (shouldShow)
        {
            CCLogger.log_e("---A: showConnectionError called 2");
            showInternetConnectionErrorDialog(true);
        }
        
        constraintConnectionError.setVisibility(View.VISIBLE);
        constraintConnectionError.animate().scaleY(1f).alpha(1f).setDuration(250);
    }
    
    public void hideConnectionError()
    {
        constraintConnectionError.animate().scaleY(0f).alpha(0f).setDuration(250);
        constraintConnectionError.setVisibility(View.GONE);
    }
    
    public void updateTimeAgoHandler()
    {
        timeAgoHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
                timeAgoHandler.postDelayed(this, 30000);
            }
        }, 30000);
    }
    
    private void checkIfAllowedToShowStudentConnectionError()
    {
        boolean shouldShowPrompt = settings.getBoolean("showStudentConnectionErrorPrompt", true);
        if (shouldShowPrompt) {
            showStudentDisconnectedError();
        }
    }
    
    private void doNotShowAgainCheck(Dialog dialog)
    {
        boolean checked = ((CheckBox) dialog.findViewById(R.id.doNotShowCheckBox)).isChecked();
        if (checked)
        {
            editor.putBoolean("showStudentConnectionErrorPrompt", false).apply();
        }
    }
    
    private void showStudentDisconnectedError()
    {
        if (studentDisconnectedErrorDialogIsShown) {
            return;
        }
        
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_student_connection_error_dialog);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    
        dialog.findViewById(R.id.contactPelraNixButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent emailIntent = UtilityFunctions.prepareIntentToSendSupportEmail();
                startActivity(Intent.createChooser(emailIntent, "Choose an email client"));
            }
        });
        
        dialog.findViewById(R.id.studentLostConnectionDialogButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                doNotShowAgainCheck(dialog);
                studentDisconnectedErrorDialogIsShown = false;
                dialog.dismiss();
            }
        });
    
        dialog.show();
        // Set after show() so that studentLeftTest events arriving while the dialog is open return
        // early instead of opening another one.
        studentDisconnectedErrorDialogIsShown = true;
    }
}
