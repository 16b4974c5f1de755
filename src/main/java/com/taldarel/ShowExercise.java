/*
 * Shows one exercise from a training program and lets the user log results for it. onCreate reads
 * the ids, prescription strings and three JSON payloads from the launching Intent. It fills an
 * ExerciseView at the top of the scroll content, sizes the video area and then either plays a
 * looping video or shows a notice that there is no video. Saves of records and notes come back
 * from the ExerciseView through the Communicator callbacks. Each save is posted in the background
 * when a network connection is available, or written to a local queue when it isn't. The
 * savingRecordsInProgress counter is shared by all running SaveRecordTasks and decides when the
 * spinner is shown and hidden.
 */
package com.taldarel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;
import com.taldarel.views.TimerView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowExercise extends AppCompatActivity implements MediaPlayer.OnPreparedListener, ExerciseView.Communicator {

    Context mContext;
    TextView noteView;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    ViewGroup scrollInside;
    ViewGroup progressRotator;
    FloatingActionButton fabTimer;
    TimerView timerView;
    int entryId;
    int exerciseId;
    /**
     * Prescription and media fields are copied straight from Intent extras in onCreate. videoURL,
     * custom and customVid must be non-null, because setUpVideo calls equals on them directly.
     */
    String sets = null;
    String reps = null;
    String tempo = null;
    String rest = null;
    String time = null;
    String intensity = null;
    String excersiseName = null;
    String note = null;
    String custom = null;
    String thumbFilename = null;
    String videoFilename = null;
    String thumbURL = null;
    String videoURL = null;
    String customVid = null;
    /**
     * These hold the parsed recordsetsJSON, lastRecordNoteJSON and lastRecordsJSON extras, which
     * are passed unchanged to ExerciseView.setRecordsFromJSON and setRecordNote.
     */
    JSONArray recordsets;
    JSONObject lastRecordNote;
    JSONObject lastRecords;

    private String compVideoPath;

    ProgressDialog progDailog;
    /**
     * Counts SaveRecordTasks that have started but not yet finished. It is changed only in
     * onPreExecute and onPostExecute, which run on the UI thread, so plain int arithmetic is
     * enough.
     */
    int savingRecordsInProgress = 0;
    List<Exception> exceptions = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // All setup sits in one try block, so any failure is only logged and every later step is
        // skipped. A missing id, bad JSON or a null extra can therefore leave a partly built
        // screen instead of a crash.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.show_exercise_layout);
            noteView = (TextView)findViewById(R.id.noteView);
            scrollInside = (ViewGroup)findViewById(R.id.exercise_scroll_inside);
            progressRotator = (ViewGroup)findViewById(R.id.rotator_holder);
            // These views must be looked up before setColors runs, because it styles
            // progressRotator and fabTimer.
            timerView = (TimerView)findViewById(R.id.timerView);
            fabTimer = (FloatingActionButton)findViewById(R.id.fabTimer);

            //Get info from previous activity

            Intent backtoActivity = getIntent();
            String incomingExerciseId = backtoActivity.getStringExtra("exerciseId");
            // Integer.parseInt throws NumberFormatException if the extra is missing or not a plain
            // integer, which ends onCreate through the catch.
            exerciseId = Integer.parseInt(incomingExerciseId);
            String incomingEntryId = backtoActivity.getStringExtra("entryId");
            entryId = Integer.parseInt(incomingEntryId);

            sets = backtoActivity.getStringExtra("sets");
            reps = backtoActivity.getStringExtra("reps");
            tempo = backtoActivity.getStringExtra("tempo");
            rest = backtoActivity.getStringExtra("rest");
            intensity = backtoActivity.getStringExtra("intensity");
            time = backtoActivity.getStringExtra("time");
            excersiseName = backtoActivity.getStringExtra("excersiseName");
            note = backtoActivity.getStringExtra("note");
            custom = backtoActivity.getStringExtra("custom");
            customVid = backtoActivity.getStringExtra("customVid");
            thumbFilename = backtoActivity.getStringExtra("thumbFilename");
            videoFilename = backtoActivity.getStringExtra("videoFilename");
            thumbURL = backtoActivity.getStringExtra("thumbURL");
            videoURL = backtoActivity.getStringExtra("videoURL");

            // Each JSON extra must be present and well formed. A failure here aborts onCreate
            // before the title, ExerciseView and video are set up.
            recordsets = new JSONArray(backtoActivity.getStringExtra("recordsetsJSON"));
            lastRecordNote = new JSONObject(backtoActivity.getStringExtra("lastRecordNoteJSON"));
            lastRecords = new JSONObject(backtoActivity.getStringExtra("lastRecordsJSON"));


            //Add variables to screen


            setTitle(excersiseName); //Set title on toolbar

            setColors();
            setUpExerciseView();
            String clean = Html.fromHtml(note).toString();

            // The note goes through Html.fromHtml twice. The first pass decodes entities to plain
            // text, and the second renders the result, so a stored "&lt;b&gt;x&lt;/b&gt;" becomes
            // "<b>x</b>" and then shows as bold x.
            noteView.setText( Html.fromHtml( clean ) );

            // Video setup runs last, so an exception in any earlier step means the video is never
            // configured.
            setUpVideo();
        } catch (Exception e) {
            Log.e("Exception","Show ex on create: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);

        // Both extra items use order 1 and SHOW_AS_ACTION_ALWAYS and are tinted by CustomColors.
        // The logout item comes from the inflated just_logout menu.
        menu.add(0,R.id.action_home,1,R.string.select_client).setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        /*Change colour of menu item*/
        MenuItem menuItem = menu.findItem(R.id.action_home);
        colors.menuItemColor(menuItem);

        menu.add(0,R.id.back_to_program,1,R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        /*Change colour of menu item*/
        MenuItem menuItemBack = menu.findItem(R.id.back_to_program);
        colors.menuItemColor(menuItemBack);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;
            case R.id.action_logout:
                // resetAndReauth supplies the Intent to start next. finish() removes this screen
                // so Back cannot return to it after logout.
                Intent logOutIntent = user.resetAndReauth();
                startActivity(logOutIntent);
                finish();
                return true;
            case R.id.back_to_program:
                goProgram();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts MainActivity without finishing this activity, so Back returns to this exercise.
     */
    public void goHome(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * ShowProgram is started with no extras and without finishing this screen.
     */
    public void goProgram(){
        Intent programIntent = new Intent(ShowExercise.this, ShowProgram.class);
        startActivity(programIntent);
    }


    public void setUpVideo(){

        setVideoPlayerSize();

        String filename = videoFilename;

        Uri vidPath;
        //If there is a video url set on the client side to overwrite the generic video url
        if( !videoURL.equals("") && !videoURL.equals(null) ) {
            vidPath = Uri.parse(videoURL);
        } else if(custom.equals("1")) {
            vidPath = Uri.parse(BuildConfig.CUSTEX_URL + filename);
        } else {
            vidPath = Uri.parse(BuildConfig.EXVIDEOS_URL + filename);
        }

        ArrayList<String> fileList = getVideoFileList();
        //android gets/sets videos in the following dir

        String videoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";

        String compVideoPath = videoDir + "/" + filename; //path in storage

        //check if file locally available
        Boolean localFileAvailable = fileHelper.fileExists(compVideoPath);
        String localFile = localFileAvailable ? "yes" : "no";
        VideoView videoView;
        videoView = (VideoView) findViewById(R.id.videoView);

        // A custom exercise with customVid "0" has no video, so a white panel with two lines of
        // text replaces the player. Removing the VideoView means onPrepared never fires on this
        // path.
        if(custom.equals("1") && customVid.equals("0")) {

            //create container to hold  x2 textview
            ViewGroup linLayout = (ViewGroup) findViewById(R.id.videoViewContainer);
            LinearLayout newLayoutComp = new LinearLayout(this);
            newLayoutComp.setOrientation(LinearLayout.VERTICAL);
            newLayoutComp.setBackgroundColor(Color.WHITE);
            newLayoutComp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            newLayoutComp.setGravity(Gravity.CENTER);
            //textviews telling the exercise has no video
            TextView loadingAVideoTextView = new TextView(this);
            loadingAVideoTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            loadingAVideoTextView.setText("This is a custom exercise uploaded by your trainer");
            loadingAVideoTextView.setTextColor(Color.BLACK);
            loadingAVideoTextView.setTextSize(12);
            loadingAVideoTextView.setPadding(10,0,0,10);
            newLayoutComp.addView(loadingAVideoTextView);
            TextView loadingAVideoTextView2 = new TextView(this);
            loadingAVideoTextView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            loadingAVideoTextView2.setText("It has no video");
            loadingAVideoTextView2.setTextColor(Color.BLACK);
            loadingAVideoTextView2.setTextSize(12);
            loadingAVideoTextView2.setPadding(0,0,0,10);
            newLayoutComp.addView(loadingAVideoTextView2);

            linLayout.addView(newLayoutComp);

            //remove video
            linLayout.removeView(videoView);

        } else {

            MediaController mediaController = new MediaController(this);
            // The black background stays until onPrepared makes it transparent, which covers the
            // view while the media loads.
            videoView.setBackgroundColor(Color.BLACK);

            if(localFile.equals("yes")) {
                videoView.setVideoPath(compVideoPath);//set local path
            } else {
                videoView.setVideoURI(vidPath); //set url path
            }


            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            // Playback is not started here; it starts in onPrepared once the media is ready.
            videoView.setOnPreparedListener(this);
        }
    }

    public void setUpExerciseView() {

        // Communicator is set to this, so record saves, note saves and results requests from the
        // view arrive at saveRecord, saveNote and goResults.
        ExerciseView exerciseView = new ExerciseView(this);

        exerciseView.setOnShowExercise(true);
        exerciseView.setEntryIdExerciseId(Integer.toString(entryId), Integer.toString(exerciseId));
        exerciseView.setExerciseName(excersiseName, false);
        exerciseView.setSets(sets);
        exerciseView.setCustom(custom,customVid);
        exerciseView.setReps(reps);
        exerciseView.setRest(rest);
        exerciseView.setTempo(tempo);
        exerciseView.setTime(time);
        exerciseView.setIntensity(intensity);
        exerciseView.setRecordsFromJSON(lastRecords, recordsets);
        exerciseView.setRecordNote(lastRecordNote);
        exerciseView.setCommunicator(this);
        exerciseView.setVideofilename(videoFilename);
        exerciseView.setVideoURL(videoURL);

        exerciseView.checkForSaveLaters();

        // The Intent for the results screen is built here but only handed to the view. It is
        // launched later when the view calls goResults.
        Intent resultsIntent = new Intent(mContext, ResultsMain.class);
        resultsIntent.putExtra("backTo","prog");
        resultsIntent.putExtra("extraExerciseType","exerciseId");
        resultsIntent.putExtra("title",excersiseName);
        resultsIntent.putExtra("theId",Integer.toString(exerciseId));
        exerciseView.setGoResultsIntent(resultsIntent);

        // Index 0 places the exercise card above any other content in the scroll container.
        scrollInside.addView(exerciseView,0);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        VideoView videoView = (VideoView)findViewById(R.id.videoView);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        // The video loops and starts as soon as it is ready, with no action from the user.
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        removeLoadVideoText();
    }

    public void setVideoPlayerSize(){
        int mWidth;
        int mHeight;

        Display display = getWindowManager().getDefaultDisplay();
        // API 13 and above read the size through getSize into a Point, while older versions fall
        // back to getWidth and getHeight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            mWidth = size.x;
            mHeight = size.y;
        } else {
            mWidth = display.getWidth();  // deprecated
            mHeight = display.getHeight();  // deprecated
        }
        int finalHeight;
        int finalWidth;

        // The player is limited to 40% of screen height. Below that limit the width fills the
        // screen and the height follows from the 1.77866 ratio applied outside a 30-pixel margin.
        // On 1080x1920, 540 < 768, so the height is round(1050/1.77866 + 30) = 620 and the width
        // is 1080. On 1920x1080, 960 >= 432, so the height is 432 and the width is
        // round(402*1.77866 + 30) = 745.
        if((mWidth / 2) < (.4 * mHeight)) {//way too long
            double videoHeight = ((mWidth - 30) / 1.77866);
            finalHeight = round(videoHeight+30);
            finalWidth = mWidth;
        } else {
            finalHeight = round(.4 * mHeight);
            finalWidth = round(((finalHeight-30) * 1.77866)+30);
        }

        ViewGroup videoContainer;
        videoContainer = (ViewGroup)findViewById(R.id.videoViewContainer);

        // The computed pixel size replaces the container's layout params outright.
        AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(finalWidth,finalHeight);
        videoContainer.setLayoutParams(layoutParams);
    }

    /**
     * Rounds half away from zero: 2.4 becomes 2, 2.5 becomes 3 and -2.5 becomes -3. The int cast
     * on the magnitude clamps values beyond the int range.
     */
    private int round( double d ){
        double dAbs = Math.abs(d);
        int i = (int) dAbs;
        double result = dAbs - i;
        if( result < 0.5 ){
            return d<0 ? -i : i;
        } else {
            return d<0 ? -(i+1) : i+1;
        }
    }

    public static boolean isNumeric(String str) {
        // Accepts "-12" and "3.5" but rejects "+1", ".5", "1." and the empty string. A null
        // argument throws NullPointerException.
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    public ArrayList<String> getVideoFileList() {
        ArrayList<String> FileList = new ArrayList<>();

        String videoDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";

        File fileDirObj;
        fileDirObj = new File(videoDir);
        // listFiles returns null when the directory is missing or unreadable, and then the list
        // stays empty. Only bare file names are collected, not full paths.
        File[] fListVideo = fileDirObj.listFiles();

        if(fListVideo != null)
            for (int i = 0; i < fListVideo.length; i++) {

                FileList.add(fListVideo[i].getName());

            }
        return FileList;

    }

    public void addLoadVideoText(){

    }

    public void removeLoadVideoText(){

    }

    public void setColors(){
        // Requires progressRotator and fabTimer to be assigned already, since both are styled
        // here.
        ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);

        //Update background image behind main content
        ViewGroup bigRedLl = (ViewGroup)findViewById(R.id.background_layout);
        colors.updateBackgroundImage(bigRedLl);
        colors.updateProgressRotator(progressRotator);
        colors.updateFloatingActionButton(fabTimer);

    }

    @Override
    public void resultsOpened(String type, String refId, int childCardNum) {

    }

    @Override
    public void resultsClosed(String type, String refId, int childCardNum) {

    }

    @Override
    public void goResults(Intent resultsIntent) {
        // Launches whatever Intent the ExerciseView passes, normally the results Intent set in
        // setUpExerciseView.
        startActivity(resultsIntent);
    }

    @Override
    public void playExercise(Intent playExerciseIntent){

    }

    @Override
    public void saveRecord(Map<String,String> recMap) {

        //add to recMap that we need 'save_phase_id' to be the current phase's ID
        recMap.put("save_phase_id",Integer.toString(user.getProgramId()));
        //add other necessary fields
        recMap.put("rtype","saveTrackingRecord");
        recMap.put("uid",Integer.toString(user.getUserId()));
        recMap.put("token",user.getToken());



        // Connectivity is checked once, at call time. If the connection drops after this point,
        // SaveRecordTask queues the save when its post fails.
        if(fileHelper.haveNetworkConnection()){

            SaveRecordTask saveRec = new SaveRecordTask();
            saveRec.execute((recMap));

        }
        else {
            // Offline records are queued under a marker that starts with "recmaps", the set_id and
            // "e". For example, set_id 7 gives the prefix "recmaps7e".
            saveRecordToSaveLater(recMap,"recmaps"+recMap.get("set_id")+"e");
        }

    }

    private void saveRecordToSaveLater(Map<String,String> recMap, String markerType) {

        try{

            // The date must be in "dd MMM yyyy" form and is parsed with the default locale. Any
            // parse failure or null date is caught and logged, and then nothing is queued.
            String dateString = recMap.get("date");
            //Every time it is a new day add to the exercise save
            DateFormat dFormatter = new SimpleDateFormat("dd MMM yyyy");
            Date date = dFormatter.parse(dateString);
            //This is for the file name where the marker is held
            dFormatter = new SimpleDateFormat("yyyyMMdd");
            String dateAsFileName = dFormatter.format(date);

            // The file name joins the marker, entry_id, type, extra_id, "d" and the date as
            // yyyyMMdd. Two saves with the same values on the same day produce the same name.
            String newSaveLater = markerType + recMap.get("entry_id") + recMap.get("type") + recMap.get("extra_id") + "d" + dateAsFileName;

            fileHelper.writeMapToFile(recMap,newSaveLater);
            // The file name is also recorded in the "recordsToServer" list so that queued saves
            // can be found later.
            fileHelper.addToSavedArrayNoDuplicate(newSaveLater,"recordsToServer");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("PTD","Exception Caught: "+e.toString());
        }
    }



    @Override
    public void saveNote(Map<String,String> noteMap) {

        // Notes send trainer_id and client_id in addition to the fields a record send carries.
        noteMap.put("rtype","uploadTrackingNote");
        noteMap.put("uid",Integer.toString(user.getUserId()));
        noteMap.put("token",user.getToken());
        noteMap.put("save_phase_id",Integer.toString(user.getProgramId()));
        noteMap.put("trainer_id",Integer.toString(user.getTrainerId()));
        noteMap.put("client_id",Integer.toString(user.getClientId()));


        if(fileHelper.haveNetworkConnection()){

            SaveRecordTask saveRec = new SaveRecordTask();
            saveRec.execute((noteMap));

        }
        else {
            // The note marker has no set id, so the queue name of a note depends only on entry,
            // type, extra id and day.
            saveRecordToSaveLater(noteMap,"notemape");
        }
    }

    public String tryThis(){
        return "hi";
    }

    private class SaveRecordTask extends AsyncTask<Map<String, String>, String, String> {
        @Override
        protected void onPreExecute() {
            // Only the first of several overlapping saves shows the spinner.
            if(savingRecordsInProgress == 0)
                startProgress();

            savingRecordsInProgress += 1;


        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            Map<String,String> checkRes;
            String resString = "";
            checkRes = params[0];

            try {
                // Runs on a background thread. Any exception queues the save as when offline and
                // returns "noInternet", which onPostExecute reports.
                resString = fileHelper.postToServer(checkRes);

            }

            catch(Exception e)
            {
                e.printStackTrace();
                saveRecordToSaveLater(checkRes, checkRes.containsKey("set_id") ? "recmaps" + checkRes.get("set_id") + "e" : "notemape");
                //Return result so that postexecute knows something didn't quite work right.
                return "noInternet";
            }

            return resString;
        }

        @Override
        protected void onProgressUpdate(String... val) {
		    /* Not implemented yet
		    */
        }

        @Override
        protected void onPostExecute(String val) {
            for (Exception e : exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

            savingRecordsInProgress -= 1;

            // The spinner is hidden only when the last outstanding save finishes.
            if(savingRecordsInProgress == 0)
                stopProgress();

            // Only the exact response "noInternet", which a failure returns, shows a message. Other
            // responses are not inspected.
            if(val.equals("noInternet"))
                Toast.makeText(getBaseContext(), "There was a problem with your intenet connection", Toast.LENGTH_LONG).show();


        }
    }

    public void startProgress(){

        progressRotator.setVisibility(View.VISIBLE);

    }

    public void stopProgress(){

        progressRotator.setVisibility(View.GONE);

    }

    public void fabTimerClicked(View v){
        // Each press toggles the timer between GONE and VISIBLE and calls opened or closed on
        // TimerView to match the new state.
        if(timerView.getVisibility() == View.GONE) {
            timerView.setVisibility(View.VISIBLE);
            timerView.opened();
        } else {
            timerView.setVisibility(View.GONE);
            timerView.closed();
        }
    }



}
