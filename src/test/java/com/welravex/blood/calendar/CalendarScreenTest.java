/*
 * Exercises the calendar fragment of MainActivity end to end. Records go straight into ObjectBox
 * through the helpers at the bottom, and the screen is opened through the drawer. Assertions read
 * the FlexibleCalendar's day cells, the RecyclerView rows and their holder types, the boxes, and
 * Firestore documents under accounts/uid/persons. Every screen helper reads through the activity
 * field, so a test calls openCalendar before using any of them. The tall w400dp-h2000dp screen
 * leaves room for every row to be laid out, which the lookups by adapter position need. After each
 * test, sticky events and the static deleteFailure are reset and the store is closed.
 */
package com.welravex.blood.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.ValueRangePulse;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.BloodByUserActivity;
import com.welravex.blood.home.BloodEditActivity;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar section of the main screen, driven as a user drives it: the drawer item, the day
 * cells of the calendar, the buttons of each row and of the comment sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CalendarScreenTest {

    /**
     * A random prefix for each test instance. It is used in person uuids and as the sign-in token,
     * so persons of different tests never share a uuid.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Set by openCalendar, and read by every screen helper below.
     */
    private MainActivity activity;

    @After
    public void closeStore() {
        // Sticky events of the default bus are cleared before TestStore drops the bus.
        // deleteFailure is static, so a test that sets it must not leave it for the next test.
        EventBus.getDefault().removeAllStickyEvents();
        DocumentReference.deleteFailure = null;
        TestStore.close();
    }

    @Test
    public void marksEveryDayWithARecordOfTheLastTwelveMonths() {
        Person ana = person("Ana", "avatar_2", true);
        // Records from today, three days back, exactly twelve months back, and twelve months and
        // one day back. The last is the only record outside the marked range.
        blood(ana, day(0, 0, 10), false);
        chrono(ana, day(0, -3, 10), null);
        respiration(ana, day(-12, 0, 10), null);
        blood(ana, day(-12, -1, 10), false);
        openCalendar();

        // Days are asked for from newest to oldest because cell only pages backwards. The hour
        // passed to day does not matter, since cells are matched by year, month and day. Yesterday
        // has no record and stays plain.
        assertTrue(marked(day(0, 0, 0)));
        assertFalse(marked(day(0, -1, 0)));
        assertTrue(marked(day(0, -3, 0)));
        assertTrue(marked(day(-12, 0, 0)));
        assertFalse("older than twelve months", marked(day(-12, -1, 0)));
    }

    @Test
    public void choosingADayListsItsRecordsInTheirOwnRows() {
        // Three records for today by two persons at 9, 10 and 11, plus one for the second person
        // three days back, so choosing days changes the list.
        Person ana = person("Ana", "avatar_2", true);
        Person ben = person("Ben", "avatar_4", false);
        blood(ana, day(0, 0, 9), false);
        chrono(ben, day(0, 0, 10), null);
        respiration(ana, day(0, 0, 11), null);
        blood(ben, day(0, -3, 9), false);
        openCalendar();

        // Today is chosen when the screen opens. Each kind of record has its own holder type, and
        // here they appear as blood, pulse, respiration.
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(holder(0) instanceof CalendarAdapter.BloodHolder);
        assertTrue(holder(1) instanceof CalendarAdapter.PulseHolder);
        assertTrue(holder(2) instanceof CalendarAdapter.RespirationHolder);
        assertEquals("Ana", text(0, R.id.name));
        assertEquals("Ben", text(1, R.id.name));
        // The avatar name avatar_4 becomes the drawable R.drawable.avatar_4 in the row.
        assertEquals(R.drawable.avatar_4, shadowOf(((ImageView) row(1).findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
        // Pulse 72 is shown with the Bmp suffix. The respiration value 16 is shown bare, in the
        // view with the same id.
        assertEquals("72 Bmp", text(1, R.id.pulse));
        assertEquals("16", text(2, R.id.pulse));

        // Three days back lists only the second person's blood reading, with systolic 131.
        cell(day(0, -3, 0)).performClick();
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Ben", text(0, R.id.name));
        assertEquals("131", text(0, R.id.pulseSistolica));

        // A day with no records empties the list but leaves it visible.
        cell(day(0, -4, 0)).performClick();
        idle();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    @Test
    public void editsAndDeletesACommentFromTheSheet() {
        // Signed in, so the edit must also reach the account in Firestore.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(id, null));
        Person ana = person("Ana", "avatar_2", true);
        Chrono chrono = chrono(ana, day(0, 0, 10), "before run");
        Respiration respiration = respiration(ana, day(0, 0, 11), "calm");
        blood(ana, day(0, -3, 10), false);
        openCalendar();

        // Position 0 is the pulse record at 10 and position 1 the respiration at 11. The row's
        // edit button fills the comment sheet in the fragment with that record's comment.
        row(0).findViewById(R.id.editButton).performClick();
        TextView comment = fragmentView().findViewById(R.id.EditComment);
        assertEquals("before run", comment.getText().toString());
        // " after run " is stored and shown trimmed.
        comment.setText(" after run ");
        fragmentView().findViewById(R.id.saveComment).performClick();
        idle();
        assertEquals("after run", ObjectBox.boxStore.boxFor(Chrono.class).get(chrono.id).comment);
        assertEquals("after run", text(0, R.id.comment));
        // Read back at accounts/uid/persons/uuid/pulse/uid.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("signed in, the edit reaches the account", "after run", FirebaseFirestore.getInstance()
                .collection("accounts").document(uid).collection("persons").document(ana.uuid)
                .collection("pulse").document(chrono.uid).get().getResult().getData().get("comment"));

        // The same sheet views are reused, and the field now holds the respiration's comment.
        row(1).findViewById(R.id.editButton).performClick();
        assertEquals("calm", comment.getText().toString());
        // Deleting sets the stored comment to null. It also hides the row's comment card and its
        // edit button, so there is nothing left to edit.
        fragmentView().findViewById(R.id.deleteComment).performClick();
        idle();
        assertNull(ObjectBox.boxStore.boxFor(Respiration.class).get(respiration.id).comment);
        assertEquals(View.GONE, row(1).findViewById(R.id.cardComment).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.editButton).getVisibility());
    }

    @Test
    public void deletesEachKindAfterConfirmingHereAndRemotely() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(id, null));
        Person ana = person("Ana", "avatar_2", true);
        // The blood record is created synced, and the pulse and respiration are marked synced and
        // put again. That way each of the three deletes has a remote document to remove.
        Blood blood = blood(ana, day(0, 0, 9), true);
        Chrono chrono = chrono(ana, day(0, 0, 10), null);
        Respiration respiration = respiration(ana, day(0, 0, 11), null);
        chrono.sync = true;
        ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
        respiration.sync = true;
        ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);
        // A reading on another day, which has to survive all the deletes of today.
        blood(ana, day(0, -3, 10), false);
        openCalendar();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The remote documents are written before any delete, so their absence at the end shows
        // the deletes removed them.
        DocumentReference[] remote = {remote(uid, ana, "registers", blood.uid),
                remote(uid, ana, "pulse", chrono.uid), remote(uid, ana, "respirations", respiration.uid)};

        // The negative button of the confirmation keeps all three rows.
        row(0).findViewById(R.id.deleteButton).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancel keeps it", 3, list().getAdapter().getItemCount());
        // a remote delete that fails keeps each kind here, with the message
        DocumentReference.deleteFailure = new IllegalStateException("UNAVAILABLE");
        for (int position = 0; position < 3; position++) {
            delete(position);
            assertEquals(3, list().getAdapter().getItemCount());
            assertEquals(activity.getString(R.string.message_delete_failed), ShadowToast.getTextOfLatestToast());
        }
        DocumentReference.deleteFailure = null;
        // Deleting position 0 three times leaves 2, 1 and 0 rows, since the rows below move up
        // after each delete.
        for (int left = 2; left >= 0; left--) {
            delete(0);
            assertEquals(left, list().getAdapter().getItemCount());
        }
        // Only the blood reading of the other day is left in the store, and no pulse or
        // respiration remains.
        assertEquals("the other day's reading stays", 1, ObjectBox.boxStore.boxFor(Blood.class).count());
        assertEquals(0, ObjectBox.boxStore.boxFor(Chrono.class).count());
        assertEquals(0, ObjectBox.boxStore.boxFor(Respiration.class).count());
        // get().getResult() reads synchronously, and a deleted document reports exists() false.
        for (DocumentReference document : remote) {
            assertFalse(document.get().getResult().exists());
        }
    }

    @Test
    public void offlineASyncedRecordIsKeptAndAnUnsyncedOneDeleted() {
        // The pulse record is synced and the respiration is not. The blood reading three days back
        // keeps today's list to those two rows.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(id, null));
        Person ana = person("Ana", "avatar_2", true);
        Chrono chrono = chrono(ana, day(0, 0, 10), null);
        chrono.sync = true;
        ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
        respiration(ana, day(0, 0, 11), null);
        blood(ana, day(0, -3, 10), true);
        openCalendar();
        // The network is removed only after the screen has loaded.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // A synced record cannot be deleted offline. It stays in the list and the store, with the
        // check-internet toast.
        delete(0);
        assertEquals(activity.getString(R.string.message_check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(1, ObjectBox.boxStore.boxFor(Chrono.class).count());

        // The unsynced respiration, still at position 1, is deleted locally without the network.
        delete(1);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(0, ObjectBox.boxStore.boxFor(Respiration.class).count());
    }

    @Test
    public void opensAReadingForEditingAndThePersonsReadings() {
        Person ana = person("Ana", "avatar_2", true);
        Blood blood = blood(ana, day(0, 0, 9), false);
        chrono(ana, day(0, -3, 10), null);
        openCalendar();

        // The blood row's edit button starts BloodEditActivity, and the activity is built from
        // that same intent so it opens the reading.
        row(0).findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(BloodEditActivity.class.getName(), edit.getComponent().getClassName());
        BloodEditActivity editor = Robolectric.buildActivity(BloodEditActivity.class, edit).setup().get();
        assertFalse(editor.isFinishing());
        // onClickMore raises the systolic value from 131 by one, so saving stores 132.
        assertEquals(131, ((ValueRangePulse) editor.findViewById(R.id.sistolica)).getValue());
        ((ValueRangePulse) editor.findViewById(R.id.sistolica)).onClickMore();
        editor.findViewById(R.id.save).performClick();
        idle();
        assertEquals(132, ObjectBox.boxStore.boxFor(Blood.class).get(blood.id).sistolica);
        // Back on the calendar, the row already shows the saved value.
        assertEquals("the row shows the edit", "132", text(0, R.id.pulseSistolica));

        // The row's name area starts BloodByUserActivity for that person, with uuid, name and
        // avatar extras taken from the record's person.
        row(0).findViewById(R.id.wrapperName).performClick();
        Intent byUser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BloodByUserActivity.class.getName(), byUser.getComponent().getClassName());
        assertEquals(blood.userUID, byUser.getStringExtra("uuid"));
        assertEquals("Ana", byUser.getStringExtra("name"));
        assertEquals("avatar_2", byUser.getStringExtra("avatar"));
    }

    @Test
    public void editingThePersonAndDeletingElsewhereUpdateTheList() {
        Person ana = person("Ana", "avatar_2", true);
        blood(ana, day(0, 0, 9), false);
        chrono(ana, day(0, 0, 10), null);
        chrono(ana, day(0, -3, 10), null);
        openCalendar();

        // The drawer header's menu: edit the person, new name, save (posts EditUser)
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // The drawer header opens a popup menu, and the item at position 2 edits the person.
        navigation.getHeaderView(0).findViewById(R.id.wrapperUser).performClick();
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 2, 0);
        // The edit sheet has no id of its own here, so it is found as the parent of its diabetic
        // checkbox.
        View sheet = (View) activity.findViewById(R.id.checkDiabetic).getParent();
        ((TextView) sheet.findViewById(R.id.name)).setText("Anna");
        // Saving renames the person in both of today's rows.
        sheet.findViewById(R.id.create).performClick();
        idle();
        assertEquals("Anna", text(0, R.id.name));
        assertEquals("Anna", text(1, R.id.name));

        // The person's readings, opened from the row, delete the reading there (posts Delete)
        row(0).findViewById(R.id.wrapperName).performClick();
        // The readings screen is built from the intent the row started.
        BloodByUserActivity readings = Robolectric.buildActivity(BloodByUserActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView readingList = readings.findViewById(R.id.recyclerView);
        // After the confirmed delete, the calendar's list for today drops to one row, a pulse, so
        // the row deleted at position 1 there was today's blood reading.
        readingList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteButton).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(holder(0) instanceof CalendarAdapter.PulseHolder);
    }

    // --- the screen ---

    private void openCalendar() {
        // Makes AsyncTask work run at once on the calling thread, so the data the activity loads
        // is in place when idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The looper is idled after setup and again after the drawer item, so both the activity's
        // loading and the fragment change finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        idle();
    }

    /**
     * Advances the paused main looper by one second, so posted and delayed work runs before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View fragmentView() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private RecyclerView list() {
        return fragmentView().findViewById(R.id.recyclerView);
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Returns null for a position that is not laid out, and row then fails on that null.
        return list().findViewHolderForAdapterPosition(position);
    }

    private View row(int position) {
        return holder(position).itemView;
    }

    /**
     * The row's delete button, then the confirmation.
     */
    private void delete(int position) {
        // Presses the row's delete button, then the positive button of the confirmation dialog.
        row(position).findViewById(R.id.deleteButton).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    /**
     * The cell of that day, going back month by month with "<" until it shows (so ask for days
     * from the newest to the oldest).
     */
    private TextView cell(Calendar date) {
        // The days asked for in these tests lie at most twelve months and one day back, well
        // within the 14 attempts allowed.
        FlexibleCalendar calendar = fragmentView().findViewById(R.id.calendar);
        // Each pass looks for the cell in the shown month, and if it is not there clicks the first
        // child of the calendar's first child, the back arrow. A day already paged past cannot be
        // found again.
        for (int month = 0; month < 14; month++) {
            TextView found = find(calendar, date);
            if (found != null) return found;
            ((ViewGroup) calendar.getChildAt(0)).getChildAt(0).performClick();
        }
        throw new AssertionError("no cell for " + date.getTime());
    }

    /**
     * The stand-in calendar shows a day with events in bold.
     */
    private boolean marked(Calendar date) {
        // A null typeface or any style other than bold counts as unmarked.
        Typeface typeface = cell(date).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static TextView find(View view, Calendar date) {
        // A view tagged with a Day is either the match or a dead end, so its children are not
        // searched. Calendar.MONTH is zero-based, and Day's month is compared to it as it stands.
        if (view.getTag() instanceof Day) {
            Day day = (Day) view.getTag();
            boolean same = day.getYear() == date.get(Calendar.YEAR) && day.getMonth() == date.get(Calendar.MONTH)
                    && day.getDay() == date.get(Calendar.DAY_OF_MONTH);
            return same ? (TextView) view : null;
        }
        // Otherwise the search goes depth first through the children and returns the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), date);
                if (found != null) return found;
            }
        }
        return null;
    }

    // --- the store ---

    private static Calendar day(int months, int days, int hour) {
        // Shifts now by the months, then the days, then sets the hour and clears minutes, seconds
        // and milliseconds. For example, day(0, -3, 10) is three days back at exactly 10:00.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private Person person(String name, String avatar, boolean selected) {
        Person person = new Person();
        // The uuid is the test's prefix plus the name, so the two persons of one test differ by
        // name.
        person.uuid = id + name;
        person.name = name;
        person.avatar = avatar;
        person.selected = selected;
        ObjectBox.boxStore.boxFor(Person.class).put(person);
        return person;
    }

    private Blood blood(Person person, Calendar date, boolean sync) {
        Blood blood = new Blood();
        blood.uid = UUID.randomUUID().toString();
        blood.userUID = person.uuid;
        // Systolic 131 is the value the rows and the editor are expected to show. The sync flag
        // decides, as the offline test shows, whether a delete needs the network.
        blood.sistolica = 131;
        blood.diastolica = 80;
        blood.pulse = 70;
        // The weight unit is set to Constants.KG.
        blood.typeWeight = Constants.KG;
        blood.date = date.getTimeInMillis();
        blood.sync = sync;
        blood.person.setTarget(person);
        ObjectBox.boxStore.boxFor(Blood.class).put(blood);
        return blood;
    }

    /**
     * Pulse 72 shows as "72 Bmp". A null comment means the record has none.
     */
    private Chrono chrono(Person person, Calendar date, String comment) {
        Chrono chrono = new Chrono();
        chrono.uid = UUID.randomUUID().toString();
        chrono.userUID = person.uuid;
        chrono.setPulse(72);
        chrono.date = date.getTimeInMillis();
        chrono.comment = comment;
        chrono.person.setTarget(person);
        ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
        return chrono;
    }

    private Respiration respiration(Person person, Calendar date, String comment) {
        Respiration respiration = new Respiration();
        respiration.uid = UUID.randomUUID().toString();
        respiration.userUID = person.uuid;
        // Respiration 16 shows bare in the row.
        respiration.setRespiration(16);
        respiration.date = date.getTimeInMillis();
        respiration.comment = comment;
        respiration.person.setTarget(person);
        ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);
        return respiration;
    }

    /**
     * The record's document as the app keeps it when signed in, written as a server would hold it.
     */
    private static DocumentReference remote(String account, Person person, String node, String uid) {
        // Writes a minimal document at the path a signed-in record uses, so a later delete has
        // something to remove. It checks the write is readable before returning.
        DocumentReference document = FirebaseFirestore.getInstance().collection("accounts").document(account)
                .collection("persons").document(person.uuid).collection(node).document(uid);
        document.set(Collections.singletonMap("uid", uid));
        assertTrue(document.get().getResult().exists());
        return document;
    }
}
