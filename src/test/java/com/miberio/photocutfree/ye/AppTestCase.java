package com.miberio.photocutfree.ye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.task.BitmapStorage;
import com.miberio.photocutfree.widget.EraserView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Runs the app's background tasks on demand and drives its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Two distinct opaque colours, so a test can tell which half a pixel came from.
     */
    static final int LEFT_COLOUR = 0xFF3050C0;
    static final int RIGHT_COLOUR = 0xFF5070A0;
    /**
     * Used only as the intent data the screens pass along.
     */
    static final Uri PHOTO = Uri.parse("content://photos/1");

    PausedExecutorService background;

    @Before
    public void pauseTasks() {
        background = new PausedExecutorService();
        // AsyncTasks then wait in this executor until runTasks runs them, so tests control when
        // work happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopTasks() {
        // Drops tasks still queued so none carries over into the next test.
        background.shutdownNow();
    }

    /** Runs every queued task and what their results queue in turn. */
    void runTasks() {
        do {
            // Idling first runs what was posted to the main thread. Results of background work can
            // queue further tasks, so the loop repeats until a pass runs nothing.
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        // Delivers the results of the last background pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** 200 x 100 pixels: the left half one colour, the right half another. */
    static Bitmap twoColours() {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(LEFT_COLOUR);
        for (int y = 0; y < 100; y++) {
            for (int x = 100; x < 200; x++) {
                image.setPixel(x, y, RIGHT_COLOUR);
            }
        }
        return image;
    }

    /** Opens the eraser as the crop screen leaves it and waits for the image to fade in. */
    ActivityController<EraserActivity> openEraser(Bitmap image) {
        // The bytes are cached before the activity is built, as the crop screen does before it
        // starts the eraser.
        AppUtils.cacheBytes(BitmapStorage.encodeBitmap(image));
        ActivityController<EraserActivity> controller =
                Robolectric.buildActivity(EraserActivity.class, new Intent().setData(PHOTO)).setup();
        runTasks();
        // 600 ms covers the 500 ms fade-in, after which back and done become clickable.
        waitMillis(600);
        return controller;
    }

    /** Where a finger goes on the view so that the cursor lands on the image point x, y. */
    static float[] onScreen(EraserView view, double x, double y) {
        Bitmap bitmap = view.getBitmap();
        double density = view.getResources().getDisplayMetrics().scaledDensity;
        // This follows the view's fit: 40 dip of margin, then the image scaled to fit by aspect.
        // Example: a 480x800 view at density 1 leaves 440x760; a 200x100 image then spans 440, or
        // 2.2 pixels per image pixel at scale 1.
        double fittedWidth = view.getWidth() - 40 * density;
        double fittedHeight = view.getHeight() - 40 * density;
        double ratio = (double) bitmap.getWidth() / bitmap.getHeight();
        double displayWidth = ratio > fittedWidth / fittedHeight ? fittedWidth : fittedHeight * ratio;
        double perPixel = displayWidth * view.getScale() / bitmap.getWidth();
        double left = view.getWidth() / 2.0 + view.getOffsetX() - bitmap.getWidth() * perPixel / 2;
        double top = view.getHeight() / 2.0 + view.getOffsetY() - bitmap.getHeight() * perPixel / 2;
        // The finger goes below the point by the cursor offset, because the cursor is drawn that
        // far above it.
        return new float[] {(float) (left + x * perPixel),
                (float) (top + y * perPixel + view.getCursorOffsetDip() * density)};
    }

    /** A one-finger stroke through the given image points: x0, y0, x1, y1, ... */
    static void stroke(EraserView view, double... points) {
        // Needs at least one x, y pair. An odd count or no points throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, action, onScreen(view, points[i], points[i + 1]));
        }
        // Lifts the finger at the last point.
        touch(view, MotionEvent.ACTION_UP, onScreen(view, points[points.length - 2], points[points.length - 1]));
    }

    static void touch(View view, int action, float[] point) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A touch with two fingers at a and b. */
    static void touch(View view, int action, float[] a, float[] b) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (i == 0 ? a : b)[0];
            coords[i].y = (i == 0 ? a : b)[1];
        }
        // The action is passed as given, with two pointers, ids 0 and 1.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
