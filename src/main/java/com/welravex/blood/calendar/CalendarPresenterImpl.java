/*
 * Feeds the calendar screen with stored readings. findDay loads one day's Blood, Chrono and
 * Respiration records from ObjectBox and hands them to the view as one date-sorted list.
 * onPrevEvent marks each day of the past twelve months that has a record. The two edit methods
 * save a new comment locally, then send it to FirebaseManager when online and signed in. The view
 * reference is the only shared state: it is set in the constructor and cleared by onDestroy, after
 * which the bus handlers and task callbacks skip the view.
 */
package com.welravex.blood.calendar;

import com.azurechen.fcalendar.data.Event;
import com.welravex.blood.R;
import com.welravex.blood.bus.Delete;
import com.welravex.blood.bus.EditUser;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.chrono.Chrono_;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Tasking;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.Blood;
import com.welravex.blood.home.Blood_;
import com.welravex.blood.respiration.Respiration;
import com.welravex.blood.respiration.Respiration_;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter for the calendar screen. It listens on the default EventBus for user edits, reading
 * edits (Refresh) and deletions, and it reads Blood, Chrono and Respiration records from ObjectBox.
 */
public class CalendarPresenterImpl implements CalendarPresenter {

    /**
     * Receives every result; it is null after onDestroy, so each use is guarded by a null check.
     */
    private CalendarView calendarView;

    CalendarPresenterImpl(CalendarView calendarView) {
        this.calendarView = calendarView;
        // EventBus throws when the same subscriber registers twice, so the check keeps a second
        // registration from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops bus deliveries, and clearing the view makes a load task that is
        // still running drop its result instead of touching a finished screen.
        EventBus.getDefault().unregister(this);
        this.calendarView = null;
    }

    /**
     * Any EditUser post triggers the same view reload that onRefreshEvent uses.
     */
    @Subscribe
    public void onEditUserEvent(EditUser event) {
        if (calendarView != null) {
            calendarView.onEditUser();
        }
    }

    // Posted after a reading is edited (e.g. from a row of this list): reload the day as for EditUser.
    @Subscribe
    public void onRefreshEvent(Refresh event) {
        if (calendarView != null) {
            calendarView.onEditUser();
        }
    }

    /**
     * Receives the uid that an adapter's deleteItem posts after removing the record from
     * ObjectBox, so the view can drop that row.
     */
    @Subscribe
    public void onDeleteEvent(Delete event) {
        if (calendarView != null) {
            calendarView.onDelete(event.getUuid());
        }
    }

