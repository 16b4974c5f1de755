/*
 * Builds one exercise card from exercise_view_layout. Its setters fill the number-letter, name,
 * thumbnail, prescription line and connector lines, and its click listeners forward to the
 * Communicator, so setCommunicator and the two intents must be set before the first click.
 * setRecordsFromJSON and setRecordNote add rows to the record panel; each row's Save builds a map
 * and passes it to the Communicator. checkForSaveLaters reads the fields those calls created, so
 * it runs after them. It fills the fields from saves queued under "recordsToServer" and posts them
 * in the background.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One exercise card: number-letter, name, thumbnail, prescription and circuit connector, with Play,
 * Results and a Record toggle that opens a panel for saving a set's record or a note. The screen
 * holding the card does the saving through the Communicator.
 */
public class ExerciseView extends LinearLayout {

    /**
     * Implemented by the screen that holds the card. top is the card's getTop() when the panel
     * toggles.
     */
    public interface Communicator {
        void resultsOpened(String numLet, String exerciseId, int top);
        void resultsClosed(String numLet, String exerciseId, int top);
        void goResults(Intent intent);
        void playExercise(Intent intent);
        void saveRecord(Map<String, String> record);
        void saveNote(Map<String, String> note);
    }

    Context mContext;
    FileHelper fileHelper;
    Communicator communicator;
    public String numLet = "";
    String entryId = "";
    String exerciseId = "";
    String custom = "";
    String customVid = "";
    String videoFilename = "";
    String videoURL = "";
    Intent goExerciseIntent, goResultsIntent;
    /**
     * Tracks whether the record panel is showing; only setOpen changes it.
     */
    boolean isOpen = false;

    TextView numLetView, nameView, prescriptionView;
    ImageView thumbView;
    Button recordButton;
    ViewGroup recordPanel;
    View lineTop, lineBottom, bottomSpace;
    EditText noteField;
    /**
     * Record fields by set id, in recordset order.
     */
    Map<String, EditText> recordFields = new LinkedHashMap<>();
    /**
     * Prescription values by label, in the order the setters are first called.
     */
    Map<String, String> prescription = new LinkedHashMap<>();

    public ExerciseView(Context context) {
        super(context);
        mContext = context;
        fileHelper = new FileHelper(context);
        setOrientation(LinearLayout.VERTICAL);
        // attachToRoot true inflates the layout's views directly into this LinearLayout, so the
        // findViewById calls below search its children.
        LayoutInflater.from(context).inflate(R.layout.exercise_view_layout, this, true);

        numLetView = (TextView) findViewById(R.id.exNumLet);
        nameView = (TextView) findViewById(R.id.exName);
        prescriptionView = (TextView) findViewById(R.id.exPrescription);
        thumbView = (ImageView) findViewById(R.id.exThumb);
        recordButton = (Button) findViewById(R.id.exRecord);
        recordPanel = (ViewGroup) findViewById(R.id.exRecordPanel);
        lineTop = findViewById(R.id.exLineTop);
        lineBottom = findViewById(R.id.exLineBottom);
        bottomSpace = findViewById(R.id.exBottomSpace);

        // The lambdas read communicator and the intents at click time, so these can be set after
        // construction.
        OnClickListener play = v -> communicator.playExercise(goExerciseIntent);
        thumbView.setOnClickListener(play);
        nameView.setOnClickListener(play);
        findViewById(R.id.exResults).setOnClickListener(v -> communicator.goResults(goResultsIntent));
        // Opening also undims the card, so a card the screen dimmed returns to full opacity. Each
        // toggle reports to the Communicator.
        recordButton.setOnClickListener(v -> {
            if (isOpen) {
                setOpen(false);
                communicator.resultsClosed(numLet, exerciseId, getTop());
            } else {
                setOpen(true);
                unDim();
                communicator.resultsOpened(numLet, exerciseId, getTop());
            }
        });
    }

    public void setCommunicator(Communicator communicator) { this.communicator = communicator; }

    public void setNumberLetter(String numLet) {
        this.numLet = numLet;
        numLetView.setText(numLet);
    }

    public void setEntryIdExerciseId(String entryId, String exerciseId) {
        this.entryId = entryId;
        this.exerciseId = exerciseId;
    }

