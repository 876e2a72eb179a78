/*
 * Writes legacy rows into DataBaseManager's SQLite tables (two persons, two readings, one pulse,
 * one respiration and one alarm), then launches the manifest's launcher activity and checks the
 * migrated copies in ObjectBox. Each copy is found by its legacy uuid, and its person relation is
 * compared with the ObjectBox id of the person whose uuid was stored in userUID. The test then
 * checks that the legacy tables are empty, follows the splash's started intent into MainActivity
 * and waits 300 ms for the home section. The ObjectBox store is closed after the test.
 */
package com.welravex.blood.others;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.alarm.Alarm;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.db.DataBaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.home.HomeFragment;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import io.objectbox.BoxStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen moves what a legacy install left in SQLite into ObjectBox, linking each
 * record to its person, and opens the main screen on the home section.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void closeStore() {
        // Closing the store gives the next test a fresh store.
        TestStore.close();
    }

    @Test
    public void legacyRecordsMoveToObjectBoxAndHomeOpens() {
        // Rows as the old app wrote them, into DataBaseManager's own tables.
        SQLiteDatabase db = DataBaseManager.shared.openDatabase();
        // One person is selected and one is not, and their typeHeight values differ (1 and 2), so
        // the migration must carry these fields rather than fall back to defaults.
        db.execSQL("INSERT INTO person (uuid, avatar, name, selected, sync, status, typeHeight, height)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"legacy-p1", "avatar_3", "Luis", 1, 0, 1, 1, 172.0});
        db.execSQL("INSERT INTO person (uuid, avatar, name, selected, sync, status, typeHeight, height)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"legacy-p2", "avatar_5", "Eva", 0, 0, 1, 2, 64.0});
        // userUID links a row to a person by uuid. The two rows point to different persons, so a
        // wrong link shows up as a mismatched target id.
        db.execSQL("INSERT INTO register (uuid, location, pulse, weight, weightType, sistolica, diastolica,"
                        + " date, posture, userUID, comment, sync, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"legacy-b1", 1, 71, 80.5, 1, 135, 85, 1_600_000_000_000L, 2, "legacy-p1", "morning", 0, 1});
        db.execSQL("INSERT INTO register (uuid, location, pulse, weight, weightType, sistolica, diastolica,"
                        + " date, posture, userUID, comment, sync, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"legacy-b2", 0, 66, 60.0, 2, 118, 76, 1_600_100_000_000L, 1, "legacy-p2", null, 0, 1});
        db.execSQL("INSERT INTO pulse (uuid, pulse, date, userUID, comment, sync, status) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"legacy-c1", 74, 1_600_200_000_000L, "legacy-p2", "after walk", 0, 1});
        db.execSQL("INSERT INTO respiration (uuid, respiration, date, userUID, comment, sync, status) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"legacy-r1", 16, 1_600_300_000_000L, "legacy-p1", null, 0, 1});
        db.execSQL("INSERT INTO alarm (id, message, hour, minute, repeat, interval, comment) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{5, "Pills", 8, 30, 1, 12, "with water"});
        // This pairs with the openDatabase call above before the splash reads the same tables.
        DataBaseManager.shared.closeDatabase();

        // The manifest's launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Nothing is idled before the checks below, so the migration has to finish within the
        // setup lifecycle.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        BoxStore store = ObjectBox.boxStore;
        // findFirst returns null when no row matches, so a record that was not migrated fails on
        // the first field read.
        Person luis = store.boxFor(Person.class).query().equal(Person_.uuid, "legacy-p1").build().findFirst();
        Person eva = store.boxFor(Person.class).query().equal(Person_.uuid, "legacy-p2").build().findFirst();
        assertEquals("Luis", luis.getName());
        assertTrue(luis.selected);
        assertEquals(172.0, luis.getHeight(), 0.0);
        assertEquals(2, eva.getTypeHeight());
        // Blood_.uid holds the legacy uuid, which is how each reading is located.
        Blood b1 = store.boxFor(Blood.class).query().equal(Blood_.uid, "legacy-b1").build().findFirst();
        assertEquals(135, b1.sistolica);
        assertEquals(80.5, b1.weight, 0.0);
        assertEquals(1_600_000_000_000L, b1.date);
        assertEquals("morning", b1.comment);
        // getTargetId compares ObjectBox ids, proving that the uuid in userUID was resolved to the
        // right person.
        assertEquals(luis.id, b1.person.getTargetId());
        Blood b2 = store.boxFor(Blood.class).query().equal(Blood_.uid, "legacy-b2").build().findFirst();
        assertEquals(2, b2.typeWeight);
        assertEquals(eva.id, b2.person.getTargetId());
        Chrono c1 = store.boxFor(Chrono.class).query().equal(Chrono_.uid, "legacy-c1").build().findFirst();
        assertEquals(74, c1.getPulse());
        assertEquals(eva.id, c1.person.getTargetId());
        Respiration r1 = store.boxFor(Respiration.class).query().equal(Respiration_.uid, "legacy-r1").build().findFirst();
        assertEquals(16, r1.respiration);
        assertEquals(luis.id, r1.person.getTargetId());
        List<Alarm> alarms = store.boxFor(Alarm.class).getAll();
        assertEquals(1, alarms.size());
        // The alarm keeps its legacy id instead of receiving a newly assigned one.
        assertEquals(5, alarms.get(0).getId());
        assertEquals("Pills", alarms.get(0).message);
        assertEquals(12, alarms.get(0).interval);

        // The legacy tables are emptied.
        assertTrue(DataBaseManager.shared.getAllPersons().isEmpty());
        assertTrue(DataBaseManager.shared.getBloods().isEmpty());
        assertTrue(DataBaseManager.shared.getPulses().isEmpty());
        assertTrue(DataBaseManager.shared.getRespirations().isEmpty());
        assertTrue(DataBaseManager.shared.getAlarms().isEmpty());

        // The splash leaves for the main screen, which opens on the home section.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building MainActivity from the splash's own intent lets any extras it carries decide
        // which section opens.
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The section is placed 300 ms after the activity asks for it, so the clock is advanced
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first nav title belongs to the home section, and it matches the HomeFragment check
        // that follows.
        assertEquals(main.getResources().getStringArray(R.array.nav_item_activity_titles)[0],
                main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
        assertFalse(main.isFinishing());
    }
}
