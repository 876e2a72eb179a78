/*
 * Checks that a second start of the application uploads the unsynced local records of a signed-in
 * user. The test signs in and stores a person with one blood, one pulse and one respiration
 * record. It closes the store with its files kept and calls onCreate again on the same
 * application, which puts a newly opened store in ObjectBox.boxStore. It then reads each document
 * back from Firestore under accounts/uid/persons/uuid. Finally it rereads every record from the
 * new store to see that its sync flag is now true.
 */
package com.welravex.blood.application;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.TestStore;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import io.objectbox.BoxStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application starts: with a user signed in and the device online, the pending sync of the
 * next app start sends the unsynced local records to Firestore under that user.
 */
@RunWith(RobolectricTestRunner.class)
public class BloodApplicationTest {

    @After
    public void closeStore() {
        TestStore.close();
    }

    @Test
    public void nextStartSendsUnsyncedRecordsOfTheSignedInUser() {
        // Signed in as LoginActivity leaves it: the auth stand-in's user and the "auth"/"uid" prefs.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The uid of the user this sign-in produces names the account document read back below.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("app-start-token", null));
        String uid = auth.getCurrentUser().getUid();
        Utils.setPreferencesBoolean("auth", true);
        Utils.setPreferencesString("uid", uid);

        // The store of the first start, opened by the application Robolectric created. The objects
        // put into it keep their ids, which are used to reread them after the restart.
        BoxStore store = ObjectBox.boxStore;
        Person person = new Person();
        person.setUuid("app-start-p1");
        person.setName("Ana");
        store.boxFor(Person.class).put(person);
        Blood blood = new Blood();
        blood.uid = "app-start-b1";
        // Each record points to the person both by userUID and by the relation. The document paths
        // below place every record under that person's uuid.
        blood.userUID = person.uuid;
        // The values are chosen to be read back. Whole numbers come back from Firestore as Long,
        // so 128 is compared as 128L, while the double weight stays 70.5.
        blood.sistolica = 128;
        blood.weight = 70.5;
        blood.person.setTarget(person);
        store.boxFor(Blood.class).put(blood);
        Chrono pulse = new Chrono();
        pulse.setUid("app-start-c1");
        pulse.userUID = person.uuid;
        pulse.setPulse(72);
        pulse.person.setTarget(person);
        store.boxFor(Chrono.class).put(pulse);
        Respiration respiration = new Respiration();
        respiration.setUid("app-start-r1");
        respiration.userUID = person.uuid;
        respiration.setRespiration(15);
        respiration.person.setTarget(person);
        store.boxFor(Respiration.class).put(respiration);

        // The next app start: the store is closed (files kept) and the application created again.
        store.close();
        // Makes any AsyncTask the start launches run at once on the calling thread instead of
        // waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // onCreate is called a second time on the same application. With the old store closed, the
        // store it opens is the one read below as reopened.
        app.onCreate();
        // Runs the work the start posted to the main thread before the checks read Firestore.
        shadowOf(Looper.getMainLooper()).idle();

        DocumentReference account = FirebaseFirestore.getInstance().collection("accounts").document(uid);
        DocumentReference personDoc = account.collection("persons").document("app-start-p1");
        assertEquals("Ana", data(personDoc).get("name"));
        // Blood readings sit under registers, pulse readings under pulse and respirations under
        // respirations. All three are compared as Long, 128L, 72L and 15L.
        assertEquals(128L, data(personDoc.collection("registers").document("app-start-b1")).get("sistolica"));
        assertEquals(70.5, data(personDoc.collection("registers").document("app-start-b1")).get("weight"));
        assertEquals(72L, data(personDoc.collection("pulse").document("app-start-c1")).get("pulse"));
        assertEquals(15L, data(personDoc.collection("respirations").document("app-start-r1")).get("respiration"));
        // The account document itself must exist, not only the collections under it.
        assertTrue("terms written to the account", account.get().getResult().exists());

        BoxStore reopened = ObjectBox.boxStore;
        // Each record is reread by its id from the new store, and sync true shows the upload was
        // recorded locally.
        assertTrue(reopened.boxFor(Person.class).get(person.id).sync);
        assertTrue(reopened.boxFor(Blood.class).get(blood.id).sync);
        assertTrue(reopened.boxFor(Chrono.class).get(pulse.id).sync);
        assertTrue(reopened.boxFor(Respiration.class).get(respiration.id).sync);
    }

    /**
     * get().getResult() reads the document synchronously, which works only because the task is
     * already complete. A missing document fails with a message instead of a later
     * NullPointerException.
     */
    private static Map<String, Object> data(DocumentReference document) {
        Map<String, Object> data = document.get().getResult().getData();
        assertTrue("document exists", data != null);
        return data;
    }
}
