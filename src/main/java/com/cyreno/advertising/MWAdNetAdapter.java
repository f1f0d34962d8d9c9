/*
 * Base state and callbacks for one ad source. MWAdNetController fills the public fields, then
 * calls adapterInit with the source's JSON and later calls startNet. MWAdTier sets activeTier and
 * requestStartTime before each request() and sets displayTime before display(). A subclass ends
 * each load with requestSuccess or requestError, which record responseTime and pass the result to
 * activeTier. It reports a close or a reward through adDismissed or adRewarded, which go to the
 * controller. The tier's expiry check treats requestStartTime plus responseTime as the moment the
 * ad loaded.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONObject;

/**
 * One configured ad source of one kind (interstitial, rewarded or banner), made and filled by
 * MWAdNetController and driven by its MWAdTier. Subclasses wrap one ad network's SDK and report
 * back through the helpers at the end of this class.
 */
public abstract class MWAdNetAdapter
{
    public MWAdNetController controller;
    public Activity activity;
    public MWAdTier activeTier;      // The tier that last asked this adapter for an ad
    public String netName;
    public String sourceName;
    public String netID;
    public String zoneID;
    public String adID;
    public boolean rewarded;
    public boolean unusable;         // Config error or disabled: the tier skips it
    public boolean dismissed;
    public boolean clicked;
    /**
     * Read from the source's attempts key, default 1; nothing in this class counts it down.
     */
    public int attempts;             // Load failures allowed before an adapter disables itself
    public String requestErrorMsg;
    /**
     * The tier sets this before each request; adExpired sets it back to zero.
     */
    public long requestStartTime;
    public long responseTime;        // Milliseconds from requestStartTime to the load or its failure
    /**
     * The tier sets this just before display(); adDisplayEvent logs dismissTime minus this value.
     */
    public long displayTime;
    public long dismissTime;
    public double price;             // The source's configured price

    /**
     * Runs after the controller has filled the common fields, so the net's own keys, such as
     * appid, are read here; an adapter that cannot work can call disableAdapter.
     */
    public abstract void adapterInit(JSONObject initObj);

    /**
     * controller.start() ignores the return value.
     */
    public abstract boolean startNet();

    /**
     * True means a load has started and must end in requestSuccess or requestError; false makes
     * the tier ask the next adapter at once.
     */
    public abstract boolean request();

    public abstract boolean isAdReady();

    /**
     * False lets the tier try the next ready adapter.
     */
    public abstract boolean display();

    public abstract String getSDKVersion();

    // Drops a loaded ad that is too old to show
    public void expireAd()
    {
        adExpired();
    }

    // Whether the network's SDK itself tells when a reward is due
    public boolean doesNotifyOfReward()
    {
        return false;
    }

    // Minutes a loaded ad may wait before it is expired instead of shown
    public int getAdExpirationTime()
    {
        // The tier turns 60 minutes into 60 × 60000 = 3,600,000 ms.
        return 60;
    }

    public View getBannerView()
    {
        return null;
    }

    public boolean supportsBanners()
    {
        return false;
    }

    public boolean getBanner(Activity act)
    {
        return false;
    }

    public void clearBanner()
    {
    }

    public void revokeConsent()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public String getAdResponseInfo()
    {
        return null;
    }

    /**
     * Unless a subclass overrides it, this is the price from the config, default 0.0.
     */
    public double getAdPrice()
    {
        return price;
    }

    public boolean supportsBidder()
    {
        return false;
    }

    // Helpers for the subclasses

    protected void log(String msg)
    {
        Log.d(MWAdNetController.TAG, netName + "/" + sourceName + ": " + msg);
    }

    protected void checkUnity()
    {
        if(MWXContextualParamsUtil.isUnity())
            log("running in a Unity app");
    }

    // The ad is gone: its load time is cleared, so the tier sees it as expired until the next load
    protected void adExpired()
    {
        log("ad expired");
        // With both fields at zero, the tier's age is the current time itself, far past any
        // expiration, so the ad counts as expired until a new request sets them again.
        requestStartTime = 0;
        responseTime = 0;
    }

    protected void requestSuccess()
    {
        // Example: requestStartTime 1000 and a current time of 1350 give 350 ms.
        responseTime = System.currentTimeMillis() - requestStartTime;
        // Clears the flags left by the previous showing of this adapter.
        dismissed = false;
        clicked = false;
        log("ad loaded in " + responseTime + " ms");
        // With no tier, the load is only timed and logged.
        if(activeTier != null)
            activeTier.requestSuccess(this);
    }

    protected void requestError()
    {
        responseTime = System.currentTimeMillis() - requestStartTime;
        log("no ad: " + requestErrorMsg);
        // The tier moves on only if it is still waiting for this adapter.
        if(activeTier != null)
            activeTier.requestError(this);
    }

    protected void reportClick()
    {
        log("clicked");
        clicked = true;
    }

    protected void adDismissed()
    {
        dismissed = true;
        // Set before the controller logs the shown duration, which subtracts displayTime from this
        // value.
        dismissTime = System.currentTimeMillis();
        controller.adDismissed(this);
    }

    protected void adRewarded()
    {
        log("reward");
        controller.adRewarded(this);
    }

    protected void disableAdapter()
    {
        log("disabled");
        // The tiers and controller.start() skip the adapter from now on.
        unusable = true;
    }
}
