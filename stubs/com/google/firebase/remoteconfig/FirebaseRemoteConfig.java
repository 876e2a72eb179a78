/*
 * Stand-in for Firebase Remote Config: no real config service is reachable here. Its "server side"
 * is the static SERVER_VALUES map, which a test may fill as the console would. fetch completes at
 * once and takes a copy of the server values; activateFetched makes that copy current. Reads take
 * the current value, else the default set by setDefaults, else 0 / "". Like the real one, it keeps
 * the current values across app starts (in a SharedPreferences file of its own,
 * "firebase_remote_config_stub", of the app given to FirebaseApp.initializeApp), but not the
 * defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    /**
     * The values the stand-in's server holds, by key, as the console writes them.
     */
    public static final Map<String, String> SERVER_VALUES = new ConcurrentHashMap<>();

    private static final String PREFERENCES = "firebase_remote_config_stub";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final SharedPreferences preferences;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    @SuppressWarnings("unchecked")
    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
        preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        active.putAll((Map<String, String>) preferences.getAll());
    }

    /**
     * One instance per initialised app; a new app start reads the kept values again.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * The cache expiration does not matter: the stand-in's server answers at once.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(SERVER_VALUES);
        return Tasks.forResult(null);
    }

    /**
     * Returns false when there is no fetched set that has not been activated yet.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : active.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
        return true;
    }

    /**
     * A value that is not a whole number reads as the default, or 0, as in the real library.
     */
    public synchronized long getLong(String key) {
        Long value = asLong(active.get(key));
        if (value == null) {
            value = asLong(defaults.get(key));
        }
        return value != null ? value : 0L;
    }

    private static Long asLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }
}
