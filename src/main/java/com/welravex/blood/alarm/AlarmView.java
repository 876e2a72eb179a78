/*
 * Callback that hands a list of Alarm entities to whatever displays them.
 */
package com.welravex.blood.alarm;

import java.util.List;

public interface AlarmView {

    void onData(List<Alarm> data);
}
