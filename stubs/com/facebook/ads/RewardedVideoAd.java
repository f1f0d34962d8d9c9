// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
// Tests act as the user through last(), complete(), close() and click().
package com.facebook.ads;

import android.content.Context;

/**
 * Has no isAdInvalidated here, unlike the SDK's rewarded ad, and show plays no video.
 */
public class RewardedVideoAd extends BaseAd<RewardedVideoAdListener> {
    private static RewardedVideoAd last;

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
        last = this;
    }

    // The rewarded ad made last.
    public static RewardedVideoAd last() {
        return last;
    }

    public void loadAd() {
        load();
    }

    public boolean show() {
        return show(() -> { });
    }

    // The user watches the video to its end.
    public void complete() {
        if (listener != null) {
            listener.onRewardedVideoCompleted();
        }
    }

    // The user closes the ad.
    public void close() {
        if (listener != null) {
            listener.onRewardedVideoClosed();
        }
    }
}
