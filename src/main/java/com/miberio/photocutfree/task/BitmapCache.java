/*
 * Memory cache of bitmaps by string key; entries are weighed by byte count, so maxSize is a byte
 * budget and the least recently used bitmaps are evicted first.
 */
package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.miberio.photocutfree.ye.EraserActivity;

public final class BitmapCache extends LruCache<String, Bitmap> {

    final EraserActivity activity;

    public BitmapCache(final EraserActivity activity, final int maxSize) {
        super(maxSize);
        this.activity = activity;
    }

    @Override
    protected final int sizeOf(final String key, final Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
