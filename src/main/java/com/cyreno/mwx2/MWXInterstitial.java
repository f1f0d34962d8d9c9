/*
 * The public face of a full screen ad. getInterstitial hands off to the internal Interstitial
 * class, and callers keep using that one instance per ad unit id. The host sets the hostname,
 * listener and parameters, loads the ad with loadAd or loadAdPayload, checks isAdReady and then
 * calls showAd; events arrive through MWXInterstitialListener.
 */
package com.cyreno.mwx2;

import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.Map;

/**
 * A full screen ad, one instance per ad unit id.
 */
public abstract class MWXInterstitial {

    /**
     * Called again with the same ad unit id, this reaches the same instance as before.
     */
    public static MWXInterstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        return Interstitial.getInterstitial(context, adUnitId, parameters);
    }

    public abstract void setHostname(String hostname);

    public abstract void setListener(MWXInterstitialListener listener);

    public abstract void setParameters(Map<String, String> parameters);

    public abstract boolean isAdReady();

    public abstract void loadAd();

    public abstract void loadAd(Map<String, String> extraParams);

    public abstract void loadAdPayload(String adObject);

    public abstract AdResponse getAdResponse();

    public abstract void showAd();

    /**
     * impression, click, dismissed and fail fire the trackers of an ad that is shown by other
     * means, such as a FAN bid.
     */
    public abstract void impression();

    public abstract void click();

    public abstract void dismissed();

    public abstract void fail();
}
