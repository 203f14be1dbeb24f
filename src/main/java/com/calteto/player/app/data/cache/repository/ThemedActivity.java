package com.calteto.player.app.data.cache.repository;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompatActivity that the screens build on. It hands out the support action bar wrapped in
 * a ToolbarController, or null while there is none.
 */
public class ThemedActivity extends AppCompatActivity {

    public ToolbarController getToolbarController() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? new ToolbarController(actionBar) : null;
    }
}
