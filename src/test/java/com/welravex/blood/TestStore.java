package com.welravex.blood;

import com.welravex.blood.db.ObjectBox;

/**
 * Closes the ObjectBox store that BloodApplication opened for a test, so the next test's
 * application can open its own.
 */
public final class TestStore {

    private TestStore() {
    }

    public static void close() {
        if (ObjectBox.boxStore != null) {
            ObjectBox.boxStore.close();
            ObjectBox.boxStore.deleteAllFiles();
            ObjectBox.boxStore = null;
        }
    }
}
