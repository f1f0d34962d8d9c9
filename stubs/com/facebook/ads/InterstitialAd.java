// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
// Tests act as the user or the SDK through last(), close(), click() and invalidate().
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd<InterstitialAdListener> {
    private static InterstitialAd last;
    private boolean invalidated;

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
        last = this;
    }

    // The interstitial made last.
    public static InterstitialAd last() {
        return last;
    }

    /**
     * The cache flag is ignored.
     */
    public void loadAd(CacheFlag flag) {
        load();
    }

    public void loadAdFromBid(String payload) {
        load(payload);
    }

    /**
     * Becomes true only through invalidate(), while the SDK also marks an ad invalid on its own,
     * for example when it expires.
     */
    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        return show(() -> listener.onInterstitialDisplayed(this));
    }

    // The user closes the ad.
    public void close() {
        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }

    // The SDK drops the ad.
    public void invalidate() {
        invalidated = true;
    }
}
