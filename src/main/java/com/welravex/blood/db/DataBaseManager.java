/*
 * Keeps the app's SQLite database "pulse.db". It creates five tables, migrates files from older
 * schema versions, and offers read-all and delete-all helpers for blood readings, pulse readings,
 * respiration readings, alarms and persons. One process-wide instance is created by
 * initializeInstance and reached through shared. Every helper gets its connection from
 * openDatabase and hands it back with closeDatabase, so a reference count decides when the single
 * writable connection is really opened and closed. Each reader walks a Cursor from its first row,
 * builds one model object per row from columns taken by position, and closes the cursor in a
 * finally block.
 */
package com.welravex.blood.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welravex.blood.alarm.Alarm;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DataBaseManager extends SQLiteOpenHelper {

    private static final String TAG = "DataBaseManager";
    public static final String DATABASE_NAME = "pulse.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored in an
     * existing file.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * Stays null until initializeInstance runs, so callers must initialize before using it.
     */
    public static DataBaseManager shared;

    /**
     * Holds the blood readings that getBloods maps to Blood objects.
     */
    public static final String TABLE_REGISTER = "register";
    private static final String TABLE_PULSE = "pulse";
    private static final String TABLE_RESPIRATION = "respiration";
    private static final String TABLE_ALARM = "alarm";
    private static final String TABLE_PERSON = "person";

    private static final String KEY_UUID = "uuid";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_PULSE = "pulse";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_WEIGHT_TYPE = "weightType";
    private static final String KEY_SISTOLICA = "sistolica";
    private static final String KEY_DIASTOLICA = "diastolica";
    private static final String KEY_DATE = "date";
    private static final String KEY_POSTURE = "posture";
    private static final String KEY_SYNC = "sync";
    private static final String KEY_STATUS = "status";
    private static final String KEY_USER_UID = "userUID";
    private static final String KEY_COMMENT = "comment";

    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_REPEAT = "repeat";
    private static final String KEY_INTERVAL = "interval";

    private static final String KEY_NAME = "name";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_TYPE_HEIGHT = "typeHeight";

    private static final String KEY_RESPIRATION = "respiration";

    /**
     * The column order here fixes the positions getBloods reads: 0 is uuid, 1 location, 2 pulse,
     * and so on up to 12 for status.
     */
    private static final String CREATE_REGISTER = "CREATE TABLE IF NOT EXISTS " + TABLE_REGISTER
            + "(" + KEY_UUID + " TEXT PRIMARY KEY, " + KEY_LOCATION + " INTEGER, " + KEY_PULSE + " INTEGER, "
            + KEY_WEIGHT + " REAL, " + KEY_WEIGHT_TYPE + " INTEGER, " + KEY_SISTOLICA + " INTEGER, "
            + KEY_DIASTOLICA + " INTEGER, " + KEY_DATE + " REAL, " + KEY_POSTURE + " INTEGER, "
            + KEY_USER_UID + " TEXT, " + KEY_COMMENT + " TEXT, " + KEY_SYNC + " INTEGER, "
            + KEY_STATUS + " INTEGER)";

    /**
     * getRespirations reads these columns by position 0 to 6, in this order.
     */
    private static final String CREATE_RESPIRATION = "CREATE TABLE IF NOT EXISTS " + TABLE_RESPIRATION
            + "(" + KEY_UUID + " TEXT PRIMARY KEY, " + KEY_RESPIRATION + " INTEGER, "
            + KEY_DATE + " REAL, "+ KEY_USER_UID + " TEXT, " + KEY_COMMENT + " TEXT, "
            + KEY_SYNC + " INTEGER, " + KEY_STATUS + " INTEGER)";

    /**
     * getPulses reads these columns by position 0 to 6, in the same layout as the respiration
     * table.
     */
    private static final String CREATE_PULSE = "CREATE TABLE IF NOT EXISTS " + TABLE_PULSE
            + "(" + KEY_UUID + " TEXT PRIMARY KEY, " + KEY_PULSE + " INTEGER, "
            + KEY_DATE + " REAL, "+ KEY_USER_UID + " TEXT, " + KEY_COMMENT + " TEXT, "
            + KEY_SYNC + " INTEGER, " + KEY_STATUS + " INTEGER)";

    private static final String CREATE_ALARM = "CREATE TABLE IF NOT EXISTS " + TABLE_ALARM
            + "(" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_MESSAGE + " INTEGER, " + KEY_HOUR + " INTEGER, "
            + KEY_MINUTE + " INTEGER, " + KEY_REPEAT + " INTEGER, " + KEY_INTERVAL + " INTEGER, "
            + KEY_COMMENT + " TEXT)";

    private static final String CREATE_PERSON = "CREATE TABLE IF NOT EXISTS " + TABLE_PERSON
            + "(" + KEY_UUID + " TEXT PRIMARY KEY, " + KEY_AVATAR + " TEXT, " + KEY_NAME + " TEXT, "
            + KEY_SELECTED + " INTEGER, " + KEY_SYNC + " INTEGER, " + KEY_STATUS + " INTEGER, "
            + KEY_TYPE_HEIGHT + " INTEGER, " + KEY_HEIGHT + " REAL)";

    //v1 -> v2
    private static final String DATABASE_ALTER_REGISTER_STATUS = "ALTER TABLE " + TABLE_REGISTER + " " + "ADD COLUMN " + KEY_STATUS + " INTEGER DEFAULT 1";
    /**
     * DEFAULT 1 gives rows that already exist a status of 1, which the readers map to true.
     */
    private static final String DATABASE_ALTER_PULSE_STATUS = "ALTER TABLE " + TABLE_PULSE + " " + "ADD COLUMN " + KEY_STATUS + " INTEGER DEFAULT 1";
    private static final String DATABASE_ALTER_PERSON_STATUS = "ALTER TABLE " + TABLE_PERSON + " " + "ADD COLUMN " + KEY_STATUS + " INTEGER DEFAULT 1";

    //v3 - where new table respiration

    //v3 -> v4
    private static final String DATABASE_ALTER_PERSON_TYPE_HEIGHT = "ALTER TABLE " + TABLE_PERSON + " " + "ADD COLUMN " + KEY_TYPE_HEIGHT + " INTEGER DEFAULT 1";
    /**
     * Person rows that already exist get height 0, and typeHeight defaults to 1 in the line above.
     */
    private static final String DATABASE_ALTER_PERSON_HEIGHT = "ALTER TABLE " + TABLE_PERSON + " " + "ADD COLUMN " + KEY_HEIGHT + " INTEGER DEFAULT 0";

    private Context context;
    private SQLiteDatabase database;
    /**
     * Counts the openDatabase calls not yet matched by closeDatabase; it starts at 0.
     */
    private AtomicInteger openCounter = new AtomicInteger();

    public DataBaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Being synchronized means concurrent first calls create only one instance. Once shared is
     * set, later calls with any other Context are ignored.
     */
    public static synchronized void initializeInstance(Context context) {
        if (shared == null) {
            shared = new DataBaseManager(context);
        }
    }

    /**
     * Example: the first call moves the count from 0 to 1 and opens the writable connection, while
     * a second call moves it from 1 to 2 and returns the same object. Synchronization keeps an
     * open from interleaving with a close.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCounter.incrementAndGet() == 1) {
            // Opening new database
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * Example: after two opens, the first close moves the count from 2 to 1 and keeps the
     * connection, and the second moves it from 1 to 0 and closes it. Each call must pair with an
     * earlier openDatabase.
     */
    public synchronized void closeDatabase() {
        if (openCounter.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_REGISTER);
        db.execSQL(CREATE_PULSE);
        db.execSQL(CREATE_ALARM);
        db.execSQL(CREATE_PERSON);
        db.execSQL(CREATE_RESPIRATION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because every CREATE uses IF NOT EXISTS, this adds only the tables missing from an older
        // file and leaves existing tables and their rows untouched.
        onCreate(db);
        if (oldVersion < 2) {
            // An ALTER on a column that already exists throws SQLiteException. The catch logs it
            // and lets later version steps run, but any ALTER after the failing one in this block
            // is skipped.
            try {
                db.execSQL(DATABASE_ALTER_REGISTER_STATUS);
                db.execSQL(DATABASE_ALTER_PULSE_STATUS);
                db.execSQL(DATABASE_ALTER_PERSON_STATUS);
                Log.e(TAG, "v2 DB Update success!");
            } catch (SQLiteException e) {
                Log.e(TAG, "v2: " + e.getMessage());
            }
        }
        if (oldVersion < 3) {
            db.execSQL(CREATE_RESPIRATION);
        }
        // Moving from version 3 to 4 adds the height unit and height columns to person.
        if (oldVersion < 4) {
            try {
                db.execSQL(DATABASE_ALTER_PERSON_TYPE_HEIGHT);
                db.execSQL(DATABASE_ALTER_PERSON_HEIGHT);
                Log.e(TAG, "v2 DB Update success!");
            } catch (SQLiteException e) {
                Log.e(TAG, "v2: " + e.getMessage());
            }
        }
    }

    //region Database Management
    //region Blood
    public List<Blood> getBloods() {
        List<Blood> bloods = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // With no ORDER BY, rows come back in whatever order SQLite returns, unlike the sorted
            // readers below.
            cursor = db.rawQuery("SELECT * FROM "+ TABLE_REGISTER, null);
            // For an empty table moveToFirst returns false and the method returns an empty list.
            if(cursor.moveToFirst()) {
                do {
                    Blood blood = new Blood();
                    // SELECT * with fixed indices depends on the column order in CREATE_REGISTER,
                    // so a column added in the middle would shift every later value.
                    blood.setUid(cursor.getString(0));
                    blood.setLocation(cursor.getInt(1));
                    blood.setPulse(cursor.getInt(2));
                    blood.setWeight(cursor.getDouble(3));
                    blood.setTypeWeight(cursor.getInt(4));
                    blood.setSistolica(cursor.getInt(5));
                    blood.setDiastolica(cursor.getInt(6));
                    // The date column is REAL but is read as a long, so any fractional part is
                    // dropped.
                    blood.setDate(cursor.getLong(7));
                    blood.setPosture(cursor.getInt(8));
                    blood.setUserUID(cursor.getString(9));
                    blood.setComment(cursor.getString(10));
                    // Only 1 maps to true. A 0, any other number or a NULL, which getInt returns
                    // as 0, gives false.
                    blood.setSync(cursor.getInt(11) == 1);
                    blood.setStatus(cursor.getInt(12) == 1);
                    bloods.add(blood);
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even if mapping a row throws.
            if (cursor != null)
                cursor.close();
        }
        // This comes after the try so the shared connection is released and actually closes once
        // the count reaches zero.
        closeDatabase(); //close
        return bloods;
    }

    public void deleteBloods() {
        SQLiteDatabase db = openDatabase();
        // Removes every row but keeps the table, so later inserts need no schema step.
        db.execSQL("DELETE FROM "+ TABLE_REGISTER);
        closeDatabase();
    }
    //endregion Blood

    //region Chrono (Pulse)
    public List<Chrono> getPulses() {
        List<Chrono> pulses = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Sorted by date ascending, so the oldest reading comes first.
            cursor = db.rawQuery("SELECT * FROM "+ TABLE_PULSE +" ORDER BY "+ KEY_DATE, null);
            if(cursor.moveToFirst()) {
                do {
                    Chrono chrono = new Chrono();
                    chrono.setUid(cursor.getString(0));
                    chrono.setPulse(cursor.getInt(1));
                    chrono.setDate(cursor.getLong(2));
                    chrono.setUserUID(cursor.getString(3));
                    chrono.setComment(cursor.getString(4));
                    chrono.setSync(cursor.getInt(5) == 1);
                    chrono.setStatus(cursor.getInt(6) == 1);
                    pulses.add(chrono);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        closeDatabase();
        return pulses;
    }

    public void deletePulses() {
        SQLiteDatabase db = openDatabase();
        db.execSQL("DELETE FROM "+ TABLE_PULSE);
        closeDatabase();
    }
    //endregion Chrono (Pulse)

    //region Respiration
    public List<Respiration> getRespirations() {
        List<Respiration> respirations = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Sorted by date ascending, the same as getPulses.
            cursor = db.rawQuery("SELECT * FROM "+ TABLE_RESPIRATION +" ORDER BY "+ KEY_DATE, null);
            if(cursor.moveToFirst()) {
                do {
                    Respiration respiration = new Respiration();
                    respiration.setUid(cursor.getString(0));
                    respiration.setRespiration(cursor.getInt(1));
                    respiration.setDate(cursor.getLong(2));
                    respiration.setUserUID(cursor.getString(3));
                    respiration.setComment(cursor.getString(4));
                    respiration.setSync(cursor.getInt(5) == 1);
                    respiration.setStatus(cursor.getInt(6) == 1);
                    respirations.add(respiration);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        closeDatabase();
        return respirations;
    }

    public void deleteRespiration() {
        SQLiteDatabase db = openDatabase();
        db.execSQL("DELETE FROM "+ TABLE_RESPIRATION);
        closeDatabase();
    }
    //endregion Respiration

    //region Alarm
    public List<Alarm> getAlarms() {
        List<Alarm> alarms = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Sorted by id descending, so the highest id comes first.
            cursor = db.rawQuery("SELECT * FROM "+ TABLE_ALARM +" ORDER BY "+ KEY_ID +" DESC", null);
            if(cursor.moveToFirst()) {
                do {
                    Alarm alarm = new Alarm();
                    alarm.setId(cursor.getInt(0));
                    // The message column is declared INTEGER but is read as text, which SQLite's
                    // dynamic typing allows.
                    alarm.setMessage(cursor.getString(1));
                    alarm.setHour(cursor.getInt(2));
                    alarm.setMinute(cursor.getInt(3));
                    alarm.setRepeat(cursor.getInt(4));
                    alarm.setInterval(cursor.getInt(5));
                    alarm.setComment(cursor.getString(6));
                    alarms.add(alarm);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        closeDatabase();
        return alarms;
    }

    public void deleteAlarms() {
        SQLiteDatabase db = openDatabase();
        db.execSQL("DELETE FROM "+ TABLE_ALARM);
        closeDatabase();
    }
    //endregion Alarm

    //region Person
    public List<Person> getAllPersons() {
        List<Person> users = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // Sorted alphabetically by name.
            cursor = db.rawQuery("SELECT * FROM "+ TABLE_PERSON +" ORDER BY "+ KEY_NAME +" ASC", null);
            if(cursor.moveToFirst()) {
                do {
                    Person user = new Person();
                    user.setUuid(cursor.getString(0));
                    user.setAvatar(cursor.getString(1));
                    user.setName(cursor.getString(2));
                    user.setSelected(cursor.getInt(3) == 1);
                    user.setSync(cursor.getInt(4) == 1);
                    // Existing rows that the v2 migration touched read as true here because of the
                    // status default of 1.
                    user.setStatus(cursor.getInt(5) == 1);
                    user.setTypeHeight(cursor.getInt(6));
                    // Read as a double whether the column was created as REAL or added later with
                    // an INTEGER default of 0.
                    user.setHeight(cursor.getDouble(7));
                    users.add(user);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        closeDatabase();
        return users;
    }

    public void deletePerson() {
        SQLiteDatabase db = openDatabase();
        db.execSQL("DELETE FROM "+ TABLE_PERSON);
        closeDatabase();
    }
    //endregion Person
    //endregion Database Management

}
