/*
 * Stand-in for MPAndroidChart's YAxis (3.0.x, not served by the registries here): the y axis
 * settings (range, limit lines, labels) kept for the stand-in LineChart. No real chart library here.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }
}
