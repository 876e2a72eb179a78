/*
 * Actions the respiration screen asks of its presenter: messages, list loading, saving, comment
 * edits and teardown.
 */
package com.welravex.blood.respiration;

import android.support.annotation.StringRes;

public interface RespirationPresenter {

    void onMessage(@StringRes int msg);

    void onData();
    void onDestroy();

    void onSave(Respiration respiration);
    void onEdit(String respirationUID, String comment);

}
