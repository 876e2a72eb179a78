/*
 * Stand-in for MPAndroidChart's MPPointF (3.0.x, not served by the registries here): a point in
 * pixels, used for a marker's offset. No real chart library here.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
