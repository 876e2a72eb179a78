/*
 * Shows the stored alarms and lets the user build a new one. The floating button opens a 12-hour
 * time picker, and the picked time opens a bottom sheet with subject, comment and repeat-interval
 * inputs that feed create(). create() saves the Alarm to ObjectBox, starts AlarmService with
 * action CREATE and the saved id, then reloads the list. The list arrives through
 * AlarmPresenterImpl, which queries ObjectBox and calls back onData(List); it is built in each
 * onViewCreated and released in onDestroyView. The pending Alarm and the selected state of the six
 * interval buttons are shared by the picker callback, the buttons, the text watcher and create().
 */
package com.welravex.blood.alarm;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.person.MainActivity;

import java.util.Calendar;
import java.util.List;

/**
 * Implements TextWatcher to gate the create button on both text fields, and AlarmView to receive
 * alarm lists from the presenter.
 */
public class AlarmFragment extends Fragment implements TextWatcher, AlarmView {

    private static final String TAG = "AlarmFragment";

    private MainActivity mainActivity;
    /**
     * Alarm being built in the sheet: replaced by a fresh instance each time a time is picked in
     * fab(), then filled in and saved by create().
     */
    private Alarm alarm;
    /**
     * Set by buildBottomSheet(). fab(), cancel(), create() and shadow() all drive the sheet
     * through it, so it must be set before any of them runs.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Built anew on every onViewCreated and released in onDestroyView, because the retained
     * fragment outlives its views.
     */
    private AlarmPresenterImpl presenter;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private View bottomSheet;
    private View shadowSheet;
    private TextView timeView;
    private EditText subject, comment;
    /**
     * The six interval buttons form a single-choice group through their selected state:
     * initRepeat() clears all of them, each handler selects one, and create() reads whichever is
     * selected.
     */
    private Button every2Hours, every4Hours, every6Hours, every8Hours, every12Hours, every24Hours, create, cancel;

