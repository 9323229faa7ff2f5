package com.adkit.banner;

/**
 * Stand-in for the ad network's banner size enum; no ad network can be had here.
 */
public enum BannerSize {
    SMALL
}
