/*
 * Stand-in for MPAndroidChart's IValueFormatter (3.0.x; the library is not served by the
 * registries here): turns a point's value into the text drawn beside it. The stand-in chart passes
 * null as viewPortHandler. No real chart library here.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
