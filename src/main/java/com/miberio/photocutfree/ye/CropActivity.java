package com.miberio.photocutfree.ye;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.Navigator;
import com.miberio.photocutfree.task.ImageSaveTask;
import com.miberio.photocutfree.widget.EraserView;

import java.io.InputStream;

/**
 * Shows the picked image to pan and zoom; done keeps the part that is visible and hands it to the
 * eraser.
 */
public class CropActivity extends AppCompatActivity
{
  public Uri imageUri;
  public Navigator navigator = new Navigator(this);
  EraserView eraserView;
  Bitmap imageBitmap;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop);
    imageUri = getIntent().getData();
    eraserView = (EraserView)findViewById(R.id.erImageView);

    imageBitmap = loadImage();
    // An image that can't be read goes the way of a failed crop: an error and the main screen.
    if (imageBitmap == null) {
      // An explicit one-element array, so params[0] is null. A bare null would pass a null params
      // array.
      new ImageSaveTask(this).execute(new Object[] { null });
      return;
    }
    eraserView.setBitmap(imageBitmap);
    eraserView.setOnTouchListener((v, event) -> eraserView.handleTouch(event));
    findViewById(R.id.done).setOnClickListener(this::onDoneClicked);
  }

  private Bitmap loadImage()
  {
    // A null or unreadable URI, or an image that cannot be decoded, all end as null through the
    // catch.
    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
      return BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      return null;
    }
  }

  private void onDoneClicked(View v)
  {
    Rect rect = eraserView.getVisibleRectOnImage();
    Bitmap cropped = null;
    // A null rect leaves cropped null, which ImageSaveTask handles like an unreadable image.
    if (rect != null) {
      // The rect must lie inside the image, or createBitmap throws IllegalArgumentException.
      cropped = Bitmap.createBitmap(imageBitmap, rect.left, rect.top, rect.width(), rect.height());
    }
    new ImageSaveTask(this).execute(cropped);
  }
}
