/*
 * Loads the bitmap at the SavedActivity's savedPath on a background thread behind a progress
 * dialog, then fades it into the activity's eraserView, or closes the activity if nothing loaded.
 * Before the image is shown, a rating prompt may open, driven by three shared-preference values:
 * an event counter that SaveImageTask raises on each successful save, plus a done flag and a
 * denied flag. Each dialog button writes one of these through the same editor and applies it at
 * once.
 */
package com.miberio.photocutfree.task;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.share.BitmapLoader;
import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.SavedActivity;

public final class ImageLoadTask extends AsyncTask{
    final SavedActivity activity;
    HorizontalProgressDialog progressDialog;

    public ImageLoadTask(SavedActivity activity) {
        this.activity = activity;
    }

    /**
     * Pads the load to at least 500 ms: a load of 120 ms is followed by a 380 ms sleep, while one
     * of 700 ms returns at once. An interrupted sleep just returns the bitmap early.
     */
    private Bitmap loadBitmap() {
        final long begin = System.currentTimeMillis();

        final Bitmap picture = BitmapLoader.loadBitmap(activity.savedPath);

        final long time = System.currentTimeMillis() - begin;
        if ( time < 500 ) {
            try {
                Thread.sleep(500 - time);
            } catch (InterruptedException ignored) {
            }
        }
        return picture;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return loadBitmap();
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Bitmap loadedBitmap = (Bitmap) result;
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        if ( loadedBitmap != null && activity.eraserView != null ) {
            final Context contextRef = activity;
            @SuppressLint("CommitPrefEdits") final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef);
            final int count = prefs.getInt("KEY_OF_RATING_EVENT_COUNT", 0);
            final boolean isRatingDone = prefs.getBoolean("KEY_OF_RATING_IS_DONE", false);
            final boolean isRatingDenied = prefs.getBoolean("KEY_OF_RATING_IS_DENIED", false);
            // The prompt appears only after at least four counted events and only while the user
            // has neither rated nor declined; count 4 with both flags false shows it, count 3 does
            // not. The image is set below whether or not the dialog opens.
            if ( count >= 4 && !isRatingDone && !isRatingDenied ) {
                final SharedPreferences.Editor prefEdit = prefs.edit();
                new AlertDialog.Builder(contextRef).
                        setTitle(contextRef.getText(R.string.rating_title)).
                        setMessage(contextRef.getText(R.string.rating_message)).
                        setPositiveButton(contextRef.getText(R.string.rating_ok), (dialog, which) -> onRatingOk(prefEdit, contextRef, dialog, which)).
                        setNeutralButton(contextRef.getText(R.string.rating_later), (dialog, which) -> onRatingLater(prefEdit, dialog, which)).
                        setNegativeButton(contextRef.getText(R.string.ratinge_no), (dialog, which) -> onRatingNo(prefEdit, dialog, which)).
                        setOnCancelListener(dialog -> onRatingCancel(prefEdit, dialog)).
                        show();
            }
            activity.eraserView.setBitmap(loadedBitmap);
            activity.eraserView.invalidate();
            ObjectAnimator animator = ObjectAnimator.ofFloat(activity.eraserView, View.ALPHA, 0, 1);
            animator.setDuration(500);
            animator.start();
        } else {
            activity.finish();
        }
        super.onPostExecute(result);
    }

    /**
     * Marking the rating done stops all later prompts; any exception from rateApp is swallowed, so
     * the flag stays set even if rating fails to open.
     */
    private static void onRatingOk(SharedPreferences.Editor prefEdit, Context contextRef, DialogInterface dlg, int which) {
        prefEdit.putBoolean("KEY_OF_RATING_IS_DONE", true);
        prefEdit.apply();

        try {
            AppUtils.rateApp(contextRef);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Resetting the counter to zero means four more counted events must pass before the prompt
     * comes back.
     */
    private static void onRatingLater(SharedPreferences.Editor prefEdit, DialogInterface dlg, int which) {
        prefEdit.putInt("KEY_OF_RATING_EVENT_COUNT", 0);
        prefEdit.apply();
    }

    /**
     * Setting the denied flag stops the prompt for good.
     */
    private static void onRatingNo(SharedPreferences.Editor prefEdit, DialogInterface dlg, int which) {
        prefEdit.putBoolean("KEY_OF_RATING_IS_DENIED", true);
        prefEdit.apply();
    }

    /**
     * Cancelling the dialog, for example with the back button, is handled like Later and resets
     * the counter.
     */
    private static void onRatingCancel(SharedPreferences.Editor prefEdit, DialogInterface dlg) {
        prefEdit.putInt("KEY_OF_RATING_EVENT_COUNT", 0);
        prefEdit.apply();
    }
}
