/*
 * Stand-in for MPAndroidChart's LineDataSet (3.0.x, not served by the registries here): the
 * entries of one line with its label and drawing settings. Colours are reused by index modulo
 * the list size, as upstream (setColor / setCircleColor replace the list by one colour).
 * No real chart library here.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    private static final int DEFAULT_COLOR = Color.rgb(140, 234, 255);

    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private List<Integer> colors = new ArrayList<>();
    private List<Integer> circleColors = new ArrayList<>();
    private float lineWidth = 2.5f;
    private float circleRadius = 8f;
    private int fillAlpha = 85;
    private int fillColor = DEFAULT_COLOR;
    private int highLightColor = Color.rgb(255, 187, 115);
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(DEFAULT_COLOR);
        circleColors.add(DEFAULT_COLOR);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    /**
     * Stores the width as given, unlike the library, which limits it to a range and converts it
     * from dp to pixels.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Stores any radius as given, unlike the library, which converts it from dp to pixels and
     * ignores a radius below 1.
     */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setCircleColors(List<Integer> colors) {
        circleColors = colors;
    }

    public void setCircleColors(int... colors) {
        circleColors = new ArrayList<>();
        for (int color : colors) circleColors.add(color);
    }

    public void setCircleColor(int color) {
        circleColors = new ArrayList<>();
        circleColors.add(color);
    }

    public int getCircleColor(int index) {
        return circleColors.get(index % circleColors.size());
    }
}
