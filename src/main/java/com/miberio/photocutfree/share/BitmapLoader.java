package com.miberio.photocutfree.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a saved image file.
 */
public final class BitmapLoader {
    private BitmapLoader() {
    }

    /**
     * Returns the bitmap at path, or null when the file is missing or not an image.
     */
    public static Bitmap loadBitmap(String path) {
        // decodeFile also gives null for a missing or undecodable file, so callers check only one
        // value.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
