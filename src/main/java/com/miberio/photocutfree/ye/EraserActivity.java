/*
 * Runs the photo cut-out editor: it loads the cropped image bytes through a background task, then
 * lets the user change the eraser layer with an auto fill, a manual eraser, a repair brush, a zoom
 * tool, or an extractor mode whose marker strokes feed a native watershed. onTouch sends each
 * EraserView event by whichever tool button is selected, draws through shared canvases in image
 * pixel coordinates, and commits a stroke as a snapshot when the finger lifts. The eraser layer
 * and the extractor layer each keep newest-first undo and redo lists of storage keys, with the
 * bitmaps held in an LruCache and read from storage or by background tasks on a miss. Button
 * selection flags hold the tool state, which onTouch, onClick and onSaveInstanceState all read.
 * Leaving the extractor always goes through finishExtraction, which commits a successful watershed
 * before eraser undo is enabled again.
 */
package com.miberio.photocutfree.ye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miberio.photocutfree.R;
import com.miberio.photocutfree.ads.BannerAd;
import com.miberio.photocutfree.ads.InterstitialAd;
import com.miberio.photocutfree.callback.EmptyClickListener;
import com.miberio.photocutfree.share.AppUtils;
import com.miberio.photocutfree.share.Navigator;
import com.miberio.photocutfree.task.BitmapCache;
import com.miberio.photocutfree.task.BitmapStorage;
import com.miberio.photocutfree.task.ClearLayersTask;
import com.miberio.photocutfree.task.CroppedLoadTask;
import com.miberio.photocutfree.task.DeleteBitmapTask;
import com.miberio.photocutfree.task.ExtractorUndoTrimTask;
import com.miberio.photocutfree.task.FloodFillTask;
import com.miberio.photocutfree.task.LoadBitmapTask;
import com.miberio.photocutfree.task.RedoTask;
import com.miberio.photocutfree.task.RefreshTask;
import com.miberio.photocutfree.task.ReloadTask;
import com.miberio.photocutfree.task.SmoothSaveTask;
import com.miberio.photocutfree.task.UndoTask;
import com.miberio.photocutfree.task.UndoTrimTask;
import com.miberio.photocutfree.widget.EraserView;
import com.adkit.banner.BannerSize;

import java.util.ArrayList;

/**
 * Implements both listener interfaces itself, so one onTouch serves the EraserView and one onClick
 * serves the tool, panel and undo buttons registered in initViews; the done, background, back and
 * help controls use method references instead.
 */
