/*
 * Text field that holds a double as text with two decimals and parses it back, giving 0 when the
 * text is not a number.
 */
package com.welravex.blood.helpers;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Locale;

public class CustomDoubleEditText extends TextInputEditText {
    @SuppressWarnings("unused")
    private static final String TAG = "CustomDoubleEditText";

    public CustomDoubleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDoubleEditText(Context context) {
        super(context);
    }

    public CustomDoubleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(double value) {
        // Locale.US forces a dot as the decimal separator, which parseDouble needs; for example,
        // 72.456 shows as 72.46.
        setText(String.format(Locale.US, "%.2f", value));
    }

    public double getValue() {
        // The value stays 0 when parsing fails, including on empty text, so callers cannot tell a
        // real 0 from bad input.
        double value = 0;
        try {
            value = Double.parseDouble(getText().toString());
            Log.e("CustomDouble", "Value: " + value);

        } catch (NumberFormatException numberException) {
            Log.e("CustomDouble", "ERROR DOUBLE: " + numberException.getMessage());

        }

        return value;
    }

}
