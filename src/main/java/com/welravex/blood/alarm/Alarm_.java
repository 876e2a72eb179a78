/*
 * Describes the Alarm entity to ObjectBox: its names, its properties with their ids, how to read
 * its id, and how to create cursors. Queries such as the one in AlarmService rely on it. Every
 * member is static and final, and the overridden getters only return those constants through the
 * single __INSTANCE.
 */
package com.welravex.blood.alarm;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Alarm_ implements EntityInfo<Alarm> {

// @formatter:off
    public static final String __DB_NAME = "Alarm";

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "Alarm";

    public static final Class<Alarm> __ENTITY_CLASS = Alarm.class;

    /**
     * ObjectBox uses this factory to create the AlarmCursor that reads and writes Alarm rows.
     */
    public static final CursorFactory<Alarm> __CURSOR_FACTORY = new AlarmCursor.Factory();
    @Internal
    static final AlarmIdGetter __ID_GETTER = new AlarmIdGetter();

    public final static Alarm_ __INSTANCE = new Alarm_();

    /**
     * In each Property, the first int is the property's position in __ALL_PROPERTIES and the
     * second is its id. The true flag marks id as the id property.
     */
    public final static Property<Alarm> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Alarm> message = new Property<>(__INSTANCE, 1, 2, String.class, "message");

    public final static Property<Alarm> hour = new Property<>(__INSTANCE, 2, 3, int.class, "hour");

    public final static Property<Alarm> minute = new Property<>(__INSTANCE, 3, 4, int.class, "minute");

    public final static Property<Alarm> repeat = new Property<>(__INSTANCE, 4, 5, int.class, "repeat");

    public final static Property<Alarm> interval = new Property<>(__INSTANCE, 5, 6, int.class, "interval");

    public final static Property<Alarm> comment = new Property<>(__INSTANCE, 6, 7, String.class, "comment");

    /**
     * The order here must match each property's first int, from 0 for id to 6 for comment.
     */
    @SuppressWarnings("unchecked") public final static Property<Alarm>[] __ALL_PROPERTIES = new Property[]{
        id,
        message,
        hour,
        minute,
        repeat,
        interval,
        comment
    };
    public final static Property<Alarm> __ID_PROPERTY = id;
    // @formatter:on

    @Internal
    static final class AlarmIdGetter implements IdGetter<Alarm> {
        @Override
        public long getId(Alarm object) {
            return object.id;
        }
    }

    @Override
    public Class<Alarm> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<Alarm>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Alarm> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Alarm> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Alarm> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

}
