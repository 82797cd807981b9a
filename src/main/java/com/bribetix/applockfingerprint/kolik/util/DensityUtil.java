/*
 * Converts dp to whole pixels with the display density, rounding by adding 0.5 before the cast (3
 * dp at density 1.5 gives 5), and reads the screen width in pixels.
 */
package com.bribetix.applockfingerprint.kolik.util;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
