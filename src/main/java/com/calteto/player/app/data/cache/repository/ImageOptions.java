package com.calteto.player.app.data.cache.repository;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide request options for the background image.
 */
public class ImageOptions extends RequestOptions {

    public ImageOptions defaults() {
        return (ImageOptions) centerCrop();
    }

    public ImageOptions setCache(ThumbnailCache cache) {
        return (ImageOptions) signature(cache);
    }

    public ImageOptions setPriority(ImagePriority priority) {
        return (ImageOptions) priority(priority.priority);
    }
}
