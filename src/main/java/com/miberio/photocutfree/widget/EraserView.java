/*
 * Shows a bitmap being edited, with optional overlays, and lets the user pan and pinch-zoom it
 * while a brush cursor is drawn on top. The image is first aspect-fitted into the view minus a
 * margin (updateDisplaySize), then scaled by scale and shifted by offsetX/offsetY, which are
 * measured from the view centre. onDraw, toImageX/toImageY and the release snap all use this same
 * placement, so a change to one formula must be made in all of them. setBitmap must come before
 * setMarkerBitmap and setOriginalBitmap, because those reject overlays whose size differs from the
 * current bitmap. handleTouch is fed events by the caller and ends each gesture by animating scale
 * and offsets back into bounds.
 */
package com.miberio.photocutfree.widget;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miberio.photocutfree.callback.EraserAnimatorListener;

public class EraserView extends View {
    // 定数
    final double crossRadiusDip = 35;
    final double minimumMarginDip = 5;

    private static final String KEY_OF_SAVED_SCALE = "KEY_OF_SAVED_SCALE";
    private static final String KEY_OF_SAVED_OFFSET_X = "KEY_OF_SAVED_OFFSET_X";
    private static final String KEY_OF_SAVED_OFFSET_Y = "KEY_OF_SAVED_OFFSET_Y";
    private static final String KEY_OF_SAVED_INSTANCE_STATE = "KEY_OF_SAVED_INSTANCE_STATE";

    private static final double MAX_SCALE = 10.0;
    private static final double MIN_SCALE = 0.8;

    // フィールド
    private double bitmapHeight, bitmapWidth, displayHeight, displayWidth;
    /**
     * Fitted area is the view size minus the margin on both sides; displayWidth/displayHeight are
     * the unscaled on-screen image size chosen inside it.
     */
    private double fittedAreaHeight, fittedAreaWidth;
    private Bitmap bmp;
    private Bitmap originalBmp = null;
    private Boolean showOriginal = false;
    private Paint originalPaint = null;
    private Bitmap markerBmp = null;
    private Boolean showMarker = false;
    private Paint markerPaint = null;

    private Paint bmpPaint;
    private boolean filterBitmap = true;
    private double marginDip = defaultMarginDip;
    private static double defaultMarginDip = 20;
    /**
     * Every "Dip" value in this class is multiplied by this to get pixels. It comes from
     * scaledDensity, so it follows the user's font-size setting as well as screen density.
     */
    private double density = 0;
    private double viewWidth = 0;
    private double viewHeight = 0;

    // offsetは、画面中心からの距離で保持する(空間は画面中心が原点になる)
    private double scale = 1;
    /**
     * At offset 0 and any scale, the image centre sits on the view centre.
     */
    private double offsetX = 0;
    private double offsetY = 0;

    // 各touch gestureに関するフィールド
    double pinchDistance; // 2本の指の距離
    float pinchCenterX; // ピンチ操作の中心のX座標
    float pinchCenterY; // ピンチ操作の中心のY座標
    /**
     * Last single-finger position, used as the base for the next pan delta.
     */
    double lastTouchX;
    double lastTouchY;
    /**
     * Pointer count seen on the previous event. A one-finger move only pans when this was also 1,
     * so lifting one finger of a pinch does not make the image jump.
     */
    int pointerCount;

    // カーソル関連のフィールド
    private double cursorX;
    private double cursorY;
    /**
     * The ring is drawn this far above cursorY, so the finger does not hide the area being edited;
     * cursorY itself stays at the finger.
     */
    private double cursorOffsetDip = 0;
    private double cursorRadiusDip = 30;
    private Paint cursorPaint;

    // モードに関するフィールド
    private int mode = 0;
    /**
     * Derived only in setMode; onDraw draws no cursor while this is false.
     */
    private boolean cursorVisible = false;

