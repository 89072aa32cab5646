package com.obsatro.fitui.util;

import android.content.Context;

/**
 * Unit conversions for laying out views in code.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Density-independent pixels to whole pixels, rounded: 10 dp at density 2.0 gives 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
