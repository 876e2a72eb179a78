/*
 * Shows a chronometer for timing a pulse count, lets the user enter the counted pulse and a
 * comment, saves them as a Chrono record, and lists saved records grouped by date. The fragment
 * acts as the ChronoView of a ChronoPresenterImpl. User actions call presenter methods (onSave,
 * onEdit, onData), and the presenter calls back with onData, onDelete or onMessage. Running state
 * lives in the chronometer's tag and pause time lives in pauseChrono; play, restart and the tick
 * listener all share both. A bottom sheet edits the comment of an existing record, keyed by the
 * uid held in editComment's tag, and on first use a chain of tap-target prompts walks through the
 * controls.
 */
package com.welravex.blood.chrono;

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
import android.support.v7.app.AlertDialog;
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

public class ChronoFragment extends Fragment implements ChronoView {

    private MainActivity mainActivity;
    private Chronometer chronometer;
    private FloatingActionButton play;
    private RecyclerView recyclerView;
    private ChronoAdapter adapter;
    private ChronoPresenterImpl presenter;
    private CustomEditText pulseView;

    /**
     * Zero means there is no pause to resume from, so the next play starts from scratch; otherwise
     * it holds the elapsedRealtime value taken when play() paused the chronometer.
     */
    private long pauseChrono = 0;
    private EditText editComment;
    private EditText comment;
    private Button saveComment;
    private Button deleteComment;
    private View bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    private View shadowSheet;

    public ChronoFragment() {
    }

    /**
     * Retaining the instance keeps the fragment and pauseChrono across configuration changes; the
     * view, and with it the presenter, is built again each time, so onDestroyView unregisters the
     * presenter from the EventBus.
     */
    public static ChronoFragment newInstance() {
        ChronoFragment fragment = new ChronoFragment();
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chrono, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseManager.shared.analytics("open_chrono");
        // The cast requires the host activity to be MainActivity, whose getPerson() supplies the
        // owner of each saved record.
        mainActivity = (MainActivity) getActivity();

        chronometer = view.findViewById(R.id.chronometer);
        play = view.findViewById(R.id.play);
        play.setOnClickListener(v -> play());
        view.findViewById(R.id.restart).setOnClickListener(v -> restart());

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setHasFixedSize(true);

        pulseView = view.findViewById(R.id.pulse);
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

        // The tag is the running flag read by play(); it must be a Boolean before any tap, because
        // play() unboxes it and a null tag would throw.
        chronometer.setTag(false);
        // When the displayed text reaches "599", the timer stops itself and is reset to "000" as
        // restart() does, then it shows a toast and plays the notification sound.
        chronometer.setOnChronometerTickListener(timer -> {
            String time = timer.getText().toString();
            if (time.equalsIgnoreCase("599")) {
                chronometer.setTag(false);
                chronometer.stop();
                pauseChrono = 0;
                chronometer.setText("000");
                Utils.makeToast(R.string.chrono_time_over);
                play.setImageResource(R.drawable.ic_play);
                playAlarm();
            }
        });

        // The presenter registers itself on the EventBus in its constructor, and the first onData
        // fills the list immediately.
        presenter = new ChronoPresenterImpl(this);
        presenter.onData();
        buildBottomSheet();

        // The walkthrough starts only until the last prompt sets the shown flag, so leaving it
        // part way restarts it from the first prompt next time.
        if (!Utils.isTargetPulseShowed()) {
            tapTarget(R.id.wrapperChronometer, R.string.target_pulse_chrono_primary,
                    R.string.target_pulse_chrono_secondary);
        }
    }

