/*
 * Stand-in for FlexibleCalendar (com.azurechen.fcalendar.widget, not served by the registries
 * here): a small month calendar built in code. A header ("<", month and year, ">"), a row of
 * weekday names and up to six weeks of day cells (TextViews; cells outside the month are blank).
 * Days that carry an event of the adapter have a pink background and bold text; the selected day
 * a blue background. It starts expanded (every week shown); collapse shows only the week of the
 * selected day, expand all weeks again (at once: the duration is not animated).
 *
 * Listener calls: a day cell click calls onItemClick(cell), then checkSearch(): when it answers
 * true and the day has no event, onErrorDaySelect(); otherwise the day becomes the selected one
 * and onDaySelect(). "<" / ">" move by a month when expanded (onMonthChange()), by a week when
 * collapsed (onWeekChange(week row in the month), plus onMonthChange() when the week is in
 * another month). setAdapter shows the adapter's month with its events, selects the adapter's day
 * if none is selected yet, and calls onDataUpdate().
 *
 * Before setAdapter it shows the current month with no events, getSelectedDay() is null until a
 * day is clicked, and expand/collapse work. No real calendar library here.
 */
package com.azurechen.fcalendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.data.Event;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FlexibleCalendar extends LinearLayout {

    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);

        boolean checkSearch();

        void onErrorDaySelect();
    }

    private static final int EVENT_COLOR = Color.rgb(255, 205, 210);
    private static final int SELECTED_COLOR = Color.rgb(144, 202, 249);

    private final TextView title;
    private final TextView[][] cells = new TextView[6][7];
    private final LinearLayout[] weeks = new LinearLayout[6];
    private final int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

    private CalendarAdapter adapter;
    private CalendarListener listener;
    private Day selectedDay;
    private boolean expanded = true;
    private int year;
    private int month;
    // Week row of the month shown when collapsed.
    private int weekRow;

    public FlexibleCalendar(Context context) {
        this(context, null);
    }

    public FlexibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        TextView prev = new TextView(context);
        prev.setText("<");
        prev.setPadding(padding * 2, padding, padding * 2, padding);
        prev.setOnClickListener(v -> move(-1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, padding, 0, padding);
        TextView next = new TextView(context);
        next.setText(">");
        next.setPadding(padding * 2, padding, padding * 2, padding);
        next.setOnClickListener(v -> move(1));
        header.addView(prev);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int c = 0; c < 7; c++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[(firstDayOfWeek - 1 + c) % 7 + 1]);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekdays);

        for (int r = 0; r < 6; r++) {
            weeks[r] = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, padding, 0, padding);
                cell.setOnClickListener(this::onCellClick);
                cells[r][c] = cell;
                weeks[r].addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(weeks[r]);
        }

        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        weekRow = rowOf(today.get(Calendar.DAY_OF_MONTH));
        render();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
        if (selectedDay == null) {
            Calendar calendar = adapter.getCalendar();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            selectedDay = new Day(year, month, calendar.get(Calendar.DAY_OF_MONTH));
            weekRow = rowOf(selectedDay.getDay());
        }
        render();
        if (listener != null) listener.onDataUpdate();
    }

    public Day getSelectedDay() {
        return selectedDay;
    }

    public void expand(int duration) {
        expanded = true;
        render();
    }

    public void collapse(int duration) {
        expanded = false;
        if (selectedDay != null && selectedDay.getYear() == year && selectedDay.getMonth() == month) {
            weekRow = rowOf(selectedDay.getDay());
        }
        render();
    }

    private void onCellClick(View cell) {
        Day day = (Day) cell.getTag();
        if (day == null) return;
        if (listener != null) listener.onItemClick(cell);
        if (listener != null && listener.checkSearch() && !hasEvent(day.getYear(), day.getMonth(), day.getDay())) {
            listener.onErrorDaySelect();
            return;
        }
        selectedDay = day;
        weekRow = rowOf(day.getDay());
        render();
        if (listener != null) listener.onDaySelect();
    }

    // Month steps when expanded, week steps when collapsed.
    private void move(int step) {
        boolean monthChange = expanded;
        if (!expanded) weekRow += step;
        if (expanded || weekRow < 0 || weekRow >= rowCount()) {
            Calendar calendar = firstOfMonth();
            calendar.add(Calendar.MONTH, step);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            weekRow = step > 0 ? 0 : rowCount() - 1;
            monthChange = true;
        }
        render();
        if (listener == null) return;
        if (!expanded) listener.onWeekChange(weekRow);
        if (monthChange) listener.onMonthChange();
    }

    private void render() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(firstOfMonth().getTime()));
        int offset = offset();
        int days = firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH);
        int rows = rowCount();
        for (int r = 0; r < 6; r++) {
            weeks[r].setVisibility(r < rows && (expanded || r == weekRow) ? VISIBLE : GONE);
            for (int c = 0; c < 7; c++) {
                TextView cell = cells[r][c];
                int day = r * 7 + c - offset + 1;
                if (day < 1 || day > days) {
                    cell.setText("");
                    cell.setTag(null);
                    cell.setBackgroundColor(Color.TRANSPARENT);
                    cell.setTypeface(null, Typeface.NORMAL);
                    continue;
                }
                boolean event = hasEvent(year, month, day);
                boolean selected = selectedDay != null && selectedDay.getYear() == year
                        && selectedDay.getMonth() == month && selectedDay.getDay() == day;
                cell.setText(String.valueOf(day));
                cell.setTag(new Day(year, month, day));
                cell.setBackgroundColor(selected ? SELECTED_COLOR : event ? EVENT_COLOR : Color.TRANSPARENT);
                cell.setTypeface(null, event ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    private boolean hasEvent(int year, int month, int day) {
        if (adapter == null) return false;
        for (Event e : adapter.getEventList()) {
            if (e.getYear() == year && e.getMonth() == month && e.getDay() == day) return true;
        }
        return false;
    }

    private Calendar firstOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar;
    }

    // Blank cells before the 1st in its week row.
    private int offset() {
        return (firstOfMonth().get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
    }

    private int rowOf(int day) {
        return (offset() + day - 1) / 7;
    }

    private int rowCount() {
        return (offset() + firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
    }
}
