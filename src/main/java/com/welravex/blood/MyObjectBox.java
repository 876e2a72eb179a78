/*
 * Defines the ObjectBox database schema for five entities (Blood, Chrono, Person, Respiration and
 * Alarm) and hands out a store builder preloaded with it. getModel describes each entity and its
 * properties through ModelBuilder and returns the result as bytes. builder() passes those bytes to
 * BoxStoreBuilder and registers the generated entity info for each of the five entities. Every
 * entity, property and index pairs a small id with a long uid, and the last*Id calls record the
 * highest pair of each kind. Blood, Chrono and Respiration share uid, date, userUID, comment, sync
 * and status, plus a personId link to Person.
 */
package com.welravex.blood;

import com.welravex.blood.alarm.Alarm_;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.person.Person_;
import com.welravex.blood.respiration.Respiration_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * Returns the builder without building it, so the caller finishes configuration and creates
     * the store. The five entities registered here are exactly the five declared in getModel.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Blood_.__INSTANCE);
        builder.entity(Chrono_.__INSTANCE);
        builder.entity(Person_.__INSTANCE);
        builder.entity(Respiration_.__INSTANCE);
        builder.entity(Alarm_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Each pair must equal the highest one used below: entity 5 is Alarm with the same uid,
        // and index 7 is Respiration's personId index. The values 0 and 0L mean no standalone
        // relations are declared.
        modelBuilder.lastEntityId(5, 3636746603823769846L);
        modelBuilder.lastIndexId(7, 3253916310855348007L);
        modelBuilder.lastRelationId(0, 0L);

        // Blood
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Blood");
        // Blood is entity 1, and lastPropertyId repeats the id and uid of personId, which is its
        // highest property.
        entityBuilder.id(1, 6339390427070449721L).lastPropertyId(15, 8127336950239394017L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 4033052422472530376L).flags(1);
        // Index ids 1 to 4 go to the unique-key strings of Blood, Chrono, Person and Respiration,
        // and ids 5 to 7 go to the three personId links.
        entityBuilder.property("uid", 9).id(2, 36844916435268337L).flags(2080).indexId(1, 2406992576873620492L);
        entityBuilder.property("location", 5).id(3, 3928117537578966507L).flags(4);
        entityBuilder.property("pulse", 5).id(4, 2394002201517689398L).flags(4);
        entityBuilder.property("weight", 8).id(5, 7428201161090342727L).flags(4);
        entityBuilder.property("typeWeight", 5).id(6, 4853636907422233770L).flags(4);
        entityBuilder.property("sistolica", 5).id(7, 5482839447126819737L).flags(4);
        entityBuilder.property("diastolica", 5).id(8, 4813105424296632189L).flags(4);
        entityBuilder.property("posture", 5).id(9, 2526977265890743095L).flags(4);
        entityBuilder.property("date", 6).id(10, 5157473790042674232L).flags(4);
        entityBuilder.property("userUID", 9).id(11, 8946355472337387931L);
        entityBuilder.property("comment", 9).id(12, 7327961465490723198L);
        entityBuilder.property("sync", 1).id(13, 4348218217913721768L).flags(4);
        entityBuilder.property("status", 1).id(14, 7603941431361072475L).flags(4);
        // The target name "Person" must match the entity declared below, and "person" is the
        // relation name used for this to-one link.
        entityBuilder.property("personId", "Person", "person", 11).id(15, 8127336950239394017L).flags(1548).indexId(5, 5548571232470924062L);
        entityBuilder.entityDone();

        // Chrono
        entityBuilder = modelBuilder.entity("Chrono");
        // Entity ids need not follow declaration order: Chrono is entity 3 but is declared before
        // Person, which is entity 2.
        entityBuilder.id(3, 5232501122300929378L).lastPropertyId(9, 2632930037060605017L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7152737238054161306L).flags(1);
        entityBuilder.property("uid", 9).id(2, 2922155570023286928L).flags(2080).indexId(2, 7087437635909828426L);
        entityBuilder.property("pulse", 5).id(3, 8643632471449441669L).flags(4);
        entityBuilder.property("date", 6).id(4, 6140648997119674839L).flags(4);
        entityBuilder.property("userUID", 9).id(5, 7117903628453767494L);
        entityBuilder.property("comment", 9).id(6, 5210941175009956306L);
        entityBuilder.property("sync", 1).id(7, 8218559135205779354L).flags(4);
        entityBuilder.property("status", 1).id(8, 1425684544156924476L).flags(4);
        entityBuilder.property("personId", "Person", "person", 11).id(9, 2632930037060605017L).flags(1548).indexId(6, 424518724357198120L);
        entityBuilder.entityDone();

        // Person
        entityBuilder = modelBuilder.entity("Person");
        // Person declares no personId, so the other entities point at it and it points at nothing.
        entityBuilder.id(2, 7417716487105198550L).lastPropertyId(11, 4557941425486116588L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5084125738610619337L).flags(1);
        entityBuilder.property("uuid", 9).id(2, 429709829432555075L).flags(2080).indexId(3, 9196922772170527727L);
        entityBuilder.property("avatar", 9).id(3, 6830666775680838425L);
        entityBuilder.property("name", 9).id(4, 1538265160681589876L);
        entityBuilder.property("selected", 1).id(5, 3313857841545053155L).flags(4);
        entityBuilder.property("typeHeight", 5).id(6, 8785807108721869545L).flags(4);
        entityBuilder.property("height", 8).id(7, 3659711539230447020L).flags(4);
        // diabetic carries property id 11 while the sync and status properties after it carry 8
        // and 9, so declaration order differs from id order. lastPropertyId above names 11 because
        // it is the highest.
        entityBuilder.property("diabetic", 1).id(11, 4557941425486116588L).flags(4);
        entityBuilder.property("sync", 1).id(8, 8106800698981844425L).flags(4);
        entityBuilder.property("status", 1).id(9, 886489110658279102L).flags(4);
        entityBuilder.entityDone();

        // Respiration
        entityBuilder = modelBuilder.entity("Respiration");
        entityBuilder.id(4, 623547120519164119L).lastPropertyId(9, 6730858250066407492L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 290850865274667303L).flags(1);
        entityBuilder.property("uid", 9).id(2, 7382593242565534987L).flags(2080).indexId(4, 1475965380023003768L);
        entityBuilder.property("respiration", 5).id(3, 4277563378725799644L).flags(4);
        entityBuilder.property("date", 6).id(4, 6637789475100186029L).flags(4);
        entityBuilder.property("userUID", 9).id(5, 7959913328505954439L);
        entityBuilder.property("comment", 9).id(6, 5224693513116068711L);
        entityBuilder.property("sync", 1).id(7, 6906713185830435917L).flags(4);
        entityBuilder.property("status", 1).id(8, 6935614245550760344L).flags(4);
        // This index's id and uid are the pair that lastIndexId records at the top of getModel.
        entityBuilder.property("personId", "Person", "person", 11).id(9, 6730858250066407492L).flags(1548).indexId(7, 3253916310855348007L);
        entityBuilder.entityDone();

        // Alarm
        entityBuilder = modelBuilder.entity("Alarm");
        // Alarm is entity 5, matching lastEntityId. It has no indexed uid string and no personId
        // link, so alarms are not tied to a person.
        entityBuilder.id(5, 3636746603823769846L).lastPropertyId(7, 5560905943236534455L);
        entityBuilder.flags(1);
        // This id's flags differ from the other entities' id flags of 1, so Alarm ids follow a
        // different rule than the other entities.
        entityBuilder.property("id", 6).id(1, 3675426218353282623L).flags(129);
        entityBuilder.property("message", 9).id(2, 5938637242732319280L);
        entityBuilder.property("hour", 5).id(3, 3268345679219420777L).flags(4);
        entityBuilder.property("minute", 5).id(4, 6819942085580400118L).flags(4);
        entityBuilder.property("repeat", 5).id(5, 5675242738978974375L).flags(4);
        entityBuilder.property("interval", 5).id(6, 3023128315650647242L).flags(4);
        entityBuilder.property("comment", 9).id(7, 5560905943236534455L);
        entityBuilder.entityDone();

        // The serialized model bytes returned here are what builder() hands to the BoxStoreBuilder
        // constructor.
        return modelBuilder.build();
    }
}
