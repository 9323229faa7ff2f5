package com.miberio.photocutfree.ye;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.Navigator;
import com.miberio.photocutfree.task.ErasedLoadTask;
import com.miberio.photocutfree.task.SaveImageTask;
import com.miberio.photocutfree.task.SmoothTask;
import com.miberio.photocutfree.widget.EraserView;

/**
 * Smooths the edges of the erased image by a chosen level, then saves it.
 */
public class SmoothActivity extends AppCompatActivity
{
  public Bitmap sourceBitmap;
  public Bitmap resultBitmap;
  public EraserView eraserView;
  public Navigator navigator = new Navigator(this);
  /**
   * Volatile because the seek bar writes it on the UI thread and another thread may read it in
   * smoothImage.
   */
  volatile int smoothLevel;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_smooth);
    eraserView = (EraserView)findViewById(R.id.erImageView);
    ImageView backImage = (ImageView)findViewById(R.id.back);
    TextView doneText = (TextView)findViewById(R.id.done);
    SeekBar smoothSeekBar = (SeekBar)findViewById(R.id.smoothSeekBar);

    backImage.setOnClickListener(this::onBackClicked);
    doneText.setOnClickListener(this::onDoneClicked);
    // ErasedLoadTask makes both clickable once the image has faded in.
    backImage.setClickable(false);
    doneText.setClickable(false);

    // Starts at the seek bar's initial position, so smoothing before any drag uses that level.
    smoothLevel = smoothSeekBar.getProgress();
    smoothSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        smoothLevel = progress;
      }

      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Smooths once each time a drag ends, not on every progress change during the drag.
        new SmoothTask(SmoothActivity.this).execute();
      }
    });

    new ErasedLoadTask(this, backImage, doneText).execute();
  }

  private void onBackClicked(View v)
  {
    // SmoothSaveTask cached the image bytes, so the eraser opens on the same image.
    Intent intent = new Intent(this, EraserActivity.class);
    // The same data URI is passed back, so the eraser gets what this screen got.
    intent.setData(getIntent().getData());
    navigator.open(intent, true);
  }

  private void onDoneClicked(View v)
  {
    new SaveImageTask(this).execute();
  }

  /**
   * Writes sourceBitmap into resultBitmap with its edges feathered: each pixel's alpha is lowered
   * to the mean alpha of the square of radius smoothLevel around it. Level 0 is a plain copy.
   */
  public void smoothImage()
  {
    int radius = smoothLevel;
    int width = sourceBitmap.getWidth();
    int height = sourceBitmap.getHeight();
    // The pixel array uses row-major order with stride width. The same layout is used to read and
    // write.
    int[] pixels = new int[width * height];
    sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    // At radius 0 the pixels go back unchanged.
    if (radius > 0) {
      // sums[(y + 1) * (width + 1) + x + 1] holds the alpha sum of the rectangle 0,0 to x,y.
      int stride = width + 1;
      // long sums, since an int total of 255 per pixel overflows at about 8.4 million pixels.
      long[] sums = new long[stride * (height + 1)];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // >>> 24 gives the alpha as 0..255, without sign extension.
          sums[(y + 1) * stride + x + 1] = (pixels[y * width + x] >>> 24)
                  + sums[y * stride + x + 1] + sums[(y + 1) * stride + x] - sums[y * stride + x];
        }
      }
      for (int y = 0; y < height; y++) {
        // The window is clipped at the image edges, so edge pixels average over fewer pixels.
        int top = Math.max(0, y - radius);
        int bottom = Math.min(height, y + radius + 1);
        for (int x = 0; x < width; x++) {
          int left = Math.max(0, x - radius);
          int right = Math.min(width, x + radius + 1);
          long sum = sums[bottom * stride + right] - sums[top * stride + right]
                  - sums[bottom * stride + left] + sums[top * stride + left];
          // The clipped area is at least 1, so the division is never by zero. Example: radius 1 by
          // a column of three transparent pixels gives 6*255/9 = 170.
          int mean = (int)(sum / ((long)(right - left) * (bottom - top)));
          int pixel = pixels[y * width + x];
          // Alpha only falls, and the colour bits are kept. Interior pixels of an opaque area keep
          // 255.
          if (mean < (pixel >>> 24)) {
            pixels[y * width + x] = (mean << 24) | (pixel & 0xFFFFFF);
          }
        }
      }
    }
    // resultBitmap must be mutable and at least this size, or setPixels throws.
    resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }
}
