/*
 * Drives the alarm screen of the main activity through Robolectric and checks three places after
 * each action: the ObjectBox Alarm box, the rows of the fragment's RecyclerView, and the alarms
 * the AlarmManager shadow holds. The screen only asks for AlarmService starts. runStartedServices
 * pops those intents and runs each service by hand, so a test must call it after an action before
 * it looks at AlarmManager. Some tests put alarms straight into the store with stored and start
 * CREATE themselves, without the screen. After every test the store is closed and its files
 * deleted, so the next test's application starts empty.
 */
package com.welravex.blood.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import io.objectbox.Box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm section opened from the main screen's drawer: create, switch off and on, delete,
 * the notification when an alarm fires, and rescheduling after a reboot and an update. Services
 * the app starts are run as Android would run them; AlarmManager, NotificationManager and
 * PackageManager shadows show the results.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    /**
     * One hour in milliseconds, the unit AlarmManager intervals are compared in: an alarm interval
     * of 12 is expected as 12 * HOUR = 43,200,000 ms.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Each test gets the application Robolectric created for it. The AlarmManager taken from it is
     * the one whose shadow records what AlarmService scheduled or cancelled.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Runs after every test, failing ones too, so neither the store files nor the default EventBus
     * carry over into the next test.
     */
    @After
    public void closeStore() {
        TestStore.close();
    }

    /**
     * The box is looked up on each call, so it always comes from the store that the current test's
     * application opened.
     */
    private static Box<Alarm> alarms() {
        return ObjectBox.boxStore.boxFor(Alarm.class);
    }

    /**
     * Writes an alarm without the screen or AlarmService, so nothing is scheduled until a test
     * starts CREATE with its id. put assigns the id that the intents later carry as
     * notificationID. In these tests repeat 1 marks a switched-on alarm and 0 a switched-off one,
     * as the switch test reads back.
     */
    private static Alarm stored(String message, String comment, int hour, int minute, int interval, int repeat) {
        Alarm alarm = new Alarm();
        alarm.setMessage(message);
        alarm.setComment(comment);
        alarm.setHour(hour);
        alarm.setMinute(minute);
        alarm.setInterval(interval);
        alarm.setRepeat(repeat);
        alarms().put(alarm);
        return alarm;
    }

    /**
     * Advances the paused main looper by half a second, so posted and delayed work, such as dialog
     * results and RecyclerView layout, is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A selected person, the main screen, then the drawer's Alarms item. */
    private View openAlarms() {
        // The selected person is stored before MainActivity is set up, so it is already in the
        // store when the activity first loads.
        Person person = new Person();
        person.setUuid("person-alarms");
        person.setName("Ana");
        person.setAvatar("avatar_1");
        person.setSelected(true);
        ObjectBox.boxStore.boxFor(Person.class).put(person);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // performIdentifierAction runs the drawer item as a tap would. The idle that follows lets
        // the fragment change finish before R.id.frame is looked up.
        navigation.getMenu().performIdentifierAction(R.id.nav_alarm, 0);
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Fails here if the drawer item put any other fragment in the frame.
        assertTrue(fragment instanceof AlarmFragment);
        return fragment.getView();
    }

    /** Runs, in order, every AlarmService start the app asked for; returns their actions. */
    private String runStartedServices() {
        StringBuilder actions = new StringBuilder();
        Intent intent;
        // getNextStartedService hands out each recorded start once, so a later call sees only
        // starts made since the last drain. That is why tests drain after every action.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The Facebook SDK's advertising-id lookup, started by the application, has no component.
            if (intent.getComponent() == null) {
                continue;
            }
            // Any started component other than AlarmService fails the test, so an unexpected
            // service start does not go unnoticed.
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            // Robolectric records the start but does not run the service. Building it, calling
            // create, then calling onHandleIntent directly does its work on the test thread before
            // the next intent is taken.
            Robolectric.buildIntentService(AlarmService.class, intent).create().get().onHandleIntent(intent);
            actions.append(intent.getAction()).append(' ');
        }
        // The actions are joined by spaces and trimmed, so a single CREATE gives "CREATE" and no
        // start at all gives an empty string.
        return actions.toString().trim();
    }

    private View row(View screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The list is idled first so the adapter's latest data is laid out. findViewByPosition
        // returns null for a position that is not laid out, and the caller then fails on that
        // null.
        idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void createPicksTimeSubjectAndIntervalThenStoresListsAndSchedules() {
        View screen = openAlarms();
        screen.findViewById(R.id.fab).performClick();
        // The fab opens a TimePickerDialog. updateTime(20, 5) sets 20:05, and the positive button
        // applies it as a user would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(20, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Hour 20 and minute 5 are shown in 12-hour form as 8:05 PM.
        assertEquals("8:05 PM", text(screen, R.id.time));

        View create = screen.findViewById(R.id.create);
        ((EditText) screen.findViewById(R.id.subject)).setText("Pills");
        // Create stays disabled until both a subject and an interval are set. A subject without an
        // interval keeps it off, and so does an interval with an emptied subject.
        assertFalse("no interval yet", create.isEnabled());
        ((EditText) screen.findViewById(R.id.subject)).setText("");
        screen.findViewById(R.id.every12Hours).performClick();
        assertFalse("no subject", create.isEnabled());
        ((EditText) screen.findViewById(R.id.subject)).setText(" Pills ");
        ((EditText) screen.findViewById(R.id.comment)).setText("with water");
        // Only the chosen interval is selected and has a GradientDrawable as its current
        // background. The unchosen 2-hour button does not, which is how the tint is told apart.
        assertTrue(screen.findViewById(R.id.every12Hours).isSelected());
        assertTrue("the chosen interval is tinted", screen.findViewById(R.id.every12Hours).getBackground().getCurrent() instanceof GradientDrawable);
        assertFalse(screen.findViewById(R.id.every2Hours).getBackground().getCurrent() instanceof GradientDrawable);
        assertTrue(create.isEnabled());
        create.performClick();

        // The subject " Pills " is stored trimmed. The 12-hour button stores interval 12, and a
        // new alarm starts with repeat 1.
        List<Alarm> all = alarms().getAll();
        assertEquals(1, all.size());
        Alarm alarm = all.get(0);
        assertEquals("Pills", alarm.getMessage());
        assertEquals("with water", alarm.getComment());
        assertEquals(20, alarm.getHour());
        assertEquals(5, alarm.getMinute());
        assertEquals(12, alarm.getInterval());
        assertEquals(1, alarm.getRepeat());
        // The new alarm is the only row, so it is at position 0 and its switch is on.
        View card = row(screen, 0);
        assertEquals("Pills", text(card, R.id.message));
        assertEquals("8:05 PM", text(card, R.id.time));
        assertEquals("Every 12 hours", text(card, R.id.interval));
        assertTrue(((Switch) card.findViewById(R.id.alarmActive)).isChecked());

        // Creating asks for exactly one AlarmService start, CREATE. Running it is what schedules
        // the alarm checked below.
        assertEquals("CREATE", runStartedServices());
        ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        // The alarm is a repeating RTC_WAKEUP alarm with a 12-hour interval of 43,200,000 ms.
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(12 * HOUR, scheduled.interval);
        // The first trigger falls on 20:05 local time and lies in the future. So when 20:05 has
        // already passed today, it must be on a later day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis());
        // The PendingIntent targets AlarmReceiver and carries the subject in its message extra.
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Pills", fired.getStringExtra("message"));
    }

    @Test
    public void switchOffCancelsAndSwitchOnSchedulesAgain() {
        // A switched-on alarm at 8:30 with a 6-hour interval. notificationID is put as an int,
        // hence the cast of the long id.
        Alarm alarm = stored("Pills", "", 8, 30, 6, 1);
        View screen = openAlarms();
        // The service is started by hand after the screen opens, so exactly one alarm is scheduled
        // before the row's switch is used.
        app.startService(new Intent(app, AlarmService.class).setAction("CREATE").putExtra("notificationID", (int) alarm.getId()));
        runStartedServices();
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        Switch active = row(screen, 0).findViewById(R.id.alarmActive);
        // Switching off starts CANCEL, which removes the scheduled alarm, and the screen stores
        // repeat 0 for that alarm.
        active.performClick();
        assertEquals("CANCEL", runStartedServices());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals(0, alarms().get(alarm.getId()).getRepeat());

        // Switching on again starts CREATE with the stored 6-hour interval, 21,600,000 ms, and
        // stores repeat 1 again.
        active.performClick();
        assertEquals("CREATE", runStartedServices());
        assertEquals(6 * HOUR, shadowOf(alarmManager).getNextScheduledAlarm().interval);
        assertEquals(1, alarms().get(alarm.getId()).getRepeat());
    }

    @Test
    public void deleteAfterConfirmingLeavesListStoreAndAlarmManager() {
        // The alarm is scheduled before the screen opens, so the list loads with one row while
        // AlarmManager holds one alarm.
        Alarm alarm = stored("Pills", "", 8, 30, 6, 1);
        app.startService(new Intent(app, AlarmService.class).setAction("CREATE").putExtra("notificationID", (int) alarm.getId()));
        runStartedServices();
        View screen = openAlarms();

        // Delete first asks in an AlertDialog, and only its positive button removes anything.
        row(screen, 0).findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After confirming, the adapter is empty and the box has no alarm with that id. The CANCEL
        // start takes the alarm out of AlarmManager as well.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertNull(alarms().get(alarm.getId()));
        assertEquals("CANCEL", runStartedServices());
        assertTrue("the deleted alarm no longer fires", shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void firingAlarmPostsNotificationOnServiceChannel() throws Exception {
        Alarm alarm = stored("Pills", "with water", 8, 30, 6, 1);
        app.startService(new Intent(app, AlarmService.class).setAction("CREATE").putExtra("notificationID", (int) alarm.getId()));
        runStartedServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "default" channel is checked to exist before anything fires, since the posted
        // notification must use it.
        assertNotNull(notifications.getNotificationChannel("default"));

        // Sending the scheduled PendingIntent delivers its broadcast as the alarm would at its
        // time. The idle lets the receiver run.
        PendingIntent operation = shadowOf(alarmManager).getNextScheduledAlarm().operation;
        operation.send();
        idle();

        // The notification is looked up by the alarm's id, so the receiver must post it under that
        // id.
        Notification posted = shadowOf(notifications).getNotification((int) alarm.getId());
        assertNotNull("AlarmReceiver posted the notification", posted);
        assertEquals("default", posted.getChannelId());
        // The alarm's subject becomes the title and its comment the text.
        assertEquals("Pills", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("with water", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootAndPackageReplacedScheduleEveryAlarmThatIsOn() {
        // One switched-on alarm and one switched-off alarm with a 24-hour interval, so the
        // rescheduling can be seen to pick only alarms that are on.
        Alarm on = stored("Pills", "", 8, 30, 6, 1);
        Alarm off = stored("Walk", "", 9, 0, 24, 0);
        PackageManager pm = app.getPackageManager();
        ComponentName restart = new ComponentName(app, AlarmRestart.class);
        // AlarmRestart starts in its manifest's default state. Running a CANCEL service switches
        // it to enabled, and it has to be enabled for the boot and update broadcasts below to
        // reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(restart));
        app.startService(new Intent(app, AlarmService.class).setAction("CANCEL").putExtra("notificationID", (int) off.getId()));
        runStartedServices();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(restart));

        // After the boot broadcast, a single CREATE start is asked for. It schedules only the
        // switched-on alarm, whose id equals the request code of the PendingIntent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("CREATE", runStartedServices());
        List<ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals((int) on.getId(), shadowOf(scheduled.get(0).operation).getRequestCode());
        // The alarm is cancelled here, so the count below shows only what the package-replaced
        // broadcast schedules by itself.
        alarmManager.cancel(scheduled.get(0).operation);

        // ACTION_MY_PACKAGE_REPLACED, sent after an update, schedules the same 6-hour alarm again,
        // and again only the switched-on one.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertEquals("CREATE", runStartedServices());
        scheduled = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(6 * HOUR, scheduled.get(0).interval);
    }
}
