/*
 * Stand-in for MPAndroidChart's Description (3.0.x, not served by the registries here): the chart's
 * description text switch (setEnabled from ComponentBase). The stand-in chart keeps it but draws
 * no description. No real chart library here.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
