// Stand-in for the FAN SDK's banner (com.facebook.ads), for builds and tests here: not the real SDK.
// Tests find it through last().
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private static AdView last;
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight(Math.round(size.height * context.getResources().getDisplayMetrics().density));
        last = this;
    }

    // The banner made last.
    public static AdView last() {
        return last;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // onAdLoaded on the main thread, or onError when the placement id is empty.
    public void loadAd() {
        BaseAd.post(() -> {
            if (listener == null) {
                return;
            }
            if (BaseAd.empty(placementId)) {
                listener.onError(this, new AdError("empty placement id"));
            } else {
                listener.onAdLoaded(this);
            }
        });
    }

    // No callbacks after this.
    public void destroy() {
        listener = null;
    }
}
