/*
 * Holds one person whose readings the diary keeps: name, avatar name ("avatar_1".."avatar_6"),
 * whether the person is diabetic, and the height with its unit code (1 = centimetres, otherwise
 * inches). Readings find their person by uuid (their userUID) and through their person relation.
 * ObjectBox persists it and toMap/fromMap convert it to and from a string-keyed map. The id does
 * not go through the map.
 */
package com.welravex.blood.person;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.welravex.blood.helpers.Constants;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Unique;

import java.util.HashMap;
import java.util.Map;

@Entity
@Keep
public class Person {
    /**
     * Value 0 marks an object ObjectBox has not stored yet.
     */
    @Id
    public long id = 0;

    /**
     * ObjectBox rejects a second stored person with the same uuid.
     */
    @Unique
    public String uuid;
    public String avatar;
    public String name;

    /**
     * The person whose readings the main screen shows.
     */
    public boolean selected;

    /**
     * Unit of height: 1 for centimetres (the default for a new person), otherwise inches. A
     * height of 0 means no height was entered.
     */
    public int typeHeight = Constants.CM;
    public double height = 0;
    public boolean diabetic;

    /**
     * Local flags: sync records whether the person matches the map form, and status defaults to
     * true. Neither is included in toMap.
     */
    public boolean sync = false;
    public boolean status = true;

    public Person() {

    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getTypeHeight() {
        return typeHeight;
    }

    public void setTypeHeight(int typeHeight) {
        this.typeHeight = typeHeight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Flattens the stored fields into a new HashMap keyed by field name; id, selected, sync and
     * status are left out.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> result = new HashMap<>();

        result.put("uuid", uuid);
        result.put("name", name);
        result.put("avatar", avatar);
        result.put("diabetic", diabetic);
        result.put("typeHeight", typeHeight);
        result.put("height", height);

        return result;
    }

    /**
     * Numbers may come back as Long or Double, so they are read through Number. Maps written
     * before height, typeHeight and diabetic existed lack those keys; such a person keeps the
     * defaults (centimetres, no height, not diabetic). Because the data comes from a map, the
     * result is marked both synced and active.
     */
    public static Person fromMap(@NonNull Map<String, Object> map) {
        Person person = new Person();

        person.uuid = (String) map.get("uuid");
        person.name = (String) map.get("name");
        person.avatar = (String) map.get("avatar");
        if (map.get("diabetic") != null) {
            person.diabetic = (Boolean) map.get("diabetic");
        }
        if (map.get("typeHeight") != null) {
            person.typeHeight = ((Number) map.get("typeHeight")).intValue();
        }
        if (map.get("height") != null) {
            person.height = ((Number) map.get("height")).doubleValue();
        }
        person.status = true;
        person.sync = true;

        return person;
    }
}
