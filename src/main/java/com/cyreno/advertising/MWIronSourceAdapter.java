/*
 * Loads and shows IronSource demand-only interstitial and rewarded video ads for one zone per
 * adapter instance, on top of the shared MWAdNetAdapter request and display flow. The SDK is
 * initialized once per process from startNet, which applies consent or do_not_sell metadata before
 * the init call. Only one load may run at a time across all instances: request() claims a static
 * busy flag and records itself in loading, and the load callbacks clear the flag and route success
 * or failure to that instance. display() registers this instance as listener again before showing,
 * so show, close, click and reward callbacks land on it.
 */
package com.cyreno.advertising;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import org.json.JSONObject;

public class MWIronSourceAdapter extends MWAdNetAdapter implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener
{
    /**
     * Shared by every instance; set by request() and cleared only by the load success and failure
     * callbacks, so any other request() returns false until the pending load reports back.
     */
    private static boolean IronSourceInProgress = false; // Another IronSource request is in progress
    // The instance whose load is pending. Its load callbacks reach whichever instance last took the
    // SDK's static listener slot, which hands them on to this one.
    private static MWIronSourceAdapter loading;

    /**
     * Set after the first initISDemandOnly call; later startNet calls return early, so the consent
     * and do_not_sell values are applied only at that first call.
     */
    private static boolean initialized = false;
    private String appID;
    /**
     * True from a load success callback until the next request(); startNet also clears it.
     */
    private boolean adReady;
    /**
     * Set when the reward callback comes before the close callback; display() clears it so a
     * reward from an earlier show cannot carry over.
     */
    private boolean needReward;

    @Override
    public void adapterInit(JSONObject initObj)
    {
        netName = "IronSource";

        try
        {
            // A missing key makes getString throw; the empty catch leaves appID null, and the
            // check below marks the adapter unusable.
            this.appID = initObj.getString("appid");
        }
        catch(Throwable e) {}

        if(appID == null)
        {
            unusable = true;
            controller.logConfigError("appid missing source=" + this.sourceName);
            return;
        }

        if(zoneID == null)
        {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + this.sourceName);
            return;
        }

        checkUnity();
    }

    // Revocable consent has changed
    @Override
    public void revokeConsent()
    {
        IronSource.setConsent(false);
    }

    @Override
    public String getSDKVersion()
    {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public boolean startNet()
    {
        log("startNet");
        this.adReady = false;

        // The SDK is global, so every instance after the first skips consent setup and init.
        if(MWIronSourceAdapter.initialized)
            return true;

        if (controller.subjectToGDPR)
        {
            if (controller.consentObtained)
            {
                IronSource.setConsent(true);
            }
            else
            {
                IronSource.setConsent(false);
            }
        }
        else // Not subject to GDPR
        {
            String ccpaPrivacy = controller.getCCPAPrivacyString();
            // Only the exact string "1YYN" sends do_not_sell "true"; null, a wrong length or any
            // other 4-character value sends "false".
            if ((ccpaPrivacy != null) && (ccpaPrivacy.length() == 4) && (ccpaPrivacy.equals("1YYN")))
            {
                IronSource.setMetaData("do_not_sell", "true");
            }
            else
            {
                IronSource.setMetaData("do_not_sell", "false");
            }

        }

        // Listeners are set before init so the SDK has a receiver from the start; request() and
        // display() set them again because the SDK keeps one listener of each kind.
        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.setISDemandOnlyRewardedVideoListener(this);
        IronSource.initISDemandOnly(activity, appID, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);

        MWIronSourceAdapter.initialized = true;

        return true;
    }

    // Check if an ad is ready to display
    @Override
    public boolean isAdReady()
    {
        return adReady;
    }

    // Request an ad
    @Override
    public boolean request()
    {
        log("request");

        if(MWIronSourceAdapter.IronSourceInProgress)
        {
            log("Another IronSource request in progress");
            return false;
        }

        MWIronSourceAdapter.IronSourceInProgress = true;
        // Recorded before the load call so a load callback delivered to another instance can be
        // forwarded here.
        MWIronSourceAdapter.loading = this;
        this.adReady = false;

        if (rewarded)
        {
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.loadISDemandOnlyRewardedVideo(zoneID);
        }
        else
        {
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.loadISDemandOnlyInterstitial(zoneID);
        }

        return true;
    }

    @Override
    public boolean display()
    {
        log("display");

        // A capped placement is refused before the ready check and before needReward is touched.
        if(IronSource.isInterstitialPlacementCapped(netID))
            return false;

        this.needReward = false;

        if(!this.isAdReady())
            return false;

        controller.setNoStartStop();

        if (rewarded)
        {
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.showISDemandOnlyRewardedVideo(zoneID);
        }
        else
        {
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.showISDemandOnlyInterstitial(zoneID);
        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IronSource.onResume(activity);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        IronSource.onPause(activity);
    }

    // Callback methods

    // Interstitial loaded successfully, request complete
    @Override
    public void onInterstitialAdReady(String instanceId)
    {
        // When the SDK delivered this to a different instance, it is forwarded to the pending one.
        // The adReady check makes a repeated ready callback report success only once.
        if(loading != null && loading != this) {loading.onInterstitialAdReady(instanceId); return;}
        MWIronSourceAdapter.IronSourceInProgress = false;
        if(!this.adReady) {this.adReady = true; this.requestSuccess();}
    }

    // Interstitial failed to load
    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error)
    {
        if(loading != null && loading != this) {loading.onInterstitialAdLoadFailed(instanceId, error); return;}
        MWIronSourceAdapter.IronSourceInProgress = false;
        log("No ad, error: " + error.getErrorMessage());
        this.requestError();
    }

    // Interstitial opened
    @Override
    public void onInterstitialAdOpened(String instanceId)
    {
        log("onInterstitialAdOpened");
    }

    // Interstitial displayed and closed, display complete
    @Override
    public void onInterstitialAdClosed(String instanceId)
    {
        // Close and show-failure callbacks are not forwarded; they reach the instance that set the
        // listener in display().
        log("onInterstitialAdClosed");
        this.adDismissed();
    }

    // Interstitial failed to display
    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError error)
    {
        log("Error while displaying ad: " + error.getErrorMessage());
        this.adDismissed();
        // A failed show disables the adapter as well as dismissing the ad.
        disableAdapter();
    }

    // Interstitial was clicked
    @Override
    public void onInterstitialAdClicked(String instanceId)
    {
        this.reportClick();
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId)
    {
        if(loading != null && loading != this) {loading.onRewardedVideoAdLoadSuccess(instanceId); return;}
        MWIronSourceAdapter.IronSourceInProgress = false;
        if(!this.adReady) {this.adReady = true; this.requestSuccess();}
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error)
    {
        if(loading != null && loading != this) {loading.onRewardedVideoAdLoadFailed(instanceId, error); return;}
        MWIronSourceAdapter.IronSourceInProgress = false;
        log("No ad, error: " + error.getErrorMessage());
        this.requestError();
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId)
    {

    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId)
    {
        // Dismissal is reported first, then a reward that arrived while the ad was open is
        // granted.
        this.adDismissed();
        if(this.rewarded && this.needReward)
            this.adRewarded();
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error)
    {
        log("Error while displaying ad: " + error.getErrorMessage());
        this.adDismissed();
        disableAdapter();
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId)
    {
        this.reportClick();
    }

    // Reward now if the ad is already dismissed, otherwise defer to the close callback
    @Override
    public void onRewardedVideoAdRewarded(String instanceId)
    {
        if(this.dismissed)
        {
            this.adRewarded();
        }
        else
        {
            this.needReward = true;
        }

    }

}
