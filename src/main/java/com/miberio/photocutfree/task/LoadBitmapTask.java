package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

/**
 * Eraser redo on a cache miss, the mirror of ReloadTask: the state at path is decoded in the
 * background, drawn, and moved from the redo front to the undo front on the UI thread.
 */
public final class LoadBitmapTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;
    HorizontalProgressDialog progressDialog;

    public LoadBitmapTask(final EraserActivity activity, final String path) {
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
        // A missing or undecodable file gives null, and nothing is drawn.
        return BitmapStorage.decodeBitmap(BitmapStorage.readBytes(activity, path));
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Bitmap bitmap = (Bitmap) result;
        if (bitmap != null) {
            activity.bitmapCache.put(path, bitmap);
            // Clears the layer first, because drawBitmap alone blends. Without the clear,
            // transparent pixels of the state would show the old layer beneath.
            activity.eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            activity.eraserCanvas.drawBitmap(bitmap, 0f, 0f, null);
            activity.eraserView.invalidate();

            // Only on success does the path move from redo to undo. remove drops its first equal
            // entry.
            activity.eraserUndoList.add(0, path);
            activity.eraserRedoList.remove(path);
        }

        // The dialog closes and the buttons come back even when the load failed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        activity.updateEraserButtons(true);

        super.onPostExecute(bitmap);
    }
}
