/*
 * Stand-in for MPAndroidChart's Legend (3.0.x, not served by the registries here): the legend
 * switch (setEnabled from ComponentBase). The stand-in chart keeps it but draws no legend.
 * No real chart library here.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
