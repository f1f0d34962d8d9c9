// Stand-in for the IronSource SDK (com.ironsource.mediationsdk), for builds and tests here: not the real SDK.
// Tests read what reached it (getConsent, getMetaData, isResumed), act as the user through close and
// reward, and start from scratch with reset().
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Nothing here ever reports a click through onInterstitialAdClicked or onRewardedVideoAdClicked,
 * and loads need no network, unlike the IronSource SDK.
 */
public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private static Boolean consent;
    private static final Map<String, String> metaData = new HashMap<>();
    private static boolean resumed;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<AD_UNIT> initialized = EnumSet.noneOf(AD_UNIT.class);
    private static final Set<String> loaded = new HashSet<>(); // "AD_UNIT:instanceId"
    private static final Map<String, AD_UNIT> showing = new HashMap<>();

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static Boolean getConsent() {
        return consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static String getMetaData(String key) {
        return metaData.get(key);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
        // Context and app key are ignored and the units count as initialised at once, while the
        // SDK starts up with its servers and can fail to initialise.
        initialized.addAll(Arrays.asList(adUnits));
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        load(AD_UNIT.INTERSTITIAL, instanceId);
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        load(AD_UNIT.REWARDED_VIDEO, instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        show(AD_UNIT.INTERSTITIAL, instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        show(AD_UNIT.REWARDED_VIDEO, instanceId);
    }

    // No placement is capped here.
    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void onResume(Activity activity) {
        // Only a flag is kept, while the SDK uses these calls to track the activity's life cycle.
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }

    public static boolean isResumed() {
        return resumed;
    }

    // The user closes the ad shown for this instance.
    public static void close(String instanceId) {
        AD_UNIT unit = showing.remove(instanceId);
        if (unit == AD_UNIT.INTERSTITIAL && interstitialListener != null) {
            interstitialListener.onInterstitialAdClosed(instanceId);
        } else if (unit == AD_UNIT.REWARDED_VIDEO && rewardedListener != null) {
            rewardedListener.onRewardedVideoAdClosed(instanceId);
        }
    }

    // The user has earned the reward of this rewarded video.
    public static void reward(String instanceId) {
        // Fires for any instance id, even one never loaded or shown, while the SDK rewards only a
        // video the user watched.
        if (rewardedListener != null) {
            rewardedListener.onRewardedVideoAdRewarded(instanceId);
        }
    }

    public static void reset() {
        consent = null;
        metaData.clear();
        resumed = false;
        interstitialListener = null;
        rewardedListener = null;
        initialized.clear();
        loaded.clear();
        showing.clear();
    }

    // Ready, or failed when the unit was not initialised or the instance id is empty; reported on the main thread.
    private static void load(final AD_UNIT unit, final String id) {
        final IronSourceError error = !initialized.contains(unit)
                ? new IronSourceError(1, "load before initISDemandOnly")
                : id == null || id.isEmpty() ? new IronSourceError(2, "empty instance id") : null;
        post(() -> {
            if (error == null) {
                loaded.add(unit + ":" + id);
            }
            if (unit == AD_UNIT.INTERSTITIAL && interstitialListener != null) {
                if (error == null) {
                    interstitialListener.onInterstitialAdReady(id);
                } else {
                    interstitialListener.onInterstitialAdLoadFailed(id, error);
                }
            } else if (unit == AD_UNIT.REWARDED_VIDEO && rewardedListener != null) {
                if (error == null) {
                    rewardedListener.onRewardedVideoAdLoadSuccess(id);
                } else {
                    rewardedListener.onRewardedVideoAdLoadFailed(id, error);
                }
            }
        });
    }

    // A loaded instance opens (and is used up), any other fails to show; reported on the main thread.
    private static void show(final AD_UNIT unit, final String id) {
        final boolean ready = loaded.remove(unit + ":" + id);
        if (ready) {
            showing.put(id, unit);
        }
        final IronSourceError error = new IronSourceError(3, "no ad loaded for " + id);
        post(() -> {
            if (unit == AD_UNIT.INTERSTITIAL && interstitialListener != null) {
                if (ready) {
                    interstitialListener.onInterstitialAdOpened(id);
                } else {
                    interstitialListener.onInterstitialAdShowFailed(id, error);
                }
            } else if (unit == AD_UNIT.REWARDED_VIDEO && rewardedListener != null) {
                if (ready) {
                    rewardedListener.onRewardedVideoAdOpened(id);
                } else {
                    rewardedListener.onRewardedVideoAdShowFailed(id, error);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