    /**
     * Toggles between running and paused using the Boolean tag, swapping the button icon to match.
     */
    public void play() {
        if ((boolean) chronometer.getTag()) {
            chronometer.setTag(false);
            chronometer.stop();
            pauseChrono = SystemClock.elapsedRealtime();
            play.setImageResource(R.drawable.ic_play);
        } else {
            if (pauseChrono != 0) {
                // The base is pushed forward by the paused duration so the shown time continues
                // where it stopped; for example, with base 1000, a pause at 5000 and a resume at
                // 8000, the base becomes 4000, and the elapsed time stays 4000.
                chronometer.setBase(chronometer.getBase() + SystemClock.elapsedRealtime() - pauseChrono);
            } else {
                chronometer.setBase(SystemClock.elapsedRealtime());
            }
            chronometer.setTag(true);
            chronometer.start();
            play.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * The base is left untouched here; because pauseChrono is cleared, the next play() sets a
     * fresh base.
     */
    public void restart() {
        chronometer.setTag(false);
        chronometer.stop();
        pauseChrono = 0;
        chronometer.setText("000");
        play.setImageResource(R.drawable.ic_play);
    }

    /**
     * Builds a new record from the pulse field and the main comment field, stores it through the
     * presenter, and then reloads the list and clears the inputs.
     */
    public void save() {
        // A pulse of 0 counts as empty, so nothing is saved and only a message is shown.
        if (pulseView.getValue() == 0) {
            presenter.onMessage(R.string.chrono_pulse_empty);
        } else {
            Person person = mainActivity.getPerson();
            Chrono chrono = new Chrono();
            chrono.setPulse(pulseView.getValue());
            chrono.setDate(Calendar.getInstance().getTimeInMillis());
            chrono.setUserUID(person.getUuid());
            chrono.setComment(comment.getText().toString().trim());
            // Each record gets a fresh random uid, which later lookups in onEdit and onDelete use
            // instead of the database id.
            chrono.setUid(UUID.randomUUID().toString());
            // New records start unsynced and with status true; the presenter uploads them only
            // when its connectivity check succeeds and the auth preference is set.
            chrono.sync = false;
            chrono.status = true;
            // Links the record to the current person through the ToOne relation by setting only
            // the target id.
            chrono.person.setTargetId(person.id);
            presenter.onSave(chrono);
            Utils.hideSoftKeyboard(mainActivity);
            // Reloading right after onSave sees the new record because the ObjectBox put in onSave
            // completes before it returns.
            presenter.onData();
            pulseView.setText("");
            comment.setText(null);
        }
    }

    /**
     * Plays the default notification sound once; if no ringtone can be obtained, it stays silent.
     */
    public void playAlarm() {
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), alarmSound);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chrono, menu);
        Utils.paintIconToolbarAccent(menu, R.id.help);
        Utils.paintIconToolbarAccent(menu, R.id.save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                dialogHelp();
                break;
            case R.id.save:
                save();
                break;
        }
        // The superclass handler runs for every item, including help and save after they have been
        // handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside; only the OK button closes it.
     */
    public void dialogHelp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        alertDialogBuilder.setTitle(R.string.chrono_dialog_title);
        alertDialogBuilder.setView(R.layout.dialog_chrono_help);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.button_ok, (dialog, id) -> {
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Must run after the views are looked up, since it binds the behavior to bottomSheet and the
     * watcher to editComment.
     */
    public void buildBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // Collapsing by any route (shadow tap, save, delete or cancel) hides the dim
                // overlay and the keyboard.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    shadowSheet.setVisibility(View.GONE);
                    Utils.hideSoftKeyboard(mainActivity);
                }
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
                // The overlay appears once the sheet is at least 80% open, and it stays visible
                // until the sheet collapses.
                if (slideOffset >= 0.8f) {
                    shadowSheet.setVisibility(View.VISIBLE);
                }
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
                // Any non-empty text enables saving, including whitespace only, which saveComment
                // then trims to an empty comment.
                if (!editComment.getText().toString().isEmpty()) {
                    saveComment.setEnabled(true);
                } else {
                    saveComment.setEnabled(false);
                }
            }
        });
    }

    public void shadow() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Opens the sheet to edit the comment of the record with this uid; a null text means the
     * record has no comment, so there is nothing to delete.
     */
    public void openComment(String uid, String editCommentText) {
        editComment.setText(editCommentText);
        editComment.setTag(uid);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (editCommentText == null) {
            deleteComment.setVisibility(View.GONE);
        } else {
            deleteComment.setVisibility(View.VISIBLE);
        }
    }

    public void cancelComment() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editComment.setText(null);
        editComment.setTag(null);
    }

    /**
     * Deleting passes a null comment to onEdit, clearing the stored comment; with no uid in the
     * tag it only closes the sheet and reloads.
     */
    public void deleteComment() {
        if (editComment.getTag() != null) {
            presenter.onEdit((String) editComment.getTag(), null);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editComment.setText(null);
        editComment.setTag(null);
        presenter.onData();
    }

    /**
     * The comment is trimmed before it is stored, and clearing the text and tag afterwards keeps a
     * later open from reusing this uid.
     */
    public void saveComment() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (editComment.getTag() != null) {
            presenter.onEdit((String) editComment.getTag(), editComment.getText().toString().trim());
        }
        editComment.setText(null);
        editComment.setTag(null);
        presenter.onData();
    }

    @Override
    public void onData(List<Object> list) {
        // Each reload replaces the adapter with a new one built from the presenter's flat list of
        // date headers and records.
        adapter = new ChronoAdapter(getActivity(), list, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDelete(String uid) {
        // Relies on an adapter having been set by an earlier onData, which onViewCreated
        // guarantees.
        adapter.updateGroupWhenDeleteItem(uid);
    }

    @Override
    public void onDestroyView() {
        // Lets the presenter unregister from the EventBus and drop its view reference before the
        // views go away; onViewCreated makes a new one.
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onMessage(int id) {
        Utils.makeToast(id);
    }

    /**
     * Shows one prompt highlighting targetId, and when its focal or the area outside it is pressed,
     * shows the next prompt.
     */
    private void tapTarget(int targetId, int primaryTextId, int secondaryTextId) {
        new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(targetId)
                .setPrimaryText(primaryTextId)
                .setSecondaryText(secondaryTextId)
                .setCaptureTouchEventOutsidePrompt(true)
                .setCaptureTouchEventOnFocal(true)
                .setPromptFocal(new RectanglePromptFocal())
                .setBackgroundColour(ContextCompat.getColor(getActivity(), R.color.colorAccent))
                .setPromptBackground(new RectanglePromptBackground())
                .setPrimaryTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/ApLetter_regular.ttf"))
                .setSecondaryTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/ApLetter_regular.ttf"))
                .setPromptStateChangeListener((prompt, state) -> {
                    // Move on to the next hint of the walkthrough
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED
                            || state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED) {
                        // Fixed order: chronometer, pulse field, comment field, save menu item;
                        // finishing the last one records that the walkthrough was shown.
                        if (targetId == R.id.wrapperChronometer) {
                            tapTarget(R.id.wrapperPulse, R.string.target_pulse_value_primary,
                                    R.string.target_pulse_value_secondary);
                        } else if (targetId == R.id.wrapperPulse) {
                            tapTarget(R.id.comment, R.string.target_pulse_comment_primary,
                                    R.string.target_pulse_comment_secondary);
                        } else if (targetId == R.id.comment) {
                            tapTarget(R.id.save, R.string.target_pulse_save_primary,
                                    R.string.target_pulse_save_secondary);
                        } else if (targetId == R.id.save) {
                            Utils.setTargetPulse(true);
                        }
                    }
                })
                .show();
    }
}
