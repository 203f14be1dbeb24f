package com.calteto.player.app.data.cache.repository;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemUtils {

    /**
     * The item's action view, which is the SearchView of a search item.
     */
    public static View getSearchView(MenuItem item) {
        return item.getActionView();
    }
}
