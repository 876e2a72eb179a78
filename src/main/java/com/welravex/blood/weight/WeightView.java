/*
 * Callbacks a screen implements to receive loaded Blood records, progress text and message
 * resources.
 */
package com.welravex.blood.weight;

import com.welravex.blood.home.Blood;

import java.util.ArrayList;

public interface WeightView {

    void onData(ArrayList<Blood> bloodArrayList);
    void showProgress(int resourceID);
    void hideProgress();
    void onMessage(int resourceID);
}
