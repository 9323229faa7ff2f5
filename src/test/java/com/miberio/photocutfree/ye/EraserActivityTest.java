/*
 * Drives the eraser screen through the helpers in AppTestCase on a 200 x 100 image in two colours.
 * The tests open it, stroke with each tool, tap to fill, step through undo and redo from memory
 * and from files, pinch, and recreate the activity. Background tasks wait in a paused queue until
 * runTasks, so a test can check the state between a gesture and its stored result. The undo list
 * keeps the newest entry at index 0 and holds the opening state plus one entry per step. Each
 * entry names a file in the app's files dir.
 */
package com.miberio.photocutfree.ye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.os.Looper;
import android.widget.Button;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.task.BitmapStorage;
import com.miberio.photocutfree.widget.EraserView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

public class EraserActivityTest extends AppTestCase {

    @Test
    public void opensOnTheCroppedImage() {
        Bitmap image = twoColours();
        AppUtils.cacheBytes(BitmapStorage.encodeBitmap(image));
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, new Intent().setData(PHOTO)).setup().get();
        // No task has run yet, so the buttons are still locked.
        assertFalse(activity.doneText.isClickable());

        // Runs the background load once, then main-thread tasks one at a time only until the
        // bitmap arrives, so the fade-in time has not passed yet.
        background.runAll();
        while (activity.eraserView.getBitmap() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse("done waits for the fade-in", activity.doneText.isClickable());
        // The same wait openEraser uses, long enough for the fade-in to end and the buttons to
        // unlock.
        waitMillis(600);
        assertTrue(activity.doneText.isClickable());
        assertTrue(activity.backImage.isClickable());

        // The bitmap decoded from the cached PNG matches the source pixel for pixel.
        assertTrue(activity.eraserBitmap.sameAs(image));
        assertTrue(activity.findViewById(R.id.manual).isSelected());
        Button undo = activity.findViewById(R.id.eraserUndo);
        // With no steps yet the label reads Undo; after one step it shows the count, as
        // manualStrokeClearsUnderTheBrush checks.
        assertEquals("Undo", undo.getText().toString());
        assertFalse(undo.isEnabled());
    }

    static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void manualStrokeClearsUnderTheBrush() {
        EraserActivity activity = openEraser(twoColours()).get();
        SeekBar size = activity.findViewById(R.id.eraserSeekBar);
        // In manual mode the bar sets the brush width in dip; the radius is half of it.
        size.setProgress(30);
        double radius = activity.eraserView.getCursorRadiusOnImage();
        // The wide image fills the view width minus 40 (the density is taken as 1 here), so 15 dip
        // becomes 15 * 200 / (width - 40) image pixels; in a 320-wide view that is about 10.7.
        assertEquals(15 * 200 / (activity.eraserView.getWidth() - 40.0), radius, 0.01);

        stroke(activity.eraserView, 40, 50, 160, 50);
        runTasks();

        Bitmap erased = activity.eraserBitmap;
        assertEquals(0, alpha(erased, 100, 50));
        // Tests 1.5 pixels inside and 1.5 pixels outside the brush edge below the line, and leaves
        // the pixels close to the edge itself unchecked.
        assertEquals(0, alpha(erased, 100, (int) (50 + radius - 1.5)));
        assertEquals(255, alpha(erased, 100, (int) (50 + radius + 1.5)));
        // Twenty pixels above the line, which is outside the brush as long as the radius stays
        // under 20.
        assertEquals(255, alpha(erased, 100, 30));
        Button undo = activity.findViewById(R.id.eraserUndo);
        assertEquals("1", undo.getText().toString());
        assertTrue(undo.isEnabled());
    }

