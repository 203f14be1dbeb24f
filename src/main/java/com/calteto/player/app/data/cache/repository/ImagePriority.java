package com.calteto.player.app.data.cache.repository;

import com.bumptech.glide.Priority;

public enum ImagePriority {
    HIGH(Priority.HIGH);

    public final Priority priority;

    ImagePriority(Priority priority) {
        this.priority = priority;
    }
}
