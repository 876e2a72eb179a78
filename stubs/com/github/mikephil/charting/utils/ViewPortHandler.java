/*
 * Stand-in for MPAndroidChart's ViewPortHandler (3.0.x, not served by the registries here): only
 * the type of IValueFormatter's last parameter; the stand-in chart passes null. No real chart
 * library here.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
