/*
 * Encodes the cropped bitmap as PNG in the background and hands the bytes to AppUtils.cacheBytes.
 * On success it moves on to the eraser screen with the same image URI. When no bitmap was given it
 * shows an error toast and returns to the main screen. A progress dialog covers the whole run.
 */
package com.miberio.photocutfree.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.widget.HorizontalProgressDialog;
import com.miberio.photocutfree.ye.CropActivity;
import com.miberio.photocutfree.ye.EraserActivity;
import com.miberio.photocutfree.ye.MainActivity;

import java.io.ByteArrayOutputStream;

public class ImageSaveTask extends AsyncTask<Object, Object, Object> {
    CropActivity activity;
    HorizontalProgressDialog progressDialog;

    public ImageSaveTask(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // objects[0] must be the cropped Bitmap; null yields false and skips encoding.
        Bitmap cropped = (Bitmap) objects[0];
        if (cropped == null) return false;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        cropped.compress(Bitmap.CompressFormat.PNG, 100, bs);
        AppUtils.cacheBytes(bs.toByteArray());
        return true;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The background step only returns Boolean values, so this unboxing cannot meet null.
        boolean saved = (boolean) result;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (saved) {
            Intent intent = new Intent(activity, EraserActivity.class);
            intent.setData(activity.imageUri);
            activity.navigator.open(intent, true);
        } else {
            Toast.makeText(activity, activity.getString(R.string.pic_error), Toast.LENGTH_LONG).show();
            activity.navigator.open(MainActivity.class, true);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new HorizontalProgressDialog(activity);
        progressDialog.show();
        super.onPreExecute();
    }
}
