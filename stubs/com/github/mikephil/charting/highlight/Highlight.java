/*
 * Stand-in for MPAndroidChart's Highlight (3.0.x, not served by the registries here): the
 * selected point (x, y and the index of its data set). No real chart library here.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }
}
