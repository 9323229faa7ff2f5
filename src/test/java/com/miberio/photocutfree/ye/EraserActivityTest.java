package com.miberio.photocutfree.ye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Button;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.task.BitmapStorage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EraserActivityTest extends AppTestCase {

    @Test
    public void opensOnTheCroppedImage() {
        Bitmap image = twoColours();
        AppUtils.cacheBytes(BitmapStorage.encodeBitmap(image));
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, new Intent().setData(PHOTO)).setup().get();
        assertFalse(activity.doneText.isClickable());

        background.runAll();
        while (activity.eraserView.getBitmap() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse("done waits for the fade-in", activity.doneText.isClickable());
        waitMillis(600);
        assertTrue(activity.doneText.isClickable());
        assertTrue(activity.backImage.isClickable());

        assertTrue(activity.eraserBitmap.sameAs(image));
        assertTrue(activity.findViewById(R.id.manual).isSelected());
        Button undo = activity.findViewById(R.id.eraserUndo);
        assertEquals("Undo", undo.getText().toString());
        assertFalse(undo.isEnabled());
    }
}
