/*
 * Callbacks the presenter uses to update the Chrono screen.
 */
package com.welravex.blood.chrono;

import java.util.List;

public interface ChronoView {

    void onData(List<Object> list);

    void onDelete(String uid);

    void onMessage(int id);
}
