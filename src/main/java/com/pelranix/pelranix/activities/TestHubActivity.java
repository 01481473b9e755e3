/*
 * Shows a teacher's classrooms and custom calculators on two swipeable pages, lets one of each be
 * selected, and then either starts a test session or, in choose mode, hands the chosen calculator
 * back to the calling screen. Server responses are parsed into the full classrooms and customCalcs
 * lists, which are then pushed into each page's adapter through filter; the search bar uses the
 * same filter call to show a narrowed view. While the screen is resumed, a runnable polls every 4
 * seconds for the ids in classIds and updates student counts in place. Starting a test posts the
 * start request; on success it marks the class's students offline, saves the chosen ids to shared
 * preferences and replaces this screen with the roster.
 */
package com.pelranix.pelranix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.adapters.NewUISectionsPagerAdapter;
import com.pelranix.pelranix.adapters.TestHubRecyclerViewAdapter;
import com.pelranix.pelranix.events.InternetConnectionEvent;
import com.pelranix.pelranix.fragments.NewUIStartTestViewPagerFragment;
import com.pelranix.pelranix.fragments.SearchBarFragment;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.models.Class;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.CustomViewPager;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;
import com.pelranix.pelranix.utilities.WebClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestHubActivity extends PelraNixBaseActivity implements SearchBarFragment.SearchBarFragmentListener {

    /**
     * Private "PelraNix" preferences; userId, userAccessToken and usersName are read from here
     * before each server call, and the chosen test ids are written back after a test starts.
     */
    private SharedPreferences settings;
    /**
     * Created once in onCreate and reused; its staged changes are written only by the apply call
     * in the start-test success handler.
     */
    private SharedPreferences.Editor editor;
    private Context context;
    private NewUISectionsPagerAdapter sectionsPagerAdapter;
    private TestHubRecyclerViewAdapter recyclerViewClassroomsAdapter;
    private TestHubRecyclerViewAdapter recyclerViewCustomCalcsAdapter;
    /**
     * Full, unfiltered classroom list, typed as Object because the shared adapter takes Object
     * lists; every element is cast to Class when read. The adapter may be showing a filtered
     * subset of it.
     */
    private ArrayList<Object> classrooms;
    /**
     * Full, unfiltered custom calculator list; elements are cast to CalcControl, and the adapter
     * may hold a filtered subset.
     */
    private ArrayList<Object> customCalcs;
    /**
     * Must be non-null before startTestRequest or setClassroomStudentsOfflineRequest runs;
     * onClickStartTest checks this before either can be reached.
     */
    private Class selectedClassroom;
    private CalcControl selectedCustomCalc;
    /**
     * Used as an index into the pager adapter's fragment list by searchByName and onClickAdd to
     * tell which page is showing.
     */
    private int currentPage = 0;     // which page of view pager the user is currently on
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, and the polling runnable runs there.
     */
    private Handler handler = new Handler();   // handler which handles the request to check if students are joined
    /**
     * Replaced with a new list by parseClassroomsGetRequestResponse, so polling follows the latest
     * server set; it stays empty until the first classrooms response arrives.
     */
    private ArrayList<String> classIds = new ArrayList<>();   // array list where the classroom ids are stored
    /**
     * Set only on a connected-to-disconnected transition, so a later reconnect reloads both lists
     * exactly once.
     */
    private boolean isConnectionLost = false;

    /**
     * Last pattern received from the search bar; it is reapplied whenever the page changes so the
     * newly shown page is narrowed too.
     */
    private Pattern searchPattern;

    /**
     * Pages are identified by comparing the pager's fragments against these two references with
     * equals, never by fixed index.
     */
    private NewUIStartTestViewPagerFragment classroomsFragment, customCalcsFragment;

    private CustomViewPager viewPagerStartTest;
    private TextView textViewSelectedClassroom;
    private TextView textViewSelectedCustomCalc;
    private LinearLayout selectedClassroomLinearLayout;
    private LinearLayout selectedCustomCalcLinearLayout;
    /**
     * Its label equalling R.string.choose is also how onBackPressed and onClickStartTest detect
     * choose mode.
     */
    private Button startTest_chooseCustomCalcButton;    // start test button or choose custom calc button depending on whether starting from classroom or customcalc activity
    private TextView textViewStartTestPageTitle;
    private TextView textViewAdd;

    /**
     * Takes only the two literal values assigned in onEvent; compared with equals to detect a
     * state change.
     */
    private String connectionStatus = "CONNECTION_STATUS_CONNECTED";

    @Override
    @Subscribe
    public void onEvent(InternetConnectionEvent event){
        super.onEvent(event);
        if(!event.isConnected()){
            // Only the first disconnected event after being connected redraws the pages and
            // records the loss; repeated disconnected events just keep the status.
            if(connectionStatus.equals("CONNECTION_STATUS_CONNECTED")){
                isConnectionLost = true;
                shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
            }
            connectionStatus = "CONNECTION_STATUS_DISCONNECTED";
        } else {
            // Reconnect reloads both lists only if a loss was recorded, so a connected event while
            // already connected sends nothing.
            if(isConnectionLost){
                isConnectionLost = false;
                sendClassroomsGetRequest();
                sendCustomCalcsGetRequest();
            }
            connectionStatus = "CONNECTION_STATUS_CONNECTED";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_hub);
        initializeConnectionSnackbar();

        // Stored so the anonymous request callbacks below can reach the activity context.
        context = this;

        // Lets the layout draw under a transparent status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorTransparent));

        settings = getSharedPreferences("PelraNix", Context.MODE_PRIVATE);
        editor = settings.edit();

        classrooms = new ArrayList<>();
        customCalcs = new ArrayList<>();

        textViewSelectedClassroom = findViewById(R.id.textViewSelectedClassroom);
        textViewSelectedCustomCalc = findViewById(R.id.textViewSelectedCustomCalc);
        textViewStartTestPageTitle = findViewById(R.id.textViewStartTestPageTitle);
        textViewAdd = findViewById(R.id.textViewAdd);
        selectedClassroomLinearLayout = findViewById(R.id.linearLayoutSelectedClassroom);
        selectedCustomCalcLinearLayout = findViewById(R.id.linearLayoutSelectedCustomCalc);
        startTest_chooseCustomCalcButton = findViewById(R.id.buttonStartTest);
        viewPagerStartTest = findViewById(R.id.viewPagerStartTest);
        Button removeCalcButton = findViewById(R.id.buttonRemoveCalc);

        // Both pages share one adapter class but get separate adapters over separate lists, so
        // filtering or selecting on one page never touches the other.
        sectionsPagerAdapter = new NewUISectionsPagerAdapter(getSupportFragmentManager());
        recyclerViewClassroomsAdapter = new TestHubRecyclerViewAdapter(this, classrooms);
        recyclerViewCustomCalcsAdapter = new TestHubRecyclerViewAdapter(this, customCalcs);
        classroomsFragment = new NewUIStartTestViewPagerFragment();
        classroomsFragment.setRecyclerViewAdapter(recyclerViewClassroomsAdapter);
        customCalcsFragment = new NewUIStartTestViewPagerFragment();
        customCalcsFragment.setRecyclerViewAdapter(recyclerViewCustomCalcsAdapter);
        sectionsPagerAdapter.addViewPagerFragments(classroomsFragment, customCalcsFragment);

        // Set after both fragments are registered, so the pager sees both pages from the start.
        viewPagerStartTest.setAdapter(sectionsPagerAdapter);

        // sets current page when view pager page is changed
        viewPagerStartTest.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                // Pages are told apart by fragment identity: the classrooms branch highlights the
                // classroom header, and the else branch highlights the custom calculator header.
                if (sectionsPagerAdapter.getViewPagerFragments().get(position).equals(classroomsFragment)) {
                    textViewStartTestPageTitle.setText(R.string.title_action_bar_start_test_activity_classrooms);
                    textViewAdd.setText(R.string.add_class);
                    selectedClassroomLinearLayout.setBackgroundResource(R.drawable.background_top_round_corners);
                    selectedCustomCalcLinearLayout.setBackgroundResource(R.drawable.background_top_round_corners_light);
                    textViewSelectedClassroom.setTextColor(getResources().getColor(R.color.colorPageIndicator));
                    textViewSelectedCustomCalc.setTextColor(getResources().getColor(R.color.colorChooseCustomCalc));

                    // Resets the adapter to the full list and redraws; the search reapplied below
                    // then narrows it again, so a page change never leaves the other page's stale
                    // filter showing.
                    recyclerViewClassroomsAdapter.filter(classrooms);
                    shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                } else{
                    textViewStartTestPageTitle.setText(R.string.title_action_bar_start_test_activity_custom_calcs);
                    textViewAdd.setText(R.string.add_customcalc);
                    selectedCustomCalcLinearLayout.setBackgroundResource(R.drawable.background_top_round_corners);
                    selectedClassroomLinearLayout.setBackgroundResource(R.drawable.background_top_round_corners_light);
                    textViewSelectedClassroom.setTextColor(getResources().getColor(R.color.colorChooseCustomCalc));
                    textViewSelectedCustomCalc.setTextColor(getResources().getColor(R.color.colorPageIndicator));

                    recyclerViewCustomCalcsAdapter.filter(customCalcs);
                    shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
                }

                // Null until the search bar first reports, so without a search both pages show
                // their full lists.
                if(searchPattern != null) {
                    searchByName(searchPattern);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // if open from custom calc activity, hide classroom stuff
        // if the test has ended, show message
        if (getIntent().getIntExtra("REQUEST_CODE", -1) == 2) {
            // Choose mode (REQUEST_CODE extra 2): hides the classroom header, jumps to the
            // calculator page without animation, locks swiping, relabels the button as choose,
            // shows the remove button and preselects the calculator passed in.
            selectedClassroomLinearLayout.setVisibility(View.GONE);
            viewPagerStartTest.setCurrentItem(sectionsPagerAdapter.getViewPagerFragments().indexOf(customCalcsFragment), false);
            viewPagerStartTest.setPagingEnabled(false);
            startTest_chooseCustomCalcButton.setText(getString(R.string.choose));
            removeCalcButton.setVisibility(View.VISIBLE);
            // If the extra is absent this is null and setSelectedCustomCalcOnToolbar shows the
            // "Choose CustomCalc" label.
            selectedCustomCalc = (CalcControl) getIntent().getSerializableExtra("customCalc");
            setSelectedCustomCalcOnToolbar(selectedCustomCalc);
        } else if (getIntent().getBooleanExtra("testEnded", false)){
            new OneButtonDialog(TestHubActivity.this)
                    .setTitle(R.string.notification_test_ended_title)
                    .setMessage(R.string.notification_teacher_test_ended_message)
                    .show();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Custom calculators reload on every start; classrooms reload in onResume instead.
        sendCustomCalcsGetRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UtilityFunctions.getInstance().changeScreenBrightness(this, false);

        // Classrooms are requested only when a user id is stored; sendClassroomsGetRequest also
        // needs an access token before it sends anything.
        String usersId = settings.getString("userId", null);

        if (usersId != null) {
            sendClassroomsGetRequest();
        }

        // repeatedly checks for students joining the classrooms and updates their student counts
        handler.post(checkForJoinedStudents);
        // post only queues the runnable, so this flag is already false when the first run checks
        // it, and that run reschedules itself.
        stopCheckingForStudentUpdates = false;
    }

    @Override
    protected void onPause() {
        // Dropping queued runs and setting the flag together keep any run from posting another
        // while the screen is paused.
        handler.removeCallbacks(checkForJoinedStudents);
        stopCheckingForStudentUpdates = true;
        super.onPause();
    }

    private Boolean stopCheckingForStudentUpdates = false;
    /**
     * Each run sends one request for the current classIds and, unless stopped, queues itself again
     * 4000 ms later without waiting for the response.
     */
    private Runnable checkForJoinedStudents = new Runnable() {
        @Override
        public void run() {

            // Built from classIds at run time, so it uses whatever set the latest classrooms parse
            // stored.
            RequestParams params = WebClient.getInstance().prepareGetCachedClassStudentsIdsRequest(classIds);
            WebClient.getInstance().sendGetCachedClassStudentIds(context, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    // Response handling is posted to the main looper before touching classrooms
                    // and the adapter.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Expects data.classes to be an object keyed by class id, each
                                // entry holding a classStudentsIds array whose length is the
                                // count. Example: 3 ids against a stored count of 2 sets the count
                                // to 3 and refreshes that row.
                                JSONObject classes = response.getJSONObject("data").getJSONObject("classes");
                                for (int i = 0; i < classrooms.size(); i++) {
                                    String classId = ((Class) classrooms.get(i)).getId();

                                    // Classrooms missing from the response keep their current
                                    // count.
                                    if (classes.has(classId)) {
                                        JSONArray studentIdsInClass = classes.getJSONObject(classId).getJSONArray("classStudentsIds");
                                        int numberOfStudentsInConnectedClassroom = studentIdsInClass.length();
                                        // Only changed counts trigger a row refresh, so an
                                        // unchanged poll redraws nothing.
                                        if (numberOfStudentsInConnectedClassroom != ((Class) classrooms.get(i)).getStudentCount()) {
                                            ((Class) classrooms.get(i)).setStudentCount(numberOfStudentsInConnectedClassroom);
                                            // The adapter may hold a search's filtered list,
                                            // so the row's position is looked up there.
                                            int position = recyclerViewClassroomsAdapter.getItems().indexOf(classrooms.get(i));
                                            // -1 when a search has hidden the row; the count is
                                            // still updated on the model.
                                            if (position != -1) {
                                                recyclerViewClassroomsAdapter.notifyItemChanged(position);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                CCLogger.log_e(e, "Couldn't get data from JSONObject");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Get cached ClassStudents IDs request failure. Response is", errorResponse);
                    // Errors are passed to Validator; the list display is not changed here.
                    Validator.parseErrorResponse(errorResponse, null, context);
                }

                @Override
                public void onFinish() {
                }
            });

            // Repeat every 4 seconds until stopped
            if (!stopCheckingForStudentUpdates) {
                // Checked after the request is sent, so setting the flag stops later runs but not
                // a request already in flight.
                handler.postDelayed(this, 4000);
            }
        }
    };

    /**
     * Narrows only the page that is showing: classroom or calculator names are tested with
     * matches, which must fit the whole name, not a part of it, and the matches go to that page's
     * adapter while the full lists stay unchanged.
     */
    private void searchByName(Pattern searchPattern) {
        // If current page is classrooms
        if (sectionsPagerAdapter.getViewPagerFragments().get(currentPage).equals(classroomsFragment)) {
            ArrayList<Object> filteredList = new ArrayList<>();
            for (Object classroom : classrooms) {
                String classroomName = ((Class) classroom).getName();
                if (searchPattern.matcher(classroomName).matches()) {
                    filteredList.add(classroom);
                }
            }

            // The adapter now holds only the matches, which the polling runnable's row lookup
            // accounts for.
            recyclerViewClassroomsAdapter.filter(filteredList);

            // Uses the Search variant because the plain one refilters to the full list and would
            // undo the search. A non-empty source list with no matches gets the no-results
            // message; an empty source list gets the usual empty message.
            if (classrooms.size() > 0) {
                shouldShowClassroomsListSearch(R.string.empty_search_classrooms_teacher_list_message);
            }
            else {
                shouldShowClassroomsListSearch(R.string.empty_classrooms_teacher_list_message);
            }
        }
        // If current page is customcalcs
        else {
            ArrayList<Object> filteredList = new ArrayList<>();
            for (Object customCalc : customCalcs) {
                String customCalcName = ((CalcControl) customCalc).getName();
                if (searchPattern.matcher(customCalcName).matches()) {
                    filteredList.add(customCalc);
                }
            }

            recyclerViewCustomCalcsAdapter.filter(filteredList);

            // Same choice as for classrooms: no-results message when calculators exist but none
            // match.
            if (customCalcs.size() > 0) {
                shouldShowCustomCalcsListSearch(R.string.empty_search_custom_calcs_list_message);
            } else {
                shouldShowCustomCalcsListSearch(R.string.empty_custom_calcs_list_message);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without an intent changes nothing, including a plain back press from the child
        // screen.
        if (data == null) {
            return;
        }

        // Codes 1 and 2 are the ones onClickAdd uses for the class screen and the custom
        // calculator screen.
        switch (requestCode) {
            case 1:
                CCLogger.log_d("Returned from Class Activity");
                // For RESULT_OK this extra must be present, since createOrUpdateClassroom reads
                // its id.
                Class classroom = (Class) data.getSerializableExtra("class");

                switch(resultCode){
                    case RESULT_OK:
                        // Merges the returned class into the list and selects it unless it is
                        // already selected, so a re-selection does not toggle it off.
                        Class listedClassroom = createOrUpdateClassroom(classroom);
                        if(selectedClassroom == null || !selectedClassroom.equals(listedClassroom)){
                            try {
                                // If selecting through the adapter throws NullPointerException,
                                // the toolbar and the adapter's selection are set directly
                                // instead.
                                toggleClassroomSelectionOnList(listedClassroom);
                            } catch (NullPointerException e) {
                                CCLogger.log_w("Could not select the classroom by simulating item click, selecting it manually");
                                setSelectedClassroomOnToolbar(listedClassroom);
                            }
                        }
                        // Keeps the list's own instance, so later equals checks against list rows
                        // match.
                        selectedClassroom = listedClassroom;
                        break;
                    case RESULT_CANCELED:
                        // A cancelled result that still carries a class is merged into the list
                        // but not selected.
                        if (classroom != null) {
                            createOrUpdateClassroom(classroom);
                        }
                        break;
                }
                break;

            case 2:
                CCLogger.log_d("Returned from create CustomCalc");
                // For RESULT_OK this extra must be present, since createOrUpdateCustomCalc reads
                // its id.
                CalcControl customCalc = (CalcControl) data.getSerializableExtra("customCalc");
                switch(resultCode){
                    case RESULT_OK:
                        // Same merge-then-select flow as the classroom case, using the calculator
                        // list and toolbar.
                        CalcControl listedCustomCalc = createOrUpdateCustomCalc(customCalc);
                        if(selectedCustomCalc == null || !selectedCustomCalc.equals(listedCustomCalc)) {
                            try {
                                toggleCustomCalcSelectionOnList(listedCustomCalc);
                            } catch (NullPointerException e){
                                CCLogger.log_w("Could not select the CustomCalc by simulating item click, selecting it manually");
                                setSelectedCustomCalcOnToolbar(listedCustomCalc);
                            }
                        }
                        // Keeps the list's own instance for later equals checks.
                        selectedCustomCalc = listedCustomCalc;
                        break;
                    case RESULT_CANCELED:
                        // A cancelled result carrying a calculator is merged but not selected.
                        if (customCalc != null) {
                            createOrUpdateCustomCalc(customCalc);
                        }
                        break;
                }
                break;
        }
    }

    // method checks if a classroom already exists with the same id, if not, adds it in main array list
    // returns the added classroom or the existing classroom with same id, whichever it finds
    private Class createOrUpdateClassroom(Class classroom){
        // Linear scan by id; at most one entry is updated because the method returns on the first
        // match.
        for(Object current : classrooms){
            Class currentClassroom = (Class) current;
            if(currentClassroom.getId().equals(classroom.getId())){
                // Updates the existing instance and returns it, so the object held by the list,
                // the adapter and selectedClassroom stays the same one.
                currentClassroom.copy(classroom);
                // Refreshes the toolbar label when the updated class is the selected one, so a
                // renamed class shows its new name.
                if(selectedClassroom != null && selectedClassroom.equals(currentClassroom)){
                    setSelectedClassroomOnToolbar(currentClassroom);
                }
                updateClassroomsList();
                return currentClassroom;
            }
        }

        // Unknown id: appended and scrolled into view.
        addClassroom(classroom, true);
        return classroom;
    }

    // returns the added customcalc or the existing customCalc with same id, whichever it finds
    private CalcControl createOrUpdateCustomCalc(CalcControl customCalc){
        // Same id-based merge as for classrooms.
        for(Object current : customCalcs){
            CalcControl currentCustomCalc = (CalcControl) current;
            if(currentCustomCalc.getId().equals(customCalc.getId())){
                // The existing instance is updated and kept, preserving identity for the adapter
                // and selection.
                currentCustomCalc.copy(customCalc);
                if(selectedCustomCalc != null && selectedCustomCalc.equals(currentCustomCalc)){
                    setSelectedCustomCalcOnToolbar(currentCustomCalc);
                }
                updateCustomCalcsList();
                return currentCustomCalc;
            }
        }

        // Unknown id: appended and scrolled to.
        addCustomCalc(customCalc, true);
        return customCalc;
    }

    private void addCustomCalc(CalcControl customCalc, boolean shouldScroll){
        // No duplicate check here; createOrUpdateCustomCalc checks ids first, and the parse clears
        // the list before adding.
        customCalcs.add(customCalc);
        shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
        if(shouldScroll){
            // Scrolls to the item's index in the full list.
            customCalcsFragment.scrollRecyclerViewToPosition(customCalcs.indexOf(customCalc));
        }
    }

    /**
     * Refilters to the full list first, so any active search is dropped before choosing between
     * list and empty message.
     */
    private void shouldShowCustomCalcsList(int emptyMessageStringId) {
        // only show the list if the adapter has items
        // else show the empty list message
        updateCustomCalcsList();
        // Zero items after refiltering shows the given empty message instead of the list.
        if (recyclerViewCustomCalcsAdapter.getItemCount() > 0) {
            customCalcsFragment.showList();
        } else {
            customCalcsFragment.showEmptyListMessage(emptyMessageStringId);
        }
    }

    private void updateCustomCalcsList(){
        recyclerViewCustomCalcsAdapter.filter(customCalcs);
    }

    /**
     * Does not refilter, so the adapter keeps the search results it was given.
     */
    private void shouldShowCustomCalcsListSearch(int emptyMessageStringId) {
        // only show the list if the adapter has items
        // else show the empty list message
        if (recyclerViewCustomCalcsAdapter.getItemCount() > 0) {
            customCalcsFragment.showList();
        } else {
            customCalcsFragment.showEmptyListMessage(emptyMessageStringId);
        }
    }

    /**
     * Appends without a duplicate check; callers either check ids first or cleared the list
     * beforehand.
     */
    private void addClassroom(Class classroom, boolean shouldScroll){
        classrooms.add(classroom);
        shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
        if(shouldScroll){
            // Scrolls to the item's index in the full list.
            classroomsFragment.scrollRecyclerViewToPosition(classrooms.indexOf(classroom));
        }
    }

    /**
     * Refilters to the full classroom list, dropping any search, then shows the list or the empty
     * message.
     */
    private void shouldShowClassroomsList(int emptyMessageStringId) {
        // only show the list if the adapter has items
        // else show the empty list message
        updateClassroomsList();
        if (recyclerViewClassroomsAdapter.getItemCount() > 0) {
            classroomsFragment.showList();
        } else {
            classroomsFragment.showEmptyListMessage(emptyMessageStringId);
        }
    }

    private void updateClassroomsList(){
        recyclerViewClassroomsAdapter.filter(classrooms);
    }

    /**
     * Leaves the adapter's filtered contents in place and only chooses between list and message.
     */
    private void shouldShowClassroomsListSearch(int emptyMessageStringId) {
        // only show the list if the adapter has items
        // else show the empty list message
        if (recyclerViewClassroomsAdapter.getItemCount() > 0) {
            classroomsFragment.showList();
        } else {
            classroomsFragment.showEmptyListMessage(emptyMessageStringId);
        }
    }

    private void sendClassroomsGetRequest() {
        // Without a stored token nothing is sent and the progress bar is never shown.
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken != null) {
            String apiToCall = "Classes/byTeacher?access_token=" + accessToken;

            // onFinish redraws the page from the list on both success and failure, replacing this
            // progress state.
            classroomsFragment.showProgressBar();

            WebClient.getInstance().getRequest(this, apiToCall, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            CCLogger.logServerSuccess("Get classrooms request success. Response is", response);
                            // A null body leaves the current list as it is.
                            if (response != null) {
                                try {
                                    // The classes are expected under a data array; a missing key
                                    // is logged and the list is kept.
                                    JSONArray jsonArray = response.getJSONArray("data");
                                    parseClassroomsGetRequestResponse(jsonArray);
                                } catch (JSONException e) {
                                    CCLogger.log_e("Failed to get data from the response" + e.fillInStackTrace());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            CCLogger.logServerFailure("Get classrooms request failure. Response is", errorResponse);

                            // When both parsers return empty strings, the generic unexpected-error
                            // label is shown.
                            String serverError = Validator.parseErrorResponse(errorResponse, null, TestHubActivity.this);
                            String connectionError = Validator.parseThrowable(throwable, null, TestHubActivity.this);
                            if (serverError.isEmpty() && connectionError.isEmpty()) {
                                Validator.showErrorLabel(R.string.error_message_unexpected, null, TestHubActivity.this);
                            }
                        }

                        @Override
                        public void onFinish() {
                            shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                        }
                    }
            );
        }
    }

    private void parseClassroomsGetRequestResponse(JSONArray jsonArray) {
        // Clears the list and replaces classIds, so polling only asks about classes from this
        // response.
        classrooms.clear();
        classIds = new ArrayList<>();

        // Each element is parsed on its own; a missing required field skips that class with a log
        // and the rest are still added.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString and getBoolean fields are required and throw when absent; the opt
                // fields fall back to the defaults given.
                String name = jsonObject.getString("name");
                String teacherId = jsonObject.getString("teacherId");
                String teacherName = jsonObject.optString("teacherName", "");
                String classCode = jsonObject.getString("classCode");
                String classCodeExp = jsonObject.getString("classCodeExpiry");
                boolean isTestConducting = jsonObject.getBoolean("isTestConducting");
                String startTime = jsonObject.optString("startTime", null);
                String endTime = jsonObject.optString("endTime", null);
                String teacherEmail = jsonObject.optString("teacherEmail", "");
                String classId = jsonObject.getString("id");
                String testSetId = jsonObject.optString("testSetId", null);
                // Initial count is the length of the studentIds array; polling then keeps it
                // current.
                int studentCount = jsonObject.getJSONArray("studentIds").length();

                Class addedClass = new Class(classId, name);
                addedClass.setTeacherId(teacherId);
                addedClass.setTeacherName(teacherName);
                addedClass.setClassCode(classCode);
                addedClass.setStudentCount(studentCount);
                addedClass.setClassCodeExpiryTime(UtilityFunctions.getInstance().dateFromString(classCodeExp));
                addedClass.setTestConducting(isTestConducting);

                // A missing start time is stored as null rather than parsed.
                if (startTime == null) {
                    addedClass.setTestStartTime(null);
                } else {
                    addedClass.setTestStartTime(UtilityFunctions.getInstance().dateFromString(startTime));
                }

                // Three cases: no end time stores null; the fixed end-time string that
                // startTestRequest also writes marks no timer and leaves the end time unset; any
                // other value marks a timer and stores the parsed time.
                if (endTime == null) {
                    addedClass.setTestEndTime(null);
                } else if (endTime.equals("2097-01-01T00:00:00.000Z")){
                    addedClass.setTimerAdded(false);
                } else {
                    addedClass.setTimerAdded(true);
                    addedClass.setTestEndTime(UtilityFunctions.getInstance().dateFromString(endTime));
                    // A timer that has already run out overrides the server flag. Example:
                    // isTestConducting true with an end time an hour ago is stored as not
                    // conducting.
                    if (addedClass.getTestEndTime().before(new Date()) && addedClass.isTimerAdded()) {
                        addedClass.setTestConducting(false);
                    }
                }
                addedClass.setTeacherEmail(teacherEmail);
                addedClass.setTestSetId(testSetId);

                // No scrolling during a bulk load; each add refilters the adapter, and the call
                // after the loop redraws once more.
                addClassroom(addedClass, false);
                // Only classes that parsed fully are polled for student counts.
                classIds.add(addedClass.getId());
            } catch (JSONException e) {
                CCLogger.log_e("Could not get JSON Object" + e.fillInStackTrace());
            }
        }

        shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
    }

    // method sends custom calcs get request to server
    private void sendCustomCalcsGetRequest(){
        // Both the user id and the token are required; with either missing nothing is sent.
        String teacherId = settings.getString("userId", null);
        String accessToken = settings.getString("userAccessToken", null);

        if (teacherId != null && accessToken != null){
            // teacherId is inserted into the pre-encoded filter text and the token is appended.
            String apiToCall = "TestSets?filter=%7B%22where%22%20%3A%20%7B%22teacherId%22%20%3A%20%7B%22like%22%3A%22" + teacherId + "%22%7D%7D%7D&access_token=" + accessToken;

            customCalcsFragment.showProgressBar();

            // The list arrives as a top-level JSON array, so the array forms of onSuccess and
            // onFailure are overridden alongside the object form.
            WebClient.getInstance().getRequest(this, apiToCall, null, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                    CCLogger.logServerSuccess("Custom Calc get request success. Response is", jsonArray);
                    if(jsonArray != null){
                        CCLogger.logJson(jsonArray.toString());
                        parseCustomCalcsGetRequestResponse(jsonArray);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    CCLogger.logServerFailure("Get custom calcs request failure. Response is", errorResponse);

                    // An array error body is only logged; just the throwable is parsed here.
                    String connectionError = Validator.parseThrowable(throwable, null, context);
                    if (connectionError.isEmpty()) {
                        Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Get custom calcs request failure. Response is", errorResponse);
                    // An object error body is parsed for a server message, with the generic label
                    // as fallback.
                    String serverError = Validator.parseErrorResponse(errorResponse, null, context);
                    String connectionError = Validator.parseThrowable(throwable, null, context);
                    if (serverError.isEmpty() && connectionError.isEmpty()) {
                        Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                    }
                }

                @Override
                public void onFinish() {
                    // Redraws the calculator page on both success and failure.
                    shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
                }
            });
        }
    }

    private void parseCustomCalcsGetRequestResponse(JSONArray jsonArray){
        // Clears the list before adding, so a repeated request does not duplicate entries.
        customCalcs.clear();

        for(int i = 0; i < jsonArray.length(); i++){
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String teacherId = jsonObject.getString("teacherId");
                String name = jsonObject.getString("name");
                // Optional; when absent the calculator keeps whatever disabled-functions list
                // CalcControl sets by default.
                JSONArray disabledFunctions = jsonObject.optJSONArray("disabledFunctions");

                CalcControl customCalc = new CalcControl(id, name);
                customCalc.setTeacherId(teacherId);

                if (disabledFunctions != null) {
                    customCalc.setDisabledFunctions(UtilityFunctions.getInstance().jsonArrayToArrayList(disabledFunctions));
                }

                // Added without scrolling during a bulk load.
                addCustomCalc(customCalc, false);
            } catch (JSONException e) {
                CCLogger.log_e("Could not get JSON Object" + e.fillInStackTrace());
            }
        }

        shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
        updateCustomCalcsList();
    }

    // Sends a request to start the test session with the selected classroom
    public void startTestRequest(){
        // Without a token it returns before touching the selection or the pages.
        String accessToken = settings.getString("userAccessToken", null);
        if(accessToken == null){
            return;
        }

        String request = "Classes/startTest?access_token=" + accessToken;
        // The current time is formatted and parsed back, so the stored start time has passed
        // through the same string format as the server's times.
        String startTime = UtilityFunctions.getInstance().stringFromDate(new Date());
        selectedClassroom.setTestStartTime(UtilityFunctions.getInstance().dateFromString(startTime));
        // Uses the fixed end-time string that the classrooms parse reads as no timer.
        selectedClassroom.setTestEndTime(UtilityFunctions.getInstance().dateFromString("2097-01-01T00:00:00.000Z"));
        // selectedCustomCalc may be null here when the teacher confirmed starting without a
        // calculator.
        RequestParams params = UtilityFunctions.getInstance().prepareStartTestRequest(selectedClassroom, selectedCustomCalc);
        classroomsFragment.showProgressBar();
        customCalcsFragment.showProgressBar();

        WebClient.getInstance().postRequest(TestHubActivity.this, request, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                CCLogger.logServerSuccess("Start test request success. Response is", response);
                // The offline request is sent without waiting; the ids are then saved and the
                // roster opened, which finishes this screen.
                setClassroomStudentsOfflineRequest();

                // The classroom id is always saved; calculator fields only when one is selected,
                // so earlier calculator values stay in preferences otherwise.
                editor.putString("classroomFromTestId", selectedClassroom.getId());
                if (selectedCustomCalc != null) {
                    editor.putString("calcControlFromTestId", selectedCustomCalc.getId());
                    editor.putString("calcControlFromTestName", selectedCustomCalc.getName());
                    ArrayList<String> disabledFunctions = selectedCustomCalc.getDisabledFunctions();
                    // Converted to a set for putStringSet; duplicate names collapse and order is
                    // lost.
                    HashSet<String> disabledFunctionsSet = new HashSet<>(disabledFunctions);
                    editor.putStringSet("calcControlFromTestDisabledFunctions", disabledFunctionsSet);
                }
                // apply writes asynchronously, before the roster screen is opened.
                editor.apply();
                showTestRoster();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CCLogger.logServerFailure("Start test request failure. Response is", errorResponse);

                String serverError = Validator.parseErrorResponse(errorResponse, null, context);
                String connectionError = Validator.parseThrowable(throwable, null, context);
                if (serverError.isEmpty() && connectionError.isEmpty()) {
                    Validator.showErrorLabel(R.string.error_message_unexpected, null, context);
                }
            }

            @Override
            public void onFinish() {
                // Redraws both pages, replacing the progress state set before the request.
                shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
            }
        });
    }

    public void setClassroomStudentsOfflineRequest() {
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken != null) {
            // The selected classroom's id is inserted into the pre-encoded where text;
            // selectedClassroom must be non-null.
            String apiToCall = "ClassStudents/update?where=%7B%20%20%22classId%22%3A%7B%22like%22%3A%20%22" + selectedClassroom.getId() + "%22%7D%7D&access_token=" + accessToken;

            RequestParams params = UtilityFunctions.getInstance().prepareSetClassroomStudentsOfflineRequest();
            classroomsFragment.showProgressBar();
            customCalcsFragment.showProgressBar();

            WebClient.getInstance().postRequest(TestHubActivity.this, apiToCall, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Set students as offline request success. Response is", response);

                    String userId = settings.getString("userId", null);
                    String username = settings.getString("usersName", null);

                    // Prefers the stored userId and usersName, falling back to the classroom's
                    // teacher id and name when either is missing.
                    User user = new User(userId != null ? userId : selectedClassroom.getTeacherId(), username != null ? username : selectedClassroom.getTeacherName());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Set students offline request failure. Response is", errorResponse);

                    String serverError = Validator.parseErrorResponse(errorResponse, null, TestHubActivity.this);
                    String connectionError = Validator.parseThrowable(throwable, null, TestHubActivity.this);
                    if (serverError.isEmpty() && connectionError.isEmpty()) {
                        Validator.showErrorLabel(R.string.error_message_unexpected, null, TestHubActivity.this);
                    }
                }

                @Override
                public void onFinish() {
                    // Redraws both pages, replacing the progress state set before the request.
                    shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                    shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
                }
            });
        }
    }

    public void sendDeleteSelectedClassroomRequest(final Object delClassroom) {
        String accessToken = settings.getString("userAccessToken", null);
        if (accessToken != null) {
            // This local list shadows the field, which is why the callback names
            // TestHubActivity.this.classrooms.
            ArrayList<Class> classrooms = new ArrayList<>();
            classrooms.add((Class) delClassroom);
            String apiToCall = "Classes/selected?access_token=" + accessToken;
            // The request body is built from a one-element list holding only the class to delete.
            RequestParams params = UtilityFunctions.getInstance().prepareDeleteSelectedTeacherClassrooms(classrooms);

            classroomsFragment.showProgressBar();
            WebClient.getInstance().deleteRequest(TestHubActivity.this, apiToCall, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Delete rselected clasrooms request success. Response is", response);

                    // The class is removed locally only when the success body is non-null.
                    if (response != null) {
                        // Removal uses equals against the same object that was passed in.
                        TestHubActivity.this.classrooms.remove(delClassroom);
                        recyclerViewClassroomsAdapter.filter(TestHubActivity.this.classrooms);
                        shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Delete selected classrooms request failure. Response is", errorResponse);

                    String serverError = Validator.parseErrorResponse(errorResponse, null, TestHubActivity.this);
                    String connectionError = Validator.parseThrowable(throwable, null, TestHubActivity.this);
                    if (serverError.isEmpty() && connectionError.isEmpty()) {
                        Validator.showErrorLabel(R.string.error_message_unexpected, null, TestHubActivity.this);
                    }
                }

                @Override
                public void onFinish() {
                    // Redraws whether or not the delete succeeded.
                    shouldShowClassroomsList(R.string.empty_classrooms_teacher_list_message);
                }
            });

        }
    }

    // sends a request to server for deleting custom calculator
    public void sendDeleteSelectedCustomCalcRequest(final Object delCustomCalc){
        String accessToken = settings.getString("userAccessToken", null);
        if(accessToken != null){
            // The calculator id goes into the request path, so no body is sent.
            String customTestSetId = ((CalcControl) delCustomCalc).getId();
            String apiToCall = "TestSets/" + customTestSetId + "?access_token=" + accessToken;

            customCalcsFragment.showProgressBar();
            WebClient.getInstance().deleteRequest(this, apiToCall, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    CCLogger.logServerSuccess("Delete selected custom calc request success. Response is", response);
                    // Removed on any success response, without inspecting the body.
                    customCalcs.remove(delCustomCalc);
                    recyclerViewCustomCalcsAdapter.filter(customCalcs);
                    shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    CCLogger.logServerFailure("Delete selected custom calc request failure. Response is", errorResponse);
                    String serverError = Validator.parseErrorResponse(errorResponse, null, TestHubActivity.this);
                    String connectionError = Validator.parseThrowable(throwable, null, TestHubActivity.this);
                    if (serverError.isEmpty() && connectionError.isEmpty()) {
                        Validator.showErrorLabel(R.string.error_message_unexpected, null, TestHubActivity.this);
                    }
                }

                @Override
                public void onFinish() {
                    // Redraws whether or not the delete succeeded.
                    shouldShowCustomCalcsList(R.string.empty_custom_calcs_list_message);
                }
            });
        }
    }

    /**
     * Go to Test Roster activity
     */
    public void showTestRoster() {
        Intent intent = new Intent(TestHubActivity.this, TestRosterActivity.class);
        // The calculator may be null when the test was started without one.
        intent.putExtra("class", selectedClassroom);
        intent.putExtra("customCalc", selectedCustomCalc);
        startActivity(intent);
        // Finishing means back from the roster does not return to this screen.
        finish();
    }

    /**
     * Sets the selection in both the field and the adapter; null clears it and dims the start
     * button to half opacity.
     */
    public void setSelectedClassroomOnToolbar(Class classroom){
        this.selectedClassroom = classroom;
        recyclerViewClassroomsAdapter.setSelectedItem(classroom);
        CCLogger.log_d("Selected classroom: " + classroom);
        if (classroom != null) {
            textViewSelectedClassroom.setText("Classroom:\n" + classroom.getName());
            // Full opacity marks the start button usable once a classroom is chosen.
            startTest_chooseCustomCalcButton.setAlpha(1f);
        } else {
            textViewSelectedClassroom.setText("Choose Classroom");
            startTest_chooseCustomCalcButton.setAlpha(0.5f);
        }
    }

    /**
     * Null does nothing. selectItem goes through the adapter and a full refresh follows; the
     * declared NullPointerException lets onActivityResult fall back to setting the toolbar
     * directly.
     */
    private void toggleClassroomSelectionOnList(Class classroom) throws NullPointerException{
        if(classroom != null){
            recyclerViewClassroomsAdapter.selectItem(classroom);
            recyclerViewClassroomsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the classroom version, this leaves the start button's opacity unchanged, since a test
     * can start without a calculator.
     */
    public void setSelectedCustomCalcOnToolbar(CalcControl customCalc){
        this.selectedCustomCalc = customCalc;
        recyclerViewCustomCalcsAdapter.setSelectedItem(customCalc);
        CCLogger.log_d("Selected custom calc: " + customCalc);
        if(customCalc != null){
            textViewSelectedCustomCalc.setText("CustomCalc:\n" + customCalc.getName());
        } else {
            textViewSelectedCustomCalc.setText("Choose CustomCalc");
        }
    }

    /**
     * Null does nothing; otherwise the adapter's selection changes and every row is refreshed.
     */
    private void toggleCustomCalcSelectionOnList(CalcControl customCalc) throws NullPointerException{
        if(customCalc != null){
            recyclerViewCustomCalcsAdapter.selectItem(customCalc);
            recyclerViewCustomCalcsAdapter.notifyDataSetChanged();
        }
    }

    public void onClickSelectedClassroomLabel(View view){
        // Pages are located by fragment identity, and the switch is animated.
        viewPagerStartTest.setCurrentItem(sectionsPagerAdapter.getViewPagerFragments().indexOf(classroomsFragment), true);
    }
    public void onClickSelectedCustomCalcLabel(View view){
        viewPagerStartTest.setCurrentItem(sectionsPagerAdapter.getViewPagerFragments().indexOf(customCalcsFragment), true);
    }

    public void onClickBack(View view){
        this.onBackPressed();
    }

    @Override
    public void onBackPressed(){
        // In choose mode leaving needs confirmation; the right button finishes without setting a
        // result, so the caller receives RESULT_CANCELED with no data.
        if(startTest_chooseCustomCalcButton.getText().equals(context.getString(R.string.choose))){
            final TwoButtonDialog goBackWithoutCustomCalcChange = new TwoButtonDialog(TestHubActivity.this);
            goBackWithoutCustomCalcChange
                    .setTitle(R.string.cancel_choosing_custom_calculator_alert_header)
                    .setMessage(R.string.cancel_choosing_custom_calculator_alert_body)
                    .invertButtonColors()
                    .setRightButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goBackWithoutCustomCalcChange.dismiss();
                            TestHubActivity.this.finish();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    public void onClickAdd(View view){
        // Returns early whenever shouldContinue reports false.
        if(!UtilityFunctions.getInstance().shouldContinue(TestHubActivity.this)){
            return;
        }
        // Opens the create screen for the visible page; request codes 1 and 2 are the ones
        // onActivityResult handles.
        if(sectionsPagerAdapter.getViewPagerFragments().get(currentPage).equals(classroomsFragment)){
            Intent goToAddClassScreen = new Intent(TestHubActivity.this, ClassActivity.class);
            startActivityForResult(goToAddClassScreen, 1);
        } else {
            Intent goToCreateCustomCalcScreen = new Intent(TestHubActivity.this, CustomCalculatorActivity.class);
            startActivityForResult(goToCreateCustomCalcScreen, 2);
        }
    }

    public void onClickStartTest(View view){
        if(!UtilityFunctions.getInstance().shouldContinue(TestHubActivity.this)){
            return;
        }
        Button startTestButton = (Button) view;
        // Choose mode returns the selected calculator with RESULT_OK, or shows an error dialog
        // when none is selected.
        if(startTestButton.getText().equals(getString(R.string.choose))){
            if(selectedCustomCalc != null){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("customCalc", selectedCustomCalc);
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                OneButtonDialog noCustomCalcError = new OneButtonDialog(TestHubActivity.this);
                noCustomCalcError.setTitle(R.string.no_custom_calc_single_dialog_title)
                        .setMessage(R.string.no_custom_calc_single_dialog_message)
                        .show();
            }
        } else {
            // Normal mode needs a classroom first; without one only a dialog is shown.
            if(selectedClassroom == null){
                OneButtonDialog noClassroomSelectedError = new OneButtonDialog(TestHubActivity.this);
                noClassroomSelectedError.setTitle(R.string.start_test_alert_dialog_no_classroom_title)
                        .setMessage(R.string.start_test_alert_dialog_no_classroom_message)
                        .setButtonText(R.string.got_it)
                        .show();
            } else {
                // No calculator: the teacher must confirm before the test starts without one.
                if(selectedCustomCalc == null) {
                    final TwoButtonDialog confirmTestWithoutCustomCalcDialog = new TwoButtonDialog(this);

                    confirmTestWithoutCustomCalcDialog.setTitle(R.string.warning)
                            .setMessage(R.string.start_test_alert_dialog_no_calccontrol_message)
                            .setLeftButtonText(R.string.cancel)
                            .setRightButtonText(R.string.button_confirm)
                            .setRightButtonOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    confirmTestWithoutCustomCalcDialog.dismiss();
                                    startTestRequest();
                                }
                            })
                            .show();
                } else {
                    // Full-screen confirmation that cannot be cancelled, so only its two buttons
                    // close it and only the right one starts the test.
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_you_are_about_to_start_test_session);

                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    }

                    View closeButton = dialog.findViewById(R.id.leftButton);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    View startButton = dialog.findViewById(R.id.rightButton);
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            startTestRequest();
                        }
                    });

                    dialog.show();
                }
            }
        }
    }

    @Override
    public void updateSearchResult(Pattern pattern) {
        // Filters first and then stores the pattern, so later page changes reapply the same
        // search.
        searchByName(pattern);
        searchPattern = pattern;
    }

    public void onClickRemoveCustomCalcFromTest(View view){
        TwoButtonDialog removeCustomCalcDialog = new TwoButtonDialog(this);
        // Confirming returns a blank CalcControl with an empty disabled-functions list as
        // RESULT_OK and finishes; dismissing keeps the current choice.
        removeCustomCalcDialog.setTitle(R.string.remove_custom_calc_from_class_dialog_title)
                .setMessage(R.string.remove_custom_calc_from_class_dialog_message)
                .invertButtonColors()
                .setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CalcControl customCalc = new CalcControl("", "");
                        customCalc.setDisabledFunctions(new ArrayList<String>());
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("customCalc", customCalc);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .show();
    }
}
