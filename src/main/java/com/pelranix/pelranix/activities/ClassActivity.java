/*
 * Shows one classroom's roster, or creates a classroom when no "class" extra arrives. With a
 * class, it loads the students over WebClient into classroomStudents, sorts them and shows them
 * through a recycler adapter that each search rebuilds over either the full list or the filtered
 * studentsToShow. Without one, a naming fragment collects a name and a create request fills
 * currentClass from the server reply. While resumed, a self-rescheduling runnable polls cached
 * student ids every four seconds and reloads the roster when they differ from the local ids. Edit
 * mode adds delete checkboxes, and select or back hands currentClass back to the caller in the
 * result intent.
 */
package com.pelranix.pelranix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.adapters.MyClassStudentRecyclerViewAdapter;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.fragments.NameClassCustomCalcFragment;
import com.pelranix.pelranix.fragments.SearchBarFragment;
import com.pelranix.pelranix.models.Class;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class activity will keep track of all those students who has joined in a classroom.
 * It has connectivity with the server.
 */
public class ClassActivity extends PelraNixBaseActivity implements
        SearchBarFragment.SearchBarFragmentListener,
        NameClassCustomCalcFragment.NameClassCustomCalcFragmentListener {

    //region(Variables)
    private SharedPreferences settings;
    private SearchBarFragment searchBarFragment;
    private TextView textViewClassName, textViewRosterCode, textViewSelectDeselectAll,
            textViewClassInstructionsTitle, textViewClassInstructions, textViewEdit,
            textViewStudentsQuantity, textViewSelectClass;
    private MyClassStudentRecyclerViewAdapter adapter;
    private RelativeLayout relativeLayoutClassInstructions;
    private ConstraintLayout backButtonLinearLayout;
    private ImageButton trashcanButton;
    private RecyclerView recyclerViewStudents;
    /**
     * classroomStudents is the full sorted roster that the adapter usually wraps; studentsToShow
     * holds only the current search matches and is refilled on every search.
     */
    private ArrayList<User> classroomStudents, studentsToShow;
    /**
     * Stays null until the first search, and is kept so parseGetStudentsResponse can filter a
     * reloaded roster with the same pattern.
     */
    private Pattern searchPattern;
    /**
     * Null means no class exists yet, so onCreate takes the create path; once set, this object
     * goes back to the caller in the result intent.
     */
    private Class currentClass = null;
    private Context context;
    /**
     * Set only by showProgressBar and cleared by removeProgressBar; while true, dispatchTouchEvent
     * drops every touch.
     */
    private Boolean disableAllTouches = false;
    /**
     * Bound to the looper of the thread that builds the activity; onResume starts the polling
     * runnable on it and onPause removes it.
     */
    private Handler handler = new Handler();
    //for fragment container view
    private NameClassCustomCalcFragment nameClassCustomCalcFragment;

    //for connection status (with the server)
    private String connectionStatus = "CONNECTION_STATUS_CONNECTED";
    //endregion

    int topPadding = 0;

    //region(Overrides)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(this);
        setContentView(R.layout.activity_class);

        // The content is laid out behind a transparent status bar, so setTopPadding must run
        // before createNamingFragment reads topPadding.
        initializeConnectionSnackbar();

        //draw the content behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //find top padding
        setTopPadding();
        //make the status bar transparent
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));

        context = this;
        // Absent or null when the caller wants a new class created; the else branch below handles
        // that case.
        currentClass = (Class) getIntent().getSerializableExtra("class");

        settings = getSharedPreferences("PelraNix", Context.MODE_PRIVATE);

        textViewClassName = findViewById(R.id.textViewClassName);
        textViewStudentsQuantity = findViewById(R.id.textViewStudentsQuantity);
        textViewSelectDeselectAll = findViewById(R.id.textViewSelectDeselectAll);
        textViewEdit = findViewById(R.id.textViewOptions);
        textViewClassInstructionsTitle = findViewById(R.id.textViewClassInstructionsTitle);
        textViewClassInstructions = findViewById(R.id.textViewClassInstructions);
        textViewRosterCode = findViewById(R.id.textViewRosterCode);
        trashcanButton = findViewById(R.id.trashcanButton);
        backButtonLinearLayout = findViewById(R.id.backButtonLinearLayout);
        textViewSelectClass = findViewById(R.id.textViewSelectClass);

        //region(SearchBarFragment)
        searchBarFragment = (SearchBarFragment) getSupportFragmentManager().findFragmentById(R.id.searchBar_fragment);
        //endregion

        classroomStudents = new ArrayList<>();
        studentsToShow = new ArrayList<>();

        relativeLayoutClassInstructions = findViewById(R.id.relativeLayoutClassInstructions);
        recyclerViewStudents = findViewById(R.id.recyclerViewStudents);
        // The adapter wraps the same classroomStudents object, so later clear and add calls appear
        // after notifyDataSetChanged without replacing the adapter.
        adapter = new MyClassStudentRecyclerViewAdapter(classroomStudents, false);
        recyclerViewStudents.setAdapter(adapter);

        if (currentClass != null) {
            textViewClassName.setText(currentClass.getName());
            textViewRosterCode.setText(String.format(Locale.US, "%s %s", getString(R.string.roster_code), currentClass.getClassCode()));
            // The request is asynchronous, so the quantity label set next shows zero until
            // parseGetStudentsResponse updates it.
            getClassroomStudentsRequest();
            setStudentsQuantityLabel();
        }
        else {
            // With no class, the naming fragment covers the screen and its result goes to
            // namingFinished or createCancelled.
            createNamingFragment();
        }

        // The list is still empty here, so this shows the class instructions in place of the
        // recycler view.
        shouldShowRecyclerView();
    }

    /**
     * Pads the top panel by the larger of the status bar height and the height of a top display
     * cutout, so the panel clears both while drawn full screen.
     */
    private void setTopPadding() {

        int statusBarHeight = 0;
        int cutoutHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = getWindow().getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null) {
                // The bottom of the top bounding rect is the cutout's height measured from the
                // screen top; cutouts are read only from API 29.
                cutoutHeight = cutout.getBoundingRectTop().bottom;
            }
        }
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        }

        // For example, a 63 px status bar with a cutout reaching 80 px gives topPadding 80; with
        // no cutout it stays 63.
        topPadding = Math.max(statusBarHeight, cutoutHeight);
        findViewById(R.id.topPanelConstraintLayout).setPadding(0, topPadding, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilityFunctions.getInstance().changeScreenBrightness(this, false);

        // Runs the first poll at once; the runnable then reschedules itself every 4000 ms.
        handler.post(checkForJoinedStudents);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callback ends the polling chain; a request already sent may still
        // complete.
        handler.removeCallbacks(checkForJoinedStudents);
    }

    @Override
    public void updateSearchResult(Pattern pattern) {
        // The search runs before the pattern is stored, so searchPattern always holds the last
        // applied filter.
        searchByName(pattern);
        searchPattern = pattern;
    }

    // swallow all touches while a blocking request is running
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (disableAllTouches)
            return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    @Subscribe
    public void onEvent(InternetConnectionEvent event) {
        super.onEvent(event);
        // On losing connection the spinner is hidden only on the connected-to-disconnected
        // transition, so repeated disconnect events do nothing more.
        if (!event.isConnected())  {
            if (connectionStatus.equals("CONNECTION_STATUS_CONNECTED")) {
                hideProgressSpinner();
            }
            connectionStatus = "CONNECTION_STATUS_DISCONNECTED";
        }
        else {
            // On reconnecting after a disconnect, the roster reloads unless a request spinner is
            // already up or no class exists yet.
            if (connectionStatus.equals("CONNECTION_STATUS_DISCONNECTED") && !isProgressSpinnerVisible() && currentClass != null) {
                getClassroomStudentsRequest();
            }
            connectionStatus = "CONNECTION_STATUS_CONNECTED";
        }
    }

    //endregion

    //region(Utilities)

    /**
     * Decides whether to show or hide the Recycler view and the Class Instructions
     * based on whether the adapter has any items.
     */
    private void shouldShowRecyclerView() {
        // The empty state is chosen from the adapter, which wraps either the full roster or the
        // search matches.
        if (adapter.getItemCount() == 0) {
            relativeLayoutClassInstructions.setVisibility(View.VISIBLE);
            recyclerViewStudents.setVisibility(View.GONE);
            // An active search with no matches shows the not-found text; an empty class shows the
            // joining instructions.
            if (searchBarFragment.isSearchBarActive() && studentsToShow.size() == 0) {
                textViewClassInstructionsTitle.setText(R.string.text_search_not_found);
                textViewClassInstructions.setText(R.string.search_students_not_found_instructions);
            }
            else {
                textViewClassInstructionsTitle.setText(R.string.class_instructions_title);
                textViewClassInstructions.setText(R.string.class_instructions_message);
            }
        }
        else {
            relativeLayoutClassInstructions.setVisibility(View.GONE);
            recyclerViewStudents.setVisibility(View.VISIBLE);
        }
    }

    private void setStudentsQuantityLabel() {
        // currentClass must be set here; the count is written back into it so the caller receives
        // it in the result intent.
        int quantity = classroomStudents.size();
        textViewStudentsQuantity.setText(getResources().getQuantityString(R.plurals.classrooms_teacher_students_quantity_plurals, quantity, quantity));
        currentClass.setStudentCount(quantity);
    }

    /**
     * Uses RegEx to search for the names which match the search pattern.
     *
     * @param pattern - pattern formed from the search bar
     */
    private void searchByName(Pattern pattern) {
        studentsToShow.clear();
        //look for students whose first name matches the pattern
        for (User student : classroomStudents) {
            // matches() needs the whole first name to fit the pattern; partial matching depends on
            // how the search bar builds it.
            Matcher matcher = pattern.matcher(student.getFirstName());
            if (matcher.matches()) {
                studentsToShow.add(student);
            }
        }

        //if searched result is equal to original, use classroomStudents directly
        if (studentsToShow.size() == classroomStudents.size()) {
            adapter = new MyClassStudentRecyclerViewAdapter(classroomStudents, false);
            recyclerViewStudents.setAdapter(adapter);
            // A new adapter starts without edit-mode flags, so when the select-all control is
            // visible the delete checkboxes are turned back on.
            if (textViewSelectDeselectAll.getVisibility() == View.VISIBLE) {
                adapter.setShowDeleteButton(true);
                adapter.setShowInviteButton(false);
            }
            shouldShowRecyclerView();
        }
        else {
            adapter = new MyClassStudentRecyclerViewAdapter(studentsToShow, false);
            recyclerViewStudents.setAdapter(adapter);
            if (textViewSelectDeselectAll.getVisibility() == View.VISIBLE) {
                adapter.setShowDeleteButton(true);
                adapter.setShowInviteButton(false);
            }
            shouldShowRecyclerView();
        }
    }
    //endregion

    //region(OnClickListeners)

    /**
     * Triggered when select class is clicked.
     *
     * @param view - represents the clicked button
     */
    public void onClickSelect(View view) {
        CCLogger.log_d("Select class selected");

        // check network connectivity
        if (!UtilityFunctions.getInstance().shouldContinue(this))
            return;

        // An empty class cannot be chosen; only a toast is shown and the screen stays open.
        if (classroomStudents.isEmpty()) {
            // if empty class is selected, only warn the user
            Toast.makeText(ClassActivity.this, R.string.select_empty_class_warning, Toast.LENGTH_SHORT).show();
        }
        else {
            // send the selected class back
            Intent data = new Intent();
            // RESULT_OK with the class tells the caller that a class was chosen; onBackPressed
            // sends RESULT_CANCELED.
            data.putExtra("class", currentClass);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void createNamingFragment() {
        // Hiding back and select keeps the user from leaving or choosing while the naming fragment
        // is open.
        backButtonLinearLayout.setVisibility(View.INVISIBLE);
        textViewSelectClass.setVisibility(View.INVISIBLE);
        findViewById(R.id.namingFragmentFrame).setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        nameClassCustomCalcFragment = new NameClassCustomCalcFragment();
        // The fragment gets the same top inset as the panel, so topPadding must already be
        // computed.
        nameClassCustomCalcFragment.topPadding = topPadding;
        // When renaming, the current name fills the field; when creating, the fragment gets no
        // name.
        if (currentClass != null)
            nameClassCustomCalcFragment.name = textViewClassName.getText().toString();
        transaction.replace(R.id.namingFragmentFrame, nameClassCustomCalcFragment);
        transaction.commit();
    }

    private void closeNamingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is detached and the field nulled, so this runs once per
        // createNamingFragment; a second call would detach null.
        transaction.detach(nameClassCustomCalcFragment);
        transaction.commit();
        nameClassCustomCalcFragment = null;

        backButtonLinearLayout.setVisibility(View.VISIBLE);
        textViewSelectClass.setVisibility(View.VISIBLE);
        findViewById(R.id.namingFragmentFrame).setVisibility(View.GONE);
    }

    @Override
    public void namingFinished(String name) {
        closeNamingFragment();
        textViewClassName.setText(name);
        if (currentClass != null) {
            // A rename request is sent only when the name changed; the label was already updated
            // either way.
            if (!name.equals(currentClass.getName())) {
                sendRenameClassroomRequest();
            }
        }
        else {
            // With no class yet, the entered name becomes a create request.
            sendCreateClassPostRequest();
        }
    }

    @Override
    public void createCancelled(Boolean close) {
        closeNamingFragment();
        // A true close asks to leave the screen, as when creation is cancelled and no class
        // exists.
        if (close)
            onBackPressed();
    }

    private void sendRenameClassroomRequest() {
        //backup class name for error case
        String tempName = currentClass.getName();

        String userAccessToken = settings.getString("userAccessToken", null);
        // Without a token nothing is sent and currentClass keeps its old name.
        if (userAccessToken == null) {
            return;
        }
        //update class name
        currentClass.setName(textViewClassName.getText().toString().trim().replaceAll(" +", " "));
        RequestParams requestParams = UtilityFunctions.getInstance().prepareRenameClassroomRequest(currentClass);
        String requestURL = "Classes/rename?access_token=" + userAccessToken;

        // showProgressBar also blocks touches until onFinish calls removeProgressBar.
        showProgressBar();
        WebClient.getInstance().postRequest(this, requestURL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Rename classroom request success. Response is", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Rename classroom request failed. Response is", errorResponse);
                // Restores the model name as well as the label, since the model was changed before
                // the request.
                currentClass.setName(tempName);
                textViewClassName.setText(tempName); //revert to original name
                showErrorDialog(errorResponse, throwable);
            }
            @Override
            public void onFinish() {
                removeProgressBar();
            }
        });
    }

    private void sendCreateClassPostRequest() {
        // The name is read from the label that namingFinished just set.
        RequestParams requestParams = UtilityFunctions.getInstance().prepareCreateClassRequest(textViewClassName.getText().toString());
        String userAccessToken = settings.getString("userAccessToken", null);
        if (userAccessToken != null) {
            showProgressBar();
            WebClient.getInstance().postRequest(this, "Classes?access_token=" + userAccessToken, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Create classroom request success. Response is", response);
                    if (response != null)
                        parsePostRequestResponse(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Create classroom request failed. Response is", errorResponse);
                    showErrorDialog(errorResponse, throwable);
                    // Reopening the naming fragment after the error dialog lets the user try the
                    // create again.
                    createNamingFragment();
                }
                @Override
                public void onFinish() {
                    removeProgressBar();
                }
            });
        }
        else {
            CCLogger.log_d("Empty access token");
            // Without a token no request is sent and the user only sees a generic error dialog.
            new OneButtonDialog((Activity)context)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_message_unexpected).show();
        }
    }

    /**
     * Parses the response of post request to create a class.
     * Also sets the current class.
     *
     * @param response
     */
    private void parsePostRequestResponse(JSONObject response) {
        try {
            // Expects the new class under data.class; any missing key throws JSONException, which
            // leaves currentClass unchanged.
            JSONObject responseJSON = response.getJSONObject("data").getJSONObject("class");
            String className = responseJSON.getString("name");
            String teacherId = responseJSON.getString("teacherId");
            String rosterCode = responseJSON.getString("classCode");
            String rosterCodeExpiryTime = responseJSON.getString("classCodeExpiry");
            boolean isTestConducting = responseJSON.getBoolean("isTestConducting");
            String classId = responseJSON.getString("id");
            Class newClass = new Class(classId, className);
            newClass.setTeacherId(teacherId);
            newClass.setClassCode(rosterCode);
            // The expiry string is turned into a date by UtilityFunctions.dateFromString.
            newClass.setClassCodeExpiryTime(UtilityFunctions.getInstance().dateFromString(rosterCodeExpiryTime));
            newClass.setTestConducting(isTestConducting);

            // From here on currentClass is set, so polling and reloads cover the new class; the
            // roster stays empty until a reload.
            currentClass = newClass;
            textViewClassName.setText(newClass.getName());
            textViewRosterCode.setText(String.format(Locale.US, "%s %s", getString(R.string.roster_code), currentClass.getClassCode()));
        } catch (JSONException e) {
            // A malformed reply only logs and shows the generic error dialog.
            CCLogger.log_e("Could not retrieve value from JSON Object" + e.fillInStackTrace());
            (new OneButtonDialog((Activity)context)).setTitle(R.string.error).setMessage(R.string.error_message_unexpected).show();
        }
    }

    public void onClickSelectDeselectAll(View view) {
        // The mode is taken from the button text: "select all" marks every student, otherwise all
        // marks are cleared and the text flips back.
        if (textViewSelectDeselectAll.getText().equals(getResources().getString(R.string.button_select_all))) {
            // Marks go on classroomStudents, so students hidden by a search are marked too.
            for (int i = 0; i < classroomStudents.size(); i++)
                classroomStudents.get(i).isSelectedForDeletion = true;
            textViewSelectDeselectAll.setText(R.string.button_deselect_all);
        }
        else {
            for (int i = 0; i < classroomStudents.size(); i++)
                classroomStudents.get(i).isSelectedForDeletion = false;
            textViewSelectDeselectAll.setText(R.string.button_select_all);
        }
        adapter.notifyDataSetChanged();
    }

    private void showErrorDialog(JSONObject errorResponse, Throwable throwable) {
        // The generic message is the default, used when the error body is missing or has no
        // "message" key.
        String errorMessage = getResources().getString(R.string.error_message_unexpected);
        if (errorResponse != null) {
            try {
                errorMessage = errorResponse.get("message").toString();
            } catch (JSONException e1) {
                errorMessage = getResources().getString(R.string.error_message_unexpected);
            }
        }

        String throwableStringMessage = Validator.parseThrowable(throwable, null, this);
        String finalErrorMessage;
        // A non-empty message from the throwable wins over the server message.
        if (!throwableStringMessage.isEmpty()) {
            finalErrorMessage = throwableStringMessage;
        }
        else {
            finalErrorMessage = errorMessage;
        }
        new OneButtonDialog((Activity)context).setTitle(R.string.error).setMessage(finalErrorMessage).show();
    }

    public void onClickDelete(View view) {
        // check network connectivity
        if (!UtilityFunctions.getInstance().shouldContinue(this))
            return;

        // Collects every marked student from the full roster, including any hidden by the current
        // search.
        ArrayList<User> selectedStudents = new ArrayList<>();
        for (int i = 0; i < classroomStudents.size(); i++) {
            if (classroomStudents.get(i).isSelectedForDeletion)
                selectedStudents.add(classroomStudents.get(i));
        }
        // The array goes to deleteStudentRequest as is, with however many students were marked.
        deleteStudentRequest(selectedStudents.toArray(new User[selectedStudents.size()]));
    }

    public void onClickEdit(View view) {
        // check network connectivity
        if (!UtilityFunctions.getInstance().shouldContinue(this))
            return;

        if (classroomStudents.size() == 0) {
            Toast.makeText(ClassActivity.this, R.string.empty_class_warning, Toast.LENGTH_SHORT).show();
        }
        else {
            //for select/deselect all
            if (textViewSelectDeselectAll.getVisibility() == View.GONE) {
                CCLogger.log_d("Selected edit student");
                textViewEdit.setText(R.string.button_done);
                textViewSelectDeselectAll.setVisibility(View.VISIBLE);
                recyclerViewStudents.setAdapter(adapter);
                trashcanButton.setVisibility(View.VISIBLE);
                //When in edit mode,  no students should be selected.
                for (int i = 0; i < classroomStudents.size(); i++) {
                    classroomStudents.get(i).isSelectedForDeletion = false;
                }
                adapter.setShowDeleteButton(true);
                adapter.setShowInviteButton(false);
                adapter.notifyDataSetChanged();
            }
            else {
                // Leaving edit mode hides the checkboxes but keeps each student's
                // isSelectedForDeletion value.
                CCLogger.log_d("Selected done");
                textViewEdit.setText(R.string.button_edit_class);
                textViewSelectDeselectAll.setVisibility(View.GONE);
                trashcanButton.setVisibility(View.INVISIBLE);
                adapter.setShowDeleteButton(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back still returns currentClass, possibly renamed, newly created, or with a new count,
        // but under RESULT_CANCELED.
        Intent data = new Intent();
        data.putExtra("class", currentClass);
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }

    public void onClickName(View view) {
        // check network connectivity
        if (!UtilityFunctions.getInstance().shouldContinue(this))
            return;

        createNamingFragment();
    }

    private void getClassroomStudentsRequest() {
        String userAccessToken = settings.getString("userAccessToken", null);
        if (userAccessToken == null) {
            return;
        }
        // The query is a percent-encoded filter built around the current class id, followed by the
        // access token.
        String urlString = "ClassStudents" + "?filter=%7B%22where%22%20%3A%20%7B%22and%22%3A%20%5B%7B%22classId%22%20%3A%20%7B%22like%22%20%3A%20%22"+ currentClass.getId() + "%22" +
                "%7D" + "%7D%2C%20%7B" + "%22status%22%20%3A%202" + "%7D%5D%7D%7D" + "&access_token=" + userAccessToken;

        // This spinner variant does not block touches and appears only when the server is
        // reachable.
        showProgressBarClass();
        WebClient.getInstance().getRequest(this, urlString, null, new JsonHttpResponseHandler() {
            // The toast is built once with the handler and shown only when a success has a null
            // body.
            Toast unexpectedError = Toast.makeText(ClassActivity.this, R.string.error_message_unexpected, Toast.LENGTH_LONG);

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                CCLogger.logServerSuccess("Get classroom`s sutdent success. Response is", response);
                if (response != null)
                    parseGetStudentsResponse(response);
                else
                    unexpectedError.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                CCLogger.logServerFailure("Get classroom`s sutdent failure. Response is", errorResponse);
                String throwableMessage = Validator.parseThrowable(throwable, null, ClassActivity.this);
                if (throwableMessage.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, ClassActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Get classroom`s sutdent failure. Response is", errorResponse);
                String errorMessage = Validator.parseErrorResponse(errorResponse, null, ClassActivity.this);
                String throwableMessage = Validator.parseThrowable(throwable, null, ClassActivity.this);
                if (errorMessage.isEmpty() && throwableMessage.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, ClassActivity.this);
                }
            }

            @Override
            public void onFinish() {
                // Hiding the spinner in onFinish covers both success and failure.
                hideProgressSpinner();
            }
        });
    }

    /**
     * Parses the students from the server response (JSONArray) and puts them in the list.
     * @param response students array
     */
    private void parseGetStudentsResponse(JSONArray response) {
        // The roster is rebuilt from scratch, so students gone on the server disappear locally.
        classroomStudents.clear();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject studentObject = response.getJSONObject(i);
                String studentId = studentObject.getString("studentId");
                String name = studentObject.getString("studentName");
                String pictureUrl = studentObject.getString("studentPicture");
                String classroomStudentId = studentObject.getString("id");
                User newUser = new User(studentId, name);
                newUser.setPictureUrl(pictureUrl);
                newUser.setClassroomStudentId(classroomStudentId);
                classroomStudents.add(newUser);
            } catch (JSONException e) {
                CCLogger.log_e("Couldn't retrieve JSON value" + e.fillInStackTrace());
            }
        }
        // Sorting uses User's natural ordering, so the list order does not depend on the server
        // order.
        Collections.sort(classroomStudents);
        // A search in progress is run again, so the filtered rows are the reloaded students.
        if (searchPattern != null) {
            searchByName(searchPattern);
        }
        adapter.notifyDataSetChanged();

        shouldShowRecyclerView();

        // Runs last so the count, which is also stored in currentClass, matches the reloaded
        // roster.
        setStudentsQuantityLabel();
    }

    public void deleteStudentRequest(final User[] students) {
        String userAccessToken = settings.getString("userAccessToken", null);
        if (userAccessToken == null) {
            return;
        }

        // The spinner appears before the ids are gathered, and onFinish hides it on success or
        // failure.
        showProgressBarClass();

        String urlString = "ClassStudents/deleteSelected?access_token=" + userAccessToken;
        // The server deletes by classroom-student link id, not by student id.
        String[] uniqueIds = new String[students.length];
        for (int i = 0; i < students.length; i++) {
            uniqueIds[i] = students[i].getClassroomStudentId();
        }

        RequestParams requestParams = UtilityFunctions.getInstance().prepareDeleteSelectedStudent(currentClass, uniqueIds);
        WebClient.getInstance().postRequest(this, urlString, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Student delete request success. Response is", response);
                // Each deleted student is removed from both the full and the filtered list by User
                // equality.
                for (User user : students) {
                    classroomStudents.remove(user);
                    studentsToShow.remove(user);

                    adapter.notifyDataSetChanged();
                    // Once the roster is empty, edit mode is left, since nothing remains to
                    // delete.
                    if (classroomStudents.isEmpty()) {
                        resetUI();
                    }
                    shouldShowRecyclerView();
                    setStudentsQuantityLabel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Student delete request failure. Response is", errorResponse);
                String errorMessage = Validator.parseErrorResponse(errorResponse, null, ClassActivity.this);
                String throwableMessage = Validator.parseThrowable(throwable, null, ClassActivity.this);
                if (errorMessage.isEmpty() && throwableMessage.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, ClassActivity.this);
                }
            }

            @Override
            public void onFinish() {
                hideProgressSpinner();
            }
        });
    }

    // polls the server for the cached student ids and reloads the list when they differ
    private Runnable checkForJoinedStudents = new Runnable() {
        @Override
        public void run() {
            // With no class yet, no request is sent but the poll is still rescheduled.
            if (currentClass != null) {
                ArrayList<String> classIds = new ArrayList<>();
                classIds.add(currentClass.getId());
                RequestParams requestParams = WebClient.getInstance().prepareGetCachedClassStudentsIdsRequest(classIds);
                WebClient.getInstance().sendGetCachedClassStudentIds(context, requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Expects data.classes keyed by class id; a missing key throws and is
                            // only logged.
                            JSONObject data = response.getJSONObject("data");
                            JSONObject classesObject = data.getJSONObject("classes");
                            String classId = currentClass.getId();
                            // When the reply has no entry for this class, nothing is compared and
                            // no reload happens.
                            if (classesObject.has(classId)) {
                                try {
                                    JSONObject classObject = classesObject.getJSONObject(classId);
                                    JSONArray classStudentsIdsArray = classObject.getJSONArray("classStudentsIds");

                                    // Counts server ids that match a local classroom-student id;
                                    // for example, server [a,b,c] and local [a,b] give 2, which
                                    // differs from 3, so the roster reloads.
                                    int contained = 0;
                                    for (int i = 0; i < classStudentsIdsArray.length(); i++) {
                                        for (int j = 0; j < classroomStudents.size(); j++) {
                                            if (classStudentsIdsArray.get(i).equals(classroomStudents.get(j).getClassroomStudentId())) {
                                                contained++;
                                                break;
                                            }
                                        }
                                    }

                                    // compare after done with all
                                    if (classStudentsIdsArray.length() != contained || classroomStudents.size() != contained) {
                                        // The reload is posted to the main looper, so it runs on
                                        // the UI thread whatever thread delivers this callback.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                getClassroomStudentsRequest();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    CCLogger.log_e(e, "Couldn't get data from JSONObject");
                                }
                            }

                        } catch (JSONException e) {
                            CCLogger.log_e(e, "Couldn't get data from JSONObject");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        CCLogger.logServerFailure("Get cached ClassStudents IDs request failure. Response is", errorResponse);
                        Validator.parseErrorResponse(errorResponse, null, context);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
            // Rescheduling here, outside the request callbacks, keeps the poll going every 4000 ms
            // even when a request fails.
            handler.postDelayed(checkForJoinedStudents, 4000);
        }
    };

    /**
     * Leaves edit mode without touching the adapter's invite setting or the students' selection
     * marks.
     */
    private void resetUI() {
        textViewEdit.setText(R.string.button_edit_class);
        textViewSelectDeselectAll.setVisibility(View.GONE);
        adapter.setShowDeleteButton(false);
        trashcanButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Non-blocking spinner for roster loads and deletes, shown only while the server is reachable.
     */
    public void showProgressBarClass() {
        if (UtilityFunctions.getInstance().isConnectedToServer(this)) {
            showProgressSpinner();
        }
    }

    /**
     * Blocking spinner for rename and create; every caller must end with removeProgressBar, or
     * touches stay disabled.
     */
    public void showProgressBar() {
        disableAllTouches = true;
        showProgressSpinner();
    }

    /**
     * Called from onFinish so touches come back after both success and failure.
     */
    public void removeProgressBar() {
        disableAllTouches = false;
        hideProgressSpinner();
    }
    //endregion

}
