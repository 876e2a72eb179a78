/*
 * Robolectric tests that drive the readings screens as a user would. Each test starts MainActivity
 * through home(), waits for its list, then clicks through to the create, edit, share, delete or
 * per-person screens. It then checks the ObjectBox store, the Firestore documents and the bound
 * rows. setUp stores two persons, Ana (selected) and Bob (diabetic). Every activity built by start
 * is recorded in screens, so closeStore can end them in reverse before TestStore.close. The row,
 * open and idle helpers flush the main looper, so adapters bind and started intents are recorded
 * before assertions read them.
 */
package com.welravex.blood.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.chrono.TimersTest.Thrown;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.helpers.ValueRangePulse;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import io.objectbox.Box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home section's readings, driven through the screens: MainActivity shows HomeFragment, whose
 * add button and row buttons open the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BloodReadingsTest {

    /**
     * Blood box fetched fresh in setUp; tests query it directly to see what the screens actually
     * saved.
     */
    private Box<Blood> box;
    /**
     * Stored with selected set, so a new reading made without touching the person picker belongs
     * to her.
     */
    private Person ana;
    /**
     * Stored as diabetic, which the second half of addTwoReadings relies on for the diabetic
     * colour scale.
     */
    private Person bob;
    /**
     * The current MainActivity, set by home(); open() reads its started intents and color()
     * resolves colours against it, so home() must run first.
     */
    private MainActivity main;
    /**
     * Every controller built by start, in build order; closeStore walks it backwards so later
     * screens end before the main one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // InternetTask's check runs at once; its answer arrives when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        box = ObjectBox.boxStore.boxFor(Blood.class);
        // Both persons are put before any screen starts, so MainActivity's first load already sees
        // them and put has assigned the ids the tests compare against.
        ana = person("Ana", "avatar_1", false, true);
        bob = person("Bob", "avatar_2", true, false);
    }

    @After
    public void closeStore() {
        // Ends the screens as Android would, so none stays on the EventBus for the next test
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        // Runs only after every screen is destroyed, so no screen touches the store once it is
        // closed.
        TestStore.close();
    }

    @Test
    public void addTwoReadings() {
        // Signed in so each save also uploads, which the Firestore check below depends on.
        String uid = signIn("add");
        RecyclerView list = home();

        BloodCreateActivity create = open(main.findViewById(R.id.fab), BloodCreateActivity.class);
        ValueRangePulse sist = create.findViewById(R.id.sistolica);
        ValueRangePulse diast = create.findViewById(R.id.diastolica);
        // The stepper opens at 120 here: one + gives 121 and the card turns tension_2, then two -
        // give 119 and tension_1.
        click(sist, R.id.more, 1);
        assertEquals("121", value(sist));
        assertEquals(color(R.color.tension_2), cardColor(sist));
        click(sist, R.id.less, 2);
        assertEquals("119", value(sist));
        assertEquals(color(R.color.tension_1), cardColor(sist));
        // Diastolic opens at 80; ten + presses give 90, the value stored below, whose card colour
        // is tension_4.
        click(diast, R.id.more, 10);
        assertEquals(color(R.color.tension_4), cardColor(diast));
        ((EditText) create.findViewById(R.id.pulse)).setText("72");
        ((EditText) create.findViewById(R.id.weight)).setText("70.5");
        create.findViewById(R.id.postureVertical).performClick();
        create.findViewById(R.id.locationArmRight).performClick();
        ((EditText) create.findViewById(R.id.comment)).setText("after a walk");
        create.findViewById(R.id.save).performClick();
        // Lets the save, its upload and the list refresh all run before anything is asserted.
        idle();

        assertTrue(create.isFinishing());
        // findUnique expects exactly one reading whose userUID is Ana's uuid.
        Blood first = box.query().equal(Blood_.userUID, ana.uuid).build().findUnique();
        assertEquals(119, first.sistolica);
        assertEquals(90, first.diastolica);
        assertEquals(72, first.pulse);
        assertEquals(70.5, first.weight, 0);
        assertEquals(Constants.POSTURE_VERTICAL, first.posture);
        assertEquals(Constants.LOCATION_ARM_RIGHT, first.location);
        assertEquals("after a walk", first.comment);
        assertEquals(ana.id, first.person.getTargetId());
        assertTrue("the upload marks it synced", first.sync);
        // The uploaded reading lives at accounts/uid/persons/personUuid/registers/readingUid.
        assertTrue(FirebaseFirestore.getInstance().collection("accounts").document(uid)
                .collection("persons").document(ana.uuid).collection("registers").document(first.uid)
                .get().getResult().exists());
        // Position 0 is the date header for the reading's day and position 1 the reading itself.
        assertEquals(Utils.formatDateGroup(first.date),
                text(row(list, 0), R.id.dateView));
        assertEquals("119", text(row(list, 1), R.id.pulseSistolica));
        assertEquals("after a walk", text(row(list, 1), R.id.comment));

        // The second reading is Bob's: the person switch sets the steppers' ranges again
        create = open(main.findViewById(R.id.fab), BloodCreateActivity.class);
        create.findViewById(R.id.wrapperPerson).performClick();
        // Picks the picker's first row, which the next assertion shows is Bob.
        row(create.findViewById(R.id.persons), 0).findViewById(R.id.name).performClick();
        assertEquals("Bob", text(create.getWindow().getDecorView(), R.id.personName));
        sist = create.findViewById(R.id.sistolica);
        diast = create.findViewById(R.id.diastolica);
        // 81 presses reach the top of Bob's range, 200, which the card shows in tension_5.
        click(sist, R.id.more, 81);
        assertEquals("200", value(sist));
        assertEquals("diabetic scale", color(R.color.tension_5), cardColor(sist));
        click(sist, R.id.more, 1);
        assertEquals("+ at the top stays there", "200", value(sist));
        // 61 presses drive diastolic to its floor, 30.
        click(diast, R.id.less, 61);
        assertEquals("- at the bottom stays there", "30", value(diast));
        create.findViewById(R.id.save).performClick();
        idle();

        Blood second = box.query().equal(Blood_.userUID, bob.uuid).build().findUnique();
        assertEquals(200, second.sistolica);
        assertEquals(30, second.diastolica);
        assertEquals(bob.id, second.person.getTargetId());
        // Both readings fall on today, so they share one header.
        assertEquals("one header, two rows", 3, list.getAdapter().getItemCount());
    }

    @Test
    public void editReadingFromItsRow() {
        // reading() gives pulse 70, weight 68 kg, sitting posture and comment "morning", which the
        // edit screen must show.
        Blood blood = reading(ana, 130, 85, 0);
        RecyclerView list = home();

        BloodEditActivity edit = open(row(list, 1).findViewById(R.id.editButton), BloodEditActivity.class);
        assertEquals("130", value(edit.findViewById(R.id.sistolica)));
        assertEquals("85", value(edit.findViewById(R.id.diastolica)));
        assertEquals("70", text(edit.getWindow().getDecorView(), R.id.pulse));
        // Weight is shown with two decimals, so 68 becomes "68.00".
        assertEquals("68.00", text(edit.getWindow().getDecorView(), R.id.weight));
        assertTrue(((RadioButton) edit.findViewById(R.id.postureSit)).isChecked());
        assertEquals("morning", text(edit.getWindow().getDecorView(), R.id.comment));
        // One - on 130 gives 129, the value checked in the row and the store.
        click(edit.findViewById(R.id.sistolica), R.id.less, 1);
        ((EditText) edit.findViewById(R.id.pulse)).setText("75");
        edit.findViewById(R.id.save).performClick();
        idle();

        assertEquals("129", text(row(list, 1), R.id.pulseSistolica));
        assertEquals("75 Bmp", text(row(list, 1), R.id.pulse));
        List<Blood> stored = box.getAll();
        // The edit updates the same record: still one reading with the same id.
        assertEquals(1, stored.size());
        assertEquals(blood.id, stored.get(0).id);
        assertEquals(129, stored.get(0).sistolica);
    }

    @Test
    public void minusTappedOrHeldOnAReadingAboveTheRangeKeepsIt() {
        // 210 lies above the stepper's top of 200, as the previous test shows.
        reading(ana, 210, 85, 0);
        RecyclerView list = home();

        BloodEditActivity edit = open(row(list, 1).findViewById(R.id.editButton), BloodEditActivity.class);
        ValueRangePulse sist = edit.findViewById(R.id.sistolica);
        // A single tap of - must not clamp the stored 210 down to the range.
        click(sist, R.id.less, 1);
        assertEquals("210", value(sist));
        View less = sist.findViewById(R.id.less);
        // Long press starts the hold; the 200 ms of looper time lets any repeat fire, and
        // ACTION_UP ends the hold.
        less.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        less.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("210", value(sist));
    }

    @Test
    public void addButtonHidesOnScrollDownAndReturnsOnScrollUp() {
        RecyclerView list = home();
        View fab = main.findViewById(R.id.fab);
        // First pass scrolls down 100 px and expects the button hidden; the second scrolls up 100
        // px and expects it visible.
        for (int dy : new int[]{100, -100}) {
            list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            list.dispatchNestedScroll(0, dy, 0, 0, null);
            list.stopNestedScroll();
            // 500 ms lets the hide or show animation finish before visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(dy < 0, fab.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void deleteReadingAfterConfirming() {
        String uid = signIn("delete");
        Blood blood = reading(ana, 130, 85, 0);
        // Uploads the reading first, so the test can prove the delete also removes the remote
        // document.
        FirebaseManager.shared.addBlood(blood);
        idle();
        RecyclerView list = home();

        row(list, 1).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // With no readings left the adapter has no header either, and the list is hidden.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, box.count());
        assertFalse(FirebaseFirestore.getInstance().collection("accounts").document(uid)
                .collection("persons").document(ana.uuid).collection("registers").document(blood.uid)
                .get().getResult().exists());
    }

    @Test
    public void shareReadingFromItsRow() {
        Blood blood = reading(ana, 130, 85, 0);
        RecyclerView list = home();

        row(list, 1).findViewById(R.id.shareButton).performClick();

        // The share opens a chooser whose EXTRA_INTENT is the actual ACTION_SEND.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(blood.date);
        // The shared text fills the resource with name, pretty date, systolic, diastolic and pulse
        // (70 from reading()).
        assertEquals(main.getString(R.string.dialog_shared_register, "Ana", Utils.getPrettyDateText(date), 130, 85, 70),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReadingWithNoPersonShowsItsOwnValuesAndSharesNoName() {
        reading(ana, 130, 85, 0);
        // A Person that was never put in the store, so the reading links to no stored person.
        Blood orphan = reading(new Person(), 150, 95, 1);
        RecyclerView list = home();
        // Readings today and one day ago give header, Ana, header, orphan: positions 0 to 3.
        RecyclerView.ViewHolder shown = list.findViewHolderForAdapterPosition(1);
        assertEquals("Ana", text(shown.itemView, R.id.name));

        // Scrolling reuses the row for the reading with no person
        list.getAdapter().bindViewHolder(shown, 3);
        assertEquals("", text(shown.itemView, R.id.name));
        assertEquals("150", text(shown.itemView, R.id.pulseSistolica));
        assertEquals("95", text(shown.itemView, R.id.pulseDiastolica));
        assertNull(((ImageView) shown.itemView.findViewById(R.id.avatar)).getDrawable());
        shown.itemView.findViewById(R.id.shareButton).performClick();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(orphan.date);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.dialog_shared_register, "", Utils.getPrettyDateText(date), 150, 95, 70),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the avatar of a reading with no person must start nothing.
        shown.itemView.findViewById(R.id.avatar).performClick();
        assertNull("no one's list opens", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void homeLeftAfterARotationTakesNoMoreRefreshes() {
        home();
        // screens.get(0) is the MainActivity built by home(); recreate replaces it as a rotation
        // does, so main is reassigned to the new instance.
        main = (MainActivity) screens.get(0).recreate().get();
        idle();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_chrono, 0);
        // Switches the drawer to the chrono section, leaving the recreated home behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Thrown thrown = new Thrown();
        EventBus.getDefault().register(thrown);
        EventBus.getDefault().post(new Refresh());
        // The post must leave Thrown.seen empty.
        assertEquals(new ArrayList<Throwable>(), thrown.seen);
    }

    @Test
    public void onePersonsReadingsFromAvatarOrName() {
        // Ana two days ago and today, Bob yesterday: the home list is header, Ana 140, header,
        // Bob, header, Ana 120.
        reading(ana, 120, 80, 2);
        reading(bob, 150, 95, 1);
        reading(ana, 140, 90, 0);
        RecyclerView list = home();

        // Ana's avatar opens her own list: header and 140, header and 120, with the name hidden on
        // each row.
        BloodByUserActivity byUser = open(row(list, 1).findViewById(R.id.avatar), BloodByUserActivity.class);
        assertEquals("Ana", ((Toolbar) byUser.findViewById(R.id.toolbar)).getTitle());
        RecyclerView own = byUser.findViewById(R.id.recyclerView);
        assertEquals("two headers, two rows", 4, own.getAdapter().getItemCount());
        assertEquals("140", text(row(own, 1), R.id.pulseSistolica));
        assertEquals(View.GONE, row(own, 1).findViewById(R.id.name).getVisibility());
        assertEquals("120", text(row(own, 3), R.id.pulseSistolica));
        assertTrue(own.findViewHolderForAdapterPosition(2) instanceof BloodAdapter.DateHeader);

        // Bob's row is at position 3; its name opens a screen with "name" set to Bob.
        row(list, 3).findViewById(R.id.wrapperName).performClick();
        assertEquals("Bob", shadowOf(main).getNextStartedActivity().getStringExtra("name"));
    }

    @Test
    public void weightInTheChosenUnit() {
        // Set before any screen starts, so the create screen reads pounds from the start.
        Utils.setPreferencesInteger("typeWeight", Constants.LB);
        RecyclerView list = home();

        BloodCreateActivity create = open(main.findViewById(R.id.fab), BloodCreateActivity.class);
        assertEquals(create.getString(R.string.blood_weight_lb),
                ((TextInputLayout) create.findViewById(R.id.weightLayout)).getHint().toString());
        ((EditText) create.findViewById(R.id.weight)).setText("154.32");
        create.findViewById(R.id.save).performClick();
        idle();

        Blood blood = box.getAll().get(0);
        // 154.32 lb times about 0.4536 gives about 70.0 kg, checked within 0.01.
        assertEquals("stored in kilograms", 70.0, blood.weight, 0.01);
        // The row shows the weight back in pounds, starting with the typed value and ending in "
        // Lb".
        assertTrue(text(row(list, 1), R.id.weight).startsWith("154.32"));
        assertTrue(text(row(list, 1), R.id.weight).endsWith(" Lb"));

        Utils.setPreferencesInteger("typeWeight", Constants.KG);
        // With kilograms chosen again the edit screen shows the stored value, "70.00".
        BloodEditActivity edit = open(row(list, 1).findViewById(R.id.editButton), BloodEditActivity.class);
        assertEquals("70.00", text(edit.getWindow().getDecorView(), R.id.weight));
    }

    private Person person(String name, String avatar, boolean diabetic, boolean selected) {
        Person person = new Person();
        // A random uuid per run, so readings link to each person through a uuid no earlier test
        // used.
        person.setUuid(UUID.randomUUID().toString());
        person.setName(name);
        person.setAvatar(avatar);
        person.diabetic = diabetic;
        person.selected = selected;
        // put assigns the id that readings link to through person.setTargetId.
        ObjectBox.boxStore.boxFor(Person.class).put(person);
        return person;
    }

    private Blood reading(Person person, int sist, int diast, int daysAgo) {
        Calendar date = Calendar.getInstance();
        // Moves the date back by daysAgo whole days from now; 0 keeps today, which decides the
        // date header the reading falls under.
        date.add(Calendar.DAY_OF_MONTH, -daysAgo);
        Blood blood = new Blood();
        blood.uid = UUID.randomUUID().toString();
        blood.userUID = person.uuid;
        blood.person.setTargetId(person.id);
        blood.date = date.getTimeInMillis();
        blood.sistolica = sist;
        blood.diastolica = diast;
        blood.pulse = 70;
        blood.weight = 68;
        blood.typeWeight = Constants.KG;
        blood.posture = Constants.POSTURE_SIT;
        blood.location = Constants.LOCATION_ARM_LEFT;
        // These fixed fields are the values the edit and share tests expect to see.
        blood.comment = "morning";
        box.put(blood);
        return blood;
    }

    /**
     * Signs the stand-in user in and keeps the session in the preferences, as MainActivity's auth
     * listener does.
     */
    private String signIn(String token) {
        // The "readings-" prefix plus the token gives each test its own account; getResult is read
        // at once, so the sign-in must have finished inside the call.
        String uid = FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential("readings-" + token, null)).getResult().getUser().getUid();
        Utils.setPreferencesBoolean("auth", true);
        Utils.setPreferencesString("uid", uid);
        return uid;
    }

    private RecyclerView home() {
        // Built with no intent, as a launcher start would be.
        main = start(MainActivity.class, null);
        // MainActivity adds the section 300 ms after start, once its drawer has closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return main.findViewById(R.id.recyclerView);
    }

    /**
     * Clicks a view of the main screen and builds the activity it started.
     */
    private <T extends Activity> T open(View view, Class<T> type) {
        view.performClick();
        // The assertion fails here if the click opened a different screen than the test expects.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = start(type, intent);
        // Lets the new screen finish loading before the caller reads its views.
        idle();
        return activity;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume, and the controller is kept so closeStore can end
        // it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private View row(RecyclerView list, int position) {
        // Scrolls first so the holder is laid out; findViewHolderForAdapterPosition gives null for
        // positions not on screen.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(ValueRangePulse control, int button, int times) {
        for (int i = 0; i < times; i++) {
            // Each press is one performClick, so times presses move the value by at most times
            // steps.
            control.findViewById(button).performClick();
        }
    }

    private static String value(ValueRangePulse control) {
        return text(control, R.id.value);
    }

    private static int cardColor(ValueRangePulse control) {
        // Requires the wrapper's background to be a ColorDrawable; any other drawable fails the
        // cast.
        return ((ColorDrawable) control.findViewById(R.id.wrapperValue).getBackground()).getColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(main, id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks already due, without moving the clock; delays use idleFor instead.
        ShadowLooper.idleMainLooper();
    }
}