    /**
     * Retained across configuration changes, so fields such as alarm survive rotation while the
     * views are inflated and bound again in onViewCreated.
     */
    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_alarms, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Reports "open_alarm" through FirebaseManager each time the view is created, including
        // recreation after rotation.
        FirebaseManager.shared.analytics("open_alarm");
        // The cast assumes the host is MainActivity; it also serves as the context for the list,
        // the picker and the adapter.
        mainActivity = (MainActivity) getActivity();
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setHasFixedSize(true);
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> fab());
        bottomSheet = view.findViewById(R.id.bottomSheet);
        shadowSheet = view.findViewById(R.id.shadowSheet);
        shadowSheet.setOnClickListener(v -> shadow());
        timeView = view.findViewById(R.id.time);
        subject = view.findViewById(R.id.subject);
        comment = view.findViewById(R.id.comment);
        every2Hours = view.findViewById(R.id.every2Hours);
        every2Hours.setOnClickListener(v -> every2Hours());
        every4Hours = view.findViewById(R.id.every4Hours);
        every4Hours.setOnClickListener(v -> every4Hours());
        every6Hours = view.findViewById(R.id.every6Hours);
        every6Hours.setOnClickListener(v -> every6Hours());
        every8Hours = view.findViewById(R.id.every8Hours);
        every8Hours.setOnClickListener(v -> every8Hours());
        every12Hours = view.findViewById(R.id.every12Hours);
        every12Hours.setOnClickListener(v -> every12Hours());
        every24Hours = view.findViewById(R.id.every24Hours);
        every24Hours.setOnClickListener(v -> every24Hours());
        // Both fields share this TextWatcher, so editing either one re-runs the check in
        // afterTextChanged().
        subject.addTextChangedListener(this);
        comment.addTextChangedListener(this);
        create = view.findViewById(R.id.create);
        create.setOnClickListener(v -> create());
        cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> cancel());

        // The presenter registers on EventBus in its constructor, so a Refresh event posted
        // elsewhere reloads the list; onData() loads it once directly here.
        presenter = new AlarmPresenterImpl(this);
        presenter.onData();
        // Starts with no interval selected, so afterTextChanged() keeps create disabled until one
        // is chosen.
        initRepeat();
        // Must follow the view lookups above, because it reads bottomSheet, shadowSheet and fab.
        buildBottomSheet();
    }

    /**
     * Opens a time picker seeded with the current hour and minute in 12-hour mode (the last
     * argument is false). The callback formats the pick, expands the sheet and starts a new Alarm.
     */
    public void fab() {
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(mainActivity, R.style.CalendarDialogStyle, (view, hourOfDay, minute) -> {
            // Maps the 0–23 hour to a 12-hour label: 0 shows as 12 AM, 12 as 12 PM, and 13–23 as
            // the hour minus twelve with PM. Minutes 0–9 get a leading zero, so 13:05 becomes
            // "1:05 PM".
            switch (hourOfDay) {
                case 0:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("12:0" + minute + " AM");
                        // The span enlarges only the clock part by 2.5 times. End 5 covers a
                        // two-digit hour such as "12:07", and end 4 covers a one-digit hour such
                        // as "1:05", so " AM" or " PM" stays normal size.
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("12:" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 1:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("1:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        // For hours 1–11 the else branch prints hourOfDay itself, which already
                        // equals the 12-hour value; minute is 10–59 here, so no padding is needed.
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 2:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("2:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 3:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("3:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 4:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("4:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 5:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("5:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 6:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("6:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 7:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("7:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 8:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("8:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 9:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("9:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 10:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("10:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 11:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("11:0" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " AM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 12:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("12:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    } else {
                        // Noon keeps hourOfDay 12 as its label.
                        SpannableString spannableString = new SpannableString(hourOfDay + ":" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 13:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("1:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        // From 13 on, the hour label is written as a literal, because hourOfDay
                        // would still be the 24-hour value.
                        SpannableString spannableString = new SpannableString("1:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 14:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("2:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("2:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 15:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("3:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("3:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 16:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("4:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("4:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 17:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("5:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("5:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 18:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("6:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("6:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 19:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("7:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("7:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 20:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("8:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("8:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 21:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("9:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("9:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 4, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 22:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("10:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("10:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    }
                    break;
                case 23:
                    if (minute >= 0 && minute <= 9) {
                        SpannableString spannableString = new SpannableString("11:0" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString("11:" + minute + " PM");
                        spannableString.setSpan(new RelativeSizeSpan(2.5f), 0, 5, 0);
                        timeView.setText(spannableString);
                    }
                    break;
            }
            // The sheet opens and alarm is set only after a time is picked, and create() relies on
            // that; dismissing the picker runs none of this.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // A new Alarm for each pick, so an earlier pick that was never created is dropped.
            alarm = new Alarm();
            alarm.setHour(hourOfDay);
            alarm.setMinute(minute);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }

    /**
     * Attaches the behavior to the sheet view, starts it collapsed, and ties its motion to the
     * shadow overlay and the fab.
     */
    public void buildBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // Collapsing by any path (cancel, create, shadow tap or drag) hides the keyboard
                // left open by the text fields.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    Utils.hideSoftKeyboard(mainActivity);
                }
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
                // The thresholds leave a gap. Above 0.8 the overlay appears and the fab hides,
                // below 0.30 both reverse, and in between the last state holds, so an offset of
                // 0.5 changes nothing.
                if (slideOffset >= 0.8F) {
                    shadowSheet.setVisibility(View.VISIBLE);
                    fab.hide();
                }
                if (slideOffset <= 0.30) {
                    shadowSheet.setVisibility(View.GONE);
                    fab.show();
                }
            }
        });
    }

    /**
     * Each interval handler clears the group, selects its own button and enables create only when
     * the subject is non-empty; a selection is known to exist here, so only the subject is
     * checked.
     */
    public void every2Hours() {
        initRepeat();
        every2Hours.setSelected(true);
        if (subject.getText().toString().isEmpty()) create.setEnabled(false);
        else create.setEnabled(true);
    }

    public void every4Hours() {
        initRepeat();
        every4Hours.setSelected(true);
        if (subject.getText().toString().isEmpty()) create.setEnabled(false);
        else create.setEnabled(true);
    }

    public void every6Hours() {
        initRepeat();
        every6Hours.setSelected(true);
        if (subject.getText().toString().isEmpty()) create.setEnabled(false);
        else create.setEnabled(true);
    }

    public void every8Hours() {
        initRepeat();
        every8Hours.setSelected(true);
        if (subject.getText().toString().isEmpty()) create.setEnabled(false);
        else create.setEnabled(true);
    }

    public void every12Hours() {
        initRepeat();
        every12Hours.setSelected(true);
        if (subject.getText().toString().isEmpty()) create.setEnabled(false);
        else create.setEnabled(true);
    }

    public void every24Hours() {
        initRepeat();
        every24Hours.setSelected(true);
        if (subject.getText().toString().isEmpty()) create.setEnabled(false);
        else create.setEnabled(true);
    }

    /**
     * Clearing subject fires afterTextChanged(), which disables create; the interval selection and
     * the pending alarm are left as they are.
     */
    public void cancel() {
        timeView.setText(null);
        subject.setText(null);
        comment.setText(null);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Fills the alarm from fab() with the trimmed texts and the chosen interval, saves it, starts
     * AlarmService for it, then refreshes the list and clears the form.
     */
    public void create() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        alarm.setMessage(subject.getText().toString().trim());
        alarm.setComment(comment.getText().toString().trim());
        // Repeat 1 is the value AlarmRestart and AlarmReplace check before starting AlarmService
        // again after a boot or an app update.
        alarm.setRepeat(1);

        // Falls back to EVERY_4_HOURS when no button is selected.
        if (every2Hours.isSelected()) alarm.setInterval(Constants.EVERY_2_HOURS);
        else if (every4Hours.isSelected()) alarm.setInterval(Constants.EVERY_4_HOURS);
        else if (every6Hours.isSelected()) alarm.setInterval(Constants.EVERY_6_HOURS);
        else if (every8Hours.isSelected()) alarm.setInterval(Constants.EVERY_8_HOURS);
        else if (every12Hours.isSelected()) alarm.setInterval(Constants.EVERY_12_HOURS);
        else if (every24Hours.isSelected()) alarm.setInterval(Constants.EVERY_24_HOURS);
        else alarm.setInterval(Constants.EVERY_4_HOURS);

        // put() returns the id the alarm is stored under; it is narrowed to int for the
        // notificationID extra.
        long id = ObjectBox.boxStore.boxFor(Alarm.class).put(alarm);

        // The "CREATE" action and "notificationID" extra match what AlarmRestart and AlarmReplace
        // send for the same alarm.
        Intent intent = new Intent(mainActivity, AlarmService.class);
        intent.setAction("CREATE");
        intent.putExtra("notificationID", (int) id);
        // From Android 8 on, a service started while the app may be in the background has to go
        // through startForegroundService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) mainActivity.startService(intent);
        else ContextCompat.startForegroundService(mainActivity, intent);

        // The list is made visible before reloading, because onData(List) only ever shows it and
        // never hides it.
        recyclerView.setVisibility(View.VISIBLE);
        presenter.onData();
        // Resetting the group and clearing subject leave create disabled for the next alarm.
        initRepeat();
        timeView.setText(null);
        subject.setText(null);
        comment.setText(null);
    }

    /**
     * Only clears the selection; callers that need create re-evaluated do that themselves.
     */
    public void initRepeat() {
        every2Hours.setSelected(false);
        every4Hours.setSelected(false);
        every6Hours.setSelected(false);
        every8Hours.setSelected(false);
        every12Hours.setSelected(false);
        every24Hours.setSelected(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on edits to either field, including the setText(null) calls in cancel(), create()
        // and shadow().
        if (subject.getText().toString().isEmpty()) {
            create.setEnabled(false);
        } else {
            create.setEnabled(true);
        }
        // A subject and a repeat interval are both required
        boolean selected = every2Hours.isSelected() || every4Hours.isSelected() || every6Hours.isSelected() || every8Hours.isSelected() || every12Hours.isSelected() || every24Hours.isSelected();
        // Applied after the subject check, so a missing interval overrides an enabled result:
        // subject "Pill" with no interval still leaves create disabled.
        if (!selected) create.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the presenter from EventBus and drops its view reference before the views
        // go, so a later Refresh no longer reaches this fragment.
        presenter.onDestroy();
        super.onDestroyView();
    }

    /**
     * Tapping the dimmed overlay acts like cancel(): it clears the fields and collapses the sheet.
     */
    public void shadow() {
        timeView.setText(null);
        subject.setText(null);
        comment.setText(null);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onData(List<Alarm> data) {
        // A new adapter replaces the old one on every load, whether it comes from the presenter's
        // first call or from a Refresh event.
        AlarmAdapter adapter = new AlarmAdapter(mainActivity, data);
        recyclerView.setAdapter(adapter);

        // Visibility is only raised here, so an empty list leaves the view as it was.
        if (adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // By precedence this reads dy > 0 || (dy < 0 && fab.isShown()). Scrolling down
                // always hides the fab, and scrolling up hides it only when shown, so dy = -12
                // with the fab hidden does nothing.
                if (dy > 0 || dy < 0 && fab.isShown()) {
                    fab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The fab comes back whenever scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }
}
