/*
 * Drives the signed-in client's schedule list, reminder alarms and reminder switch through
 * Robolectric against a local app server that is started for each test and stopped after it. The
 * helpers turn a day offset and a clock time into the timestamp or list label the app should show.
 * This works because the server rewrites relative calendar starts such as "+2 07:30" into dates
 * counted from today. The tests compare those values with the schedule rows, the shadow
 * AlarmManager's pending alarms and the posted notifications. Each test begins by signing in the
 * same client.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.ScheduleNotificationAlarmSetter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import stubs.appserver.AppServer;

/** H10 schedule and reminders, H12 settings. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Replaced partway through scheduleEmptiedOnServerCancelsRemindersAndKeepsButtonHidden, so
     * down() stops whichever server is current.
     */
    private AppServer server;

    @Before
    public void up() throws Exception {
        server = startServer();
    }

    @After
    public void down() {
        server.stop();
    }

    /**
     * Robolectric's shadow records the alarms the app sets instead of scheduling them, so tests
     * can read their trigger times and fire them by hand.
     */
    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Only alarms still pending are listed, so a cancelled reminder drops out, and that is how the
     * tests see reminders being cancelled.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    /**
     * Gives local epoch millis in the default time zone. LocalDate prints as yyyy-MM-dd, so the
     * joined string fits the pattern. millis(2, "07:30") is half past seven two days from today,
     * when the seeded Leg day reminder should fire.
     */
    static long millis(int days, String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(LocalDate.now().plusDays(days) + " " + time).getTime();
    }

    /**
     * Gives the date part of a schedule row, for example dayText(-3) for the entry three days
     * back; midnight only picks the day, and the time is not printed.
     */
    static String dayText(int days) throws Exception {
        return new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault()).format(millis(days, "00:00"));
    }

    /**
     * Searches the view tree depth-first for a TextView whose text contains the given text; for a
     * view that is not a group, the loop condition fails at once.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scheduleListsEntriesInDateOrderAndProgramRowOpensWorkoutWithOverride() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        View button = home.findViewById(R.id.schedule_button_holder);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ScheduleActivity schedule = next(home, ScheduleActivity.class);
        ListView list = schedule.findViewById(R.id.schedule_list);
        // The seeded calendar has a check-in call three days back and a session two days ahead;
        // both are listed, earliest first, so past entries stay in the list.
        assertEquals(2, list.getCount());
        assertEquals(dayText(-3) + " - 18:00 - Check-in call", list.getItemAtPosition(0));
        assertEquals(dayText(2) + " - 07:30 - Leg day", list.getItemAtPosition(1));

        // Position 1 is the Leg day row, which is tied to a program and so opens ShowProgram.
        list.performItemClick(null, 1, 1);
        ShowProgram program = next(schedule, ShowProgram.class);
        View content = program.findViewById(android.R.id.content);
        // The exercise line must carry the override's sets, reps, rest, tempo and intensity, so
        // the screen is polled through waitFor until that text appears.
        waitFor("override", () -> shows(content, "Sets: 5   Reps: 3   Rest: 150   Tempo: 20X1   Intensity: 85%"));
        // The title keeps the entry's date and time but shows the workout name, Lower body,
        // instead of the calendar title Leg day.
        assertEquals(dayText(2) + " - 07:30 - Lower body", program.progToolBar.getTitle().toString());
        // The event id of the opened entry is stored for the user.
        assertEquals(501, new PTDUser(program).getEventId());
    }

    @Test
    public void remindersAlarmFutureEntriesOnlyReplaceEarlierOnesAndPostTitleAndTime() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        // Of the two seeded entries, only the future one, two days ahead at 07:30, has an alarm.
        assertEquals(1, alarms().size());
        assertEquals(millis(2, "07:30"), alarms().get(0).getTriggerAtMs());

        // Replaces the saved schedule with a single entry tomorrow at 09:15. Setting all alarms
        // again must then leave only that alarm, which proves the Leg day alarm was replaced and
        // not kept alongside it.
        new FileHelper(home).writeToFile("[{\"event_id\":503,\"type\":\"Swim\",\"title\":\"Swim\",\"start\":\""
                + LocalDate.now().plusDays(1) + " 09:15\"}]", "PTD_Schedule_1.txt");
        new ScheduleNotificationAlarmSetter(home).setAllAlarms();
        assertEquals(1, alarms().size());
        assertEquals(millis(1, "09:15"), alarms().get(0).getTriggerAtMs());

        // Firing runs the alarm's pending intent; the test then waits until some notification has
        // been posted.
        alarmManager().fireAlarm(alarms().get(0));
        waitFor("reminder", () -> !shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        Notification reminder = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The reminder text joins the entry title and its start time.
        assertEquals("Swim - 09:15", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens the home screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scheduleEmptiedOnServerCancelsRemindersAndKeepsButtonHidden() throws Exception {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        assertEquals(1, alarms().size());
        // A new server, whose state has user 1's calendar emptied, takes the place of the old one
        // on the same port, while the app stays signed in.
        server.stop();
        server = startServer(state -> state.getJSONObject("users").getJSONObject("1").put("calendar", new JSONArray()));

        // A resync fetches the now-empty calendar; the wait ends when rotator_holder is no longer
        // visible.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.check_progd));
        waitFor("resync", () -> home.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE);
        assertTrue(alarms().isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.schedule_button_holder).getVisibility());
        // With the device offline, a freshly built home screen cannot refetch, so the hidden
        // button and the absence of alarms must come from what the app saved.
        setOnline(false);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.schedule_button_holder).getVisibility());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void settingsFromHomeMenuTurnsRemindersOffAndOn() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Settings settings = next(home, Settings.class);
        Switch reminders = settings.findViewById(R.id.settings_reminders_switch);
        // Reminders start switched on; one click turns them off and cancels the pending alarm at
        // once.
        assertTrue(reminders.isChecked());
        reminders.performClick();
        assertTrue(alarms().isEmpty());

        // A resync must not set the alarms again while reminders are off.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.check_progd));
        waitFor("resync", () -> home.findViewById(R.id.rotator_holder).getVisibility() != View.VISIBLE);
        assertTrue(alarms().isEmpty());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // Reopened settings keep the off state, and switching it on again restores the one future
        // alarm.
        reminders = next(home, Settings.class).findViewById(R.id.settings_reminders_switch);
        assertFalse(reminders.isChecked());
        reminders.performClick();
        assertEquals(1, alarms().size());
    }
}
