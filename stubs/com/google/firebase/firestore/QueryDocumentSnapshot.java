/*
 * Stand-in for a Cloud Firestore query result document: no real database service is reachable here.
 * A DocumentSnapshot that a query found, so it always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
