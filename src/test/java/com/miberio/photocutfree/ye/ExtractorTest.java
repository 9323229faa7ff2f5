/*
 * Exercises the eraser's extractor mode under Robolectric. Keep strokes paint blue marks and
 * remove strokes paint red marks into extractorSourceBitmap. Once both kinds exist, eraserBitmap
 * is cut along the colour edge between the picture's two halves. markBothHalves builds the marked
 * state that most tests start from, and assertCut checks the resulting cut. Every stroke or mode
 * change is followed by runTasks so queued work finishes before the assertions read the bitmaps.
 */
package com.miberio.photocutfree.ye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;

import com.miberio.photocutfree.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExtractorTest extends AppTestCase {

    /** Opens the eraser on two colours and marks the left half to keep and the right to remove. */
    EraserActivity markBothHalves() {
        EraserActivity activity = openEraser(twoColours()).get();
        // The extractor starts with keep selected, so the first stroke lays keep marks before
        // removeButton switches the brush.
        activity.findViewById(R.id.extractor).performClick();
        stroke(activity.eraserView, 30, 50, 60, 50);
        runTasks();
        activity.findViewById(R.id.removeButton).performClick();
        stroke(activity.eraserView, 140, 50, 170, 50);
        runTasks();
        return activity;
    }

    /**
     * Compares against a fresh twoColours() at four points: columns 10 and 99 must keep their
     * colour, columns 101 and 190 must be fully transparent, so the cut lies between columns 99
     * and 101.
     */
    static void assertCut(EraserActivity activity) {
        assertEquals(twoColours().getPixel(10, 10), activity.eraserBitmap.getPixel(10, 10));
        assertEquals(twoColours().getPixel(99, 90), activity.eraserBitmap.getPixel(99, 90));
        assertEquals(0, Color.alpha(activity.eraserBitmap.getPixel(101, 10)));
        assertEquals(0, Color.alpha(activity.eraserBitmap.getPixel(190, 90)));
    }

    @Test
    public void keepAndRemoveMarksCutAlongTheEdge() {
        EraserActivity activity = openEraser(twoColours()).get();
        activity.findViewById(R.id.extractor).performClick();
        assertTrue(activity.findViewById(R.id.keepButton).isSelected());
        stroke(activity.eraserView, 30, 50, 60, 50);
        runTasks();
        // The keep stroke runs from x 30 to 60, so its middle pixel (45, 50) must be opaque blue.
        assertEquals(Color.BLUE, activity.extractorSourceBitmap.getPixel(45, 50));
        assertTrue("keep marks alone cut nothing", activity.eraserBitmap.sameAs(twoColours()));

        activity.findViewById(R.id.removeButton).performClick();
        stroke(activity.eraserView, 140, 50, 170, 50);
        runTasks();
        // The cut happens only now that red marks join the blue ones.
        assertEquals(Color.RED, activity.extractorSourceBitmap.getPixel(155, 50));
        assertCut(activity);
    }

    @Test
    public void unselectClearsMarksAndTheCutFollows() {
        EraserActivity activity = markBothHalves();
        activity.findViewById(R.id.unselectButton).performClick();
        stroke(activity.eraserView, 140, 50, 170, 50);
        runTasks();
        // Unselect over the red stroke returns those pixels to 0; with only keep marks left, the
        // picture is whole again.
        assertEquals(0, activity.extractorSourceBitmap.getPixel(155, 50));
        assertTrue(activity.eraserBitmap.sameAs(twoColours()));
    }

    @Test
    public void undoAndRedoFromTheCache() {
        checkUndoRedo(false);
    }

    @Test
    public void undoAndRedoFromStorage() {
        checkUndoRedo(true);
    }

    /**
     * After markBothHalves the undo counter reads 2, one entry per stroke. With fromStorage,
     * evicting bitmapCache before each step makes undo and redo restore their state without the
     * in-memory cache, and both paths must give the same pixels and counters.
     */
    private void checkUndoRedo(boolean fromStorage) {
        EraserActivity activity = markBothHalves();
        Button undo = activity.findViewById(R.id.undoButton);
        Button redo = activity.findViewById(R.id.redoButton);
        assertEquals("2", undo.getText().toString());

        if (fromStorage) activity.bitmapCache.evictAll();
        undo.performClick();
        runTasks();
        // Undo drops only the remove stroke: the blue marks stay, the cut is gone, and the
        // counters read 1 and 1.
        assertEquals(0, activity.extractorSourceBitmap.getPixel(155, 50));
        assertEquals(Color.BLUE, activity.extractorSourceBitmap.getPixel(45, 50));
        assertTrue(activity.eraserBitmap.sameAs(twoColours()));
        assertEquals("1", undo.getText().toString());
        assertEquals("1", redo.getText().toString());

        if (fromStorage) activity.bitmapCache.evictAll();
        redo.performClick();
        runTasks();
        assertEquals(Color.RED, activity.extractorSourceBitmap.getPixel(155, 50));
        assertCut(activity);
        assertEquals("2", undo.getText().toString());
        // Redo has emptied the redo side, so its button is disabled.
        assertFalse(redo.isEnabled());
    }

    @Test
    public void leavingWithoutMarksAsksNothing() {
        EraserActivity activity = openEraser(twoColours()).get();
        activity.findViewById(R.id.extractor).performClick();
        activity.findViewById(R.id.manual).performClick();
        runTasks();
        // With no marks, switching to manual shows no dialog, and eraserUndoList stays at one
        // entry.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.findViewById(R.id.manual).isSelected());
        assertEquals(1, activity.eraserUndoList.size());
    }

    @Test
    public void leavingWithMarksAsksAndKeepsTheCut() {
        EraserActivity activity = markBothHalves();
        activity.findViewById(R.id.auto).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_exit_extractor), shadowOf(dialog).getTitle().toString());
        // The negative button cancels the switch, so the extractor stays selected.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertTrue(activity.findViewById(R.id.extractor).isSelected());

        activity.findViewById(R.id.manual).performClick();
        // The positive button keeps the cut. It adds one eraser undo entry (the list grows to 2
        // and the button reads 1), collapses the extractor history to one entry with nothing to
        // redo, and releases markerBitmap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        assertTrue(activity.findViewById(R.id.manual).isSelected());
        assertCut(activity);
        assertEquals(2, activity.eraserUndoList.size());
        assertEquals("1", ((Button) activity.findViewById(R.id.eraserUndo)).getText().toString());
        assertEquals(1, activity.extractorUndoList.size());
        assertTrue(activity.extractorRedoList.isEmpty());
        assertNull(activity.markerBitmap);
        Bitmap marks = activity.extractorSourceBitmap;
        // A newly created ARGB_8888 bitmap is all zero pixels, so sameAs proves every mark was
        // wiped.
        assertTrue(marks.sameAs(Bitmap.createBitmap(marks.getWidth(), marks.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
