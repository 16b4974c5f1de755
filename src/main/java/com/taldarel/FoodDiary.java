/*
 * Shows one day of the client's food diary: a FoodDiaryMealView per meal of the saved sheet
 * (PTD_food_diary_<id>.txt), filled with that day's descriptions. The day is today, or the extra
 * "date" (yyyy-MM-dd) when "dateSet" is "yes"; the date button reopens the screen that way. Save
 * posts the day to the app server (saveFoodDiary) and, once accepted, writes it to the local file.
 */
package com.taldarel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.views.FoodDiaryMealView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static helpers chosenDay, dayText, readSheet, dayData and pickDay, and the nested
 * SaveSheetTask, also serve Adherence. A change to any of them changes both screens.
 */
public class FoodDiary extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    CustomColors colors;
    ViewGroup entriesHolder;
    int foodDiaryId;
    String fileName;
    /** The day shown, as the yyyy-MM-dd key of the sheet's "days". */
    String day;
    JSONObject sheet;
    /**
     * Parallel to mealViews: index i of both lists is the same meal, which save uses to pair names
     * with descriptions.
     */
    List<String> meals = new ArrayList<>();
    List<FoodDiaryMealView> mealViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);
        setContentView(R.layout.coaching_day_sheet_layout);
        setTitle(R.string.food_diary_title);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.sheet_main));
        entriesHolder = (ViewGroup) findViewById(R.id.sheet_entries_holder);

        day = chosenDay(getIntent().getStringExtra("dateSet"), getIntent().getStringExtra("date"));
        ((Button) findViewById(R.id.sheet_date_button)).setText(dayText(day));

        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // Read from the prefs key "FDIdForUser" plus the client id. It is 0 when none is stored,
        // giving PTD_food_diary_0.txt.
        foodDiaryId = prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0);
        fileName = "PTD_food_diary_" + Integer.toString(foodDiaryId) + ".txt";
        // A missing or unreadable file yields an empty sheet, and so no meal rows.
        sheet = readSheet(fileHelper, fileName);

        // Without "meals", mealNames is null and the loop builds nothing. A day with no data gives
        // empty descriptions.
        JSONArray mealNames = sheet.optJSONArray("meals");
        JSONObject dayData = dayData(sheet, day);
        for (int i = 0; mealNames != null && i < mealNames.length(); i++) {
            String meal = mealNames.optString(i);
            FoodDiaryMealView mealView = new FoodDiaryMealView(mContext);
            mealView.setName(meal);
            mealView.setDescription(dayData.optString(meal, ""));
            mealView.setMinLines(2);
            mealView.setColors(colors);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 20);
            entriesHolder.addView(mealView, params);
            meals.add(meal);
            mealViews.add(mealView);
        }
    }

    /** "yes" takes the given date; anything else takes today. */
    public static String chosenDay(String dateSet, String date) {
        // "yes".equals also copes with a null dateSet, which falls through to today. Only "yes"
        // makes the date extra count.
        if ("yes".equals(dateSet)) {
            return date;
        }
        // Locale.US keeps the digits ASCII so the result matches the keys of the sheet's "days".
        // The day is taken in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The yyyy-MM-dd day as "EEE d MMM yyyy". */
    public static String dayText(String day) {
        try {
            // When the text does not parse, including when it is null, the input comes back
            // unchanged.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
            return new SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(date);
        } catch (Exception e) {
            return day;
        }
    }

    /** The saved sheet, or an empty one when the file is missing or unreadable. */
    public static JSONObject readSheet(FileHelper fileHelper, String fileName) {
        try {
            // A failed read or a text that is not a JSON object both fall to the empty sheet.
            return new JSONObject(fileHelper.readFromFile(fileName));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The day's entries of a sheet, an empty object when the day has none. */
    public static JSONObject dayData(JSONObject sheet, String day) {
        JSONObject days = sheet.optJSONObject("days");
        JSONObject dayData = days == null ? null : days.optJSONObject(day);
        // The empty object returned for a missing day is not attached to the sheet; SaveSheetTask
        // adds the day only after an accepted save.
        return dayData == null ? new JSONObject() : dayData;
    }

    public void pickDate(View v) {
        pickDay(this, day);
    }

    /** Picks another day and reopens the activity's screen on it (dateSet "yes", date). */
    public static void pickDay(final Activity activity, String day) {
        // If day does not parse, cal keeps the current time, so the picker opens on today.
        final Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
        } catch (Exception e) {
            Log.e("Exception", "fd1: " + e.toString());
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based like Calendar's, so they pass through unchanged.
                cal.set(year, month, dayOfMonth);
                // activity.getClass() reopens whichever screen called, FoodDiary or Adherence,
                // with the picked day as its extras.
                Intent intent = new Intent(activity, activity.getClass());
                intent.putExtra("dateSet", "yes");
                intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()));
                activity.startActivity(intent);
                // finish keeps the back stack from gaining one screen per pick.
                activity.finish();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void save(View v) {
        // Checked first, so nothing is posted offline and the local file stays as it was.
        if (!fileHelper.haveNetworkConnection()) {
            Toast.makeText(getBaseContext(), "You need an internet connection to save", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Descriptions keyed by meal name. A repeated meal name keeps only the later view's
            // text.
            final JSONObject dayMeals = new JSONObject();
            for (int i = 0; i < meals.size(); i++) {
                dayMeals.put(meals.get(i), mealViews.get(i).getDescription());
            }
            Map<String, String> map = new HashMap<>();
            map.put("rtype", "saveFoodDiary");
            map.put("token", user.getToken());
            map.put("uid", Integer.toString(user.getUserId()));
            map.put("cuid", Integer.toString(user.getClientId()));
            map.put("food_diary_id", Integer.toString(foodDiaryId));
            map.put("date", day);
            map.put("meals", dayMeals.toString());
            // The task gets this activity's sheet object itself, so an accepted save also updates
            // the sheet held here.
            new SaveSheetTask(this, fileHelper, fileName, sheet, day, dayMeals).execute(map);
        } catch (Exception e) {
            Log.e("Exception", "fd2: " + e.toString());
        }
    }

    /**
     * Posts a sheet day; once the server accepts it, the day is put into the sheet and the sheet
     * written back to its file. Adherence uses it too.
     */
    static class SaveSheetTask extends AsyncTask<Map<String, String>, String, String> {
        Context context;
        FileHelper fileHelper;
        String fileName;
        JSONObject sheet;
        String day;
        JSONObject dayEntries;

        SaveSheetTask(Context context, FileHelper fileHelper, String fileName, JSONObject sheet, String day, JSONObject dayEntries) {
            this.context = context;
            this.fileHelper = fileHelper;
            this.fileName = fileName;
            this.sheet = sheet;
            this.day = day;
            this.dayEntries = dayEntries;
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            try {
                return fileHelper.postToServer(params[0]);
            } catch (Exception e) {
                Log.e("Exception", "sheet save: " + e.toString());
                // "" is not JSON, so onPostExecute's parse throws and the connection message is
                // shown.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            String message = "Saved";
            try {
                // A reply without "errors" counts as accepted. When there are errors, only the
                // first is shown.
                JSONArray errors = new JSONObject(result).optJSONArray("errors");
                if (errors != null && errors.length() > 0) {
                    message = errors.optString(0);
                } else {
                    // A sheet read as empty has no "days" yet, so the object is created before the
                    // day is put into it.
                    if (sheet.optJSONObject("days") == null) {
                        sheet.put("days", new JSONObject());
                    }
                    // The new entries replace the day's whole object; keys not sent are dropped
                    // from it.
                    sheet.getJSONObject("days").put(day, dayEntries);
                    fileHelper.writeToFile(sheet.toString(), fileName);
                }
            } catch (Exception e) {
                message = "There was a problem with your internet connection";
            }
            // A toast is shown for every outcome: "Saved", the server's first error, or the
            // connection message.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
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
            // resetAndReauth supplies the intent to start, and finish removes this screen.
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
