/*
 * Keeps a foreground service alive while it schedules or cancels repeating alarms stored in
 * ObjectBox. A caller starts the service with the action CREATE or CANCEL and an int extra
 * "notificationID". onHandleIntent checks the action against matcher and hands it to execute.
 * execute finds the stored Alarm with that id and builds the PendingIntent for AlarmReceiver. With
 * CREATE it registers a repeating wake-up with AlarmManager, and with CANCEL it removes one. Every
 * run then turns on the AlarmRestart receiver.
 */
package com.welravex.blood.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welravex.blood.R;
import com.welravex.blood.db.ObjectBox;

import java.util.Calendar;

public class AlarmService extends IntentService {

    private static final String TAG = "AlarmService";
    /**
     * Accepts only CREATE and CANCEL, so intents with any other action, or with no action, are
     * dropped in onHandleIntent.
     */
    private IntentFilter          matcher;
    private NotificationManager   manager;
    public static final  String   CREATE = "CREATE";
    public static final  String   CANCEL = "CANCEL";


    /**
     * Calls the IntentService(String) constructor with a name for the worker thread.
     */
    public AlarmService() {
        super("AlarmService");
        // The filter is built in the constructor because it does not change, and every intent
        // handled by this instance reuses it.
        matcher = new IntentFilter();
        matcher.addAction(CREATE);
        matcher.addAction(CANCEL);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 a notification must belong to a channel, so the channel is created before
        // startForeground. Older versions use NotificationCompat with no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setPriority(Notification.PRIORITY_MIN);
            // The same notification id, 999, is used on both paths, so only one foreground
            // notification is ever shown for this service.
            startForeground(999, builder.build());
        } else {
            String NOTIFICATION_CHANNEL_ID = "default";
            String channelName = getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(chan);

            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setPriority(Notification.PRIORITY_MIN);
            startForeground(999, builder.build());
        }
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        // A missing extra gives 0, so the intent is then handled for an alarm whose id is 0.
        final int id        = intent.getIntExtra("notificationID", 0);
        if (matcher.matchAction(action)) execute(action, id);
    }

    private void execute(String action, int id) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // A PendingIntent matches on its component and request code, not its extras, so CANCEL
        // needs no stored Alarm: one the adapter has already removed is cancelled too.
        if (CANCEL.equals(action)) alarmManager.cancel(PendingIntent.getBroadcast(this, id, new Intent(this, AlarmReceiver.class), 0));
        // Every Alarm is loaded and compared in memory. If no id matches, nothing is scheduled,
        // but the receiver below is still enabled.
        for (Alarm alarm : ObjectBox.boxStore.boxFor(Alarm.class).query().build().find()) {
            if (alarm.getId() == id) {
                Intent intent = new Intent(this, AlarmReceiver.class);

                intent.putExtra("id", (int) alarm.getId());
                intent.putExtra("message", alarm.getMessage());
                intent.putExtra("comment", alarm.getComment());
                // The request code is the alarm id, so each alarm gets its own PendingIntent.
                // Android compares the component and request code, not the extras, so CANCEL
                // matches what CREATE registered. FLAG_UPDATE_CURRENT replaces the old extras with
                // the current message and comment.
                PendingIntent pending = PendingIntent.getBroadcast(this, (int) alarm.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (CREATE.equals(action)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                    calendar.set(Calendar.MINUTE, alarm.getMinute());
                    calendar.set(Calendar.SECOND, 0);
                    // If today's hour:minute has already passed, the first trigger moves to
                    // tomorrow. Example: alarm 08:30, now 09:00, so the first trigger is tomorrow
                    // at 08:30.
                    if (Calendar.getInstance().after(calendar)) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        // The interval is in hours, and the long INTERVAL_HOUR keeps the product
                        // from overflowing int. Example: interval 2 gives 3600000 × 2 = 7,200,000
                        // ms between triggers.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * alarm.getInterval(), pending);
                    } else {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * alarm.getInterval(), pending);
                    }
                }
            }
        }

        // Enabling broadcast here
        ComponentName receiver = new ComponentName(getApplicationContext(), AlarmRestart.class);
        PackageManager pm = getApplicationContext().getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the running process.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The NotificationManager is looked up the first time it is needed and kept for later calls.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
