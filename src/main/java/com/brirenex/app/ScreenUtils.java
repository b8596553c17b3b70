/*
 * Static helpers that read the display width and a boolean resource through a Context.
 */
package com.brirenex.app;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isColumnAdjustmentEnabled(Context context) {
        // Read from resources, so the value can differ by resource qualifiers such as screen size.
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }
}
