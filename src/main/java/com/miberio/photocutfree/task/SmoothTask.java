/*
 * Runs the activity's smoothImage on a background thread while a progress dialog is shown, then
 * redraws the eraserView when present and dismisses the dialog. The task returns no result, so
 * onPostExecute does the same work whatever smoothImage produced.
 */
package com.miberio.photocutfree.task;

import android.os.AsyncTask;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.SmoothActivity;

public final class SmoothTask extends AsyncTask{
    final SmoothActivity activity;
    HorizontalProgressDialog progressDialog;

    public SmoothTask(SmoothActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        activity.smoothImage();
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if ( activity.eraserView != null) {
            activity.eraserView.invalidate();
        }
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);
    }
}
