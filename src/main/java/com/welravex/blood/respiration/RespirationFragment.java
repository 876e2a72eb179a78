/*
 * Screen for timing and recording respiration readings. It has a start, pause and restart timer
 * that stops itself and sounds an alarm when its display reads "599", an input for the reading
 * plus a comment, a menu save action, and a list grouped by day. onViewCreated wires the views,
 * builds a RespirationPresenterImpl and asks it for data; the presenter answers through the
 * RespirationView callbacks. Each save or comment edit goes through the presenter and is followed
 * by onData so the list is rebuilt. A bottom sheet edits the comment of one listed record, whose
 * uid sits in the edit field's tag from openComment until the save, delete or cancel handler runs.
 */
package com.welravex.blood.respiration;

import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.Chronometer;
import com.welravex.blood.helpers.CustomEditText;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.person.MainActivity;
import com.welravex.blood.person.Person;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class RespirationFragment extends Fragment implements RespirationView {

    private RecyclerView         recyclerView;
    private FloatingActionButton play;
    /**
     * Its tag holds a Boolean running flag that play() reads to decide between pausing and
     * starting.
     */
    private Chronometer          chronometer;
    private CustomEditText       respirationView;
    private View                 bottomSheet;
    private View                 shadowSheet;
    private EditText             editComment;
    /**
     * Comment typed with a new reading, as opposed to editComment, which edits the comment of an
     * already saved record in the bottom sheet.
     */
    private EditText             comment;
    private Button               saveComment;
    private Button               deleteComment;

    private RespirationPresenterImpl presenter;
    private BottomSheetBehavior      bottomSheetBehavior;
    private MainActivity             mainActivity;
    /**
     * Zero means no pause is pending, so the next start begins from zero; otherwise it is the
     * elapsedRealtime at which the timer was paused.
     */
    private long                     pauseChrono = 0;

    /**
     * Replaced by a new adapter on every onData call; onDelete works on whichever adapter is
     * current.
     */
    private RespirationAdapter adapter;


    /**
     * A retained instance keeps the same fragment object across configuration changes, and the
     * options menu is needed for the save item.
     */
    public static RespirationFragment newInstance() {
        RespirationFragment fragment = new RespirationFragment();
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_respiration, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseManager.shared.analytics("open_respiration");

        mainActivity = (MainActivity) getActivity();

        chronometer = view.findViewById(R.id.chronometer);
        play = view.findViewById(R.id.play);
        play.setOnClickListener(v -> play());
        view.findViewById(R.id.restart).setOnClickListener(v -> restart());

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setHasFixedSize(true);

        respirationView = view.findViewById(R.id.respiration);
        bottomSheet = view.findViewById(R.id.bottomSheet);
        shadowSheet = view.findViewById(R.id.shadowSheet);
        shadowSheet.setOnClickListener(v -> shadow());
        editComment = view.findViewById(R.id.EditComment);
        comment = view.findViewById(R.id.comment);
        saveComment = view.findViewById(R.id.saveComment);
        saveComment.setOnClickListener(v -> saveComment());
        deleteComment = view.findViewById(R.id.deleteComment);
        deleteComment.setOnClickListener(v -> deleteComment());
        view.findViewById(R.id.cancelComment).setOnClickListener(v -> cancelComment());

        // A new presenter is created for every view; onDestroyView releases it, so the fragment
        // never holds a presenter for a dead view.
        presenter = new RespirationPresenterImpl(this);
        presenter.onData();

        init();
        buildBottomSheet();

        // The prompt sequence runs on every view creation until its last prompt has been pressed
        // and the flag stored.
        if (!Utils.isTargetRespirationShowed()) tapTarget(R.id.wrapperChronometer, R.string
                .target_respiration_chrono_primary, R.string.target_respiration_chrono_secondary);
    }

    private void init() {

        // The flag must be a Boolean before play() can be clicked, since casting a null tag to
        // boolean would throw on unboxing.
        chronometer.setTag(false);

        /*
        Chronometer events
         */
        chronometer.setOnChronometerTickListener(timer -> {

            // Compares the displayed text, so the stop happens on the tick whose text equals
            // "599"; it then resets exactly as restart() does and also shows a message and plays
            // the alarm.
            if (timer.getText().toString().equalsIgnoreCase("599")) {

                timer.setTag(false);
                timer.stop();
                // Cleared so the next play takes the fresh-start branch rather than resuming.
                pauseChrono = 0;
                timer.setText("000");
                presenter.onMessage(R.string.chrono_time_over);
                play.setImageResource(R.drawable.ic_play);

                playAlarm();

            }
        });

    }

    @Override
    public void onMessage(int msg) {
        Utils.makeToast(msg);
    }

    @Override
    public void onData(List<Object> list) {
        adapter = new RespirationAdapter(mainActivity, list, this);
        recyclerView.setAdapter(adapter);
    }

    private void play() {

        // Running: stop and remember when the pause began.
        if (((boolean) chronometer.getTag())) {
            chronometer.setTag(false);
            chronometer.stop();
            pauseChrono = SystemClock.elapsedRealtime();
            play.setImageResource(R.drawable.ic_play);

        } else {

            // Resuming moves the base forward by the time spent paused, so now minus base equals
            // its value at the pause: base 1000, paused at 5000 (4000 shown), resumed at 8000
            // gives base 1000 + 8000 - 5000 = 4000, and 8000 - 4000 is again 4000.
            if (pauseChrono != 0) {
                chronometer.setBase(chronometer.getBase() + SystemClock.elapsedRealtime() - pauseChrono);
            } else {
                chronometer.setBase(SystemClock.elapsedRealtime());
            }

            chronometer.setTag(true);
            chronometer.start();
            play.setImageResource(R.drawable.ic_pause);
        }

    }

    private void restart() {
        chronometer.setTag(false);
        chronometer.stop();
        pauseChrono = 0;
        chronometer.setText("000");
        play.setImageResource(R.drawable.ic_play);
    }

    public void save() {
        // A value of 0 is treated as nothing entered, and the empty-reading message is shown
        // instead of saving.
        if (respirationView.getValue() != 0) {

            Utils.hideSoftKeyboard(mainActivity);

            Person person = mainActivity.getPerson();

            Respiration respiration = new Respiration();
            respiration.setRespiration(respirationView.getValue());
            respiration.setDate(Calendar.getInstance().getTimeInMillis());
            respiration.setUserUID(person.getUuid());
            respiration.setComment(comment.getText().toString().trim());
            // A random uid identifies the record; onEdit later finds the record by this uid when
            // its comment is changed.
            respiration.setUid(UUID.randomUUID().toString());

            // Points the record's to-one person relation at the current person by id.
            respiration.person.setTargetId(person.id);

            // onSave writes to the local store before any network work, so the onData call below
            // already sees the new record.
            presenter.onSave(respiration);

            respirationView.setText("");
            comment.setText(null);
            presenter.onData();

        } else {
            presenter.onMessage(R.string.respiration_pulse_empty);
        }
    }

    public void playAlarm() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Ringtone ringtone = RingtoneManager.getRingtone(mainActivity, notification);
        // getRingtone can return null, for example when no sound is available, so the alarm is
        // skipped rather than crashing.
        if(ringtone != null) ringtone.play();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        //Inflate view
        inflater.inflate(R.menu.menu_respiration, menu);

        //Theme
        Utils.paintIconToolbarAccent(menu, R.id.save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //On select save button
        if (item.getItemId() == R.id.save) save();

        // After save runs, the item still falls through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void buildBottomSheet() {

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // Collapsing hides the scrim and the keyboard; onSlide only shows the scrim again
                // once the sheet is at least 80 percent open.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    shadowSheet.setVisibility(View.GONE);
                    Utils.hideSoftKeyboard(mainActivity);
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                if (slideOffset >= 0.8f) shadowSheet.setVisibility(View.VISIBLE);

            }
        });


        editComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Checks the untrimmed text, so whitespace alone enables the button even though
                // saveComment stores the trimmed, empty result.
                if (!editComment.getText().toString().isEmpty()) saveComment.setEnabled(true);
                else saveComment.setEnabled(false);

            }
        });
    }

    private void shadow() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * The record's uid is stored as the edit field's tag for the later save or delete; a null
     * comment means there is nothing to delete, so the delete button is hidden.
     */
    public void openComment(String uid, String comment) {

        editComment.setText(comment);
        editComment.setTag(uid);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if(comment == null) {
            this.deleteComment.setVisibility(View.GONE);
        }
        else {
            this.deleteComment.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Discards the edit without calling the presenter, so the list is not reloaded.
     */
    private void cancelComment() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editComment.setText(null);
        editComment.setTag(null);
    }

    /**
     * Deleting is an edit that sets the comment to null; without a uid tag nothing is changed, but
     * the sheet is still reset and the list reloaded.
     */
    private void deleteComment() {

        if (editComment.getTag() != null) {
            presenter.onEdit((String) editComment.getTag(), null);
        }

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editComment.setText(null);
        editComment.setTag(null);

        presenter.onData();
    }

    /**
     * The sheet is collapsed first and the fields are read afterwards, before they are cleared; a
     * missing uid tag skips the edit.
     */
    private void saveComment() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (editComment.getTag() != null) {
            presenter.onEdit((String) editComment.getTag(), editComment.getText().toString().trim());
        }

        editComment.setText(null);
        editComment.setTag(null);

        presenter.onData();
    }

    @Override
    public void load() {
        // A Refresh event (a sync or a logout) reloads the list; the timer keeps its state.
        presenter.onData();
    }

    /**
     * Removes the deleted item through the adapter instead of reloading the whole list.
     */
    @Override
    public void onDelete(String uuid) {
        adapter.updateGroupWhenDeleteItem(uuid);
    }

    @Override
    public void onDestroyView() {
        // The presenter unregisters from the event bus and drops its view reference before the
        // view goes, so later events do nothing.
        presenter.onDestroy();
        super.onDestroyView();
    }

    /*
    //Materialdesign Tap Sequence
     */

    private void tapTarget(int focus, int primary, int secondary) {

        new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(focus)
                .setPrimaryText(primary)
                .setSecondaryText(secondary)
                .setCaptureTouchEventOutsidePrompt(true)
                .setCaptureTouchEventOnFocal(true)
                .setPromptFocal(new RectanglePromptFocal())
                .setBackgroundColour(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                .setPromptBackground(new RectanglePromptBackground())
                .setPrimaryTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/ApLetter_regular.ttf"))
                .setSecondaryTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/ApLetter_regular.ttf"))
                .setPromptStateChangeListener((prompt, state) -> {

                    // Advance to the next prompt of the sequence
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED
                            || state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {

                        // Pressing a prompt opens the next one in the order timer, reading,
                        // comment, save; the done flag is stored only after the save prompt, so
                        // leaving midway restarts the sequence next time.
                        if (focus == R.id.wrapperChronometer) {
                            tapTarget(R.id.wrapperRespiration, R.string.target_respiration_value_primary, R.string.target_respiration_value_secondary);
                        } else if (focus == R.id.wrapperRespiration) {
                            tapTarget(R.id.comment, R.string.target_respiration_comment_primary, R.string.target_respiration_comment_secondary);
                        } else if (focus == R.id.comment) {
                            tapTarget(R.id.save, R.string.target_respiration_save_primary, R.string.target_respiration_save_secondary);
                        } else if (focus == R.id.save) {
                            Utils.setTargetRespiration(true);
                        }

                    }
                })
                .show();

    }

}
