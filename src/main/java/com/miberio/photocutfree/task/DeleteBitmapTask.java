package com.miberio.photocutfree.task;

import android.os.AsyncTask;

import com.miberio.photocutfree.ye.EraserActivity;

/**
 * Removes the stored file of an eraser state that undoEraserStep dropped from the undo list.
 */
public final class DeleteBitmapTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    final String path;

    public DeleteBitmapTask(final EraserActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        // Deleting happens off the UI thread. Nothing reads the boolean result.
        return BitmapStorage.deleteFile(activity, path);
    }
}
