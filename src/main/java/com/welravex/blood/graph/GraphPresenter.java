/*
 * Contract the graph screen uses to load measurements and relay messages.
 */
package com.welravex.blood.graph;

import java.util.Calendar;

public interface GraphPresenter {
    void onMessage(int stringResource);
    void onData(Calendar calendar, String uuid);
    void onDestroy();
}
