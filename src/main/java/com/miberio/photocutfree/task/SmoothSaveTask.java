/*
 * Saves the current eraser bitmap under "erased.bitmapbytes" in the background. When the write
 * succeeds, it caches the image bytes and opens the smoothing screen for the same image URI. The
 * progress dialog is dismissed whether or not the save worked.
 */
package com.miberio.photocutfree.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;
import com.miberio.photocutfree.ye.SmoothActivity;

public final class SmoothSaveTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    HorizontalProgressDialog progressDialog;

    public SmoothSaveTask(final EraserActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        BitmapStorage.deleteFile(activity, "erased.bitmapbytes");
        // writeBytes's return value becomes the task result, which onPostExecute unboxes as a
        // Boolean.
        return BitmapStorage.writeBytes(activity, "erased.bitmapbytes", BitmapStorage.encodeBitmap(activity.eraserBitmap));
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean saved = (Boolean) result;
        // On failure nothing else happens, so the user stays on the eraser screen after the dialog
        // closes.
        if (saved) {
            final Intent intent = new Intent(activity, SmoothActivity.class);
            AppUtils.cacheBytes(activity.imageBytes);
            intent.setData(activity.imageUri);
            activity.navigator.open(intent, true);
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onPostExecute(saved);
    }
}
