package com.welravex.blood.weight;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.welravex.blood.R;
import com.welravex.blood.helpers.Constants;
import com.welravex.blood.helpers.Utils;

import java.util.Locale;

public class MarkerWeight extends MarkerView {

  private TextView mark;

  public MarkerWeight(Context context, int layoutResource) {
    super(context, layoutResource);

    mark = findViewById(R.id.mark);
  }

  // runs every time the MarkerView is redrawn, can be used to update the
  // content (user-interface)
  @Override
  public void refreshContent(Entry e, Highlight highlight) {

    // A type of 1 labels kilograms; any other value labels pounds, which WeightFragment has
    // already converted the entries to (70 kg shows as 154.32 Lb).
    if (Utils.getTypeWeight() == Constants.KG) {
      mark.setText(String.format(Locale.US, "%.2f Kg", e.getY()));
    } else {
      mark.setText(String.format(Locale.US, "%.2f Lb", e.getY()));
    }

    super.refreshContent(e, highlight);
  }

  @Override
  public MPPointF getOffset() {
    // Centers the marker horizontally on the point and lifts it 20 px above it.
    return new MPPointF(-(getWidth() / 2), -getHeight() - 20);
  }
}
