/*
 * Adapts the output stream's ProgressListener callbacks to SaveImageTask.updateProgress, pairing
 * each reported position with the fixed total given at construction; onProgress and onFinished
 * forward the same way.
 */
package com.miberio.photocutfree.task;

import com.miberio.photocutfree.callback.ProgressListener;

public final class ProgressForwarder implements  ProgressListener{
    final SaveImageTask owner;
    final int total;

    public ProgressForwarder(SaveImageTask owner, int total) {
        this.owner = owner;
        this.total = total;
    }

    @Override
    public final void onProgress(int pos) {
        owner.updateProgress(pos, total);
    }

    @Override
    public final void onFinished(int pos) {
        owner.updateProgress(pos, total);
    }

}
