package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * {@link Dimension} provides a set of utilities functions that simplify the usage of
 * {@link android.util.DisplayMetrics}
 */
public class Dimension
{

    /**
     * This function converts the "dp" dimension to screen pixels
     *
     * @param context Valid context
     * @param dips The value to convert from "dp" to pixels
     * @return An integer representing the amount of the screen pixels
     */
    public static int dpToPixels(final Context context, final float dips)
    {
        // Rounds to the nearest pixel. Example: 1 dp at density 1.5 gives 1.5, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()));
    }
}
