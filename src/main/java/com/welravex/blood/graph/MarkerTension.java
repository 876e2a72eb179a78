package com.welravex.blood.graph;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.welravex.blood.R;

public class MarkerTension extends MarkerView {

  private TextView mark;

  public MarkerTension(Context context, int layoutResource) {
    super(context, layoutResource);

    mark = findViewById(R.id.mark);
  }

  // runs every time the MarkerView is redrawn, can be used to update the
  // content (user-interface)
  @Override
  public void refreshContent(Entry e, Highlight highlight) {

    // Systolic or diastolic pressure, shown as a whole number.
    mark.setText(String.valueOf((int) e.getY()));

    super.refreshContent(e, highlight);
  }

  @Override
  public MPPointF getOffset() {
    // Centers the marker horizontally on the point and lifts it 20 px above it.
    return new MPPointF(-(getWidth() / 2), -getHeight() - 20);
  }
}
