/*
 * Reapplies one extractor state from the redo list. In the background it reads and decodes the
 * stored bitmap at the given path, caches it and replaces the extractor canvas contents with it.
 * It then moves the path from the redo list to the front of the undo list and reruns the
 * watershed. The UI then redraws and updates the extractor buttons.
 */
package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

public final class RedoTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;
    HorizontalProgressDialog progressDialog;

    public RedoTask(final EraserActivity activity, final String path) {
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
        final byte[] bytes1 = BitmapStorage.readBytes(activity, path);
        final Bitmap bitmap = BitmapStorage.decodeBitmap(bytes1);

        activity.bitmapCache.put(path, bitmap);
        // Clearing first matters because a bitmap with transparent areas would otherwise blend
        // over the previous state.
        activity.extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        activity.extractorCanvas.drawBitmap(bitmap, 0f, 0f, null);

        activity.extractorUndoList.add(0, path);
        activity.extractorRedoList.remove(path);

        activity.runWaterShed();

        return null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        if (activity.eraserView != null)
            activity.eraserView.invalidate();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        activity.updateExtractorButtons(true);
        super.onPostExecute(result);
    }
}
