/*
 * Implements a banner view that requests ads, renders them through an MRAID controller and reports
 * results to a listener. loadAd turns the parameters into a keyword string and an
 * AdRequestUrlBuilder; startAdRequest then sends it through DefaultRequestHandler to a
 * BannerResponseHandler, which loads the returned HTML into a new controller. That controller
 * calls back onLoaded, onFailed, onClicked, onExpanded and onCollapsed, which fire tracker
 * requests and listener events. loadAdPayload skips the network and parses a JSON response
 * directly. With a positive autoRefreshInterval, a HandlerThread replays the last builder every
 * interval; it waits while the banner is expanded and stops while the view is detached.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal"})
public class Banner extends MWXBanner implements MraidBannerListener {

    private final Context context;
    private String adUnitId;
    // Replaced by setHostname. A null or empty value makes AdRequestUrlBuilder use its own default
    // instead.
    private String hostname = "https://app.adserver.example/ads/adserver/m/ad";
    private MWXBannerListener listener;
    // In seconds, since each delay multiplies it by 1000. Zero or less means no refresh is queued.
    private int autoRefreshInterval;
    private Map<String, String> parameters;
    private Handler refreshHandler;
    private HandlerThread refreshHandlerThread;
    private boolean adReady;
    // Set by BannerResponseHandler when a response arrives, and cleared at each new request and on
    // failure. onLoaded and onClicked read their tracking URLs from it.
    private AdResponse adResponse;
    // Read on the refresh thread, so an atomic flag makes writes from the expand and collapse
    // callbacks visible there.
    private AtomicBoolean expanded;
    // The builder last passed to startAdRequest. onAttachedToWindow uses it to restart refreshing
    // after the view was detached.
    private AdRequestUrlBuilder refreshBuilder;

    // Also publishes the Context through MWXSettings.context, replacing whatever an earlier banner
    // stored there.
    public static Banner getBanner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        MWXSettings.context = context;
        return new Banner( context, adUnitId, autoRefreshInterval, parameters );
    }

    public Banner(Context context, String adUnitId, int autoRefreshInterval, Map<String, String> parameters) {
        super(context);

        this.context = context;
        this.adUnitId = adUnitId;
        this.autoRefreshInterval = autoRefreshInterval;
        this.parameters = parameters;
        this.expanded = new AtomicBoolean();

        // The refresh thread starts here only for a positive interval. If the interval is raised
        // later, startAdRequest creates the thread when it is first needed.
        if (autoRefreshInterval > 0) startRefreshIntervalThread();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void setListener(MWXBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAutoRefreshInterval(int autoRefreshInterval) {
        // Used at the next startAdRequest or postponed refresh; a message already queued keeps its
        // old delay. Setting 0 still lets one queued refresh run, after which no further refresh
        // is queued.
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public Map<String, String> getParameters()  {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    // Builds a DefaultAdResponse from the first entry of the JSON "ads" array and renders it the
    // way a network response is rendered. optString turns missing keys into empty strings. No
    // request is sent and no refresh is scheduled.
    @Override
    public void loadAdPayload(String adResponse) {
        try {
            JSONObject jsonObject = new JSONObject(adResponse);

            DefaultAdResponse defaultAdResponse = new DefaultAdResponse();

            JSONObject ads =
                    jsonObject.getJSONArray("ads").getJSONObject(0);

            // A supplied payload has no request URL, so the URL is left empty.
            defaultAdResponse.setUrl("");
            defaultAdResponse.setClickTrackingUrl(ads.optString("X-Clickthrough"));
            defaultAdResponse.setImpressionTrackingUrl(ads.optString("X-Imptracker"));
            defaultAdResponse.setMWX2TrackerUrl(ads.optString("X-MWX-Tracker"));
            defaultAdResponse.setMWX2FailUrl(ads.optString("X-Failurl"));
            defaultAdResponse.setMWX2AdTimeout(ads.optString("X-AdTimeout"));
            defaultAdResponse.setAdType(ads.optString("X-Adtype"));
            defaultAdResponse.setCreativeId(ads.optString("X-CreativeId"));
            defaultAdResponse.setRewardedCurrencyData(ads.optString("x-rewarded-currencies"));
            defaultAdResponse.setOMVendorValues(ads.optString("X-MWX-Om-Vendor-Values"));
            defaultAdResponse.setPrecacheRequired(ads.optString("X-Precacherequired").equals("1"));

            // Either of the two class names marks the response as a FAN ad; any other value, or a
            // missing one, clears the flag.
            if(ads.optString("X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    ads.optString("X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")){
                defaultAdResponse.setFANAd( true );
            }else{
                defaultAdResponse.setFANAd( false );
            }

            if(ads.optString("X-MWX-Enable-Om-Viewability").equals("1")) {
                defaultAdResponse.setOMEnabled(true);
            }else{
                defaultAdResponse.setOMEnabled(false);
            }

            if(ads.optString("X-Precacherequired").equals("1")) {
                defaultAdResponse.setPrecacheRequired(true);
            }else {
                defaultAdResponse.setPrecacheRequired(false);
            }

            if(ads.optString("X-VastVideoPlayer").equals("1")) {
                defaultAdResponse.setVASTVideoPlayer(true);
            }else{
                defaultAdResponse.setVASTVideoPlayer(false);
            }

            defaultAdResponse.setResponse(ads.optString("payload").trim());

            MraidBannerViewController mraidBannerViewController =
                    new MraidBannerViewController(this, context, this);

            // The handler is called directly, so processResponse runs on the caller's thread
            // before this method returns.
            AdResponseHandler adResponseHandler = new BannerResponseHandler(mraidBannerViewController);
            adResponseHandler.processResponse(defaultAdResponse);

        } catch (Throwable e) {
            e.printStackTrace();
            // A parse error is reported with a null controller, so nothing is destroyed.
            onFailed(null);
        }

    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        // Below API 19 no request is made, and failure is reported at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }

        // Locks on the banner, the same lock onLoaded and onFailed use.
        synchronized (this) {
            // Parameters become comma-separated encoded key:value pairs in map order. For example,
            // {a=1, b=x y} gives "a:1,b:x%20y", which the builder sends as keywords.
            StringBuilder sb = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    sb.append(
                            String.format(
                                    Locale.US,
                                    "%s%s:%s",
                                    sb.length() > 0 ? "," : "",
                                    Uri.encode(key),
                                    Uri.encode(parameters.get(key)))
                    );
                }
            }

            AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, sb.toString());
            adRequestUrlBuilder.setExtraParams(extraParams);

            // This builder becomes the refresh builder, so later refreshes reuse these parameters
            // and extraParams.
            startAdRequest(adRequestUrlBuilder);
        }
    }

    @Override
    public void onLoaded(MraidBannerViewController mraidBannerViewController) {
        synchronized (this) {
            mraidBannerViewController.stopFailTimer();
            adReady = true;
            // A held response with an empty impression URL skips both the tracker request and the
            // impression count.
            if (adResponse != null && !adResponse.getImpressionTrackingUrl().isEmpty()) {
                RequestData requestData = RequestData.getInstance(context);
                final String impressionUrl = adResponse.getImpressionTrackingUrl();
                // Counted whether or not the tracker request later succeeds.
                MWXContextualParamsUtil.recordImpression(MWXContextualParamsUtil.AdType.MWX_BANNER);
                TrackerRequestHandler.track(
                        impressionUrl,
                        requestData.getUserAgent(),
                        new TrackerResponseHandler() {

                            @Override
                            public void processTrackerResponse(String response) {
                                Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
                            }

                            @Override
                            public void processTrackerError(Throwable e) {
                                Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                            }});
            }
            if (listener != null) listener.onBannerLoaded(this);
        }
    }

    @Override
    public void onFailed(MraidBannerViewController mraidBannerViewController) {
        // Below API 19 no controller or response was created, so only the listener is told.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) listener.onBannerFailed(this);
            return;
        }

        synchronized (this) {
            // Destroys the failed controller when one is given. The held response and ready flag
            // are cleared either way, so adReady stays false until a later load succeeds.
            if (mraidBannerViewController != null)
                mraidBannerViewController.destroy();

            adResponse = null;
            adReady = false;
            if (listener != null) listener.onBannerFailed(this);
        }
    }

    @Override
    public void onClicked(MraidBannerViewController mraidBannerViewController) {
        // The click count and tracker need a held response, but the listener is told of every
        // click. While a new request is pending, adResponse is null, so a click on the previous ad
        // fires no tracker.
        if (adResponse != null) {
            RequestData requestData = RequestData.getInstance(context);
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            MWXContextualParamsUtil.recordClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
            TrackerRequestHandler.track(
                    clickTrackingUrl,
                    requestData.getUserAgent(),
                    new TrackerResponseHandler() {

                        @Override
                        public void processTrackerResponse(String response) {
                            Log.d(
                                    "MWX2",
                                    String.format(Locale.US, "logged click tracker %s", clickTrackingUrl));
                        }

                        @Override
                        public void processTrackerError(Throwable t) {
                            Log.d(
                                    "MWX2",
                                    String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                        }
                    }
            );
        }

        if (listener != null) listener.onBannerClicked(this);
    }

    @Override
    public void onExpanded(MraidBannerViewController mraidBannerViewController) {
        // Set while expanded so the refresh handler postpones refreshes instead of replacing an
        // expanded ad.
        expanded.getAndSet(true);
        if (listener != null) listener.onBannerExpanded(this);
    }

    @Override
    public void onCollapsed(MraidBannerViewController mraidBannerViewController) {
        // Clearing the flag lets the next postponed refresh message start a request.
        expanded.getAndSet(false);
        if (listener != null) listener.onBannerCollapsed(this);
    }

    @Override
    public void onBridge(MraidBannerViewController mraidController, String command, Map<String, String> args) {
        // Only these two bridge commands are handled; any other command is ignored.
        if (command.equals("MNHideClose")) mraidController.hideCloseButton();
        else if (command.equals("MNUnhideClose")) mraidController.showCloseButton();
    }

    @Override
    public boolean equals(Object o) {
        // Banners with the same ad unit id are equal and hash alike, so a set or map holds at most
        // one per ad unit. A null adUnitId makes equals and hashCode throw.
        if (this == o) return true;
        if (o instanceof Banner) {
            Banner b = (Banner)o;
            return this.adUnitId.equals(b.adUnitId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return adUnitId.hashCode();
    }

    // The only message code the refresh handler acts on.
    private static final int REFRESH_AD = 2;

    // Each call makes a new thread and Handler. The constructor, startAdRequest and
    // onAttachedToWindow are its only callers, and the last two call it only when refreshHandler
    // is null.
    private void startRefreshIntervalThread() {
        refreshHandlerThread = new HandlerThread("Ad Refresh Interval Thread");
        refreshHandlerThread.start();

        refreshHandler = new Handler(
                refreshHandlerThread.getLooper(),
                new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == REFRESH_AD) {
                            // The message carries its builder, so a refresh repeats the request
                            // that scheduled it with a freshly built URL.
                            AdRequestUrlBuilder b = (AdRequestUrlBuilder)msg.obj;
                            if (!expanded.get()) {
                                // Runs on the refresh thread. startAdRequest queues the next
                                // refresh itself.
                                startAdRequest(b);
                            } else {
                                // postpone the refresh while the banner is expanded
                                Message m = refreshHandler.obtainMessage(REFRESH_AD);
                                m.obj = b;
                                // Re-queued with the full interval. With an interval of 30, a
                                // banner collapsed 10 s after the check waits about 20 s more for
                                // its refresh.
                                refreshHandler.sendMessageDelayed(m, autoRefreshInterval * 1000);
                            }
                            return true;
                        }

                        // Other message codes are left to default Handler processing.
                        return false;
                    }
                }
        );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A banner shown again resumes the refreshes that leaving its window stopped.
        if (refreshHandler == null && refreshBuilder != null && autoRefreshInterval > 0) {
            startRefreshIntervalThread();
            // Waits a full interval instead of requesting at once, so no request is sent the
            // moment the view reappears.
            Message m = refreshHandler.obtainMessage(REFRESH_AD);
            m.obj = refreshBuilder;
            refreshHandler.sendMessageDelayed(m, autoRefreshInterval * 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A banner out of its window, or discarded, stops refreshing and lets its thread end.
        stopRefreshIntervalThread();
        // Refreshing is stopped before the superclass detaches the view.
        super.onDetachedFromWindow();
    }

    private void stopRefreshIntervalThread() {
        if (refreshHandler != null) {
            // Removing all messages drops any pending refresh. Nulling the handler tells
            // startAdRequest and onAttachedToWindow to build a new thread next time.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }

        if (refreshHandlerThread != null) {
            // quitSafely ends the looper after messages already due. The thread field is not
            // cleared; the next start replaces it.
            refreshHandlerThread.quitSafely();
        }
    }

    // Every request gets a new controller. Clearing adReady and adResponse first means callbacks
    // arriving before the new response see no response from the earlier load.
    private void startAdRequest(AdRequestUrlBuilder builder) {
        MraidBannerViewController mraidBannerViewController =
                new MraidBannerViewController(this, context, this);
        adReady = false;
        adResponse = null;

        refreshBuilder = builder;
        AdResponseHandler adResponseHandler = new BannerResponseHandler(mraidBannerViewController);
        DefaultRequestHandler requestHandler = new DefaultRequestHandler(builder, adResponseHandler, MWXContextualParamsUtil.AdType.MWX_BANNER);
        requestHandler.execute(RequestData.getInstance(context));

        // The next refresh is timed from when the request is sent, not from when it loads. With an
        // interval of 30, an ad that takes 5 s to load is replaced about 25 s after it appears.
        if (autoRefreshInterval > 0) {
            if (refreshHandler == null) startRefreshIntervalThread();
            refreshHandler.removeMessages(REFRESH_AD); // one refresh chain, whatever loadAd started it
            Message m = refreshHandler.obtainMessage(REFRESH_AD);
            m.obj = builder;
            refreshHandler.sendMessageDelayed(m, autoRefreshInterval * 1000);
        }
    }

    // One handler per request, bound to that request's controller, so rendering and failures go to
    // the right controller.
    private class BannerResponseHandler implements AdResponseHandler {

        private final MraidBannerViewController mraidBannerViewController;

        public BannerResponseHandler(MraidBannerViewController mraidBannerViewController) {
            this.mraidBannerViewController = mraidBannerViewController;
        }

        @Override
        public void processResponse(AdResponse adResponse) {
            try {
                Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));
                // Stored before rendering so onLoaded and onClicked can read its tracking URLs.
                Banner.this.adResponse = adResponse;
                Uri uri = Uri.parse(adResponse.getUrl());
                mraidBannerViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                mraidBannerViewController.loadHtml(
                        adResponse.getResponse(),
                        String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()),
                        adResponse.getMWX2FailUrl(),
                        adResponse.getMWX2AdTimeout()
                );
            } catch (Throwable t) {
                // Any exception while rendering, including a bad URL, reaches onFailed with this
                // controller, which then destroys it.
                t.printStackTrace();
                onFailed(mraidBannerViewController);
            }
        }

        @Override
        public void processError(AdResponse adResponse) {
            // A failed request is logged and then handled like a rendering failure: the controller
            // is destroyed and the listener is told.
            Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
            onFailed(mraidBannerViewController);
        }
    }
}
