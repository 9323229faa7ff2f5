/*
 * Flood-fills the eraser bitmap from a seed point inside a rectangular region. The region's pixels
 * are copied into an array, filled by native code using the activity's auto threshold, and written
 * back. Afterwards the view is redrawn, an eraser snapshot is saved and the dialog is closed.
 */
package com.miberio.photocutfree.task;

import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

public final class FloodFillTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final int width;
    final int seedY;
    final int top;
    final int seedX;
    final int left;
    final int height;
    HorizontalProgressDialog progressDialog;

    public FloodFillTask(
            final EraserActivity activity,
            final int width,
            final int seedY,
            final int top,
            final int seedX,
            final int left,
            final int height) {
        this.activity = activity;
        this.width = width;
        this.seedY = seedY;
        this.top = top;
        this.seedX = seedX;
        this.left = left;
        this.height = height;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        // Index of the seed pixel inside the copied region.
        final int index = (seedY - top) * width + (seedX - left);
        final int[] pixels = new int[width * height];
        // The region must lie within the bitmap, or getPixels and setPixels throw.
        activity.eraserBitmap.getPixels(pixels, 0, width, left, top, width, height);
        // The threshold is truncated to an int before the native call.
        activity.mNativeObject.nativeFloodFill(pixels, width, height, index, (int) activity.autoThreshold);
        activity.eraserBitmap.setPixels(pixels, 0, width, left, top, width, height);
        return null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        if (activity.eraserView != null) {
            activity.eraserView.invalidate();
        }
        activity.saveEraserSnapshot();
        activity.seekChanged = true;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onPostExecute(result);
    }
}
