/*
 * Stand-in for a Cloud Firestore query: no real database service is reachable here. It reads the
 * documents of one collection of the in-process store (see FirebaseFirestore), ordered by id,
 * optionally limited in number.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    final String path;
    private final long limit;

    Query(String path, long limit) {
        this.path = path;
        this.limit = limit;
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit
                    + ") is invalid. Limit must be positive.");
        }
        return new Query(path, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(FirebaseFirestore.list(path, limit)));
    }
}
