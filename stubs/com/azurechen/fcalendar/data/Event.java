/*
 * Stand-in for FlexibleCalendar's Event (com.azurechen.fcalendar, not served by the registries
 * here): a day that carries a record, year, zero-based month (as Calendar.MONTH) and day of month.
 * The stand-in FlexibleCalendar marks these days. No real calendar library here.
 */
package com.azurechen.fcalendar.data;

public class Event {

    private final int year;
    private final int month;
    private final int day;

    public Event(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
