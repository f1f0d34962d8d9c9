/*
 * Builds the mediation setup from the app's config and is the point where adapter events meet the
 * app. The constructor makes one adapter per source by class name, fills its common fields and
 * adds it to its kind's tier and to a flat list. start() and the lifecycle methods run over that
 * flat list. Adapters report dismissals and rewards here: a dismissal first gives back any audio
 * focus, then counts the display and tells the listener. The static tablet flag is shared by every
 * instance.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.ads.BidderTokenProvider;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start of mediation. The app makes one with its Activity, its ad config and a listener:
 * <pre>
 * {"interstitial": [sources], "rewarded": [sources], "banner": [sources], "disable": ["FAN", ...]}
 * source: {"source": name, "net": "FAN" | "IronSource" | "MWX2", "netid", "zoneid", "attempts",
 *          "price", and the net's own keys such as "appid", "appsignature", "primaryhost"}
 * </pre>
 * Each source becomes the adapter com.cyreno.advertising.MW + net + Adapter in its kind's tier, in
 * the configured order. The app sets the consent fields, calls start() and then asks the tiers for
 * ads.
 */
public class MWAdNetController
{
    /**
     * The log tag that the adapters and tiers also use.
     */
    static final String TAG = "MWAdNet";

    /**
     * What the app hears: a full screen ad was closed, a reward is due.
     */
    public interface Listener
    {
        void adDismissed(MWAdNetAdapter adapter);

        void adRewarded(MWAdNetAdapter adapter);
    }

    /**
     * Static, so the value set by the most recent constructor applies everywhere.
     */
    public static boolean tablet;           // Smallest screen width of 600 dp or more

    public final Activity activity;
    /**
     * Found once in the constructor; either the androidx class or the older support class is
     * enough.
     */
    public boolean supportV4;               // The support or androidx classes that FAN needs
    public boolean supportV7Recycler;
    public boolean subjectToGDPR;           // Set by the app
    public boolean consentObtained;         // Set by the app
    public long consentDate;                // Set by the app, in milliseconds
    /**
     * Only setNoStartStop sets it; this class never reads it.
     */
    public boolean noStartStop;             // An ad was shown: the app should not override start/stop
    /**
     * Written by the getFBToken thread, so it is volatile for readers on other threads; it stays
     * null until the fetch ends, and also when the fetch fails.
     */
    public volatile String FBToken;         // The FAN bidder token, once fetched

    private final Listener listener;
    /**
     * Net names as given under "disable"; a source is skipped only when its net matches exactly.
     */
    private final HashSet<String> disabled = new HashSet<>();
    /**
     * Every adapter that was created, across all tiers, in the order interstitial, rewarded,
     * banner; start() and the lifecycle calls use this list.
     */
    private final ArrayList<MWAdNetAdapter> adapters = new ArrayList<>();
    private final MWAdTier interstitialTier = new MWAdTier(this);
    private final MWAdTier rewardedTier = new MWAdTier(this);
    private final MWAdTier bannerTier = new MWAdTier(this);
    private int adsShown;
    /**
     * True from a granted focus request until the next dismissal gives the focus back.
     */
    private boolean silenced;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * The disabled set is filled before addSources so that disabled nets never get an adapter;
     * networks are not started here but in start().
     */
    public MWAdNetController(Activity activity, JSONObject config, Listener listener)
    {
        this.activity = activity;
        this.listener = listener;
        tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        supportV4 = hasClass("androidx.core.os.ConfigurationCompat") || hasClass("android.support.v4.os.ConfigurationCompat");
        supportV7Recycler = hasClass("androidx.recyclerview.widget.RecyclerView") || hasClass("android.support.v7.widget.RecyclerView");

        JSONArray off = config.optJSONArray("disable");
        // A config with no "disable" array gives null, and the loop is skipped.
        for(int i = 0; (off != null) && (i < off.length()); i++)
            disabled.add(off.optString(i));

        addSources(interstitialTier, config.optJSONArray("interstitial"), false);
        addSources(rewardedTier, config.optJSONArray("rewarded"), true);
        addSources(bannerTier, config.optJSONArray("banner"), false);
    }

