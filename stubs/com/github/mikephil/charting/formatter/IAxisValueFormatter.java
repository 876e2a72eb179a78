/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter (3.0.2/3.0.3 shape, one method; the library
 * is not served by the registries here): turns an axis value into its label. No real chart
 * library here.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
