/*
 * Stand-in for MPAndroidChart's OnChartValueSelectedListener (3.0.x, not served by the registries
 * here): told by the stand-in LineChart when a tap selects a point or selects nothing.
 * No real chart library here.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
