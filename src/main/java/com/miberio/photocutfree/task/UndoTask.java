/*
 * Steps the extractor back to the state stored at the given path. In the background the bitmap is
 * read, decoded, cached and drawn onto the cleared extractor canvas. The newest undo entry then
 * moves to the front of the redo list and the watershed reruns. The UI then redraws and refreshes
 * the extractor buttons.
 */
package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

public final class UndoTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;
    HorizontalProgressDialog progressDialog;

    public UndoTask(final EraserActivity activity, final String path) {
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
        activity.extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        activity.extractorCanvas.drawBitmap(bitmap, 0f, 0f, null);

        // Index 0 holds the newest state, so this moves the state being undone to the redo list;
        // the given path is only drawn, not moved between lists.
        final String originalPath = activity.extractorUndoList.get(0);
        activity.extractorRedoList.add(0, originalPath);
        activity.extractorUndoList.remove(originalPath);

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
