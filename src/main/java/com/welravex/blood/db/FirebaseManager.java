/*
 * Mirrors a user's persons and each person's blood registers, pulse and respiration records
 * between the local ObjectBox store and Firestore, under accounts/<uid>, with each record stored
 * below its person's document. An upload reads the remote document first, then either updates it
 * or creates it with set. It then flips the sync flag on the locally stored copy, and the
 * pendingSync methods pass every local record whose flag is false back to the matching add method.
 * A download starts in getPerson and runs one chain per person: registers, then pulses, then
 * respirations. Each register, pulse or respiration list goes to the static loginListener when one
 * is set, and is otherwise stored locally with a Refresh event posted. Nearly every call does
 * nothing unless a non-empty uid is stored and the auth preference is true; analytics, suggestions
 * and reports skip that check.
 */
package com.welravex.blood.db;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.welravex.blood.R;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Used as a process-wide singleton. initializeInstance stores the one instance in shared, and the
 * private constructor means no other path creates one.
 */
public class FirebaseManager {
    /**
     * Path segments of the account tree. With uid u1 and person p1, a register lives at
     * accounts/u1/persons/p1/registers/<register uid>, and pulse and respirations sit beside
     * registers under the same person document.
     */
    private static final String NODE_ACCOUNTS = "accounts";
    private static final String NODE_PERSONS = "persons";
    private static final String NODE_REGISTERS = "registers";
    private static final String NODE_PULSE = "pulse";
    private static final String NODE_RESPIRATIONS = "respirations";

    /**
     * Static and public, so it is set from outside. While it is non-null, the three per-person
     * downloads pass their lists to it and skip the local store, the Refresh event and the pulse
     * call in getPulses().
     */
    public static FirebaseLoginComplete loginListener = null;
    private static final String TAG = "FirebaseManager";
    /**
     * Suggestions and error reports go to top-level collections outside accounts, so they are
     * written even when no uid is stored.
     */
    private static final String NODE_SUGGESTION = "suggestions";

    private static final String NODE_ERRORS = "errors";
    /**
     * Stays null until initializeInstance runs, so any reader of shared before then gets null.
     */
    public static FirebaseManager shared = null;
    /**
     * Kept only for FirebaseAnalytics.getInstance in analytics(); none of the Firestore calls use
     * it.
     */
    private Context context;

    /**
     * Created lazily by collectionReference() and setTerms(), which also apply the timestamp
     * setting. pendingSyncPerson, pendingSyncPulse, pendingSyncRespiration, sendSuggestion and
     * sendReport assign the bare instance directly.
     */
    private FirebaseFirestore firestore;

    /**
     * Synchronized, so two threads racing here cannot both build an instance. Only the first
     * call's context is kept; later calls return without effect.
     */
    public static synchronized void initializeInstance(Context context) {
        if (shared == null) {
            shared = new FirebaseManager(context);
        }
    }

    private FirebaseManager(Context context) {
        this.context = context;
    }

    /**
     * Treats an empty stored string the same as a missing one: both give null, which the guards in
     * this class read as no signed-in account.
     */
    private String uid() {
        String uid = Utils.getPreferencesString("uid");
        if (uid == null || uid.isEmpty()) {
            return null;
        } else {
            return uid;
        }
    }

    /**
     * Logs the named event with an empty parameter Bundle; no uid or auth check applies here.
     */
    public void analytics(String event) {
        FirebaseAnalytics.getInstance(context).logEvent(event, new Bundle());
    }

    /**
     * Returns accounts/<uid>/<node> for the current uid; for node persons and uid u1 that is
     * accounts/u1/persons. The first call also creates and configures the shared Firestore
     * instance.
     */
    private CollectionReference collectionReference(String node) {
        if (firestore == null) {
            firestore = FirebaseFirestore.getInstance();
            // Firestore only accepts settings before the instance is first used, which is why they
            // are applied right after getInstance and only while the field is still null.
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setTimestampsInSnapshotsEnabled(true)
                    .build();
            firestore.setFirestoreSettings(settings);
        }
        // uid() returns null when no uid is stored, and document(null) throws, so every caller
        // checks uid() != null just before reaching this path, not in a later callback.
        return firestore.collection(NODE_ACCOUNTS).document(uid()).collection(node);
    }

