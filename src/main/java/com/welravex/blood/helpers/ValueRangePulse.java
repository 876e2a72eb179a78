/*
 * Renders a blood-pressure entry control: a label, a coloured number card, and plus/minus buttons
 * that step the number through a fixed list of allowed values. setData must run first: it picks
 * the systolic or diastolic list and the threshold table that setValue later uses. Taps move one
 * step. A long press starts a chain of RptUpdater runnables on repeatUpdateHandler, each moving
 * one step and reposting itself every REP_DELAY ms. Releasing or cancelling the touch clears the
 * shared flags so the chain stops.
 */
package com.welravex.blood.helpers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravex.blood.R;

import java.util.ArrayList;
import java.util.List;

public class ValueRangePulse extends LinearLayout {
    /**
     * Milliseconds between auto-repeat steps while a button is held; at 50 ms a held button covers
     * about 20 values per second.
     */
    private static final long REP_DELAY = 50;
    private static final String TAG = "ValueRangePulse";

    private TextView namePulse;
    private TextView value;
    private CardView wrapperValue;

    private FloatingActionButton more;
    private FloatingActionButton less;
    private LayoutInflater layoutInflater;

    /**
     * Ordered list of allowed values; created empty in initialize and filled by setData. Stepping
     * works by index, so a value not in the list gets indexOf -1.
     */
    private List<Integer> mRange;

    /**
     * Built during construction, so it posts to the looper of the thread that created the view,
     * normally the UI thread where setValue may touch views.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Read by RptUpdater.run on every tick; the held-button chain keeps going only while one of
     * these flags is true.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    /**
     * Together with isDiabetic, selects which threshold table setValue colours by; both default to
     * false until setData runs.
     */
    boolean sistolica = false;
    boolean isDiabetic = false;

    public ValueRangePulse(Context context) {
        super(context);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initialize();
    }

    public ValueRangePulse(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initialize();
    }

    /**
     * Fills mRange anew with consecutive integers: 50..200 (151 entries) for systolic, 30..150 (121
     * entries) for diastolic. Both diabetic branches add the same ranges; the flag only affects
     * colouring in setValue.
     */
    public void setData(int idNamePulse, boolean isDiabetic, boolean sistolica) {
        namePulse.setText(idNamePulse);
        this.sistolica = sistolica;
        this.isDiabetic = isDiabetic;
        mRange.clear();

        if (isDiabetic) {
            if (sistolica) {
                //Systolic
                for (int i = 50; i <= 200; i++) {
                    mRange.add(i);
                }

            } else {
                //Diastolic
                for (int i = 30; i <= 150; i++) {
                    mRange.add(i);
                }
            }
        } else {
            if (sistolica) {
                //Systolic
                for (int i = 50; i <= 200; i++) {
                    mRange.add(i);
                }

            } else {
                //Diastolic
                for (int i = 30; i <= 150; i++) {
                    mRange.add(i);
                }
            }
        }


    }

