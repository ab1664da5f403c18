package net.lucode.hackware.magicindicator.buildins;

import android.content.Context;

/**
 * Stand-in for the MagicIndicator library's unit helper (the library is not served here).
 */
public class UIUtil {
    public static int dip2px(Context context, double dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
