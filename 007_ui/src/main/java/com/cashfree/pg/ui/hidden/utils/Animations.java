package com.cashfree.pg.ui.hidden.utils;

import android.view.View;

public class Animations {

    /**
     * Turns a down-pointing arrow up when expanded and back when collapsed. Rows call this on
     * every bind, so it sets the rotation to an absolute value instead of flipping it.
     */
    public static void toggleArrow(View arrow, boolean isExpanded) {
        arrow.animate().setDuration(200).rotation(isExpanded ? 180f : 0f);
    }
}
