/*
 * Contract the home view calls to load its rows and release the presenter.
 */
package com.welravex.blood.home;

public interface HomePresenter {
    void onDestroy();

    void onData();
}
