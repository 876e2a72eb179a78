/*
 * Contract for loading one user's records since a date and relaying messages.
 */
package com.welravex.blood.weight;

import java.util.Calendar;

public interface WeightPresenter {

    void onData(Calendar minDate, String userUID);
    void onMessage(int resourceID);
    void onDestroy();
}
