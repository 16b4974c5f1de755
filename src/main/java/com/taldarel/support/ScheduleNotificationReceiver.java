/*
 * Fired by the alarms of ScheduleNotificationAlarmSetter: posts the reminder "title - time",
 * which opens the app.
 */
package com.taldarel.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.taldarel.MainActivity;
import com.taldarel.R;

public class ScheduleNotificationReceiver extends BroadcastReceiver {

    /**
     * The channel is created and the builder is addressed with this same id, so the two must stay
     * equal.
     */
    public static final String CHANNEL_ID = "workout_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The event id comes from the alarm's intent and is 0 when absent. It serves as both the
        // PendingIntent request code and the notification id, so each event gets its own
        // notification.
        int eventId = intent.getIntExtra("eventId", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating one that already exists on each
        // alarm keeps the existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.workout_reminders), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The request code is per event, so FLAG_UPDATE_CURRENT reuses only that event's
        // PendingIntent.
        PendingIntent openApp = PendingIntent.getActivity(context, eventId, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("text"))
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // A later alarm for the same event id replaces the earlier notification rather than adding
        // another.
        manager.notify(eventId, builder.build());
    }
}
