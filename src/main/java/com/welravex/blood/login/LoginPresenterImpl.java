/*
 * Forwards progress and message requests to the login view, and creates the FirebaseAuth and
 * Facebook CallbackManager instances, handing each to the view through its instance methods. Every
 * call checks the view first, so after onDestroy clears it, every method does nothing.
 */
package com.welravex.blood.login;

import com.facebook.CallbackManager;
import com.google.firebase.auth.FirebaseAuth;

public class LoginPresenterImpl implements LoginPresenter {

    /**
     * Null after onDestroy; every method checks it before use.
     */
    private LoginView loginView;

    LoginPresenterImpl(LoginView loginView) {
        this.loginView = loginView;
    }

    @Override
    public void showProgress(int message) {
        if (loginView != null) {
            loginView.showProgress(message);
        }
    }

    @Override
    public void updateProgress(int message) {
        if (loginView != null) {
            loginView.updateProgress(message);
        }
    }

    @Override
    public void hideProgress() {
        if (loginView != null) {
            loginView.hideProgress();
        }
    }

    @Override
    public void showMessage(int message) {
        if (loginView != null) {
            loginView.showMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        loginView = null;
    }

    @Override
    public void startCallbackManager() {
        if (loginView != null) {
            // Each call creates a new CallbackManager, and the view keeps only the last one it
            // received.
            loginView.instanceCallbackManager(CallbackManager.Factory.create());
        }
    }

    @Override
    public void startFirebaseAuth() {
        if (loginView != null) {
            loginView.instanceFirebaseAuth(FirebaseAuth.getInstance());
        }
    }
}
