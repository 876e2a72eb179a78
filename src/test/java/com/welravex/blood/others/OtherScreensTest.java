/*
 * Drives the app's secondary screens under Robolectric: each test builds MainActivity, taps drawer
 * items, buttons or dialog buttons, and then follows the intents the screens record instead of
 * launching real activities. Background AsyncTasks run inline and the main looper is idled after
 * each action, so posted work has finished before any assertion runs. Side effects are read back
 * from preferences through Utils and LocaleManager, from ObjectBox and from Firestore. Remote
 * Config server values a test pushes are cleared, and the store is closed, after every test so
 * that no state carries into the next one.
 */
package com.welravex.blood.others;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InterstitialOfflineActivity;
import com.welravex.blood.helpers.LocaleManager;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.BloodByUserActivity;
import com.welravex.blood.home.BloodCreateActivity;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reference tables, questions, settings, reports, ads, the version check and the rate prompt, run
 * through the screens as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Before
    public void runBackgroundTasksInline() {
        // Every AsyncTask run through the paused-looper shadow executes synchronously on the
        // caller, so database and network work a screen starts has finished when the next line
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeStore() {
        // Without clearing, values pushed by the update tests would reach theDefaultsOfferNoUpdate
        // and make it show a dialog.
        FirebaseRemoteConfig.SERVER_VALUES.clear();
        TestStore.close();
    }

    /**
     * Runs the full create, start and resume lifecycle and waits for the delayed section. Each
     * call creates a new MainActivity, and earlier instances stay alive.
     */
    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * The main screen places its section 300 ms after it is asked to.
     */
    private static void settle() {
        // The first idle runs anything already due, so the delayed placement is posted before the
        // clock is advanced past it.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Performs the menu action as a tap would and returns the next intent the main activity
     * recorded, or null if none. Each call consumes one recorded start.
     */
    private static Intent tapDrawer(MainActivity main, int itemId) {
        NavigationView navigation = main.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // A wrong drawer mapping fails here as a class-name mismatch rather than as a cast or
        // lifecycle error later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void press(AlertDialog dialog, int button) {
        // getButton takes DialogInterface constants such as BUTTON_POSITIVE. The idle afterwards
        // lets work posted by the listener run.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Returns null when no dialog has been shown since the last ShadowDialog.reset. The cast
        // assumes that the screens use support AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Several flows need a selected person to exist before the main screen is built. The uuid
     * matches the extra passed to BloodByUserActivity in adsFallBackToTheOfflinePromotion.
     */
    private static void selectPerson() {
        Person person = new Person();
        person.setUuid("others-person");
        person.setName("Eva");
        person.setAvatar("avatar_3");
        person.setSelected(true);
        ObjectBox.boxStore.boxFor(Person.class).put(person);
    }

    @Test
    public void referenceTablesOpenFromTheDrawerAndCountVisits() {
        MainActivity main = main();
        // items and screens are parallel arrays: drawer item i must open screen i.
        int[] items = {R.id.nav_tension_values, R.id.nav_tension_values_age,
                R.id.nav_tension_values_for_diabetics, R.id.nav_respiration_values, R.id.nav_pulse_reference};
        Class<?>[] screens = {TensionValuesActivity.class, TensionValuesActivityByAge.class,
                TensionValuesForDiabeticActivity.class, RespirationValuesActivity.class, PulseAgeActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The unchecked cast lets a single loop drive all five tables through their shared
            // BaseActivity type.
            @SuppressWarnings("unchecked")
            ActivityController<BaseActivity> table = open((Class<BaseActivity>) screens[i], tapDrawer(main, items[i]));
            BaseActivity activity = table.get();
            assertNotNull(activity.findViewById(R.id.wrapperBanner));
            assertTrue((activity.getSupportActionBar().getDisplayOptions()
                    & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // The counter starts at 0 in each test, so every visit adds one. For example, the
            // third pass (i = 2) expects 3.
            assertEquals("a visit is counted", i + 1, Utils.getPreferencesInteger("SHOW_INTERSTITIAL"));
            activity.onBackPressed();
            assertTrue("below the threshold back just leaves", activity.isFinishing());
        }

        // The sixth visit reaches num_count_interstitial (6): the stand-in loads no ad, so leaving
        // shows the offline promotion, and its return starts the count over.
        TensionValuesActivity sixth = open(TensionValuesActivity.class, tapDrawer(main, R.id.nav_tension_values)).get();
        sixth.onBackPressed();
        // The promotion is started for a result, and it is that result, delivered below, that
        // resets the counter and finishes the table.
        Intent promotion = shadowOf(sixth).getNextStartedActivityForResult().intent;
        assertEquals(InterstitialOfflineActivity.class.getName(), promotion.getComponent().getClassName());
        shadowOf(sixth).receiveResult(promotion, Activity.RESULT_OK, null);
        assertEquals(0, Utils.getPreferencesInteger("SHOW_INTERSTITIAL"));
        assertTrue(sixth.isFinishing());
    }

    @Test
    public void aQuestionOpensAndClosesTheOneOpenBefore() {
        QuestionsActivity questions = open(QuestionsActivity.class, tapDrawer(main(), R.id.nav_questions)).get();
        RecyclerView list = questions.findViewById(R.id.recyclerView);
        assertTrue(list.getAdapter().getItemCount() > 1);
        // Tapping relies on rows 0 and 1 being laid out as children. Opening row 1 must collapse
        // row 0, so at most one description is visible at a time.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.description).getVisibility());
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.description).getVisibility());
    }

    @Test
    public void settingsChangeUnitAndLanguageAndOpenTheReports() {
        selectPerson();
        MainActivity main = main();
        main.findViewById(R.id.settings).performClick();
        // Settings is started for a result so that the main screen can react when it returns.
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PreferencesActivity> settings = open(PreferencesActivity.class, settingsIntent);

        settings.get().findViewById(R.id.weightLb).performClick();
        // Choosing pounds stores weight type 2.
        assertEquals(2, Utils.getTypeWeight());

        settings.get().findViewById(R.id.reportProblem).performClick();
        Intent report = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // Both screens are ReportActivity, and the extra tells them apart. The opposite defaults
        // at 179 and 181 prove that the extra is really set, not just falling back to the default.
        assertTrue(report.getBooleanExtra("report", false));
        settings.get().findViewById(R.id.sendComment).performClick();
        assertFalse(shadowOf(settings.get()).getNextStartedActivity().getBooleanExtra("report", true));

        settings.get().findViewById(R.id.languageEs).performClick();
        assertEquals("es", LocaleManager.getLanguage(RuntimeEnvironment.getApplication()));

        // Back on the main screen the section is built anew.
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Delivering RESULT_OK on the settings intent is what makes the main screen rebuild its
        // section.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        settle();
        assertNotSame(before, main.getSupportFragmentManager().findFragmentById(R.id.frame));

        // A screen opened after the change follows the saved language.
        MainActivity next = main();
        android.support.v7.widget.Toolbar toolbar = next.findViewById(R.id.toolbar);
        assertEquals("Presión arterial", toolbar.getTitle().toString());
    }

    @Test
    public void aReportNeedsBothFieldsAndAValidEmail() {
        // A false "report" extra opens the comment form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("report", false);
        ReportActivity report = open(ReportActivity.class, intent).get();
        View send = report.findViewById(R.id.reportButton);
        EditText email = report.findViewById(R.id.email);
        EditText message = report.findViewById(R.id.message);

        message.setText("Please add a dark theme");
        // Send stays disabled until both fields have text. The email format is checked only on
        // click, which shows a toast and keeps the screen open.
        assertFalse(send.isEnabled());
        email.setText("not-an-email");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals(report.getString(R.string.message_email_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        email.setText("eva@example.com");
        send.performClick();
        // Idling lets the Firestore write complete and its completion finish the screen.
        ShadowLooper.idleMainLooper();
        assertTrue(report.isFinishing());
        // The whole collection is read back, and the loop matches on the email so that other
        // documents do not matter. found fails the test if no document matched.
        List<DocumentSnapshot> sent = FirebaseFirestore.getInstance().collection("suggestions").get().getResult().getDocuments();
        boolean found = false;
        for (DocumentSnapshot document : sent) {
            if ("eva@example.com".equals(document.getData().get("email"))) {
                found = true;
                assertEquals("Please add a dark theme", document.getData().get("content"));
                // version_app is expected to carry the app's version name.
                assertEquals("2.7.3", document.getData().get("version_app"));
                assertNotNull(document.getData().get("model"));
            }
        }
        assertTrue("the suggestion reached Firestore", found);
    }

    @Test
    public void aNewerVersionIsOfferedUntilIgnored() {
        // The test expects version code 70 to be treated as newer than the installed build, so the
        // dialog names 2.8.0.
        FirebaseRemoteConfig.SERVER_VALUES.put("android_version_code", "70");
        FirebaseRemoteConfig.SERVER_VALUES.put("android_version_name", "2.8.0");
        MainActivity main = main();
        AlertDialog dialog = latestDialog();
        assertNotNull(dialog);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("2.8.0"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        // Accepting opens the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.welravex.blood"), store.getData());

        // Within 36 hours nothing is fetched again.
        ShadowDialog.reset();
        main();
        assertNull(ShadowDialog.getLatestDialog());

        // Past the interval the dialog comes back; Ignore keeps that name from being asked again.
        Utils.setPreferencesLong("date_validation", 1);
        main();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Ignore stores the offered version name.
        assertEquals("2.8.0", Utils.getPreferencesString("ignore_version"));
        ShadowDialog.reset();
        Utils.setPreferencesLong("date_validation", 1);
        // The interval has passed again, yet the stored ignored name keeps the same version from
        // being offered.
        main();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDefaultsOfferNoUpdate() {
        main();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRatePromptFollowsTheSixteenthReadingUntilAnswered() {
        selectPerson();
        // With 15 readings already counted, saving one more reaches sixteen.
        Utils.setPreferencesInteger("rate", 15);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first resume happens below the threshold, so no prompt is shown.
        assertNull(ShadowDialog.getLatestDialog());

        BloodCreateActivity create = Robolectric.buildActivity(BloodCreateActivity.class).setup().get();
        // Saving with the form's initial values stores one reading for the selected person.
        create.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ObjectBox.boxStore.boxFor(Blood.class).count());

        // The prompt is checked on resume, so pausing and resuming re-runs that check after the
        // save.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        AlertDialog rate = latestDialog();
        assertNotNull(rate);
        press(rate, DialogInterface.BUTTON_NEGATIVE);
        // A negative answer sets rate_show, which keeps the prompt from showing on later resumes.
        assertTrue(Utils.getPreferencesBoolean("rate_show"));
        ShadowDialog.reset();
        main.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void adsFallBackToTheOfflinePromotion() {
        selectPerson();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An extra pause and resume checks that resuming does not add a second banner.
        controller.pause().resume();
        MainActivity main = controller.get();
        FrameLayout banner = main.findViewById(R.id.wrapperBanner);
        assertEquals("one banner however often the screen resumes", 1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Starting one visit below the threshold of six that the tables reached means this visit
        // hits it, so leaving the history screen starts the promotion.
        Utils.setPreferencesInteger("SHOW_INTERSTITIAL", 5);
        Intent intent = new Intent(main, BloodByUserActivity.class)
                .putExtra("uuid", "others-person").putExtra("name", "Eva").putExtra("avatar", "avatar_3");
        BloodByUserActivity byUser = open(BloodByUserActivity.class, intent).get();
        byUser.onBackPressed();
        assertEquals(InterstitialOfflineActivity.class.getName(),
                shadowOf(byUser).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
