package com.miberio.photocutfree.ads;

import android.app.Activity;
import android.content.Intent;

import com.miberio.photocutfree.share.Navigator;

/**
 * Stand-in for the ad network's interstitial, which can't be had here: it shows no ad and starts
 * the next screen at once, as the navigator does.
 */
public final class InterstitialAd {
    private Navigator navigator;

    /**
     * The tag is not used; the navigator is bound to the given activity.
     */
    public InterstitialAd(Activity activity, String tag) {
        navigator = new Navigator(activity);
    }

    /**
     * Starts the intent at once and finishes the activity when finish is true.
     */
    public void showThenStart(Intent intent, boolean finish) {
        navigator.open(intent, finish);
    }

    /**
     * After destroy, showThenStart throws NullPointerException because the navigator is gone.
     */
    public void destroy() {
        navigator = null;
    }
}
