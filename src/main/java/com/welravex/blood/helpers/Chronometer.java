package com.welravex.blood.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Stopwatch text for the pulse and respiration screens. The text is three digits, seconds and
 * tenths of the time since the base (SystemClock.elapsedRealtime clock): "000" at the base, "599"
 * at 59.9 s. start() shows and ticks the current time, then it ticks at the start of every tenth
 * of a second; each tick shows the next tenth and then calls the tick listener, so every value,
 * "599" included, is shown and ticked once. setBase only updates the text when stopped.
 */
public class Chronometer extends AppCompatTextView {

    public interface OnChronometerTickListener {
        void onChronometerTick(Chronometer chronometer);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = this::update;
    private OnChronometerTickListener onChronometerTickListener;
    private long base;
    private boolean running;
    /**
     * Last tenth shown by a tick; -1 after start or setBase, so the next update shows and ticks
     * the current time.
     */
    private long shown = -1;

    public Chronometer(Context context) {
        super(context);
        init();
    }

    public Chronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        base = SystemClock.elapsedRealtime();
        setText(format(0));
    }

    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        onChronometerTickListener = listener;
    }

    public void setBase(long base) {
        this.base = base;
        shown = -1;
        if (running) update();
        else setText(format((SystemClock.elapsedRealtime() - base) / 100));
    }

    public long getBase() {
        return base;
    }

    public void start() {
        running = true;
        shown = -1;
        update();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Runs while started. Shows and ticks each tenth not shown yet (one per message; more only
     * when a message came late), stopping when the listener stops the chronometer, then asks for
     * the next message at the start of the next tenth.
     */
    private void update() {
        handler.removeCallbacks(tickRunnable);
        long elapsed = SystemClock.elapsedRealtime() - base;
        long tenths = elapsed / 100;
        long next = shown >= 0 ? shown + 1 : tenths;
        for (; next <= tenths; next++) {
            shown = next;
            setText(format(next));
            if (onChronometerTickListener != null) onChronometerTickListener.onChronometerTick(this);
            if (!running) return;
        }
        handler.postDelayed(tickRunnable, 100 - elapsed % 100);
    }

    private static String format(long tenths) {
        return String.format(Locale.US, "%02d%d", tenths / 10, tenths % 10);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view left behind by a recreated screen stops ticking into the new screen's listener.
        handler.removeCallbacks(tickRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) start();
    }
}
