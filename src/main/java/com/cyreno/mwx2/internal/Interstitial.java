/*
 * Manages full-screen HTML ads, one instance per ad unit id, kept in a static map. Each instance
 * requests an ad through a DefaultRequestHandler, passes the returned markup to an
 * MraidInterstitialViewController, and reports progress to an MWXInterstitialListener. It keeps
 * two parallel slots, each with a handler, a controller, a response and a ready flag: one for the
 * current ad and one for an optional prefetched ad. loadAd promotes a ready prefetch into the
 * current slot. The controller calls back through MraidInterstitialListener, and onLoaded and
 * onFailed tell the slots apart by comparing the controller with the prefetch one. Slot fields are
 * changed inside synchronized(this) blocks, and below KITKAT prefetching does nothing and loadAd
 * fails at once.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * requestHandler also marks a request as in flight: while it is non-null, loadAd starts no new
 * request. Only onFailed and onDismiss reset it to null.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener {
    /**
     * The map sits in a nested holder, so it is created when getInterstitial or exists first
     * touches it. Nothing in this class removes entries, so each instance stays reachable from the
     * map.
     */
    private static class Singleton {
        private static final Map<String, Interstitial> interstitialMap = new HashMap<String, Interstitial>();
    }
    private final Context context;
    /**
     * Passed to every AdRequestUrlBuilder and null until setHostname runs. A prefetch started from
     * the constructor therefore builds its request with a null hostname.
     */
    private String hostname;
    private String adUnitId;
    /**
     * Set by onLoaded for the current controller or copied from prefetchReady on promotion.
     * Cleared by onFailed and onDismiss, and it gates showAd.
     */
    private boolean adReady;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private DefaultRequestHandler requestHandler;
    private AdResponse adResponse;
    private Map<String, String> parameters;
    private MWXInterstitialListener listener;
    /**
     * Starts from MWXSettings.getPrefetch() and is changed only by setPrefetch.
     */
    private boolean prefetch;
    private DefaultRequestHandler prefetchRequestHandler;
    private MraidInterstitialViewController prefetchMraidInterstitialViewController;
    private AdResponse prefetchAdResponse;
    /**
     * Set only by onLoaded when the finished controller is the prefetch one. loadAd reads it to
     * decide whether to promote.
     */
    private boolean prefetchReady;

    /**
     * Also overwrites the global MWXSettings.context on every call. context and parameters are
     * used only when the id has no instance yet, so later calls with other parameters keep the old
     * ones unless setParameters is used.
     */
    public static Interstitial getInterstitial(Context context, String adUnitId, Map<String,String> parameters) {
        MWXSettings.context = context;

        Interstitial interstitial = Singleton.interstitialMap.get(adUnitId);
        if(interstitial == null){
            interstitial = new Interstitial(context, adUnitId, parameters);
            Singleton.interstitialMap.put(adUnitId, interstitial);
        }


        return interstitial;
    }

    public static boolean exists(String adUnitId) {
        return Singleton.interstitialMap.containsKey(adUnitId);
    }

    /**
     * With prefetching enabled, the prefetch request starts inside the constructor, before any
     * listener or hostname can be set.
     */
    public Interstitial(Context context, String adUnitId, Map<String,String> parameters) {
        // The instance is held by the static map, so it keeps the application context rather than
        // the caller's context.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.prefetch = MWXSettings.getPrefetch();
        this.parameters = parameters;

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
    public void setListener(MWXInterstitialListener listener) {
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

    /**
     * Below KITKAT only the flag is stored. Turning prefetch on calls prefetchAd, which skips the
     * request if one is already in flight. Turning it off empties the prefetch slot so a response
     * still in flight is dropped by the null check in
     * InterstitialAdResponseHandler.processResponse.
     */
    public void setPrefetch(boolean prefetch) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            this.prefetch = prefetch;
            return;
        }

        synchronized (this) {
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

    /**
     * Starts a prefetch only when prefetching is on and the prefetch slot has no handler. Each key
     * and value is Uri-encoded and joined as key=value with "&", and the whole string is then
     * encoded again. For example, {a:"1"} gives "a=1", which becomes "a%3D1". This differs from
     * loadAd's unencoded key:value format.
     */
    public void prefetchAd() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            return;
        }
        synchronized (this) {
            if (prefetch && prefetchRequestHandler == null) {
                StringBuilder sb = new StringBuilder();
                if (parameters != null) {
                    for (String key: parameters.keySet()) {
                        // The separator is added only once the builder already holds a pair, so
                        // the first pair has no leading "&".
                        sb.append(String.format(Locale.US, "%s%s=%s", sb.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(parameters.get(key))));
                    }
                }
                prefetchMraidInterstitialViewController = new MraidInterstitialViewController(context, this);
                // The plain InterstitialAdResponseHandler routes results into the prefetch slot,
                // unlike the anonymous subclass that loadAd uses.
                prefetchRequestHandler = new DefaultRequestHandler(new AdRequestUrlBuilder(context, hostname, adUnitId, Uri.encode(sb.toString())), new InterstitialAdResponseHandler() , MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                prefetchAdResponse = null;
                prefetchRequestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    /**
     * Posts loadAd to the activity's UI thread. runOnUiThread runs it at once if the caller is
     * already on that thread.
     */
    public void loadAdFromActivity(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    public void loadAdPayloadFromActivity(Activity activity, final String adObject) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdPayload(adObject);
            }
        });
    }

    /**
     * Builds a response from a caller-supplied JSON string instead of a network request. Only the
     * first element of the "ads" array is used. Missing keys become empty strings through
     * optString. A missing or empty array throws, which lands in the catch and fails the current
     * slot. There is no KITKAT check, and requestHandler is left untouched.
     */
    @Override
    public void loadAdPayload(String adObject) {
        DefaultAdResponse adResponse;

        try
        {
            // The existing current controller is reused, so processAd always has a controller to
            // load into.
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController( context, Interstitial.this );
            }

            JSONObject adData = new JSONObject ( adObject );
            adResponse = new DefaultAdResponse ( );

            JSONObject currentJSONAd = adData.getJSONArray ( "ads" ).getJSONObject ( 0 );
            adResponse.setUrl ( "" );
            adResponse.setClickTrackingUrl(currentJSONAd.optString("X-Clickthrough"));
            adResponse.setImpressionTrackingUrl(currentJSONAd.optString("X-Imptracker") );
            adResponse.setMWX2TrackerUrl(currentJSONAd.optString("X-MWX-Tracker"));
            adResponse.setMWX2FailUrl(currentJSONAd.optString("X-Failurl"));
            adResponse.setMWX2AdTimeout(currentJSONAd.optString("X-AdTimeout"));

            adResponse.setAdType(currentJSONAd.optString("X-Adtype"));

            // Setting the FAN flag sends the payload to listener.interstitialHasFANPayload instead
            // of the controller. It is set only when the custom event class name exactly matches
            // one of the two listed names.
            if(currentJSONAd.optString("X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    currentJSONAd.optString("X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")){
                adResponse.setFANAd(true);
            } else {
                adResponse.setFANAd(false);
            }
            adResponse.setCreativeId(currentJSONAd.optString("X-CreativeId"));
            adResponse.setRewardedCurrencyData(currentJSONAd.optString("x-rewarded-currencies"));

            // This flag and the two below are true only for the exact string "1". Any other value,
            // including the empty string from a missing key, gives false.
            if (currentJSONAd.optString("X-MWX-Enable-Om-Viewability").equals("1")) {
                adResponse.setOMEnabled(true);
            } else {
                adResponse.setOMEnabled(false);
            }
            adResponse.setOMVendorValues(currentJSONAd.optString("X-MWX-Om-Vendor-Values"));

            if (currentJSONAd.optString("X-Precacherequired").equals("1")) {
                adResponse.setPrecacheRequired(true);
            } else {
                adResponse.setPrecacheRequired(false);
            }

            if (currentJSONAd.optString("X-VastVideoPlayer").equals("1")) {
                adResponse.setVASTVideoPlayer(true);
            } else {
                adResponse.setVASTVideoPlayer(false);
            }

            adResponse.setResponse(currentJSONAd.optString("payload"));
            processAd(adResponse);
        }
        catch ( Throwable e )
        {
           onFailed(mraidInterstitialViewController);
           e.printStackTrace();
        }
    }

    private void processAd(AdResponse adResponse) {
        Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));

        this.adResponse = adResponse;

        Uri adResponseUrl = Uri.parse(adResponse.getUrl());
        mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
        if(adResponse.isFANAd()){
            if (listener != null) {
                listener.interstitialHasFANPayload(adResponse.getResponse());
            }
        } else {
            mraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US,"%s://%s", adResponseUrl.getScheme(), adResponseUrl.getEncodedAuthority()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
        }
    }

    /**
     * Handles three cases: promote a ready prefetch, start a new request if none is in flight, or
     * do nothing. Because requestHandler stays set after a successful load until dismissal or
     * failure, a call while an ad is loaded or showing is ignored.
     */
    @Override
    public void loadAd(final Map<String, String> extraParams) {

        // onFailed(null) takes its own below-KITKAT path, which only notifies the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            onFailed(null);
            return;
        }

        synchronized (this) {
            // A ready prefetch is promoted only when no current ad is ready or requested. The
            // prefetch slot is emptied so prefetchAd can start a new one. extraParams are not used
            // on this path.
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
                    listener.onInterstitialLoaded(Interstitial.this);
                }
            } else if (requestHandler == null) {
                StringBuilder sb = new StringBuilder();
                if (parameters != null) {
                    for (String key: parameters.keySet()) {
                        sb.append(String.format(Locale.US, "%s%s:%s", sb.length() > 0 ? "," : "", key, parameters.get(key)));
                    }
                }
                AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, sb.toString());
                adRequestUrlBuilder.setExtraParams(extraParams);

                // A fresh controller for each request. requestHandler becomes null only in
                // onFailed and onDismiss, and both also destroy the current controller.
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this);
                requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new InterstitialAdResponseHandler() {
                    @Override
                    public void processResponse(AdResponse adResponse) {
                        processAd(adResponse);
                    }

                    @Override
                    public void processError(AdResponse adResponse) {
                        Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
                        // Reads the field when the error arrives, so the current-slot branch of
                        // onFailed is taken while that controller exists.
                        onFailed(mraidInterstitialViewController);
                    }
                } , MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                // Cleared so trackers fired before the new response arrives find no response and
                // send nothing.
                adResponse = null;
                requestHandler.execute(RequestData.getInstance(context));
            }
        }
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * Silently does nothing unless an ad is ready.
     */
    @Override
    public void showAd() {
        synchronized (this) {
            if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    /**
     * adReady is checked on the caller's thread. The controller field is read later, when the
     * runnable runs on the UI thread.
     */
    public void showAdFromActivity(Activity activity) {
        if (adReady) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    /**
     * The controller's identity picks the slot. A prefetch load only sets prefetchReady. The
     * listener hears about it later, when loadAd promotes it.
     */
    @Override
    public void onLoaded(MraidInterstitialViewController mraidController) {
        synchronized (this) {
            if (mraidController == prefetchMraidInterstitialViewController) {
                prefetchMraidInterstitialViewController.stopFailTimer();
                prefetchReady = true;
            } else {
                mraidInterstitialViewController.stopFailTimer();
                adReady = true;
                if (listener != null) {
                    listener.onInterstitialLoaded(Interstitial.this);
                }
            }
        }
    }

    /**
     * Errors from stopping the timer are swallowed so the cleanup below still runs. A null
     * argument equals the prefetch field whenever no prefetch controller exists, so it takes the
     * prefetch branch and the listener is not told. Prefetch failures are silent. They empty the
     * slot so a later prefetchAd can retry.
     */
    @Override
    public void onFailed(MraidInterstitialViewController mraidController) {

        try {
            if (mraidController != null) {
                mraidController.stopFailTimer();
            }
        } catch (Throwable t) {

        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            if (listener != null) {
                listener.onInterstitialFailed(this);
            }
            return;
        }

        synchronized (this) {
            if (mraidController == prefetchMraidInterstitialViewController) {
                if (prefetchMraidInterstitialViewController != null) {
                    prefetchMraidInterstitialViewController.destroy();
                    prefetchMraidInterstitialViewController = null;
                }
                prefetchRequestHandler = null;
                prefetchAdResponse = null;
                prefetchReady = false;
            } else {
                if (mraidInterstitialViewController != null) {
                    mraidInterstitialViewController.destroy();
                    mraidInterstitialViewController = null;
                }
                requestHandler = null;
                adResponse = null;
                adReady = false;

                if (listener != null) {
                    listener.onInterstitialFailed(this);
                }
            }
        }
    }

    /**
     * Forwards only, with no tracking. Tracking happens in onShown.
     */
    @Override
    public void onShow(MraidInterstitialViewController mraidController) {
        if (listener != null) {
            listener.onInterstitialShow(Interstitial.this);
        }
    }

    /**
     * Sends the impression tracker and records the impression only while a response exists. It
     * then calls prefetchAd, which fills the prefetch slot that promotion emptied. The listener
     * callback is skipped for a null controller.
     */
    @Override
    public void onShown(MraidInterstitialViewController mraidController) {
        if (adResponse != null) {
            final String impressionUrl = adResponse.getImpressionTrackingUrl();
            MWXContextualParamsUtil.recordImpression(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
                }

                @Override
                public void processTrackerError(Throwable t) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                }
            });

            if (prefetch) {
                prefetchAd();
            }
        }

        if (listener != null && mraidController != null) {
            listener.onInterstitialShown(Interstitial.this);
        }
    }

    /**
     * Click tracking follows the same pattern as onShown, with no prefetch step.
     */
    @Override
    public void onClick(MraidInterstitialViewController mraidController) {
        if (adResponse != null) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            MWXContextualParamsUtil.recordClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                    Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", clickTrackingUrl));
                }

                @Override
                public void processTrackerError(Throwable t) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                }
            });
        }

        if (listener != null && mraidController != null) {
            listener.onInterstitialClicked(Interstitial.this);
        }
    }

    /**
     * Only a null tracker URL is skipped. An empty string from the payload path is still passed to
     * track. Clearing the current slot afterwards lets the next loadAd request or promote.
     * onInterstitialDismissed is sent from onDismissed, not here.
     */
    @Override
    public void onDismiss(MraidInterstitialViewController mraidController) {

        if(adResponse != null && adResponse.getMWX2TrackerUrl() != null){
            final String mwx2TrackerUrl = adResponse.getMWX2TrackerUrl();
            TrackerRequestHandler.track(mwx2TrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                    Log.d("MWX2", String.format(Locale.US, "ad was dismissed %s", mwx2TrackerUrl));
                }

                @Override
                public void processTrackerError(Throwable t) {
                    Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", mwx2TrackerUrl));
                }
            });
        }

        synchronized (this) {
            adReady = false;
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MraidInterstitialViewController mraidController) {
        if (listener != null) {
            listener.onInterstitialDismissed(Interstitial.this);
        }
    }

    /**
     * Only the two close-button commands are acted on, and others are ignored. command must be
     * non-null.
     */
    @Override
    public void onBridge(MraidInterstitialViewController mraidController, String command, Map<String, String> params) {

        if (command.equals("MNHideClose")) {
            mraidController.hideCloseButton();
        }
        else if (command.equals("MNUnhideClose")) {
            mraidController.showCloseButton();
        }
    }

    /**
     * impression, click and dismissed pass a null controller, which skips the listener callbacks in
     * onShown and onClick.
     */
    @Override
    public void impression() {
        onShown(null);
    }

    @Override
    public void click() {
        onClick(null);
    }

    /**
     * Clears the current slot through onDismiss, but onDismissed is not called, so the listener
     * gets no dismissed callback.
     */
    @Override
    public void dismissed() {
        onDismiss(null);
    }

    /**
     * Reads the fail URL from the current adResponse, which must be set at that point. The tracker
     * results are ignored, and failing the current controller then destroys it and notifies the
     * listener.
     */
    @Override
    public void fail() {
        String mwx2FailUrl = adResponse.getMWX2FailUrl();
        if (mwx2FailUrl != null && !mwx2FailUrl.isEmpty()) {
            TrackerRequestHandler.track(mwx2FailUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {

                }

                @Override
                public void processTrackerError(Throwable t) {

                }
            });
        }
        onFailed(mraidInterstitialViewController);
    }

    /**
     * Used as-is only for prefetch requests. loadAd's anonymous subclass overrides both methods
     * for current requests.
     */
    private class InterstitialAdResponseHandler implements AdResponseHandler {

        @Override
        public void processResponse(AdResponse adResponse) {
            Log.d("MWX2", String.format(Locale.US, "prefetched ad %s", adResponse.getUrl()));
            if (prefetchMraidInterstitialViewController == null) return; // prefetch was switched off
            // The response is stored before the markup loads, and onLoaded later marks the slot
            // ready. A prefetched FAN payload goes to the listener right away, and prefetchReady
            // is never set on that branch.
            prefetchAdResponse = adResponse;

            Uri adResponseUrl = Uri.parse(adResponse.getUrl());
            if(adResponse.isFANAd()){
                if (listener != null) {
                    listener.interstitialHasFANPayload(adResponse.getResponse());
                }
            } else {
                prefetchMraidInterstitialViewController.loadHtml(adResponse.getResponse(), String.format(Locale.US,"%s://%s", adResponseUrl.getScheme(), adResponseUrl.getEncodedAuthority()), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
            }
        }

        @Override
        public void processError(AdResponse adResponse) {
            // Sends the prefetch controller to onFailed, which takes the silent prefetch branch,
            // emptying the slot without notifying the listener.
            Log.d("MWX2", String.format(Locale.US, "failed to prefetch ad %s", adResponse.getUrl()));
            onFailed(prefetchMraidInterstitialViewController);
        }
    }
}
