package com.calteto.player.app.data.cache.repository;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;

/**
 * Styles the support action bar for BaseActivity.
 */
public class ToolbarController {
    private final ActionBar actionBar;

    public ToolbarController(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setHomeEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /**
     * Shows home as up.
     */
    public void setHomeVisible(boolean visible) {
        actionBar.setDisplayHomeAsUpEnabled(visible);
    }

    public void setHomeIcon(Drawable icon) {
        actionBar.setHomeAsUpIndicator(icon);
    }

    public void setElevation(float elevation) {
        actionBar.setElevation(elevation);
    }

    public void setTitle(String title) {
        actionBar.setTitle(title);
    }

    public void setBackground(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }
}
