/*
 * Describes the Blood entity to ObjectBox. One shared instance holds the property descriptors, the
 * to-one relation to Person, the id getter and the cursor factory, and each interface method
 * returns one of these statics. Queries such as the home list's ordering by date use these
 * Property constants, and the relation links each Blood to a Person through the personId column.
 */
package com.welravex.blood.home;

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

public final class Blood_ implements EntityInfo<com.welravex.blood.home.Blood> {

    /**
     * Created first because every Property and the relation below pass it in; static fields
     * initialise top to bottom, so declaring this after them would hand them null.
     */
    public final static Blood_ __INSTANCE = new Blood_();

// Properties
    public final static Property<Blood> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * In each descriptor the first number is the property's position in __ALL_PROPERTIES and the
     * second is its id in the stored model; id, above, is marked as the id property with database
     * name id.
     */
    public final static Property<Blood> uid = new Property<>(__INSTANCE, 1, 2, String.class, "uid");
    public final static Property<Blood> location = new Property<>(__INSTANCE, 2, 3, int.class, "location");
    public final static Property<Blood> pulse = new Property<>(__INSTANCE, 3, 4, int.class, "pulse");
    public final static Property<Blood> weight = new Property<>(__INSTANCE, 4, 5, double.class, "weight");
    public final static Property<Blood> typeWeight = new Property<>(__INSTANCE, 5, 6, int.class, "typeWeight");
    public final static Property<Blood> sistolica = new Property<>(__INSTANCE, 6, 7, int.class, "sistolica");
    public final static Property<Blood> diastolica = new Property<>(__INSTANCE, 7, 8, int.class, "diastolica");
    public final static Property<Blood> posture = new Property<>(__INSTANCE, 8, 9, int.class, "posture");
    public final static Property<Blood> date = new Property<>(__INSTANCE, 9, 10, long.class, "date");
    public final static Property<Blood> userUID = new Property<>(__INSTANCE, 10, 11, String.class, "userUID");
    public final static Property<Blood> comment = new Property<>(__INSTANCE, 11, 12, String.class, "comment");
    public final static Property<Blood> sync = new Property<>(__INSTANCE, 12, 13, boolean.class, "sync");
    public final static Property<Blood> status = new Property<>(__INSTANCE, 13, 14, boolean.class, "status");
    /**
     * Holds the id of the linked Person; the person relation below uses it as its target-id
     * property.
     */
    public final static Property<Blood> personId = new Property<>(__INSTANCE, 14, 15, long.class, "personId", true);

    /**
     * Entries sit in ordinal order, 0 to 14, matching each Property's first constructor number.
     */
    public final static Property<Blood>[] __ALL_PROPERTIES = new Property[]{
        id,
        uid,
        location,
        pulse,
        weight,
        typeWeight,
        sistolica,
        diastolica,
        posture,
        date,
        userUID,
        comment,
        sync,
        status,
        personId
    };

    public final static Property<Blood> __ID_PROPERTY = id;

    /**
     * Links Blood to Person: personId stores the target id, and the getter hands ObjectBox the
     * entity's own ToOne field so it can read or set the linked Person.
     */
    public final static RelationInfo<Blood, Person> person =
        new RelationInfo<>(__INSTANCE, Person_.__INSTANCE,
        personId,
        new ToOneGetter<Blood>() {
            @Override
            public ToOne<Person> getToOne(Blood entity) {
                return entity.person;
            }
        }
        );

    public final static Class<Blood> __ENTITY_CLASS = Blood.class;

    public final static CursorFactory<Blood> __CURSOR_FACTORY = new BloodCursor.Factory();
    @Internal
    final static BloodIdGetter __ID_GETTER = new BloodIdGetter();

    /**
     * Gives ObjectBox each object's id by reading the id field directly.
     */
    @Internal
    static final class BloodIdGetter implements IdGetter<Blood> {
        @Override
        public long getId(Blood object) {
            return object.id;
        }
    }

    /**
     * Entity id 1 ties this class to its entry in the stored model; the entity name and database
     * name are both Blood.
     */
    public final static int __ENTITY_ID = 1;

    public final static String __ENTITY_NAME = "Blood";

    public final static String __DB_NAME = "Blood";

    @Override
    public Class<Blood> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Property<Blood>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Blood> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Blood> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Blood> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
