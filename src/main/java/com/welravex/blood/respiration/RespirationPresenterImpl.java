/*
 * Presenter for the respiration screen. It reads and writes Respiration records in the local
 * ObjectBox store and, when an internet check succeeds and the "auth" preference is set, also
 * sends saved records to Firebase. It turns the newest records into a day-grouped list for the
 * view. It registers itself on the default EventBus when built and forwards EditUser, Refresh and
 * Delete events. After onDestroy unregisters it and clears the view, the methods that reach the
 * view do nothing.
 */
package com.welravex.blood.respiration;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RespirationPresenterImpl implements RespirationPresenter {

    /**
     * Null after onDestroy; every call that reaches the view checks it first.
     */
    private RespirationView respirationView;

    RespirationPresenterImpl(RespirationView respirationView) {
        this.respirationView = respirationView;

        // Guards against registering the same presenter twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

    }

    @Override
    public void onData() {
        if (respirationView != null) {

            // Newest first, at most 200 records (offset 0, limit 200); sorting by date keeps
            // records of the same day next to each other.
            List<Respiration> respirationList = ObjectBox.boxStore.boxFor(Respiration.class).query()
                    .orderDesc(Respiration_.date)
                    .build()
                    .find(0, 200);


            // Key of the current day group: the first 10 characters of the short date text.
            String date = null;
            List<Object> objectList = new ArrayList<>();
            for (Respiration respiration : respirationList) {
                if (date == null) {
                    date = Utils.getShortDateText(respiration.date).substring(0, 10);
                }

                // A header is added before the first record and whenever the key changes, so
                // records keyed A, A, B become [header A, r1, r2, header B, r3]; no records gives
                // an empty list.
                if (objectList.isEmpty()) {

                    objectList.add(new DateGroupHome(date));
                    objectList.add(respiration);

                } else {

                    String newDate = Utils.getShortDateText(respiration.date).substring(0, 10);

                    if(date.equals(newDate)) {
                        objectList.add(respiration);
                    }
                    else {
                        objectList.add(new DateGroupHome(newDate));
                        objectList.add(respiration);
                        date = newDate;
                    }

                }

            }

            respirationView.onData(objectList);
        }
    }

    @Override
    public void onSave(Respiration respiration) {

        // put inserts a new record or replaces the one with the same id; the local write happens
        // before any network check.
        ObjectBox.boxStore.boxFor(Respiration.class).put(respiration);

        InternetTask.newInstance(success -> {
            // The record is sent only if the connection check reports success and the "auth"
            // preference is true; otherwise it stays local.
            if (success && Utils.getPreferencesBoolean("auth")) {
                FirebaseManager.shared.addRespiration(respiration);
            }
        }).execute();

    }

    @Override
    public void onEdit(String respirationUID, String comment) {

        // findFirst returns null when no record has that uid, and then nothing is changed.
        Respiration respiration = ObjectBox.boxStore.boxFor(Respiration.class).query()
                .equal(Respiration_.uid, respirationUID)
                .build()
                .findFirst();

        if(respiration != null) {
            respiration.setComment(comment);
            // Stored and sent as a save is, so the edit reaches the account too.
            respiration.setSync(false);
            onSave(respiration);
        }

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        respirationView = null;
    }

    @Override
    public void onMessage(int msg) {
        if (respirationView != null) respirationView.onMessage(msg);
    }

    /*
    //Eventbus Section
     */


    @Subscribe
    public void onEditUserEvent(EditUser editUser) {
        // A user edit reloads the list directly instead of going through the view's load.
        onData();
    }

    @Subscribe
    public void onRefreshEvent(Refresh refresh) {
        if(respirationView != null) respirationView.load();
    }

    @Subscribe
    public void onDeleteEvent(Delete delete) {
        // Passes only the uuid so the view can drop that one item.
        if(respirationView != null) respirationView.onDelete(delete.getUuid());
    }
}
