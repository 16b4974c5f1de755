/*
 * Keeps one exact alarm per future entry of the current client's saved schedule
 * (PTD_Schedule_<clientId>.txt). Each alarm's PendingIntent uses the event id as request code and
 * the ids set are kept in prefs, so setAllAlarms replaces the earlier alarms instead of adding to
 * them. With reminders off (pref "workoutReminders", on by default) no alarm is set.
 */
package com.taldarel.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.taldarel.PTDUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class ScheduleNotificationAlarmSetter {

    public static final String REMINDERS_PREF = "workoutReminders";
    static final String ALARM_IDS_PREF = "scheduleAlarmEventIds";

    Context mContext;
    SharedPreferences prefs;
    AlarmManager alarmManager;

    public ScheduleNotificationAlarmSetter(Context context) {
        mContext = context;
        prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** The current client's saved schedule in date order; empty when none is saved. */
    public static List<CalendarEntry> savedSchedule(Context context) {
        List<CalendarEntry> entries = new ArrayList<>();
        String fileName = "PTD_Schedule_" + Integer.toString(new PTDUser(context).getClientId()) + ".txt";
        String scheduleData = new FileHelper(context).readFromFile(fileName);
        if (!scheduleData.equals("prob")) {
            try {
                JSONArray schedule = new JSONArray(scheduleData);
                for (int i = 0; i < schedule.length(); i++) {
                    entries.add(new CalendarEntry(context, schedule.getJSONObject(i)));
                }
            } catch (Exception e) {
                Log.e("Exception", "sched1: " + e.toString());
            }
        }
        Collections.sort(entries, new Comparator<CalendarEntry>() {
            public int compare(CalendarEntry o1, CalendarEntry o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        return entries;
    }

    public void setAllAlarms() {
        cancelAllAlarms();
        if (!prefs.getBoolean(REMINDERS_PREF, true)) {
            return;
        }
        Set<String> ids = new HashSet<>();
        long now = System.currentTimeMillis();
        for (CalendarEntry ce : savedSchedule(mContext)) {
            if (ce.getDate().getTime() > now) {
                Intent intent = new Intent(mContext, ScheduleNotificationReceiver.class);
                intent.putExtra("eventId", ce.getEventId());
                intent.putExtra("text", ce.getTitle() + " - " + ce.getTimeText24NoAMPM());
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, ce.getDate().getTime(), pendingIntent(ce.getEventId(), intent));
                ids.add(Integer.toString(ce.getEventId()));
            }
        }
        prefs.edit().putStringSet(ALARM_IDS_PREF, ids).apply();
    }

    /** Cancels every alarm set by the last setAllAlarms. */
    public void cancelAllAlarms() {
        for (String id : prefs.getStringSet(ALARM_IDS_PREF, new HashSet<String>())) {
            int eventId = Integer.parseInt(id);
            alarmManager.cancel(pendingIntent(eventId, new Intent(mContext, ScheduleNotificationReceiver.class)));
        }
        prefs.edit().remove(ALARM_IDS_PREF).apply();
    }

    PendingIntent pendingIntent(int eventId, Intent intent) {
        return PendingIntent.getBroadcast(mContext, eventId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
