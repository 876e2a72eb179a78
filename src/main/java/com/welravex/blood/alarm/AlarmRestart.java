/*
 * After the device finishes booting (ACTION_BOOT_COMPLETED), starts AlarmService with action
 * CREATE and an int notificationID for each stored alarm whose repeat is 1, the same request
 * create() in AlarmFragment sends.
 */
package com.welravex.blood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.welravex.blood.db.ObjectBox;

import java.util.List;

public class AlarmRestart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                List<Alarm> alarms = ObjectBox.boxStore.boxFor(Alarm.class).query().build().find();
                for (Alarm alarm : alarms) {
                    // Alarms with any other repeat value are skipped.
                    if (alarm.getRepeat() == 1) {
                        Intent alarmintent = new Intent(context, AlarmService.class);
                        alarmintent.setAction("CREATE");
                        alarmintent.putExtra("notificationID", (int) alarm.getId());
                        // Android 8 and later needs startForegroundService here, because the
                        // receiver may run while the app has no visible screen.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(alarmintent);
                        else ContextCompat.startForegroundService(context, alarmintent);
                    }
                }
            }
        }
    }
}
