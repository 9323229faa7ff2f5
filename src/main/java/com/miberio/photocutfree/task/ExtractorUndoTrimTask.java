/*
 * Persists an extractor bitmap under the given path in the background. It then discards every
 * extractor redo state, trims the oldest extractor undo states down to the limit and refreshes the
 * extractor buttons on the UI thread.
 */
package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.miberio.photocutfree.ye.EraserActivity;

public final class ExtractorUndoTrimTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;
    final Bitmap bitmap;

    public ExtractorUndoTrimTask(final EraserActivity activity, final Bitmap bitmap, final String path) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.path = path;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        final byte[] bytes = BitmapStorage.encodeBitmap(bitmap);
        BitmapStorage.writeBytes(activity, path, bytes);

        while (activity.extractorRedoList.size() > 0) {
            BitmapStorage.deleteFile(activity, activity.extractorRedoList.get(0));
            activity.extractorRedoList.remove(0);
        }

        // Drop the oldest undo states, keeping the base state at the end of the list.
        while (activity.extractorUndoList.size() > activity.maxUndoRedoCount && activity.extractorUndoList.size() > 3) {
            // Index size - 2 is the oldest state other than the base. Example: a limit of 5 with 7
            // entries deletes index 5, then index 4, leaving 5. At least 3 entries always remain.
            final int deleteIndex = activity.extractorUndoList.size() - 2;
            BitmapStorage.deleteFile(activity, activity.extractorUndoList.get(deleteIndex));
            activity.extractorUndoList.remove(deleteIndex);
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        activity.updateExtractorButtons(true);

        super.onPostExecute(result);
    }
}
