/*
 * Drives the app's screens end to end under Robolectric. A photo is picked in MainActivity,
 * cropped in CropActivity and erased in EraserActivity. SmoothActivity then feathers the edges and
 * saves, and SavedActivity shows the result and may raise the rating prompt. Screens hand work on
 * through started intents, checked with nextScreen, and through image bytes in AppUtils or files
 * in the app's directories. Robolectric only records each started intent, so every test builds the
 * next activity from that intent itself. The rating tests steer the prompt through keys in the
 * default SharedPreferences.
 */
package com.miberio.photocutfree.ye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.task.BitmapStorage;
import com.miberio.photocutfree.widget.HorizontalProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ScreensTest extends AppTestCase {

    /**
     * Takes the next intent the shadow recorded and fails unless it targets expected. The call
     * consumes that intent, so a second call sees the following start.
     */
    static Intent nextScreen(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Saves image losslessly as PNG in the app's cache directory so tests can refer to it by file
     * path or URI.
     */
    static File writePng(Bitmap image, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedPhotoIsCroppedToTheVisiblePart() throws Exception {
        Bitmap image = twoColours();
        Uri photo = Uri.fromFile(writePng(image, "photo.png"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pick).performClick();
        // Pick starts a get-content request for images, and the test answers it directly with the
        // photo's file URI.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, nextScreen(main, CropActivity.class)).setup().get();
        assertEquals(image.getWidth(), crop.eraserView.getBitmap().getWidth());
        // Dragging the image right by 100 pixels pushes its right part out of the view.
        touch(crop.eraserView, MotionEvent.ACTION_DOWN, new float[] {100, 200});
        touch(crop.eraserView, MotionEvent.ACTION_MOVE, new float[] {200, 200});
        touch(crop.eraserView, MotionEvent.ACTION_UP, new float[] {200, 200});
        crop.findViewById(R.id.done).performClick();
        // Done crops in the background; runTasks lets it finish before the handoff is checked.
        runTasks();

        assertEquals(photo, nextScreen(crop, EraserActivity.class).getData());
        assertTrue(crop.isFinishing());
        // The crop reaches the eraser through AppUtils's image bytes, while the intent carries
        // only the original photo URI. The result is the left 143 columns at full height.
        Bitmap cropped = BitmapStorage.decodeBitmap(AppUtils.getImageBytes());
        assertEquals(143, cropped.getWidth());
        assertTrue(cropped.sameAs(Bitmap.createBitmap(image, 0, 0, 143, 100)));
    }

    @Test
    public void unreadablePhotoGoesBackToTheMainScreen() {
        // The URI names a file that can't be read. The load fails, shows the pic_error toast and
        // sends the user back to MainActivity.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class,
                new Intent().setData(Uri.fromFile(new File("/missing/photo.png")))).setup().get();
        runTasks();
        assertEquals(crop.getString(R.string.pic_error), ShadowToast.getTextOfLatestToast());
        nextScreen(crop, MainActivity.class);
        assertTrue(crop.isFinishing());
    }

    @Test
    public void leavingTheEraserAsksThenReopensTheCrop() {
        EraserActivity eraser = openEraser(twoColours()).get();
        // The back image and the hardware back key both open the stop-editing dialog. Its negative
        // button leaves the eraser running.
        eraser.backImage.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(eraser.getString(R.string.dialog_title_stop_editing), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertFalse(eraser.isFinishing());

        // A key-down followed by a key-up makes one back press.
        eraser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        eraser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(eraser.isFinishing());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(eraser.getString(R.string.dialog_title_stop_editing), shadowOf(dialog).getTitle().toString());
        // The positive button finishes the eraser and reopens CropActivity with the same PHOTO
        // URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(PHOTO, nextScreen(eraser, CropActivity.class).getData());
        assertTrue(eraser.isFinishing());
    }

    /** Erases a dot at 50, 50 and goes on to the smooth screen. */
    SmoothActivity openSmooth() {
        EraserActivity eraser = openEraser(twoColours()).get();
        stroke(eraser.eraserView, 50, 50);
        runTasks();
        eraser.doneText.performClick();
        runTasks();
        // Done writes erased.bitmapbytes to the files directory. SmoothActivity's resultBitmap
        // must then equal the erased bitmap.
        assertTrue(new File(eraser.getFilesDir(), "erased.bitmapbytes").exists());
        assertTrue(eraser.isFinishing());
        Intent next = nextScreen(eraser, SmoothActivity.class);
        assertEquals(PHOTO, next.getData());
        SmoothActivity smooth = Robolectric.buildActivity(SmoothActivity.class, next).setup().get();
        runTasks();
        waitMillis(600);
        assertTrue(smooth.resultBitmap.sameAs(eraser.eraserBitmap));
        return smooth;
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, so the listener is fired by hand, as a
     * finger lift would.
     */
    static void release(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void smoothScreenFeathersEdgesAndGoesBack() {
        SmoothActivity smooth = openSmooth();
        assertSame(smooth.resultBitmap, smooth.eraserView.getBitmap());
        assertTrue(smooth.findViewById(R.id.back).isClickable());
        assertTrue(smooth.findViewById(R.id.done).isClickable());
        // Before smoothing, (58, 50), eight pixels right of the erased dot, is fully opaque.
        assertEquals(255, Color.alpha(smooth.resultBitmap.getPixel(58, 50)));

        SeekBar level = smooth.findViewById(R.id.smoothSeekBar);
        release(level, 4);
        runTasks();
        // Level 4 softens alpha near the dot at (58, 50), leaves (150, 50) far away opaque and
        // keeps the dot itself transparent. Level 0 then restores sourceBitmap exactly.
        assertTrue(Color.alpha(smooth.resultBitmap.getPixel(58, 50)) < 255);
        assertEquals(255, Color.alpha(smooth.resultBitmap.getPixel(150, 50)));
        assertEquals(0, Color.alpha(smooth.resultBitmap.getPixel(50, 50)));
        release(level, 0);
        runTasks();
        assertTrue(smooth.resultBitmap.sameAs(smooth.sourceBitmap));

        smooth.findViewById(R.id.back).performClick();
        assertEquals(PHOTO, nextScreen(smooth, EraserActivity.class).getData());
        assertTrue(smooth.isFinishing());
        // Going back hands the eraser the plain twoColours picture without the erased dot.
        assertTrue(BitmapStorage.decodeBitmap(AppUtils.getImageBytes()).sameAs(twoColours()));
    }

    @Test
    public void savingWritesThePngAndShowsIt() {
        SmoothActivity smooth = openSmooth();
        smooth.findViewById(R.id.done).performClick();
        runTasks();

        Intent next = nextScreen(smooth, SavedActivity.class);
        // SavedActivity receives the saved file's path as its data URI.
        File saved = new File(next.getData().getPath());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                smooth.getString(R.string.save_directory));
        assertEquals(folder, saved.getParentFile());
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        assertTrue(png.sameAs(smooth.resultBitmap));

        HorizontalProgressDialog progress = (HorizontalProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog ends at the saved file's length, against a maximum of half the
        // bitmap's byte count.
        assertEquals(smooth.resultBitmap.getByteCount() / 2, progress.progressBar.getMax());
        assertEquals(saved.length(), progress.progressBar.getProgress());

        List<ShadowContentResolver.InsertStatement> rows = shadowOf(smooth.getContentResolver()).getInsertStatements();
        // Saving inserts one MediaStore row with the file name and a relative path under Pictures,
        // and it raises the rating event count from 0 to 1.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        ContentValues row = rows.get(0).getContentValues();
        assertEquals(saved.getName(), row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/" + folder.getName(), row.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        assertEquals(1, prefs().getInt("KEY_OF_RATING_EVENT_COUNT", 0));

        SavedActivity shown = Robolectric.buildActivity(SavedActivity.class, next).setup().get();
        runTasks();
        assertTrue(shown.eraserView.getBitmap().sameAs(png));
        assertFalse(shown.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A data URI that points at no file makes the screen finish.
        SavedActivity missing = Robolectric.buildActivity(SavedActivity.class,
                new Intent().setData(Uri.parse("/missing/saved.png"))).setup().get();
        runTasks();
        assertTrue(missing.isFinishing());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Shows a saved image as the saved screen does after count saves. */
    SavedActivity showSaved(int count) throws Exception {
        // commit writes synchronously so the activity reads this count. reset drops earlier
        // dialogs so getLatestAlertDialog reflects only this screen.
        prefs().edit().putInt("KEY_OF_RATING_EVENT_COUNT", count).commit();
        ShadowAlertDialog.reset();
        File file = writePng(twoColours(), "saved.png");
        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class,
                new Intent().setData(Uri.parse(file.getPath()))).setup().get();
        runTasks();
        return saved;
    }

    /**
     * Clicks a button on the latest dialog, then idles the main looper so posted handlers and
     * preference writes run before the assertions.
     */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingLaterAndCancelAskAgainLater() throws Exception {
        // At count 3 no prompt appears; at 4 the rating dialog shows. The neutral button resets
        // the count to 0, and cancelling at count 7 resets it too.
        showSaved(3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SavedActivity saved = showSaved(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(saved.getString(R.string.rating_title), shadowOf(dialog).getTitle().toString());
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt("KEY_OF_RATING_EVENT_COUNT", -1));

        showSaved(7);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs().getInt("KEY_OF_RATING_EVENT_COUNT", -1));
    }

    @Test
    public void ratingNoAndRateStopThePrompt() throws Exception {
        showSaved(4);
        // The negative button stops the prompt, so count 5 shows nothing. Clearing
        // KEY_OF_RATING_IS_DENIED afterwards lets the next round prompt again.
        answer(AlertDialog.BUTTON_NEGATIVE);
        showSaved(5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().putBoolean("KEY_OF_RATING_IS_DENIED", false).commit();
        SavedActivity saved = showSaved(4);
        // The positive button sets KEY_OF_RATING_IS_DONE and starts a market details view for the
        // app's package from the application context. After that, count 5 brings no prompt.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("KEY_OF_RATING_IS_DONE", false));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + saved.getPackageName(), store.getDataString());
        showSaved(5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
