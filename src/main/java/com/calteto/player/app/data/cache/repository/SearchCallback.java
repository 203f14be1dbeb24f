package com.calteto.player.app.data.cache.repository;

/**
 * What a screen hears from the SearchView that BaseActivity.setupSearchView wires.
 */
public interface SearchCallback {
    void onSearchOpen();

    void onQuerySubmit(String query);

    void onQueryChange(String query);

    void onClose();
}
