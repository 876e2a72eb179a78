/*
 * Holds one timed respiration measurement: breaths per minute, timestamp and comment, tied to a
 * user by userUID and to a Person relation. ObjectBox persists it, and toMap/fromMap convert it
 * to and from a string-keyed map. Neither id nor the person relation goes through the map.
 */
package com.welravex.blood.respiration;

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
public class Respiration {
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
    public int respiration = 0;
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
     * ObjectBox to-one link to a Person, built on the generated Respiration_ property metadata.
     */
    public ToOne<Person> person = new ToOne<>(this, Respiration_.person);

    // Used to resolve relations
    transient BoxStore __boxStore;

    public Respiration() {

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

    public int getRespiration() {
        return respiration;
    }

    public void setRespiration(int respiration) {
        this.respiration = respiration;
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
        result.put("respiration", respiration);
        result.put("date", date);
        result.put("userUID", userUID);
        result.put("comment", comment);

        return result;
    }

    /**
     * Preconditions: respiration and date must be present as numbers (Long or Double). A missing
     * key fails on the unboxing. Because the data comes from a map, the result is marked both
     * synced and active.
     */
    public static Respiration fromMap(@NonNull Map<String, Object> map) {
        Respiration respiration = new Respiration();

        respiration.uid = (String) map.get("uid");
        respiration.respiration = ((Number) map.get("respiration")).intValue();
        respiration.date = ((Number) map.get("date")).longValue();
        respiration.userUID = (String) map.get("userUID");
        respiration.comment = (String) map.get("comment");
        respiration.status = true;
        respiration.sync = true;

        return respiration;
    }
}
