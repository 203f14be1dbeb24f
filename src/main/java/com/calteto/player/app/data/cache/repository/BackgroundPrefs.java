/*
 * Reads and writes the app's private background_prefs store: the theme image, gradient colours and
 * orientation that saveTheme writes together, an automatic-theme number, the last sync time and
 * the sleep timer minutes. Every getter opens the store again and returns null for a missing
 * string and 0 for a missing number.
 */
package com.calteto.player.app.data.cache.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.URI;

import radio.australia.app.model.ThemeModel;

/**
 * The stored theme, the last sync time and the sleep timer setting.
 */
public final class BackgroundPrefs {
    public static final String PREFS_NAME = "background_prefs";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_COLOR_START = "color_start";
    public static final String KEY_COLOR_END = "color_end";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_AUTO_THEME = "auto_theme";
    public static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    public static final String KEY_SLEEP_TIMER_MINUTES = "sleep_timer_minutes";

    /**
     * MODE_PRIVATE makes the file readable only by this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getImageUrl(Context context) {
        return prefs(context).getString(KEY_IMAGE_URL, null);
    }

    public static String getColorStart(Context context) {
        return prefs(context).getString(KEY_COLOR_START, null);
    }

    public static String getColorEnd(Context context) {
        return prefs(context).getString(KEY_COLOR_END, null);
    }

    public static int getOrientationType(Context context) {
        return prefs(context).getInt(KEY_ORIENTATION, 0);
    }

    /**
     * 0 is the default theme.
     */
    public static int getAutoTheme(Context context) {
        return prefs(context).getInt(KEY_AUTO_THEME, 0);
    }

    /**
     * A relative image path is resolved against the end point.
     */
    public static void saveTheme(Context context, ThemeModel theme, String urlEndPoint) {
        String image = theme.getImage();
        // Only a non-empty relative path is resolved, and only when there is an end point.
        // Resolution follows java.net.URI: with an end point ending in /app/, img/bg.png becomes
        // .../app/img/bg.png, while an end point ending in /app without the slash gives
        // .../img/bg.png.
        if (!TextUtils.isEmpty(image) && !TextUtils.isEmpty(urlEndPoint) && !URI.create(image).isAbsolute()) {
            image = URI.create(urlEndPoint).resolve(image).toString();
        }
        // All four values go in one edit, and apply writes it to disk in the background, so
        // readers in this process see the new values at once.
        prefs(context).edit()
                .putString(KEY_IMAGE_URL, image)
                .putString(KEY_COLOR_START, theme.getStartColor())
                .putString(KEY_COLOR_END, theme.getEndColor())
                .putInt(KEY_ORIENTATION, theme.getOrientation())
                .apply();
    }

    public static long getLastSyncTime(Context context) {
        return prefs(context).getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public static void setLastSyncTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_LAST_SYNC_TIME, time).apply();
    }

    public static int getSleepTimerMinutes(Context context) {
        return prefs(context).getInt(KEY_SLEEP_TIMER_MINUTES, 0);
    }
}
