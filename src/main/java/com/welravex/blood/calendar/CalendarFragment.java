/*
 * Calendar screen that shows event days on a FlexibleCalendar and lists the records of the
 * selected day. CalendarPresenterImpl loads the data and calls back through onPrevEvent, onData,
 * onDelete and onEditUser. A bottom sheet edits the comment on a single pulse or respiration
 * record. openComment fills the sheet, and save or delete sends the change to the presenter and
 * reloads the day. The flag isPulse and the tag on editComment, which holds the record's uuid,
 * connect opening the sheet with saving from it.
 */
package com.welravex.blood.calendar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.azurechen.fcalendar.data.Event;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.welravex.blood.R;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.person.MainActivity;

import java.util.Calendar;
import java.util.List;

public class CalendarFragment extends Fragment implements CalendarView {

    private MainActivity mainActivity;
    private FlexibleCalendar           calendarView;
    private View                       expandCalendar;
    private CalendarAdapter            adapter;
    private CalendarPresenterImpl      presenter;
    private com.azurechen.fcalendar.data.CalendarAdapter calendarAdapter;

    private View shadowSheet;
    private View bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    private EditText editComment;
    private Button   saveComment;
    private Button   deleteComment;
    /**
     * Set by openComment and read when save or delete is clicked. It decides whether the change
     * goes to onEditPulse or to onEditRespiration.
     */
    private boolean  isPulse = true;

    private RecyclerView   recyclerView;

    private ProgressDialog progressDialog;

    private static final String TAG = "CalendarFragment";

    /**
     * Required empty public constructor.
     */
    public CalendarFragment() {}

    /**
     * Creates a new instance that is retained across configuration changes.
     *
     * @return A new instance of fragment CalendarFragment.
     */
    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        // The instance survives configuration changes, but onViewCreated still rebuilds the views,
        // the adapters and the presenter each time.
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseManager.shared.analytics("open_calendar");
        // Init Elements
        mainActivity = (MainActivity) getActivity();
        calendarView = view.findViewById(R.id.calendar);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.setHasFixedSize(true);
        expandCalendar = view.findViewById(R.id.expandCalendar);

        // Init the adapter each time the fragment is created.
        Calendar today = Calendar.getInstance();
        calendarAdapter = new com.azurechen.fcalendar.data.CalendarAdapter(mainActivity, today);

        calendarView.setCalendarListener(new FlexibleCalendar.CalendarListener() {

            @Override
            public void onDaySelect() {
                // Reloads the records for the day the user just picked.
                presenter.findDay(getCalendar());
            }

            @Override
            public void onItemClick(View v) {}

            @Override
            public void onDataUpdate() {
                Log.i(getClass().getName(), "Data Updated");
            }

            @Override
            public void onMonthChange() {}

            @Override
            public void onWeekChange(int position) {}

            @Override
            public boolean checkSearch() {
                return false;
            }

            @Override
            public void onErrorDaySelect() {}
        });

        // Build the bottom sheet
        bottomSheet = view.findViewById(R.id.bottomSheet);
        shadowSheet = view.findViewById(R.id.shadowSheet);
        shadowSheet.setOnClickListener(v -> shadow());
        editComment = view.findViewById(R.id.EditComment);
        saveComment = view.findViewById(R.id.saveComment);
        // The lambda reads the field isPulse when the click happens, so it uses whatever the last
        // openComment call set.
        saveComment.setOnClickListener(v -> saveComment(isPulse));
        deleteComment = view.findViewById(R.id.deleteComment);
        deleteComment.setOnClickListener(v -> deleteComment(isPulse));
        view.findViewById(R.id.cancelComment).setOnClickListener(v -> cancelComment());
        buildBottomSheet();

        // Present the calendar events and present today
        presenter = new CalendarPresenterImpl(this);
        presenter.onPrevEvent();
        presenter.findDay(getCalendar());

