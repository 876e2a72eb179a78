/*
 * Stand-in for MPAndroidChart's MarkerView (3.0.x, not served by the registries here): a
 * RelativeLayout that inflates the given layout into itself. The stand-in LineChart calls
 * refreshContent(entry, highlight) when a point is selected and draws the marker at the point
 * moved by getOffset(). No real chart library here.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        measureAndLayout();
    }

    // Subclasses set their content first, then call this so the size fits the new content.
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    // Where the marker's top-left corner goes, relative to the selected point.
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }

    private void measureAndLayout() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
