/*
 * Lists the current client's saved schedule as "date - time - title" rows in date order. A
 * Program row sets the program id, workout number, event id and title, then opens ShowProgram.
 */
package com.taldarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.ScheduleNotificationAlarmSetter;

import java.util.ArrayList;
import java.util.List;

public class ScheduleActivity extends AppCompatActivity {

    PTDUser user;
    CustomColors colors;
    List<CalendarEntry> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new PTDUser(this);
        colors = new CustomColors(this);
        setContentView(R.layout.schedule_layout);
        setTitle(R.string.schedule_title);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.schedule_main));

        entries = ScheduleNotificationAlarmSetter.savedSchedule(this);
        List<String> rows = new ArrayList<>();
        for (CalendarEntry ce : entries) {
            rows.add(ce.getDateText() + " - " + ce.getTimeText24NoAMPM() + " - " + ce.getTitle());
        }
        ListView list = (ListView) findViewById(R.id.schedule_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(entries.get(position));
            }
        });
    }

    public void openEntry(CalendarEntry ce) {
        if (ce.getType().equals("Program")) {
            user.setProgramId(ce.getScheduledId());
            user.setProgramNumber(ce.getProgNum());
            user.setEventId(ce.getEventId());
            user.setProgramTitle(ce.getTitle());
            startActivity(new Intent(this, ShowProgram.class));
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
