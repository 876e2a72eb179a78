package com.welravex.blood;

import com.welravex.blood.db.ObjectBox;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Closes the ObjectBox store that BloodApplication opened for a test, so the next test's
 * application can open its own, and drops the default EventBus with the subscribers that the
 * test's screens left registered (Robolectric does not destroy them).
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
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
