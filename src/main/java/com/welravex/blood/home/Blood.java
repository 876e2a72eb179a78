/*
 * Holds one blood-pressure reading: pulse, systolic and diastolic values, weight with its unit
 * code, posture, location, timestamp and comment, tied to a user by userUID and to a Person
 * relation. ObjectBox persists it, Parcelable moves it between Android components, and
 * toMap/fromMap convert it to and from a string-keyed map. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them. Neither id nor the person relation goes through
 * the Parcel or the map.
 */
package com.welravex.blood.home;

import android.os.Parcel;
import android.os.Parcelable;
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
public class Blood implements Parcelable {
    /**
     * Value 0 marks an object ObjectBox has not stored yet.
     */
    @Id
    public long id = 0;

    /**
     * ObjectBox rejects a second stored reading with the same uid.
     */
    @Unique
    public String uid;
    public int location;
    public int pulse = 0;
    public double weight = 0;
    public int typeWeight;
    public int sistolica = 0;
    public int diastolica = 0;
    public int posture;
    public long date;
    public String userUID;
    public String comment;

    /**
     * Local flags: sync records whether the reading matches the map form, and status defaults to
     * true. Neither is included in toMap.
     */
    public boolean sync = false;
    public boolean status = true;

    /**
     * ObjectBox to-one link to a Person, built on the generated Blood_ property metadata.
     */
    public ToOne<Person> person = new ToOne<>(this, Blood_.person);

    // Used to resolve relations
    transient BoxStore __boxStore;

    public Blood() {

    }

    public boolean getStatus() {
        return status;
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

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getTypeWeight() {
        return typeWeight;
    }

    public void setTypeWeight(int typeWeight) {
        this.typeWeight = typeWeight;
    }

    public int getSistolica() {
        return sistolica;
    }

    public void setSistolica(int sistolica) {
        this.sistolica = sistolica;
    }

    public int getDiastolica() {
        return diastolica;
    }

    public void setDiastolica(int diastolica) {
        this.diastolica = diastolica;
    }

    public int getPosture() {
        return posture;
    }

    public void setPosture(int posture) {
        this.posture = posture;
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
     * Reads fields in the same order writeToParcel writes them; reordering either side would shift
     * every later value. Booleans come back from ints, with 1 meaning true.
     */
    protected Blood(Parcel in) {
        uid = in.readString();
        location = in.readInt();
        pulse = in.readInt();
        weight = in.readDouble();
        typeWeight = in.readInt();
        sistolica = in.readInt();
        diastolica = in.readInt();
        posture = in.readInt();
        date = in.readLong();
        userUID = in.readString();
        comment = in.readString();
        sync = in.readInt() == 1;
        status = in.readInt() == 1;
    }

    /**
     * Flattens the stored fields into a new HashMap keyed by field name; id, person, sync and
     * status are left out.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> result = new HashMap<>();

        result.put("uid", uid);
        result.put("location", location);
        result.put("pulse", pulse);
        result.put("weight", weight);
        result.put("typeWeight", typeWeight);
        result.put("sistolica", sistolica);
        result.put("diastolica", diastolica);
        result.put("posture", posture);
        result.put("date", date);
        result.put("userUID", userUID);
        result.put("comment", comment);


        return result;
    }

    /**
     * Preconditions: every integer field must be present as a Long and weight as a Double. A
     * missing key or another boxed type fails on the cast or the unboxing. Because the data comes
     * from a map, the result is marked both synced and active.
     */
    public static Blood fromMap(@NonNull Map<String, Object> map) {
        Blood register = new Blood();

        register.uid = (String) map.get("uid");
        register.location = ((Long) map.get("location")).intValue();
        register.pulse = ((Long) map.get("pulse")).intValue();
        register.weight = (Double) map.get("weight");
        register.typeWeight = ((Long) map.get("typeWeight")).intValue();
        register.sistolica = ((Long) map.get("sistolica")).intValue();
        register.diastolica = ((Long) map.get("diastolica")).intValue();
        register.posture = ((Long) map.get("posture")).intValue();
        register.date = (Long) map.get("date");
        register.userUID = (String) map.get("userUID");
        register.comment = (String) map.get("comment");
        register.status = true;
        register.sync = true;

        return register;
    }

    public static final Creator<Blood> CREATOR = new Creator<Blood>() {
        @Override
        public Blood createFromParcel(Parcel in) {
            return new Blood(in);
        }

        @Override
        public Blood[] newArray(int size) {
            return new Blood[size];
        }
    };

    /**
     * Zero: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeInt(location);
        dest.writeInt(pulse);
        dest.writeDouble(weight);
        dest.writeInt(typeWeight);
        dest.writeInt(sistolica);
        dest.writeInt(diastolica);
        dest.writeInt(posture);
        dest.writeLong(date);
        dest.writeString(userUID);
        dest.writeString(comment);
        // Booleans are written as 1 or 0; the Parcel constructor reads them back in this same
        // position.
        dest.writeInt(sync ? 1 : 0);
        dest.writeInt(status ? 1 : 0);
    }
}
