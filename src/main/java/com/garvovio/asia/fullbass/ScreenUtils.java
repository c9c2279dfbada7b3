/*
 * Reads display settings from resources: the adaptive_columns flag and the current screen width in
 * pixels.
 */
package com.garvovio.asia.fullbass;

import android.content.Context;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
