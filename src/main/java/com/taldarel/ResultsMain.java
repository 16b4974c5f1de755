/*
 * Requests one exercise's saved set values and notes from the server and lists them grouped by
 * day. onCreate builds the request from the stored login and the intent extras, and GetResultsTask
 * posts it off the UI thread. showResults then parses the reply, collects lines per day in a
 * reverse-ordered TreeMap, and appends a bold date header followed by that day's lines to
 * resultsHolder. resultsMessage shows the server's first error, a no-results notice or a problem
 * notice.
 */
package com.taldarel;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The saved results of one exercise (extras title, extraExerciseType, theId, backTo), fetched with
 * getResults and listed by date, newest first: each day's set values, then its notes.
 */
public class ResultsMain extends AppCompatActivity {

    PTDUser user;
    FileHelper fileHelper;
    LinearLayout resultsHolder;
    TextView resultsMessage;
    String backTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_main_layout);
        user = new PTDUser(this);
        fileHelper = new FileHelper(this);
        resultsHolder = (LinearLayout) findViewById(R.id.resultsHolder);
        resultsMessage = (TextView) findViewById(R.id.resultsMessage);

        Intent intent = getIntent();
        backTo = intent.getStringExtra("backTo");
        setTitle(intent.getStringExtra("title"));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        new CustomColors(this).updateActionBar(actionBar);

        // LinkedHashMap keeps insertion order, so iterating the map yields rtype first and id
        // last.
        Map<String, String> request = new LinkedHashMap<>();
        request.put("rtype", "getResults");
        request.put("token", user.getToken());
        request.put("uid", Integer.toString(user.getUserId()));
        request.put("cuid", Integer.toString(user.getClientId()));
        // type and id come straight from the extras and are null when the launching screen omits
        // them.
        request.put("type", intent.getStringExtra("extraExerciseType"));
        request.put("id", intent.getStringExtra("theId"));
        new GetResultsTask().execute(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the program ("prog") or home; logout clears the login.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, "prog".equals(backTo) ? ShowProgram.class : MainActivity.class);
            // setFlags replaces all flags with CLEAR_TOP alone; without SINGLE_TOP, an existing
            // instance of the target is finished and recreated rather than reused.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_logout) {
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetResultsTask extends AsyncTask<Map<String, String>, Void, String> {
        @Override
        protected String doInBackground(Map<String, String>... request) {
            try {
                return fileHelper.postToServer(request[0]);
            } catch (Exception e) {
                Log.e("PTD", "getResults: " + e.toString());
                // "noInternet" is not JSON, so showResults fails to parse it and shows the
                // results-problem message.
                return "noInternet";
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            showResults(reply);
        }
    }

    /**
     * Dates are "dd MMM yyyy", as the screens save them.
     */
    void showResults(String reply) {
        try {
            JSONObject replyJson = new JSONObject(reply);
            // getJSONArray throws when errors, results or notes is missing, which also ends in the
            // problem message; when errors has entries, only the first one is shown.
            if (replyJson.getJSONArray("errors").length() > 0) {
                resultsMessage.setText(replyJson.getJSONArray("errors").optString(0));
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
            // reverseOrder puts the newest date first. Each day's list keeps insertion order, so
            // all of that day's set values come before its notes.
            Map<Date, List<String>> days = new TreeMap<>(Collections.reverseOrder());
            JSONArray results = replyJson.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                // For example, set_id 2 with value 80 produces the line "Set 2: 80".
                addLine(days, format, result.optString("date"), "Set " + result.optString("set_id") + ": " + result.optString("value"));
            }
            JSONArray notes = replyJson.getJSONArray("notes");
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i);
                addLine(days, format, note.optString("date"), "Note: " + note.optString("note"));
            }
            // An empty string when any day exists, so the message area shows nothing above the
            // list; otherwise the no-results text.
            resultsMessage.setText(days.isEmpty() ? getString(R.string.prog_no_results) : "");
            for (Map.Entry<Date, List<String>> day : days.entrySet()) {
                // Headers are re-formatted from the parsed Date, so date strings that parse to the
                // same day, with or without a leading zero, merge under one header.
                TextView header = addText(format.format(day.getKey()));
                header.setTypeface(null, Typeface.BOLD);
                // Raw pixels: 24 above each header and 4 below it.
                header.setPadding(0, 24, 0, 4);
                for (String line : day.getValue()) {
                    addText(line);
                }
            }
        } catch (Exception e) {
            Log.e("PTD", "Results: " + e.toString());
            resultsMessage.setText(R.string.prog_results_problem);
        }
    }

    private void addLine(Map<Date, List<String>> days, SimpleDateFormat format, String date, String line) {
        // MMM is matched against month names of the device's default locale; with a ParsePosition,
        // an unparsable string yields null rather than throwing here.
        Date day = format.parse(date, new ParsePosition(0));
        if (!days.containsKey(day)) {
            days.put(day, new ArrayList<String>());
        }
        days.get(day).add(line);
    }

    private TextView addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        // Views are appended in call order, so the loop order in showResults is the order on
        // screen.
        resultsHolder.addView(view);
        return view;
    }
}
