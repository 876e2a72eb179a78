/*
 * Stand-in for MPAndroidChart's XAxis (3.0.x, not served by the registries here): the x axis
 * settings. The stand-in LineChart always draws the x labels below the plot. No real chart
 * library here.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }
}
