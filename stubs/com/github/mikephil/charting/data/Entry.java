/*
 * Stand-in for MPAndroidChart's Entry (3.0.x, not served by the registries here): one point,
 * x and y. No real chart library here.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
