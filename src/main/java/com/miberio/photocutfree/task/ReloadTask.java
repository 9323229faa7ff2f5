/*
 * Restores an earlier eraser state. The bitmap at the given path is read and decoded in the
 * background. On the UI thread it is cached, replaces the eraser canvas contents and is redrawn,
 * and the current newest undo entry moves to the front of the redo list. Buttons update and the
 * dialog closes even when decoding fails.
 */
package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

public final class ReloadTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;
    HorizontalProgressDialog progressDialog;

    public ReloadTask(final EraserActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        final byte[] bytes = BitmapStorage.readBytes(activity, path);
        return BitmapStorage.decodeBitmap(bytes);
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Bitmap bitmap = (Bitmap) result;
        // A null bitmap means the read or decode failed, and both lists are left unchanged.
        if (bitmap != null) {
            activity.bitmapCache.put(path, bitmap);
            activity.eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            activity.eraserCanvas.drawBitmap(bitmap, 0f, 0f, null);
            activity.eraserView.invalidate();

            // The newest state is at index 0; remove(Object) drops its first match, which is that
            // same entry.
            final String originalPath = activity.eraserUndoList.get(0);
            activity.eraserRedoList.add(0, originalPath);
            activity.eraserUndoList.remove(originalPath);
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        activity.updateEraserButtons(true);

        super.onPostExecute(bitmap);
    }


}
