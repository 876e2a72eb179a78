/*
 * Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart 3.0.x, not served by
 * the registries here): a plain View that keeps the data and settings it is given and draws them
 * with Canvas calls: the lines and points of each data set, the values when enabled, the limit
 * lines of the y axes, the x labels from the axis formatter, and the marker of the selected
 * point; the no-data text when there is no data. No zoom; a horizontal drag moves the window
 * when drag on x is enabled. No real chart library here.
 *
 * Geometry: the plot area is the view less 16 dp (INSET_DP) on the left, top and right and 32 dp
 * (LABEL_STRIP_DP) at the bottom (x labels). x runs linearly over the visible window (the data's x
 * range padded by the x axis's space min/max, at most the visible x range maximum wide, its left
 * edge set by moveViewToX and reset by fitScreen); y over the left axis's minimum..maximum (fixed
 * when set, else the data's range padded by 10 % on each side).
 *
 * Selection: a tap (ACTION_DOWN then ACTION_UP without a drag) within 24 dp (TOUCH_RADIUS_DP) of
 * a shown point selects the nearest one: marker.refreshContent(entry, highlight), then the
 * listener's onValueSelected(entry, highlight). A tap elsewhere clears the selection and calls
 * onNothingSelected(). highlightValue(x, dataSetIndex, callListener) selects the point with the
 * nearest x in that data set.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

public class LineChart extends View {

    private static final float INSET_DP = 16f;
    private static final float LABEL_STRIP_DP = 32f;
    private static final float TOUCH_RADIUS_DP = 24f;

    /**
     * The description and legend are kept only so callers can configure them; this stub never
     * draws either, unlike MPAndroidChart, which draws both by default.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat numberFormat = new DecimalFormat("#.#");
    private final float density;
    private final int touchSlop;

    private LineData data;
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private Typeface noDataTextTypeface;

    /**
     * drawGridBackground, scaleEnabled, drawBorders and pinchZoom are stored but never read, so
     * this stub draws no grid background or border and never zooms, whatever they are set to,
     * unlike MPAndroidChart, which honours them.
     */
    private boolean drawGridBackground = false;
    private boolean touchEnabled = true;
    private boolean dragXEnabled = true;
    /**
     * dragYEnabled is never read; only horizontal drags move the window here.
     */
    private boolean dragYEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawBorders = false;
    private boolean pinchZoom = false;

    // Widest x span shown at once (0 = all), and the requested left edge of the window.
    private float visibleXRangeMaximum = 0f;
    private float viewX = Float.NEGATIVE_INFINITY;

    private Highlight highlight;
    private Entry highlightEntry;
    private int highlightSet;

    private float downX;
    private float lastX;
    private boolean dragging;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragXEnabled(boolean enabled) {
        dragXEnabled = enabled;
    }

    public void setDragYEnabled(boolean enabled) {
        dragYEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        noDataTextTypeface = typeface;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    // null empties the chart; the selection is cleared either way.
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        highlightEntry = null;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    // Ranges are worked out on every draw, so this only redraws.
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    // Puts the left edge of the window at xValue, kept within the data.
    public void moveViewToX(float xValue) {
        viewX = xValue;
        invalidate();
    }

    // Back to the left end of the data.
    public void fitScreen() {
        viewX = Float.NEGATIVE_INFINITY;
        invalidate();
    }

    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        Entry nearest = null;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount()) {
            LineDataSet set = data.getDataSetByIndex(dataSetIndex);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
            }
        }
        if (nearest != null) select(nearest, dataSetIndex, callListener);
        else selectNothing(callListener);
    }

    private void select(Entry e, int dataSetIndex, boolean callListener) {
        highlight = new Highlight(e.getX(), e.getY(), dataSetIndex);
        highlightEntry = e;
        highlightSet = dataSetIndex;
        if (marker != null) marker.refreshContent(e, highlight);
        invalidate();
        if (callListener && listener != null) listener.onValueSelected(e, highlight);
    }

    private void selectNothing(boolean callListener) {
        highlight = null;
        highlightEntry = null;
        invalidate();
        if (callListener && listener != null) listener.onNothingSelected();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragXEnabled && (dragging || Math.abs(event.getX() - downX) > touchSlop)) {
                    dragging = true;
                    float[] w = window();
                    viewX = w[0] - (event.getX() - lastX) / contentWidth() * (w[1] - w[0]);
                    lastX = event.getX();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the point already selected selects it again and calls onValueSelected
                // once more, whereas MPAndroidChart clears the highlight on such a repeat tap.
                if (!dragging) tap(event.getX(), event.getY());
                break;
        }
        return true;
    }

    // Selects the shown point nearest to (x, y) within the touch radius, or nothing.
    private void tap(float x, float y) {
        float[] w = window();
        float[] yr = yRange();
        Entry best = null;
        int bestSet = -1;
        // Only points within 24 dp of the touch count, much tighter than MPAndroidChart's default
        // highlight distance of 500 dp.
        double bestDistance = TOUCH_RADIUS_DP * density;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < w[0] || e.getX() > w[1]) continue;
                double d = Math.hypot(px(e.getX(), w) - x, py(e.getY(), yr) - y);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = e;
                    bestSet = s;
                }
            }
        }
        if (best != null) select(best, bestSet, true);
        else selectNothing(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noDataTextColor);
            paint.setTypeface(noDataTextTypeface);
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] w = window();
        float[] yr = yRange();
        float left = INSET_DP * density;
        float top = INSET_DP * density;
        float right = getWidth() - INSET_DP * density;
        float bottom = getHeight() - LABEL_STRIP_DP * density;

        drawYAxis(canvas, axisLeft, yr, left, Paint.Align.LEFT);
        // The right axis is drawn on the left axis's y range, as this stub keeps no range of its
        // own for it, unlike MPAndroidChart, where each y axis has its own scale.
        drawYAxis(canvas, axisRight, yr, right, Paint.Align.RIGHT);
        // The x labels always go below the plot and no x axis position is consulted, while
        // MPAndroidChart places them on top by default.
        drawXAxis(canvas, w, bottom);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // Limit lines are drawn before the data sets, so the data covers them, whereas
        // MPAndroidChart by default draws limit lines over the data.
        drawLimitLines(canvas, axisLeft, yr, left, right);
        drawLimitLines(canvas, axisRight, yr, left, right);
        for (int s = 0; s < data.getDataSetCount(); s++) drawDataSet(canvas, s, w, yr);
        // Only a vertical highlight line is drawn, while MPAndroidChart by default also draws a
        // horizontal one through the selected point.
        if (highlightEntry != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setStrokeWidth(density);
            paint.setColor(data.getDataSetByIndex(highlightSet).getHighLightColor());
            float hx = px(highlightEntry.getX(), w);
            canvas.drawLine(hx, top, hx, bottom, paint);
        }
        canvas.restore();

        if (highlightEntry != null && marker != null
                && highlightEntry.getX() >= w[0] && highlightEntry.getX() <= w[1]) {
            MPPointF offset = marker.getOffset();
            canvas.save();
            canvas.translate(px(highlightEntry.getX(), w) + offset.x, py(highlightEntry.getY(), yr) + offset.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    private void drawDataSet(Canvas canvas, int index, float[] w, float[] yr) {
        LineDataSet set = data.getDataSetByIndex(index);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * density);
        for (int i = 1; i < set.getEntryCount(); i++) {
            Entry a = set.getEntryForIndex(i - 1);
            Entry b = set.getEntryForIndex(i);
            paint.setColor(set.getColor(i - 1));
            canvas.drawLine(px(a.getX(), w), py(a.getY(), yr), px(b.getX(), w), py(b.getY(), yr), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        float radius = set.getCircleRadius() * density;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX(), w);
            float y = py(e.getY(), yr);
            paint.setColor(set.getCircleColor(i));
            canvas.drawCircle(x, y, radius, paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2f, paint);
            }
            // Values are drawn for every point whenever enabled, with no cap like MPAndroidChart's
            // default maximum visible value count of 100.
            if (data.isDrawValuesEnabled()) {
                paint.setColor(data.getValueTextColor());
                paint.setTypeface(data.getValueTypeface());
                paint.setTextSize(data.getValueTextSize() * density);
                paint.setTextAlign(Paint.Align.CENTER);
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(e.getY(), e, index, null)
                        : numberFormat.format(e.getY());
                canvas.drawText(text, x, y - radius - 2f * density, paint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, float[] yr, float left, float right) {
        if (!axis.isEnabled()) return;
        for (LimitLine line : axis.getLimitLines()) {
            float y = py(line.getLimit(), yr);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getLineWidth() * density);
            paint.setColor(line.getLineColor());
            paint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(left, y, right, y, paint);
            paint.setPathEffect(null);
            String label = line.getLabel();
            if (label == null || label.isEmpty()) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTypeface(line.getTypeface());
            paint.setTextSize(line.getTextSize() * density);
            float gap = 4f * density;
            boolean onLeft = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean above = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            paint.setTextAlign(onLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(label, onLeft ? left + gap : right - gap,
                    above ? y - gap : y + gap + paint.getTextSize(), paint);
        }
    }

    // Axis line on the plot's edge and five labels from minimum to maximum.
    private void drawYAxis(Canvas canvas, YAxis axis, float[] yr, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        float top = INSET_DP * density;
        float bottom = getHeight() - LABEL_STRIP_DP * density;
        paint.setPathEffect(null);
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.GRAY);
            canvas.drawLine(x, top, x, bottom, paint);
        }
        // Always five labels, from minimum to maximum, whereas MPAndroidChart's y axis defaults to
        // a label count of six.
        for (int i = 0; i <= 4; i++) {
            float value = yr[0] + (yr[1] - yr[0]) * i / 4f;
            float y = py(value, yr);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(INSET_DP * density, y, getWidth() - INSET_DP * density, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axis.getTextColor());
                paint.setTypeface(axis.getTypeface());
                paint.setTextSize(axis.getTextSize() * density);
                paint.setTextAlign(align);
                canvas.drawText(numberFormat.format(value), x, y, paint);
            }
        }
    }

    // Labels below the plot at steps of the granularity, at most about six of them.
    private void drawXAxis(Canvas canvas, float[] w, float bottom) {
        if (!xAxis.isEnabled()) return;
        paint.setPathEffect(null);
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.GRAY);
            canvas.drawLine(INSET_DP * density, bottom, getWidth() - INSET_DP * density, bottom, paint);
        }
        float step = (w[1] - w[0]) / 6f;
        if (xAxis.isGranularityEnabled() && xAxis.getGranularity() > 0) {
            float g = xAxis.getGranularity();
            step = (float) Math.ceil(step / g) * g;
        }
        if (step <= 0) return;
        for (float x = (float) Math.ceil(w[0] / step) * step; x <= w[1]; x += step) {
            float sx = px(x, w);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(sx, INSET_DP * density, sx, bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(xAxis.getTextColor());
                paint.setTypeface(xAxis.getTypeface());
                paint.setTextSize(xAxis.getTextSize() * density);
                paint.setTextAlign(Paint.Align.CENTER);
                String label = xAxis.getValueFormatter() != null
                        ? xAxis.getValueFormatter().getFormattedValue(x, xAxis)
                        : numberFormat.format(x);
                canvas.drawText(label, sx, bottom + 4f * density + paint.getTextSize(), paint);
            }
        }
    }

    private boolean hasEntries() {
        if (data == null) return false;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            if (data.getDataSetByIndex(s).getEntryCount() > 0) return true;
        }
        return false;
    }

    // Visible x window {low, high}.
    private float[] window() {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getX());
                max = Math.max(max, set.getEntryForIndex(i).getX());
            }
        }
        min -= xAxis.getSpaceMin();
        max += xAxis.getSpaceMax();
        if (max <= min) {
            min -= 0.5f;
            max += 0.5f;
        }
        float range = max - min;
        if (visibleXRangeMaximum > 0 && visibleXRangeMaximum < range) range = visibleXRangeMaximum;
        float low = Math.max(min, Math.min(viewX, max - range));
        return new float[]{low, low + range};
    }

    // y range {minimum, maximum} of the left axis.
    private float[] yRange() {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getY());
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        float pad = max > min ? (max - min) * 0.1f : 1f;
        min = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : min - pad;
        max = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : max + pad;
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    private float contentWidth() {
        return getWidth() - 2 * INSET_DP * density;
    }

    private float px(float x, float[] w) {
        return INSET_DP * density + (x - w[0]) / (w[1] - w[0]) * contentWidth();
    }

    private float py(float y, float[] yr) {
        float bottom = getHeight() - LABEL_STRIP_DP * density;
        float top = INSET_DP * density;
        return bottom - (y - yr[0]) / (yr[1] - yr[0]) * (bottom - top);
    }
}
