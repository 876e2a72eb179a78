/*
 * Stand-in for Cloud Firestore: no real database service is reachable here. It is a small working
 * document store in the process: a static map from document path ("accounts/u1/persons/p1") to the
 * document's fields, shared by every instance, as a server is shared by every client. Data is
 * deep-copied on write and on read; whole numbers are stored and read back as Long and decimals as
 * Double. Map keys are plain field names (no dotted paths). Every operation takes effect when it is
 * called and answers with an already completed play-services Task, whose listeners run on the main
 * looper.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // The settings concern the real client's cache and timestamps; the stand-in has neither.
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(checkSegment(collectionPath, "collection"));
    }

    /**
     * The stand-in takes one path segment (an id) at a time; null and empty ids fail as in the
     * real library.
     */
    static String checkSegment(String segment, String kind) {
        if (segment == null) {
            throw new NullPointerException("Provided " + kind + " path must not be null.");
        }
        if (segment.isEmpty() || segment.contains("/")) {
            throw new IllegalArgumentException("Invalid " + kind + " path: '" + segment + "'");
        }
        return segment;
    }

    /**
     * The fields of the document at path, copied, or null when there is none.
     */
    static Map<String, Object> read(String path) {
        synchronized (documents) {
            Map<String, Object> data = documents.get(path);
            return data == null ? null : copyData(data);
        }
    }

    /**
     * Creates or replaces the whole document.
     */
    static void write(String path, Object data) {
        Map<String, Object> copy = copyData(data);
        synchronized (documents) {
            documents.put(path, copy);
        }
    }

    /**
     * Sets the given fields in an existing document; returns false when the document is missing.
     */
    static boolean merge(String path, Map<String, Object> fields) {
        Map<String, Object> copy = copyData(fields);
        synchronized (documents) {
            Map<String, Object> data = documents.get(path);
            if (data == null) {
                return false;
            }
            data.putAll(copy);
            return true;
        }
    }

    static void remove(String path) {
        synchronized (documents) {
            documents.remove(path);
        }
    }

    /**
     * The documents directly in a collection, ordered by id, at most limit of them (no limit when
     * negative). Documents of sub-collections are not part of it, and a collection's parent
     * document need not exist.
     */
    static List<QueryDocumentSnapshot> list(String collectionPath, long limit) {
        String prefix = collectionPath + "/";
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> entry
                    : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
                if (limit >= 0 && list.size() >= limit) {
                    break;
                }
                String id = entry.getKey().substring(prefix.length());
                if (!id.contains("/")) {
                    list.add(new QueryDocumentSnapshot(id, copyData(entry.getValue())));
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyData(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("The stand-in stores documents given as a Map, not "
                    + (data == null ? "null" : data.getClass().getName()));
        }
        return (Map<String, Object>) copyValue(data);
    }

    /**
     * Deep copy in Firestore's value types: integers become Long, decimals Double.
     */
    private static Object copyValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Field names must be Strings: " + entry.getKey());
                }
                map.put((String) entry.getKey(), copyValue(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
    }
}