    // イニシャライザ
    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(true);
        // The bitmap and cursor are composited on a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // scaledDensityの設定
        density = getResources().getDisplayMetrics().scaledDensity;

        // Reused by every onDraw, so drawing does not allocate a new Rect per frame.
        drawRect = new Rect();

        // bmpPaintの初期化
        bmpPaint = new Paint();
        bmpPaint.setAntiAlias(true);
        bmpPaint.setFilterBitmap(filterBitmap);

        // cursorPaintの初期化
        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.argb(150, 255, 255, 255));

        // strokePaintの初期化
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
    }

    public Bitmap getBitmap() {
        return bmp;
    }

    public double getCursorOffsetDip() {
        return cursorOffsetDip;
    }

    /**
     * Converts the cursor x from view pixels to bitmap pixels; no vertical offset applies in x.
     */
    public double getCursorPointXOnImage() {
        return toImageX(cursorX);
    }

    public double getCursorRadiusDip() {
        return cursorRadiusDip;
    }

    public double getCursorRadiusOnImage() {
        // Converts the ring radius to bitmap pixels by multiplying by bitmap pixels per screen
        // pixel. Example: radius 30 dip, density 2, bitmap 400 px wide shown 800 px wide at scale
        // 1 gives 60 * 0.5 = 30 bitmap pixels.
        return cursorRadiusDip * density * (bitmapWidth / (displayWidth * scale));
    }

    public double getCursourPointYOnImage() {
        // Uses the ring centre, which sits cursorOffsetDip above the finger, not the raw touch
        // point.
        return toImageY(cursorY - cursorOffsetDip * density);
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getScale() {
        return scale;
    }

    /**
     * Returns the part of the bitmap currently on screen, in bitmap pixels, or null when there is
     * no bitmap or the image lies wholly outside the view. Edges are floored and ceiled so partly
     * visible pixels are included, then clamped to the bitmap bounds.
     */
    public Rect getVisibleRectOnImage() {
        if (bmp == null) {
            return null;
        }
        if (toImageX(0) >= bmp.getWidth() || toImageX(getWidth()) <= 0 || toImageY(0) >= bmp.getHeight()
                || toImageY(getHeight()) <= 0) {
            return null;
        }
        return new Rect((int) Math.max(0, Math.floor(toImageX(0))), (int) Math.max(0, Math.floor(toImageY(0))),
                (int) Math.min(bmp.getWidth(), Math.ceil(toImageX(getWidth()))),
                (int) Math.min(bmp.getHeight(), Math.ceil(toImageY(getHeight()))));
    }

    // キャンバスへの描き込み
    private Rect drawRect;

    private Paint strokePaint;

    @Override
    protected void onDraw(Canvas canvas) {
        if (bmp != null) {

            // 描画する範囲と画像の拡大率を決める
            drawRect.set((int) (viewWidth / 2 + offsetX - displayWidth * scale / 2),
                    (int) (viewHeight / 2 + offsetY - displayHeight * scale / 2),
                    (int) (viewWidth / 2 + offsetX + displayWidth * scale / 2),
                    (int) (viewHeight / 2 + offsetY + displayHeight * scale / 2));

            // originalの描画(必要な場合のみ)
            if (showOriginal && originalBmp != null) {
                // The original is drawn first, under bmp, so it shows through erased (transparent)
                // parts of the edited bitmap.
                canvas.drawBitmap(originalBmp, null, drawRect, originalPaint);
            }

            // bmpの描画
            canvas.drawBitmap(bmp, null, drawRect, bmpPaint);

            // markerの描画(必要な場合のみ)
            if (showMarker && markerBmp != null) {
                // The marker is drawn last, over bmp, at the half alpha set in setMarkerBitmap.
                canvas.drawBitmap(markerBmp, null, drawRect, markerPaint);
            }

            // カーソルの描画(必要な場合のみ)
            if (cursorVisible) {
                if (mode == 1) {
                    // 十字入りの円カーソル
                    float crossX = (float) cursorX;
                    // crossRadiusDip is used here instead of cursorRadiusDip, so in mode 1 the
                    // ring size does not follow setCursorRadiusDip.
                    float crossY = (float) (cursorY - cursorOffsetDip * density);
                    float crossRadius = (float) (crossRadiusDip * density);
                    // strokePaint is shared between both cursor styles and the finger dot, so its
                    // style and width are set again before every shape.
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth((float) (6 * density));
                    canvas.drawCircle(crossX, crossY, crossRadius, strokePaint);
                    strokePaint.setStyle(Paint.Style.FILL);
                    // Two thin bars, one density wide, form the cross; they stop 3 dip short of
                    // the ring on each side.
                    canvas.drawRect((float) (crossX - crossRadius + 3 * density),
                                    (float) (crossY - density / 2),
                                    (float) (crossX + crossRadius - 3 * density),
                                    (float) (crossY + density / 2), strokePaint);
                    canvas.drawRect((float) (crossX - density / 2),
                                    (float) (crossY - crossRadius + 3 * density),
                                    (float) (crossX + density / 2),
                                    (float) (crossY + crossRadius - 3 * density), strokePaint);
                } else {
                    // A translucent white ring 1 dip outside the coloured ring keeps the cursor
                    // visible on dark and coloured images alike.
                    cursorPaint.setStyle(Paint.Style.STROKE);
                    cursorPaint.setStrokeWidth((float) (1 * density));
                    canvas.drawCircle((float) cursorX, (float) (cursorY - cursorOffsetDip * density),
                                      (float) ((cursorRadiusDip + 1) * density), cursorPaint);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth((float) (1 * density));
                    canvas.drawCircle((float) cursorX, (float) (cursorY - cursorOffsetDip * density),
                                      (float) (cursorRadiusDip * density), strokePaint);
                }
                // When the ring is lifted above the finger, a small dot marks the actual touch
                // point.
                if (cursorOffsetDip > 0) {
                    // 下の点を表示する。
                    cursorPaint.setStyle(Paint.Style.STROKE);
                    cursorPaint.setStrokeWidth((float) (1 * density));
                    canvas.drawCircle((float) (cursorX), (float) (cursorY), (float) (6 * density), cursorPaint);
                    strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    strokePaint.setStrokeWidth((float) (1 * density));
                    canvas.drawCircle((float) (cursorX), (float) (cursorY), (float) (5 * density), strokePaint);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState is unpacked. Any other state goes to super
        // unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.setScale(bundle.getDouble(KEY_OF_SAVED_SCALE));
            this.setOffsetX(bundle.getDouble(KEY_OF_SAVED_OFFSET_X));
            this.setOffsetY(bundle.getDouble(KEY_OF_SAVED_OFFSET_Y));
            // Unwraps the View's own state so super sees the same object it produced when saving.
            state = bundle.getParcelable(KEY_OF_SAVED_INSTANCE_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Scale and offsets go into a Bundle together with super's state under a separate key; the
        // keys must match onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putDouble(KEY_OF_SAVED_SCALE, this.getScale());
        bundle.putDouble(KEY_OF_SAVED_OFFSET_X, this.getOffsetX());
        bundle.putDouble(KEY_OF_SAVED_OFFSET_Y, this.getOffsetY());
        Parcelable state = super.onSaveInstanceState();
        bundle.putParcelable(KEY_OF_SAVED_INSTANCE_STATE, state);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        // Resets the cursor so the ring centre (cursorY minus the offset) lands on the view
        // centre.
        cursorX = viewWidth / 2;
        cursorY = viewHeight / 2 + cursorOffsetDip * density;
        // Refits the image to the new view size; it does nothing until a bitmap is set.
        updateDisplaySize();
        invalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBitmap(Bitmap bitmap) {
        // The fitted display size is recomputed only when the dimensions change. A same-size
        // bitmap, such as a new edit of the same image, keeps the current fit, zoom and offsets.
        if (bmp == null || bmp.getWidth() != bitmap.getWidth() || bmp.getHeight() != bitmap.getHeight()) {
            this.bmp = bitmap;
            updateDisplaySize();
        } else {
            this.bmp = bitmap;
        }
    }

    public void setCursorOffsetDip(double cursorOffetDip) {
        // Moves the stored touch point by the change in offset, so the drawn ring stays where it
        // is and only the finger point moves. Example: changing the offset from 0 to 50 dip at
        // density 2 adds 100 px to cursorY, and the ring centre (cursorY minus 100) is unchanged.
        cursorY += (cursorOffetDip - this.cursorOffsetDip) * density;
        this.cursorOffsetDip = cursorOffetDip;
    }

    public void setCursorRadiusDip(double d) {
        cursorRadiusDip = d;
    }

    public void setDefaultMarginDip(double defaultMargin) {
        // Changes only this view's margin, not the static default, then refits the image.
        marginDip = defaultMargin;
        updateDisplaySize();
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        // The marker is kept only when it matches the current bitmap's size exactly; otherwise it
        // is cleared. Calling this before setBitmap always clears it.
        if (bmp == null || markerBitmap == null || bmp.getWidth() != markerBitmap.getWidth()
                || bmp.getHeight() != markerBitmap.getHeight()) {
            this.markerBmp = null;
            this.markerPaint = null;
            return;
        } else {
            this.markerBmp = markerBitmap;
            markerPaint = new Paint();
            markerPaint.setAntiAlias(true);
            markerPaint.setFilterBitmap(filterBitmap);
            markerPaint.setAlpha(127);
        }
    }

    public void setMode(int m) {
        this.mode = m;
        // Modes 0, 4 and 8 hide the cursor here. The default case below also hides it for every
        // mode without a colour, so only modes 1, 2, 3, 5, 6 and 7 end up with a visible cursor.
        if (mode == 0 || mode == 4 || mode == 8) {
            cursorVisible = false;
        } else {
            cursorVisible = true;
        }

        // Modes 5 to 8 show the marker overlay, if one was accepted.
        if (mode == 5 || mode == 6 || mode == 7 || mode == 8) {
            showMarker = true;
        } else {
            showMarker = false;
        }

        switch (mode) {
            case 1:
            case 6:
                // Modes 1 and 6 share the red cursor colour; each colour keeps alpha 150.
                strokePaint.setColor(Color.argb(150, 255, 0, 0));
                break;
            case 2:
                strokePaint.setColor(Color.argb(150, 255, 0, 255));
                break;
            case 3:
                strokePaint.setColor(Color.argb(150, 0, 255, 255));
                break;
            case 5:
                strokePaint.setColor(Color.argb(150, 0, 0, 255));
                break;
            case 7:
                strokePaint.setColor(Color.argb(150, 0, 0, 0));
                break;
            default:
                cursorVisible = false;
                break;
        }

    }

    /**
     * The offset and scale setters do not invalidate, so callers must redraw after using them.
     */
    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

    public void setOriginalBitmap(Bitmap originalBitmap) {
        // Like setMarkerBitmap, a size mismatch or null clears the overlay and turns showOriginal
        // off. On success, showOriginal keeps its current value.
        if (bmp == null || originalBitmap == null || bmp.getWidth() != originalBitmap.getWidth()
                || bmp.getHeight() != originalBitmap.getHeight()) {
            this.originalBmp = null;
            this.showOriginal = false;
            this.originalPaint = null;
            return;
        }
        this.originalBmp = originalBitmap;
        originalPaint = new Paint();
        originalPaint.setAntiAlias(true);
        originalPaint.setFilterBitmap(filterBitmap);
        // Alpha 100 of 255 keeps the original faint under the edited bitmap.
        originalPaint.setAlpha(100);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    // 以下private methods
    private double toImageX(double screenX) {
        double result = 0;
        if (bmp != null) {
            // Inverts onDraw's placement: subtract the image's left edge on screen, then scale by
            // bitmap pixels per display pixel. Example: view 1000 wide, offset 0, display width
            // 800, scale 1 and bitmap 400 wide put the left edge at 100, so screen x 500 maps to
            // (500 - 100) * 400 / 800 = 200. Returns 0 when there is no bitmap.
            result = (screenX - (viewWidth / 2 + offsetX - displayWidth * scale / 2)) * bitmapWidth
                    / (displayWidth * scale);
        }
        return result;
    }

    private double toImageY(double screenY) {
        double result = 0;
        if (bmp != null) {
            result = (screenY - (viewHeight / 2 + offsetY - displayHeight * scale / 2)) * bitmapHeight
                    / (displayHeight * scale);
        }
        return result;
    }

    private void updateDisplaySize() {
        // Nothing can be fitted until both a bitmap and a laid-out size exist, so this runs again
        // from onSizeChanged and setBitmap.
        if (bmp == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        bitmapWidth = bmp.getWidth();
        bitmapHeight = bmp.getHeight();
        fittedAreaWidth = viewWidth - marginDip * density * 2;
        fittedAreaHeight = viewHeight - marginDip * density * 2;
        // Aspect fit: the side whose ratio is larger binds. Example: view 1080x1920, margin 20 dip
        // and density 3 give a 960x1800 area. A 2000x1000 bitmap (ratio 2 > 0.53) is width-bound
        // and shown 960x480.
        if (bitmapWidth / bitmapHeight > fittedAreaWidth / fittedAreaHeight) {
            displayWidth = fittedAreaWidth;
            displayHeight = fittedAreaWidth * bitmapHeight / bitmapWidth;
        } else {
            displayWidth = fittedAreaHeight * bitmapWidth / bitmapHeight;
            displayHeight = fittedAreaHeight;
        }
    }

    public final void setTouchPoint(double x, double y) {
        // Stores the raw finger position; the ring is still drawn cursorOffsetDip above it.
        cursorX = x;
        cursorY = y;
    }

    public final void setShowOriginal(Boolean showOriginal) {
        // An original cannot be shown until one has been accepted by setOriginalBitmap.
        if (originalBmp == null) {
            showOriginal = false;
        }
        this.showOriginal = showOriginal;
    }

    public final boolean handleTouch(MotionEvent event) {
        // 1本目の指を下した時
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int currentPointerCount = event.getPointerCount();
            if (currentPointerCount == 1) {
                // A zero pinchDistance marks that no pinch baseline exists yet.
                pinchDistance = 0;
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);
            } else {
                // 2本目の指を下した時はピンチ操作の始まり
                pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
                pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
                pinchDistance = Math
                        .sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));

            }
            pointerCount = currentPointerCount;
            return true;
        }
        // 指が動いた時
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int currentPointerCount = event.getPointerCount();
            if (currentPointerCount == 1) {
                // Clearing the baseline here means the first two-finger move after one-finger
                // movement only records centre and distance, without zooming.
                pinchDistance = 0;
                double x = event.getX(0);
                double y = event.getY(0);

                // 直前も1本指だった場合のみ画像を移動する
                if (pointerCount == 1) {
                    setOffsetX(getOffsetX() + x - lastTouchX);
                    setOffsetY(getOffsetY() + y - lastTouchY);
                    invalidate();
                }

                lastTouchX = x;
                lastTouchY = y;
            } else {
                float centerX;
                float centerY;
                double distance;

                centerX = (event.getX(0) + event.getX(1)) / 2;
                centerY = (event.getY(0) + event.getY(1)) / 2;
                distance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2)
                        + Math.pow(event.getY(0) - event.getY(1), 2));

                // Zooms about the pinch centre: the point under the fingers stays under them while
                // the centre's motion also pans. Example: view 1000 wide, offset 0, centre at 700,
                // ratio 2, no pan gives offset -200. The image point 200 px right of centre
                // becomes 400 px right of the new centre at 300, which is still 700.
                if (pinchDistance > 0 && distance > 0) {
                    double ratio = distance / pinchDistance;
                    // Only the upper limit applies during the gesture; scale below MIN_SCALE is
                    // corrected by the animation on release.
                    if (getScale() * ratio > MAX_SCALE) {
                        ratio = MAX_SCALE / getScale();
                    }
                    double ratioDiff = ratio - 1;
                    double localOffsetX = getOffsetX() + (centerX - pinchCenterX)
                            - ((double) pinchCenterX - (double) getWidth() / 2 - getOffsetX()) * ratioDiff;
                    double localOffsetY = getOffsetY() + (centerY - pinchCenterY)
                            - ((double) pinchCenterY - (double) getHeight() / 2 - getOffsetY()) * ratioDiff;
                    setOffsetX(localOffsetX);
                    setOffsetY(localOffsetY);
                    setScale((float) (getScale() * ratio));
                    invalidate();
                }
                // Each move becomes the baseline for the next, so the ratio is incremental per
                // event.
                pinchCenterX = centerX;
                pinchCenterY = centerY;
                pinchDistance = distance;
            }
            pointerCount = currentPointerCount;
            return true;
        }
        // 指を離す、ピンチ解除などで操作が終了した時
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pinchDistance = 0;
            pointerCount = 0;

            // アニメーションのフックポイント
            if (bmp == null) {
                return false;
            }
            // ピッタリ他の大きさに(スケール)
            double targetScale = scale < MIN_SCALE ? MIN_SCALE : scale;

            // ピッタリ他の大きさに(x)
            double targetOffsetX = offsetX;
            // The view centre must stay inside the image: if the image's left edge has passed the
            // centre, the offset is set so that edge sits exactly on it, and the same holds for
            // the right edge. Example: display width 800 at scale 1 gives a limit of 400 px either
            // way.
            if (viewWidth / 2 + offsetX - displayWidth * targetScale / 2 > viewWidth / 2) {
                targetOffsetX = displayWidth * targetScale / 2;
            } else if (viewWidth / 2 + offsetX + displayWidth * targetScale / 2 < viewWidth / 2) {
                targetOffsetX = -displayWidth * targetScale / 2;
            }

            // ピッタリ他の大きさに(y)
            double targetOffsetY = offsetY;
            if ((viewHeight / 2 + offsetY - displayHeight * targetScale / 2) > viewHeight / 2) {
                targetOffsetY = displayHeight * targetScale / 2;
            } else if (viewHeight / 2 + offsetY + displayHeight * targetScale / 2 < viewHeight / 2) {
                targetOffsetY = -displayHeight * targetScale / 2;
            }
            // Animates only when the snap changes something, so a release inside the bounds causes
            // no animation. The three float properties run together over 50 ms, and the listener
            // receives each frame.
            if (targetScale != scale || targetOffsetX != offsetX || targetOffsetY != offsetY) {
                PropertyValuesHolder scale = PropertyValuesHolder.ofFloat("scale", (float) (this.scale),
                                                                          (float) (targetScale));
                PropertyValuesHolder offsetX = PropertyValuesHolder.ofFloat("offsetX", (float) (this.offsetX),
                                                                            (float) (targetOffsetX));
                PropertyValuesHolder offsetY = PropertyValuesHolder.ofFloat("offsetY", (float) (this.offsetY),
                                                                            (float) (targetOffsetY));

                ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scale, offsetX, offsetY);
                animator.setDuration(50);// 表示ミリ秒

                animator.addUpdateListener(new EraserAnimatorListener(this));
                animator.start();
            }
        }
        return false;
    }
}
