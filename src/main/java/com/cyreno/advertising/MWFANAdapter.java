/*
 * Connects Facebook Audience Network interstitial, rewarded-video and banner ads to the
 * MWAdNetAdapter contract. adapterInit rules the adapter out on old Android or missing support
 * libraries, and startNet applies privacy settings and prepares an interstitial. request then
 * loads either a rewarded or an interstitial ad according to the rewarded flag, and the SDK
 * callbacks set adReady for display to consume. Banners go from getBanner (loading into
 * bannerView) to getBannerView (moving it to displayView) to clearBanner (destroying it). startNet
 * and request put back the default uncaught exception handler if the SDK replaced it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedVideoAdListener {

    /**
     * True once onAdLoaded fires and cleared by display, so one load allows one show.
     */
    private boolean adReady;
    private InterstitialAd ad;
    private RewardedVideoAd rad;
    /**
     * Set in adapterInit so the anonymous banner listener can pass the adapter itself to
     * activeTier.
     */
    private MWFANAdapter instance;
    private AdView bannerView;
    private AdView displayView;
    /**
     * Holds a completed-video reward until onRewardedVideoClosed, when completion arrives before
     * the close.
     */
    private boolean needReward;
    /**
     * Counts banner load failures for the adapter's lifetime; only adapterInit resets it.
     */
    private int bannerErrors;
    /**
     * Static, so the privacy settings below are applied once per process, not once per adapter.
     */
    private static boolean started;

    @Override
    public void adapterInit(JSONObject config) {
        netName = "FAN";
        instance = this;
        bannerErrors = 0;
        // On API levels below 15 the adapter is marked unusable without logging anything.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
            unusable = true;
            return;
        } else if( !controller.supportV4 ) {
            unusable = true;
            controller.logConfigError("Source="+ sourceName + "disabled, android support v4 is missing ");
            return;
        } else if( !controller.supportV7Recycler ) {
            unusable = true;
            controller.logConfigError("Source="+ sourceName + "disabled, android support recyclerview missing ");
            return;
        } else if (!getSDKVersion().equals("5.10.1")) {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + getSDKVersion());
        }
        checkUnity();

    }

    @Override
    public String getSDKVersion() {
        try {
            // VERSION_NAME is read by reflection, so a missing class or field returns "Unknown"
            // instead of throwing.
            Class buildConfig = Class.forName("com.facebook.ads.BuildConfig");
            return (String) buildConfig.getField("VERSION_NAME").get(buildConfig);
        } catch (Throwable e) {
            return "Unknown";
        }
    }

    @Override
    public void expireAd() {
        log("expireAd");
        // Detaching the listener stops late callbacks from the old ad, and the null makes the next
        // request build a fresh one.
        ad.setAdListener(null);
        ad = null;
        adExpired();
    }

    @Override
    public boolean startNet() {

        // Captured before any SDK call so a handler the SDK installs can be undone below.
        Thread.UncaughtExceptionHandler restore = Thread.getDefaultUncaughtExceptionHandler();
        if( !started ) {
            started = true;
            String ccpaStr = controller.getCCPAPrivacyString();
            // Only a four-character string is examined: exactly "1YYN" sets the "LDU" option with
            // 1 and 1000, while any other or null string sets an empty option list.
            if( ccpaStr != null && ccpaStr.length() == 4 ) {
                final boolean optOutSale = ccpaStr.equals("1YYN");
                if( optOutSale ) {
                    AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
                } else {
                    AdSettings.setDataProcessingOptions(new String[] {});
                }
            } else {
                AdSettings.setDataProcessingOptions(new String[] {});
            }
        }
        if( ad == null ) {
            ad = new InterstitialAd(activity, netID);
            ad.setAdListener(this);
        }
        // nasty code that prevents them from stomping on the global exception handler
        if( restore != Thread.getDefaultUncaughtExceptionHandler() ) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(restore);
        }
        return true;
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public boolean request() {
        Thread.UncaughtExceptionHandler restore = Thread.getDefaultUncaughtExceptionHandler();
        // Each ad object is created on first use and reused for later loads.
        if( rewarded ) {
            if( rad == null ) {
                rad = new RewardedVideoAd(activity, netID);
                rad.setAdListener(this);
            }
            rad.loadAd();
        } else {
            if( ad == null ) {
                ad = new InterstitialAd(activity, netID);
                ad.setAdListener(this);
            }
            ad.loadAd(CacheFlag.ALL);
        }
        // nasty code that prevents them from stomping on the global exception handler
        if( restore != Thread.getDefaultUncaughtExceptionHandler() ) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(restore);
        }
        return true;
    }

    @Override
    public boolean isAdReady() {
        // A false flag short-circuits before the SDK is queried, so an ad already shown is never
        // reported ready.
        if( adReady == false ) {
            return false;
        } else {
            try {
                if( rewarded ) {
                    if( rad == null ) {
                        return false;
                    }
                    return rad.isAdLoaded();
                } else {
                    if( ad == null ) {
                        return false;
                    }
                    // An invalidated interstitial is expired here, so the caller sees false and
                    // the next request creates a new InterstitialAd.
                    if( ad.isAdInvalidated() ) {
                        log("ad is no longer valid");
                        expireAd();
                        return false;
                    }
                    return ad.isAdLoaded();
                }
            } catch (Throwable e) {
                return false;
            }
        }
    }

    @Override
    public int getAdExpirationTime() {
        return 50;
    }

    @Override
    public boolean display() {
        if( !isAdReady() ) {
            return false;
        } else {
            controller.setNoStartStop();
            // Cleared before showing, so even a failed show cannot be repeated without a new load.
            adReady = false;
            if( rewarded ) {
                // Reset so a reward left over from an earlier show cannot be paid for this one.
                needReward = false;
                rad.show();
            } else {
                controller.silenceForDSP(netName, null);
                // A false return from show makes display return false, with adReady already
                // cleared.
                if( !ad.show() ) {
                    log("show returned false");
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Shared by the interstitial and rewarded ads, since both use this adapter as their
        // listener.
        requestErrorMsg = adError.getErrorMessage();
        requestError();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adReady = true;
        requestSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        reportClick();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        log("onInterstitialDisplayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        adDismissed();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        log("onLoggingImpression");
    }

    @Override
    public void onRewardedVideoCompleted() {
        log("onRewardedVideoCompleted");
        // Completion and close can come in either order: if close came first, dismissed is set and
        // the reward goes out now; otherwise needReward defers it to onRewardedVideoClosed.
        if( dismissed ) {
            adRewarded();
        } else {
            needReward = true;
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        log("onRewardedVideoClosed");
        adDismissed();
        // The dismissal is reported before the deferred reward.
        if( needReward ) {
            adRewarded();
        }
    }

    @Override
    public View getBannerView() {
        displayTime = System.currentTimeMillis();
        // Hands the loaded banner over to displayView, so a second call before another getBanner
        // returns null.
        displayView = bannerView;
        bannerView = null;
        return(displayView);
    }


    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public boolean getBanner(Activity activity) {
        try {
            log("getBanner");
            try {
                // Running off the main thread is only logged; loading continues anyway.
                if( Looper.getMainLooper().getThread() != Thread.currentThread() ) controller.logCriticalError("getBanner should be called on main thread", null);
            } catch( Throwable ignore ) {}
            requestStartTime = System.currentTimeMillis();
            // A banner that loaded but was never taken by getBannerView is detached and destroyed
            // before being replaced.
            if( bannerView != null ) { bannerView.setAdListener(null); bannerView.destroy(); } // one never shown
            if( MWAdNetController.tablet  ) {
                bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_90);
            } else {
                bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_50);
            }
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    try {
                        if( adError != null ) {
                            log("onError: "+ adError.getErrorMessage());
                        } else {
                            log("onError");
                        }
                        // Measured from requestStartTime, which getBanner set just before loading.
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        ++bannerErrors;
                        // The adapter is disabled only once failures exceed attempts; with
                        // attempts of 2, the third failure disables it.
                        if( bannerErrors > attempts ) {
                            disableAdapter();
                        }
                        if( activeTier != null ) {
                            // instance is used because this inside the listener refers to the
                            // anonymous AdListener.
                            activeTier.bannerLoadFailed(instance);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        log("onAdLoaded");
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        if( activeTier != null ) {
                            activeTier.bannerLoaded(instance);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Banner clicks only set the flag, while interstitial clicks call reportClick.
                    clicked = true;
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    log("onLoggingImpression");
                }
            });
            bannerView.loadAd();
        } catch (Throwable e) {
            e.printStackTrace();
            // A failure during setup returns false and sends no tier callback.
            return false;
        }
        return true;
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            // Only a banner handed out by getBannerView is cleared; a pending bannerView is left
            // alone.
            if( displayView != null ) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null) {
                    parent.removeView(displayView);
                }
                displayView.setAdListener(null);
                displayView.destroy();
                displayView = null;
                // dismissTime and the display event are recorded only when a shown banner was
                // removed.
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // After a failure the reference is dropped without calling destroy.
            displayView = null;
        }
    }
}
