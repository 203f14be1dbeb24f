package com.calteto.player.app.data.cache.repository;

/**
 * An item of a cached list that can be marked as a favorite.
 */
public interface FavoriteItem {
    long getId();

    void setFavorite(boolean favorite);
}
