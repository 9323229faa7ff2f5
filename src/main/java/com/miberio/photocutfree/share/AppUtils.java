/*
 * Static helpers shared by the screens. One static slot holds an image as bytes between screens, a
 * dialog shows the how-to-use text with a button that only closes it, and an intent opens the
 * app's page in a store app through the market scheme.
 */
package com.miberio.photocutfree.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.callback.EmptyClickListener;

/**
 * Shared helpers: the cropped PNG handed between screens in memory, the how-to-use dialog and the
 * store page.
 */
public final class AppUtils {
    /**
     * Holds one image at a time for the process: each cacheBytes replaces the last, and it is null
     * until the first call.
     */
    private static byte[] imageBytes;

    private AppUtils() {
    }

    public static void cacheBytes(byte[] bytes) {
        // The array itself is kept, so later writes into it by the caller show up in
        // getImageBytes.
        imageBytes = bytes;
    }

    public static byte[] getImageBytes() {
        return imageBytes;
    }

    public static void openHowToUse(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.how_to_use)
                .setPositiveButton(R.string.ok, new EmptyClickListener())
                .show();
    }

    public static void rateApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
