/*
 * Text field holding an int, written with String.valueOf and read back with Integer.parseInt.
 */
package com.welravex.blood.helpers;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

public class CustomEditText extends TextInputEditText {
    @SuppressWarnings("unused")
    private static final String TAG = "CustomEditText";

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }


    public int getValue() {
        // Empty text gives 0; any other text must be a whole number within int range, because
        // parseInt throws NumberFormatException otherwise.
        if (!getText().toString().isEmpty()) {
            return Integer.parseInt(getText().toString());

        }
        return 0;
    }
}