public class EraserActivity extends AppCompatActivity
  implements View.OnTouchListener, View.OnClickListener
{
  Button autoButton;
  public EraserView eraserView;
  SeekBar eraserSeekBar;
  Button eraserUndoButton;
  Button eraserRedoButton;
  public Canvas eraserCanvas;
  public Bitmap eraserBitmap;
  /**
   * Keys of eraser-layer snapshots, newest first; index 0 is the state now shown, so undo draws
   * index 1 and the number of undoable steps is size minus one.
   */
  public ArrayList<String> eraserUndoList;
  /**
   * Keys undone from the eraser layer, most recently undone first; redo draws index 0 and moves
   * that key back to the front of the undo list.
   */
  public ArrayList<String> eraserRedoList;
  public Button extractorButton;
  Button manualButton;
  Button repairButton;
  Button unselectButton;
  Button keepButton;
  Button removeButton;
  Button zoomButton;
  Button zoomToolButton;
  Button undoButton;
  Button redoButton;
  LinearLayout eraserPanel;
  TextView botTitle;
  TextView sbValue;
  Button bgColorButton;
  /**
   * Same newest-first scheme as the eraser lists, holding keys of copies of extractorSourceBitmap
   * taken by saveExtractorSnapshot.
   */
  public ArrayList<String> extractorUndoList;
  public ArrayList<String> extractorRedoList;
  /**
   * Brush width in dip shared by the marker, manual and repair tools; the view's cursor radius is
   * set to half of it.
   */
  double eraserWidthDip;
  /**
   * Auto tool value from the same seek bar; the listener writes the progress here only while auto
   * is selected.
   */
  public double autoThreshold;
  /**
   * Previous cursor point in image pixels, the start of the next segment of the current stroke.
   */
  double lastTouchX;
  double lastTouchY;
  /**
   * Set at ACTION_DOWN from the cursor radius on the image, and the paint width is set only then,
   * so one stroke keeps a single width.
   */
  double brushDiameter;
  public int selectedEraserId;
  /**
   * Last chosen panel action, passed back into selectTool so that reopening the extractor resumes
   * it.
   */
  public int selectedExtractorId;
  FrameLayout frameLayout;
  Paint drawPaint;
  Paint clearPaint;
  Paint maskPaint;
  Paint whitePaint;
  Paint srcInPaint;
  Paint srcPaint;
  Rect regionRect;
  public double imageWidth;
  public double imageHeight;
  public Uri imageUri;
  public Bitmap originalBitmap;
  public Bitmap extractorSourceBitmap;
  public Bitmap extractorBitmap;
  public Canvas extractorCanvas;
  public Canvas waterShedCanvas;
  public byte[] imageBytes;
  public LruCache<String, Bitmap> bitmapCache;
  public TextView doneText;
  public ImageView backImage;
  TextView titSub;
  SeekBar titSeekBar;
  private final String eraserAdTag = "eraserInner";
  private BannerAd bannerAd = null;
  private final String interstitialAdTag = "eraserInt";
  public InterstitialAd interstitialAd = null;
  public long timeoutMillis = 10L;
  /**
   * Cleared by every touch on the view and by every click except the auto button; a seek-bar
   * release in auto mode reads it to decide whether to revert the last fill first.
   */
  public boolean seekChanged = false;
  /**
   * Set on the first extractor selection and cleared by finishExtraction; while set, eraser undo
   * and redo stay disabled and the other tool buttons go through the exit check in onClick.
   */
  boolean extractorActive = false;
  /**
   * Result of the last runWaterShed; finishExtraction saves an eraser snapshot only when it is
   * true, and then clears it.
   */
  boolean waterShedDone = false;
  /**
   * Set when a second pointer appears and cleared on ACTION_UP; while set, single-pointer events
   * are swallowed instead of drawing.
   */
  boolean multiTouch = false;
  int moveCount = 0;
  /**
   * Keeps the image load to one run per activity instance.
   */
  private boolean imageLoadStarted = false;
  private boolean brightBackground = true;
  /**
   * Copied from eraserBitmap the first time the extractor opens and kept afterwards, so later
   * extractor sessions reuse it; runWaterShed takes its size and pixels.
   */
  public Bitmap markerBitmap = null;
  public com.handycloset.android.eraser.EraserActivity mNativeObject = new com.handycloset.android.eraser.EraserActivity();
  public long maxUndoRedoCount;
  public Navigator navigator = new Navigator(this);

  /**
   * Positive action of the stop-editing dialog: it reopens the crop screen for the same image URI
   * and lets the interstitial helper start it.
   */
  private void openCrop(DialogInterface dialog, int which)
  {
    Intent intent = new Intent(this, CropActivity.class);
    intent.setData(imageUri);

    interstitialAd.showThenStart(intent, true);
  }

  /**
   * Finds and wires the views, builds the paints, restores the undo lists and selections from the
   * Bundle, and then starts loading the image bytes.
   */
  private void initViews(Bundle paramBundle) {
    Intent intent = getIntent();
    imageUri = intent.getData();

    backImage = (ImageView)findViewById(R.id.back);
    titSeekBar = (SeekBar)findViewById(R.id.titSeekBar);
    titSub = (TextView)findViewById(R.id.titSub);

    doneText = (TextView)findViewById(R.id.done);
    frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
    bgColorButton = (Button)findViewById(R.id.bgcolor);

    eraserView = (EraserView)findViewById(R.id.erImageView);

    eraserPanel = (LinearLayout)findViewById(R.id.eraserPanel);
    keepButton = (Button)findViewById(R.id.keepButton);
    removeButton = (Button)findViewById(R.id.removeButton);
    unselectButton = (Button)findViewById(R.id.unselectButton);
    zoomButton = (Button)findViewById(R.id.zoomButton);
    undoButton = (Button)findViewById(R.id.undoButton);
    redoButton = (Button)findViewById(R.id.redoButton);

    botTitle = (TextView)findViewById(R.id.botTit);
    eraserSeekBar = (SeekBar)findViewById(R.id.eraserSeekBar);
    sbValue = (TextView)findViewById(R.id.sbValue);

    eraserUndoButton = (Button)findViewById(R.id.eraserUndo);
    eraserRedoButton = (Button)findViewById(R.id.eraserRedo);

    extractorButton = (Button)findViewById(R.id.extractor);
    autoButton = (Button)findViewById(R.id.auto);
    manualButton = (Button)findViewById(R.id.manual);
    repairButton = (Button)findViewById(R.id.repair);
    zoomToolButton = (Button)findViewById(R.id.zoom);

    eraserView.setOnTouchListener(this);

    keepButton.setOnClickListener(this);
    removeButton.setOnClickListener(this);
    unselectButton.setOnClickListener(this);
    zoomButton.setOnClickListener(this);
    undoButton.setOnClickListener(this);
    redoButton.setOnClickListener(this);

    eraserUndoButton.setOnClickListener(this);
    eraserRedoButton.setOnClickListener(this);

    extractorButton.setOnClickListener(this);
    autoButton.setOnClickListener(this);
    manualButton.setOnClickListener(this);
    repairButton.setOnClickListener(this);
    zoomToolButton.setOnClickListener(this);

    extractorButton.setSelected(false);
    autoButton.setSelected(false);
    manualButton.setSelected(false);
    repairButton.setSelected(false);
    zoomToolButton.setSelected(false);

    keepButton.setSelected(false);
    removeButton.setSelected(false);
    unselectButton.setSelected(false);
    zoomButton.setSelected(false);

    doneText.setOnClickListener(this::onDoneClicked);
    bgColorButton.setOnClickListener(this::toggleBackground);
    backImage.setOnClickListener(this::onBackClicked);
    findViewById(R.id.help).setOnClickListener(this::onHelpClicked);

    // Done and back start unclickable, so neither one reacts to taps until something sets it
    // clickable again.
    doneText.setClickable(false);
    backImage.setClickable(false);

    // Bright is the default; a saved Bundle overrides it so the checkerboard choice survives
    // recreation.
    brightBackground = true;
    if (paramBundle != null) {
      brightBackground = paramBundle.getBoolean("KEY_OF_IS_BRIGHT");
    }
    updateBackground();

    // Extractor marker pen: SRC replaces the layer's pixels outright, and with antialiasing off
    // the stroke edges are not blended.
    drawPaint = new Paint();
    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    drawPaint.setStrokeCap(Paint.Cap.ROUND);
    drawPaint.setStrokeJoin(Paint.Join.ROUND);
    drawPaint.setAntiAlias(false);
    drawPaint.setColor(0xFF0000FF);

    // Manual eraser: CLEAR zeroes the pixels under the stroke, and antialiasing gives the edges
    // partial transparency.
    clearPaint = new Paint();
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    clearPaint.setStrokeCap(Paint.Cap.ROUND);
    clearPaint.setStrokeJoin(Paint.Join.ROUND);
    clearPaint.setAntiAlias(true);

    // turns every non-transparent pixel into opaque white
    maskPaint = new Paint();
    ColorMatrix localColorMatrix = new ColorMatrix(new float[]{0.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F});
    maskPaint.setColorFilter(new ColorMatrixColorFilter(localColorMatrix));

    // Adds the brush area to the repair mask built on waterShedCanvas.
    whitePaint = new Paint();
    whitePaint.setColor(Color.WHITE);
    whitePaint.setStrokeCap(Paint.Cap.ROUND);
    whitePaint.setStrokeJoin(Paint.Join.ROUND);
    whitePaint.setAntiAlias(true);

    // SRC_IN keeps the drawn source only where the destination already has alpha, which clips the
    // original image to the mask.
    srcInPaint = new Paint();
    srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

    // SRC copies a region over the destination, replacing its alpha as well as its color.
    srcPaint = new Paint();
    srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    regionRect = new Rect();

    // The cursor offset runs from 0 to 90 dip and starts at the maximum; the view gets the value
    // at once and again on every change.
    titSeekBar.setMax(90);
    titSeekBar.setProgress(90);

    eraserView.setCursorOffsetDip(titSeekBar.getProgress());
    titSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        eraserView.setCursorOffsetDip(progress);
        eraserView.invalidate();
      }

      public void onStartTrackingTouch(SeekBar arg0)
      {
      }

      public void onStopTrackingTouch(SeekBar arg0)
      {
      }
    });
    eraserSeekBar.setMax(50);
    eraserSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // One bar serves two values: in auto mode it sets the fill threshold, otherwise the brush
      // width; for example progress 20 gives a 10 dip cursor radius.
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateSizeLabel();
        if (autoButton.isSelected()) {
          autoThreshold = progress;
        } else {
          eraserWidthDip = progress;
          eraserView.setCursorRadiusDip(eraserWidthDip / 2.0D);
        }

        eraserView.invalidate();
      }

      public void onStartTrackingTouch(SeekBar arg0)
      {
      }

      // On release in auto mode, a fill made since the last touch or click is reverted first, and
      // then a new fill runs at the cursor with the new value, so dragging the bar replaces one
      // fill instead of adding undo steps.
      public void onStopTrackingTouch(SeekBar arg0) {
        if (autoButton.isSelected()) {
          if (seekChanged) {
            undoEraserStep();
          }

          autoSelectRegion();
        }
      }
    });
    // A quarter of the heap headroom: with maxMemory 256 MB and 56 MB in use, (256 - 56) / 4 gives
    // 52,428,800.
    int cacheSize = (int)((Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 4L);

    bitmapCache = new BitmapCache(this, cacheSize);

    // Saved key lists let undo and redo continue after recreation, since the snapshot bitmaps are
    // stored under those keys.
    if (paramBundle != null)
    {
      eraserUndoList = paramBundle.getStringArrayList("KEY_OF_UNDO_ARRAY_LIST_ERASER");
      eraserRedoList = paramBundle.getStringArrayList("KEY_OF_REDO_ARRAY_LIST_ERASER");
    } else {
      eraserUndoList = new ArrayList();
      eraserRedoList = new ArrayList();
    }
    // Eraser undo and redo start disabled; passing false disables them without touching their
    // labels.
    updateEraserButtons(false);

    if (paramBundle != null)
    {
      extractorUndoList = paramBundle.getStringArrayList("KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR");
      extractorRedoList = paramBundle.getStringArrayList("KEY_OF_REDO_ARRAY_LIST_EXTRACTOR");
    } else {
      extractorUndoList = new ArrayList();
      extractorRedoList = new ArrayList();
    }
    updateExtractorButtons(false);

    eraserWidthDip = 15.0D;
    autoThreshold = 25.0D;

    // Without a Bundle, the manual tool and the keep action are the starting selections.
    if (paramBundle != null)
    {
      selectedEraserId = paramBundle.getInt("KEY_OF_SELECTED_ERASER_BUTTON_ID");
      selectedExtractorId = paramBundle.getInt("KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID");
    } else {
      selectedEraserId = manualButton.getId();
      selectedExtractorId = keepButton.getId();
    }

    // Both seek bars stay disabled until a tool selection enables them.
    setSeekBarsEnabled(false);

    if (!imageLoadStarted) {
      imageLoadStarted = true;

      // The cropped image comes from AppUtils as bytes and is decoded by CroppedLoadTask off the
      // UI thread.
      imageBytes = AppUtils.getImageBytes();
      new CroppedLoadTask(this).execute(imageBytes);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout has to be set before initAds and initViews, because both look up views in it.
    setContentView(R.layout.activity_eraser);
    initAds();
    initViews(savedInstanceState);
  }

  private void initAds() {
    interstitialAd = new InterstitialAd(this, interstitialAdTag);

    bannerAd = new BannerAd((ViewGroup)findViewById(R.id.banner_holder), eraserAdTag, BannerSize.SMALL);
  }

  /**
   * Releases both ad objects and nulls them, so a repeated call skips them.
   */
  protected void onDestroy()
  {
    if (interstitialAd != null) {
      interstitialAd.destroy();
      interstitialAd = null;
    }

    if (bannerAd != null) {
      bannerAd.destroy();
      bannerAd = null;
    }

    super.onDestroy();
  }

  private void onBackClicked(View v)
  {
    showStopEditingDialog();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back opens the stop-editing dialog instead of closing the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      showStopEditingDialog();
      // super is not called for back, so the default finish never runs and the dialog decides what
      // happens.
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Sizes come back here, after initViews has set their defaults, while the lists, background
   * and tools come from the Bundle given to onCreate.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Any exception is swallowed, which leaves the defaults from initViews in place.
    try
    {
      eraserWidthDip = savedInstanceState.getDouble("KEY_OF_ERASER_WIDTH_DIP");
      autoThreshold = savedInstanceState.getDouble("KEY_OF_AUTO_THRESHOLD");
    }
    catch (Exception localException)
    {
    }
  }

  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putStringArrayList("KEY_OF_UNDO_ARRAY_LIST_ERASER", eraserUndoList);
    savedInstanceState.putStringArrayList("KEY_OF_REDO_ARRAY_LIST_ERASER", eraserRedoList);

    savedInstanceState.putStringArrayList("KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR", extractorUndoList);
    savedInstanceState.putStringArrayList("KEY_OF_REDO_ARRAY_LIST_EXTRACTOR", extractorRedoList);

    savedInstanceState.putDouble("KEY_OF_ERASER_WIDTH_DIP", eraserWidthDip);
    savedInstanceState.putDouble("KEY_OF_AUTO_THRESHOLD", autoThreshold);

    savedInstanceState.putBoolean("KEY_OF_IS_BRIGHT", brightBackground);

    // Manual is the fallback when no other tool is selected; the checks run in a fixed order, so
    // the first selected button wins.
    int buttonId = manualButton.getId();

    if (extractorButton.isSelected()) {
      buttonId = extractorButton.getId();
    } else if (autoButton.isSelected()) {
      buttonId = autoButton.getId();
    } else if (repairButton.isSelected()) {
      buttonId = repairButton.getId();
    } else if (zoomToolButton.isSelected()) {
      buttonId = zoomToolButton.getId();
    }
    savedInstanceState.putInt("KEY_OF_SELECTED_ERASER_BUTTON_ID", buttonId);

    // Keep is the fallback panel action, used the same way.
    buttonId = keepButton.getId();

    if (removeButton.isSelected()) {
      buttonId = removeButton.getId();
    } else if (unselectButton.isSelected()) {
      buttonId = unselectButton.getId();
    } else if (zoomButton.isSelected()) {
      buttonId = zoomButton.getId();
    }
    savedInstanceState.putInt("KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID", buttonId);

    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Routes each event on the image view by the selected tool, in order: the multi-touch guard,
   * extractor, auto, manual, repair, and then zoom. The three brush tools draw a circle on down
   * and a line on each move, in image pixels, and commit a snapshot on lift.
   */
  public boolean onTouch(View view, MotionEvent event)
  {
    if (view.getId() != R.id.erImageView) {
      return false;
    }

    // Any touch clears seekChanged, so a later seek release no longer treats the last fill as
    // replaceable.
    seekChanged = false;

    // The guard applies only outside the two zoom modes, which pass every event to the view at the
    // end.
    if ((!zoomToolButton.isSelected()) && (!zoomButton.isSelected()))
    {
      // moveCount counts moves since the first finger went down.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        moveCount = 0;
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        moveCount += 1;
      }

      if (event.getPointerCount() > 1) {
        if (multiTouch == false) {
          multiTouch = true;

          // a second finger right after touching down discards the stroke, otherwise the stroke is kept
          if (moveCount < 5) {
            // The tool's layer goes back to its newest undo entry.
            if (extractorButton.isSelected()) {
              restoreExtractorSnapshot();
            } else if ((manualButton.isSelected()) || (repairButton.isSelected())) {
              restoreEraserSnapshot();
            }
          }
          else if (extractorButton.isSelected()) {
            // After 5 or more moves the partial stroke is committed as its own snapshot before the
            // view takes the gesture; with the auto tool neither branch runs.
            saveExtractorSnapshot();
          } else if ((manualButton.isSelected()) || (repairButton.isSelected())) {
            saveEraserSnapshot();
          }
        }

        // Events with several pointers go to the view's own handler, not to a drawing tool.
        return eraserView.handleTouch(event);
      }if (multiTouch) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          multiTouch = false; return eraserView.handleTouch(event);
        }
        return true;
      }
    }

    // The panel's zoom button is excluded here, so its events fall through to the zoom branch at
    // the end.
    if ((extractorButton.isSelected()) && (!zoomButton.isSelected())) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        brushDiameter = (eraserView.getCursorRadiusOnImage() * 2.0D);

        drawPaint.setStrokeWidth((float)brushDiameter);
        eraserView.setTouchPoint(event.getX(), event.getY());
        double px = eraserView.getCursorPointXOnImage();
        double py = eraserView.getCursourPointYOnImage();

        lastTouchX = px;
        lastTouchY = py;

        // The dot drawn on down means a tap without moving still leaves a mark; moves then join
        // successive points with round-capped lines.
        extractorCanvas.drawCircle((float)px, (float)py, (float)brushDiameter / 2.0F, drawPaint);
        eraserView.invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        eraserView.setTouchPoint(event.getX(), event.getY());
        double px = eraserView.getCursorPointXOnImage();
        double py = eraserView.getCursourPointYOnImage();

        extractorCanvas.drawLine((float)lastTouchX, (float)lastTouchY, (float)px, (float)py, drawPaint);
        eraserView.invalidate();

        lastTouchX = px;
        lastTouchY = py;
      } else if (event.getAction() == MotionEvent.ACTION_UP)
      {
        // Lift commits the stroke to the extractor undo list and refreshes the preview in the
        // background.
        saveExtractorSnapshot();
        reloadPreview();
      } else {
        // Other actions, such as cancel, are reported as unhandled.
        return false;
      }

      return true;
    }if (autoButton.isSelected()) {
      // The cursor follows the finger, but the fill runs only on lift, at the last cursor point.
      if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE))
      {
        eraserView.setTouchPoint(event.getX(), event.getY());
        eraserView.invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_UP)
      {
        eraserView.setTouchPoint(event.getX(), event.getY());
        eraserView.invalidate();
        autoSelectRegion();
      } else {
        return false;
      }
      return true;
    }if (manualButton.isSelected()) {
      // The manual eraser clears pixels on the eraser layer with clearPaint, and lift saves an
      // eraser snapshot.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        brushDiameter = (eraserView.getCursorRadiusOnImage() * 2.0D);
        clearPaint.setStrokeWidth((float)brushDiameter);
        eraserView.setTouchPoint(event.getX(), event.getY());
        double px = eraserView.getCursorPointXOnImage();
        double py = eraserView.getCursourPointYOnImage();

        lastTouchX = px;
        lastTouchY = py;

        eraserCanvas.drawCircle((float)px, (float)py, (float)brushDiameter / 2.0F, clearPaint);
        eraserView.invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        eraserView.setTouchPoint(event.getX(), event.getY());
        double px = eraserView.getCursorPointXOnImage();
        double py = eraserView.getCursourPointYOnImage();

        eraserCanvas.drawLine((float)lastTouchX, (float)lastTouchY, (float)px, (float)py, clearPaint);
        eraserView.invalidate();

        lastTouchX = px;
        lastTouchY = py;
      } else if (event.getAction() == MotionEvent.ACTION_UP)
      {
        saveEraserSnapshot();
      } else {
        return false;
      }

      return true;
    }if (repairButton.isSelected()) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        brushDiameter = (eraserView.getCursorRadiusOnImage() * 2.0D);
        whitePaint.setStrokeWidth((float)brushDiameter);
        eraserView.setTouchPoint(event.getX(), event.getY());
        double px = eraserView.getCursorPointXOnImage();
        double py = eraserView.getCursourPointYOnImage();

        lastTouchX = px;
        lastTouchY = py;

        // The rectangle spans the segment from the last point to this point, padded by the brush
        // radius and clamped to the image; on down both points are equal. With a 20 px brush, last
        // (100,50), current (130,40) and a 1000x800 image, it is (90,30)-(140,60).
        int x1 = (int)Math.max(0.0D, Math.min(px, lastTouchX) - brushDiameter / 2.0D);
        int y1 = (int)Math.max(0.0D, Math.min(py, lastTouchY) - brushDiameter / 2.0D);
        int x2 = (int)Math.min(imageWidth, Math.ceil(Math.max(px, lastTouchX) + brushDiameter / 2.0D));
        int y2 = (int)Math.min(imageHeight, Math.ceil(Math.max(py, lastTouchY) + brushDiameter / 2.0D));

        regionRect.set(x1, y1, x2, y2);

        // mask = current shape plus the brush, filled with the original pixels
        waterShedCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        waterShedCanvas.drawBitmap(eraserBitmap, regionRect, regionRect, maskPaint);
        waterShedCanvas.drawCircle((float)px, (float)py, (float)brushDiameter / 2.0F, whitePaint);
        waterShedCanvas.drawBitmap(originalBitmap, regionRect, regionRect, srcInPaint);

        // With SRC, the same region of extractorBitmap replaces the eraser layer's pixels there,
        // transparent ones included, instead of blending over them.
        eraserCanvas.drawBitmap(extractorBitmap, regionRect, regionRect, srcPaint);

        eraserView.invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        eraserView.setTouchPoint(event.getX(), event.getY());
        double px = eraserView.getCursorPointXOnImage();
        double py = eraserView.getCursourPointYOnImage();

        // Move repeats the down steps with a line from the last point, so the region must cover
        // both endpoints plus the radius.
        int x1 = (int)Math.max(0.0D, Math.min(px, lastTouchX) - brushDiameter / 2.0D);
        int y1 = (int)Math.max(0.0D, Math.min(py, lastTouchY) - brushDiameter / 2.0D);
        int x2 = (int)Math.min(imageWidth, Math.ceil(Math.max(px, lastTouchX) + brushDiameter / 2.0D));
        int y2 = (int)Math.min(imageHeight, Math.ceil(Math.max(py, lastTouchY) + brushDiameter / 2.0D));

        regionRect.set(x1, y1, x2, y2);

        waterShedCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        waterShedCanvas.drawBitmap(eraserBitmap, regionRect, regionRect, maskPaint);
        waterShedCanvas.drawLine((float)lastTouchX, (float)lastTouchY, (float)px, (float)py, whitePaint);
        waterShedCanvas.drawBitmap(originalBitmap, regionRect, regionRect, srcInPaint);

        eraserCanvas.drawBitmap(extractorBitmap, regionRect, regionRect, srcPaint);
        eraserView.invalidate();

        lastTouchX = px;
        lastTouchY = py;
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        // Lift commits the repaired stroke as an eraser snapshot.
        saveEraserSnapshot();
      } else {
        return false;
      }
      return true;
    }

    if ((zoomToolButton.isSelected()) || (zoomButton.isSelected())) {
      return eraserView.handleTouch(event);
    }

    // Reached when no tool is selected, so the event is not consumed.
    return false;
  }

  /**
   * Handles the tool buttons, the two pairs of undo and redo buttons, and the panel actions. Undo
   * and redo use the cache when they can and otherwise hand the key to a background task.
   */
  public void onClick(View view)
  {
    Bitmap tempBitmap;
    String key;

    // Clicking auto itself keeps seekChanged, so re-selecting auto does not stop the next seek
    // release from replacing the last fill.
    if (view.getId() != R.id.auto) seekChanged = false;

    switch (view.getId())
    {
      case R.id.auto:
      case R.id.manual:
      case R.id.repair:
      case R.id.zoom:
        if (!extractorActive) {
          selectTool(view.getId(), selectedExtractorId);
        }
        else if ((extractorUndoList.size() < 2) && (extractorRedoList.size() == 0)) {
          finishExtraction();
          selectTool(view.getId(), selectedExtractorId);
        }
        else {
          AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppAlertDialog))
                  .setTitle(getResources().getText(R.string.dialog_title_exit_extractor))
                  .setMessage(getResources().getText(R.string.dialog_message_exit_extractor))
                  .setPositiveButton(getResources().getText(R.string.exit_extractor), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                finishExtraction();
                                selectTool(view.getId(), selectedExtractorId);
                              }
                            }
                  )
                  .setNegativeButton(getResources().getText(R.string.cancel), new EmptyClickListener());

          alert.show();
        }
        break;
      case R.id.undoButton:
        // Undo draws index 1 and moves index 0 to the front of redo; for example undo [c,b,a]
        // becomes [b,a] with redo [c], and the label shows 1.
        if (extractorUndoList.size() > 1) {
          updateExtractorButtons(false);
          key = extractorUndoList.get(1);

          tempBitmap = bitmapCache.get(key);
          if (tempBitmap != null) {
            extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            extractorCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);
            eraserView.invalidate();

            key = extractorUndoList.get(0);
            extractorRedoList.add(0, key);
            extractorUndoList.remove(key);
            updateExtractorButtons(true);
            reloadPreview();
          }
          else {
            // On a cache miss the list changes here are skipped, and the buttons stay disabled
            // from above until updateExtractorButtons(true) is called again.
            new UndoTask(this, key).execute();
          }
        }
        break;
      case R.id.redoButton:
        if (extractorRedoList.size() > 0) {
          updateExtractorButtons(false);
          key = extractorRedoList.get(0);

          tempBitmap = bitmapCache.get(key);
          if (tempBitmap != null) {
            extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            extractorCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);
            eraserView.invalidate();

            extractorUndoList.add(0, key);
            extractorRedoList.remove(key);
            updateExtractorButtons(true);
            reloadPreview();
          }
          else {
            // Same miss handling as undo, with RedoTask loading the key.
            new RedoTask(this, key).execute();
          }
        }
        break;
      case R.id.eraserUndo:
        // Same list moves as extractor undo, applied to the eraser layer and its buttons.
        if (eraserUndoList.size() > 1) {
          updateEraserButtons(false);

          key = eraserUndoList.get(1);
          tempBitmap = bitmapCache.get(key);
          if (tempBitmap != null) {
            eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            eraserCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);
            eraserView.invalidate();

            key = eraserUndoList.get(0);
            eraserRedoList.add(0, key);
            eraserUndoList.remove(key);
            updateEraserButtons(true);
          }
          else {
            // On a miss ReloadTask takes the key, and the eraser buttons stay disabled from above.
            new ReloadTask(this, key).execute();
          }
        }
        break;
      case R.id.eraserRedo:
        if (eraserRedoList.size() > 0) {
          updateEraserButtons(false);
          key = eraserRedoList.get(0);

          tempBitmap = bitmapCache.get(key);
          if (tempBitmap != null) {
            eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            eraserCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);
            eraserView.invalidate();

            eraserUndoList.add(0, key);
            eraserRedoList.remove(key);
            updateEraserButtons(true);
          }
          else {
            // On a miss LoadBitmapTask takes the redo key.
            new LoadBitmapTask(this, key).execute();
          }
        }
        break;
      case R.id.extractor:
        // Reopens the extractor with the last chosen panel action.
        selectTool(view.getId(), selectedExtractorId);
        break;
      case R.id.keepButton:
      case R.id.removeButton:
      case R.id.unselectButton:
      case R.id.zoomButton:
        selectEraserAction(view.getId());
        eraserView.invalidate();
        break;
    }
  }

  private void setPanelVisible(boolean visible)
  {
    eraserPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Disables undo and redo, copies the eraser layer into a new mutable ARGB_8888 bitmap so later
   * strokes leave the snapshot unchanged, puts the new key at index 0, caches the copy, and passes
   * the copy and key to UndoTrimTask.
   */
  public void saveEraserSnapshot() {
    updateEraserButtons(false);
    Bitmap tempBitmap = eraserBitmap.copy(Bitmap.Config.ARGB_8888, true);

    String key = BitmapStorage.createFileName();
    eraserUndoList.add(0, key);

    if ((!TextUtils.isEmpty(key)) && (tempBitmap != null))
    {
      bitmapCache.put(key, tempBitmap);
    }

    new UndoTrimTask(this, tempBitmap, key).execute();
  }

  /**
   * Same steps as saveEraserSnapshot, but it copies extractorSourceBitmap, caches the copy before
   * adding its key, and uses ExtractorUndoTrimTask.
   */
  private void saveExtractorSnapshot() {
    updateExtractorButtons(false);

    Bitmap tempBitmap = extractorSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
    String key = BitmapStorage.createFileName();

    if ((!TextUtils.isEmpty(key)) && (tempBitmap != null))
    {
      bitmapCache.put(key, tempBitmap);
    }
    extractorUndoList.add(0, key);

    new ExtractorUndoTrimTask(this, tempBitmap, key).execute();
  }

  /**
   * Redraws the newest eraser entry, which discards anything drawn since it was taken. On a miss
   * the bitmap is read and decoded right here on the calling thread and then cached; with an empty
   * list nothing happens.
   */
  private void restoreEraserSnapshot() {
    if (eraserUndoList.size() > 0) {
      String key = eraserUndoList.get(0);

      Bitmap tempBitmap = bitmapCache.get(key);
      if (tempBitmap == null) {
        tempBitmap = BitmapStorage.decodeBitmap(BitmapStorage.readBytes(this, key));
        if ((!TextUtils.isEmpty(key)) && (tempBitmap != null))
        {
          bitmapCache.put(key, tempBitmap);
        }
      }

      eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
      eraserCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);
      eraserView.invalidate();
    }
  }

  /**
   * Extractor counterpart of restoreEraserSnapshot, drawing into extractorCanvas.
   */
  private void restoreExtractorSnapshot() {
    if (extractorUndoList.size() > 0) {
      String key = extractorUndoList.get(0);

      Bitmap tempBitmap = bitmapCache.get(key);
      if (tempBitmap == null) {
        tempBitmap = BitmapStorage.decodeBitmap(BitmapStorage.readBytes(this, key));
        if ((!TextUtils.isEmpty(key)) && (tempBitmap != null))
        {
          bitmapCache.put(key, tempBitmap);
        }
      }

      extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
      extractorCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);
      eraserView.invalidate();
    }
  }

  private void onHelpClicked(View v)
  {
    AppUtils.openHowToUse(this);
  }

  /**
   * The button icon shows the opposite checkerboard to the one on screen, which is the state a tap
   * switches to.
   */
  private void updateBackground() {
    Resources res = getResources();

    if (brightBackground) {
      frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.transparent_repeat_bright));
      bgColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_dark, 0, 0);
    } else {
      frameLayout.setBackgroundDrawable(res.getDrawable(R.drawable.transparent_repeat_dark));
      bgColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_bright, 0, 0);
    }
  }

  private void toggleBackground(View v)
  {
    brightBackground = !brightBackground;
    updateBackground();
  }

  /**
   * Preview refresh runs in RefreshTask, off this method's thread.
   */
  private void reloadPreview() {
    new RefreshTask(this).execute();
  }

  private void onDoneClicked(View v)
  {
    // Saving the result is handed to SmoothSaveTask.
    new SmoothSaveTask(this).execute();
  }

  /**
   * With true, it recomputes enabled states and labels, and both buttons stay off while the
   * extractor is active. With false, it only disables them. For example, an undo list of size 4
   * shows "3".
   */
  public void updateEraserButtons(boolean enable)
  {
    String undoLabel;

    if (enable) {
      if ((eraserUndoList.size() > 1) && (!extractorActive))
      {
        eraserUndoButton.setEnabled(true);
        undoLabel = String.valueOf(eraserUndoList.size() - 1);
      }
      else {
        eraserUndoButton.setEnabled(false);
        undoLabel = getResources().getString(R.string.Undo);
      }
      eraserUndoButton.setText(undoLabel);

      if ((eraserRedoList.size() > 0) && (!extractorActive)) {
        eraserRedoButton.setEnabled(true);
        eraserRedoButton.setText(String.valueOf(eraserRedoList.size()));
      }
      else {
        eraserRedoButton.setEnabled(false);
        eraserRedoButton.setText(getResources().getString(R.string.Redo));
      }
    }
    else {
      eraserUndoButton.setEnabled(false);
      eraserRedoButton.setEnabled(false);
    }
  }

  /**
   * Reverts the last auto fill without keeping it for redo. It loads the previous state, drops the
   * current key and hands that key to DeleteBitmapTask. It runs only when the seek bar is released
   * right after a fill, so adjusting the threshold replaces the fill instead of stacking undo
   * steps.
   */
  public void undoEraserStep()
  {
    if (eraserUndoList.size() > 1) {
      String key = eraserUndoList.get(1);

      Bitmap tempBitmap = bitmapCache.get(key);
      if (tempBitmap == null) {
        tempBitmap = BitmapStorage.decodeBitmap(BitmapStorage.readBytes(this, key));
        if ((!TextUtils.isEmpty(key)) && (tempBitmap != null))
        {
          bitmapCache.put(key, tempBitmap);
        }
      }

      eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
      eraserCanvas.drawBitmap(tempBitmap, 0.0F, 0.0F, null);

      // The current entry is removed and its stored bitmap deleted in the background; it is not
      // added to the redo list.
      String oldKey = eraserUndoList.remove(0);
      new DeleteBitmapTask(this, oldKey).execute();
    }
  }

  /**
   * Same rules as updateEraserButtons, but not tied to extractorActive.
   */
  public void updateExtractorButtons(boolean enable) {
    String undoLabel = null;

    if (enable) {
      if (extractorUndoList.size() > 1) {
        undoButton.setEnabled(true);
        undoLabel = String.valueOf(extractorUndoList.size() - 1);
      } else {
        undoButton.setEnabled(false);
        undoLabel = getResources().getString(R.string.Undo);
      }

      undoButton.setText(undoLabel);

      if (extractorRedoList.size() > 0) {
        redoButton.setEnabled(true);
        redoButton.setText(String.valueOf(extractorRedoList.size()));
      } else {
        redoButton.setEnabled(false);
        redoButton.setText(getResources().getString(R.string.Redo));
      }
    } else {
      undoButton.setEnabled(false);
      redoButton.setEnabled(false);
    }
  }

  /**
   * Enables or disables the size bar, the offset bar and their labels together.
   */
  private void setSeekBarsEnabled(boolean enabled) {
    botTitle.setEnabled(enabled);
    sbValue.setEnabled(enabled);
    eraserSeekBar.setEnabled(enabled);
    titSub.setEnabled(enabled);
    titSeekBar.setEnabled(enabled);
  }

  /**
   * Pads single digits with a space, so 7 shows " 7" and 15 shows "15"; the bar's maximum of 50
   * keeps the label at two characters.
   */
  final void updateSizeLabel()
  {
    int v = eraserSeekBar.getProgress();
    sbValue.setText(v < 10 ? " " + v : String.valueOf(v));
  }

  /**
   * Selects one of the four panel actions, sets the view mode and the marker paint, and enables
   * the seek bars for every action except zoom. An unknown id returns early and leaves the bars as
   * they were.
   */
  private void selectEraserAction(int buttonId)
  {
    boolean seekEnabled = false;
    if (buttonId == keepButton.getId()) {
      selectedExtractorId = buttonId;

      keepButton.setSelected(true);
      removeButton.setSelected(false);
      unselectButton.setSelected(false);
      zoomButton.setSelected(false);

      eraserView.setMode(5);
      drawPaint.setColor(Color.BLUE);
      drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      eraserView.setShowOriginal(true);

      seekEnabled = true;
    } else if (buttonId == removeButton.getId()) {
      selectedExtractorId = buttonId;

      keepButton.setSelected(false);
      removeButton.setSelected(true);
      unselectButton.setSelected(false);
      zoomButton.setSelected(false);

      eraserView.setMode(6);
      drawPaint.setColor(Color.RED);
      drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      eraserView.setShowOriginal(false);

      seekEnabled = true;
    } else if (buttonId == unselectButton.getId()) {
      selectedExtractorId = buttonId;

      keepButton.setSelected(false);
      removeButton.setSelected(false);
      unselectButton.setSelected(true);
      zoomButton.setSelected(false);

      eraserView.setMode(7);
      // Unselect keeps the current color but switches the pen to CLEAR, so marker strokes remove
      // marks.
      drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

      seekEnabled = true;
    } else if (buttonId == zoomButton.getId()) {
      selectedExtractorId = buttonId;

      keepButton.setSelected(false);
      removeButton.setSelected(false);
      unselectButton.setSelected(false);
      zoomButton.setSelected(true);

      // Zoom leaves the paint unchanged, and the seek bars end up disabled because seekEnabled
      // stays false.
      eraserView.setMode(8);
    } else {
      return;
    }
    setSeekBarsEnabled(seekEnabled);
  }

  /**
   * Marks exactly one tool button as selected and sets up the seek bar, view mode and panel for
   * it. The extractor branch also applies selectedAction through selectEraserAction.
   */
  public final void selectTool(int buttonId, int selectedAction)
  {
    if (buttonId == extractorButton.getId()) {
      extractorButton.setSelected(true);
      autoButton.setSelected(false);
      manualButton.setSelected(false);
      repairButton.setSelected(false);
      zoomToolButton.setSelected(false);

      // The setup runs only on first entry, so switching panel actions later does not copy the
      // marker again or reset the size.
      if (!extractorActive) {
        extractorActive = true;

        botTitle.setText(getResources().getString(R.string.Marker_Size));

        // Auto is already deselected, so the listener stores this value in eraserWidthDip;
        // updateSizeLabel is called directly because setProgress does not call the listener when
        // the value is unchanged.
        eraserSeekBar.setProgress((int)eraserWidthDip);
        updateSizeLabel();
        updateEraserButtons(false);

        if (markerBitmap == null)
        {
          markerBitmap = eraserBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        eraserView.setOriginalBitmap(markerBitmap);
      }
      setPanelVisible(true);

      selectEraserAction(selectedAction);
    } else if (buttonId == autoButton.getId()) {
      extractorButton.setSelected(false);
      autoButton.setSelected(true);
      manualButton.setSelected(false);
      repairButton.setSelected(false);
      zoomToolButton.setSelected(false);

      botTitle.setText(getResources().getString(R.string.tosc));

      // Auto is selected before setProgress, so the listener routes the value to autoThreshold and
      // not to the brush width.
      eraserSeekBar.setProgress((int)autoThreshold);
      updateSizeLabel();

      eraserView.setMode(1);
      eraserView.setShowOriginal(false);

      setSeekBarsEnabled(true);

      setPanelVisible(false);
    } else if (buttonId == manualButton.getId()) {
      extractorButton.setSelected(false);
      autoButton.setSelected(false);
      manualButton.setSelected(true);
      repairButton.setSelected(false);
      zoomToolButton.setSelected(false);

      botTitle.setText(getResources().getString(R.string.Manual_Size));

      eraserSeekBar.setProgress((int)eraserWidthDip);
      updateSizeLabel();

      eraserView.setMode(2);
      eraserView.setShowOriginal(false);

      setSeekBarsEnabled(true);

      setPanelVisible(false);
    } else if (buttonId == repairButton.getId()) {
      extractorButton.setSelected(false);
      autoButton.setSelected(false);
      manualButton.setSelected(false);
      repairButton.setSelected(true);
      zoomToolButton.setSelected(false);

      botTitle.setText(getResources().getString(R.string.Repair_Size));

      eraserSeekBar.setProgress((int)eraserWidthDip);
      updateSizeLabel();

      eraserView.setMode(3);
      eraserView.setShowOriginal(true);

      setSeekBarsEnabled(true);

      setPanelVisible(false);
    } else if (buttonId == zoomToolButton.getId()) {
      extractorButton.setSelected(false);
      autoButton.setSelected(false);
      manualButton.setSelected(false);
      repairButton.setSelected(false);
      zoomToolButton.setSelected(true);

      // Zoom leaves the bar at its last value and only disables it.
      eraserView.setMode(4);

      setSeekBarsEnabled(false);

      setPanelVisible(false);
    }

    eraserView.invalidate();
  }

  /**
   * Starts a background flood fill at the cursor pixel, but only inside the visible part of the
   * image and only on a pixel that is not fully transparent.
   */
  final void autoSelectRegion()
  {
    int x = (int)eraserView.getCursorPointXOnImage();
    int y = (int)eraserView.getCursourPointYOnImage();
    Rect imageRect = eraserView.getVisibleRectOnImage();

    if (imageRect != null) {
      int left = imageRect.left;
      int top = imageRect.top;
      int right = imageRect.right;
      int bottom = imageRect.bottom;

      int width = right - left;
      int height = bottom - top;

      // An empty visible rectangle means there is nothing to fill.
      if ((width == 0) || (height == 0))
      {
        return;
      }

      // After the decrement the bounds are inclusive; for a visible rectangle (0,0)-(100,80), x
      // from 1 to 99 and y from 1 to 79 are accepted.
      right--;
      bottom--;

      if ((x < left + 1) || (y < top + 1) || (x > right) || (y > bottom)) {
        return;
      }

      if (Color.alpha(eraserBitmap.getPixel(x, y)) == 0)
      {
        return;
      }

      // The arguments follow the task's order: width, y, top, x, left, height, with width and
      // height taken before the decrement.
      new FloodFillTask(this, width, y, top, x, left, height).execute();
    }
  }

  /**
   * Reads the marker and extractor source pixels into arrays sized by markerBitmap, runs the
   * native watershed on them, and writes the marker array into eraserBitmap. Whatever the native
   * call leaves there is copied whether it returned true or false; only the flag records the
   * result.
   */
  public final boolean runWaterShed()
  {
    int imageWidth = markerBitmap.getWidth();
    int imageHeight = markerBitmap.getHeight();
    int arraySize = imageWidth * imageHeight;

    int[] markerPixelArray = new int[arraySize];
    int[] originalPixelArray = new int[arraySize];

    markerBitmap.getPixels(markerPixelArray, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    extractorSourceBitmap.getPixels(originalPixelArray, 0, imageWidth, 0, 0, imageWidth, imageHeight);

    boolean result = this.mNativeObject.nativeWaterShed(markerPixelArray, originalPixelArray, imageWidth, imageHeight);

    eraserBitmap.setPixels(markerPixelArray, 0, imageWidth, 0, 0, imageWidth, imageHeight);

    waterShedDone = result;

    return result;
  }

  final void finishExtraction()
  {
    // The flag is cleared before updateEraserButtons(true), which would otherwise keep eraser undo
    // and redo disabled.
    extractorActive = false;

    if (waterShedDone) {
      waterShedDone = false;
      // A successful watershed is committed as an eraser snapshot, so the extraction can be undone
      // like any other step.
      saveEraserSnapshot();
    }

    updateEraserButtons(true);
    // The view goes back to the original image instead of the marker copy, and ClearLayersTask
    // resets the layers in the background.
    eraserView.setOriginalBitmap(originalBitmap);

    new ClearLayersTask(this).execute();
  }

  /**
   * Asks before leaving the editor; confirming runs openCrop, and cancel does nothing.
   */
  public final void showStopEditingDialog()
  {
    AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppAlertDialog))
            .setTitle(getResources().getText(R.string.dialog_title_stop_editing))
            .setMessage(getResources().getText(R.string.dialog_message_stop_editing))
            .setPositiveButton(getResources().getText(R.string.stop_editing), this::openCrop)
            .setNegativeButton(getResources().getText(R.string.cancel), new EmptyClickListener());

    alert.show();
  }
}
