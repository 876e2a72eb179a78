/*
 * The presenter drives this screen's progress indicator, shows string-resource messages through
 * it, and hands it the blood, chrono and respiration lists.
 */
package com.welravex.blood.graph;

import com.welravex.blood.chrono.Chrono;
import com.welravex.blood.home.Blood;
import com.welravex.blood.respiration.Respiration;

import java.util.ArrayList;

public interface GraphView {
    void showProgress(int message);
    void hideProgress();
    void onMessage(int stringResource);
    void onData(ArrayList<Blood> bloods, ArrayList<Chrono> chronos, ArrayList<Respiration> respirations);
}
