/*
 * Describes the Respiration entity to the ObjectBox store. It holds the entity's name and id, each
 * stored property with its position and property id, and the id property with the way to read it.
 * It also holds the cursor factory and the to-one relation from a record to its Person through
 * personId. Queries use the static properties, as the presenter does with date and uid, and the
 * EntityInfo methods return the same constants, so fields and getters must agree.
 */
package com.welravex.blood.respiration;

import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * Properties for entity "Respiration". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Respiration_ implements EntityInfo<Respiration> {

    public static final String __DB_NAME = "Respiration";

    /**
     * Same number that getEntityId returns; the two must match.
     */
    public static final int __ENTITY_ID = 4;

    public static final String __ENTITY_NAME = "Respiration";

    public static final Class<Respiration> __ENTITY_CLASS = Respiration.class;

    public static final CursorFactory<Respiration> __CURSOR_FACTORY = new RespirationCursor.Factory();
    @Internal
    static final RespirationIdGetter __ID_GETTER = new RespirationIdGetter();

    /**
     * Single instance that every property and the relation refer to as their owning entity.
     */
    public final static Respiration_ __INSTANCE = new Respiration_();

    /**
     * Arguments are the entity, the position within __ALL_PROPERTIES, the property id, the Java
     * type and the name; positions 0 to 8 follow the array order below.
     */
    public final static Property<Respiration> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Respiration> uid = new Property<>(__INSTANCE, 1, 2, String.class, "uid");

    public final static Property<Respiration> respiration = new Property<>(__INSTANCE, 2, 3, int.class, "respiration");

    public final static Property<Respiration> date = new Property<>(__INSTANCE, 3, 4, long.class, "date");

    public final static Property<Respiration> userUID = new Property<>(__INSTANCE, 4, 5, String.class, "userUID");

    public final static Property<Respiration> comment = new Property<>(__INSTANCE, 5, 6, String.class, "comment");

    public final static Property<Respiration> sync = new Property<>(__INSTANCE, 6, 7, boolean.class, "sync");

    public final static Property<Respiration> status = new Property<>(__INSTANCE, 7, 8, boolean.class, "status");

    /**
     * Holds the id of the linked Person and backs the person relation below.
     */
    public final static Property<Respiration> personId = new Property<>(__INSTANCE, 8, 9, long.class, "personId", true);

    /**
     * Order must follow each property's position number.
     */
    public final static Property<Respiration>[] __ALL_PROPERTIES = new Property[]{
            id,
            uid,
            respiration,
            date,
            userUID,
            comment,
            sync,
            status,
            personId
    };

    public final static Property<Respiration> __ID_PROPERTY = id;
    /**
     * Links personId to Person_, and the getter returns the record's ToOne field so the store
     * reaches the related Person through it.
     */
    public final static RelationInfo<Respiration, Person> person = new
            RelationInfo<>(__INSTANCE, Person_.__INSTANCE, personId,
            new ToOneGetter<Respiration>() {
                @Override
                public ToOne<Person> getToOne(Respiration entity) {
                    return entity.person;
                }
            });


    @Override
    public Class<Respiration> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // Same text as __DB_NAME and __ENTITY_NAME.
        return "Respiration";
    }

    @Override
    public Property<Respiration>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Respiration> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Respiration> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Respiration> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 4;
    }

    @Override
    public String getEntityName() {
        return "Respiration";
    }

    @Internal
    static final class RespirationIdGetter implements IdGetter<Respiration> {
        @Override
        public long getId(Respiration object) {
            return object.id;
        }
    }

}
