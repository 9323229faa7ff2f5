/*
 * Persists an eraser bitmap under the given path in the background. It then discards every eraser
 * redo state, trims the oldest eraser undo states down to the limit and refreshes the eraser
 * buttons on the UI thread.
 */
package com.miberio.photocutfree.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.miberio.photocutfree.ye.EraserActivity;

public final class UndoTrimTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;
    final Bitmap bitmap;

    public UndoTrimTask(final EraserActivity activity, final Bitmap bitmap, final String path) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.path = path;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        final byte[] bytes = BitmapStorage.encodeBitmap(bitmap);
        BitmapStorage.writeBytes(activity, path, bytes);

        while (activity.eraserRedoList.size() > 0) {
            BitmapStorage.deleteFile(activity, activity.eraserRedoList.get(0));
            activity.eraserRedoList.remove(0);
        }

        // Drop the oldest undo states, keeping the base state at the end of the list.
        while (activity.eraserUndoList.size() > activity.maxUndoRedoCount && activity.eraserUndoList.size() > 3) {
            // Index size - 2 is the oldest entry above the base at the end. Example: a limit of 5
            // with 6 entries deletes index 4, leaving 5. The size > 3 check keeps at least 3
            // entries.
            final int deleteIndex = activity.eraserUndoList.size() - 2;
            BitmapStorage.deleteFile(activity, activity.eraserUndoList.get(deleteIndex));
            activity.eraserUndoList.remove(deleteIndex);
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        activity.updateEraserButtons(true);

        super.onPostExecute(result);
    }
}
