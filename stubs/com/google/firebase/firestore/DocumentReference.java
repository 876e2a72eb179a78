/*
 * Stand-in for a Cloud Firestore document: no real database service is reachable here. It reads and
 * writes one document of the in-process store (see FirebaseFirestore): set creates or replaces it,
 * update merges fields into it and fails when it is missing, delete removes it (also when missing).
 * Its sub-collections hold documents whether or not it exists. While deleteFailure is set (a hook for
 * tests), delete removes nothing and fails with it, as a refused or unreachable server answers.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    public static Exception deleteFailure;
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + FirebaseFirestore.checkSegment(collectionPath, "collection"));
    }

    public Task<DocumentSnapshot> get() {
        String id = path.substring(path.lastIndexOf('/') + 1);
        return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.read(path)));
    }

    public Task<Void> set(Object data) {
        FirebaseFirestore.write(path, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        if (!FirebaseFirestore.merge(path, data)) {
            return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an "
                    + "even number of arguments that alternate between field names and values");
        }
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Expected field name at argument position "
                        + (i + 3) + " but got " + moreFieldsAndValues[i] + " in call to update.");
            }
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        if (deleteFailure != null) {
            return Tasks.forException(deleteFailure);
        }
        FirebaseFirestore.remove(path);
        return Tasks.forResult(null);
    }
}
