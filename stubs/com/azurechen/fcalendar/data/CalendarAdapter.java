/*
 * Stand-in for FlexibleCalendar's CalendarAdapter (com.azurechen.fcalendar, not served by the
 * registries here): the day the stand-in FlexibleCalendar opens on (its month shown, that day
 * selected) and the events whose days it marks. No real calendar library here.
 */
package com.azurechen.fcalendar.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarAdapter {

    private final Calendar calendar;
    private final List<Event> eventList = new ArrayList<>();

    public CalendarAdapter(Context context, Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void addAllEvent(List<Event> events) {
        eventList.addAll(events);
    }

    public List<Event> getEventList() {
        return eventList;
    }
}
