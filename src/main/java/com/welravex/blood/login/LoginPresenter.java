/*
 * Actions the login screen requests: progress and messages, detaching, and creating auth helpers.
 */
package com.welravex.blood.login;

public interface LoginPresenter {

    void showProgress(int message);

    void updateProgress(int message);

    void hideProgress();

    void showMessage(int message);

    void onDestroy();

    void startCallbackManager();

    void startFirebaseAuth();

}
