/*
 * Operations the calendar screen asks of its presenter: load event days and a chosen day's
 * records, set or clear pulse and respiration comments by uuid, and tear down.
 */
package com.welravex.blood.calendar;

import java.util.Calendar;

public interface CalendarPresenter {

    void onDestroy();
    void onEditPulse(String uuid, String comment);
    void onEditRespiration(String uuid, String comment);

    void onPrevEvent();
    void findDay(Calendar calendar);

}
