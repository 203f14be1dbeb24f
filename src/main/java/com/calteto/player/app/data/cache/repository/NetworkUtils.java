package com.calteto.player.app.data.cache.repository;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class NetworkUtils {

    /**
     * Stored theme orientations are gradient angles in steps of 45 degrees, as in a gradient
     * drawable's android:angle: 0 runs left to right, 90 bottom to top.
     */
    private static final GradientDrawable.Orientation[] ORIENTATIONS = {
            GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BL_TR,
            GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.BR_TL,
            GradientDrawable.Orientation.RIGHT_LEFT, GradientDrawable.Orientation.TR_BL,
            GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.TL_BR};

    /**
     * Called before the cache folder is resolved; there is nothing to set up yet.
     */
    public static void init() {
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An angle that is not a multiple of 45 falls back to top to bottom.
     */
    public static GradientDrawable.Orientation getOrientation(int orientation) {
        int angle = ((orientation % 360) + 360) % 360;
        return angle % 45 == 0 ? ORIENTATIONS[angle / 45] : GradientDrawable.Orientation.TOP_BOTTOM;
    }
}
