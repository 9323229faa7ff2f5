/*
 * Turns the cropped image bytes into the editor's working state and then shows it. On a background
 * thread it decodes the bytes, builds the eraser, extractor and marker bitmaps with their canvases
 * on the activity, seeds or restores the undo lists, sizes the undo limit from memory, and reports
 * whether the original and eraser bitmaps exist. On the UI thread a successful load binds those
 * bitmaps to the eraser view and fades it in, while a failure closes the activity. The progress
 * dialog is dismissed either way.
 */
package com.miberio.photocutfree.task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.EraserActivity;

public final class CroppedLoadTask extends AsyncTask<Object, Object, Object> {
    final EraserActivity activity;
    HorizontalProgressDialog progressDialog;

    public CroppedLoadTask(final EraserActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(this.activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(final Object... params) {
        // params[0] must be the byte array; a null array yields false instead of an exception.
        return loadFromBytes((byte[]) params[0]);
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean loaded = (Boolean) result;
        if (loaded && activity.eraserView != null) {
            activity.updateEraserButtons(true);
            activity.updateExtractorButtons(true);

            activity.eraserView.setBitmap(activity.eraserBitmap);
            activity.eraserView.setOriginalBitmap(activity.originalBitmap);
            activity.eraserView.setMarkerBitmap(activity.extractorSourceBitmap);
            activity.eraserView.invalidate();
            activity.selectTool(activity.selectedEraserId, activity.selectedExtractorId);

            final ObjectAnimator animator = ObjectAnimator.ofFloat(activity.eraserView, View.ALPHA, 0f, 1f);
            animator.setDuration(500);
            // The back and done controls become clickable only once the 500 ms fade-in has ended.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    if (activity.backImage != null) {
                        activity.backImage.setClickable(true);
                    }
                    if (activity.doneText != null) {
                        activity.doneText.setClickable(true);
                    }
                }
            });
            animator.start();
        } else {
            activity.finish();
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        super.onPostExecute(loaded);
    }

    private Boolean loadFromBytes(final byte[] bytes) {
        try {
            if (bytes == null) return false;
            // decodeByteArray returns null for bytes it cannot decode, and that is reported as a
            // failed load just below.
            final Bitmap croppedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            final long now = System.currentTimeMillis();
            if (croppedBitmap == null) return false;

            activity.originalBitmap = croppedBitmap;
            activity.imageWidth = activity.originalBitmap.getWidth();
            activity.imageHeight = activity.originalBitmap.getHeight();
            // The eraser layer starts as a full copy of the original at the same size, drawn at
            // the origin.
            activity.eraserBitmap = Bitmap.createBitmap((int) activity.imageWidth, (int) activity.imageHeight, Bitmap.Config.ARGB_8888);
            activity.eraserCanvas = new Canvas(activity.eraserBitmap);
            activity.eraserCanvas.drawBitmap(activity.originalBitmap, 0f, 0f, null);
            // The cropped image is the base entry of the eraser undo list, at index 0, and is
            // cached and stored under the same key.
            activity.eraserUndoList.add(0, "cropped.bitmapbytes");
            activity.bitmapCache.put("cropped.bitmapbytes", croppedBitmap);
            BitmapStorage.writeBytes(activity, "cropped.bitmapbytes", bytes);


            activity.extractorBitmap = Bitmap.createBitmap((int) activity.imageWidth, (int) activity.imageHeight, Bitmap.Config.ARGB_8888);
            activity.waterShedCanvas = new Canvas(activity.extractorBitmap);

            activity.extractorSourceBitmap = Bitmap.createBitmap((int) activity.imageWidth, (int) activity.imageHeight, Bitmap.Config.ARGB_8888);
            activity.extractorCanvas = new Canvas(activity.extractorSourceBitmap);

            // A non-empty extractor undo list means an earlier state exists, so its newest entry
            // is read back from storage and redrawn. Otherwise the still blank extractor source
            // bitmap is copied and saved as the base entry.
            if (activity.extractorUndoList.size() > 0) {
                final String undoPath = activity.extractorUndoList.get(0);
                final byte[] undoBytes = BitmapStorage.readBytes(activity, undoPath);
                final Bitmap undoBitmap = BitmapStorage.decodeBitmap(undoBytes);
                activity.bitmapCache.put(undoPath, undoBitmap);
                activity.extractorCanvas.drawBitmap(undoBitmap, 0f, 0f, null);

            } else {
                final Bitmap undoBitmap = activity.extractorSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                final String undoPath = BitmapStorage.createFileName();
                activity.bitmapCache.put(undoPath, undoBitmap);
                activity.extractorUndoList.add(0, undoPath);
                final byte[] undoBytes = BitmapStorage.encodeBitmap(undoBitmap);
                BitmapStorage.writeBytes(activity, undoPath, undoBytes);
            }

            // With the extractor tool selected, the marker starts as a copy of the eraser layer
            // and the watershed runs right away.
            if (activity.selectedEraserId == R.id.extractor) {
                activity.markerBitmap = activity.eraserBitmap.copy(Bitmap.Config.ARGB_8888, true);
                activity.runWaterShed();
            }

            // The undo limit is the memory budget divided by the image size in KiB and by 3,
            // clamped to 5..200. Example: a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, so
            // 3906; a budget of 600000 gives 600000 / 3906 = 153, then 153 / 3 = 51.
            final long originalBitmapSize = Math.max(activity.originalBitmap.getByteCount() / 1024, 1);
            final long remainedSize = BitmapStorage.memoryBudget(activity);
            activity.maxUndoRedoCount = remainedSize / originalBitmapSize / 3;
            activity.maxUndoRedoCount = Math.max(activity.maxUndoRedoCount, 5);
            activity.maxUndoRedoCount = Math.min(activity.maxUndoRedoCount, 200);

            // Keep the progress dialog visible for at least 500 ms.
            final long elapsed = System.currentTimeMillis() - now;
            // The time is measured from just after decoding, so decode time is not counted.
            if (elapsed < 500) {
                try {
                    Thread.sleep(500 - elapsed);
                } catch (final InterruptedException e) {

                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // The result reads the activity's fields rather than whether the try block finished. An
        // exception is only printed, and the presence of both bitmaps alone decides the outcome.
        return activity.originalBitmap != null && activity.eraserBitmap != null;
    }
}
