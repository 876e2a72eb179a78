/*
 * Presenter for the Chrono screen that stores records in the ObjectBox box for Chrono, uploads new
 * ones, and turns stored records into a date-grouped list for the view. It registers on the
 * EventBus in its constructor so Delete, Refresh and EditUser events reach the view. Calls into
 * the view are skipped once onDestroy has cleared it.
 */
package com.welravex.blood.chrono;

import com.welravex.blood.bus.Delete;
import com.welravex.blood.bus.EditUser;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.FirebaseManager;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.InternetTask;
import com.welravex.blood.helpers.Utils;
import com.welravex.blood.home.DateGroupHome;

import java.util.ArrayList;
import java.util.List;

import io.objectbox.Box;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChronoPresenterImpl implements ChronoPresenter {

    private ChronoView chronoView;

    ChronoPresenterImpl(ChronoView chronoView) {
        this.chronoView = chronoView;
        // The check avoids registering the same instance twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onDeleteEvent(Delete event) {
        if (chronoView != null) {
            chronoView.onDelete(event.getUuid());
        }
    }

    @Subscribe
    public void onRefreshEvent(Refresh event) {
        onData();
    }

    @Subscribe
    public void onEditUserEvent(EditUser event) {
        onData();
    }

    @Override
    public void onSave(Chrono chrono) {
        // The record is stored locally first; the upload runs only after InternetTask reports
        // success and the auth preference is true, so offline saves remain local.
        Box<Chrono> box = ObjectBox.boxStore.boxFor(Chrono.class);
        box.put(chrono);
        InternetTask.newInstance(success -> {
            if (success) {
                if (Utils.getPreferencesBoolean("auth")) {
                    FirebaseManager.shared.addPulse(chrono);
                }
            }
        }).execute();
    }

    @Override
    public void onEdit(String uuid, String comment) {
        Box<Chrono> box = ObjectBox.boxStore.boxFor(Chrono.class);
        // Finds the record by its uid; an unknown uid changes nothing, and a null comment clears
        // the field.
        Chrono chrono = box.query()
                .equal(Chrono_.uid, uuid)
                .build()
                .findFirst();
        if (chrono != null) {
            chrono.setComment(comment);
            // Stored and sent as a save is, so the edit reaches the account too.
            chrono.setSync(false);
            onSave(chrono);
        }
    }

    @Override
    public void onData() {
        if (chronoView != null) {
            Box<Chrono> box = ObjectBox.boxStore.boxFor(Chrono.class);
            // Loads at most 200 records, newest first (offset 0, limit 200).
            List<Chrono> chronos = box.query()
                    .orderDesc(Chrono_.date)
                    .build()
                    .find(0L, 200L);

            String currentDate = null;
            String date;
            List<Object> list = new ArrayList<>();
            for (Chrono chrono : chronos) {
                // Records are grouped by the first 10 characters of their short date text, which
                // must therefore be at least 10 characters long. Since the order is by date,
                // same-day records are adjacent; for dates A, A and B, the list becomes [header A,
                // r1, r2, header B, r3]. An empty box gives an empty list.
                if (currentDate == null) {
                    currentDate = Utils.getShortDateText(chrono.date).substring(0, 10);
                }
                if (list.isEmpty()) {
                    list.add(new DateGroupHome(currentDate));
                    list.add(chrono);
                } else {
                    date = Utils.getShortDateText(chrono.date).substring(0, 10);
                    if (currentDate.equals(date)) {
                        list.add(chrono);
                    } else {
                        currentDate = date;
                        list.add(new DateGroupHome(currentDate));
                        list.add(chrono);
                    }
                }
            }
            chronoView.onData(list);
        }
    }

    @Override
    public void onMessage(int id) {
        if (chronoView != null) {
            chronoView.onMessage(id);
        }
    }

    @Override
    public void onDestroy() {
        // After this, onData and onMessage do nothing, but onSave and onEdit still write to the
        // box.
        EventBus.getDefault().unregister(this);
        chronoView = null;
    }
}
