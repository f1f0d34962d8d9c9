/*
 * Serves banners, interstitials and rewarded ads through the MWX2 SDK, sending each request with
 * privacy, slot and storage targeting to an ad server under the configured primaryhost. An
 * interstitial request can carry a bid token; when the server answers with a FAN payload, the ad
 * is loaded and shown through a Facebook InterstitialAd instead. The haveFANAd flag then switches
 * isAdReady and display to that path, and the FAN callbacks pass impression, click, dismissal and
 * failure on to the MWX interstitial. Load responses are tracked into info, which feeds
 * getAdResponseInfo and getAdPrice. Banners are built in getBanner, handed out once by
 * getBannerView and removed by clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2Adapter extends MWAdNetAdapter implements MWXBannerListener, MWXInterstitialListener, InterstitialAdListener, MWXRewardableListener
{
    /**
     * Shared by all instances; request() returns false until some instance has run startNet.
     */
    protected static boolean initialized = false;
    /**
     * Counts banner load failures; onBannerFailed compares it with attempts.
     */
    private int bannerErrors;
    private String primaryHost;
    /**
     * 1 when zoneid or appid is configured, forced back to 0 when FAN is disabled; request()
     * attaches the token only while it is above 0.
     */
    private int sendFBToken;
    private String appID;
    private String appSignature;

    /**
     * Holds a banner that is loading or waiting to be handed out; getBannerView moves it into
     * displayView, which clearBanner later removes.
     */
    private MWXBanner bannerView;
    private MWXBanner displayView;
    private MWXInterstitial interstitial;
    private MWXRewardable rewardedAd;
    private InterstitialAd FANAd;
    /**
     * True once a FAN payload arrived for the current load; request() resets it.
     */
    private boolean haveFANAd;
    private String currencyType;
    private String currencyAmount;

    /**
     * Tracked response of the last interstitial load, cleared by request(); it drives
     * getAdResponseInfo and getAdPrice.
     */
    private MWMoPubAdInfo info;


    @Override
    public void adapterInit(JSONObject initObj)
    {
        netName = "MWX2";

        try
        {
            this.primaryHost = initObj.getString("primaryhost");
        }
        catch(Throwable e)
        {
            this.primaryHost = null;
        }

        // A missing primaryhost marks the adapter unusable but parsing goes on, so the FAN
        // settings below are still read and checked.
        if(this.primaryHost == null)
        {
            controller.logConfigError("Source=" + this.sourceName + ", primaryhost missing");
            this.unusable = true;
        }

        this.sendFBToken = 0;

        // Both keys share one try: without appid, appsignature is never read; with appid but no
        // appsignature, appSignature stays null and request() leaves out fbbusinessid.
        try
        {
            this.appID = initObj.getString("appid");
            this.appSignature = initObj.getString("appsignature");
        }
        catch (Throwable e) {}

        // Either key turns on token sending, and each needs the other; with only appid set,
        // sendFBToken is 1, an error is logged and the adapter is unusable.
        if((this.zoneID != null) || (this.appID != null))
        {
            this.sendFBToken = 1;

            if(this.zoneID == null)
            {
                controller.logConfigError("Source=" + this.sourceName + " zoneid must be configured if appid is configured");
                this.unusable = true;
            }

            if(this.appID == null)
            {
                controller.logConfigError("Source=" + this.sourceName + " appid must be configured if zoneid is configured");
                this.unusable = true;
            }
        }

        // Checked last so the Disable setting overrides the token decision made above.
        if(controller.isNetDisabled("FAN"))
        {
            this.sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
        }
    }

    @Override
    public boolean startNet()
    {
        if((this.sendFBToken == 1) && (!unusable))
        {
            // Fetch the FB token if bidding is configured but no token is stored in 'controller.FBToken' yet
            if(controller.FBToken == null)
                controller.getFBToken();
        }

        // Nothing else is set up here; the flag only opens request() for every instance.
        if(MWMWX2Adapter.initialized)
        {
            return true;
        }

        MWMWX2Adapter.initialized = true;

        return true;
    }

    @Override
    public String getAdResponseInfo()
    {
        if(this.info == null) return null;
        return this.info.toString();
    }

    @Override
    public double getAdPrice()
    {
        // Falls back to the base price when no response or no chargePrice was tracked, gives 0.0
        // when no ad is ready, and otherwise parses chargePrice: "1.25" gives 1.25, while a
        // non-numeric value throws and falls back to the base price.
        if(this.info == null) return super.getAdPrice();
        if(this.info.chargePrice == null) return super.getAdPrice();

        if(!isAdReady())
            return 0.0;

        try
        {
            return Double.parseDouble(this.info.chargePrice);
        }
        catch(Throwable e)
        {
            return super.getAdPrice();
        }
    }

    @Override
    public String getSDKVersion()
    {
        return MWXSettings.SDK_VERSION;
    }

    @Override
    public boolean supportsBidder()
    {
        return true;
    }

    @Override
    public boolean supportsBanners() { return true; }

    // Request an ad
    @Override
    public boolean request()
    {
        if(!MWMWX2Adapter.initialized)
            return false;

        // Cleared per load so a previous response's price or FAN state cannot apply to the new ad.
        this.info = null;
        this.haveFANAd = false;

        HashMap<String,String> targets = new HashMap<>();
        // Slot number of the ad being requested: with 4 ads shown it is "5".
        targets.put("mwadslot", String.valueOf(controller.getAdsShown() + 1));

        if (controller.subjectToGDPR)
        {
            targets.put("gdpr", "1");
        }
        else
        {
            targets.put("gdpr", "0");
        }

        if (controller.consentObtained)
        {
            targets.put("consent", "1");
        }
        else
        {
            targets.put("consent", "0");
        }

        long total = controller.getTotalDiskSpace();
        long avail = controller.getAvailableDiskSpace();
        // Storage figures are sent only when both are positive.
        if((total > 0) && (avail > 0))
        {
            targets.put("totstorage", String.valueOf(total));
            targets.put("availstorage", String.valueOf(avail));
        }

        // The token is attached only if controller.FBToken is already non-null when the request is
        // made, and only to interstitials, as only they take a FAN payload.
        if(!this.rewarded && (this.sendFBToken > 0) && (controller.FBToken != null))
        {
            targets.put("fbtoken", controller.FBToken);
            targets.put("fbappid", this.appID);
            if(this.appSignature != null)
                targets.put("fbbusinessid", this.appSignature);
            targets.put("fbplacement", this.zoneID);
        }

        String us_privacy = controller.getCCPAPrivacyString();
        // us_privacy is passed only when it is exactly 4 characters long.
        if ((us_privacy != null) && (us_privacy.length() == 4))
        {
            targets.put("us_privacy", us_privacy);
        }

        // Converts milliseconds to whole seconds, truncating: 1999 ms becomes "1".
        targets.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

        if(this.rewarded)
        {
            // Parameters, listener and hostname are set again on each request before loadAd, for
            // the unit obtained by netID.
            this.rewardedAd = MWXRewardable.getRewardable(activity, netID, targets);
            this.rewardedAd.setParameters(targets); // the SDK keeps a unit's first parameters otherwise
            this.rewardedAd.setListener(this);
            this.rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            this.rewardedAd.loadAd();
        }
        else
        {
            this.interstitial = MWXInterstitial.getInterstitial(activity, netID, targets);
            this.interstitial.setParameters(targets); // the SDK keeps a unit's first parameters otherwise
            this.interstitial.setListener(this);
            this.interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            this.interstitial.loadAd();
        }

        return true;

    }

    @Override
    public boolean isAdReady()
    {

        // The FAN path is checked first, since a FAN payload replaces the MWX ad for this load.
        if(this.haveFANAd)
        {
            if(FANAd == null)
                return false;

            try
            {
                // Check for expired FAN ad
                if(FANAd.isAdInvalidated())
                {
                    // An invalidated FAN ad is expired and reported as not ready.
                    log("FAN ad is no longer valid");
                    expireAd();
                    return false;
                }

                return FANAd.isAdLoaded();
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
            return false;
        }

        if(this.rewarded)
        {
            if(rewardedAd == null)
                return false;

            try
            {
                return this.rewardedAd.isAdReady();
            }
            catch(Throwable e)
            {
                return false;
            }
        }
        else
        {
            if(interstitial == null)
                return false;

            try
            {
                return this.interstitial.isAdReady();
            }
            catch(Throwable e)
            {
                return false;
            }
        }
    }

    /**
     * Must run on the UI thread; display() posts it there when called from another thread.
     */
    private void mainDisplay()
    {
        if(rewarded)
        {
            rewardedAd.showAd();
        }
        else
        {
            interstitial.showAd();
        }
    }

    @Override
    public boolean display()
    {
        log("display()");

        if(!this.isAdReady())
            return false;

        this.controller.setNoStartStop(); // No start/stop overrides for this app if ad is displayed

        this.controller.silenceForDSP(this.netName, null);

        if(this.haveFANAd)
        {
            log("showing FAN ad");
            // If FAN refuses to show, display() returns false to the caller.
            if(!FANAd.show())
            {
                log("FAN show returned false");
                return false;
            }

            try
            {
                // The MWX interstitial that carried the bid is told of the impression; a failure
                // here is only printed, and display() still returns true.
                interstitial.impression();
            }
            catch(Throwable e) {e.printStackTrace();}
        }
        else
        {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
            {
                mainDisplay();
            }
            else // Not on main thread
            {
                log("switching to main thread for display");
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mainDisplay();
                    }
                });
            }
        }

        return true;
    }

    @Override
    public View getBannerView()
    {
        // Hands the loaded banner over once: it moves to displayView and bannerView is cleared, so
        // a second call returns null until getBanner loads another.
        this.displayTime = System.currentTimeMillis();

        displayView = this.bannerView;
        this.bannerView = null;
        return displayView;
    }

    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The cast truncates: at density 2.75, 320 dp gives 880 px and 50 dp gives 137 px (137.5).
        return (int) (dp * displayMetrics.density);
    }

    @Override
    public boolean getBanner(Activity act)
    {
        // This must be called on main thread.

        try
        {
            log("getBanner");
            // Off the main thread this only logs a critical error and goes on to build the banner.
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
                controller.logCriticalError("getBanner should be called on main thread", null);

            HashMap<String,String> targets = new HashMap<>();

            if (controller.subjectToGDPR)
            {
                targets.put("gdpr", "1");
            }
            else
            {
                targets.put("gdpr", "0");
            }

            if (controller.consentObtained)
            {
                targets.put("consent", "1");
            }
            else
            {
                targets.put("consent", "0");
            }

            targets.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

            String us_privacy = controller.getCCPAPrivacyString();
            if ((us_privacy != null) && (us_privacy.length() == 4))
            {
                targets.put("us_privacy", us_privacy);
            }

            LinearLayout.LayoutParams bannerLayoutParams;

            // Tablets get a 728x90 dp slot, other devices 320x50 dp, both centred horizontally.
            if (controller.isTablet()) {
                bannerLayoutParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
            }
            else
            {
                bannerLayoutParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
            }
            bannerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            bannerView = MWXBanner.getBanner(act, netID, 0, targets);
            bannerView.setLayoutParams(bannerLayoutParams);
            bannerView.setHostname("https://"+ primaryHost + "/ads/adserver/m/ad");
            bannerView.setListener(this);
            // Returning true means only that the load started; the outcome comes through
            // onBannerLoaded or onBannerFailed.
            bannerView.loadAd();

            return true;
        }
        catch(Throwable e)
        {
            log("Exception in getBanner");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner()
    {
        try
        {
            log("clearBanner");
            // With nothing handed out, no dismiss time is recorded and no display event is sent.
            if (displayView == null)
                return;

            ViewGroup vg = (ViewGroup) displayView.getParent();
            if (vg != null)
                vg.removeView(displayView);

            // The listener is detached so later callbacks from the removed banner no longer reach
            // this adapter.
            displayView.setListener(null);
            displayView = null;

            this.dismissTime = System.currentTimeMillis();
            controller.adDisplayEvent(this);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            this.bannerView = null;
        }
    }

    // MWX2 callback methods

    // Banner loaded
    @Override
    public void onBannerLoaded(MWXBanner banner)
    {
        log("onBannerLoaded");
        // Measured from requestStartTime, which the base class holds.
        responseTime = System.currentTimeMillis() - requestStartTime;
        if(this.activeTier != null)
            this.activeTier.bannerLoaded(this);
    }

    @Override
    public void onBannerFailed(MWXBanner banner)
    {
        try
        {
            log("onBannerFailed");
            responseTime = System.currentTimeMillis() - requestStartTime;

            // bannerErrors is not reset in this class: with attempts at 3, the fourth failure
            // disables the adapter, and the tier is still told of each failure.
            this.bannerErrors += 1;
            if(this.bannerErrors > this.attempts)
            {
                disableAdapter();
            }

            if(this.activeTier != null)
                this.activeTier.bannerLoadFailed(this);
        }
        catch(Throwable e)
        {
            log("onBannerFailed catch");
            e.printStackTrace();
        }
    }

    @Override
    public void onBannerClicked(MWXBanner banner)
    {
        this.clicked = true;
        controller.setNoStartStop();
    }

    @Override
    public void onBannerExpanded(MWXBanner banner)
    {
        log("onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MWXBanner banner)
    {
        log("onBannerCollapsed");
    }



    // Interstitial loaded successfully, request complete
    @Override
    public void onInterstitialLoaded(MWXInterstitial interstitial)
    {
        log("onInterstitialLoaded");
        try
        {
            // Tracks the response and keeps a non-null, non-empty creative id as adID.
            MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
            String creative = interstitial.getAdResponse().getCreativeId();
            if(creative != null)
            {
                if(!creative.isEmpty())
                {
                    log("creativeId=" + creative);
                    this.adID = creative;
                }
            }
        }
        catch(Throwable e){e.printStackTrace();}
        // Outside the try, so info is refreshed and success reported even if tracking threw.
        this.info = MWAdTrackMoPub.getResponse(this.netID);
        requestSuccess();
    }

    // Interstitial failed to load
    @Override
    public void onInterstitialFailed(MWXInterstitial interstitial)
    {
        log("onInterstitialFailed");
        requestError();
    }

    // Interstitial opened
    @Override
    public void onInterstitialShow(MWXInterstitial interstitial)
    {
        log("onInterstitialShow");
    }

    // Interstitial displayed
    @Override
    public void onInterstitialShown(MWXInterstitial interstitial)
    {
        log("onInterstitialShown");
    }

    // Interstitial was clicked
    @Override
    public void onInterstitialClicked(MWXInterstitial interstitial)
    {
        log("onInterstitialClicked");
        this.clicked = true;
    }

    // Interstitial closed
    @Override
    public void onInterstitialDismissed(MWXInterstitial interstitial)
    {
        log("onInterstitialDismissed");
        this.adDismissed();
    }

    // Interstitial has received a FAN payload
    @Override
    public void interstitialHasFANPayload(final String payload)
    {
        log("interstitialHasFANPayload");

        // A null payload is only logged; neither success nor error is reported for it.
        if(payload == null)
        {
            log("FAN payload is null");
            return;
        }

        // Re-runs itself on the UI thread with the same payload, then returns.
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            log("interstitialHasFANPayload not on main thread");
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    interstitialHasFANPayload(payload);
                }
            });
            return;
        }

        try
        {
            MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
        }
        catch (Throwable e){e.printStackTrace();}
        this.info = MWAdTrackMoPub.getResponse(this.netID);

        // Set before the FAN load so isAdReady and display switch to FANAd; until it loads,
        // isAdLoaded keeps the ad not ready.
        this.haveFANAd = true;


        try
        {
            // The FAN ad uses zoneID as its placement; any exception while creating or loading it
            // reports a request error.
            FANAd = new InterstitialAd(activity, this.zoneID);
            FANAd.setAdListener(this);
            FANAd.loadAdFromBid(payload);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            requestError();
        }

    }



    // FAN callbacks below:
    @Override
    public void onError(Ad ad, AdError adError)
    {
        // A FAN load error fails the request and records the FAN error message.
        this.requestErrorMsg = adError.getErrorMessage();
        requestError();

        try
        {
            // The listener is detached first so that any listener call from fail() cannot reach
            // onInterstitialFailed and report the error a second time.
            interstitial.setListener(null);
            interstitial.fail();
        } catch (Throwable e) {e.printStackTrace();}

    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        // FAN load success completes the request that the MWX payload started.
        requestSuccess();
    }

    @Override
    public void onAdClicked(Ad ad)
    {
        // A FAN click is reported here and passed on to the MWX interstitial.
        reportClick();
        try
        {
            interstitial.click();
        }
        catch(Throwable e) {e.printStackTrace();}
    }

    @Override
    public void onInterstitialDisplayed(Ad ad)
    {
        log("onInterstitialDisplayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad)
    {

        // This overload takes a FAN Ad, so it handles FAN dismissal: the base dismissal is
        // reported, then the MWX interstitial is told.
        adDismissed();
        try
        {
            interstitial.dismissed();
        } catch (Throwable e) {e.printStackTrace();}
    }

    @Override
    public void onLoggingImpression(Ad ad)
    {
        log("onLoggingImpression");
    }

    // Rewardable callbacks ----------------------------------------------------------------------

    // Implemented from MWXRewardableListener


    @Override
    public void onRewardableShow(MWXRewardable rewardable)
    {

    }

    @Override
    public void onRewardableShown(MWXRewardable rewardable)
    {
        log("onRewardableShown");
    }

    @Override
    public void onRewardableClicked(MWXRewardable rewardable)
    {
        this.reportClick();
    }

    @Override
    public void onRewardableDismiss(MWXRewardable rewardable)
    {

    }

    @Override
    public void onRewardableDismissed(MWXRewardable rewardable)
    {
        this.adDismissed();
    }

    @Override
    public void onRewardableLoaded(MWXRewardable rewardable)
    {
        this.requestSuccess();
    }

    @Override
    public void onRewardableFailed(MWXRewardable rewardable)
    {
        this.requestError();
    }

    @Override
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward)
    {
        log("onRewardableRewardUser");
        // The reward is reported as soon as the SDK signals it, whether or not the ad has closed.
        this.adRewarded();
    }

    @Override
    public boolean doesNotifyOfReward()
    {
        return true;
    }


    @Override
    public void setRewardedCurrencyData(String type, String amount)
    {
        this.currencyType = type;
        this.currencyAmount = amount;
    }

}
