/*
 * Holds one timed pulse measurement: beats per minute, timestamp and comment, tied to a user by
 * userUID and to a Person relation. ObjectBox persists it, and toMap/fromMap convert it to and
 * from a string-keyed map. Neither id nor the person relation goes through the map.
 */
package com.welravex.blood.chrono;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.welravex.blood.person.Person;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Unique;
import io.objectbox.relation.ToOne;

import java.util.HashMap;
import java.util.Map;

@Entity
@Keep
public class Chrono {
    /**
     * Value 0 marks an object ObjectBox has not stored yet.
     */
    @Id
    public long id = 0;

    /**
     * ObjectBox rejects a second stored measurement with the same uid.
     */
    @Unique
    public String uid;
    public int pulse = 0;
    public long date;
    public String userUID;
    public String comment;

    /**
     * Local flags: sync records whether the measurement matches the map form, and status
     * defaults to true. Neither is included in toMap.
     */
    public boolean sync = false;
    public boolean status = true;

    /**
     * ObjectBox to-one link to a Person, built on the generated Chrono_ property metadata.
     */
    public ToOne<Person> person = new ToOne<>(this, Chrono_.person);

    // Used to resolve relations
    transient BoxStore __boxStore;

    public Chrono() {

    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUserUID() {
        return userUID;
    }

    public void setUserUID(String userUID) {
        this.userUID = userUID;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean getSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    /**
     * Flattens the stored fields into a new HashMap keyed by field name; id, person, sync and
     * status are left out.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> result = new HashMap<>();

        result.put("uid", uid);
        result.put("pulse", pulse);
        result.put("date", date);
        result.put("userUID", userUID);
        result.put("comment", comment);

        return result;
    }

    /**
     * Preconditions: pulse and date must be present as numbers (Long or Double). A missing key
     * fails on the unboxing. Because the data comes from a map, the result is marked both synced
     * and active.
     */
    public static Chrono fromMap(@NonNull Map<String, Object> map) {
        Chrono chrono = new Chrono();

        chrono.uid = (String) map.get("uid");
        chrono.pulse = ((Number) map.get("pulse")).intValue();
        chrono.date = ((Number) map.get("date")).longValue();
        chrono.userUID = (String) map.get("userUID");
        chrono.comment = (String) map.get("comment");
        chrono.status = true;
        chrono.sync = true;

        return chrono;
    }
}
