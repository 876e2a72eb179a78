/*
 * ObjectBox metadata for the Chrono entity: the queryable properties, the id property and getter,
 * the cursor factory, and the ToOne relation to Person. The presenter uses these constants to
 * build queries, such as uid in onEdit and date in onData. The static instance is shared by every
 * property and by the relation as their owning entity info.
 */
package com.welravex.blood.chrono;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * The getters below only return the static constants, so all callers share the same property
 * objects.
 */
public final class Chrono_ implements EntityInfo<Chrono> {

    public static final CursorFactory<Chrono> __CURSOR_FACTORY = new ChronoCursor.Factory();
    @Internal
    static final ChronoIdGetter __ID_GETTER = new ChronoIdGetter();
    public static final Chrono_ __INSTANCE = new Chrono_();

    /**
     * In each property, the first number runs from 0 to 8 in the same order as __ALL_PROPERTIES
     * and the second from 1 to 9; only id passes the flag that makes it the id property.
     */
    public static final io.objectbox.Property<Chrono> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final io.objectbox.Property<Chrono> uid = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "uid");
    public static final io.objectbox.Property<Chrono> pulse = new io.objectbox.Property<>(__INSTANCE, 2, 3, int.class, "pulse");
    public static final io.objectbox.Property<Chrono> date = new io.objectbox.Property<>(__INSTANCE, 3, 4, long.class, "date");
    public static final io.objectbox.Property<Chrono> userUID = new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "userUID");
    public static final io.objectbox.Property<Chrono> comment = new io.objectbox.Property<>(__INSTANCE, 5, 6, String.class, "comment");
    public static final io.objectbox.Property<Chrono> sync = new io.objectbox.Property<>(__INSTANCE, 6, 7, boolean.class, "sync");
    public static final io.objectbox.Property<Chrono> status = new io.objectbox.Property<>(__INSTANCE, 7, 8, boolean.class, "status");
    public static final io.objectbox.Property<Chrono> personId = new io.objectbox.Property<>(__INSTANCE, 8, 9, long.class, "personId", true);
    /**
     * The order here matches the first number of each property above.
     */
    public static final io.objectbox.Property<Chrono>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            uid,
            pulse,
            date,
            userUID,
            comment,
            sync,
            status,
            personId
    };
    /**
     * This must be the same object as id so that getIdProperty and queries agree on the key.
     */
    public static final io.objectbox.Property<Chrono> __ID_PROPERTY = id;
    public static final Class<Chrono> __ENTITY_CLASS = Chrono.class;
    public static final String __ENTITY_NAME = "Chrono";
    public static final String __DB_NAME = "Chrono";
    public static final int __ENTITY_ID = 3;
    /**
     * The relation from Chrono to Person reads the entity's own person ToOne field, whose target
     * id is set when a record is saved.
     */
    public static final io.objectbox.relation.RelationInfo<Chrono, com.welravex.blood.person.Person> person = new RelationInfo<>(__INSTANCE, com.welravex.blood.person.Person_.__INSTANCE,
            personId,
            new ToOneGetter<Chrono>() {
                @Override
                public ToOne<com.welravex.blood.person.Person> getToOne(Chrono entity) {
                    return entity.person;
                }
            });

    @Override
    public Class<Chrono> getEntityClass() {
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
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public io.objectbox.Property<Chrono>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Chrono> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public io.objectbox.internal.IdGetter<Chrono> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Chrono> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ChronoIdGetter implements io.objectbox.internal.IdGetter<Chrono> {
        @Override
        public long getId(Chrono object) {
            return object.id;
        }
    }
}