    /**
     * Catching Throwable also covers linkage errors from a class that is present but broken, not
     * only a missing class.
     */
    private static boolean hasClass(String name)
    {
        try
        {
            Class.forName(name);
            return true;
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    /**
     * Example: net "FAN" loads com.cyreno.advertising.MWFANAdapter through its no-argument
     * constructor. A net with no such class, or no such constructor, logs a config error and is
     * skipped, and the later sources still load. A null array adds nothing.
     */
    private void addSources(MWAdTier tier, JSONArray sources, boolean rewarded)
    {
        for(int i = 0; (sources != null) && (i < sources.length()); i++)
        {
            JSONObject source = sources.optJSONObject(i);
            String net = source.optString("net");
            if(isNetDisabled(net))
            {
                Log.d(TAG, "Source=" + source.optString("source") + " skipped, " + net + " is disabled");
                continue;
            }

            MWAdNetAdapter adapter;
            try
            {
                adapter = (MWAdNetAdapter) Class.forName("com.cyreno.advertising.MW" + net + "Adapter").getDeclaredConstructor().newInstance();
            }
            catch(Throwable e)
            {
                logConfigError("Source=" + source.optString("source") + ", unknown net " + net);
                continue;
            }

            adapter.controller = this;
            adapter.activity = activity;
            // Defaults: sourceName falls back to the net name, netid and zoneid to null, attempts
            // to 1 and price to 0.0.
            adapter.sourceName = source.optString("source", net);
            adapter.netID = source.optString("netid", null);
            adapter.zoneID = source.optString("zoneid", null);
            adapter.attempts = source.optInt("attempts", 1);
            adapter.price = source.optDouble("price", 0.0);
            // Set before adapterInit so that the subclass can see which kind it is.
            adapter.rewarded = rewarded;
            adapter.adapterInit(source);

            // Added even when adapterInit has marked it unusable; the tier and start() skip such
            // adapters.
            tier.add(adapter);
            adapters.add(adapter);
        }
    }

    /**
     * Starts the networks of the usable adapters. The app sets subjectToGDPR, consentObtained and
     * consentDate before, as the networks read them when they start.
     */
    public void start()
    {
        // Call this once the consent fields are set; unusable adapters are never started.
        for(MWAdNetAdapter adapter : adapters)
        {
            if(!adapter.unusable)
                adapter.startNet();
        }
    }

    public MWAdTier getInterstitialTier()
    {
        return interstitialTier;
    }

    public MWAdTier getRewardedTier()
    {
        return rewardedTier;
    }

    public MWAdTier getBannerTier()
    {
        return bannerTier;
    }

    public void logConfigError(String msg)
    {
        Log.e(TAG, "Config error: " + msg);
    }

    public void logCriticalError(String msg, Throwable e)
    {
        Log.e(TAG, "Critical error: " + msg, e);
    }

    // The IAB CCPA string that a consent tool keeps in the default SharedPreferences, or null
    public String getCCPAPrivacyString()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null);
    }

    public void setNoStartStop()
    {
        noStartStop = true;
    }

    /**
     * Stops the app's sound while an ad of net plays: transient audio focus, given back when the
     * ad is dismissed. listener hears of focus changes and may be null.
     */
    public void silenceForDSP(String net, AudioManager.OnAudioFocusChangeListener listener)
    {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Only a granted request sets silenced and keeps the listener, so adDismissed gives up
        // focus with the same listener it was requested with, and does nothing after a refused
        // request.
        if(audio.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.d(TAG, "sound silenced for " + net);
            silenced = true;
            focusListener = listener;
        }
    }

    public boolean isTablet()
    {
        return tablet;
    }

    // A display has finished: counted and logged
    public void adDisplayEvent(MWAdNetAdapter adapter)
    {
        // Example: displayTime 5000 and dismissTime 20000 are logged as 15000 ms.
        adsShown++;
        Log.d(TAG, "shown " + adapter.netName + "/" + adapter.sourceName + " for " + (adapter.dismissTime - adapter.displayTime) + " ms, clicked=" + adapter.clicked + ", ads shown=" + adsShown);
    }

    public int getAdsShown()
    {
        return adsShown;
    }

    public boolean isNetDisabled(String net)
    {
        return disabled.contains(net);
    }

    // Fetches the FAN bidder token off the main thread into FBToken
    public void getFBToken()
    {
        // Returns at once; FBToken is filled later, and a failure is only logged.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    FBToken = BidderTokenProvider.getBidderToken(activity);
                }
                catch(Throwable e)
                {
                    logCriticalError("FAN bidder token", e);
                }
            }
        }).start();
    }

    public long getTotalDiskSpace()
    {
        return MWXContextualParamsUtil.getTotalInternalMemorySize();
    }

    public long getAvailableDiskSpace()
    {
        return MWXContextualParamsUtil.getAvailableInternalMemorySize();
    }

    public void onResume()
    {
        for(MWAdNetAdapter adapter : adapters)
            adapter.onResume();
    }

    public void onPause()
    {
        for(MWAdNetAdapter adapter : adapters)
            adapter.onPause();
    }

    public void revokeConsent()
    {
        for(MWAdNetAdapter adapter : adapters)
            adapter.revokeConsent();
    }

    void adDismissed(MWAdNetAdapter adapter)
    {
        // Focus is given back once, as silenced is cleared, and before the app hears of the
        // dismissal.
        if(silenced)
        {
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            silenced = false;
        }
        // The count is updated before the listener runs, so the app already sees the new
        // getAdsShown value.
        adDisplayEvent(adapter);
        listener.adDismissed(adapter);
    }

    void adRewarded(MWAdNetAdapter adapter)
    {
        // A reward neither counts a display nor touches audio focus.
        listener.adRewarded(adapter);
    }
}
