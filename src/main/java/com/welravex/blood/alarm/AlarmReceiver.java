/*
 * Turns a broadcast carrying an id, a message and a comment into a notification that opens
 * SplashActivity when tapped. The layout depends on the platform level. Up to Android 6 the title
 * is the app name, and the message and comment share the text. On 7.x the message is the title and
 * the comment is the text. From 8 on the platform builder is used with the "default" channel and
 * the same title and text as 7.x. The id also serves as the notification id.
 */
package com.welravex.blood.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.welravex.blood.R;
import com.welravex.blood.others.SplashActivity;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0. Each distinct id gets its own notification, and a repeated
        // id replaces the one already shown.
        int id = intent.getIntExtra("id", 0);
        String message = intent.getStringExtra("message");
        String comment = intent.getStringExtra("comment");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse the same
        // PendingIntent; the target intent carries no extras, so every tap opens the same screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The vibration pattern alternates wait and vibrate in milliseconds: wait 1 s, buzz 1
            // s, pause 1 s, buzz 1 s, pause 1 s.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher_small)
                    .setTicker(context.getString(R.string.app_name))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                notification.setContentTitle(context.getString(R.string.app_name));
                // The comment is optional. When present it follows the message after a blank line,
                // and BigTextStyle lets the expanded view show all of it.
                if (comment != null && !comment.isEmpty()) {
                    notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message + "\n\n" + comment));
                    notification.setContentText(message + "\n\n" + comment);
                } else {
                    notification.setContentText(message);
                }
            } else {
                // On 7.x the message becomes the title; without a comment no content text is set.
                notification.setContentTitle(message);
                if (comment != null && !comment.isEmpty()) {
                    notification.setStyle(new NotificationCompat.BigTextStyle().bigText(comment));
                    notification.setContentText(comment);
                }
            }
            notificationManager.notify(id, notification.build());
        } else {
            // The "default" id must name a channel registered with the system, or Android 8 and
            // later does not show the notification.
            Notification.Builder notification = new Notification.Builder(context, "default")
                    .setSmallIcon(R.drawable.ic_launcher_small)
                    .setContentTitle(message)
                    .setTicker(context.getString(R.string.app_name))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            if (comment != null && !comment.isEmpty()) {
                notification.setStyle(new Notification.BigTextStyle().bigText(comment));
                notification.setContentText(comment);
            }
            notificationManager.notify(id, notification.build());
        }
    }
}
