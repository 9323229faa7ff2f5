package com.miberio.photocutfree.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the next screen from an activity, finishing that activity when asked.
 */
public final class Navigator {
    final Activity activity;

    public Navigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * The new screen is started before this activity finishes.
     */
    public void open(Intent intent, boolean finish) {
        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }

    /**
     * Builds an explicit intent with no data or extras; use the Intent overload to add them.
     */
    public void open(Class<?> screen, boolean finish) {
        open(new Intent(activity, screen), finish);
    }
}
