/*
 * Opens on the image whose file path arrives as the intent's data URI. It keeps that path and the
 * view in public fields, then starts a background ImageLoadTask with the activity.
 */
package com.miberio.photocutfree.ye;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.task.ImageLoadTask;
import com.miberio.photocutfree.widget.EraserView;

/**
 * Shows the saved PNG, whose path SaveImageTask put in the intent's data.
 */
public class SavedActivity extends AppCompatActivity
{
  public String savedPath;
  public EraserView eraserView;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_saved);
    eraserView = (EraserView)findViewById(R.id.erImageView);
    Uri data = getIntent().getData();
    // Only the path part of the URI is kept; with no data the path stays null.
    savedPath = (data == null) ? null : data.getPath();
    // Started last, once savedPath and eraserView are both set.
    new ImageLoadTask(this).execute();
  }
}