        // Set the calendar expansion
        if (expandCalendar.getTag() == null) expandCalendar.setTag(true);
        expandCalendar.setOnClickListener(v -> {
            if (!(boolean) expandCalendar.getTag()) {
                calendarView.expand(200);
                expandCalendar.setTag(true);

            } else {
                calendarView.collapse(200);
                expandCalendar.setTag(false);
            }
        });
    }

    @Override
    public void onPrevEvent(List<Event> eventList) {
        calendarAdapter.addAllEvent(eventList);
        // The events are added on the calling thread, but the adapter is set on the UI thread, so
        // this callback can arrive from a background thread.
        mainActivity.runOnUiThread(() -> calendarView.setAdapter(calendarAdapter));
    }

    public Calendar getCalendar() {
        // If no day is selected, or the selected day throws a NullPointerException, the result is
        // the current date and time. When a day is selected, only the year, month and day change,
        // and the current time of day is kept.
        Calendar calendar = Calendar.getInstance();
        try {
            if (calendarView.getSelectedDay() != null)
                calendar.set(calendarView.getSelectedDay().getYear(), calendarView.getSelectedDay().getMonth(), calendarView.getSelectedDay().getDay());
        } catch (NullPointerException npe) {
            Log.e(TAG, "NO DATE PRESELECTED.");
        }
        return calendar;
    }



    @Override
    public void onEditUser() { presenter.findDay(getCalendar()); }

    @Override
    public void onDelete(String uuid) { adapter.remove(uuid); }

    @Override
    public void onData(List<Object> data) {
        // Each data delivery replaces the adapter, so onDelete later removes rows from the newest
        // list.
        adapter = new CalendarAdapter(mainActivity, this, data);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void showProgress(int textId) {
        progressDialog = Utils.showProgressDialog(getActivity(), textId);
        // The list stays hidden until hideProgress makes it visible again.
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        // The null check lets hideProgress be called twice, or before showProgress, without error.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void buildBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsing the sheet by any means, whether a tap on the shadow, cancel, save or
                // delete, hides the shadow and the keyboard.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    shadowSheet.setVisibility(View.GONE);
                    Utils.hideSoftKeyboard(mainActivity);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // The shadow appears only once the sheet is at least 80% open. It is hidden again
                // only when the sheet reaches the collapsed state.
                if (slideOffset >= 0.8f) shadowSheet.setVisibility(View.VISIBLE);
            }
        });
        editComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The check uses the untrimmed text, so whitespace alone enables save, even though
                // saveComment sends the trimmed text.
                if (!editComment.getText().toString().isEmpty()) saveComment.setEnabled(true);
                else saveComment.setEnabled(false);
            }
        });
    }

    private void shadow() { bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED); }

    /**
     * The tag holds the uuid of the record being edited. A null comment means there is nothing to
     * delete, so the delete button is hidden.
     */
    public void openComment(boolean isPulse, String tag, String comment) {
        this.isPulse = isPulse;
        editComment.setText(comment);
        editComment.setTag(tag);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (comment == null) deleteComment.setVisibility(View.GONE);
        else deleteComment.setVisibility(View.VISIBLE);
    }

    private void cancelComment() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editComment.setText(null);
        editComment.setTag(null);
    }

    private void deleteComment(boolean isPulse) {
        if (editComment.getTag() != null) {
            // A null comment is how the presenter is told to clear the record's comment.
            if (isPulse) presenter.onEditPulse((String) editComment.getTag(), null);
            else presenter.onEditRespiration((String) editComment.getTag(), null);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        editComment.setText(null);
        editComment.setTag(null);
        // The day is reloaded even when the tag was null and nothing was sent to the presenter.
        presenter.findDay(getCalendar());
    }

    private void saveComment(boolean isPulse) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (editComment.getTag() != null) {
            // The trimmed text is saved. Example: "  ok " is stored as "ok".
            if (isPulse) presenter.onEditPulse((String) editComment.getTag(), editComment.getText().toString().trim());
            else presenter.onEditRespiration((String) editComment.getTag(), editComment.getText().toString().trim());
        }
        editComment.setText(null);
        editComment.setTag(null);
        presenter.findDay(getCalendar());
    }
}
