/*
 * Writes the activity's resultBitmap as a PNG, named by the current time, into a folder under the
 * public Pictures directory, registers it with MediaStore and then opens SavedActivity on the new
 * file. Compression runs in the background through a ProgressOutputStream whose ProgressForwarder
 * calls updateProgress. From there, progress passes through publishProgress to onProgressUpdate
 * and the dialog's progress bar. A successful save also raises the rating counter that
 * ImageLoadTask reads.
 */
package com.miberio.photocutfree.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.ProgressOutputStream;
import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.SavedActivity;
import com.miberio.photocutfree.ye.SmoothActivity;

import java.io.File;
import java.io.IOException;

public final class SaveImageTask extends AsyncTask{
    final SmoothActivity activity;
    HorizontalProgressDialog progressDialog;

    public SaveImageTask(SmoothActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the absolute path of the written file, or null when any step throws; in that case
     * the counter is left unchanged and no screen opens.
     */
    private String saveImage() {
        String path = null;
        try {
            final File dstRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), (String) activity.getResources().getText(R.string.save_directory));
            dstRoot.mkdirs();
            final File imgFile = new File(dstRoot, System.currentTimeMillis() + ".png");

            // The progress maximum is half the bitmap's byte count; a bitmap of 4,000,000 bytes
            // gives a total of 2,000,000.
            final int imageSize = activity.resultBitmap.getByteCount() / 2;
            final ProgressOutputStream out = new ProgressOutputStream(imgFile);
            out.listener = new ProgressForwarder(this, imageSize);

            final boolean compressed;
            try {
                compressed = activity.resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                out.close();
            }
            // A PNG that could not be written fully is not listed, counted or opened.
            if (!compressed) {
                throw new IOException("PNG compression failed: " + imgFile);
            }

            // SAVE TO ALBUM
            final ContentResolver cr = activity.getContentResolver();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, imgFile.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imgFile.getName());
            values.put(MediaStore.Images.Media.DATE_TAKEN, imgFile.lastModified());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + dstRoot.getName());
            // The relative path files the row under the folder just written to, so galleries list
            // it there; MediaStore refuses a raw DATA path from apps on Android 10 and later.
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            path = imgFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a save that got through the whole try block counts toward the rating prompt, adding
        // one per saved image.
        if ( path != null ) {
            @SuppressLint("CommitPrefEdits") SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            int count = prefs.getInt("KEY_OF_RATING_EVENT_COUNT", 0);
            count++;

            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putInt("KEY_OF_RATING_EVENT_COUNT", count);
            prefEdit.apply();
        }

        return path;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return saveImage();
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected final void onProgressUpdate(Object[] args) {
        // Each update carries the two values packed by updateProgress, position first and total
        // second.
        Integer[] values = (Integer[]) args;
        super.onProgressUpdate(values);
        int pos = values[0];
        int total = values[1];

        final ProgressBar progressBar = progressDialog.progressBar;
        // A total below 2, which comes from a bitmap of under four bytes, hides the bar and leaves
        // its range unchanged.
        if ( total < 2 ) {
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(total);
        progressBar.setProgress(pos);
    }

    @Override
    protected final void onPostExecute(Object result) {
        String newPath = (String) result;
        if ( newPath != null ) {
            final Intent intent = new Intent(activity, SavedActivity.class);
            final Uri uri = Uri.parse(newPath);
            intent.setData(uri);

            // The file path itself becomes the intent's data URI; the slide transition is set
            // right after opening so it applies to this navigation.
            activity.navigator.open(intent, true);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);
    }

    /**
     * Called from the compressing thread through ProgressForwarder; publishProgress hands the pair
     * to onProgressUpdate on the UI thread.
     */
    public void updateProgress(int pos, int total) {
        publishProgress(new Integer[]{pos, total});
    }

}
