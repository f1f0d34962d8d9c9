// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
// What its full-screen ads share.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class BaseAd<L extends AdListener> implements Ad {
    private final String placementId;
    L listener;
    boolean loaded;

    BaseAd(String placementId) {
        this.placementId = placementId;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    // onAdLoaded on the main thread, or onError when the placement id or the bid payload is empty.
    void load(final String... payload) {
        // Makes no network request, so only an empty placement id or payload can fail, unlike the
        // SDK.
        post(() -> {
            boolean bad = empty(placementId);
            for (String p : payload) {
                bad |= empty(p);
            }
            loaded = !bad;
            if (listener == null) {
                return;
            }
            if (bad) {
                listener.onError(this, new AdError("empty placement id or bid payload"));
            } else {
                listener.onAdLoaded(this);
            }
        });
    }

    // A loaded ad is shown once; the display is reported on the main thread.
    boolean show(final Runnable shown) {
        // Opens no ad screen here: only the callbacks run, in a later main-thread post.
        if (!loaded) {
            return false;
        }
        loaded = false;
        post(() -> {
            if (listener != null) {
                shown.run();
                listener.onLoggingImpression(this);
            }
        });
        return true;
    }

    // The user taps the ad.
    public void click() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }
}
