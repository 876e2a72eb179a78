/*
 * Hides a FloatingActionButton inside a CoordinatorLayout while content scrolls down and shows it
 * again when the content scrolls back up.
 */
package com.welravex.blood.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom behavior for FloatingActionButton
 */

public class FABBehavior extends FloatingActionButton.Behavior {

    /**
     * This (Context, AttributeSet) constructor lets CoordinatorLayout create the behavior when it
     * is named in a layout's layout_behavior attribute.
     */
    public FABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A positive dyConsumed means a downward scroll. hide() would leave the button GONE, and
        // CoordinatorLayout sends no nested scroll to a GONE child, so it is made INVISIBLE once
        // hidden. show() runs only when the button is INVISIBLE.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() == View.INVISIBLE) {
            child.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
        // Equality accepts only purely vertical scrolls, so horizontal or two-axis scrolling never
        // reaches onNestedScroll.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