    @Test
    public void autoTapClearsOneColourAndTheThresholdRedoesIt() {
        // In auto mode a single tap on the left half clears every pixel of that colour, from
        // corner 10,10 to 99,99, and leaves the right half whole.
        EraserActivity activity = openEraser(twoColours()).get();
        activity.findViewById(R.id.auto).performClick();
        stroke(activity.eraserView, 50, 50);
        runTasks();
        assertEquals(0, alpha(activity.eraserBitmap, 10, 10));
        assertEquals(0, alpha(activity.eraserBitmap, 99, 99));
        assertEquals(255, alpha(activity.eraserBitmap, 100, 50));
        // One entry for the opening state and one for the fill, whose file is already written.
        assertEquals(2, activity.eraserUndoList.size());
        String fill = activity.eraserUndoList.get(0);
        assertTrue(new File(activity.getFilesDir(), fill).exists());

        SeekBar threshold = activity.findViewById(R.id.eraserSeekBar);
        // In auto mode the same bar sets the colour threshold. setProgress does not call
        // onStopTrackingTouch, so the test calls it.
        threshold.setProgress(50);
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        runTasks();
        // With the higher threshold the right colour goes too. The fill is redone rather than
        // added: the count stays 2, and the old entry and its file are gone.
        assertEquals(0, alpha(activity.eraserBitmap, 150, 50));
        assertEquals(2, activity.eraserUndoList.size());
        assertFalse(activity.eraserUndoList.contains(fill));
        assertFalse(new File(activity.getFilesDir(), fill).exists());

        // A tap on an erased pixel starts no fill.
        stroke(activity.eraserView, 50, 50);
        runTasks();
        // Still two entries after the tap on an already cleared pixel.
        assertEquals(2, activity.eraserUndoList.size());
    }

    @Test
    public void repairBringsBackTheOriginal() {
        Bitmap image = twoColours();
        EraserActivity activity = openEraser(image).get();
        // The stroke first erases a band through both halves.
        stroke(activity.eraserView, 60, 50, 140, 50);
        runTasks();
        assertEquals(0, alpha(activity.eraserBitmap, 100, 50));
        activity.findViewById(R.id.repair).performClick();
        stroke(activity.eraserView, 60, 50, 140, 50);
        runTasks();
        // The stroke lies inside the image, so every pixel up to the brush's edge comes back.
        assertTrue(activity.eraserBitmap.sameAs(image));
        // Opening state, erase and repair: three entries.
        assertEquals(3, activity.eraserUndoList.size());
    }

    @Test
    public void zoomToolPansPinchesAndSnapsBack() {
        EraserActivity activity = openEraser(twoColours()).get();
        EraserView view = activity.eraserView;
        activity.findViewById(R.id.zoom).performClick();
        // In the zoom tool one finger pans: a drag of +30, -20 moves the offsets by the same
        // screen amounts.
        touch(view, MotionEvent.ACTION_DOWN, new float[] {100, 200});
        touch(view, MotionEvent.ACTION_MOVE, new float[] {130, 180});
        assertEquals(30, view.getOffsetX(), 0.01);
        assertEquals(-20, view.getOffsetY(), 0.01);
        touch(view, MotionEvent.ACTION_UP, new float[] {130, 180});

        // The fingers close from 200 to 50 apart, so the scale drops to 50 / 200 = 0.25.
        pinch(view, 200, 50);
        assertEquals(0.25, view.getScale(), 0.01);
        // Once the fingers lift, within 100 ms the scale has moved back up to 0.8.
        waitMillis(100);
        assertEquals(0.8, view.getScale(), 0.01);
    }

