/*
 * Receives a Glide bitmap load and sets it as a RelativeLayout's background, wrapped in a
 * BitmapDrawable with the context's resources; the placeholder is shown while the load runs.
 */
package com.calteto.player.app.data.cache.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * A Glide target that shows the loaded bitmap, and the placeholder meanwhile, as a layout's
 * background.
 */
public class LayoutBackgroundTarget extends CustomTarget<Bitmap> {
    private final Context context;
    private final RelativeLayout layout;

    /**
     * The no-argument CustomTarget constructor asks Glide for the image at its original size.
     */
    public LayoutBackgroundTarget(Context context, RelativeLayout layout) {
        this.context = context;
        this.layout = layout;
    }

    public void onBitmapReady(Bitmap resource) {
        layout.setBackground(new BitmapDrawable(context.getResources(), resource));
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        onBitmapReady(resource);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // A null placeholder leaves whatever background the layout already had.
        if (placeholder != null) {
            layout.setBackground(placeholder);
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
