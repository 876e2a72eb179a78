/*
 * Writes Chrono entities into ObjectBox. put first stores a pending related Person, then passes
 * the non-null string properties and the numeric and boolean properties to the native collect
 * call, writes the returned id back into the entity and attaches the store to it. The cached
 * property ids come from the Chrono_ metadata, and Factory is how ObjectBox obtains a cursor for
 * the Chrono box.
 */
package com.welravex.blood.chrono;

import com.welravex.blood.person.Person;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

/**
 * ObjectBox generated code to support ToOne relations using IDs and directly accessing your entity
 * properties to just work.
 */
public final class ChronoCursor extends Cursor<Chrono> {

    // ID property
    private static final Chrono_.ChronoIdGetter ID_GETTER = Chrono_.__ID_GETTER;

    /**
     * Property ids are read once from Chrono_ so that put does not look them up on each call.
     */
    private final static int __ID_uid = Chrono_.uid.id;

    private final static int __ID_pulse = Chrono_.pulse.id;

    private final static int __ID_date = Chrono_.date.id;

    private final static int __ID_userUID = Chrono_.userUID.id;

    private final static int __ID_comment = Chrono_.comment.id;

    private final static int __ID_sync = Chrono_.sync.id;

    private final static int __ID_status = Chrono_.status.id;

    private final static int __ID_personId = Chrono_.personId.id;


    public ChronoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Chrono_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Chrono entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Chrono entity) {
        ToOne<Person> person = entity.person;
        // A person target that is not stored yet is put first through the Person cursor, so its id
        // is known when personId is written below; the finally block closes that cursor even when
        // the put fails.
        if (person != null && person.internalRequiresPutTarget()) {
            Cursor<Person> targetCursor = getRelationTargetCursor(Person.class);
            try {
                person.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        String uid = entity.uid;
        // A property id of 0 marks that slot as unused, so a null uid, userUID or comment is not
        // written.
        int __id1 = uid != null ? __ID_uid : 0;
        String userUID = entity.userUID;
        int __id2 = userUID != null ? __ID_userUID : 0;
        String comment = entity.comment;
        int __id5 = comment != null ? __ID_comment : 0;

        // Booleans sync and status are stored as 1 or 0, and personId comes from the ToOne target
        // id.
        long __assignedPk = collect313311(cursor, entity.id, 3,
                __id1, uid, __id2, userUID, __id5, comment, 0, null,
                __ID_date, entity.date, __ID_personId, entity.person.getTargetId(), __ID_pulse, entity.pulse, __ID_sync, entity.sync ? 1 : 0, __ID_status, entity.status ? 1 : 0,
                0, 0, 0, 0.0F, 0, 0.0);
        // An entity put with id 0 receives a new id here; storing it back means a later put of the
        // same object updates that record instead of adding another.
        entity.id = __assignedPk;
        attachEntity(entity);
        return __assignedPk;
    }

    private void attachEntity(Chrono entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Internal
    static final class Factory implements CursorFactory<Chrono> {
        @Override
        public Cursor<Chrono> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ChronoCursor(tx, cursor, boxStore);
        }
    }
}