    /**
     * Writes the terms flag and the stored name onto the account document itself, not into a
     * subcollection, so it builds the document reference by hand instead of calling
     * collectionReference().
     */
    public void setTerms(){
        if(uid() != null && Utils.getPreferencesBoolean("auth")){
            Map<String, Object> map = new HashMap<>();
            map.put("terms", Utils.isTerms());
            map.put("name", Utils.getPreferencesString("name"));

            // Same lazy setup as collectionReference(); it is repeated here because this path
            // never goes through that method.
            if(firestore == null){
                firestore = FirebaseFirestore.getInstance();
                FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                        .setTimestampsInSnapshotsEnabled(true)
                        .build();
                firestore.setFirestoreSettings(settings);
            }
            // Reads the account document before writing to pick update or set: update only works
            // on an existing document, while set on a new account creates it with both fields.
            // The document is taken now, as the callback may run after the uid was cleared.
            DocumentReference account = firestore.collection(NODE_ACCOUNTS).document(uid());
            account.get().addOnCompleteListener(task -> {
                // If the read fails, nothing is written and no flag records the miss, so the terms
                // only reach the server on a later setTerms call.
                if(task.getException() == null){
                    if(task.getResult().exists()){
                        account
                                .update(map)
                                .addOnSuccessListener(unused -> Log.i(TAG, "TERMS save!"));
                    } else {
                        account
                                .set(map)
                                .addOnSuccessListener(unused -> Log.i(TAG, "TERMS save!"));
                    }
                }
            });
        }
    }

