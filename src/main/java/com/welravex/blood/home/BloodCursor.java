package com.welravex.blood.home;

import com.welravex.blood.person.Person;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

/**
 * ObjectBox generated Cursor implementation for "Blood".
 */
public final class BloodCursor extends Cursor<Blood> {

    private static final Blood_.BloodIdGetter ID_GETTER = Blood_.__ID_GETTER;

    /**
     * Property IDs from the entity model, passed to the native collect calls.
     */
    private static final int __ID_uid = Blood_.uid.id;
    private static final int __ID_location = Blood_.location.id;
    private static final int __ID_pulse = Blood_.pulse.id;
    private static final int __ID_weight = Blood_.weight.id;
    private static final int __ID_typeWeight = Blood_.typeWeight.id;
    private static final int __ID_sistolica = Blood_.sistolica.id;
    private static final int __ID_diastolica = Blood_.diastolica.id;
    private static final int __ID_posture = Blood_.posture.id;
    private static final int __ID_date = Blood_.date.id;
    private static final int __ID_userUID = Blood_.userUID.id;
    private static final int __ID_comment = Blood_.comment.id;
    private static final int __ID_sync = Blood_.sync.id;
    private static final int __ID_status = Blood_.status.id;
    private static final int __ID_personId = Blood_.personId.id;

    @Internal
    static final class Factory implements CursorFactory<Blood> {
        @Override
        public Cursor<Blood> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new BloodCursor(tx, cursorHandle, boxStore);
        }
    }

    public BloodCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Blood_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Blood entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Blood entity) {
        // An unsaved related Person is stored before this entity so that its assigned id can be
        // written as personId.
        ToOne<Person> person = entity.person;
        if (person != null && person.internalRequiresPutTarget()) {
            Cursor<Person> targetCursor = getRelationTargetCursor(Person.class);
            try {
                person.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        String uid = entity.uid;
        // A property id of 0 tells the native side to skip that slot, so null strings are not
        // written.
        int __id1 = uid != null ? __ID_uid : 0;
        String userUID = entity.userUID;
        int __id10 = userUID != null ? __ID_userUID : 0;
        String comment = entity.comment;
        int __id11 = comment != null ? __ID_comment : 0;

        // One collect call has room for 6 integer-like scalars, so the put takes two calls: the
        // first writes the 3 strings, date, personId, 4 ints and the weight double; the second
        // (complete) call writes the last 2 ints and the booleans as 1 or 0, and returns the id.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id1, uid, __id10, userUID, __id11, comment, 0, null,
                __ID_date, entity.date, __ID_personId, entity.person.getTargetId(), __ID_location, entity.location,
                __ID_pulse, entity.pulse, __ID_typeWeight, entity.typeWeight, __ID_sistolica, entity.sistolica,
                0, 0.0F, __ID_weight, entity.weight);

        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __ID_diastolica, entity.diastolica, __ID_posture, entity.posture,
                __ID_sync, entity.sync ? 1 : 0, __ID_status, entity.status ? 1 : 0);

        // The assigned id is written back so that later puts update the same record.
        entity.id = __assignedId;
        attachEntity(entity);
        return __assignedId;
    }

    private void attachEntity(Blood entity) {
        entity.__boxStore = boxStoreForEntities;
    }
}
