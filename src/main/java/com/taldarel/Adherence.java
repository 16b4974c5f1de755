/*
 * Shows one day of the client's adherence chart: an AdherenceChartEntryView per entry of the
 * saved sheet (PTD_adherance_chart_<id>.txt) with that day's code selected. The day is chosen as
 * in FoodDiary; Save posts the codes (saveAdherenceChart) and, once accepted, writes them to the
 * local file.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.views.AdherenceChartEntryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mirrors FoodDiary's screen and flow and reuses its static helpers and SaveSheetTask. The sheet's
 * "entries" take the place of "meals", and each code is held by an AdherenceChartEntryView.
 */
public class Adherence extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    ViewGroup entriesHolder;
    /**
     * Read from the prefs key "ACIdForUser" plus the client id. It is 0 when no chart id is
     * stored, which gives the file name PTD_adherance_chart_0.txt.
     */
    int adheranceChartId;
    String fileName;
    /** The day shown, as the yyyy-MM-dd key of the sheet's "days". */
    String day;
    /**
     * The whole parsed sheet. SaveSheetTask receives this same object, so an accepted save also
     * updates it in memory.
     */
    JSONObject sheet;
    /**
     * Parallel to entryViews: index i of both lists belongs to the same entry, and save relies on
     * that to pair each name with its code.
     */
    List<String> entries = new ArrayList<>();
    List<AdherenceChartEntryView> entryViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);
        setContentView(R.layout.coaching_day_sheet_layout);
        setTitle(R.string.adherence_title);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.sheet_main));
        entriesHolder = (ViewGroup) findViewById(R.id.sheet_entries_holder);

        // Today, unless the intent carries dateSet "yes", which the restart from pickDate sets.
        day = FoodDiary.chosenDay(getIntent().getStringExtra("dateSet"), getIntent().getStringExtra("date"));
        ((Button) findViewById(R.id.sheet_date_button)).setText(FoodDiary.dayText(day));

        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        adheranceChartId = prefs.getInt("ACIdForUser" + Integer.toString(user.getClientId()), 0);
        fileName = "PTD_adherance_chart_" + adheranceChartId + ".txt";
        // A missing or unreadable file yields an empty sheet, so no rows are built.
        sheet = FoodDiary.readSheet(fileHelper, fileName);

        // A sheet without "entries" leaves entryNames null and the loop builds nothing. A day
        // absent from "days" gives an empty dayData, so every code starts as "".
        JSONArray entryNames = sheet.optJSONArray("entries");
        JSONObject dayData = FoodDiary.dayData(sheet, day);
        for (int i = 0; entryNames != null && i < entryNames.length(); i++) {
            String entry = entryNames.optString(i);
            AdherenceChartEntryView entryView = new AdherenceChartEntryView(mContext);
            entryView.setName(entry);
            entryView.setData(dayData.optString(entry, ""));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 20);
            entriesHolder.addView(entryView, params);
            entries.add(entry);
            entryViews.add(entryView);
        }
    }

    public void pickDate(View v) {
        // pickDay reopens activity.getClass(), so this restarts Adherence itself on the picked
        // day.
        FoodDiary.pickDay(this, day);
    }

    public void save(View v) {
        // Checked first, so nothing is posted offline. The local file is only written after the
        // server accepts the save.
        if (!fileHelper.haveNetworkConnection()) {
            Toast.makeText(getBaseContext(), "You need an internet connection to save", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Codes keyed by entry name. Two entries with the same name collapse into one key, and
            // the later view's code wins.
            JSONObject values = new JSONObject();
            for (int i = 0; i < entries.size(); i++) {
                values.put(entries.get(i), entryViews.get(i).getData());
            }
            Map<String, String> map = new HashMap<>();
            map.put("rtype", "saveAdherenceChart");
            map.put("token", user.getToken());
            map.put("uid", Integer.toString(user.getUserId()));
            map.put("cuid", Integer.toString(user.getClientId()));
            map.put("adherance_chart_id", Integer.toString(adheranceChartId));
            map.put("date", day);
            map.put("values", values.toString());
            // The task posts the map, then puts values under day in sheet and writes the sheet to
            // fileName.
            new FoodDiary.SaveSheetTask(this, fileHelper, fileName, sheet, day, values).execute(map);
        } catch (Exception e) {
            // A failure here is only logged: no toast is shown and nothing is posted.
            Log.e("Exception", "ac1: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers only the logout item.
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            // resetAndReauth supplies the intent to start, and finish drops this screen from the
            // back stack.
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
