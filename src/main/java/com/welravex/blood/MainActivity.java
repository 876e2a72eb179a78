/*
 * Android activity whose creation is handled entirely by its superclass.
 */
package com.welravex.blood;

import android.os.Bundle;

import io.flutter.embedding.android.i_2;

public final class MainActivity extends i_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Required, since Android throws SuperNotCalledException when onCreate skips super.
        super.onCreate(savedInstanceState);
    }
}