    public void setExerciseName(String name, boolean showName) {
        nameView.setText(name);
        // GONE removes the name's space, not just its text.
        nameView.setVisibility(showName ? VISIBLE : GONE);
    }

    public void setThumbResource(int resId) { thumbView.setImageResource(resId); }

    public void setThumbBitmap(Bitmap bitmap) { thumbView.setImageBitmap(bitmap); }

    /**
     * Fetches the thumbnail in the background; on failure the thumbnail stays empty.
     */
    public void setThumbFromUrl(final String url, String fileName) {
        // THREAD_POOL_EXECUTOR lets several cards load their thumbnails in parallel instead of
        // queueing on AsyncTask's serial default.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... none) {
                // try-with-resources closes the stream. decodeStream gives null for data it cannot
                // decode, and the thumbnail then stays as it was.
                try (InputStream input = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    Log.e("PTD", "Thumb " + url + ": " + e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    thumbView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setCustom(String custom, String customVid) {
        this.custom = custom;
        this.customVid = customVid;
    }

    public void setSets(String value) { setPrescription("Sets", value); }
    public void setReps(String value) { setPrescription("Reps", value); }
    public void setTempo(String value) { setPrescription("Tempo", value); }
    public void setRest(String value) { setPrescription("Rest", value); }
    public void setTime(String value) { setPrescription("Time", value); }
    public void setIntensity(String value) { setPrescription("Intensity", value); }

    /**
     * Shows the non-empty values, e.g. "Sets: 3   Reps: 10".
     */
    private void setPrescription(String label, String value) {
        // Putting an existing label keeps its first position in the LinkedHashMap, and an empty
        // value hides that label. For example, setSets("3"), setReps("10"), then setSets("") shows
        // "Reps: 10".
        prescription.put(label, value);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : prescription.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                text.append(text.length() > 0 ? "   " : "").append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        prescriptionView.setText(text);
    }

    public void setVideofilename(String videoFilename) { this.videoFilename = videoFilename; }

    public void setVideoURL(String videoURL) { this.videoURL = videoURL; }

    /**
     * "start" draws the connector below the number, "middle" above and below, "end" above and
     * "none" hides it.
     */
    public void setCircuitConnectionState(String state) {
        // Any other state leaves both lines invisible, as "none" does. INVISIBLE rather than GONE
        // keeps the lines' space.
        lineTop.setVisibility(state.equals("middle") || state.equals("end") ? VISIBLE : INVISIBLE);
        lineBottom.setVisibility(state.equals("start") || state.equals("middle") ? VISIBLE : INVISIBLE);
    }

    public void setHasBottomSpace(boolean hasSpace) { bottomSpace.setVisibility(hasSpace ? VISIBLE : GONE); }

    public void setGoExerciseIntent(Intent intent) { goExerciseIntent = intent; }

    public void setGoResultsIntent(Intent intent) { goResultsIntent = intent; }

    /**
     * One row per recordset ({set_id, title}), its field holding the last record for that set.
     */
    public void setRecordsFromJSON(JSONObject lastRecord, JSONArray recordSets) {
        // Rows follow the recordSets order. lastRecord.optString gives "" for a set with no last
        // value. A repeated set_id adds a second row, but recordFields keeps only the later field.
        for (int i = 0; i < recordSets.length(); i++) {
            JSONObject recordSet = recordSets.optJSONObject(i);
            String setId = recordSet.optString("set_id");
            recordFields.put(setId, addRecordRow(recordSet.optString("title"), lastRecord.optString(setId), setId));
        }
    }

    /**
     * The note row ({note, date}); it follows the record rows.
     */
    public void setRecordNote(JSONObject lastRecordNote) {
        // The null set id marks this row's Save as a note save.
        noteField = addRecordRow(mContext.getString(R.string.prog_note), lastRecordNote.optString("note"), null);
    }

    /**
     * Save sends the field's value as a record of setId, or as the note when setId is null.
     */
    private EditText addRecordRow(String title, String value, final String setId) {
        // Inflating with the panel as parent but attachToRoot false gives the row the panel's
        // layout params; addView then attaches it.
        View row = LayoutInflater.from(mContext).inflate(R.layout.exercise_record_row, recordPanel, false);
        ((TextView) row.findViewById(R.id.recordTitle)).setText(title);
        final EditText field = (EditText) row.findViewById(R.id.recordValue);
        field.setText(value);
        // The field is read when Save is clicked, so the value sent is whatever was typed by then.
        row.findViewById(R.id.recordSave).setOnClickListener(v -> save(setId, field.getText().toString()));
        recordPanel.addView(row);
        return field;
    }

    private void save(String setId, String value) {
        // Only an exactly empty value is refused; whitespace passes and is sent.
        if (value.equals("")) {
            Toast.makeText(mContext, R.string.prog_empty_value, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("entry_id", entryId);
        // type is always the literal "exerciseId", and extra_id carries the actual exercise id.
        map.put("type", "exerciseId");
        map.put("extra_id", exerciseId);
        // Today in the device's default locale and time zone, as day, short month name and year.
        map.put("date", new SimpleDateFormat("dd MMM yyyy").format(new Date()));
        if (setId == null) {
            map.put("note", value);
            communicator.saveNote(map);
        } else {
            map.put("set_id", setId);
            map.put("value", value);
            communicator.saveRecord(map);
        }
    }

    private void setOpen(boolean open) {
        isOpen = open;
        recordPanel.setVisibility(open ? VISIBLE : GONE);
        recordButton.setText(open ? R.string.prog_close : R.string.prog_record);
    }

    public boolean getIsOpen() { return isOpen; }

    /**
     * Closes the panel without telling the Communicator.
     */
    public void closeSesameInBackground() { setOpen(false); }

    public void dim() { setAlpha(0.4f); }

    public void unDim() { setAlpha(1f); }

    /**
     * On the exercise screen the panel is open from the start and the video stands in for the
     * thumbnail.
     */
    public void setOnShowExercise(boolean onShowExercise) {
        // false does nothing: it neither closes the panel nor shows the thumbnail again.
        if (onShowExercise) {
            setOpen(true);
            thumbView.setVisibility(GONE);
        }
    }

    /**
     * Finds this card's queued saves in "recordsToServer": "recmaps" + set id + "e" + entry id +
     * "exerciseId" + exercise id + "d" + yyyyMMdd for records, and "notemape" + entry id + ... for
     * notes. Their values are shown in the fields; when online each is posted in the background and
     * dropped from the queue, file and all, once the server accepts it.
     */
    public void checkForSaveLaters() {
        // LinkedHashMap keeps the queue's order, so saves are posted in the order they were
        // queued.
        final Map<String, Map<String, String>> queued = new LinkedHashMap<>();
        // With entryId "12" and exerciseId "7", tail is "e12exerciseId7d". The date after it is
        // not matched, so queued saves from any day match. If several match one field, the later
        // one's text stays.
        String tail = "e" + entryId + "exerciseId" + exerciseId + "d";
        for (String name : fileHelper.loadArray("recordsToServer")) {
            if (name.startsWith("notemap" + tail)) {
                Map<String, String> map = fileHelper.readMapFromFile(name);
                // noteField is null until setRecordNote runs, so that call must come first
                // whenever a note is queued.
                noteField.setText(map.get("note"));
                queued.put(name, map);
            }
            for (Map.Entry<String, EditText> field : recordFields.entrySet()) {
                if (name.startsWith("recmaps" + field.getKey() + tail)) {
                    Map<String, String> map = fileHelper.readMapFromFile(name);
                    field.getValue().setText(map.get("value"));
                    queued.put(name, map);
                }
            }
        }
        // Offline, the fields still show the queued values, but nothing is posted and the queue is
        // untouched.
        if (queued.isEmpty() || !fileHelper.haveNetworkConnection()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                // Posts run one after another on a single background thread. A save whose reply
                // has errors, has no "errors" array or fails to post stays queued for the next
                // call.
                for (Map.Entry<String, Map<String, String>> save : queued.entrySet()) {
                    try {
                        String reply = fileHelper.postToServer(save.getValue());
                        if (new JSONObject(reply).getJSONArray("errors").length() == 0) {
                            fileHelper.removeFromSavedArray(save.getKey(), "recordsToServer");
                            // The queued map's file is deleted only after its name has left the
                            // "recordsToServer" list.
                            mContext.deleteFile(save.getKey());
                        }
                    } catch (Exception e) {
                        Log.e("PTD", "Queued save " + save.getKey() + ": " + e.toString());
                    }
                }
                return null;
            }
        }.execute();
    }
}
