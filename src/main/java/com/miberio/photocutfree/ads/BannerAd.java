package com.miberio.photocutfree.ads;

import android.view.ViewGroup;

import com.adkit.banner.BannerSize;

/**
 * Stand-in for the ad network's banner, which can't be had here: it shows no ad and leaves its
 * holder empty.
 */
public final class BannerAd {
    /**
     * Holds the container until destroy clears it; the banner leaves it empty and adds no views.
     */
    private ViewGroup holder;

    public BannerAd(ViewGroup holder, String tag, BannerSize size) {
        this.holder = holder;
    }

    public void destroy() {
        holder = null;
    }
}
