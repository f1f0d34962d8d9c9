/*
 * An abstract FrameLayout that banner ads render into; instances come from getBanner, which hands
 * the arguments to the internal Banner class. The host sets the hostname and listener, then calls
 * loadAd or loadAdPayload; the ad's WebView becomes a child of this view.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.Banner;

import java.util.Map;

/**
 * A banner ad view. The ad's WebView is placed inside it.
 */
public abstract class MWXBanner extends FrameLayout {

    protected MWXBanner(Context context) {
        super(context);
    }

    public static MWXBanner getBanner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        return Banner.getBanner(context, adUnitId, autoRefreshInterval, parameters);
    }

    public abstract void setHostname(String hostname);

    public abstract void setListener(MWXBannerListener listener);

    public abstract void setAutoRefreshInterval(int autoRefreshInterval);

    public abstract void loadAd();

    public abstract void loadAd(Map<String, String> extraParams);

    public abstract void loadAdPayload(String adResponse);
}
