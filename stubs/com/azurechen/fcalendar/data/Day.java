/*
 * Stand-in for FlexibleCalendar's Day (com.azurechen.fcalendar, not served by the registries
 * here): a day of the stand-in calendar, year, zero-based month (as Calendar.MONTH) and day of
 * month. No real calendar library here.
 */
package com.azurechen.fcalendar.data;

public class Day {

    private final int year;
    private final int month;
    private final int day;

    public Day(int year, int month, int day) {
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
