/*
 * Resets the extractor layers on a background thread. Every redo state and every undo state but
 * the last are deleted from storage and from the lists, the marker bitmap is released and the
 * extractor canvas is wiped. The extractor button stays disabled from start to finish.
 */
package com.miberio.photocutfree.task;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import com.miberio.photocutfree.ye.EraserActivity;

public final class ClearLayersTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;

    public ClearLayersTask(final EraserActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        activity.extractorButton.setEnabled(false);
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        // The newest states sit at index 0, so removing from the front until one entry is left
        // keeps the base state at the end.
        while (activity.extractorUndoList.size() > 1) {
            BitmapStorage.deleteFile(activity, activity.extractorUndoList.get(0));
            activity.extractorUndoList.remove(0);
        }

        while (activity.extractorRedoList.size() > 0) {
            BitmapStorage.deleteFile(activity, activity.extractorRedoList.get(0));
            activity.extractorRedoList.remove(0);
        }

        if (activity.markerBitmap != null) {
            activity.markerBitmap.recycle();
            activity.markerBitmap = null;
        }
        activity.extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

        return null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        activity.updateExtractorButtons(true);
        activity.extractorButton.setEnabled(true);
        super.onPostExecute(result);
    }
}
