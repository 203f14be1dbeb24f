/*
 * Reads the default display's size in pixels through the activity's window manager and returns it
 * as a two-element array, width first.
 */
package com.calteto.player.app.data.cache.repository;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class WindowSizeUtils {

    /**
     * {width, height} of the activity's display in pixels.
     */
    public static int[] getWindowSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
