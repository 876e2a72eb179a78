/*
 * Two presenter calls: load data into the view, then release it.
 */
package com.welravex.blood.alarm;

public interface AlarmPresenter {
    void onData();
    void onDestroy();
}
