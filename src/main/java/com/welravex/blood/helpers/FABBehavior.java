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
        // A positive dyConsumed means a downward scroll. show() runs only when the button is GONE,
        // so a button hidden some other way stays hidden.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() == View.GONE) {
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
