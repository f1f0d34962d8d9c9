/*
 * The public face of a rewarded ad, one instance per ad unit id, obtained through the internal
 * Rewardable class. The host sets the hostname, listener and parameters, loads the ad, checks
 * isAdReady and calls showAd; rewards and other events arrive through MWXRewardableListener.
 */
package com.cyreno.mwx2;

import android.content.Context;

import com.cyreno.mwx2.internal.Rewardable;

import java.util.Map;

/**
 * A full screen rewarded ad, one instance per ad unit id.
 */
public abstract class MWXRewardable {

    public static MWXRewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
        return Rewardable.getRewardable(context, adUnitId, parameters);
    }

    public abstract void setHostname(String hostname);

    public abstract void setListener(MWXRewardableListener listener);

    public abstract boolean isAdReady();

    public abstract void setParameters(Map<String, String> parameters);

    public abstract void loadAd();

    public abstract void loadAd(Map<String, String> extraParams);

    public abstract void loadAdPayload(String payload);

    public abstract void showAd();
}