    /**
     * Shows the number and colours the card by band. Boundaries are inclusive at each upper limit:
     * non-diabetic systolic 119 gives tension_1, 120 gives tension_2 with primaryText text. The
     * non-diabetic diastolic table skips tension_2, so 85 gives tension_3.
     */
    public void setValue(int number) {
        value.setText(String.valueOf(number));
        if (!isDiabetic) {
            if (sistolica) {
                //Hipertension Sistolica No Diabetica
                if (number < 80) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_0));
                } else if (number <= 119) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_1));
                } else if (number <= 129) {
                    value.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_2));
                } else if (number <= 139) {
                    value.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_3));
                } else if (number <= 179) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_4));
                } else {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_5));
                }
            } else {
                //Hipertension Diastolica No Diabeticas
                if (number < 60) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_0));
                } else if (number <= 79) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_1));
                } else if (number <= 89) {
                    value.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_3));
                } else if (number <= 119) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_4));
                } else {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_5));
                }
            }
        } else {
            // The diabetic tables have fewer bands: systolic 135 falls in the "<= 140" band
            // (tension_2), and anything above 140 jumps straight to tension_5. Diastolic 91
            // likewise gives tension_5.
            if (sistolica) {
                //Hipertension Sistolica Diabetica
                if (number < 80) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_0));
                } else if (number <= 119) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_1));
                } else if (number <= 140) {
                    value.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_2));
                } else {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_5));
                }
            } else {
                //Hipertension Diastolica Diabeticas
                if (number < 60) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_0));
                } else if (number <= 79) {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_1));
                } else if (number <= 90) {
                    value.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_2));
                } else {
                    value.setTextColor(Color.WHITE);
                    wrapperValue.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tension_5));
                }
            }
        }

    }

    /**
     * Returns 0 when the field is empty; otherwise the shown text is parsed as an int.
     */
    public int getValue() {
        int number = 0;

        if (!value.getText().toString().equals("")) {
            number = Integer.parseInt(value.getText().toString());
        }
        return number;
    }

    /**
     * Inflating with this as the root attaches the layout's views to this LinearLayout, so the
     * findViewById calls below find them. The button listeners delegate to the public on* methods.
     */
    private void initialize() {
        this.layoutInflater.inflate(R.layout.value_range_pulse, this);
        wrapperValue = findViewById(R.id.wrapperValue);

        namePulse = findViewById(R.id.namePulse);
        value = findViewById(R.id.value);

        //FAB MORE
        more = findViewById(R.id.more);
        more.setOnClickListener(view -> onClickMore());
        more.setOnLongClickListener(view -> onLongClickMore());
        more.setOnTouchListener((view, motionEvent) -> onTouchMore(view, motionEvent));

        //FAB LESS
        less = findViewById(R.id.less);
        less.setOnClickListener(view -> onClickLess());
        less.setOnLongClickListener(view -> onLongClickLess());
        less.setOnTouchListener((view, motionEvent) -> onTouchLess(view, motionEvent));

        // Created after the listeners are wired, but still inside the constructor, so it is
        // non-null before any callback can fire.
        mRange = new ArrayList<>();

    }

    /**
     * Steps down one entry. At the first entry (pos 0) the same value is re-applied, and a value
     * not in the list (pos -1) is left as it is. getNumber turns unparsable text into 0, which is
     * not in either range.
     */
    public void onClickLess() {
        int number;
        if (!value.getText().toString().isEmpty()) {
            number = getNumber(value.getText().toString());
            if (mRange != null) {
                try {
                    int pos = mRange.indexOf(number);
                    if (pos > 0) {
                        number = mRange.get(pos - 1);
                        setValue(number);
                    } else if (pos == 0) {
                        number = mRange.get(pos);
                        setValue(number);
                    }
                } catch (ArrayIndexOutOfBoundsException err) {
                    Log.e(TAG, "ArrayIndexOutOfBoundsException " + err.getMessage());
                }
            }
        }
    }

    /**
     * Steps up one entry; at the last entry nothing changes. A value missing from the list gives
     * pos -1, which passes the size check and selects mRange.get(0). For example, an empty
     * systolic list plus text "120" does nothing, while a filled list jumps to 50.
     */
    public void onClickMore() {
        int number;
        if (!value.getText().toString().isEmpty()) {
            number = getNumber(value.getText().toString());
            if (mRange != null) {
                try {
                    int pos = mRange.indexOf(number);
                    if (pos < mRange.size() - 1) {
                        number = mRange.get(pos + 1);
                        setValue(number);
                    }
                } catch (ArrayIndexOutOfBoundsException err) {
                    Log.e(TAG, "ArrayIndexOutOfBoundsException " + err.getMessage());
                }
            }
        }
    }

    /**
     * Starts the repeat chain from the currently shown value; the matching onTouchLess clears the
     * flag on release.
     */
    public boolean onLongClickLess() {
        if (!value.getText().toString().isEmpty()) {
            int number = getValue();
            mAutoDecrement = true;
            repeatUpdateHandler.post(new ValueRangePulse.RptUpdater(number));
        }
        // Returning true consumes the long press, so no click follows on release.
        return true;
    }

    public boolean onLongClickMore() {
        if (!value.getText().toString().isEmpty()) {
            int number = getValue();
            mAutoIncrement = true;
            repeatUpdateHandler.post(new ValueRangePulse.RptUpdater(number));
        }
        return true;
    }

    /**
     * Clears both flags so that whichever RptUpdater is queued next finds neither set and stops
     * reposting. Returning false lets the button continue its own touch handling.
     */
    public boolean onTouchLess(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement) {
            mAutoDecrement = false;
            mAutoIncrement = false;
        }
        return false;
    }

    public boolean onTouchMore(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement) {
            mAutoIncrement = false;
            mAutoDecrement = false;
        }
        return false;
    }

    /**
     * One tick of the repeat chain. Each run carries the value produced by the previous step
     * rather than rereading the TextView, and queues a fresh instance with the new value.
     */
    class RptUpdater implements Runnable {
        private int value;

        public RptUpdater(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            int temp;
            // Increment is checked first, so if both flags were ever set the chain would only go
            // up.
            if (mAutoIncrement) {
                temp = increment(value);
                repeatUpdateHandler.postDelayed(new ValueRangePulse.RptUpdater(temp), REP_DELAY);
            } else if (mAutoDecrement) {
                temp = decrement(value);
                repeatUpdateHandler.postDelayed(new ValueRangePulse.RptUpdater(temp), REP_DELAY);

            }
        }
    }

    /**
     * True only when Integer.parseInt accepts the string.
     */
    public boolean isNumber(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Parses the string, falling back to 0 on NumberFormatException.
     */
    public int getNumber(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each control equals only itself, as Object's hashCode expects.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ValueRangePulse)) {
            return false;
        }

        return obj == this;
    }

    /**
     * Used by the repeat chain; at the first entry it keeps returning that entry, so the chain
     * keeps reposting the same value until the touch ends. It returns 0 when mRange is null or
     * the number is not in it, and then leaves the shown value as it is.
     */
    public int decrement(int number) {
        int temp = 0;
        if (mRange != null) {
            try {
                int pos = mRange.indexOf(number);
                if (pos > 0) {
                    temp = mRange.get(pos - 1);
                    setValue(temp);
                } else if (pos == 0) {
                    temp = mRange.get(pos);
                    setValue(temp);
                }
            } catch (ArrayIndexOutOfBoundsException err) {
                Log.e(TAG, "ArrayIndexOutOfBoundsException " + err.getMessage());
                setValue(number);
            }
        }
        return temp;
    }

    /**
     * Mirror of decrement: at the last entry it re-applies and returns that entry. For example,
     * holding plus at 199 in the systolic list gives 200, then 200 repeatedly.
     */
    public int increment(int number) {
        int temp = 0;
        if (mRange != null) {
            try {
                int pos = mRange.indexOf(number);
                if (pos < mRange.size() - 1) {
                    temp = mRange.get(pos + 1);
                    setValue(temp);
                } else {
                    // Stay at the top of the range
                    temp = mRange.get(pos);
                    setValue(temp);
                }
            } catch (ArrayIndexOutOfBoundsException err) {
                Log.e(TAG, "ArrayIndexOutOfBoundsException " + err.getMessage());
                setValue(number);
            }
        }
        return temp;
    }

}
