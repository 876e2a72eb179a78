/*
 * Callbacks a login screen implements so the presenter can show progress and messages and inject
 * FirebaseAuth and CallbackManager.
 */
package com.welravex.blood.login;

import com.facebook.CallbackManager;
import com.google.firebase.auth.FirebaseAuth;

public interface LoginView {
    void showProgress(int message);

    void updateProgress(int message);

    void hideProgress();

    void showMessage(int message);

    void instanceCallbackManager(CallbackManager mCallbackManager);

    void instanceFirebaseAuth(FirebaseAuth mAuth);

}