    /** Two fingers move apart from distance to distance, then lift. */
    static void pinch(EraserView view, float from, float to) {
        // Both fingers sit at the same distance on either side of the view centre, so the pinch
        // changes only their spread.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        float[] a = {cx - from / 2, cy};
        touch(view, MotionEvent.ACTION_DOWN, a);
        // The pointer index is shifted into the action so the system reads the event as the second
        // finger going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, new float[] {cx + from / 2, cy});
        touch(view, MotionEvent.ACTION_MOVE, a, new float[] {cx + from / 2, cy});
        touch(view, MotionEvent.ACTION_MOVE, new float[] {cx - to / 2, cy}, new float[] {cx + to / 2, cy});
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {cx - to / 2, cy}, new float[] {cx + to / 2, cy});
        touch(view, MotionEvent.ACTION_UP, new float[] {cx - to / 2, cy});
    }

    @Test
    public void undoAndRedoFromTheCache() {
        checkUndoRedo(false);
    }

    @Test
    public void undoAndRedoFromStorage() {
        checkUndoRedo(true);
    }

    private void checkUndoRedo(boolean fromStorage) {
        Bitmap image = twoColours();
        EraserActivity activity = openEraser(image).get();
        stroke(activity.eraserView, 50, 50);
        runTasks();
        // Kept as a copy because undo draws over eraserBitmap, while the test still needs the
        // erased pixels to compare against after redo.
        Bitmap erased = activity.eraserBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Button undo = activity.findViewById(R.id.eraserUndo);
        Button redo = activity.findViewById(R.id.eraserRedo);

        // Emptying the cache makes undo read the state back from its file instead of from memory.
        if (fromStorage) activity.bitmapCache.evictAll();
        undo.performClick();
        runTasks();
        assertTrue(activity.eraserBitmap.sameAs(image));
        assertEquals("1", redo.getText().toString());
        // Only the opening state is left, so undo is disabled.
        assertFalse(undo.isEnabled());

        // The redo then has to go through LoadBitmapTask, which decodes the file in the
        // background.
        if (fromStorage) activity.bitmapCache.evictAll();
        redo.performClick();
        runTasks();
        assertTrue(activity.eraserBitmap.sameAs(erased));
        assertEquals("1", undo.getText().toString());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void secondFingerEarlyDiscardsTheStroke() {
        Bitmap image = twoColours();
        EraserActivity activity = openEraser(image).get();
        EraserView view = activity.eraserView;
        touch(view, MotionEvent.ACTION_DOWN, onScreen(view, 50, 50));
        touch(view, MotionEvent.ACTION_MOVE, onScreen(view, 60, 50));
        // A one-finger stroke erases at once, before any task runs.
        assertEquals(0, alpha(activity.eraserBitmap, 55, 50));

        // The newest undo entry comes from storage when it is no longer cached.
        activity.bitmapCache.evictAll();
        float[] second = onScreen(view, 150, 50);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), onScreen(view, 60, 50), second);
        // The second finger throws the stroke away and restores the newest undo state at once,
        // without runTasks, even though it must come from its file.
        assertTrue(activity.eraserBitmap.sameAs(image));
        touch(view, MotionEvent.ACTION_MOVE, onScreen(view, 60, 50), second);
        touch(view, MotionEvent.ACTION_MOVE, onScreen(view, 40, 50), second);
        // The first finger moves from 60 to 40 while the second stays at 150, so the spread grows
        // from 90 to 110 image pixels and the scale rises above 1.
        assertTrue(view.getScale() > 1);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), onScreen(view, 40, 50), second);
        touch(view, MotionEvent.ACTION_UP, onScreen(view, 40, 50));
        runTasks();
        assertTrue(activity.eraserBitmap.sameAs(image));
        // The thrown-away stroke adds no entry; the opening state's file is kept.
        assertEquals(1, activity.eraserUndoList.size());
        assertTrue(new File(activity.getFilesDir(), activity.eraserUndoList.get(0)).exists());
    }

    @Test
    public void backgroundTogglesAndHelpOpens() {
        EraserActivity activity = openEraser(twoColours()).get();
        View frame = activity.findViewById(R.id.frameLayout);
        // The frame starts on the bright checkerboard, and the toggle switches it to the dark one.
        assertEquals(R.drawable.transparent_repeat_bright, shadowOf(frame.getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.bgcolor).performClick();
        assertEquals(R.drawable.transparent_repeat_dark, shadowOf(frame.getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.help).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.how_to_use), shadowOf(help).getMessage().toString());
    }

    @Test
    public void restoresItsStateWhenCreatedAgain() {
        ActivityController<EraserActivity> controller = openEraser(twoColours());
        EraserActivity activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.eraserSeekBar)).setProgress(30);
        stroke(activity.eraserView, 50, 50);
        runTasks();
        activity.findViewById(R.id.eraserUndo).performClick();
        activity.findViewById(R.id.auto).performClick();
        activity.findViewById(R.id.bgcolor).performClick();
        ArrayList<String> undo = new ArrayList<>(activity.eraserUndoList);
        ArrayList<String> redo = new ArrayList<>(activity.eraserRedoList);

        // recreate() destroys the activity and builds a new one from its saved instance state.
        EraserActivity again = controller.recreate().get();
        runTasks();
        assertEquals(30, again.eraserWidthDip, 0);
        // Only checks that the saved undo entries are present, while the redo list must come back
        // unchanged and in the same order.
        assertTrue(again.eraserUndoList.containsAll(undo));
        assertEquals(redo, again.eraserRedoList);
        assertTrue(again.findViewById(R.id.auto).isSelected());
        assertEquals(R.drawable.transparent_repeat_dark,
                shadowOf(again.findViewById(R.id.frameLayout).getBackground()).getCreatedFromResId());
    }
}
