/*
 * Robolectric tests that drive MainActivity's person features through its views: creating,
 * editing, switching and deleting persons, sharing a blood pressure average, the header average
 * with its high-tension alert, and drawer navigation with Back. Each test seeds the ObjectBox
 * store through the person, blood and withReadings helpers and then launches the screen with
 * start(). It taps views and advances the main looper with idle, so delayed work runs before the
 * asserts on stored entities, header text, sheet states, toasts and dialogs. The controller,
 * activity, edits and personChanges fields are per-test state. The @After method unregisters this
 * test from EventBus when it was registered and then calls TestStore.close().
 */
package com.welravex.blood.person;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.alarm.AlarmFragment;
import com.welravex.blood.bus.EditUser;
import com.welravex.blood.calendar.CalendarFragment;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.ChronoFragment;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.graph.GraphsFragment;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.HomeFragment;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.RespirationFragment;
import com.welravex.blood.weight.WeightFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import io.objectbox.Box;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The person jobs of the main screen, driven through its views: the create/edit sheet, the
 * drawer header and its menu, the person list, the drawer sections and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonsTest {

    /**
     * Kept so tests can pause and resume the same activity, which makes it recompute the header
     * average and check the alert again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Filled by onEditUser, but only in tests that register this object with EventBus first;
     * editPerson expects one event per saved edit.
     */
    private final List<Object> edits = new ArrayList<>();
    /**
     * Counts calls of the activity's personListener installed by start(); it stays 0 right after a
     * tap and becomes 1 only after the 300 ms idle.
     */
    private int personChanges;

    /**
     * Runs before each test so any paused AsyncTask the activity starts executes inline, within
     * the tap that started it.
     */
    @Before
    public void runInternetChecksInline() {
        // Runnable::run executes each task on the calling thread, so its result is already applied
        // when the next assert runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Teardown order: the subscriber is dropped from the default bus first, then TestStore.close()
     * is called.
     */
    @After
    public void closeStore() {
        // The check is needed because only editPerson registers; the other tests never subscribe.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        TestStore.close();
    }

    /**
     * EventBus calls this for every EditUser posted while this test is registered; each event is
     * appended in order.
     */
    @Subscribe
    public void onEditUser(EditUser event) {
        edits.add(event);
    }

    // ---- helpers ----

    private void start() {
        // setup() drives the activity through its launch lifecycle to resumed and visible in one
        // call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Installed after launch, so any person change fired during startup is not counted.
        activity.personListener = () -> personChanges++;
        // 300 ms lets work the activity posted with a delay during launch run before the test
        // starts tapping.
        idle(300);
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock and runs every task due within that
        // time; idle(0) runs only the tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Box<Person> persons() {
        return ObjectBox.boxStore.boxFor(Person.class);
    }

    /**
     * The person is stored at once; tests may change the returned object (for example its sync
     * flag) and put it again to update the same row.
     */
    private static Person person(String uuid, String name, String avatar, boolean selected) {
        Person person = new Person();
        person.setUuid(uuid);
        person.setName(name);
        person.setAvatar(avatar);
        person.setSelected(selected);
        persons().put(person);
        return person;
    }

    private static void blood(String uuid, int sistolica, int diastolica, long date) {
        Blood blood = new Blood();
        // The uid suffix is the current count of all Blood rows, not per person: the first reading
        // stored gets "<uuid>-0", the second "<uuid>-1", so uids stay distinct across persons.
        blood.uid = uuid + "-" + ObjectBox.boxStore.boxFor(Blood.class).count();
        blood.userUID = uuid;
        blood.sistolica = sistolica;
        blood.diastolica = diastolica;
        blood.date = date;
        ObjectBox.boxStore.boxFor(Blood.class).put(blood);
    }

    private static Person stored(String uuid) {
        // Returns null when no stored person has this uuid, which the delete tests use to prove
        // removal.
        return persons().query().equal(Person_.uuid, uuid).build().findFirst();
    }

    private View header() {
        // The drawer's only header view, holding the name, avatar, average and the user wrapper
        // tapped by headerMenu.
        return ((NavigationView) activity.findViewById(R.id.navigationView)).getHeaderView(0);
    }

    private String headerName() {
        return ((TextView) header().findViewById(R.id.nameNav)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Taps the header's person and picks an item of the popup menu it opens. */
    private void headerMenu(int itemId) {
        // Tapping the user wrapper opens a popup menu; the newest popup window of the application
        // is assumed to be that menu, with a ListView as content.
        header().findViewById(R.id.wrapperUser).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // Every entry whose MenuItem id matches is clicked; when none matches, nothing is clicked
        // and only the 300 ms idle happens.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        // 300 ms, so delayed reactions to the chosen item (sheets, listener calls) have run before
        // the caller asserts.
        idle(300);
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.name)).setText(text);
    }

    /**
     * The create button's enabled state is the sheet's form validity: an avatar picked and a
     * non-blank name.
     */
    private boolean createEnabled() {
        return activity.findViewById(R.id.create).isEnabled();
    }

    private int sheetState(int id) {
        // Reads the state of the bottom sheet behaviour attached to the view with this id, such as
        // bottomSheet or bottomSheetUsers.
        return BottomSheetBehavior.from(activity.findViewById(id)).getState();
    }

    /** A row of the person list, by the name it shows. */
    private View row(String name) {
        // A RecyclerView has no child rows until it is measured and laid out, so this forces a
        // 1000 × 2000 layout first.
        RecyclerView list = activity.findViewById(R.id.recyclerViewUser);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only rows that fit in that layout are searched; null means no laid-out row shows the
        // name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is not an AlertDialog.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private static int backgroundOf(View view) {
        // Gives the drawable resource id the background was inflated from, so asserts can compare
        // it with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void signIn(String token) {
        // Starts sign-in with a Google credential built from the token; the result is not awaited
        // here, and tests later read the "uid" preference it leads to.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
    }

    // ---- jobs ----

    @Test
    public void createPerson() {
        // An unselected existing person, so the screen starts with nobody selected and the header
        // shows the guest name.
        person("p-old", "Old", "avatar_1", false);
        start();
        assertEquals(activity.getString(R.string.nav_user_guest), headerName());

        // A section tapped with no selected person opens the create sheet instead.
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.nav_chrono, 0);
        // idle(0) lets the section tap's posted work open the create sheet.
        idle(0);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottomSheet));
        assertFalse(createEnabled());
        click(R.id.avatar3);
        assertTrue(activity.findViewById(R.id.avatar3).isSelected());
        // Selecting an avatar changes which state drawable its background currently shows, so the
        // two current drawables differ.
        assertNotSame("the selected avatar looks different",
                activity.findViewById(R.id.avatar1).getBackground().getCurrent(),
                activity.findViewById(R.id.avatar3).getBackground().getCurrent());
        assertFalse("no name yet", createEnabled());
        // The trailing space still enables create; blank text disables it again.
        type("Ana ");
        assertTrue(createEnabled());
        type("");
        assertFalse("empty name", createEnabled());
        // Stored later as "Ana": the query on the exact name "Ana" finds it, so surrounding spaces
        // are dropped.
        type(" Ana ");
        click(R.id.checkDiabetic);
        // A bare performClick with no idle, so the personChanges check below sees the state before
        // the delayed notification runs.
        activity.findViewById(R.id.create).performClick();
        assertEquals("the section hears of it after its delay", 0, personChanges);
        idle(300);
        assertEquals(1, personChanges);

        Person ana = persons().query().equal(Person_.name, "Ana").build().findFirst();
        assertNotNull(ana);
        assertTrue(ana.selected);
        assertTrue(ana.diabetic);
        assertEquals("avatar_3", ana.getAvatar());
        // Creating a person selects it and deselects the one already stored.
        assertFalse(stored("p-old").selected);
        assertEquals("Ana", headerName());
        assertEquals(R.drawable.avatar_3, shadowOf(((ImageView) header().findViewById(R.id.avatarNav))
                .getDrawable()).getCreatedFromResId());

        // The header's menu opens the same sheet, blank; the new person is the only selected one.
        headerMenu(R.id.addUser);
        // The add item of the header menu opens the sheet reset: the create button is disabled and
        // the name field is empty.
        assertFalse(createEnabled());
        assertEquals("", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        type("Ben");
        click(R.id.avatar6);
        click(R.id.create);
        assertEquals("Ben", headerName());
        // After a second create, exactly one person is selected: the newest.
        assertEquals(1, persons().query().equal(Person_.selected, true).build().count());
    }

    @Test
    public void createFromTheCreateButtonAfterAnEditAndLogout() {
        // Signed in, with a selected and synced person, before the screen starts.
        signIn("create-after-edit-token");
        Person gone = person("p-gone", "Gone", "avatar_2", true);
        gone.setSync(true);
        persons().put(gone);
        start();
        headerMenu(R.id.editUser);
        type("Gone too");
        click(R.id.create);
        // Tapping profile and confirming its dialog ends with no persons stored and the
        // create-user wrapper shown.
        click(R.id.profile);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, persons().count());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wrapperCreateUser).getVisibility());

        // The create-user button must open the sheet in create mode, with the create label, even
        // though the last use of the sheet was an edit.
        click(R.id.createUser);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottomSheet));
        assertEquals(activity.getString(R.string.button_create_user),
                ((TextView) activity.findViewById(R.id.create)).getText().toString());
        type("Cleo");
        click(R.id.avatar4);
        click(R.id.create);
        Person cleo = persons().query().equal(Person_.name, "Cleo").build().findFirst();
        // Found by name as a separate row, so the save created a person rather than editing the
        // removed one.
        assertNotNull("a new person, not an edit of the one gone", cleo);
        assertEquals("avatar_4", cleo.getAvatar());
    }

    @Test
    public void editPerson() {
        // Registered only here, so onEditUser collects the EditUser events the saves post.
        EventBus.getDefault().register(this);
        person("p-ana", "Ana", "avatar_1", true);
        person("p-ben", "Ben", "avatar_2", false);
        start();

        // The edit item prefills the sheet with the selected person's name and avatar.
        headerMenu(R.id.editUser);
        assertEquals("Ana", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        assertTrue(activity.findViewById(R.id.avatar1).isSelected());
        type("Anna");
        click(R.id.avatar5);
        click(R.id.checkDiabetic);
        click(R.id.create);
        Person anna = stored("p-ana");
        assertEquals("Anna", anna.getName());
        assertEquals("avatar_5", anna.getAvatar());
        assertTrue(anna.diabetic);
        // Still two persons: an edit updates the row with the same uuid and adds none.
        assertEquals(2, persons().count());
        assertEquals(1, edits.size());
        assertEquals("Anna", headerName());

        // The edit button of the person list; saving reopens the list.
        headerMenu(R.id.changeUser);
        // The edit button of Ben's row in the person list opens the same sheet for that person.
        row("Ben").findViewById(R.id.edit).performClick();
        idle(0);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottomSheet));
        type("Benno");
        click(R.id.create);
        assertEquals("Benno", stored("p-ben").getName());
        assertEquals(2, edits.size());
        // After a save started from the list, the list sheet is expanded again and shows the new
        // name.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottomSheetUsers));
        assertNotNull(row("Benno"));
    }

    @Test
    public void switchPerson() {
        person("p-ana", "Ana", "avatar_1", true);
        person("p-ben", "Ben", "avatar_2", false);
        person("p-cleo", "Cleo", "avatar_3", false);
        start();

        headerMenu(R.id.changeUser);
        // The list leaves out the person who is already selected.
        assertNull("the selected person is not offered", row("Ana"));
        // Tapping a row's name switches the selection to that person, notifies the listener once
        // and collapses the list sheet.
        row("Ben").findViewById(R.id.name).performClick();
        idle(0);
        assertTrue(stored("p-ben").selected);
        assertEquals(1, persons().query().equal(Person_.selected, true).build().count());
        assertEquals("Ben", headerName());
        assertEquals(1, personChanges);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(R.id.bottomSheetUsers));
    }

    private void withReadings(String uuid) {
        // One Blood, one Chrono and one Respiration row per person, each with a uid derived from
        // the uuid, so each call adds 3 readings.
        blood(uuid, 120, 80, 1000);
        Chrono chrono = new Chrono();
        chrono.setUid(uuid + "-c");
        chrono.setUserUID(uuid);
        ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
        Respiration respiration = new Respiration();
        respiration.setUid(uuid + "-r");
        respiration.setUserUID(uuid);
        ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);
    }

    private long readings() {
        // The sum of the three boxes' counts; deletePerson expects 6 before the delete and 3
        // after.
        return ObjectBox.boxStore.boxFor(Blood.class).count() + ObjectBox.boxStore.boxFor(Chrono.class).count()
                + ObjectBox.boxStore.boxFor(Respiration.class).count();
    }

    /** Deletes a person from the list, confirming the dialog. */
    private void deleteFromList(String name) {
        headerMenu(R.id.changeUser);
        // The row's delete button asks for confirmation; the positive button confirms and 300 ms
        // lets the deletion finish.
        row(name).findViewById(R.id.delete).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void deletePerson() {
        person("p-ana", "Ana", "avatar_1", true);
        person("p-ben", "Ben", "avatar_2", false);
        // Both persons get readings, so the count shows that deletion removes only the deleted
        // person's readings.
        withReadings("p-ben");
        withReadings("p-ana");
        start();
        deleteFromList("Ben");
        assertNull(stored("p-ben"));
        assertEquals("only Ana's readings stay", 3, readings());
        assertNotNull(stored("p-ana"));
        // After a delete, the person list sheet stays expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottomSheetUsers));
    }

    @Test
    public void deleteSyncedPersonWhenSignedIn() {
        signIn("delete-token");
        person("p-ana2", "Ana", "avatar_1", true);
        // Ben and Cleo are synced, while Ana, the selected one, is not.
        Person ben = person("p-ben2", "Ben", "avatar_2", false);
        ben.setSync(true);
        persons().put(ben);
        Person cleo = person("p-cleo2", "Cleo", "avatar_3", false);
        cleo.setSync(true);
        persons().put(cleo);
        withReadings("p-ben2");
        start();
        // The uid preference is set once the sign-in has gone through and the screen has started.
        String uid = Utils.getPreferencesString("uid");
        assertNotNull("signed in", uid);
        // Ben's remote document is written under accounts/<uid>/persons; no document is written
        // for Cleo.
        FirebaseFirestore.getInstance().collection("accounts").document(uid)
                .collection("persons").document("p-ben2").set(ben.toMap());

        // Offline: nothing goes.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The current network is saved so the online part can restore it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device offline for the delete below.
        shadowOf(cm).setActiveNetworkInfo(null);
        deleteFromList("Ben");
        assertEquals(activity.getString(R.string.message_check_internet), ShadowToast.getTextOfLatestToast());
        assertNotNull(stored("p-ben2"));
        // Offline, the check-internet toast shows, and Ben and his 3 readings stay.
        assertEquals(3, readings());

        // Online: removed remotely first, then here.
        shadowOf(cm).setActiveNetworkInfo(online);
        deleteFromList("Ben");
        assertNull(stored("p-ben2"));
        // 0, because only Ben had readings here, and they go with him.
        assertEquals(0, readings());
        // The remote document can still be read after the delete, and it now carries delete =
        // true.
        assertEquals(Boolean.TRUE, FirebaseFirestore.getInstance().collection("accounts").document(uid)
                .collection("persons").document("p-ben2").get().getResult().getData().get("delete"));

        // A synced person whose remote delete fails stays, with the error message.
        deleteFromList("Cleo");
        assertNotNull(stored("p-cleo2"));
        assertEquals(activity.getString(R.string.message_error_person), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAverage() {
        person("p-ana", "Ana", "avatar_1", true);
        person("p-ben", "Ben", "avatar_2", false);
        blood("p-ana", 120, 80, 1);
        // Two readings: averages 122.5 and 82.5, expected in the shared text as 122 and 82, with
        // the fraction dropped.
        blood("p-ana", 125, 85, 2);
        start();
        headerMenu(R.id.shareAvg);
        // The share item starts a chooser; the share intent with the text is inside its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.dialog_shared_avg, "Ana", 122, 82),
                share.getStringExtra(Intent.EXTRA_TEXT));

        headerMenu(R.id.changeUser);
        row("Ben").findViewById(R.id.name).performClick();
        idle(0);
        headerMenu(R.id.shareAvg);
        // Ben has no readings, so no activity is started and the error toast shows instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.message_error_shared_avg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerAverageAndHighTensionAlert() {
        Person ana = person("p-ana", "Ana", "avatar_1", true);
        // Seven 160/100 readings dated 3 to 9 and three 120/80 dated 0 to 2: average (7 × 160 + 3
        // × 120) / 10 = 148 and (7 × 100 + 3 × 80) / 10 = 94.
        for (int i = 3; i < 10; i++) blood("p-ana", 160, 100, i);
        for (int i = 0; i < 3; i++) blood("p-ana", 120, 80, i);
        start();
        assertNull("7 of 10 out of range: no alert", latestDialog());
        TextView sistolica = header().findViewById(R.id.averageSistolica);
        TextView diastolica = header().findViewById(R.id.averageDiastolica);
        assertEquals(View.VISIBLE, header().findViewById(R.id.wrapperAverage).getVisibility());
        assertEquals("148", sistolica.getText().toString());
        assertEquals("94", diastolica.getText().toString());
        assertEquals(R.drawable.tension_4_circle, backgroundOf(sistolica));
        assertEquals(R.drawable.tension_4_circle, backgroundOf(diastolica));

        // Ana turns diabetic and gets two 150/95 readings, dated 6 and 20; 12 readings are now
        // stored.
        ana.diabetic = true;
        persons().put(ana);
        blood("p-ana", 150, 95, 6);
        blood("p-ana", 150, 95, 20);
        // Pausing and resuming makes the activity recompute the header and check for the alert;
        // the same TextViews are read again.
        controller.pause().resume();
        idle(0);
        // The newest ten by date drop the 120/80 readings dated 0 and 1: (2 × 150 + 7 × 160 + 120)
        // / 10 = 154.
        assertEquals("the newest ten", "154", sistolica.getText().toString());
        assertEquals("diabetic scale", R.drawable.tension_5_circle, backgroundOf(sistolica));
        assertEquals(R.drawable.tension_5_circle, backgroundOf(diastolica));

        // The 8th out-of-range reading among the 10 newest brings the alert; OK postpones it 8 days.
        AlertDialog alert = latestDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Calendar in8Days = Calendar.getInstance();
        in8Days.add(Calendar.DAY_OF_MONTH, 8);
        // The postponed date is stored in the "alert_blood_date" preference; a one-minute
        // tolerance covers the time between OK and this Calendar.
        assertEquals(in8Days.getTimeInMillis(), Utils.getPreferencesLong("alert_blood_date"), 60_000);
        // The tracked dialogs are cleared, so a non-null latestDialog after resuming could only be
        // a new alert.
        ShadowDialog.reset();
        controller.pause().resume();
        assertNull(latestDialog());
    }

    @Test
    public void drawerOpensEachSectionAndBackReturnsHome() {
        person("p-ana", "Ana", "avatar_1", true);
        start();
        // The items, sections and titles arrays are aligned by index and follow the drawer menu's
        // item order, which getItem(i) relies on.
        int[] items = {R.id.nav_home, R.id.nav_chrono, R.id.nav_respiration, R.id.nav_calendar,
                R.id.nav_graphs, R.id.nav_weight, R.id.nav_alarm};
        Class<?>[] sections = {HomeFragment.class, ChronoFragment.class, RespirationFragment.class,
                CalendarFragment.class, GraphsFragment.class, WeightFragment.class, AlarmFragment.class};
        String[] titles = activity.getResources().getStringArray(R.array.nav_item_activity_titles);
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // Runs from the last item down to home, checking for each item the fragment in the frame,
        // the toolbar title and the checked menu item.
        for (int i = 6; i >= 0; i--) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            idle(300);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
            assertSame(sections[i], shown.getClass());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
            assertTrue(navigation.getMenu().getItem(i).isChecked());
        }
        navigation.getMenu().performIdentifierAction(R.id.nav_weight, 0);
        idle(300);
        // From the weight section, Back returns to the home fragment with the home title.
        activity.onBackPressed();
        idle(300);
        assertSame(HomeFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
        assertEquals(titles[0], activity.getSupportActionBar().getTitle());
    }
}
