/*
 * Fetches the client's results tracking sheet (getResultsSheet) and shows its rows
 * [{measure, date, value}] as a table. Offline it only says so.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsTrackingSheet extends AppCompatActivity {

    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    TableLayout table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new PTDUser(this);
        fileHelper = new FileHelper(this);
        colors = new CustomColors(this);
        setContentView(R.layout.results_tracking_sheet_layout);
        setTitle(R.string.results_tracking_title);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.results_tracking_main));
        table = (TableLayout) findViewById(R.id.results_tracking_table);

        if (!fileHelper.haveNetworkConnection()) {
            Toast.makeText(getBaseContext(), "You need an internet connection to see your results tracking sheet", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        Map<String, String> map = new HashMap<>();
        map.put("rtype", "getResultsSheet");
        map.put("token", user.getToken());
        map.put("uid", Integer.toString(user.getUserId()));
        map.put("cuid", Integer.toString(user.getClientId()));
        map.put("results_sheet_id", Integer.toString(prefs.getInt("RTIdForUser" + Integer.toString(user.getClientId()), 0)));
        new GetSheetTask().execute(map);
    }

    public void addRow(String measure, String date, String value) {
        TableRow row = new TableRow(this);
        for (String text : new String[]{measure, date, value}) {
            TextView cell = new TextView(this);
            cell.setText(text);
            cell.setPadding(10, 10, 20, 10);
            row.addView(cell);
        }
        table.addView(row);
    }

    private class GetSheetTask extends AsyncTask<Map<String, String>, String, String> {
        @Override
        protected String doInBackground(Map<String, String>... params) {
            try {
                return fileHelper.postToServer(params[0]);
            } catch (Exception e) {
                Log.e("Exception", "rt1: " + e.toString());
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject reply = new JSONObject(result);
                JSONArray errors = reply.optJSONArray("errors");
                if (errors != null && errors.length() > 0) {
                    Toast.makeText(getBaseContext(), errors.optString(0), Toast.LENGTH_LONG).show();
                    return;
                }
                addRow(getString(R.string.results_measure), getString(R.string.results_date), getString(R.string.results_value));
                JSONArray rows = reply.optJSONArray("rows");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    addRow(row.optString("measure"), row.optString("date"), row.optString("value"));
                }
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
