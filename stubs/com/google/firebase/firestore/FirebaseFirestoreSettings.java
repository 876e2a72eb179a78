/*
 * Stand-in for Cloud Firestore's client settings: no real database service is reachable here. The
 * stand-in store has no cache or timestamp options, so the settings hold nothing.
 */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        public Builder setTimestampsInSnapshotsEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
