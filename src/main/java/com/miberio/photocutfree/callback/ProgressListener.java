package com.miberio.photocutfree.callback;

/**
 * Told how many bytes a stream has written so far, and once more when it closes.
 */
public interface ProgressListener {
    /**
     * pos is the running byte total since the stream opened, not the size of the last write.
     */
    void onProgress(int pos);

    /**
     * Called on close with the final total.
     */
    void onFinished(int pos);
}
