/*
 * One switch: workout reminders (pref "workoutReminders", on by default). Off cancels the
 * schedule alarms; on sets them again.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.taldarel.support.ScheduleNotificationAlarmSetter;

public class Settings extends AppCompatActivity {

    PTDUser user;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new PTDUser(this);
        colors = new CustomColors(this);
        setContentView(R.layout.settings_layout);
        setTitle(R.string.settings_title);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.settings_main));

        final SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        Switch remindersSwitch = (Switch) findViewById(R.id.settings_reminders_switch);
        remindersSwitch.setChecked(prefs.getBoolean(ScheduleNotificationAlarmSetter.REMINDERS_PREF, true));
        remindersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(ScheduleNotificationAlarmSetter.REMINDERS_PREF, isChecked).apply();
                // setAllAlarms cancels the earlier alarms and, with reminders off, sets none.
                new ScheduleNotificationAlarmSetter(Settings.this).setAllAlarms();
            }
        });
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
