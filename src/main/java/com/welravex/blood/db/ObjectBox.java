/*
 * Keeps a single ObjectBox BoxStore in a static field, built from the application context and not
 * from the Context passed in.
 */
package com.welravex.blood.db;

import android.content.Context;

import com.welravex.blood.MyObjectBox;

import io.objectbox.BoxStore;

public class ObjectBox {

    public static BoxStore boxStore;

    /**
     * Each call builds a new store and replaces the field.
     */
    public static void build(Context context) {
        boxStore = MyObjectBox.builder()
                .androidContext(context.getApplicationContext())
                .build();
    }

}
