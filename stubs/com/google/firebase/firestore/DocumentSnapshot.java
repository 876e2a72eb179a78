/*
 * Stand-in for a Cloud Firestore document snapshot: no real database service is reachable here. It
 * holds a copy of one document of the in-process store as it was read, or no data when the
 * document did not exist.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * A fresh copy of the fields on each call, or null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copyData(data);
    }

    public String getId() {
        return id;
    }
}
