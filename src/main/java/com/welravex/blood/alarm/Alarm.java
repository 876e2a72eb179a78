/*
 * Holds one reminder alarm: message, time of day, whether it repeats and its interval in hours,
 * and a comment. ObjectBox persists it; alarms are local only and never go to the map form.
 */
package com.welravex.blood.alarm;

import android.support.annotation.Keep;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
@Keep
public class Alarm {
    /**
     * Assignable: an alarm copied from the old database keeps its id there, while a new alarm
     * with id 0 gets one from ObjectBox. The id also identifies the alarm's scheduled intent.
     */
    @Id(assignable = true)
    public long id = 0;

    public String message;
    public int hour;
    public int minute;

    /**
     * 1 while the alarm is active and rescheduled, 0 when it is off.
     */
    public int repeat;

    /**
     * Hours between two rings.
     */
    public int interval;
    public String comment;

    public Alarm() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
