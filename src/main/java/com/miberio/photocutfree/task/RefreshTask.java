/*
 * Reruns the watershed on a background thread behind a progress dialog, then redraws the eraser
 * view when it still exists. The watershed's return value becomes the task result.
 */
package com.miberio.photocutfree.task;

import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

public final class RefreshTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    HorizontalProgressDialog progressDialog;

    public RefreshTask(final EraserActivity activity) {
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
        // The result is only passed on to super; the view is refreshed by the invalidate in
        // onPostExecute.
        return activity.runWaterShed();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        if (activity.eraserView != null) {
            activity.eraserView.invalidate();
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onPostExecute(result);
    }

}
