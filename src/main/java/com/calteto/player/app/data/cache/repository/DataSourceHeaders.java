/*
 * Returns an empty, unmodifiable header map for any ExoPlayer data source, ignoring the argument.
 */
package com.calteto.player.app.data.cache.repository;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.Map;

public final class DataSourceHeaders {

    public static Map emptyHeaders(DataSource dataSource) {
        return Collections.<String, String>emptyMap();
    }
}
