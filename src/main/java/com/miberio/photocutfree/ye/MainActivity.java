/*
 * The launch screen. Its pick button asks the system for any image through a content picker, and
 * when the pick comes back with a URI, that URI is passed as the data of the intent that opens
 * CropActivity.
 */
package com.miberio.photocutfree.ye;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.miberio.photocutfree.R;

/**
 * The launcher: picks a photo and opens the crop screen on it.
 */
public class MainActivity extends AppCompatActivity
{
  /**
   * Matched in onActivityResult so that only the result of this pick is acted on.
   */
  static final int REQUEST_PICK_IMAGE = 1;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    findViewById(R.id.pick).setOnClickListener(this::onPickClicked);
  }

  private void onPickClicked(View v)
  {
    // GET_CONTENT with an image type lets any app that provides images answer, and returns a URI
    // instead of a file path.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    startActivityForResult(intent, REQUEST_PICK_IMAGE);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick, or a result without a URI, does nothing and leaves the user on this
    // screen.
    if ((requestCode == REQUEST_PICK_IMAGE) && (resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
      Intent intent = new Intent(this, CropActivity.class);
      intent.setData(data.getData());
      // This screen is not finished, so going back from the crop screen returns here.
      startActivity(intent);
    }
  }
}
