/*
 * Callbacks the calendar presenter drives: progress, a day's mixed records, marked days, reload
 * and deletion.
 */
package com.welravex.blood.calendar;

import com.azurechen.fcalendar.data.Event;

import java.util.List;

public interface CalendarView {

    void showProgress(int resString);
    void hideProgress();

    void onData(List<Object> items);

    void onPrevEvent(List<Event> events);

    void onEditUser();

    void onDelete(String uuid);
}
