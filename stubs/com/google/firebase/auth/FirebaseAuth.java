/*
 * Stand-in for Firebase Auth: no real sign-in service is reachable here. It signs in whoever
 * presents a provider credential: the uid is a name-based UUID of the provider and the credential's
 * token, so the same token always gives the same user; its profile is the provider's (see
 * FirebaseUser). Like the real one, it keeps the signed-in user across app starts, in a
 * SharedPreferences file of its own ("firebase_auth_stub") of the app given to
 * FirebaseApp.initializeApp. State listeners are called on the main looper when added and on every
 * change of the signed-in user.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final String PREFERENCES = "firebase_auth_stub";
    private static final String KEY_UID = "uid";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_TOKEN = "token";

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final SharedPreferences preferences;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uid = preferences.getString(KEY_UID, null);
        currentUser = uid != null ? new FirebaseUser(uid, preferences.getString(KEY_PROVIDER, null),
                preferences.getString(KEY_TOKEN, null)) : null;
    }

    /**
     * One instance per initialised app; a new app start reads the kept user again.
     */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null) {
            throw new NullPointerException("credential must not be null");
        }
        String name = credential.provider + ":" + credential.token;
        String uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid, credential.provider, credential.token);
        boolean changed;
        synchronized (this) {
            changed = currentUser == null || !currentUser.getUid().equals(uid);
            currentUser = user;
            preferences.edit().putString(KEY_UID, uid).putString(KEY_PROVIDER, credential.provider)
                    .putString(KEY_TOKEN, credential.token).commit();
        }
        if (changed) {
            notifyListeners();
        }
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        boolean changed;
        synchronized (this) {
            changed = currentUser != null;
            currentUser = null;
            preferences.edit().clear().commit();
        }
        if (changed) {
            notifyListeners();
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    /**
     * A listener removed before the main looper gets to it is not called.
     */
    private void post(AuthStateListener listener) {
        mainHandler.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
