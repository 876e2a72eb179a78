/*
 * Robolectric tests that write entities into ObjectBox.boxStore and read them back through queries
 * on the generated property classes. One test stores a person and then a reading of each entity
 * type, links them to the person by id or by object, and checks each field and link. The other
 * checks that a duplicate uuid or uid throws UniqueViolationException and writes nothing. The
 * person helper stores a person that both tests build on, and the store is closed after each test.
 */
package com.welravex.blood.db;

import com.welravex.blood.TestStore;
import com.welravex.blood.alarm.Alarm;
import com.welravex.blood.alarm.Alarm_;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.person.Person;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.exception.UniqueViolationException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The store that BloodApplication opens through ObjectBox.build keeps each entity through its
 * generated cursor, with the person links and the unique ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectBoxStoreTest {

    @After
    public void closeStore() {
        TestStore.close();
    }

    /**
     * Stores a person and returns it; put fills in its id, which the links below use.
     */
    private static Person person(BoxStore store, String uuid) {
        Person person = new Person();
        person.setUuid(uuid);
        person.setName("Ana");
        person.setAvatar("avatar_2");
        person.diabetic = true;
        person.setHeight(170.5);
        store.boxFor(Person.class).put(person);
        return person;
    }

    @Test
    public void everyEntityIsKeptWithItsPersonLink() {
        BoxStore store = ObjectBox.boxStore;
        // The test builds no store of its own and relies on the application having set this one
        // up.
        assertNotNull("BloodApplication opened the store", store);
        Person ana = person(store, "p-1");

        Blood blood = new Blood();
        blood.uid = "b-1";
        blood.userUID = "p-1";
        blood.sistolica = 131;
        blood.diastolica = 84;
        blood.pulse = 70;
        blood.weight = 71.25;
        blood.typeWeight = 1;
        blood.posture = 2;
        blood.location = 1;
        blood.date = 1_700_000_000_000L;
        blood.comment = "after lunch";
        // Linked by id here, while the chrono below is linked by object; both styles must resolve
        // to the same person.
        blood.person.setTargetId(ana.id);
        store.boxFor(Blood.class).put(blood);

        Chrono chrono = new Chrono();
        chrono.setUid("c-1");
        chrono.setPulse(66);
        chrono.setDate(1_700_000_100_000L);
        // ana was already stored, so setTarget carries its id.
        chrono.person.setTarget(ana);
        store.boxFor(Chrono.class).put(chrono);

        Respiration respiration = new Respiration();
        respiration.setUid("r-1");
        respiration.setRespiration(14);
        respiration.person.setTargetId(ana.id);
        store.boxFor(Respiration.class).put(respiration);

        Alarm alarm = new Alarm();
        // An id chosen by the caller; the check below shows the store keeps it rather than
        // assigning its own.
        alarm.setId(7);
        alarm.setMessage("Pills");
        alarm.setHour(8);
        alarm.setMinute(30);
        alarm.setInterval(12);
        alarm.setRepeat(1);
        store.boxFor(Alarm.class).put(alarm);

        Person foundPerson = store.boxFor(Person.class).query().equal(Person_.uuid, "p-1").build().findFirst();
        assertEquals("Ana", foundPerson.getName());
        assertEquals(170.5, foundPerson.getHeight(), 0.0);
        assertTrue(foundPerson.diabetic);
        // typeHeight is never set in this test, yet reads back as 1.
        assertEquals(1, foundPerson.getTypeHeight());

        Blood foundBlood = store.boxFor(Blood.class).query().equal(Blood_.uid, "b-1").build().findFirst();
        assertEquals(131, foundBlood.sistolica);
        assertEquals(84, foundBlood.diastolica);
        assertEquals(70, foundBlood.pulse);
        assertEquals(71.25, foundBlood.weight, 0.0);
        assertEquals(2, foundBlood.posture);
        assertEquals(1, foundBlood.location);
        assertEquals(1_700_000_000_000L, foundBlood.date);
        assertEquals("after lunch", foundBlood.comment);
        // getTarget loads the linked person from the store.
        assertEquals("Ana", foundBlood.person.getTarget().getName());

        Chrono foundChrono = store.boxFor(Chrono.class).query().equal(Chrono_.uid, "c-1").build().findFirst();
        assertEquals(66, foundChrono.getPulse());
        assertEquals("p-1", foundChrono.person.getTarget().getUuid());

        Respiration foundRespiration = store.boxFor(Respiration.class).query().equal(Respiration_.uid, "r-1").build().findFirst();
        assertEquals(14, foundRespiration.respiration);
        assertEquals(ana.id, foundRespiration.person.getTargetId());

        // Looked up by hour, which only this alarm has.
        Alarm foundAlarm = store.boxFor(Alarm.class).query().equal(Alarm_.hour, 8).build().findFirst();
        assertEquals("the assignable id is kept", 7, foundAlarm.getId());
        assertEquals("Pills", foundAlarm.message);
        assertEquals(12, foundAlarm.interval);
    }

    @Test
    public void uidAndUuidAreUnique() {
        BoxStore store = ObjectBox.boxStore;
        person(store, "p-1");
        try {
            // A second put with the same uuid must throw.
            person(store, "p-1");
            fail("a second person with the same uuid");
        } catch (UniqueViolationException expected) {
            // The count stays 1, so the failed put wrote nothing.
            assertEquals(1, store.boxFor(Person.class).count());
        }
        Box<Blood> bloods = store.boxFor(Blood.class);
        Blood first = new Blood();
        first.uid = "b-1";
        bloods.put(first);
        Blood second = new Blood();
        // Only the uid is set on either reading; it alone triggers the conflict.
        second.uid = "b-1";
        try {
            bloods.put(second);
            fail("a second reading with the same uid");
        } catch (UniqueViolationException expected) {
            assertEquals(1, bloods.count());
        }
    }
}
