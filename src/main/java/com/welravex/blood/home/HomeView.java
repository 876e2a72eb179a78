/*
 * Callbacks the presenter uses to hand the view its rows or a deleted uuid.
 */
package com.welravex.blood.home;

import java.util.List;

public interface HomeView {
    void onDelete(String uuid);

    void onData(List<Object> dataList);
}
