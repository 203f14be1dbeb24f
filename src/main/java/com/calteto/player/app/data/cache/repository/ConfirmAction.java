package com.calteto.player.app.data.cache.repository;

/**
 * A button action of a confirm dialog.
 */
public interface ConfirmAction {
    void execute();
}
