/*
 * Reads screen width and converts dp to pixels from the display metrics.
 */
package com.dortalin.android_web.tools;

import android.content.Context;
import android.util.DisplayMetrics;

public class UITool {

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * dp转px
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 35 dp at density 2.75 is 96.25, giving 96.
        return (int) (dp * density + 0.5f);
    }
}
