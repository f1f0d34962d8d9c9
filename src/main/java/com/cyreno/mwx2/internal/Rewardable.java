/*
 * Serves one shared rewarded full-screen ad per ad unit id, fetching ad HTML through a request
 * handler, loading it into an MRAID interstitial controller and passing that controller's load,
 * show, click, dismiss and reward events on to a listener. Each instance holds two slots of
 * controller, request handler, response and ready flag. The prefetch slot fills in the background
 * when prefetch is on, and the active slot is either loaded directly or takes over a ready
 * prefetch slot. Controller callbacks tell the slots apart by comparing the reporting controller
 * with the prefetch controller by reference. The hostname is read each time a request URL is
 * built, and showing works only after onLoaded has set adReady.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rewardable extends MWXRewardable implements MraidInterstitialListener {
    private final Context context;
    private String hostname;
    private String adUnitId;
    private boolean prefetch;
    /**
     * A non-null prefetchRequestHandler means a prefetch is pending or held, and prefetchAd
     * returns early while it is set, so at most one prefetch exists at a time.
     */
    private DefaultRequestHandler prefetchRequestHandler;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private AdResponse prefetchAdResponse;
    private boolean prefetchReady;
    /**
     * A non-null requestHandler makes loadAd do nothing until onFailed or onDismiss clears it.
     */
    private DefaultRequestHandler requestHandler;
    private AdResponse adResponse;
    private boolean adReady;
    private MWXRewardableListener listener;
    /**
     * Set by the MWX2Reward bridge command, paid out in onDismissed, then cleared there.
     */
    private String rewardType;
    private String rewardAmount;
    private MraidInterstitialViewController prefetchMraidInterstitialViewController;
    private Map<String, String> parameters;

    private static class Singleton {
        private static final Map<String, Rewardable> rewardableMap = new HashMap<>();
    }

    /**
     * Only the first call for an ad unit id builds an instance; later calls return it as it is and
     * ignore the context and parameters passed, though the context is still written to MWXSettings
     * on every call.
     */
    public static Rewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
        MWXSettings.context = context;
        Rewardable rewardable = Singleton.rewardableMap.get(adUnitId);
        if (rewardable == null) {
            rewardable = new Rewardable(context, adUnitId, parameters);
            Singleton.rewardableMap.put(adUnitId, rewardable);
        }
        return rewardable;
    }

    public static boolean exists(String adUnitId) {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }

    public Rewardable(Context context, String adUnitId, Map<String, String> parameters) {
        // The application context is kept because the instance stays in the static map for the
        // life of the process.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        prefetch = MWXSettings.getPrefetch();
        this.parameters = parameters;

        // The prefetch uses the parameters stored just above, so they must be set before this
        // call.
        if (prefetch) {
            prefetchAd();
        }
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setListener(MWXRewardableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady() {
        return adReady;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setPrefetch(boolean prefetch) {
        // Below KitKat only the flag is recorded, since prefetchAd and loadAd never request
        // anything there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.prefetch = prefetch;
            return;
        }

        synchronized (this) {
            // Turning prefetch on starts a request at once; turning it off detaches the listener
            // before destroy, so the controller cannot call back here, and clears every prefetch
            // field so a later prefetch starts from nothing.
            if (prefetch) {
                this.prefetch = true;

                prefetchAd();
            } else {
                if (prefetchMraidInterstitialViewController != null) {
                    prefetchMraidInterstitialViewController.setListener(null);
                    prefetchMraidInterstitialViewController.destroy();
                    prefetchMraidInterstitialViewController = null;
                }
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;
                this.prefetch = false;
            }
        }
    }

    public void prefetchAd() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        synchronized (this) {
            // Returns when prefetch is off or when a prefetch is already pending or held.
            if (!prefetch || prefetchRequestHandler != null) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            // Each key and value is URI-encoded and joined with '&' in the map's iteration order,
            // e.g. {a:"1", b:"x y"} gives "a=1&b=x%20y"; the whole string is then encoded once
            // more so it is passed as one value.
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    sb.append(String.format(Locale.US, "%s%s=%s", sb.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(parameters.get(key))));
                }
            }
            // The controller is created before the request so its later callbacks can be matched
            // by reference as the prefetch slot.
            prefetchMraidInterstitialViewController = new MraidInterstitialViewController(context, this);
            prefetchRequestHandler = new DefaultRequestHandler(new AdRequestUrlBuilder(context, hostname, adUnitId, Uri.encode(sb.toString())), new AdResponseHandler() {
                @Override
                public void processResponse(AdResponse response) {
                    Log.d("MWX2", String.format(Locale.US, "prefetched ad %s", response.getUrl()));
                    if (prefetchMraidInterstitialViewController == null) return; // prefetch was switched off

                    prefetchAdResponse = response;
                    Uri uri = Uri.parse(response.getUrl());
                    prefetchMraidInterstitialViewController.loadHtml(response.getResponse(), String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()), response.getMWX2FailUrl(), response.getMWX2AdTimeout(), response.getPrecacheRequired());
                }

                @Override
                public void processError(AdResponse response) {
                    Log.d("MWX2", String.format(Locale.US, "failed to prefetch ad %s", response.getUrl()));
                    // Passing the prefetch controller makes onFailed clear only the prefetch slot,
                    // without telling the listener.
                    onFailed(prefetchMraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_REWARDED);
            prefetchAdResponse = null;
            prefetchRequestHandler.execute(RequestData.getInstance(context));
        }
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    /**
     * Posts loadAd to the activity's UI thread, where the interstitial controller is then created.
     */
    public void loadAdFromActivity(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    public void loadAdPayloadFromActivity(Activity activity, final String payload) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdPayload(payload);
            }
        });
    }

    @Override
    public void loadAdPayload(String payload){
        try {
            // An existing active controller is reused; the payload is never checked against
            // requestHandler or adReady.
            if(mraidInterstitialViewController == null){
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this);
            }

            JSONObject headerResponse = new JSONObject(payload);

            DefaultAdResponse adResponse = new DefaultAdResponse();
            // Only the first entry of the "ads" array is used; a missing array, an empty array or
            // malformed JSON throws and ends in onFailed with the active controller, which tells
            // the listener.
            JSONArray adsArray = headerResponse.getJSONArray("ads");
            JSONObject oAd = adsArray.getJSONObject(0);

            // A payload has no request URL, so an empty one is stored; missing header fields come
            // back from optString as empty strings.
            adResponse.setUrl("");
            adResponse.setClickTrackingUrl(oAd.optString("X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(oAd.optString("X-Imptracker"));
            adResponse.setMWX2TrackerUrl(oAd.optString("X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(oAd.optString("X-Failurl"));
            adResponse.setMWX2AdTimeout(oAd.optString("X-AdTimeout"));
            adResponse.setAdType(oAd.optString("X-Adtype"));

            // The flag is true only for an exact match with one of these two class names.
            if (oAd.optString("X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    oAd.optString("X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                adResponse.setFANAd(true);
            } else {
                adResponse.setFANAd(false);
            }

            adResponse.setCreativeId(oAd.optString("X-CreativeId"));
            adResponse.setRewardedCurrencyData(oAd.optString("x-rewarded-currencies"));

            // Only the exact string "1" enables the flag; any other value or a missing header
            // leaves it false, and the same holds for the two flags below.
            if (oAd.optString("X-MWX-Enable-Om-Viewability").equals("1")) {
                adResponse.setOMEnabled(true);
            } else {
                adResponse.setOMEnabled(false);
            }

            adResponse.setOMVendorValues(oAd.optString("X-MWX-Om-Vendor-Values"));

            if (oAd.optString("X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            if (oAd.optString("X-VastVideoPlayer").equals("1")) {
                adResponse.setVASTVideoPlayer(true);
            } else {
                adResponse.setVASTVideoPlayer(false);
            }

            adResponse.setResponse(oAd.optString("payload"));

            processAd(adResponse);
        }catch (Throwable t){
            onFailed(mraidInterstitialViewController);
            t.printStackTrace();
        }
    }
    
    @Override
    public void loadAd(Map<String, String> extraParams) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Passing null makes stopFailTimer throw inside onFailed, where it is caught, after
            // which the below-KitKat branch there tells the listener.
            onFailed(null);
            return;
        }

        synchronized (this) {
            // A ready prefetch is taken over only when no active ad is loaded or requested; the
            // whole slot moves across and the prefetch fields are cleared so that onShown can
            // start the next prefetch. The listener hears at once because the HTML has already
            // loaded.
            if (prefetch && prefetchReady && !adReady && requestHandler == null) {
                mraidInterstitialViewController = prefetchMraidInterstitialViewController;
                requestHandler = prefetchRequestHandler;
                adResponse = prefetchAdResponse;
                adReady = prefetchReady;

                prefetchMraidInterstitialViewController = null;
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;

                if (listener != null) {
                    listener.onRewardableLoaded(this);
                }
            } else if (requestHandler == null) {
                StringBuilder sb = new StringBuilder();
                if (parameters != null) {
                    for (String key : parameters.keySet()) {
                        sb.append(String.format(Locale.US, "%s%s=%s", sb.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(parameters.get(key))));
                    }
                }
                AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, Uri.encode(sb.toString()));
                // Extra parameters reach only this request's URL; prefetch requests never carry
                // them.
                urlBuilder.setExtraParams(extraParams);

                mraidInterstitialViewController = new MraidInterstitialViewController(context, this);
                requestHandler = new DefaultRequestHandler(urlBuilder, new AdResponseHandler() {
                    @Override
                    public void processResponse(AdResponse response) {
                        Log.d("MWX2", String.format(Locale.US, "requested ad %s", response.getUrl()));

                        // The response is stored before loading so that onShown and onClick can
                        // later read its tracking URLs; onLoaded then marks the slot ready.
                        Rewardable.this.adResponse = response;
                        Uri uri = Uri.parse(response.getUrl());
                        mraidInterstitialViewController.loadHtml(response.getResponse(), String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()), response.getMWX2FailUrl(), response.getMWX2AdTimeout(), response.getPrecacheRequired());
                    }

                    @Override
                    public void processError(AdResponse response) {
                        Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", response.getUrl()));
                        onFailed(mraidInterstitialViewController);
                    }
                }, MWXContextualParamsUtil.AdType.MWX_REWARDED);
                adResponse = null;
                requestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    @Override
    public void showAd() {
        synchronized (this) {
            // When no ad is ready nothing is shown and the listener is not told.
            if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    public void showAdFromActivity(Activity activity) {
        // adReady is read on the calling thread, and show runs later on the UI thread.
        if (adReady) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }

    private void processAd(AdResponse response) {
        Log.d("MWX2", String.format(Locale.US, "requested ad %s", response.getUrl()));

        this.adResponse = response;
        Uri uri = Uri.parse(response.getUrl());
        // Unlike the network path, this path passes the response's native browser click setting to
        // the controller before loading.
        mraidInterstitialViewController.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());
        mraidInterstitialViewController.loadHtml(response.getResponse(), String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()), response.getMWX2FailUrl(), response.getMWX2AdTimeout(), response.getPrecacheRequired());
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    @Override
    public void onLoaded(MraidInterstitialViewController mraidInterstitialViewController) {
        synchronized (this) {
            // A load from the prefetch controller only marks it ready and does not tell the
            // listener; the listener hears when loadAd takes that slot over.
            if (mraidInterstitialViewController == this.prefetchMraidInterstitialViewController) {
                this.prefetchMraidInterstitialViewController.stopFailTimer();
                prefetchReady = true;
            } else {
                this.mraidInterstitialViewController.stopFailTimer();
                adReady = true;

                if (listener != null) {
                    listener.onRewardableLoaded(Rewardable.this);
                }
            }
        }
    }

    @Override
    public void onFailed(MraidInterstitialViewController mraidInterstitialViewController) {
        try {
            // Wrapped because the controller passed in may be null, as loadAd does below KitKat.
            mraidInterstitialViewController.stopFailTimer();
        } catch (Throwable th) {

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                listener.onRewardableFailed(this);
            }
            return;
        }

        synchronized (this) {
            // A prefetch failure clears its slot silently so a later prefetchAd can try again; an
            // active failure destroys the controller, frees requestHandler for the next loadAd,
            // and tells the listener.
            if (mraidInterstitialViewController == this.prefetchMraidInterstitialViewController) {
                if (prefetchMraidInterstitialViewController != null) {
                    prefetchMraidInterstitialViewController.destroy();
                    prefetchMraidInterstitialViewController = null;
                }
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;
            } else {
                if (this.mraidInterstitialViewController != null) {
                    this.mraidInterstitialViewController.destroy();
                    this.mraidInterstitialViewController = null;
                }
                requestHandler = null;
                adResponse = null;
                adReady = false;

                if (listener != null) {
                    listener.onRewardableFailed(this);
                }
            }
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onRewardableShow(this);
        }
    }

    @Override
    public void onShown(MraidInterstitialViewController mraidInterstitialViewController) {
        // Tracking and the next prefetch happen only when a response is held; the listener is told
        // either way.
        if (adResponse != null) {
            final String impressionUrl = adResponse.getImpressionTrackingUrl();
            MWXContextualParamsUtil.recordImpression(MWXContextualParamsUtil.AdType.MWX_REWARDED);

            TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String data) {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });

            // After a takeover the prefetch slot is empty, so this passes prefetchAd's guard and
            // refills it for the next loadAd.
            if (prefetch) {
                prefetchAd();
            }
        }

        if (listener != null) {
            listener.onRewardableShown(this);
        }
    }

    @Override
    public void onClick(MraidInterstitialViewController mraidInterstitialViewController) {
        // The click is recorded and its tracker fired without waiting for the result; the outcome
        // is only logged.
        if (adResponse != null) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            MWXContextualParamsUtil.recordClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);

            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String data) {
                    Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", clickTrackingUrl));
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }

        if (listener != null) {
            listener.onRewardableClicked(this);
        }
    }

    @Override
    public void onDismiss(MraidInterstitialViewController mraidInterstitialViewController) {
        // The listener is told before the active controller is destroyed; clearing requestHandler
        // and adResponse lets the next loadAd request or take over a prefetch.
        synchronized (this) {
            adReady = false;

            if (listener != null) {
                listener.onRewardableDismiss(this);
            }

            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.destroy();
                this.mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MraidInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onRewardableDismissed(this);
            // Only an ad that sent MWX2Reward rewards, and only once.
            if (rewardType != null) listener.onRewardableRewardUser(this, new MWXReward(rewardType, rewardAmount));
        }
        // Cleared whether or not a listener is set, so a pending reward never carries over to the
        // next ad.
        rewardType = null;
        rewardAmount = null;
    }

    @Override
    public void onBridge(MraidInterstitialViewController mraidInterstitialViewController, String command, Map<String, String> parameters) {
        // MNReward pays at once with the type and amount sent by the ad, while MWX2Reward only
        // records values from the response and pays them on dismissal.
        if (command.equals("MNHideClose")) {
            mraidInterstitialViewController.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            mraidInterstitialViewController.showCloseButton();
        } else if (command.equals("MNReward")) {
            if (parameters != null && listener != null) {
                listener.onRewardableRewardUser(this, new MWXReward(parameters.get("type"), parameters.get("amount")));
            }
        } else if (command.equals("MWX2Reward")){
                rewardType = adResponse.getRewardedCurrencyType();
                rewardAmount = adResponse.getRewardedCurrencyAmount();
            // Without a currency type or amount in the response, the reward defaults to type
            // "Dollar" and amount "1"; the listener receives the values at once, before any
            // payout.
            if (rewardType == null || rewardType.isEmpty()) {
                rewardType = "Dollar";
            }
            if(rewardAmount == null || rewardAmount.isEmpty()){
                rewardAmount = "1";
            }
            if (listener != null) {
                listener.setRewardedCurrencyData(rewardType, rewardAmount);
            }
        }
    }
}
