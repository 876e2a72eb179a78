/*
 * Loads every stored Alarm from ObjectBox and passes the list to an AlarmView, both on request and
 * whenever a Refresh event arrives on the default EventBus, until onDestroy() unregisters it and
 * drops the view.
 */
package com.welravex.blood.alarm;

import com.welravex.blood.bus.Refresh;
import com.welravex.blood.db.ObjectBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AlarmPresenterImpl implements AlarmPresenter {

    private AlarmView alarmView;

    public AlarmPresenterImpl(AlarmView alarmView) {
        this.alarmView = alarmView;
        // The guard keeps a second registration from being attempted.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onRefreshEvent(Refresh event) {
        onData();
    }

    @Override
    public void onData() {
        if (alarmView != null) {
            alarmView.onData(ObjectBox.boxStore.boxFor(Alarm.class).query().build().find());
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        alarmView = null;
    }
}