    /**
     * Uploads one person to accounts/<uid>/persons/<uuid>, using the field map from
     * person.toMap().
     */
    public void addPerson(final Person person) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // A person with a null or empty uuid has no document id, so it is skipped and its
            // local sync flag is left as it was.
            if(person.uuid != null && !person.uuid.isEmpty()){
                // Checks whether the person exists, then calls update for an existing document or
                // set for a new one. The local sync flag is the retry marker: pendingSyncPerson()
                // resends every person whose flag is still false.
                // The account's collection is taken now, as the callbacks below may run after a
                // logout has cleared the stored uid.
                CollectionReference persons = collectionReference(NODE_PERSONS);
                persons.document(person.uuid)
                        .get()
                        .addOnCompleteListener(task -> {
                            // When the existence read itself fails, neither write runs and the
                            // local flag keeps its previous value.
                            if(task.getException() == null){
                                if(task.getResult().exists()){
                                    Log.d(TAG, "PERSON already exist, will be update!");
                                    persons.document(person.uuid)
                                            .update(person.toMap())
                                            .addOnCompleteListener(write -> {
                                                // Re-reads the record from ObjectBox by uuid instead
                                                // of using the argument, so the put changes only the
                                                // stored sync flag. If the person was removed
                                                // locally in the meantime, findFirst gives null and
                                                // nothing is written.
                                                if(write.isSuccessful()){
                                                    // Write was successful!
                                                    Person storedPerson = ObjectBox.boxStore.boxFor(Person.class)
                                                            .query()
                                                            .equal(Person_.uuid, person.uuid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedPerson != null){
                                                        storedPerson.sync = true;
                                                        ObjectBox.boxStore.boxFor(Person.class).put(storedPerson);
                                                    }
                                                } else {
                                                    // An unsuccessful write is only logged here; the
                                                    // failure listener below is the one that sets the
                                                    // flag back to false.
                                                    Log.e(TAG, "onComplete - PERSON update error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                // Setting sync to false makes pendingSyncPerson()
                                                // pick this person up again on its next run.
                                                Log.e(TAG, "Error UPDATE person", exception);
                                                Person storedPerson = ObjectBox.boxStore.boxFor(Person.class)
                                                        .query().equal(Person_.uuid, person.uuid)
                                                        .build()
                                                        .findFirst();
                                                if(storedPerson != null){
                                                    storedPerson.sync = false;
                                                    ObjectBox.boxStore.boxFor(Person.class).put(storedPerson);
                                                }
                                            });
                                } else {
                                    // set writes the whole toMap() result as a new document named
                                    // by the person's uuid.
                                    Log.d(TAG, "PERSON don't exist, will be create!");
                                    persons.document(person.uuid)
                                            .set(person.toMap())
                                            .addOnCompleteListener(write -> {
                                                // Marks the stored copy as synced in the same way as
                                                // after an update.
                                                if(write.isSuccessful()){
                                                    // Write was successful!
                                                    Person storedPerson = ObjectBox.boxStore.boxFor(Person.class)
                                                            .query().equal(Person_.uuid, person.uuid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedPerson != null){
                                                        storedPerson.sync = true;
                                                        ObjectBox.boxStore.boxFor(Person.class).put(storedPerson);
                                                    }
                                                } else {
                                                    Log.e(TAG, "onComplete - PERSON created error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                // Same reset as for a failed update, so a failed
                                                // create is also retried by pendingSyncPerson().
                                                Log.e(TAG, "onFailure - Error CREATE person", exception);
                                                Person storedPerson = ObjectBox.boxStore.boxFor(Person.class)
                                                        .query().equal(Person_.uuid, person.uuid)
                                                        .build()
                                                        .findFirst();
                                                if(storedPerson != null){
                                                    storedPerson.sync = false;
                                                    ObjectBox.boxStore.boxFor(Person.class).put(storedPerson);
                                                }
                                            });
                                }
                            }
                        });
            }
        }
    }

    /**
     * Starts the download for the signed-in account: reads all person documents, then starts one
     * getBloods chain per person. The persons themselves are only passed to loginListener and are
     * not stored by this method.
     */
    public void getPerson(){
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            collectionReference(NODE_PERSONS)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // With no person documents no chain starts, so onComplete is sent from
                            // here. Otherwise it comes from the end of each person's chain in
                            // getRespirations().
                            if( !task.getResult().getDocuments().isEmpty()){
                                List<Person> list = new ArrayList<>();
                                for (DocumentSnapshot document : task.getResult()) {
                                    if(document.getData() != null){
                                        // fromMap builds the person from the document fields, and
                                        // its uuid names the subcollections read next.
                                        Person person = Person.fromMap(document.getData());
                                        list.add(person);
                                        // load this person's blood registers
                                        getBloods(person.uuid);
                                    }
                                }
                                // The register reads started in the loop finish in later
                                // callbacks, so the listener hears onListPersons before any
                                // onListBloods. With no listener set, the list is dropped.
                                if(loginListener != null) {
                                    loginListener.onListPersons(list);
                                }
                            } else {
                                if (loginListener != null) {
                                    loginListener.onComplete();
                                }
                            }
                        } else {
                            // A failed read starts no per-person chain; the listener hears onError
                            // instead of onComplete.
                            Log.e(TAG, "---> onComplete - Error getting PERSONS", task.getException());
                            if (loginListener != null) {
                                loginListener.onError();
                            }
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "---> onFailure - Error getting PERSONS: ", exception);
                        if (loginListener != null) {
                            loginListener.onError();
                        }
                    });
        }
    }

    /**
     * Performs a soft delete: it only sets a "delete" field, and the document stays in Firestore.
     * The listener hears once whether the update succeeded.
     */
    public void deletePerson(String idUser, FirebaseDeleteListener listener) {
        // idUser is the person's document id under accounts/<uid>/persons. Without a uid or the
        // auth flag the method returns and the listener is never called.
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            collectionReference(NODE_PERSONS).document(idUser)
                    .update("delete", true)
                    .addOnCompleteListener(task -> {
                        if(listener != null){ listener.onDeleteItem(task.isSuccessful()); }
                    });
        }
    }

    /**
     * Sends every person whose local sync flag is false through addPerson(). Each call runs on its
     * own, with no order between the uploads.
     */
    public void pendingSyncPerson(){
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            List<Person> list = ObjectBox.boxStore.boxFor(Person.class)
                    .query().equal(Person_.sync, false)
                    .build()
                    .find();
            // Because the field is now non-null, a later collectionReference() call skips its
            // settings block.
            firestore = FirebaseFirestore.getInstance();
            for (Person person: list) {
                addPerson(person);
            }
        }
    }

    /**
     * Uploads one blood register to accounts/<uid>/persons/<blood.userUID>/registers/<blood.uid>.
     * It reads first to choose update or set, then marks the stored copy as synced on success.
     */
    public void addBlood(final Blood blood) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // A blood with a null or empty uid is skipped, so this call does not change its local
            // flag.
            if(blood.getUid() != null && !blood.getUid().isEmpty()){
                // Taken once here, so the read and the later write both use the account that was
                // signed in when the upload started.
                CollectionReference persons = collectionReference(NODE_PERSONS);
                persons.document(blood.userUID)
                        .collection(NODE_REGISTERS)
                        .document(blood.uid)
                        .get()
                        .addOnCompleteListener(task -> {
                            // A failed existence read writes nothing and leaves the local flag as
                            // it was.
                            if(task.getException() == null){
                                if(task.getResult().exists()){
                                    Log.e(TAG, "BLOOD already exist, will be update!");
                                    persons.document(blood.userUID)
                                                .collection(NODE_REGISTERS)
                                                .document(blood.uid)
                                                .update(blood.toMap())
                                                .addOnCompleteListener(write -> {
                                                    if (write.isSuccessful()) {
                                                        Log.d(TAG, "onComplete - BLOOD update success!");

                                                        // Re-reads the stored blood by uid and puts it back
                                                        // with only the sync flag changed, so
                                                        // pendingSyncBloods() stops sending it.
                                                        Blood storedBlood = ObjectBox.boxStore.boxFor(Blood.class).query()
                                                                .equal(Blood_.uid, blood.uid)
                                                                .build()
                                                                .findFirst();
                                                        if(storedBlood != null) {
                                                            storedBlood.sync = true;
                                                            ObjectBox.boxStore.boxFor(Blood.class).put(storedBlood);
                                                        }
                                                    } else {
                                                        Log.e(TAG, "onComplete - BLOOD update error!", write.getException());
                                                    }
                                                })
                                                .addOnFailureListener(exception -> {
                                                    // The flag goes back to false, so
                                                    // pendingSyncBloods() tries this register again.
                                                    Log.e(TAG, "Error UPDATE blood", exception);
                                                    Blood storedBlood = ObjectBox.boxStore.boxFor(Blood.class).query()
                                                            .equal(Blood_.uid, blood.uid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedBlood != null) {
                                                        storedBlood.sync = false;
                                                        ObjectBox.boxStore.boxFor(Blood.class).put(storedBlood);
                                                    }
                                                });
                                } else {
                                    // set creates the register document from blood.toMap(), named
                                    // by the register uid.
                                    Log.e(TAG, "BLOOD don't exist, will be create!");
                                    persons.document(blood.userUID)
                                            .collection(NODE_REGISTERS)
                                            .document(blood.uid)
                                            .set(blood.toMap())
                                            .addOnCompleteListener(write -> {
                                                if (write.isSuccessful()) {
                                                    // Same marking as after an update; if the blood is
                                                    // no longer stored locally, nothing is written.
                                                    Blood storedBlood = ObjectBox.boxStore.boxFor(Blood.class).query()
                                                            .equal(Blood_.uid, blood.uid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedBlood != null){
                                                        storedBlood.sync = true;
                                                        ObjectBox.boxStore.boxFor(Blood.class).put(storedBlood);
                                                    }
                                                } else {
                                                    Log.e(TAG, "onComplete - BLOOD created error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                // A failed create is reset to unsynced in the same
                                                // way as a failed update.
                                                Log.e(TAG, "onFailure - Error CREATE blood", exception);
                                                Blood storedBlood = ObjectBox.boxStore.boxFor(Blood.class).query()
                                                        .equal(Blood_.uid, blood.uid)
                                                        .build()
                                                        .findFirst();
                                                if(storedBlood != null){
                                                    storedBlood.sync = false;
                                                    ObjectBox.boxStore.boxFor(Blood.class).put(storedBlood);
                                                }
                                            });
                                }
                            }
                        });
            }
        }
    }

    /**
     * Loads up to 1000 registers for one person, then goes on to the pulses, also for a person
     * with no registers, so every person's chain reaches getRespirations().
     */
    private void getBloods(String idPerson){
        // Checked again for each person. If the uid or auth flag is gone by the time this runs,
        // nothing further happens for this person, and the listener hears neither onComplete nor
        // onError from this chain.
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            collectionReference(NODE_PERSONS).document(idPerson)
                    .collection(NODE_REGISTERS)
                    .limit(1000)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "---> onComplete - BLOOD getting success!");
                            // With no registers, no list is passed and no Refresh is posted, but
                            // the chain still moves on to the pulses.
                            if( !task.getResult().getDocuments().isEmpty()){
                                List<Blood> list = new ArrayList<>();
                                for (DocumentSnapshot document : task.getResult()) {
                                    if(document.getData() != null){
                                        list.add(Blood.fromMap(document.getData()));
                                    }
                                }
                                // During a login the listener receives the registers and they are
                                // not stored here; the local store is only filled when no listener
                                // is set.
                                if(loginListener != null) {
                                    loginListener.onListBloods(list);
                                } else {
                                    if (!list.isEmpty()) {
                                        for (Blood blood: list) {
                                            // Links each register to the local person with the
                                            // same uuid through the relation's target id.
                                            Person person = ObjectBox.boxStore.boxFor(Person.class).query()
                                                    .equal(Person_.uuid, blood.userUID)
                                                    .build()
                                                    .findFirst();
                                            // If no local person has that uuid, the relation is
                                            // left unset and the register is still stored.
                                            if (person != null){
                                                blood.person.setTargetId(person.id);
                                            }
                                            // Downloaded registers are marked synced so that
                                            // pendingSyncBloods() does not upload them back;
                                            // status is also set to true.
                                            blood.setSync(true);
                                            blood.setStatus(true);
                                        }
                                        // Stores all of this person's registers in one put call.
                                        ObjectBox.boxStore.boxFor(Blood.class).put(list);
                                    }
                                    // Lets subscribers of Refresh reload once this person's
                                    // registers are stored.
                                    EventBus.getDefault().post(new Refresh());
                                }
                            }
                            //getPulse
                            getPulses(idPerson);
                        } else {
                            // A failed read ends the chain here: no pulses or respirations are
                            // read for this person, and the listener hears onError.
                            Log.e(TAG, "---> onComplete - Error getting BLOODS", task.getException());
                            if(loginListener != null) {
                                loginListener.onError();
                            }
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "---> onFailure - Error getting BLOODS: ", exception);
                        if(loginListener != null) {
                            loginListener.onError();
                        }
                    });
        }
    }

    /**
     * Sends every blood whose local sync flag is false through addBlood(). A blood with an empty
     * uid stays unsynced, because addBlood skips it.
     */
    public void pendingSyncBloods(){
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            List<Blood> list = ObjectBox.boxStore.boxFor(Blood.class).query()
                    .equal(Blood_.sync, false)
                    .build()
                    .find();
            for (Blood blood: list) {
                addBlood(blood);
            }
        }
    }

    /**
     * Deletes the document for real, unlike deletePerson(). The listener hears true once the delete
     * succeeded, or false once it failed.
     */
    public void deleteBlood(String idUser, String idBlood, FirebaseDeleteListener listener) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // Removes accounts/<uid>/persons/<idUser>/registers/<idBlood>.
            collectionReference(NODE_PERSONS).document(idUser)
                    .collection(NODE_REGISTERS)
                    .document(idBlood)
                    .delete()
                    .addOnCompleteListener(task -> {
                        // Only a successful delete is reported here; a failed one is reported by
                        // the failure listener, so the listener hears each outcome once.
                        if(listener != null && task.isSuccessful()){ listener.onDeleteItem(true); }
                    }).addOnFailureListener(exception -> {
                        if(listener != null){ listener.onDeleteItem(false); }
                    });
        }
    }

    /**
     * Uploads one pulse to its person's pulse subcollection, using the same steps as addBlood():
     * read, then update or set, then set the sync flag.
     */
    public void addPulse(final Chrono pulse) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // A pulse with a null or empty uid is skipped and keeps its local flag.
            if(pulse.getUid() != null && !pulse.getUid().isEmpty()){
                CollectionReference persons = collectionReference(NODE_PERSONS);
                persons.document(pulse.userUID)
                        .collection(NODE_PULSE)
                        .document(pulse.uid)
                        .get()
                        .addOnCompleteListener(task -> {
                            // A failed existence read writes nothing and leaves the local flag as
                            // it was.
                            if(task.getException() == null){
                                if(task.getResult().exists()){
                                    Log.e(TAG, "PULSE already exist, will be update!");
                                    persons.document(pulse.userUID)
                                            .collection(NODE_PULSE)
                                            .document(pulse.uid)
                                            .update(pulse.toMap())
                                            .addOnCompleteListener(write -> {
                                                if (write.isSuccessful()) {
                                                    Log.d(TAG, "onComplete - PULSE update success!");

                                                    // Finds the stored copy again by uid and marks it
                                                    // synced, so pendingSyncPulse() leaves it alone.
                                                    Chrono storedPulse = ObjectBox.boxStore.boxFor(Chrono.class).query()
                                                            .equal(Chrono_.uid, pulse.uid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedPulse != null) {
                                                        storedPulse.sync = true;
                                                        ObjectBox.boxStore.boxFor(Chrono.class).put(storedPulse);
                                                    }
                                                } else {
                                                    Log.e(TAG, "onComplete - PULSE update error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                Log.e(TAG, "Error UPDATE historic", exception);
                                                // Resets the stored pulse to unsynced so that
                                                // pendingSyncPulse() sends it again.
                                                Chrono storedPulse = ObjectBox.boxStore.boxFor(Chrono.class).query()
                                                        .equal(Chrono_.uid, pulse.uid)
                                                        .build()
                                                        .findFirst();
                                                if(storedPulse != null) {
                                                    storedPulse.sync = false;
                                                    ObjectBox.boxStore.boxFor(Chrono.class).put(storedPulse);
                                                }
                                            });
                                } else {
                                    // set creates the pulse document from pulse.toMap(), named by
                                    // the pulse uid.
                                    Log.e(TAG, "PULSE don't exist, will be create!");
                                    persons.document(pulse.userUID)
                                            .collection(NODE_PULSE)
                                            .document(pulse.uid)
                                            .set(pulse.toMap())
                                            .addOnCompleteListener(write -> {
                                                if (write.isSuccessful()) {
                                                    Log.d(TAG, "onComplete - PULSE created success!");

                                                    // Same marking as after an update; a pulse removed
                                                    // locally in the meantime is not written back.
                                                    Chrono storedPulse = ObjectBox.boxStore.boxFor(Chrono.class).query()
                                                            .equal(Chrono_.uid, pulse.uid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedPulse != null){
                                                        storedPulse.sync = true;
                                                        ObjectBox.boxStore.boxFor(Chrono.class).put(storedPulse);
                                                    }
                                                } else {
                                                    Log.e(TAG, "onComplete - PULSE created error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                Log.e(TAG, "onFailure - Error CREATE pulse", exception);
                                                // A failed create is reset to unsynced, like a
                                                // failed update.
                                                Chrono storedPulse = ObjectBox.boxStore.boxFor(Chrono.class).query()
                                                        .equal(Chrono_.uid, pulse.uid)
                                                        .build()
                                                        .findFirst();
                                                if(storedPulse != null){
                                                    storedPulse.sync = false;
                                                    ObjectBox.boxStore.boxFor(Chrono.class).put(storedPulse);
                                                }
                                            });
                                }
                            }
                        });
            }
        }
    }

    /**
     * Loads up to 1000 pulses. Like getBloods(), it always goes on to the respirations, even
     * when the pulse list is empty.
     */
    private void getPulses(String idPerson){
        // Second step of a person's chain, started by getBloods() only after a successful register
        // read.
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            collectionReference(NODE_PERSONS).document(idPerson)
                    .collection(NODE_PULSE)
                    .limit(1000)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "---> onComplete - PULSE getting success!");
                            // Unlike getBloods(), the list is built and passed on even when the
                            // query returns no documents.
                            List<Chrono> list = new ArrayList<>();
                            for (DocumentSnapshot document : task.getResult()) {
                                if(document.getData() != null){
                                    list.add(Chrono.fromMap(document.getData()));
                                }
                            }
                            // The listener hears onListChronos once per person, possibly with an
                            // empty list.
                            if(loginListener != null) {
                                loginListener.onListChronos(list);
                            } else {
                                if (!list.isEmpty()) {
                                    for (Chrono pulse : list) {
                                        // Each pulse is linked to the local person whose uuid
                                        // equals pulse.userUID; with no match, the relation stays
                                        // unset.
                                        Person person = ObjectBox.boxStore.boxFor(Person.class).query()
                                                .equal(Person_.uuid, pulse.userUID)
                                                .build()
                                                .findFirst();
                                        if (person != null) {
                                            pulse.person.setTargetId(person.id);
                                        }
                                        // Marked synced, with status true, before the batch put,
                                        // so downloaded pulses are not uploaded again.
                                        pulse.setSync(true);
                                        pulse.setStatus(true);
                                    }
                                    ObjectBox.boxStore.boxFor(Chrono.class).put(list);
                                    // Reached only after a non-empty pulse list has been stored.
                                    DataBaseManager.shared.deletePulses();
                                }
                                // Unlike getBloods(), Refresh is posted here even when no pulses
                                // came back.
                                EventBus.getDefault().post(new Refresh());
                            }
                            //get respirations
                            getRespirations(idPerson);
                        } else {
                            // A failed read ends this person's chain before the respirations, and
                            // the listener hears onError.
                            Log.e(TAG, "---> onComplete - Error getting PULSES", task.getException());
                            if(loginListener != null) {
                                loginListener.onError();
                            }
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "---> onFailure - Error getting PULSES: ", exception);
                        if(loginListener != null) {
                            loginListener.onError();
                        }
                    });
        }
    }

    /**
     * Sends every pulse whose local sync flag is false through addPulse().
     */
    public void pendingSyncPulse(){
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // Assigning the bare instance here means a later collectionReference() finds the field
            // set and skips its settings block.
            firestore = FirebaseFirestore.getInstance();
            List<Chrono> list = ObjectBox.boxStore.boxFor(Chrono.class).query()
                    .equal(Chrono_.sync, false)
                    .build()
                    .find();
            for (Chrono pulse: list) {
                addPulse(pulse);
            }
        }
    }

    /**
     * Hard-deletes a pulse document. The listener hears once whether the delete succeeded.
     */
    public void deletePulse(String idUser, String idPulse, FirebaseDeleteListener listener) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // Removes accounts/<uid>/persons/<idUser>/pulse/<idPulse>. The listener hears true
            // from the completion callback, or false from the failure callback.
            collectionReference(NODE_PERSONS).document(idUser)
                    .collection(NODE_PULSE)
                    .document(idPulse)
                    .delete()
                    .addOnCompleteListener(task -> {
                        if(listener != null && task.isSuccessful()){ listener.onDeleteItem(true); }
                    }).addOnFailureListener(exception -> {
                        if(listener != null){ listener.onDeleteItem(false); }
                    });
        }
    }

    /**
     * Uploads one respiration to its person's respirations subcollection, using the same
     * read-then-write steps as addBlood().
     */
    public void addRespiration(final Respiration respiration) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // A respiration with a null or empty uid is skipped and keeps its local flag.
            if(respiration.getUid() != null && !respiration.getUid().isEmpty()){
                CollectionReference persons = collectionReference(NODE_PERSONS);
                persons.document(respiration.userUID)
                        .collection(NODE_RESPIRATIONS)
                        .document(respiration.uid)
                        .get()
                        .addOnCompleteListener(task -> {
                            // A failed existence read writes nothing and leaves the local flag as
                            // it was.
                            if(task.getException() == null){
                                if(task.getResult().exists()){
                                    Log.e(TAG, "RESPIRATION already exist, will be update!");
                                    persons.document(respiration.userUID)
                                            .collection(NODE_RESPIRATIONS)
                                            .document(respiration.uid)
                                            .update(respiration.toMap())
                                            .addOnCompleteListener(write -> {
                                                if (write.isSuccessful()) {
                                                    Log.d(TAG, "onComplete - RESPIRATION update success!");

                                                    // Marks the stored copy, found again by uid, as
                                                    // synced so pendingSyncRespiration() stops sending
                                                    // it.
                                                    Respiration storedRespiration = ObjectBox.boxStore.boxFor(Respiration.class).query()
                                                            .equal(Respiration_.uid, respiration.uid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedRespiration != null) {
                                                        storedRespiration.sync = true;
                                                        ObjectBox.boxStore.boxFor(Respiration.class).put(storedRespiration);
                                                    }
                                                } else {
                                                    Log.e(TAG, "onComplete - RESPIRATION update error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                Log.e(TAG, "Error UPDATE respiration", exception);
                                                // Resets the stored respiration to unsynced so that
                                                // pendingSyncRespiration() tries it again.
                                                Respiration storedRespiration = ObjectBox.boxStore.boxFor(Respiration.class).query()
                                                        .equal(Respiration_.uid, respiration.uid)
                                                        .build()
                                                        .findFirst();
                                                if(storedRespiration != null) {
                                                    storedRespiration.sync = false;
                                                    ObjectBox.boxStore.boxFor(Respiration.class).put(storedRespiration);
                                                }
                                            });
                                } else {
                                    // set creates the respiration document from
                                    // respiration.toMap(), named by its uid.
                                    Log.e(TAG, "RESPIRATION don't exist, will be create!");
                                    persons.document(respiration.userUID)
                                            .collection(NODE_RESPIRATIONS)
                                            .document(respiration.uid)
                                            .set(respiration.toMap())
                                            .addOnCompleteListener(write -> {
                                                if (write.isSuccessful()) {
                                                    Log.d(TAG, "onComplete - RESPIRATION created success!");

                                                    // Same marking as after an update; nothing is
                                                    // written if the record is gone locally.
                                                    Respiration storedRespiration = ObjectBox.boxStore.boxFor(Respiration.class).query()
                                                            .equal(Respiration_.uid, respiration.uid)
                                                            .build()
                                                            .findFirst();
                                                    if(storedRespiration != null){
                                                        storedRespiration.sync = true;
                                                        ObjectBox.boxStore.boxFor(Respiration.class).put(storedRespiration);
                                                    }
                                                } else {
                                                    Log.e(TAG, "onComplete - RESPIRATION created error!", write.getException());
                                                }
                                            })
                                            .addOnFailureListener(exception -> {
                                                Log.e(TAG, "onFailure - Error CREATE respiration", exception);
                                                // A failed create is reset to unsynced, like a
                                                // failed update.
                                                Respiration storedRespiration = ObjectBox.boxStore.boxFor(Respiration.class).query()
                                                        .equal(Respiration_.uid, respiration.uid)
                                                        .build()
                                                        .findFirst();
                                                if(storedRespiration != null){
                                                    storedRespiration.sync = false;
                                                    ObjectBox.boxStore.boxFor(Respiration.class).put(storedRespiration);
                                                }
                                            });
                                }
                            }
                        });
            }
        }
    }

    /**
     * Last step of a person's chain, reached only after both the register read and the pulse read
     * for that person succeeded.
     */
    private void getRespirations(String idPerson){
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            collectionReference(NODE_PERSONS).document(idPerson)
                    .collection(NODE_RESPIRATIONS)
                    .limit(1000)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "---> onComplete - RESPIRATIONS getting success!");
                            // As in getPulses(), an empty result still produces an empty list for
                            // the listener.
                            List<Respiration> list = new ArrayList<>();
                            for (DocumentSnapshot document : task.getResult()) {
                                if(document.getData() != null){
                                    list.add(Respiration.fromMap(document.getData()));
                                }
                            }
                            // Each person's chain ends here with onListRespirations followed by
                            // onComplete. With two persons whose chains both succeed, the listener
                            // hears onComplete twice, once per chain.
                            if(loginListener != null) {
                                loginListener.onListRespirations(list);
                                loginListener.onComplete();
                            } else {
                                // Only with no listener set are the respirations linked, marked
                                // and stored locally.
                                if (!list.isEmpty()) {
                                    for (Respiration respiration: list) {
                                        // Links each respiration to the local person whose uuid
                                        // equals respiration.userUID; with no match, the relation
                                        // stays unset.
                                        Person person = ObjectBox.boxStore.boxFor(Person.class).query()
                                                .equal(Person_.uuid, respiration.userUID)
                                                .build()
                                                .findFirst();
                                        if (person != null) {
                                            respiration.person.setTargetId(person.id);
                                        }
                                        // Marked synced and status true so that
                                        // pendingSyncRespiration() does not upload downloaded
                                        // records back.
                                        respiration.setSync(true);
                                        respiration.setStatus(true);
                                    }
                                    // Stores all of this person's respirations in one put call.
                                    ObjectBox.boxStore.boxFor(Respiration.class).put(list);
                                }
                                // Posted even when the list is empty, as in getPulses().
                                EventBus.getDefault().post(new Refresh());
                            }
                        } else {
                            // On a failed read this person's chain ends without onComplete, and
                            // the listener hears onError.
                            Log.e(TAG, "---> onComplete - Error getting RESPIRATIONS", task.getException());
                            if(loginListener != null) {
                                loginListener.onError();
                            }
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "---> onFailure - Error getting RESPIRATION: ", exception);
                        if(loginListener != null) {
                            loginListener.onError();
                        }
                    });
        }
    }

    /**
     * Sends every respiration whose local sync flag is false through addRespiration().
     */
    public void pendingSyncRespiration(){
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // Assigning the bare instance here means a later collectionReference() finds the field
            // set and skips its settings block.
            firestore = FirebaseFirestore.getInstance();
            List<Respiration> list = ObjectBox.boxStore.boxFor(Respiration.class).query()
                    .equal(Respiration_.sync, false)
                    .build()
                    .find();
            for (Respiration respiration: list) {
                addRespiration(respiration);
            }
        }
    }

    /**
     * Hard-deletes a respiration document. The listener hears once whether the delete succeeded.
     */
    public void deleteRespiration(String idUser, String idRespiration, FirebaseDeleteListener listener) {
        if(uid() != null && Utils.getPreferencesBoolean("auth")) {
            // Removes accounts/<uid>/persons/<idUser>/respirations/<idRespiration>; true comes
            // from the completion callback, false from the failure callback.
            collectionReference(NODE_PERSONS).document(idUser)
                    .collection(NODE_RESPIRATIONS)
                    .document(idRespiration)
                    .delete()
                    .addOnCompleteListener(task -> {
                        if(listener != null && task.isSuccessful()){ listener.onDeleteItem(true); }
                    }).addOnFailureListener(exception -> {
                        if(listener != null){ listener.onDeleteItem(false); }
                    });
        }
    }

    /**
     * Adds the map as a new document with a generated id in the top-level suggestions collection.
     * No uid or auth check applies, and success shows a toast.
     */
    public void sendSuggestion(Map<String, Object> map){
        // Reassigns the field to the bare instance; if this is the first Firestore use,
        // collectionReference() then skips its settings block.
        firestore = FirebaseFirestore.getInstance();
        firestore.collection(NODE_SUGGESTION).add(map)
                .addOnSuccessListener(documentReference -> Utils.makeToast(R.string.preferences_comments_send))
                .addOnFailureListener(Throwable::printStackTrace);
    }

    /**
     * Works like sendSuggestion(), but writes into the errors collection and shows its own toast
     * text.
     */
    public void sendReport(Map<String, Object> map){
        firestore = FirebaseFirestore.getInstance();
        firestore.collection(NODE_ERRORS).add(map)
                .addOnSuccessListener(documentReference -> Utils.makeToast(R.string.preferences_report_send))
                .addOnFailureListener(Throwable::printStackTrace);
    }

    /**
     * Reports the result of a delete, once per delete call.
     */
    public interface FirebaseDeleteListener {
        /**
         * Receives true after a successful delete or soft delete, and false after a failed one.
         */
        void onDeleteItem(boolean deleted);
    }

    /**
     * Callbacks for the download started by getPerson(). onListPersons comes once; then, for each
     * person, onListBloods (only if the person has registers), onListChronos, onListRespirations
     * and onComplete follow. onError is heard when any of these reads fails.
     */
    public interface FirebaseLoginComplete {
        /**
         * The persons read by getPerson(); never empty, because an empty read goes straight to
         * onComplete instead.
         */
        void onListPersons(List<Person> list);
        /**
         * One person's registers; never empty, so a person with no registers sends nothing here.
         */
        void onListBloods(List<Blood> list);
        /**
         * One person's pulses, possibly an empty list.
         */
        void onListChronos(List<Chrono> list);
        /**
         * One person's respirations, possibly an empty list; onComplete follows right after.
         */
        void onListRespirations(List<Respiration> list);
        /**
         * Heard once when the account has no persons, and otherwise once for each person whose
         * chain reached its respirations.
         */
        void onComplete();
        /**
         * Heard when a person, register, pulse or respiration read fails; a person chain that
         * fails does not also send onComplete.
         */
        void onError();
    }

}
