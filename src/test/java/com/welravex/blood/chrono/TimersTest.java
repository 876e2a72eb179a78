/*
 * Robolectric tests that drive MainActivity's pulse and respiration sections through taps, drawer
 * actions and main-looper time. Each test first calls start, which stores a selected person, sets
 * the tour flags and builds the activity. open then swaps in a section and returns its view, and
 * the other helpers read that view's list and fields. The fields controller, activity and person
 * are shared by the helpers within one test. AsyncTasks run inline and the store is closed after
 * every test.
 */
package com.welravex.blood.chrono;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welravex.blood.R;
import com.welravex.blood.TestStore;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;
import com.welravex.blood.respiration.Respiration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pulse and respiration sections opened from the main screen's drawer: time a count, save it,
 * edit and delete its comment, delete and share a record, the help dialog and the first-use tour,
 * and the respiration list after a logout. The two screens are near twins, so each job runs on
 * both in one test.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    /**
     * Drawer ids of the two sections; five tests loop over them, so each check runs on pulse and
     * then on respiration in the same activity.
     */
    private static final int[] SECTIONS = {R.id.nav_chrono, R.id.nav_respiration};

    /**
     * Kept so the rotation test can recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The stored person; stored() links records to its id and uuid.
     */
    private Person person;

    @Before
    public void runAsyncTasksInline() {
        // Runs each AsyncTask's background work on the calling thread right away, so a test never
        // waits on another thread, only on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeStore() {
        // @After runs even when the test fails, so the store is closed after every test.
        TestStore.close();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // chronometer ticks, delayed posts and animations only move through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A selected, synced person and the main screen, settled past its start. */
    private void start(String uuid, boolean tourSeen) {
        // The tour test passes false and then sees the prompts; every other test passes true.
        Utils.setTargetPulse(tourSeen);
        Utils.setTargetRespiration(tourSeen);
        person = new Person();
        person.setUuid(uuid);
        person.setName("Ana");
        person.setAvatar("avatar_1");
        person.setSelected(true);
        // Marked synced, as if it had already been uploaded.
        person.sync = true;
        // put assigns person.id, which stored() uses for the record links.
        ObjectBox.boxStore.boxFor(Person.class).put(person);
        // setup() drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the posts queued during startup run before the test acts.
        idle(1000);
    }

    /** Opens a section from the drawer and returns its view. */
    private View open(int navId) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(navId, 0);
        // Lets the fragment transaction and its first layout finish.
        idle(1000);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private static boolean pulse(int navId) {
        // Any id other than nav_chrono counts as respiration.
        return navId == R.id.nav_chrono;
    }

    /** A stored record of today for the section, as a sync would leave it. */
    private void stored(int navId, String uid, int value, String comment) {
        if (pulse(navId)) {
            Chrono chrono = new Chrono();
            chrono.uid = uid;
            chrono.pulse = value;
            chrono.comment = comment;
            // Dated now, so the record falls under today's date header.
            chrono.date = System.currentTimeMillis();
            chrono.userUID = person.uuid;
            chrono.sync = true;
            // Links by id, which person.id holds after the put in start.
            chrono.person.setTargetId(person.id);
            ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
        } else {
            Respiration respiration = new Respiration();
            respiration.uid = uid;
            respiration.respiration = value;
            respiration.comment = comment;
            respiration.date = System.currentTimeMillis();
            respiration.userUID = person.uuid;
            respiration.sync = true;
            respiration.person.setTargetId(person.id);
            ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);
        }
    }

    private static View row(View screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Gives the list a layout pass first; findViewByPosition returns null for a row that is
        // not laid out. Position 0 is the date header and 1 the first record.
        idle(100);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static int rows(View screen) {
        // Counts date headers as items, so one record from today gives 2.
        return ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void clickMenu(int id) {
        // Finds the menu item's view inside the toolbar and taps it.
        activity.findViewById(R.id.toolbar).findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void playPausesResumesRestartsAndStopsItselfAtOneMinute() {
        start("timers-time", true);
        // The device's notification sound, the ring volume (a Ringtone's stream) up, and the
        // players the app creates.
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Registers the notification URI with a 1000 ms duration and no preparation delay, so a
        // player built on it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the app creates, so the test can count the
        // sounds played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int navId : SECTIONS) {
            View screen = open(navId);
            View play = screen.findViewById(R.id.play);
            play.performClick();
            idle(2500);
            // The display shows seconds followed by tenths: 2500 ms reads 025.
            assertEquals("025", text(screen, R.id.chronometer));
            play.performClick();
            idle(3000);
            // Three more seconds while paused leave it at 025.
            assertEquals("paused", "025", text(screen, R.id.chronometer));
            play.performClick();
            idle(1000);
            // Resuming adds only the next second: 2.5 s + 1 s = 3.5 s, which reads 035.
            assertEquals("resumed where it stopped", "035", text(screen, R.id.chronometer));
            screen.findViewById(R.id.restart).performClick();
            idle(1000);
            // The extra second passes and it still reads 000, so restart also stops the count.
            assertEquals("000", text(screen, R.id.chronometer));

            // Clears earlier toasts so the check below sees only the time-over toast.
            ShadowToast.reset();
            play.performClick();
            // 59.8 s reads 598, one tick before the limit.
            idle(59_800);
            assertEquals("598", text(screen, R.id.chronometer));
            idle(100);
            // The next 100 ms reaches 59.9 s, where the count stops, resets and shows the toast.
            assertEquals("stopped and reset at 599", "000", text(screen, R.id.chronometer));
            assertEquals(activity.getString(R.string.chrono_time_over), ShadowToast.getTextOfLatestToast());
            // players is emptied at the end of each pass, so exactly one sound is expected per
            // section.
            assertEquals("the notification sound, once", 1, players.size());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.remove(0).getState());
            idle(1000);
            // Still 000 a second later, so the timer stopped rather than starting again from zero.
            assertEquals("000", text(screen, R.id.chronometer));
            play.performClick();
            idle(1000);
            assertEquals("a fresh count", "010", text(screen, R.id.chronometer));
        }
    }

    @Test
    public void saveFromTheMenuStoresListsAndUploadsTheCountAndRefusesZero() {
        // Signs in so the upload goes under an account; its uid forms the Firestore path checked
        // below.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("timers-save", null));
        String account = FirebaseAuth.getInstance().getCurrentUser().getUid();
        start("timers-save", true);
        for (int navId : SECTIONS) {
            View screen = open(navId);
            // The value field has a different id on each screen.
            int field = pulse(navId) ? R.id.pulse : R.id.respiration;
            // Saving with an empty value field only shows the empty toast and stores nothing, so
            // the list stays at 0 rows.
            clickMenu(R.id.save);
            assertEquals(activity.getString(pulse(navId) ? R.string.chrono_pulse_empty : R.string.respiration_pulse_empty),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(0, rows(screen));

            ((EditText) screen.findViewById(field)).setText("72");
            ((EditText) screen.findViewById(R.id.comment)).setText(" after a walk ");
            clickMenu(R.id.save);
            // Gives the save and its upload time to finish.
            idle(500);

            String uid;
            String node;
            boolean synced;
            if (pulse(navId)) {
                // get(0) is the new record because each box held nothing before this pass.
                Chrono chrono = ObjectBox.boxStore.boxFor(Chrono.class).getAll().get(0);
                assertEquals(72, chrono.pulse);
                assertEquals("after a walk", chrono.comment);
                assertEquals(person.id, chrono.person.getTargetId());
                uid = chrono.uid;
                node = "pulse";
                synced = chrono.sync;
            } else {
                Respiration respiration = ObjectBox.boxStore.boxFor(Respiration.class).getAll().get(0);
                assertEquals(72, respiration.respiration);
                assertEquals("after a walk", respiration.comment);
                assertEquals(person.id, respiration.person.getTargetId());
                uid = respiration.uid;
                node = "respirations";
                synced = respiration.sync;
            }
            assertTrue("marked synced after the upload", synced);
            // The path is accounts/{account}/persons/{uuid}/{node}/{uid}, where node is pulse or
            // respirations.
            DocumentSnapshot document = FirebaseFirestore.getInstance().collection("accounts").document(account)
                    .collection("persons").document(person.uuid).collection(node).document(uid).get().getResult();
            // Firestore hands back whole numbers as Long, hence 72L.
            assertEquals(72L, document.getData().get(pulse(navId) ? "pulse" : "respiration"));

            // Concatenating both fields gives "" only when both were cleared.
            assertEquals("fields cleared", "", text(screen, field) + text(screen, R.id.comment));
            // The new record and its date header.
            assertEquals(2, rows(screen));
            assertEquals(new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(new Date()),
                    text(row(screen, 0), R.id.dateView));
            View row = row(screen, 1);
            // Pulse rows append " Bmp" to the value; respiration rows show the bare number.
            assertEquals(pulse(navId) ? "72 Bmp" : "72", text(row, R.id.pulse));
            assertEquals("after a walk", text(row, R.id.comment));
            assertEquals("Ana", text(row, R.id.name));
        }
    }

    private static String storedComment(int navId) {
        // Each test stores one record per box, so the first record is the one under test.
        return pulse(navId) ? ObjectBox.boxStore.boxFor(Chrono.class).getAll().get(0).comment
                : ObjectBox.boxStore.boxFor(Respiration.class).getAll().get(0).comment;
    }

    @Test
    public void editACommentInTheSheetThenDeleteIt() {
        start("timers-comment", true);
        for (int navId : SECTIONS) {
            // navId in the uid keeps the uids of the two sections apart.
            stored(navId, "comment-" + navId, 70, "before");
            View screen = open(navId);
            BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.bottomSheet));
            EditText edit = screen.findViewById(R.id.EditComment);

            // Row 0 is the date header, so row 1 is the record. Its edit button expands the sheet
            // with the current comment filled in.
            row(screen, 1).findViewById(R.id.editButton).performClick();
            idle(500);
            assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
            assertEquals("before", edit.getText().toString());
            edit.setText(" after ");
            screen.findViewById(R.id.saveComment).performClick();
            idle(500);
            // Saving collapses the sheet and stores the trimmed text.
            assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
            assertEquals("after", storedComment(navId));
            assertEquals("after", text(row(screen, 1), R.id.comment));

            row(screen, 1).findViewById(R.id.editButton).performClick();
            idle(500);
            // Deleting nulls the stored comment and hides the comment card.
            screen.findViewById(R.id.deleteComment).performClick();
            idle(500);
            assertNull(storedComment(navId));
            View row = row(screen, 1);
            assertEquals(View.GONE, row.findViewById(R.id.cardComment).getVisibility());
            // The edit button hides as well, because the record now has no comment.
            assertEquals("nothing left to edit", View.GONE, row.findViewById(R.id.editButton).getVisibility());
        }
    }

    @Test
    public void shareARecordThenDeleteItAfterConfirming() {
        start("timers-delete", true);
        for (int navId : SECTIONS) {
            // Stored with no comment.
            stored(navId, "delete-" + navId, 64, null);
            View screen = open(navId);

            row(screen, 1).findViewById(R.id.shareButton).performClick();
            // Sharing starts a chooser that wraps the send intent.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(pulse(navId) ? ObjectBox.boxStore.boxFor(Chrono.class).getAll().get(0).date
                    : ObjectBox.boxStore.boxFor(Respiration.class).getAll().get(0).date);
            // The text is filled from the section's string with the person's name, the formatted
            // record date and the value.
            assertEquals(activity.getString(pulse(navId) ? R.string.dialog_shared_pulse : R.string.dialog_shared_respiration,
                    "Ana", Utils.getPrettyDateText(date), 64), send.getStringExtra(Intent.EXTRA_TEXT));

            row(screen, 1).findViewById(R.id.deleteButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(500);
            assertEquals("kept", 2, rows(screen));
            row(screen, 1).findViewById(R.id.deleteButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(500);
            // With its only record gone, today's header goes too, leaving 0 rows.
            assertEquals("row and its date header gone", 0, rows(screen));
            assertEquals(0, pulse(navId) ? ObjectBox.boxStore.boxFor(Chrono.class).count()
                    : ObjectBox.boxStore.boxFor(Respiration.class).count());
        }
    }

    @Test
    public void aRecordWithNoPersonShowsAndSharesNoOnesName() {
        start("timers-no-person", true);
        for (int navId : SECTIONS) {
            Calendar date = Calendar.getInstance();
            long id = person.id;
            // With id 0, stored() sets target id 0, which ObjectBox treats as no link; the real id
            // is put back right after.
            person.id = 0;
            stored(navId, "orphan-" + navId, 64, null);
            person.id = id;
            // Ten ms of clock, so the owned record is newer. The checks below rely on it at
            // position 1 and the orphan at 2.
            idle(10);
            stored(navId, "owned-" + navId, 70, null);
            RecyclerView list = open(navId).findViewById(R.id.recyclerView);
            View row = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("Ana", text(row, R.id.name));

            // Scrolling reuses the row for the record below it
            list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(1), 2);
            assertEquals("", text(row, R.id.name));
            assertNull(((ImageView) row.findViewById(R.id.avatar)).getDrawable());
            assertNull(row.findViewById(R.id.lineColor).getBackground());
            row.findViewById(R.id.shareButton).performClick();
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // An unlinked record shares an empty name.
            assertEquals(activity.getString(pulse(navId) ? R.string.dialog_shared_pulse : R.string.dialog_shared_respiration,
                    "", Utils.getPrettyDateText(date), 64), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** Keeps what subscribers threw while handling an event, which EventBus only logs. */
    public static class Thrown {
        public final List<Throwable> seen = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }

    @Test
    public void aPulseScreenLeftAfterARotationTakesNoMoreRefreshes() {
        start("timers-rotate", true);
        open(R.id.nav_chrono);
        // Destroys the activity and builds a new one, as a rotation would; controller.get() then
        // returns the new instance.
        controller.recreate();
        activity = controller.get();
        idle(1000);
        // Moves away from pulse, so no pulse screen is showing when Refresh is posted.
        open(R.id.nav_respiration);

        Thrown thrown = new Thrown();
        EventBus.getDefault().register(thrown);
        EventBus.getDefault().post(new Refresh());
        // An empty list means no subscriber threw on Refresh, including any pulse screen still
        // registered from before the rotation.
        assertEquals(new ArrayList<Throwable>(), thrown.seen);
    }

    /** The prompt on screen, if any. */
    private View prompt() {
        // Returns null when no prompt is on screen.
        return activity.getWindow().getDecorView().findViewById(R.id.material_target_prompt_view);
    }

    /** Taps each prompt's target in turn, checking that the prompt tells of it. */
    private void tour(int[] targets, int[] texts) {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < targets.length; i++) {
            View prompt = prompt();
            assertNotNull("prompt " + (i + 1), prompt);
            // The prompt's content description carries its text, so it is checked against the
            // expected string.
            assertTrue(String.valueOf(prompt.createAccessibilityNodeInfo().getContentDescription())
                    .contains(activity.getString(texts[i])));
            View target = activity.findViewById(targets[i]);
            int[] at = new int[2];
            target.getLocationInWindow(at);
            // The centre of the target, in window coordinates, where the tap lands.
            float x = at[0] + target.getWidth() / 2f;
            float y = at[1] + target.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            // Down and then up 50 ms apart, sent to the decor view so that the prompt overlay,
            // which covers the screen, receives the tap.
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Lets the prompt go away and the next one appear.
            idle(1000);
        }
        assertNull("the tour is over", prompt());
    }

    @Test
    public void helpOpensFromTheMenuAndTheTourRunsOnceInOrder() {
        // The tour flags start unset, so each section runs its prompts.
        start("timers-tour", false);
        open(R.id.nav_chrono);
        tour(new int[]{R.id.wrapperChronometer, R.id.wrapperPulse, R.id.comment, R.id.save},
                new int[]{R.string.target_pulse_chrono_secondary, R.string.target_pulse_value_secondary,
                        R.string.target_pulse_comment_secondary, R.string.target_pulse_save_secondary});
        clickMenu(R.id.help);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.chrono_dialog_title), text(help.getWindow().getDecorView(), R.id.alertTitle));
        // The help dialog closes only through its button.
        assertFalse(shadowOf(help).isCancelable());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(help.isShowing());

        // The respiration tour runs on its own, although the pulse tour has finished.
        open(R.id.nav_respiration);
        tour(new int[]{R.id.wrapperChronometer, R.id.wrapperRespiration, R.id.comment, R.id.save},
                new int[]{R.string.target_respiration_chrono_secondary, R.string.target_respiration_value_secondary,
                        R.string.target_respiration_comment_secondary, R.string.target_respiration_save_secondary});
        open(R.id.nav_chrono);
        // Reopening shows no prompt, so finishing each tour was recorded.
        assertNull("not shown again", prompt());
        open(R.id.nav_respiration);
        assertNull("not shown again", prompt());
    }

    @Test
    public void aLogoutEmptiesTheRespirationListWhileTheTimerRunsOn() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("timers-refresh", null));
        start("timers-refresh", true);
        stored(R.id.nav_respiration, "refresh-1", 18, null);
        View screen = open(R.id.nav_respiration);
        // The record and its date header.
        assertEquals(2, rows(screen));
        View play = screen.findViewById(R.id.play);
        play.performClick();
        // The count runs for 2 s before the logout.
        idle(2000);

        // The profile button asks for confirmation, and accepting it logs out.
        activity.findViewById(R.id.profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // The logout wiped the stored record and the list shows it.
        assertEquals("the wiped record left the list", 0, rows(screen));
        play.performClick();
        String paused = text(screen, R.id.chronometer);
        idle(1000);
        // The timer kept running through the logout: 2000 ms plus 500 ms is 2.5 s, which reads
        // 025, and the tap then paused it.
        assertEquals("play paused the running count", "025", paused);
        assertEquals(paused, text(screen, R.id.chronometer));
    }
}
