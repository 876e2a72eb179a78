/*
 * Operations the Chrono screen asks of its presenter.
 */
package com.welravex.blood.chrono;

public interface ChronoPresenter {

    void onSave(Chrono chrono);

    void onEdit(String uuid, String comment);

    void onData();

    void onMessage(int id);

    void onDestroy();
}
