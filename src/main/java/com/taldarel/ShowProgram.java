package com.taldarel;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.support.OverrideEntry;
import com.taldarel.views.SectioHeaderView;
import com.taldarel.views.TimerView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ExerciseView.Communicator so that every ExerciseView row built in fillProgramTable
 * can report open and close events, start other screens and hand records or notes back here for
 * posting or queuing.
 */
public class ShowProgram extends AppCompatActivity implements ExerciseView.Communicator {

    Context mContext;
    NDSpinner attachmentsSpinner;
    ViewGroup progressRotator, progHolder;
    Toolbar progToolBar;
    AppBarLayout toolbarAppBarLayout;
    NestedScrollView programScroll;
    TimerView timerView;
    FloatingActionButton fabTimer;
    PTDUser user;
    FileHelper fileHelper;

    /**
     * Flags that hold 0 or 1. dataRetrievedOk tracks the last background fetch and parse,
     * dataDownloadedOk, vidsDownloadedOk and attachDownloadedOk track the three stages of saving
     * the phase, and downloadOrUpdate reads the data and video flags to choose the menu label.
     */
    int dataRetrievedOk = 0;
    int dataDownloadedOk = 0;
    int vidsDownloadedOk = 0;
    int attachDownloadedOk = 0;
    /**
     * Number of SaveRecordTask instances still running; the progress rotator is shown while it is
     * above zero, and each task increments it before starting and decrements it when done.
     */
    int savingRecordsInProgress = 0;
    /**
     * Holds "yes" when the current program id is already in this client's saved-programs list at
     * onCreate, otherwise "no"; it is not recomputed after a download finishes.
     */
    String hasBeenDownloaded = "no";

    CustomColors colors;

    /**
     * Phase instructions text from the "instructions" field; an empty value keeps the instructions
     * item out of the options menu.
     */
    String instructions = "";
    /**
     * Number of workouts in the phase, from the "ppw" field; the workout spinner gets one plain
     * entry for each number from 1 to ppw, so the default of 1 gives a single entry before any
     * data loads.
     */
    int ppw = 1;
    /**
     * The "exercises" JSON string, nested as workout number, then section letter, then exercise
     * number; parseProgData sets it to an empty string when parsing fails, which leaves
     * fillProgramTable with no rows.
     */
    String justProgram = "";
    String workoutData = "";
    String sectionData = "";

    /**
     * Attachment lists refilled by parseAttachments; populateAttachmentsSpinner flattens them into
     * attachmentSpinnerItems in the order PDFs, videos, texts.
     */
    ArrayList<attachment> Pdfs = new ArrayList();
    ArrayList<attachment> Videos = new ArrayList();
    ArrayList<textAttachment> Texts = new ArrayList();
    ArrayList<Workout> workouts = new ArrayList<>();
    ArrayList<Section> sections = new ArrayList<>();
    ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList();

    /**
     * Entries in the same order as the workout spinner's labels, so a spinner position indexes
     * straight into this list in goProgramSpinner.
     */
    ArrayList<ProgSpinnerItem> progSpinnerItems = new ArrayList();
    /**
     * Scheduled events for this program keyed by event id; populateSpinner replaces it with a
     * LinkedHashMap in date order, so later loops over it see entries sorted by date.
     */
    Map<Integer,CalendarEntry> calendarEntries = new HashMap();
    /**
     * Per-entry overrides of sets, reps, tempo, rest, time and intensity, keyed by entry id,
     * holding only those for the user's current event.
     */
    SparseArray<OverrideEntry> overrides = new SparseArray<OverrideEntry>();

    boolean attachmentsSpinnerSet = false;

    /**
     * Last response from AsyncDownloadAndSaveData; getExercisesToDownload reads this field rather
     * than the cached program, so it must be set before the video stage starts.
     */
    String progDownload = null;

    /**
     * Activity-wide exception list: getProgram and checkDownloadProbs add to it and SaveRecordTask
     * logs it. The download tasks write to attachmentExceptions instead.
     */
    List<Exception> exceptions = new ArrayList<Exception>();
    List<Exception> attachmentExceptions = new ArrayList<Exception>();
    List<String> idsAfter = new ArrayList<>();