    /**
     * Only the date of day matters, not its time: a Calendar at 15:30 gives the same window as one
     * at 00:00. The window uses the default time zone.
     */
    @Override
    public void findDay(Calendar day) {

        if (calendarView != null) {
            // The set calls work on fresh Calendars copied from day, so the caller's Calendar
            // keeps its time.
            Calendar start = Calendar.getInstance();
            start.setTime(day.getTime());

            // Start is the day's first millisecond, 00:00:00.000.
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = Calendar.getInstance();
            end.setTime(day.getTime());

            // End is the day's last millisecond, 23:59:59.999.
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);

            // ObjectBox between includes both bounds, so a reading at 23:59:59.999 still counts;
            // the descending order here is replaced by the sort below.
            List<Blood> bloods = ObjectBox.boxStore.boxFor(Blood.class).query()
                    .between(Blood_.date, start.getTimeInMillis(), end.getTimeInMillis())
                    .orderDesc(Blood_.date)
                    .build()
                    .find();

            List<Chrono> chronos = ObjectBox.boxStore.boxFor(Chrono.class).query()
                    .between(Chrono_.date, start.getTimeInMillis(), end.getTimeInMillis())
                    .orderDesc(Chrono_.date)
                    .build()
                    .find();

            List<Respiration> respirations = ObjectBox.boxStore.boxFor(Respiration.class).query()
                    .between(Respiration_.date, start.getTimeInMillis(), end.getTimeInMillis())
                    .orderDesc(Respiration_.date)
                    .build()
                    .find();


            // The three record types go into one untyped list because the view shows them together
            // in a single list.
            List<Object> items = new ArrayList<>();
            items.addAll(bloods);
            items.addAll(chronos);
            items.addAll(respirations);

            // All nine branches compare the two date fields, so the list ends up ascending by time
            // whatever the type. For example, a Chrono at 08:00 sorts before a Blood at 09:00.
            // Collections.sort is stable, so the query order only survives among equal dates.
            Collections.sort(items, (o1, o2) -> {

                if (o1 instanceof Blood) {

                    if (o2 instanceof Blood) {
                        return Long.compare(((Blood) o1).date, ((Blood) o2).date);
                    } else if (o2 instanceof Chrono) {
                        return Long.compare(((Blood) o1).date, ((Chrono) o2).date);
                    } else {
                        return Long.compare(((Blood) o1).date, ((Respiration) o2).date);
                    }
                } else if (o1 instanceof Chrono) {

                    if (o2 instanceof Blood) {
                        return Long.compare(((Chrono) o1).date, ((Blood) o2).date);
                    } else if (o2 instanceof Chrono) {
                        return Long.compare(((Chrono) o1).date, ((Chrono) o2).date);
                    } else {
                        return Long.compare(((Chrono) o1).date, ((Respiration) o2).date);
                    }
                } else {

                    // Anything that is neither Blood nor Chrono is cast to Respiration, which
                    // holds because items is filled only from the three queries.
                    if (o2 instanceof Blood) {
                        return Long.compare(((Respiration) o1).date, ((Blood) o2).date);
                    } else if (o2 instanceof Chrono) {
                        return Long.compare(((Respiration) o1).date, ((Chrono) o2).date);
                    } else {
                        return Long.compare(((Respiration) o1).date, ((Respiration) o2).date);
                    }
                }

            });

            // An empty list is passed when the day has no readings.
            calendarView.onData(items);
        }
    }

    /**
     * Tasking calls onPreExecute, then doInBackground, then onPostExecute, so the progress
     * indicator is shown before the queries and hidden after the results arrive.
     */
    @Override
    public void onPrevEvent() {
        Tasking.newInstance(new Tasking.AsyncTaskResult() {

                    // Written in doInBackground and read in onPostExecute, so it holds data only
                    // once the background step has finished.
                    List<Event> events;

                    @Override
                    public void onPreExecute() {
                        if (calendarView != null) {
                            calendarView.showProgress(R.string.message_loading_calendar);
                        }
                    }

                    @Override
                    public void doInBackground() {
                        Calendar start = Calendar.getInstance();
                        // The window runs from midnight on the same date twelve months back to the
                        // last millisecond of today; a record from twelve months and one day ago
                        // is not marked.
                        start.add(Calendar.MONTH, -12);
                        start.set(Calendar.HOUR_OF_DAY, 0);
                        start.set(Calendar.MINUTE, 0);
                        start.set(Calendar.SECOND, 0);
                        start.set(Calendar.MILLISECOND, 0);

                        Calendar end = Calendar.getInstance();
                        end.set(Calendar.HOUR_OF_DAY, 23);
                        end.set(Calendar.MINUTE, 59);
                        end.set(Calendar.SECOND, 59);
                        end.set(Calendar.MILLISECOND, 999);

                        // No ordering is requested, because the calendar only needs which days
                        // have records.
                        List<Blood> bloods = ObjectBox.boxStore.boxFor(Blood.class).query()
                                .between(Blood_.date, start.getTimeInMillis(), end.getTimeInMillis())
                                .build()
                                .find();

                        events = new ArrayList<>();
                        for (Blood item : bloods) {

                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(item.getDate());

                            // One Event is added per record, so a day with three readings gets
                            // three Events; Calendar.MONTH is zero-based and is passed on
                            // unchanged.
                            events.add(new Event(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE)));
                        }

                        List<Chrono> chronos = ObjectBox.boxStore.boxFor(Chrono.class).query()
                                .between(Chrono_.date, start.getTimeInMillis(), end.getTimeInMillis())
                                .build()
                                .find();

                        for (Chrono item : chronos) {

                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(item.getDate());

                            events.add(new Event(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE)));
                        }


                        List<Respiration> respirations = ObjectBox.boxStore.boxFor(Respiration.class).query()
                                .between(Respiration_.date, start.getTimeInMillis(), end.getTimeInMillis())
                                .build()
                                .find();

                        for (Respiration item : respirations) {

                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(item.getDate());

                            events.add(new Event(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE)));
                        }
                    }

                    // Both the events and the hiding of progress are skipped if the view was
                    // destroyed during the load.
                    @Override
                    public void onPostExecute() {
                        if (calendarView != null) {
                            calendarView.onPrevEvent(events);
                            calendarView.hideProgress();
                        }
                    }
                })
                .execute();
    }

    /**
     * An unknown uid makes findFirst return null, and then nothing is saved or sent.
     */
    @Override
    public void onEditPulse(String uid, String comment) {

        Chrono chrono = ObjectBox.boxStore.boxFor(Chrono.class)
                .query()
                .equal(Chrono_.uid, uid)
                .build()
                .findFirst();

        if (chrono != null) {
            chrono.setComment(comment);
            // Unsynced until the account has the edit; sent now when online and signed in.
            chrono.setSync(false);
            // Saved locally before the connectivity check, so the comment is kept even when
            // offline or signed out; sync then stays false.
            ObjectBox.boxStore.boxFor(Chrono.class).put(chrono);
            InternetTask.newInstance(online -> {
                // The "auth" preference gates the upload, which sends the same Chrono instance
                // that was just put.
                if (online && Utils.getPreferencesBoolean("auth")) FirebaseManager.shared.addPulse(chrono);
            }).execute();
        }
    }

    /**
     * Same flow as onEditPulse for Respiration records, uploaded through addRespiration.
     */
    @Override
    public void onEditRespiration(String uid, String comment) {

        Respiration respiration = ObjectBox.boxStore.boxFor(Respiration.class)
                .query()
                .equal(Respiration_.uid, uid)
                .build()
                .findFirst();

        if (respiration != null) {
            respiration.setComment(comment);
            respiration.setSync(false);
            ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);
            InternetTask.newInstance(online -> {
                if (online && Utils.getPreferencesBoolean("auth")) FirebaseManager.shared.addRespiration(respiration);
            }).execute();
        }
    }
}
