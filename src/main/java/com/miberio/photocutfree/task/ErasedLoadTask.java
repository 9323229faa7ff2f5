/*
 * Restores an edit session from the bytes stored under "erased.bitmapbytes". A progress dialog
 * shows on the UI thread while the background step decodes the bytes, puts mutable copies into the
 * activity's sourceBitmap and resultBitmap fields and runs its smoothImage. The boolean returned
 * from doInBackground then picks one of two paths in onPostExecute: fade the result into the
 * activity's eraserView, or close the activity.
 */
package com.miberio.photocutfree.task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.SmoothActivity;

public final class ErasedLoadTask extends AsyncTask{
    final SmoothActivity activity;
    final ImageView imageView;
    final TextView textView;
    HorizontalProgressDialog progressDialog;

    public ErasedLoadTask(SmoothActivity activity, ImageView imageView, TextView textView) {
        this.activity = activity;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        final byte[] bytes = BitmapStorage.readBytes(activity, "erased.bitmapbytes");
        final Bitmap bitmap = BitmapStorage.decodeBitmap(bytes);
        if ( bitmap != null ) {
            // Copying to a mutable ARGB_8888 bitmap lets later steps draw into it; the result is
            // copied from the source, so the two fields hold separate bitmaps.
            activity.sourceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true); // mutable
            activity.resultBitmap = activity.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true); // mutable
            activity.smoothImage();
            // Success needs both fields still set after smoothImage has run; a failed decode goes
            // straight to false.
            if ( activity.sourceBitmap != null && activity.resultBitmap != null ) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean ok = (Boolean) result;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A failed load, or an activity with no eraserView, closes the activity rather than
        // leaving it without an image.
        if ( ok && activity.eraserView != null) {
            activity.eraserView.setBitmap(activity.resultBitmap);
            activity.eraserView.invalidate();
            ObjectAnimator animator = ObjectAnimator.ofFloat(activity.eraserView, View.ALPHA, 0, 1);
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (imageView != null) {
                        imageView.setClickable(true);
                    }
                    if (textView != null) {
                        textView.setClickable(true);
                    }
                }
            });
            animator.start();
        } else {
            activity.finish();
        }
        super.onPostExecute(result);
    }

}
