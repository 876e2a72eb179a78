/*
 * Loads blood readings for the home view and keeps it current through the event bus. Edit-user and
 * refresh events rebuild the whole list, delete events are passed on by uuid, and onDestroy
 * unregisters and drops the view so later events are ignored.
 */
package com.welravex.blood.home;

import com.welravex.blood.bus.Delete;
import com.welravex.blood.bus.EditUser;
import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.ObjectBox;
import com.welravex.blood.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomePresenterImpl implements HomePresenter {
    private HomeView homeView;

    public HomePresenterImpl(HomeView homeView) {
        this.homeView = homeView;
        // Guards against a second register, which EventBus rejects for a subscriber already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onEditUserEvent(EditUser editUserEvent) {
        onData();
    }

    @Subscribe
    public void onRefreshEvent(Refresh refresh) {
        onData();
    }

    @Subscribe
    public void onDeleteEvent(Delete delete) {
        if (homeView != null) {
            homeView.onDelete(delete.getUuid());
        }
    }

    @Override
    public void onData() {
        if (homeView != null) {
            // Newest first, at most 300 readings from offset 0.
            List<Blood> bloodList = ObjectBox.boxStore.boxFor(Blood.class).query().orderDesc(Blood_.date).build().find(0, 300);
            String day = null;
            List<Object> dataList = new ArrayList<>();
            for (Blood blood : bloodList) {
                if (day == null) {
                    // The first ten characters of the short date text serve as the day key that
                    // decides grouping.
                    day = Utils.getShortDateText(blood.date).substring(0, 10);
                }
                // Emits a header whenever the day changes: readings on days A, A, B give header A,
                // reading, reading, header B, reading; no readings give an empty list.
                if (dataList.isEmpty()) {
                    dataList.add(new DateGroupHome(day));
                    dataList.add(blood);
                } else {
                    String readingDay = Utils.getShortDateText(blood.date).substring(0, 10);
                    if (day.equals(readingDay)) {
                        dataList.add(blood);
                    } else {
                        day = readingDay;
                        dataList.add(new DateGroupHome(day));
                        dataList.add(blood);
                    }
                }
            }
            homeView.onData(dataList);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        homeView = null;
    }
}