    /**
     * Builds the screen and loads data in an order that matters: views are looked up first, then
     * calendar entries, because populateSpinner and the event titles read them during updateUI,
     * then the cached program is shown, and finally a fresh copy is fetched when online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mContext = this;

            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);


            setContentView(R.layout.show_program_layout);

            attachmentsSpinner = (NDSpinner) findViewById(R.id.attachments_spinner);
            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
            progHolder = (ViewGroup) findViewById(R.id.prog_holder);
            progToolBar = (Toolbar) findViewById(R.id.progToolbar);
            toolbarAppBarLayout = (AppBarLayout) findViewById(R.id.toolbarAppBarLayout);
            programScroll = (NestedScrollView) findViewById(R.id.programScroll);
            timerView = (TimerView) findViewById(R.id.timerView);
            fabTimer = (FloatingActionButton) findViewById(R.id.fabTimer);

            // Must run before any updateUI call below, otherwise the spinner would have no event
            // entries and event titles would fall back to plain workout titles.
            dealWithCalendarEvents();
            updateTitle();
            setColors();
            setUpToolbar();
            // Set Download button Message

            String recordedProgramsKey = "recordProgramsFor" + Integer.toString(user.getClientId());
            // Loads the program ids this client has saved to the device; a match with the current
            // program id switches the download menu item to its update label via downloadOrUpdate.
            String[] recordedPrograms = fileHelper.loadArray(recordedProgramsKey);
            for (String ID : recordedPrograms) {
                if (ID.equals(Integer.toString(user.getProgramId())))
                    hasBeenDownloaded = "yes";
            }

            // The cache file written by saveDownloadData; readFromFile returns "prob" when it is
            // missing, so a program that was never cached shows nothing until the network fetch
            // returns.
            String progFileName = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";
            String progData = readFromFile(progFileName);
            if (!progData.equals("prob")) {
                updateUI(progData);
            }
            // With a connection, AsyncTaskRunner refetches the program and, when the response
            // parses, updates the screen and the cache; without one, only the cached copy, if any,
            // is on screen.
            if (fileHelper.haveNetworkConnection()) {
                new AsyncTaskRunner().execute();
            } else {
                Toast.makeText(getBaseContext(), "You need an internet connection to load the program phase", Toast.LENGTH_LONG).show();
                Toast.makeText(getBaseContext(), "When you get online you can download the program to your device to use at anytime", Toast.LENGTH_LONG).show();
            }
        }catch(Exception ee) {
            // Any exception during setup is only logged, so the activity may stay open with the
            // views or data set up so far.
            Log.e("Exception","1: " + ee.toString());
        }
    }

    /**
     * Runs on first display and again after each populateMenu call, so the conditional items
     * follow the current state of instructions, the attachment lists, the user's type and the
     * download flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_prog_menu, menu);

        // "download" means nothing is saved yet; any other value, in practice "upload", shows the
        // update label instead. Both labels use the same menu id.
        String dl_instruct = downloadOrUpdate();


        if(!instructions.equals("")) {
            menu.add(0, R.id.menu_instructions,6,R.string.instructions).setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // The attachments item appears when at least one PDF, video or text attachment exists.
        if(!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty()) {
            menu.add(0, R.id.menu_attachments,2,R.string.attachments).setIcon(R.drawable.ic_action_attachment).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Only trainer and admin users get the item for switching to another client.
        if(user.getType().equals("trainer") || user.getType().equals("admin")) {
            menu.add(0, R.id.menu_select_client,1,R.string.select_client).setIcon(R.drawable.ic_action_group).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if(dl_instruct.equals("download")) {
            menu.add(0, R.id.menu_download,10,R.string.download_phase).setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }else {
            menu.add(0, R.id.menu_download,10,R.string.update_phase).setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Only the home action item is recolored by CustomColors here.
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true when either the superclass handled the item or MenuItemClicked reported it
     * handled; MenuItemClicked returns false for logout, for attachments and when it throws.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menu_val = super.onOptionsItemSelected(item);
        if (MenuItemClicked(item)) {
            menu_val = true;
        }
        return menu_val;
    }

    /**
     * Sets up the second toolbar above the exercise table: one button opens the workout spinner
     * and one opens the workout note, which stays hidden until setWorkoutTitleBar finds a
     * non-empty note.
     */
    public void setUpToolbar(){
        progToolBar.inflateMenu(R.menu.choose_program_number_toolbar);
        progToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.choose_workout_number) {
                    workSpinner();
                    return true;
                }
                if(item.getItemId() == R.id.view_note) {
                    goWorkoutNote();
                    return true;
                }
                return false;
            }
        });

        hideNoteButtonOnWorkoutBar();
    }

    /**
     * Opens the current workout's note in InstNut; nothing happens when the note is empty, and
     * getWorkout returns a blank workout when none matches, so a missing workout also does
     * nothing.
     */
    private void goWorkoutNote() {
        Workout workout = getWorkout(user.getProgramNumber());
        if (!workout.getNote().equals("")) {
            Intent intent = new Intent(this, InstNut.class);
            intent.putExtra("title", workout.getTitle());
            intent.putExtra("data", workout.getNote());
            intent.putExtra("backTo","prog");
            startActivity(intent);
        }
    }

    private void hideNoteButtonOnWorkoutBar() {
        Menu menu = progToolBar.getMenu();
        MenuItem item = menu.findItem(R.id.view_note);
        item.setVisible(false);
    }

    private void showNoteButtonOnWorkoutBar() {
        Menu menu = progToolBar.getMenu();
        MenuItem item = menu.findItem(R.id.view_note);
        item.setVisible(true);
    }

    /**
     * Falls back to a numbered title when the workout has no title or is missing from the workouts
     * list, for example workout 3 with an empty title gives "Workout 3".
     */
    private String getWorkoutTitle(int workoutNum) {
        String titleStr;
        Workout workout = getWorkout(workoutNum);
        titleStr = workout.getTitle();
        if ("".equals(titleStr)) {
            titleStr = "Workout " + Integer.toString(workoutNum);
        }
        return titleStr;
    }

    /**
     * Titles the workout toolbar and toggles its note button. An event title is used when the user
     * has a positive event id that is found in calendarEntries; otherwise the workout title is
     * used.
     */
    public void setWorkoutTitleBar() {

        Workout workout = getWorkout(user.getProgramNumber());

        String workoutTitle = "";
        // Event ids of zero or below mean no event is selected.
        if (user.eventId > 0) {
            workoutTitle = progTitleForEvent(user.eventId);
        }

        if (workoutTitle.equals("")) {
            workoutTitle = getWorkoutTitle(user.getProgramNumber());
        }
        progToolBar.setTitle(workoutTitle);
        // Reads the note field directly; getWorkout never returns null, and a blank workout's note
        // is an empty string, so the button is hidden for missing workouts.
        if (workout.note.equals("")) {
            hideNoteButtonOnWorkoutBar();
        } else {
            showNoteButtonOnWorkoutBar();
        }
    }

    /**
     * Builds "date - time - workout title" from the calendar entry, for example an entry for
     * workout 2 with no title ends in " - Workout 2". Returns an empty string when the id is not
     * in calendarEntries, which makes setWorkoutTitleBar fall back to the plain workout title.
     */
    public String progTitleForEvent(int theId) {
        CalendarEntry ce = calendarEntries.get(theId);
        String title = "";
        if (ce != null) {
            String date = ce.getDateText();
            String time = ce.getTimeText24NoAMPM();
            title = date + " - " + time + " - ";
            String workoutTitle = getWorkout(ce.getProgNum()).getTitle();
            if ("".equals(workoutTitle)) {
                workoutTitle = "Workout " + Integer.toString(ce.getProgNum());
            }
            title += workoutTitle;
        }
        return title;
    }

    public void populateMenu() {
        // Makes onCreateOptionsMenu run again so the menu reflects the current state
        invalidateOptionsMenu();
    }

    /**
     * Handles the activity's options menu items and returns what onOptionsItemSelected should
     * report; any exception is logged and gives false.
     */
    public boolean MenuItemClicked(MenuItem menuItem) {

        boolean itemClickedReturn = true;
        boolean result = false;
        try {

            switch (menuItem.getItemId()) {

                case R.id.action_home:
                    goHome();
                    break;

                case R.id.action_logout:
                    // resetAndReauth returns the intent for signing in again; this activity is
                    // finished so going back does not return to it.
                    Intent intent = user.resetAndReauth();
                    startActivity(intent);
                    finish();
                    itemClickedReturn = false;
                    break;
                case R.id.menu_attachments:
                    // Opens the attachments spinner's list; choosing a row there is handled by the
                    // listener set in attachmentsSpinnerListenAndLoad.
                    workAttachmentsSpinner();
                    itemClickedReturn = false;
                    break;
                case R.id.menu_select_client:
                    goSelectClient();
                    break;
                case R.id.menu_instructions:
                    // Reuses the InstNut text screen for the phase instructions, with backTo set
                    // to "prog".
                    intent = new Intent(this, InstNut.class);
                    intent.putExtra("title", getString(R.string.instructions));
                    intent.putExtra("data", instructions);
                    intent.putExtra("backTo","prog");
                    startActivity(intent);
                    break;
                case R.id.menu_download:
                    // Both branches confirm and then call downloadThePhase, differing only in the
                    // message text. The network check runs again when Ok is tapped, since the
                    // connection may have dropped while the dialog was open.
                    if(downloadOrUpdate().equals("download")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Confirm download")
                                .setMessage("Click ok to save this program phase to your device. You can then use it even when you are not connected to the interent.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (fileHelper.haveNetworkConnection()) {
                                            downloadThePhase();
                                        } else {
                                            Toast.makeText(getBaseContext(), "You need an internet connection to download the program phase", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //DO NOTHING
                                    }
                                })
                                .show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Confirm download")
                                .setMessage("Click Ok to check for any changes your trainer may have made and to update the program phase on your device.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (fileHelper.haveNetworkConnection()) {
                                            downloadThePhase();
                                        } else {
                                            Toast.makeText(getBaseContext(), "You need an internet connection to download the program phase", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //DO NOTHING
                                    }
                                })
                                .show();
                    }
                    break;
                default:
                    // Items not handled here go to the superclass; onOptionsItemSelected has
                    // already called it once before this.
                    itemClickedReturn = super.onOptionsItemSelected(menuItem);
            }
            result = itemClickedReturn;
        } catch (Exception e) {
            Log.e("Exception","2: " + e.toString());
        }
        return result;
    }


    /**
     * Loads the client's schedule file and keeps only "Program" entries scheduled for the current
     * program id, keyed by event id, so entries with a repeated event id keep only the last one.
     * When the file is missing ("prob") the map stays empty; a parse error stops the loop but
     * keeps entries already added.
     */
    private void dealWithCalendarEvents() {

        calendarEntries.clear();

        String calendarFileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";

        String scheduleData = fileHelper.readFromFile(calendarFileName);

        if (!scheduleData.equals("prob")) {
            try {
                // The schedule file holds a JSON array of calendar entry objects, each passed
                // whole to CalendarEntry.
                JSONArray schedule = new JSONArray(scheduleData);
                for (int i = 0; i < schedule.length(); i++) {
                    JSONObject entryJson = schedule.getJSONObject(i);
                    CalendarEntry ce = new CalendarEntry(mContext, entryJson);
                    if (ce.getType().equals("Program") && ce.getScheduledId() == user.getProgramId()) {
                        calendarEntries.put(ce.getEventId(), ce);
                    }
                }
            } catch (Exception ee) {
                Log.e("Exception", "3: " + ee.toString());
            }

        }
    }



    /**
     * Refills overrides from the client's override file, keeping only entries whose event id
     * equals the user's current event id, keyed by entry id. When the user has no event selected,
     * only entries with the matching event id value are kept; a parse error keeps entries read so
     * far.
     */
    private void getOverrides() {

        overrides.clear();

        String overrideFileName = "PTD_OverrideData_" + Integer.toString(user.getClientId()) + ".txt";

        String overrideData = fileHelper.readFromFile(overrideFileName);

        if (!overrideData.equals("prob")) {
            try {
                JSONArray oarray = new JSONArray(overrideData);
                for (int i = 0; i < oarray.length(); i++) {
                    JSONObject entryJson = oarray.getJSONObject(i);
                    OverrideEntry oe = new OverrideEntry(entryJson);
                    if (oe.getEventId() == user.getEventId()) {
                        overrides.put(oe.getEntryId(),oe);
                    }
                }
            } catch (Exception ee) {
                Log.e("Exception", "4: " + ee.toString());
            }
        }
    }


    public void goSelectClient() {
        Intent intent = new Intent(this, TrainerSelector.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the exercise table for one workout: a header view for each section, then one
     * ExerciseView per exercise, with overrides for the current event applied to the prescription
     * fields. Section keys are letters and exercise keys are numbers, so section 1 is "A", section
     * 2 is "B", and exercise 2 of section B is shown as "B2".
     */
    public void fillProgramTable(int programNumber) {

        try {

            // Title and overrides are refreshed first because the rows below read the override map
            // for the currently selected event.
            setWorkoutTitleBar();
            getOverrides();
            // The local file list is read once per rebuild and used for every row's thumbnail
            // check.
            ArrayList<String> allLocalVids = getVideoFileList();
            // Clears the old rows, so a failure later in this method leaves a partly built or
            // empty table.
            progHolder.removeAllViews();

            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            char[] alphaArray = alphabet.toCharArray();

            // An empty or unparseable justProgram throws here and is caught by the outer handler,
            // so no rows are added.
            JSONObject programJson = new JSONObject(justProgram);
            JSONObject thisWeek = new JSONObject(programJson.optString(Integer.toString(programNumber)));

            // The number of keys in the workout object is taken as the section count, and sections
            // are read as consecutive letters from "A"; the alphabet array covers 26 sections.
            int numberOfSections = thisWeek.length();

            for (int section = 1; section <= numberOfSections; section++) {
                String letter = Character.toString(alphaArray[section - 1]);

                Section currentSection = getSection(programNumber, section);

                SectioHeaderView sectioHeaderView = new SectioHeaderView(this, currentSection);
                progHolder.addView(sectioHeaderView);

                // Each section has its own try, so an error in one section skips the rest of its
                // exercises but later sections are still built.
                try {
                    JSONObject inThisSection = new JSONObject(thisWeek.optString(letter));

                    int exercisesInThisSection = inThisSection.length();

                    for (int ex = 1; ex <= exercisesInThisSection; ex++) { // Loop through excersises

                        JSONObject thisExcersise = new JSONObject(inThisSection.optString(Integer.toString(ex)));
                        String excersiseId = thisExcersise.optString("excersise_id");
                        String entry_id = thisExcersise.optString("entry_id");
                        String excersiseName = thisExcersise.optString("excersise_name");
                        String note = thisExcersise.optString("note");
                        String custom = thisExcersise.optString("custom");
                        String custom_vid = thisExcersise.optString("custom_vid");
                        String recordSetsString = thisExcersise.optString("recordsets");
                        // recordsets, last_record and last_record_note are parsed strictly; when
                        // any of them is missing, optString gives an empty string, the parse
                        // throws, and the remaining exercises of this section are skipped.
                        JSONArray recordSetsArray = new JSONArray(recordSetsString);
                        String lastRecordString = thisExcersise.optString("last_record");
                        JSONObject lastRecord = new JSONObject(lastRecordString);
                        String lastRecordNoteString = thisExcersise.optString("last_record_note");
                        JSONObject lastRecordNote = new JSONObject(lastRecordNoteString);

                        String tempo = thisExcersise.optString("tempo");
                        String rest = thisExcersise.optString("rest");
                        String sets = thisExcersise.optString("sets");
                        String reps = thisExcersise.optString("reps");
                        String intensity = thisExcersise.optString("intensity");
                        String time = thisExcersise.optString("time");

                        // Without a thumb_filename field, names are derived from the exercise id
                        // and the custom flag: for id 42, a custom exercise gets
                        // "cvd42_thumb_00001.png" and a stock one gets "vd42m_thumb.png".
                        String thumb_filename = "";
                        if (!thisExcersise.has("thumb_filename")) {
                            if (custom.equals("1")) {
                                thumb_filename = "cvd" + excersiseId + "_thumb_00001.png";

                            } else {
                                thumb_filename = "vd" + excersiseId + "m_thumb.png";
                            }
                        } else {
                            thumb_filename = thisExcersise.optString("thumb_filename");
                        }

                        String video_filename = "";
                        // The same thumb_filename presence test decides the video name, so for id
                        // 42 a stock exercise gets "vd42mlow.mp4" and a custom one "cvd42.mp4";
                        // with thumb_filename present, video_filename is read from the JSON.
                        if (!thisExcersise.has("thumb_filename")) {
                            if (custom.equals("1")) {
                                video_filename = "cvd" + excersiseId + ".mp4";

                            } else {
                                video_filename = "vd" + excersiseId + "mlow.mp4";
                            }
                        } else {
                            video_filename = thisExcersise.optString("video_filename");
                        }

                        String video_url = "";
                        if (thisExcersise.has("video_url")) {
                            video_url = thisExcersise.optString("video_url");
                        }

                        String thumb_url = "";
                        if (thisExcersise.has("thumb_url")) {
                            thumb_url = thisExcersise.optString("thumb_url");
                        }

                        // Defaults to "none" when the exercise has no circuit state.
                        String circuitConnectionState = "none";
                        if (thisExcersise.has("circuit_connection_state")) {
                            circuitConnectionState = thisExcersise.optString("circuit_connection_state");
                        }
                        // entry_id must be an integer string; a non-numeric value throws and skips
                        // the rest of the section. A matching override replaces all six
                        // prescription fields, including with empty values.
                        if(overrides.get(Integer.parseInt(entry_id)) != null) {
                            OverrideEntry oe = overrides.get(Integer.parseInt(entry_id));
                            sets = oe.getSets();
                            reps = oe.getReps();
                            tempo = oe.getTempo();
                            rest = oe.getRest();
                            time = oe.getTime();
                            intensity = oe.getIntensity();
                        }

                        ExerciseView exerciseView = new ExerciseView(this);
                        exerciseView.setNumberLetter(letter + Integer.toString(ex));
                        exerciseView.setEntryIdExerciseId(entry_id,excersiseId);
                        exerciseView.setCommunicator(this);
                        // When the JSON gives no thumbnail URL it is built from the custom or
                        // stock base URL plus the thumbnail file name.
                        if (thumb_url.equals("")) {
                            if (custom.equals("1")) {
                                thumb_url = BuildConfig.CUSTOM_VIDEOS_URL + thumb_filename;
                            } else {
                                thumb_url = BuildConfig.EXERCISE_VIDEOS_URL + thumb_filename;
                            }
                        }

                        // The thumbnail counts as local when a file with exactly that name is in
                        // the PTDVideos folder, as written by downloadThumbnail.
                        String local_vid = "no";

                        for (String localVid : allLocalVids) {
                            if (localVid.equals(thumb_filename)) {
                                local_vid = "yes";
                            }
                        }


                        // Thumbnail choice: a custom exercise with custom_vid "0" gets the
                        // placeholder drawable, otherwise a local file is decoded, and otherwise
                        // the view loads it from the URL and is given the file name as well.
                        if (custom.equals("1") && custom_vid.equals("0")) {
                            String img_name = "com.taldarel:drawable/no_vid_thumb";
                            int imageResource = getResources().getIdentifier(img_name, null, null);
                            // Custom exercise without a video, so use the placeholder thumbnail
                            exerciseView.setThumbResource(imageResource); // no_vid_thumb
                        } else if (local_vid.equals("yes")) {
                            String fullPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                            Bitmap thumbBitmap = BitmapFactory.decodeFile(fullPath + "/" + thumb_filename);
                            exerciseView.setThumbBitmap(thumbBitmap);
                        } else {
                            // We have no local thumbnail so fetch from URL
                            exerciseView.setThumbFromUrl(thumb_url, thumb_filename);
                        }

                        exerciseView.setExerciseName(excersiseName, true);
                        exerciseView.setCustom(custom, custom_vid);
                        exerciseView.setSets(sets);
                        exerciseView.setReps(reps);
                        exerciseView.setRest(rest);
                        exerciseView.setTempo(tempo);
                        exerciseView.setTime(time);
                        exerciseView.setIntensity(intensity);
                        exerciseView.setRecordsFromJSON(lastRecord, recordSetsArray);
                        exerciseView.setRecordNote(lastRecordNote);
                        exerciseView.setVideofilename(video_filename);
                        exerciseView.setVideoURL(video_url);
                        exerciseView.setCircuitConnectionState(circuitConnectionState);

                        // Called after all setters so the row can check for records queued for
                        // later saving against the entry and exercise ids set above.
                        exerciseView.checkForSaveLaters();

                        // The intent carries the values after overrides, so the exercise screen
                        // shows the same prescription as the row.
                        Intent goExerciseIntent = new Intent(mContext, ShowExercise.class);
                        goExerciseIntent.putExtra("exerciseId", excersiseId);
                        goExerciseIntent.putExtra("entryId", entry_id);
                        goExerciseIntent.putExtra("sets", sets);
                        goExerciseIntent.putExtra("reps", reps);
                        goExerciseIntent.putExtra("tempo", tempo);
                        goExerciseIntent.putExtra("rest", rest);
                        goExerciseIntent.putExtra("intensity", intensity);
                        goExerciseIntent.putExtra("time", time);
                        goExerciseIntent.putExtra("excersiseName", excersiseName);
                        goExerciseIntent.putExtra("note", note);
                        goExerciseIntent.putExtra("custom", custom);
                        goExerciseIntent.putExtra("customVid", custom_vid);
                        goExerciseIntent.putExtra("thumbFilename", thumb_filename);
                        goExerciseIntent.putExtra("videoFilename", video_filename);
                        goExerciseIntent.putExtra("thumbURL", thumb_url);
                        goExerciseIntent.putExtra("videoURL", video_url);
                        goExerciseIntent.putExtra("lastRecordsJSON", lastRecordString);
                        goExerciseIntent.putExtra("recordsetsJSON", recordSetsString);
                        goExerciseIntent.putExtra("lastRecordNoteJSON", lastRecordNoteString);

                        exerciseView.setGoExerciseIntent(goExerciseIntent);

                        // Results are looked up by exercise id, so every entry of the same
                        // exercise opens the same results.
                        Intent goResultsIntent = new Intent(mContext, ResultsMain.class);
                        goResultsIntent.putExtra("backTo","prog");
                        goResultsIntent.putExtra("extraExerciseType", "exerciseId");
                        goResultsIntent.putExtra("title", excersiseName);
                        goResultsIntent.putExtra("theId", excersiseId);

                        exerciseView.setGoResultsIntent(goResultsIntent);

                        progHolder.addView(exerciseView);

                        // Every row except the last exercise of the last section gets bottom
                        // space.
                        if ((!(section == numberOfSections)) || !(ex == exercisesInThisSection)) {
                            // Not the last exercise in program so put some space
                            exerciseView.setHasBottomSpace(true);
                        }
                    }
                } catch (Exception ee) {
                    Log.e("Exception", "No exercises in section: " + ee.toString());
                }
            }
        } catch (Exception e) {
            Log.e("Exception","5: " + e.toString());
        }
    }

    /**
     * Called by a row when its results open: every other row is dimmed and any other open row is
     * closed, then the scroll view is animated so the opened row sits centred in the viewport. The
     * scrolling is posted to a Handler so the positions are read after this call returns, not
     * during the open.
     */
    @Override
    public void resultsOpened(String numLet, String exId, int scrollPosition) {

        ExerciseView open = null;
        for (int i = 0; i < progHolder.getChildCount(); i++) {
            View child = progHolder.getChildAt(i);
            if (child instanceof ExerciseView) {
                ExerciseView exView = (ExerciseView) child;
                if (exView.numLet.equals(numLet)) {
                    open = exView;
                } else {
                    exView.dim();
                    if (exView.getIsOpen()) {
                        // Another exercise is open, so close it
                        exView.closeSesameInBackground();
                    }
                }
            }
        }
        if (open != null) {
            final ExerciseView gotSendingView = open;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int top = gotSendingView.getTop();
                    int bottom = gotSendingView.getBottom();
                    // Centres the row: for top 800, bottom 1000 and a 600 pixel high scroll view,
                    // value is (800 + 1000 - 600) / 2 = 600, which puts the row's midpoint 900 at
                    // 300, the middle of the viewport. A negative value is passed to the animator
                    // as is.
                    int value = (top + bottom - programScroll.getHeight()) / 2;

                    ObjectAnimator anim = ObjectAnimator.ofInt(programScroll, "scrollY", value);
                    anim.setDuration(1000);
                    anim.start();

                    // The app bar collapses only when the target scroll is further down than the
                    // workout toolbar is tall.
                    if (value > progToolBar.getHeight()) {
                        toolbarAppBarLayout.setExpanded(false);
                    }
                }
            });
        }
    }

    /**
     * Called when a row's results close: every row is undimmed, the closed row is centred with the
     * same arithmetic as resultsOpened, and the app bar is expanded again.
     */
    @Override
    public void resultsClosed(String numLet, String exId, int scrollPosition) {
        ExerciseView closeView = null;
        for (int i = 0; i < progHolder.getChildCount(); i++) {
            View child = progHolder.getChildAt(i);
            if (child instanceof ExerciseView) {
                ExerciseView exView = (ExerciseView) child;
                exView.unDim();
                if (exView.numLet.equals(numLet)) {
                    closeView = exView;
                }
            }
        }
        if (closeView != null) {
            final ExerciseView gotSendingView = closeView;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int top = gotSendingView.getTop();
                    int bottom = gotSendingView.getBottom();
                    int value = (top + bottom - programScroll.getHeight()) / 2;

                    ObjectAnimator anim = ObjectAnimator.ofInt(programScroll, "scrollY", value);
                    anim.setDuration(1000);
                    anim.start();

                    toolbarAppBarLayout.setExpanded(true);
                }
            });
        }
    }

    /**
     * Starts the intent the row was given, built in fillProgramTable as goExerciseIntent.
     */
    @Override
    public void playExercise(Intent intent) {
        startActivity(intent);
    }

    /**
     * Starts the row's results intent, built in fillProgramTable as goResultsIntent.
     */
    @Override
    public void goResults(Intent intent) {
        startActivity(intent);
    }

    /**
     * Posts one record or note. A failed post is queued for later as when offline, and its
     * "noInternet" result shows a warning.
     */
    private class SaveRecordTask extends AsyncTask<Map<String,String>, String, String> {
        @Override
        protected String doInBackground(Map<String,String>... postData) {
            // Only the first map passed to execute is posted.
            Map<String, String> postMap = postData[0];

            String result = "";
            try {
                result = fileHelper.postToServer(postMap);
            } catch (Exception e) {
                e.printStackTrace();
                // Records carry a set_id and are queued under "recmaps" + set_id + "e"; notes have
                // none and use "notemape". Queuing can itself fail on a bad date, in which case
                // saveRecordToSaveLater only logs it.
                saveRecordToSaveLater(postMap, postMap.containsKey("set_id") ? "recmaps" + postMap.get("set_id") + "e" : "notemape");
                result = "noInternet";
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("PTD", " 2 " + result);

            // Logs the activity-wide exceptions list, which also holds errors from program
            // fetches, so entries may be unrelated to this save.
            for (Exception exception : exceptions) {
                Log.e("Exception","14: " + exception.toString());
            }
            // The rotator is hidden only when the last running save finishes: with two saves
            // started, the count goes 2, then 1, then 0, and only the step to 0 hides it.
            savingRecordsInProgress--;
            if (savingRecordsInProgress == 0) {
                stopProgress();
            }
            if (result.equals("noInternet")) {
                Toast.makeText(getBaseContext(), "There was a problem with your intenet connection", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the count and the rotator are only
         * touched from that thread.
         */
        @Override
        protected void onPreExecute() {
            if (savingRecordsInProgress == 0) {
                startProgress();
            }
            savingRecordsInProgress++;
        }
    }

    /**
     * Adds the phase, request type, user id and token to the caller's map, then posts it when
     * online or queues it for later when offline. The map is modified in place, so the caller sees
     * the added keys.
     */
    @Override
    public void saveRecord(Map<String, String> record) {
        record.put("save_phase_id", Integer.toString(user.getProgramId()));
        record.put("rtype", "saveTrackingRecord");
        record.put("uid", Integer.toString(user.getUserId()));
        record.put("token", user.getToken());

        // Have network do save here
        if (fileHelper.haveNetworkConnection()) {

            new SaveRecordTask().execute(record);

        } else {
            // We don't have internet so save to save_later
            String prefix = "recmaps" + record.get("set_id") + "e";
            // The offline prefix matches the one SaveRecordTask uses when a post fails, so a
            // record ends up under the same file name whichever path queued it.
            saveRecordToSaveLater(record, prefix);
        }
    }


    /**
     * Writes the record map to a file named from its fields and adds that name, once, to the
     * "recordsToServer" list. For prefix "recmaps7e", entry_id 12, type "w" and extra_id 3, the
     * name is "recmaps7e12w3d" followed by the date as yyyyMMdd digits, so a later save of the
     * same set, entry, type, extra id and day uses the same file name.
     */
    private void saveRecordToSaveLater(Map<String,String> record, String prefix) {
        try {
            // The record's date must be day, short month name and year, as the "dd MMM yyyy"
            // pattern parses it; a missing or differently formatted date throws, and then nothing
            // is written or listed.
            Date dateObj = new SimpleDateFormat("dd MMM yyyy").parse(record.get("date"));
            String formattedDate  = new SimpleDateFormat("yyyyMMdd").format(dateObj);

            String fileName = prefix + record.get("entry_id") + record.get("type") + record.get("extra_id")
                + "d" + formattedDate;

            fileHelper.writeMapToFile(record, fileName);
            fileHelper.addToSavedArrayNoDuplicate(fileName, "recordsToServer");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Adds note fields, including trainer and client ids, then posts when online or queues when
     * offline. Notes have no set_id, so both this offline path and a failed post in SaveRecordTask
     * use the "notemape" prefix.
     */
    @Override
    public void saveNote(Map<String, String> noteRecord) {
        noteRecord.put("rtype", "uploadTrackingNote");
        noteRecord.put("uid", Integer.toString(user.getUserId()));
        noteRecord.put("token", user.getToken());
        noteRecord.put("save_phase_id", Integer.toString(user.getProgramId()));
        noteRecord.put("trainer_id", Integer.toString(user.getTrainerId()));
        noteRecord.put("client_id", Integer.toString(user.getClientId()));

        // Have network do save here
        if (fileHelper.haveNetworkConnection()) {

            new SaveRecordTask().execute(noteRecord);
        } else {
            // We don't have internet so save to save_later
            String prefix = "notemape";
            saveRecordToSaveLater(noteRecord, prefix);
        }
    }

    /**
     * Parses one program response into the activity's fields and into PTDUser's program title and
     * client name. A non-empty "errors" array shows a toast and sets dataRetrievedOk to 0 without
     * touching the other fields, except justProgram, which ends up empty; a response that does not
     * parse also sets it to 0.
     */
    public void parseProgData(String progData) {

        String excecisesString = "";

        try {
            JSONObject OverallScheduleObject = new JSONObject(progData);

            String errorsString = OverallScheduleObject.optString("errors");
            // A response without an "errors" field yields an empty string here, which does not
            // parse as an array and is treated as a failure.
            JSONArray errArray = new JSONArray(errorsString);

            if (errArray.length() > 0) {
                Toast.makeText(getBaseContext(), "There was a problem loading the program", Toast.LENGTH_LONG).show();
                dataRetrievedOk = 0;
            } else {
                String programObjectSting = OverallScheduleObject.optString("program");
                JSONObject programObject = new JSONObject(programObjectSting);

                instructions = programObject.optString("instructions");
                // ppw must be an integer string; a non-numeric value throws before titles,
                // sections, workouts and attachments are read, though instructions has already
                // been set.
                ppw = Integer.parseInt(programObject.optString("ppw"));
                String progTitle = programObject.optString("title");
                user.setProgramTitle(progTitle);
                String firstName = programObject.optString("first_name");
                String surName = programObject.optString("surname");
                String clientUserName = firstName + " " + surName;
                user.setClientUserName(clientUserName);
                excecisesString = OverallScheduleObject.optString("exercises");
                // sectionData and workoutData must be assigned before parseSections and
                // parseWorkouts, which read those fields rather than taking arguments.
                sectionData = OverallScheduleObject.optString("sections");
                workoutData = OverallScheduleObject.optString("workouts");
                sections = parseSections();
                workouts = parseWorkouts();

                String attachmentsString = OverallScheduleObject.optString("attachments");
                parseAttachments(attachmentsString);
            }
        } catch (Exception ee) {
            Log.e("Exception","6: " + ee.toString());
            dataRetrievedOk = 0;
        }
        // Always assigned, so an error response or a failed parse replaces any earlier exercises
        // with an empty string.
        justProgram = excecisesString;
    }

    /**
     * Sets the action bar title from PTDUser, which parseProgData and setProgramTitle update, then
     * reapplies the custom colors.
     */
    public void updateTitle() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(user.getProgramTitle());
        colors.updateActionBar(actionbar);
    }

    /**
     * Refills the PDF, video and text lists from the "attachments" object. Each list is cleared
     * only when its own array has parsed, so a failure partway leaves that list and the ones after
     * it as they were; a missing "pdf" array changes nothing at all.
     */
    public void parseAttachments(String attachmentsString) {


        try {
            JSONObject OverallAttachmentsObject = new JSONObject(attachmentsString);

            String pdfstring = OverallAttachmentsObject.optString("pdf");
            JSONArray pdfsArray = new JSONArray(pdfstring);


            Pdfs.clear();

            for (int p = 0; p < pdfsArray.length(); p++) {

                JSONObject thisPdf = pdfsArray.getJSONObject(p);

                attachment thisAtt = new attachment();
                thisAtt.setTitle(thisPdf.optString("title"));
                thisAtt.setUrl(thisPdf.optString("url"));
                thisAtt.setFileName(thisPdf.optString("file"));
                Pdfs.add(thisAtt);
            }

            String videoString = OverallAttachmentsObject.optString("video");
            JSONArray videoArray = new JSONArray(videoString);

            Videos.clear();

            for (int p = 0; p < videoArray.length(); p++) {

                JSONObject thisVideo = videoArray.getJSONObject(p);

                attachment thisAtt = new attachment();
                thisAtt.setTitle(thisVideo.optString("title"));
                thisAtt.setUrl(thisVideo.optString("url"));
                thisAtt.setFileName(thisVideo.optString("file"));
                Videos.add(thisAtt);

            }

            String textString = OverallAttachmentsObject.optString("text");
            JSONArray textArray = new JSONArray(textString);
            Texts.clear();

            for (int t = 0; t < textArray.length(); t++) {
                JSONObject thisText = textArray.getJSONObject(t);
                textAttachment thisAtt = new textAttachment();
                thisAtt.setTitle(thisText.optString("title"));
                thisAtt.setContent(thisText.optString("content"));
                Texts.add(thisAtt);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one PDF or video attachment: display title, download URL and the file name it is saved
     * under in PTDVideos.
     */
    public class attachment  {

        private String Title;
        private String Url;
        private String fileName;

        public String getTitle() { return Title; }
        public void setTitle(String title) { Title = title; }
        public void setFileName(String file) { fileName = file; }
        public String getFileName() { return fileName; }
        public String getUrl() { return Url; }
        public void setUrl(String url) { Url = url; }
    }

    /**
     * Holds one text attachment, shown in InstNut with its title.
     */
    public class textAttachment {
        private String Title;
        private String Content;

        public String getTitle() {
            return Title;
        }
        public void setTitle(String title) {
            Title = title;
        }
        public void setContent(String content) {
            this.Content = content;
        }
        public String getContent() {
            return Content;
        }
    }

    /**
     * A blank Workout has empty title and note, which makes titles fall back to "Workout N" and
     * hides the note button.
     */
    private class Workout {
        private String title = "";
        private String note = "";
        private int workoutNum = 0;

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }

        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
        public int getWorkoutNum() { return workoutNum; }
        public void setWorkoutNum(int programNum) { this.workoutNum = programNum; }
    }

    /**
     * Builds the workouts list from workoutData; an empty string gives an empty list, and a parse
     * error returns the workouts read before it.
     */
    private ArrayList<Workout> parseWorkouts() {

        ArrayList<Workout> tempWorkouts = new ArrayList<>();

        try {

            if (!workoutData.equals("")) {

                JSONArray workoutsArray = new JSONArray(workoutData);

                for (int p = 0; p < workoutsArray.length(); p++) {

                    JSONObject thisWorkoutJSON = workoutsArray.getJSONObject(p);

                    Workout thisWorkout = new Workout();

                    thisWorkout.setTitle(thisWorkoutJSON.optString("title"));
                    thisWorkout.setNote(thisWorkoutJSON.optString("note"));
                    // workout_number must be an integer string; a bad value ends the loop through
                    // the catch.
                    thisWorkout.setWorkoutNum(Integer.parseInt(thisWorkoutJSON.optString("workout_number")));

                    tempWorkouts.add(thisWorkout);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempWorkouts;
    }
    /**
     * Returns the workout with that number, the last one when several match, or a new blank
     * Workout when none does, so callers never get null. The number is written back onto the
     * returned object; for a match it is the same value.
     */
    private Workout getWorkout(int workoutNum) {

        Workout workout = new Workout();

        for (int i = 0; i < workouts.size(); i++) {
            if (workouts.get(i).getWorkoutNum() == workoutNum) {
                workout = workouts.get(i);
            }
        }

        workout.setWorkoutNum(workoutNum);

        return workout;
    }

    /**
     * Builds the sections list from sectionData; an empty string gives an empty list and a parse
     * error returns the sections read before it. workout_number, section_number and rounds_select
     * must all be integer strings.
     */
    private ArrayList<Section> parseSections() {

        ArrayList<Section> tempSections = new ArrayList<>();

        try {

            if (!sectionData.equals("")) {

                JSONArray sectionsArray = new JSONArray(sectionData);

                for (int p = 0; p < sectionsArray.length(); p++) {

                    JSONObject thisSectionJSON = sectionsArray.getJSONObject(p);

                    Section thisSection = new Section();

                    thisSection.setTitle(thisSectionJSON.optString("title"));
                    thisSection.setNote(thisSectionJSON.optString("note"));
                    thisSection.setRounds(thisSectionJSON.optString("rounds"));
                    thisSection.setWorkoutNum(Integer.parseInt(thisSectionJSON.optString("workout_number")));
                    thisSection.setSectionNum(Integer.parseInt(thisSectionJSON.optString("section_number")));
                    thisSection.setRoundsSelect(Integer.parseInt(thisSectionJSON.optString("rounds_select")));

                    tempSections.add(thisSection);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempSections;
    }
    /**
     * Returns the section matching both workout and section number, the last match if several, or
     * a new Section carrying those two numbers, so SectioHeaderView always gets an object.
     */
    private Section getSection(int workoutNum, int sectionNum) {

        Section section = new Section();

        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getWorkoutNum() == workoutNum && sections.get(i).getSectionNum() == sectionNum) {
                section = sections.get(i);
            }
        }

        section.setSectionNum(sectionNum);
        section.setWorkoutNum(workoutNum);

        return section;
    }

    /**
     * Returns a new LinkedHashMap with the same entries ordered by CalendarEntry.getDate, earliest
     * first; the map passed in is not changed. Collections.sort is stable, so entries with equal
     * dates keep the order the input map iterated them in.
     */
    private static Map<Integer, CalendarEntry> sortCalendarEntries(Map<Integer, CalendarEntry> unsortMap) {

        // Convert Map to List
        List<Map.Entry<Integer, CalendarEntry>> list = new LinkedList<Map.Entry<Integer, CalendarEntry>>(unsortMap.entrySet());

        // Sort list with comparator, to compare the Map values
        Collections.sort(list, new Comparator<Map.Entry<Integer, CalendarEntry>>() {
            public int compare(Map.Entry<Integer, CalendarEntry> o1,
                               Map.Entry<Integer, CalendarEntry> o2) {
                return (o1.getValue()).getDate().compareTo(o2.getValue().getDate());
            }
        });

        // Convert sorted map back to a Map
        Map<Integer, CalendarEntry> sortedMap = new LinkedHashMap<Integer, CalendarEntry>();
        // LinkedHashMap keeps insertion order, which is what carries the sorted order out of this
        // method.
        for (Iterator<Map.Entry<Integer, CalendarEntry>> it = list.iterator(); it.hasNext(); ) {
            Map.Entry<Integer, CalendarEntry> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * Fills the workout spinner: first one item per workout from 1 to ppw, then one item per
     * scheduled event in date order, then selects the entry for the current event or workout. For
     * ppw 3 and two events, positions 0 to 2 are workouts 1 to 3 and positions 3 and 4 are the
     * events.
     */
    public void populateSpinner() {
        try {
            List<String> lables = new ArrayList<String>();

            progSpinnerItems.clear();

            int itemCount = 0;
            // Workout entries carry no event id set here, only the workout number and title.
            for (int i = 1; i <= ppw; i++) {
                itemCount++;
                ProgSpinnerItem item = new ProgSpinnerItem();
                item.setProgNum(i);
                item.setText(getWorkoutTitle(i));
                progSpinnerItems.add(item);

            }

            // Default selection is the current workout's position, for example workout 2 at
            // position 1.
            int eventSelectionPosition = user.getProgramNumber() - 1;

            // calendarEntries is replaced by the sorted copy so progTitleForEvent and later passes
            // see date order.
            Map<Integer,CalendarEntry> sortedCalendarEntries = sortCalendarEntries(calendarEntries);

            calendarEntries = sortedCalendarEntries;

            // Add an item for each scheduled event, in date order
            for (Map.Entry<Integer, CalendarEntry> entry : calendarEntries.entrySet()) {

                CalendarEntry ce = entry.getValue();

                itemCount++;
                ProgSpinnerItem item = new ProgSpinnerItem();
                item.setProgNum(ce.getProgNum());
                item.setEventId(ce.getEventId());
                item.setText(progTitleForEvent(ce.getEventId()));
                progSpinnerItems.add(item);
                // itemCount counts items added so far, so itemCount - 1 is the position of the
                // item just added; with ppw 3, the second event is at position 4.
                if (ce.getEventId() == user.getEventId()) {
                    eventSelectionPosition = itemCount - 1;
                }
            }

            for (int i = 0; i < progSpinnerItems.size(); i++) {

                lables.add(progSpinnerItems.get(i).getText());
            }
            Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            // If events exist but none matches the user's event id, the selection stays at the
            // current workout.
            int selected = eventSelectionPosition;
            // With no events at all, the selection is the current workout's position, the same
            // value as the default above.
            if (calendarEntries.size() == 0) {
                selected = user.getProgramNumber() - 1;
            }

            spinner.setSelection(selected);
            setSpinnerButtonText();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the spinner's drop-down as if the user had tapped it; used by the workout toolbar
     * button.
     */
    public void workSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
        spinner.performClick();
    }

    public void setSpinnerButtonText() {
        Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
        spinner.getSelectedItem().toString();
    }

    /**
     * Counts selection callbacks from the workout spinner; the first one is ignored, and the count
     * is never reset.
     */
    int flagitemselected = 0;

    /**
     * Attaches the selection listener; updateUI calls this after populateSpinner each time,
     * replacing the earlier listener.
     */
    public void spinnerListenAndLoad() {
        //Listen to any spinner selections
        Spinner spinner=(Spinner)findViewById(R.id.prog_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View newView, int position, long id) {
                // Skip the selection fired when the spinner is first set up
                if (flagitemselected > 0) {
                    goProgramSpinner(position);
                }
                // Incremented on every callback, so after the first ignored one, each later
                // selection loads a workout.
                flagitemselected++;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Makes the chosen spinner item current by storing its workout number and event id in PTDUser,
     * then rebuilds the table, which also reloads overrides for that event.
     */
    public void goProgramSpinner(int position) {

        ProgSpinnerItem item = progSpinnerItems.get(position);
        user.setProgramNumber(item.getProgNum());
        user.setEventId(item.getEventId());

        setSpinnerButtonText();
        fillProgramTable(user.getProgramNumber());
    }

    /**
     * Posts a "prog" request with the user, client, trainer and program ids and returns the
     * server's response text. Any exception is recorded in the activity's exceptions list and
     * turned into "noInternet", which both callers check for.
     */
    public String getProgram(String programId, int userId, String token) {
        Map<String, String> dataMap;
        String progData = "";

        try {
            dataMap = new LinkedHashMap<>();
            dataMap.put("rtype", "prog");
            dataMap.put("token", token);
            dataMap.put("uid", Integer.toString(userId));
            dataMap.put("cuid", Integer.toString(user.getClientId()));
            dataMap.put("truid", Integer.toString(user.getTrainerId()));
            dataMap.put("programId", programId);
            progData = fileHelper.postToServer(dataMap);

        } catch (Exception e) {
            e.printStackTrace();
            exceptions.add(e);
            progData = "noInternet";
        }

        return progData;
    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction with digits after the point:
     * "-3.5" and "12" match, while ".5" and "1e3" do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }


    /**
     * Returns "upload" when this session has downloaded both the program data and its videos, or
     * when the program was in the saved list at start; otherwise "download".
     */
    public String downloadOrUpdate() {
        String dl_update = "download";
        if ((dataDownloadedOk != 0 && vidsDownloadedOk != 0) || hasBeenDownloaded.equals("yes")) {
            dl_update = "upload";
        }
        return dl_update;
    }

    /**
     * Shows a toast and adds a retry view to the given layout; tapping it removes the view and
     * runs the runner passed in. The caller passes a new AsyncTaskRunner because an AsyncTask
     * instance can be executed only once.
     */
    public void internetProblem(final ViewGroup theLayout, final AsyncTaskRunner thisRunner) {

        Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();

        final LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View customLayout;
        customLayout = layoutInflater.inflate(R.layout.retry_layout, null);
        theLayout.addView(customLayout);
        customLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                theLayout.removeView(customLayout);
                thisRunner.execute();
            }
        });
    }

    /**
     * Starts the three-stage save of the phase: program data, then exercise videos and thumbnails,
     * then attachment files.
     */
    public void downloadThePhase() {

        new AsyncDownloadAndSaveData().execute();
    }

    /**
     * One exercise's video and thumbnail to download, with file names derived the same way as in
     * fillProgramTable.
     */
    public class ExerciseForDownload {

        int exId = 0;
        Boolean custom = false;
        Boolean hasCustomVid = false;
        String thumbFilename = "";
        String videoFilename = "";

        public ExerciseForDownload(JSONObject exerciseJson) {

            // excersise_id must be an integer string; a bad value throws out of this constructor.
            exId = Integer.parseInt(exerciseJson.optString("excersise_id"));

            if (exerciseJson.optString("custom").equals("1")) {
                custom = true;
            } else {
                custom = false;
            }
            // Only a custom_vid of exactly "1" marks a custom video as present.
            if (exerciseJson.optString("custom_vid").equals("1")) {
                hasCustomVid = true;
            }

            // Without thumb_filename, the names come from the id and the custom flag; with it,
            // both names are read from the JSON, and video_filename becomes an empty string if
            // absent.
            if (!exerciseJson.has("thumb_filename")) {
                if (custom) {
                    thumbFilename = "cvd" + exId + "_thumb_00001.png";
                    videoFilename = "cvd" + exId + ".mp4";
                } else {
                    thumbFilename = "vd" + exId + "m_thumb.png";
                    videoFilename = "vd" + exId + "mlow.mp4";
                }
            } else {
                thumbFilename = exerciseJson.optString("thumb_filename");
                videoFilename = exerciseJson.optString("video_filename");

            }
        }

        /**
         * Full URL of the thumbnail: the custom or stock base URL from BuildConfig followed by the
         * thumbnail file name.
         */
        public String getThumbSrc() {
            String thumbSrc = "";
            if (custom) {
                thumbSrc = BuildConfig.CUSTOM_VIDEOS_URL + thumbFilename;
            } else {
                thumbSrc = BuildConfig.EXERCISE_VIDEOS_URL + thumbFilename;
            }
            return thumbSrc;
        }

        /**
         * Full URL of the video, built the same way as the thumbnail URL.
         */
        public String getVideoScr() {
            String vidSrc = "";
            if (custom) {
                vidSrc = BuildConfig.CUSTOM_VIDEOS_URL + videoFilename;
            } else {
                vidSrc = BuildConfig.EXERCISE_VIDEOS_URL + videoFilename;
            }
            return vidSrc;
        }

        public int getExId() { return exId; }
        public Boolean getCustom() { return custom; }
        public Boolean getHasCustomVid() { return hasCustomVid; }
        public String getThumbFilename() { return thumbFilename; }
        public String getVideoFilename() { return videoFilename; }
    }




    /**
     * First save stage: fetches the program again, shows and caches it, then starts the video
     * stage with the exercises listed in that response. A modal progress dialog stays up while the
     * fetch runs.
     */
    private class AsyncDownloadAndSaveData extends AsyncTask<String, String, String> {

        ProgressDialog dialog;

        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected String doInBackground(String... strings) {

            // This local shadows the activity's progDownload field; onPostExecute copies the
            // result into the field.
            String progDownload = "";

            try {
                progDownload = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return progDownload;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String progDownload) {

            for (Exception exception : exceptions) {
                Log.e("Exception","11: " + exception.toString());
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // getProgram turns every failure into "noInternet", so this branch covers all fetch
            // errors and the chain stops here.
            if (progDownload.equals("noInternet")) {
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection try again later", Toast.LENGTH_LONG).show();
                dataDownloadedOk = 0;
            } else {

                dataDownloadedOk = 1;
                // getExercisesToDownload reads the field, so this assignment must come before the
                // video stage starts below.
                ShowProgram.this.progDownload = progDownload;

                // Returns 0 only when the response parses and its "errors" array is empty. On
                // errors, or a reply that does not parse, it also resets dataDownloadedOk to 0,
                // which stops the video stage below.
                int downloadProbs = checkDownloadProbs(progDownload);
                if (downloadProbs == 0) {
                    // We don't have probs so update UI
                    updateUI(progDownload);
                    dataDownloadedOk = 1;
                    saveDownloadData(progDownload);
                }

                if (dataDownloadedOk == 1) {
                    // With an empty list, the video stage finishes at once with "noProbs" and goes
                    // straight to attachments.
                    ArrayList<ExerciseForDownload> exercisesToDownload = getExercisesToDownload();
                    new AsyncDownloadAndSaveVideos().execute(exercisesToDownload);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog, since the size of the fetch is not known.
            dialog = ProgressDialog.show(ShowProgram.this, "Downloading phase",
                    "Please wait while the program phase is downloaded and saved", true);
            dataDownloadedOk = 0;
        }
    }

    /**
     * Second save stage: downloads each exercise's video and then its thumbnail into PTDVideos,
     * updating a horizontal progress dialog from 0 to 100. A failed file marks the whole stage as
     * a problem but the loop carries on with the remaining exercises; on overall success the
     * attachments stage is started.
     */
    private class AsyncDownloadAndSaveVideos extends AsyncTask<ArrayList<ExerciseForDownload>, Integer, String> {

        ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

        @Override
        protected String doInBackground(ArrayList<ExerciseForDownload>... arrays) {

            String result = "noProbs";

            ArrayList<ExerciseForDownload> exercisesToDownload = arrays[0];

            int ex_count = exercisesToDownload.size();

            int next_num = 1;

            // Starts the bar at 3 so it shows movement before the first file finishes.
            publishProgress(3);
            try {
                for (ExerciseForDownload exerciseToDownload : exercisesToDownload) {

                    // 100 / ex_count is integer division, so with 4 exercises the steps are 25,
                    // 50, 75, 100, and with 3 they are 33, 66, 99, after which the final publish
                    // gives 100. With more than 100 exercises the step is 0 and the bar stays at 3
                    // until the end. The loop never runs for an empty list, so ex_count is never 0
                    // here.
                    double percentDone = ((100 / ex_count) * next_num);
                    next_num++;

                    int roundedPercentDone = round(percentDone);

                    String exerciseResult = "";
                    // Get the Exercise Video
                    exerciseResult = downloadVideos(exerciseToDownload);

                    // Records the problem but carries on, so the thumbnail is still tried.
                    if (exerciseResult.equals("prob")) {
                        result = "prob";
                    }

                    // Get Thumb
                    exerciseResult = downloadThumbnail(exerciseToDownload);
                    // When the thumbnail fails, the exercise's already downloaded video is also
                    // deleted, after checking that the file name stays inside the PTDVideos
                    // folder.
                    if (exerciseResult.equals("prob")) {
                        result = "prob";

                        String fullPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                        if (isInFolder(new File(fullPath), exerciseToDownload.getVideoFilename())) {
                            String filePath = fullPath + "/" + exerciseToDownload.getVideoFilename();
                            File thumbFile = new File(filePath);
                            thumbFile.delete();
                        }
                    }
                    publishProgress(roundedPercentDone);
                }
            } catch(Exception e) {
                e.printStackTrace();
                attachmentExceptions.add(e);
            }
            publishProgress(100);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            int percentDone = values[0];
            dialog.setProgress(percentDone);
        }

        @Override
        protected void onPostExecute(String result) {

            for (Exception exception : attachmentExceptions) {
                Log.e("Exception","12: " + exception.toString());
            }
            for (String id : idsAfter) {
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A problem stops the chain here: the attachments stage does not start and the program
            // is not recorded as saved.
            if (result.equals("prob")) {
                Toast.makeText(getBaseContext(), "There was a problem downloading one or more of your videos please try again later", Toast.LENGTH_LONG).show();
                vidsDownloadedOk = 0;
            } else {
                vidsDownloadedOk = 1;

                // Only a full video success leads to attachment downloads and, after that, to
                // recording the download.
                new AsyncDownloadAttachements().execute();
            }


        }

        /**
         * Sets up a non-cancellable horizontal dialog from 0 to 100 and resets vidsDownloadedOk
         * until this stage finishes.
         */
        @Override
        protected void onPreExecute() {

            try {

                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("Please wait while your videos are downloaded. This may take a few minutes.");
                dialog.setTitle("Downloading videos");
                dialog.show();
                vidsDownloadedOk = 0;

            } catch(Exception e) {
                e.printStackTrace();
                attachmentExceptions.add(e);
            }
        }
    }

    /**
     * Downloading file in background thread
     * */
    private class AsyncDownloadAttachements extends AsyncTask<ArrayList<String>, String, String> {

        /**
         * Last save stage: downloads every PDF and video attachment not already present by name in
         * PTDVideos, showing per-file progress with the attachment's title. Text attachments need
         * no download. On success it records the program as saved for the client, adds the client
         * to the saved clients list and refreshes the menu.
         */
        ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

        @Override
        protected String doInBackground(ArrayList<String>... additionalExercises) {

            String result = "noProbs";

            // Progress values travel as strings: index 0 is the percentage and index 1 the label
            // shown under the message.
            publishProgress(Integer.toString(3),"");

            boolean pdfDownloadOK = true;
            boolean vidDownloadOK = true;


            // The local file list is taken once before the loops, so a file downloaded during this
            // run is not in it.
            ArrayList<String> allLocalFiles = getVideoFileList();

            try {

                for (attachment pdf : Pdfs) {

                    String fileUrl = pdf.getUrl();
                    String fileName = pdf.getFileName();
                    String filePdfTitle = pdf.getTitle();
                    String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";

                    // Check we do not have file already

                    boolean alreadyHaveFile = false;

                    // A name match skips the download, whether or not the local file is complete.
                    for (String aFileName : allLocalFiles) {
                        if (aFileName.equals(fileName)) {
                            alreadyHaveFile = true;
                        }
                    }

                    if (!alreadyHaveFile) {
                        String downloadResult = "";
                        FileOutputStream output = null;
                        InputStream input = null;

                        try {

                            URL url = new URL(fileUrl);
                            URLConnection connection = url.openConnection();
                            connection.connect();

                            // This will be used in to write in the file
                            int fileLength = connection.getContentLength();

                            // Create a new and make sure the directories exists
                            File f = new File(path);
                            // mkdirs also creates missing parent folders.
                            f.mkdirs();

                            // Create a new file, to save the downloaded file
                            if (!isInFolder(f, fileName)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            File file = new File(f, fileName);

                            output = new FileOutputStream(file);

                            input = connection.getInputStream();

                            byte data[] = new byte[1024];

                            long total = 0;
                            int count;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((count = input.read(data)) > 0) {
                                total += count;


                                output.write(data, 0, count);

                                // getContentLength is -1 when the server gives no length, so no
                                // progress is published for that file. total is a long, so 100 *
                                // total does not overflow for large files: 512000 bytes of 1024000
                                // gives 50.
                                if (fileLength > 0) {
                                    int prog_val = (int) (100 * total / fileLength);
                                    String progressText = "PDF: " + filePdfTitle;
                                    publishProgress(Integer.toString(prog_val),progressText);

                                }
                            }

                            output.close();
                            input.close();
                            downloadResult = "noProbs";

                        } catch (Exception e) {
                            e.printStackTrace();
                            attachmentExceptions.add(e);
                            FileHelper.closeQuietly(output, input);
                            if (isInFolder(new File(path), fileName)) {
                                String filePath = path + "/" + fileName;
                                File file = new File(filePath);
                                file.delete();
                            }
                            downloadResult = "prob";
                        }

                        if (downloadResult.equals("prob")) {
                            pdfDownloadOK = false;
                        }
                    }
                }



                // Same steps as the PDF loop but over HttpURLConnection with a GET, creating the
                // folder with mkdir, which makes only the last level.
                for (attachment video : Videos) {

                    String videoUrl = video.getUrl();
                    String videoFileName = video.getFileName();
                    String vidTitle = video.getTitle();
                    String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";

                    // Check we do not have file already
                    boolean alreadyHaveFile = false;
                    for (String aFileName : allLocalFiles) {
                        if (aFileName.equals(videoFileName)) {
                            alreadyHaveFile = true;
                        }
                    }

                    if (!alreadyHaveFile) {
                        String downloadResult = "";
                        FileOutputStream fileOutput = null;
                        InputStream inputStream = null;
                        try
                        {
                            // Create a new and make sure the directories exists
                            File f = new File(path);
                            f.mkdir();

                            // Make sure the path directory exists.
                            if (!f.exists()) {
                                // Make it, if it doesn't exit
                                f.mkdir();
                            }

                            // Open a connection to that URL.
                            URL url = new URL(videoUrl);

                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.connect();


                            // The connection is opened before the name is checked, so a rejected
                            // name still costs a connection.
                            if (!isInFolder(f, videoFileName)) {
                                throw new IOException("Invalid file name: " + videoFileName);
                            }
                            File file = new File(f, videoFileName);

                            fileOutput = new FileOutputStream(file);

                            inputStream = conn.getInputStream();

                            // This will be used in to write in the file
                            int totalSize = conn.getContentLength();

                            // Create a buffer...
                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;

                            long downloadedSize = 0;

                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutput.write(buffer, 0, bufferLength);
                                downloadedSize += bufferLength;
                                // update the progressbar //
                                if (totalSize > 0) {
                                    // Progress restarts from 0 for each file; for 3000 of 12000
                                    // bytes it reports 25, with the attachment's title in the
                                    // label.
                                    int progValue = (int) ((downloadedSize * 100) / totalSize);
                                    String progressText = "Video: " + vidTitle;
                                    publishProgress(Integer.toString(progValue),progressText);

                                }

                            }
                            fileOutput.close();
                            inputStream.close();
                            conn.disconnect();
                            downloadResult = "noProbs";

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                            // Download failed for some reason
                            attachmentExceptions.add(e);
                            FileHelper.closeQuietly(fileOutput, inputStream);
                            if (isInFolder(new File(path), videoFileName)) {
                                String filePath = path + "/" + videoFileName;
                                File file = new File(filePath);
                                file.delete();
                            }
                            downloadResult = "prob";
                        }

                        if (downloadResult.equals("prob")) {
                            vidDownloadOK = false;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                attachmentExceptions.add(e);
            }
            // Each attachment type keeps its own flag, and any single failure in either makes the
            // stage a problem.
            if (!pdfDownloadOK || !vidDownloadOK) {
                result = "prob";
            } else {
                result = "noProbs";
            }
            publishProgress(Integer.toString(100),"");
            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            int percentDone = Integer.parseInt(progress[0]);
            // Rewrites the message on each update so the current file's title shows under the
            // fixed text; the first publish passes an empty label.
            String progressText = progress[1];
            dialog.setProgress(percentDone);
            String message = "Please wait while your attachements are downloaded. This may take a few minutes.\n\n" + progressText;
            dialog.setMessage(message);


        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {

            // Logs every exception collected by the video and attachment stages and by
            // setProgramTitle, since they share attachmentExceptions.
            for (Exception exception : attachmentExceptions) {
                Log.e("Exception","13: " + exception.toString());
            }
            for (String id : idsAfter) {
                Toast.makeText(getBaseContext(), id, Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // On failure nothing is recorded, so the menu and the saved-program list stay as they
            // were.
            if (result.equals("prob")) {
                Toast.makeText(getBaseContext(), "There was a problem downloading your attachments please try again later", Toast.LENGTH_LONG).show();
                attachDownloadedOk = 0;
            } else {
                attachDownloadedOk = 1;
                Toast.makeText(getBaseContext(), "Program phase downloaded", Toast.LENGTH_LONG).show();
                // Recording the program, saving the client and then rebuilding the menu makes
                // downloadOrUpdate return "upload", since the data and video flags are both 1 at
                // this point.
                recordProgramDownlaoded(user.getProgramId());
                saveClientNameId();
                populateMenu();
            }


        }

        /**
         * Sets up a non-cancellable horizontal dialog from 0 to 100 and resets attachDownloadedOk
         * until this stage finishes.
         */
        @Override
        protected void onPreExecute() {

            try {
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("Please wait while your attachements are downloaded. This may take a few minutes.");
                dialog.setTitle("Downloading Attachments");
                dialog.show();
                attachDownloadedOk = 0;

            } catch(Exception e) {
                e.printStackTrace();
                attachmentExceptions.add(e);
            }
        }
    }





    /**
     * Lists the exercises whose media should be downloaded across every workout in the downloaded
     * response: stock exercises, and custom ones only when they have their own video. Duplicates
     * by exercise id are dropped, keeping the first, so an exercise used in workouts 1 and 2 is
     * fetched once. Any parse error returns an empty list, because deduplication only runs after
     * all the loops finish.
     */
    public ArrayList<ExerciseForDownload> getExercisesToDownload() {

        ArrayList<ExerciseForDownload> exercisesReturn = new ArrayList<ExerciseForDownload>();
        ArrayList<ExerciseForDownload> allExercisesToDownload = new ArrayList<ExerciseForDownload>();
        try {

            JSONObject downloadObject = new JSONObject(progDownload);
            String exercisesString = downloadObject.optString("exercises");
            String programObjectSting = downloadObject.optString("program");
            JSONObject programObject = new JSONObject(programObjectSting);
            // Reads ppw from the downloaded response rather than the activity field, so all of
            // that response's workouts are covered.
            int ppw = Integer.parseInt(programObject.optString("ppw"));
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            char[] alphaArray = alphabet.toCharArray();
            JSONObject excercises = new JSONObject(exercisesString);

            for (int p = 1; p <= ppw; p++) { //Loop through progs

                // Same nesting as fillProgramTable: workout number, section letters from "A", then
                // exercise numbers from 1.
                JSONObject thisWeek = new JSONObject(excercises.optString(Integer.toString(p)));

                int numberOfSections = thisWeek.length();

                for (int s = 1; s <= numberOfSections; s++) { // Loop through sections

                    String letter = Character.toString(alphaArray[s - 1]);

                    JSONObject inThisSection = new JSONObject(thisWeek.optString(letter));

                    int exercisesInThisSection = inThisSection.length();

                    for (int ex = 1; ex <= exercisesInThisSection; ex++) { // Loop through excersises

                        JSONObject thisExcersise = new JSONObject(inThisSection.optString(Integer.toString(ex)));

                        ExerciseForDownload exForDownload = new ExerciseForDownload(thisExcersise);

                        // Custom exercises without a video are left out, as their row shows the
                        // placeholder thumbnail.
                        if (!exForDownload.getCustom() || exForDownload.getHasCustomVid()) {
                            allExercisesToDownload.add(exForDownload);
                        }
                    }
                }
            }

            ArrayList<Integer> exeIds = new ArrayList<Integer>();
            // Must remove duplicates from this list so first file them into ID array check if dup if not, put exercise in
            for (ExerciseForDownload exForDownload : allExercisesToDownload) {
                if (!exeIds.contains(exForDownload.getExId())) {
                    exercisesReturn.add(exForDownload);
                    exeIds.add(exForDownload.getExId());
                }
            }
        } catch (Exception e) {
            Log.e("Exception","8: " + e.toString());
        }

        return exercisesReturn;
    }

    /**
     * Downloads one exercise's video with DownloadVideoFile and returns "prob" or "noProbs".
     */
    public String downloadVideos(ExerciseForDownload exForDownload) {

        String dlVidReturn = "noProbs";

        String vidUrl = exForDownload.getVideoScr();
        String videoFileName = exForDownload.getVideoFilename();

        String videoDownloadResult = "";

        videoDownloadResult = DownloadVideoFile(vidUrl,videoFileName);

        if (videoDownloadResult.equals("prob")) {
            dlVidReturn = "prob";
        }

        return dlVidReturn;
    }



    /**
     * True when any name in the list equals the given name.
     */
    boolean vidIsInArrayList(ArrayList<String> theList, String theVid) {
        boolean is = false;
        for (String filename : theList) {
            if (filename.equals(theVid)) {
                is = true;
            }
        }
        return is;
    }
    /**
     * True only when the canonical path of the file, after resolving ".." and links, starts with
     * the folder's canonical path plus a separator: "clip.mp4" passes while "../clip.mp4" fails.
     * An IOException while resolving counts as outside.
     */
    private boolean isInFolder(File folder, String fileName) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the names, without paths, of all files in the PTDVideos folder, or an empty list
     * when the folder does not exist or cannot be listed.
     */
    public ArrayList<String> getVideoFileList() {

        ArrayList<String> fileNames = new ArrayList<String>();

        String fullPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";

        File[] files = new File(fullPath).listFiles();

        if (files != null) {
            for(int i=0;i<files.length;i++) {
                fileNames.add(files[i].getName());
            }
        }

        return fileNames;
    }



    /**
     * Returns 0 when the response parses and its "errors" array is empty, and 1 otherwise. Only
     * the error-array case shows a toast; both failure cases set dataDownloadedOk to 0.
     */
    public int checkDownloadProbs(String progData) {

        Boolean fail = true;

        try {
            JSONObject OverallScheduleObject = new JSONObject(progData);

            String errorsString = OverallScheduleObject.optString("errors");
            JSONArray errArray = new JSONArray(errorsString);

            if (errArray.length() > 0) {
                fail = true;
                Toast.makeText(getBaseContext(), "There was a problem downloading the program", Toast.LENGTH_LONG).show();
                dataDownloadedOk = 0;
            } else {
                fail = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            exceptions.add(e);
            dataDownloadedOk = 0;
        }

        int failInt = 0;
        if (fail) {
            failInt = 1;
        }
        return failInt;
    }

    /**
     * Writes the response to the same cache file name onCreate reads, so the next launch shows
     * this copy before the network returns.
     */
    public void saveDownloadData(String progDownload) {

        try {
            String fileName = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";
            writeToFile(progDownload, fileName);

        } catch (Exception e) {
            e.printStackTrace();

            Log.e("Exception","9: " + e.toString());
        }

    }

    private void writeToFile(String data, String fileName) {
        try {
            // MODE_PRIVATE replaces an existing file instead of appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception","10: " + e.toString());
        }
    }

    /**
     * Returns the private file's text with line breaks removed, since lines are appended without
     * separators, or "prob" when the file is missing or cannot be read. Callers compare against
     * "prob" to tell that no data exists.
     */
    private String readFromFile(String fileName) {

        String ret = "prob";

        try {
            InputStream inputStream = openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
            else {
                ret = "";
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Background fetch run on start and from the retry view: shows the rotator, fetches the
     * program, then either offers a retry or updates and caches the screen.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected String doInBackground(String... arg0) {
            String result = "";
            try {
                result = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("PTD", " 2 " + result);

            // The rotator is hidden whatever the result.
            stopProgress();

            for (Exception exception : exceptions) {
                Log.e("Exception","7: " + exception.toString());
            }

            // Any fetch error gives "noInternet", since getProgram catches its own exceptions; a
            // retry view is added with a new runner, because an AsyncTask can be executed only
            // once.
            if (result.equals("noInternet")) {
                ViewGroup theLayout = (ViewGroup) findViewById(R.id.prog_holder);
                AsyncTaskRunner thisRunner = new AsyncTaskRunner();
                internetProblem(theLayout,thisRunner);
                dataRetrievedOk = 0;
            } else {
                dataRetrievedOk = 1;
                // dataRetrievedOk is set to 1 before updateUI so that parseProgData inside it can
                // reset it to 0, which the check below then sees.
                updateUI(result);
                // Only a response that parseProgData accepted replaces the cached copy; an error
                // response or one that does not parse sets dataRetrievedOk to 0 there.
                if (dataRetrievedOk == 1) {
                    saveDownloadData(result);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            startProgress();
            dataRetrievedOk = 0;
        }
    }



    /**
     * Order matters: parseProgData fills ppw, workouts, sections, attachments and justProgram
     * first; the spinner then needs ppw, workouts and calendar entries; the table needs
     * justProgram; the menu needs instructions and attachment lists; and the attachments spinner
     * needs the lists.
     */
    public void updateUI(String progData) {
        parseProgData(progData);
        // Sets the program title from the response even when it carries errors, which
        // parseProgData skips.
        setProgramTitle(progData);
        updateTitle();
        populateSpinner();
        spinnerListenAndLoad();
        fillProgramTable(user.getProgramNumber());
        populateMenu();
        populateAttachmentsSpinner();
    }

    /**
     * Copies the "program" object's title into PTDUser; failures go to attachmentExceptions and
     * leave the title unchanged.
     */
    private void setProgramTitle(String progData) {
        try {
            JSONObject OverallScheduleObject = new JSONObject(progData);

            String programObjectSting = OverallScheduleObject.optString("program");
            JSONObject programObject = new JSONObject(programObjectSting);
            String progTitle = programObject.optString("title");
            user.setProgramTitle(progTitle);

        } catch (Exception e) {
            e.printStackTrace();
            attachmentExceptions.add(e);
        }
    }

    /**
     * Returns the PDF attachment URLs in list order.
     */
    public ArrayList<String> getPDFAttachmentsUrls() {

        ArrayList<String> urls = new ArrayList<String>();

        for (attachment pdf : Pdfs) {
            urls.add(pdf.getUrl());
        }
        return urls;
    }

    /**
     * Returns the video attachment URLs in list order.
     */
    public ArrayList<String> getVidAttachmentsUrls() {

        ArrayList<String> urls = new ArrayList<String>();

        for (attachment video : Videos) {
            urls.add(video.getUrl());
        }
        return urls;
    }


    /**
     * Streams one file from the URL into PTDVideos under the given name and returns "noProbs" or
     * "prob". On any failure the streams are closed and the partial file deleted, so a retry
     * starts clean; no progress is reported for the file.
     */
    public String DownloadVideoFile(String fileUrl, String fileName) {

        String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String returnResult = "";
        FileOutputStream f1 = null;
        InputStream in = null;

        try {

            File f = new File(path);
            f.mkdir();

            // The connection is made before the name check, so a name that would leave the folder
            // still opens the connection before being rejected.
            URL u = new URL(fileUrl);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            if (!isInFolder(f, fileName)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            f1 = new FileOutputStream(new File(f, fileName));

            in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
                f1.write(buffer,0, len1);
            }
            f1.close();
            in.close();
            returnResult = "noProbs";
        } catch (Exception e) {
            e.printStackTrace();
            attachmentExceptions.add(e);
            FileHelper.closeQuietly(f1, in);
            if (isInFolder(new File(path), fileName)) {
                String filePath = path + "/" + fileName;
                File file = new File(filePath);
                file.delete();
            }
            returnResult = "prob";
        }
        return returnResult;
    }

    /**
     * Downloads an exercise thumbnail, decodes it and saves it again as PNG under its thumbnail
     * file name in PTDVideos; returns "noProbs" or "prob". A failure deletes any partial file.
     */
    public String downloadThumbnail(ExerciseForDownload exForDownload) {
        String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String thumbUrl = exForDownload.getThumbSrc();
        String thumbFileName = exForDownload.getThumbFilename();
        String returnResult = "";


        FileOutputStream fileOutputStream = null;
        InputStream input = null;

        try {

            File f = new File(path);
            f.mkdir();

            if (!isInFolder(f, thumbFileName)) {
                throw new IOException("Invalid file name: " + thumbFileName);
            }
            String filePath = path + "/" + thumbFileName;

            URL url = new URL(thumbUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            // decodeStream returns null when the data is not a decodable image; compress then
            // throws and the download is treated as a problem.
            Bitmap thumbBitmap = BitmapFactory.decodeStream(input);
            input.close();

            fileOutputStream = new FileOutputStream(filePath);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 85 has no effect on the saved file.
            thumbBitmap.compress(Bitmap.CompressFormat.PNG, 85, byteArrayOutputStream);

            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            fileOutputStream.close();


            returnResult = "noProbs";

        }
        catch (Exception e)
        {
            e.printStackTrace();
            attachmentExceptions.add(e);
            FileHelper.closeQuietly(fileOutputStream, input);
            if (isInFolder(new File(path), thumbFileName)) {
                String filePath = path + "/" + thumbFileName;
                File file = new File(filePath);
                file.delete();
            }
            returnResult = "prob";

        }
        return returnResult;
    }


    /**
     * Rounding a double to a int value
     */
    private int round(double a) {

        // Finding the distance from given number to its floor value
        double absValue = Math.abs(a);
        // Rounds half away from zero: 2.5 gives 3, 2.4 gives 2, -2.5 gives -3 and -2.4 gives -2.
        int floorValue = (int) absValue;
        if (absValue - floorValue < 0.5)
            if (a < 0)
                return -floorValue;
            else
                return floorValue;
        else if (a < 0)
            return -(floorValue + 1);
        else
            return floorValue + 1;
    }




    /**
     * Adds the program id to this client's saved-programs list, moving it to the end if already
     * present so it is listed once, then stores the program title, and when the signed-in user is
     * not the client also the client name, in shared preferences under keys such as "p17title" and
     * "p17clientName" for program 17.
     */
    public void recordProgramDownlaoded(int programId) {

        String programIdString = Integer.toString(programId);

        String recordedProgramsKey = "recordProgramsFor" + Integer.toString(user.getClientId());

        String[] recordedPrograms = fileHelper.loadArray(recordedProgramsKey);
        ArrayList<String> noDuplicateRecordedPrograms = new ArrayList<String>();
        for (String ID : recordedPrograms) {
            if (!ID.equals(programIdString)) {
                noDuplicateRecordedPrograms.add(ID);
            }
        }
        noDuplicateRecordedPrograms.add(programIdString);
        String[] newRecordedProgramsArray = new String[noDuplicateRecordedPrograms.size()];
        noDuplicateRecordedPrograms.toArray(newRecordedProgramsArray);

        fileHelper.saveArray(newRecordedProgramsArray,recordedProgramsKey);

        SharedPreferences settings = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString("p" + programIdString + "title", user.getProgramTitle());
        if (user.getClientId() != user.getUserId()) {
            editor.putString("p" + programIdString + "clientName", user.getClientUserName());
        }
        // commit writes the preferences synchronously before returning.
        editor.commit();
    }

    /**
     * Adds the current client id to the "downloadedClients" list, removing any earlier copy first
     * so it appears once, at the end.
     */
    public void saveClientNameId() {
        String clientId = Integer.toString(user.getClientId());

        String[] savedClients = fileHelper.loadArray("downloadedClients");
        ArrayList<String> noDuplicateClients = new ArrayList<String>();
        for (String ID : savedClients) {
            if (!ID.equals(clientId)) {
                noDuplicateClients.add(ID);
            }
        }
        noDuplicateClients.add(clientId);
        String[] newDownloadedClientsArray = new String[noDuplicateClients.size()];
        noDuplicateClients.toArray(newDownloadedClientsArray);

        fileHelper.saveArray(newDownloadedClientsArray, "downloadedClients");
    }

    public void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Applies the user's custom colors to the action bar, the overflow button, the background, the
     * progress rotator and the timer button.
     */
    public void setColors() {

        ActionBar actionbar = getSupportActionBar();

        colors.updateActionBar(actionbar);
        colors.setOverflowButtonColor(this);

        ViewGroup mainBackground = (ViewGroup) findViewById(R.id.mainBackground);

        colors.updateBackgroundImage(mainBackground);
        colors.updateProgressRotator(progressRotator);
        colors.updateFloatingActionButton(fabTimer);
    }

    /**
     * Rebuilds the flat attachment list behind the attachments spinner. Each item remembers its
     * index in its own typed list: for two PDFs and one video the items are pdf 0, pdf 1 and video
     * 0 at spinner positions 0, 1 and 2.
     */
    public void populateAttachmentsSpinner() {

        attachmentSpinnerItems.clear();

        int num = 0;
        for (attachment pdf : Pdfs) {
            attachmentSpinnerItem pdfItem = new attachmentSpinnerItem();
            pdfItem.setType("pdf");
            pdfItem.setTitle(pdf.getTitle());
            pdfItem.setPosInTypeArray(num);
            attachmentSpinnerItems.add(pdfItem);
            num++;
        }

        num = 0;
        for (attachment vid : Videos) {
            attachmentSpinnerItem vidItem = new attachmentSpinnerItem();
            vidItem.setType("video");
            vidItem.setTitle(vid.getTitle());
            vidItem.setPosInTypeArray(num);
            attachmentSpinnerItems.add(vidItem);
            num++;
        }

        num = 0;
        for (textAttachment text : Texts) {
            attachmentSpinnerItem textItem = new attachmentSpinnerItem();
            textItem.setType("text");
            textItem.setTitle(text.getTitle());
            textItem.setPosInTypeArray(num);
            attachmentSpinnerItems.add(textItem);
            num++;
        }

        // Reset so the selection callback caused by setting a new adapter is ignored and only
        // later user choices open anything.
        attachmentsSpinnerSet = false;


        ArrayList<String> testArray = new ArrayList<String>();
        for (attachmentSpinnerItem AI: attachmentSpinnerItems) {
            testArray.add(AI.getTitle());
        }
        Log.d("PTD","Att items count " + Integer.toString(testArray.size()));

        // The adapter is replaced only when there are items, so with none the spinner keeps any
        // adapter it had before.
        if (testArray.size() > 0) {
            AttachmentsAdapter attachmentsSpinnerAdapter = new AttachmentsAdapter(mContext, R.layout.attachments_spinner_item_layout, testArray);
            attachmentsSpinner.setAdapter(attachmentsSpinnerAdapter);
        }



        // Reattaches the listener, which resets attachmentsSpinnerSet again.
        attachmentsSpinnerListenAndLoad();
    }

    /**
     * Spinner adapter whose closed view and drop-down rows both show the attachment title and a
     * type icon. It reads attachmentSpinnerItems by position, so that list must stay in the same
     * order as the titles given to the adapter.
     */
    public class AttachmentsAdapter extends ArrayAdapter<String> {

        public AttachmentsAdapter(Context context, int textViewResourceId, ArrayList<String> values) {
            super(context, textViewResourceId, values);
        }

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // Builds a row with the attachment title and an icon for its type
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row on every call and does not reuse convertView.
            View listItemUser = getLayoutInflater().inflate(R.layout.attachments_spinner_item_layout, parent, false);
            TextView title_txt = (TextView) listItemUser.findViewById(R.id.title);
            title_txt.setText(attachmentSpinnerItems.get(position).getTitle());

            ImageView theImage = (ImageView) listItemUser.findViewById(R.id.attachmentsSpinnerImage);

            String type = attachmentSpinnerItems.get(position).getType();

            // Icons are chosen by the type strings set in populateAttachmentsSpinner; a row whose
            // type matches none keeps the layout's default image.
            if (type == "pdf") {
                theImage.setImageResource(R.drawable.pdf_icon);
            } else if (type == "video") {
                theImage.setImageResource(R.drawable.video_icon);
            } else if (type == "text") {
                theImage.setImageResource(R.drawable.text_icon);
            }

            return listItemUser;
        }
    }

    /**
     * One row of the attachments spinner: its type ("pdf", "video" or "text"), title and index
     * into the Pdfs, Videos or Texts list.
     */
    public class attachmentSpinnerItem {
        private String type;
        private String title;
        private int posInTypeArray;

        public void setType(String value) {
            this.type = value;
        }
        public String getType() {
            return this.type;
        }
        public void setTitle(String value) {
            this.title = value;
        }
        public String getTitle() {
            return this.title;
        }
        public void setPosInTypeArray(int value) {
            this.posInTypeArray = value;
        }
        public int getPosInTypeArray() {
            return this.posInTypeArray;
        }
    }


    /**
     * Opens the attachments spinner's drop-down, as the attachments menu item does.
     */
    public void workAttachmentsSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.attachments_spinner);
        spinner.performClick();

    }
    /**
     * Opens the chosen attachment. The first selection callback after setup only sets
     * attachmentsSpinnerSet, since setting an adapter fires one; later selections open a local
     * file when one with the attachment's name is in PTDVideos, and the remote URL otherwise.
     */
    public void attachmentsSpinnerListenAndLoad() {

        attachmentsSpinnerSet = false;
        //Listen to any spinner selections
        Spinner spinner = (Spinner) findViewById(R.id.attachments_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View newView, int position, long id) {
                Log.d("PTD","item selected first" +Integer.toString(position));
                if (attachmentsSpinnerSet) {
                    Log.d("PTD","item selected" +Integer.toString(position));
                    // With an empty adapter a toast is shown instead of opening anything.
                    if (attachmentsSpinner.getAdapter().getCount() > 0) {
                        attachmentSpinnerItem item = attachmentSpinnerItems.get(position);


                        // The item's index into its own typed list picks the attachment, so the
                        // flat position and the typed index can differ.
                        if (item.getType().equals("pdf")) {

                            int p = item.getPosInTypeArray();
                            String fileName = Pdfs.get(p).getFileName();
                            ArrayList<String> localVids = getVideoFileList();
                            String local_vid = "no";
                            for (String vid : localVids) {
                                if (vid.equals(fileName)) {
                                    local_vid = "yes";
                                }
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // A local PDF opens from its file URI as application/pdf; otherwise
                            // its URL is wrapped in an online document viewer address and opened
                            // as text/html.
                            if (local_vid.equals("yes")) {
                                File file = mContext.getExternalFilesDir(null);
                                Uri uri = Uri.fromFile(new File(file, File.separator + "PTDVideos/" + fileName));
                                intent.setDataAndType(uri, "application/pdf");
                            } else {
                                String url = "http://docs.google.com/viewer?url=" + Pdfs.get(p).getUrl();
                                intent.setDataAndType(Uri.parse(url), "text/html");
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // When no installed app can handle the intent, startActivity throws
                            // and a toast asks for a PDF viewer instead.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getBaseContext(), "You need to install a PDF viewer app to read PDF's", Toast.LENGTH_SHORT).show();
                            }
                        } else if (item.getType().equals("text")) {

                            // Text attachments open in the InstNut screen, as the phase
                            // instructions do.
                            int p = item.getPosInTypeArray();

                            String text = Texts.get(p).getContent();
                            String title = Texts.get(p).getTitle();

                            Intent intent = new Intent(getBaseContext(), InstNut.class);
                            intent.putExtra("title",title);
                            intent.putExtra("data",text);
                            intent.putExtra("backTo","prog");
                            startActivity(intent);
                        } else if (item.getType().equals("video")){
                            int p = item.getPosInTypeArray();
                            String fileName = Videos.get(p).getFileName();
                            ArrayList<String> localVids = getVideoFileList();
                            String local_vid = "no";
                            for (String vid : localVids) {
                                if (vid.equals(fileName)) {
                                    local_vid = "yes";
                                }
                            }
                            // A local video opens from its file URI, and otherwise the attachment
                            // URL is opened as video/mp4.
                            if (local_vid.equals("yes")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File file = mContext.getExternalFilesDir(null);
                                Uri uri = Uri.fromFile(new File(file, File.separator + "PTDVideos/" + fileName));
                                intent.setDataAndType(uri, "video/mp4");
                                startActivity(intent);
                            } else {
                                String url = Videos.get(p).getUrl();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "video/mp4");
                                startActivity(intent);
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
                    }
                } else {
                    attachmentsSpinnerSet = true;
                }

            }
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * The rotator is shown during the background fetch and while any record save is running, and
     * hidden when those finish.
     */
    public void startProgress() {
        progressRotator.setVisibility(View.VISIBLE);
    }
    public void stopProgress() {
        progressRotator.setVisibility(View.GONE);
    }

    /**
     * Toggles the timer panel and tells it whether it was opened or closed.
     */
    public void fabTimerClicked(View v) {
        if (timerView.getVisibility() == View.GONE) {
            timerView.setVisibility(View.VISIBLE);
            timerView.opened();
        } else {
            timerView.setVisibility(View.GONE);
            timerView.closed();
        }
    }

}
