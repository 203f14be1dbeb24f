package com.calteto.player.app.data.cache.repository;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * The signature of the background image in Glide's caches; another version loads it anew.
 */
public class ThumbnailCache implements Key {
    private final int version;

    public ThumbnailCache(int version) {
        this.version = version;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(4).putInt(version).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThumbnailCache && ((ThumbnailCache) o).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }
}
