/*
 * Answers whether the running Android version is at least API 21, 23 or 26, the levels that the
 * method names tie to transparent status bars, light status bars and Oreo.
 */
package com.calteto.player.app.data.cache.repository;

import android.os.Build;

public final class PlatformUtils {

    public static boolean supportsTransparentStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsLightStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreoPlus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
