/*
 * Callbacks the presenter uses to show messages, deliver the grouped list, reload, and remove a
 * deleted item.
 */
package com.welravex.blood.respiration;

import android.support.annotation.StringRes;

import java.util.List;

public interface RespirationView {

    void onMessage(@StringRes int msg);

    void onData(List<Object> objectList);
    void load();

    void onDelete(String uuid);
}
