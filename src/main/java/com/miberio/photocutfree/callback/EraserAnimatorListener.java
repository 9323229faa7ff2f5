/*
 * Relays each animation frame to an EraserView: the three named animated values become its scale
 * and offsets, and the view is redrawn so the frame shows.
 */
package com.miberio.photocutfree.callback;

import android.animation.ValueAnimator;

import com.miberio.photocutfree.widget.EraserView;

/**
 * Applies the animated scale, offsetX and offsetY to the view and redraws it.
 */
public final class EraserAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    final EraserView view;

    public EraserAnimatorListener(EraserView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animator must carry values under exactly these three names, since each is looked up
        // by name on every frame.
        view.setScale((Float) animation.getAnimatedValue("scale"));
        view.setOffsetX((Float) animation.getAnimatedValue("offsetX"));
        view.setOffsetY((Float) animation.getAnimatedValue("offsetY"));
        // The setters only change fields; without this call the view would not redraw until
        // something else invalidated it.
        view.invalidate();
    }
}
