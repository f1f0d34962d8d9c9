package com.cyreno.mwx2.internal.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a banner's HTML in a WebView that fills the banner. The ad can expand it full screen and
 * close it again through the bridge.
 */
public class MraidBannerViewController {

    // The bridge each ad gets. Every call navigates to mraid://COMMAND?k=v for Client to read.
    static final String BRIDGE = "window.mraid={call:function(c,p){var q=[];for(var k in p||{})"
            + "q.push(encodeURIComponent(k)+'='+encodeURIComponent(p[k]));"
            + "window.location='mraid://'+c+(q.length?'?'+q.join('&'):'');},"
            + "open:function(u){mraid.call('open',{url:u});},close:function(){mraid.call('close');},"
            + "expand:function(){mraid.call('expand');}};";

    private final MWXBanner banner;
    private final Context context;
    private final MraidBannerListener listener;
    /**
     * Every hook forwards with this controller. command goes through onCommand, so open, close and
     * expand are handled here before anything reaches onBridge.
     */
    private final Client client = new Client() {
        @Override
        void loaded() {
            listener.onLoaded(MraidBannerViewController.this);
        }

        @Override
        void failed() {
            listener.onFailed(MraidBannerViewController.this);
        }

        @Override
        void command(String command, Map<String, String> params) {
            onCommand(command, params);
        }
    };
    /**
     * webView and closeButton stay null until loadHtml runs, and each call to it makes new ones.
     */
    private WebView webView;
    private Button closeButton;
    /**
     * dialog is non-null exactly while the ad is expanded. expand and collapse test it so that
     * repeated calls do nothing.
     */
    private Dialog dialog;
    /**
     * Stays null until set, and open treats null like any value other than "1".
     */
    private String nativeBrowserClick;

    public MraidBannerViewController(MWXBanner banner, Context context, MraidBannerListener listener) {
        this.banner = banner;
        this.context = context;
        this.listener = listener;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        this.nativeBrowserClick = mwxNativeBrowserClick;
    }

    public void loadHtml(String html, String baseUrl, String failUrl, long timeoutMs) {
        // The views are made here, on the main thread: Banner also makes controllers on its
        // refresh thread.
        webView = newWebView(context, client);
        closeButton = newCloseButton(context, v -> collapse());
        // Clears whatever the banner held, such as an earlier ad's WebView, so the new WebView is
        // its only child.
        banner.removeAllViews();
        banner.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The timer starts before the load, so a page that never finishes still reports failed
        // after timeoutMs.
        client.startFailTimer(context, failUrl, timeoutMs);
        webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);
    }

    public void stopFailTimer() {
        client.stopFailTimer();
    }

    public void destroy() {
        // Removing every posted callback cancels the fail timer, so failed cannot fire after
        // destroy.
        client.handler.removeCallbacksAndMessages(null);
        // webView is null when loadHtml never ran.
        if (webView != null) {
            remove(webView);
            webView.destroy();
        }
    }

    public void hideCloseButton() {
        // Throws before loadHtml, while closeButton is still null. INVISIBLE keeps the button's
        // space in the layout.
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    private void onCommand(String command, Map<String, String> params) {
        if (command.equals("open")) {
            // The listener hears of the click before the browser or the WebView navigates.
            listener.onClicked(this);
            open(context, webView, params.get("url"), nativeBrowserClick);
        } else if (command.equals("close")) {
            collapse();
        } else if (command.equals("expand")) {
            // A second expand while already expanded is ignored, so onExpanded fires once per
            // expansion.
            if (dialog != null) return;
            // collapse is passed as the back action, so back returns the WebView to the banner
            // just as close does.
            dialog = showFullScreen(context, webView, closeButton, this::collapse);
            listener.onExpanded(this);
        } else {
            listener.onBridge(this, command, params);
        }
    }

    private void collapse() {
        // Without a dialog there is nothing to undo, so a close while at banner size does nothing
        // and onCollapsed does not fire.
        if (dialog == null) return;
        // The WebView must leave the dialog's layout before it can join the banner, because a View
        // can have only one parent.
        remove(webView);
        dialog.dismiss();
        dialog = null;
        // The close button is not put back: it appears only in the full-screen layout.
        banner.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onCollapsed(this);
    }

    static WebView newWebView(Context context, Client client) {
        WebView webView = new WebView(context);
        // JavaScript must be on for the page's mraid calls to run at all.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        webView.inject(BRIDGE);
        return webView;
    }

    static Button newCloseButton(Context context, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText("X");
        button.setOnClickListener(onClick);
        return button;
    }

    /** A full-screen Dialog holding the WebView with the close button at its top right. Back runs onBack. */
    static Dialog showFullScreen(Context context, View webView, View closeButton, final Runnable onBack) {
        // addView throws for a view that already has a parent. After a collapse the button is
        // still in the old dialog's layout, so both views are detached first.
        remove(webView);
        remove(closeButton);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        // Only a cancel, such as the back key, runs onBack. Calling dialog.dismiss() from collapse
        // or dismiss does not, so those methods are not re-entered.
        dialog.setOnCancelListener(d -> onBack.run());
        dialog.show();
        return dialog;
    }

    /** A click's URL goes to the device's browser when MWX-Native-Browser-Click is "1", else into the ad's WebView. */
    static void open(Context context, WebView webView, String url, String nativeBrowserClick) {
        if ("1".equals(nativeBrowserClick)) {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // The click page replaces the ad in the same WebView, which is why Client reports a
            // load only once.
            webView.loadUrl(url);
        }
    }

    static void remove(View view) {
        // Does nothing for a view with no parent, so callers need not check first.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * The WebViewClient of both controllers: the fail timer, the load (reported once, as a click
     * may load its page into the same WebView) and the bridge. A plain http(s) navigation is an
     * open.
     */
    abstract static class Client extends WebViewClient {
        /**
         * Posts go to the main looper, so the fail timer and posted loads run on the UI thread
         * whatever thread created the Client.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable failTimer;
        /**
         * Never reset, so a Client reports at most one load in its life.
         */
        private boolean loaded;

        abstract void loaded();

        abstract void failed();

        abstract void command(String command, Map<String, String> params);

        void startFailTimer(final Context context, final String failUrl, long timeoutMs) {
            // When timeoutMs runs out, a non-empty fail URL is tracked with the device user agent
            // and its result ignored, then failed is reported.
            failTimer = () -> {
                if (failUrl != null && !failUrl.isEmpty()) {
                    TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(String response) {
                        }

                        @Override
                        public void processTrackerError(Throwable t) {
                        }
                    });
                }
                // Nothing in Client cancels this timer when the page loads. The owner must call
                // stopFailTimer, or failed is reported even after loaded.
                failed();
            };
            // A second startFailTimer overwrites failTimer, so stopFailTimer then cancels only the
            // newest timer.
            handler.postDelayed(failTimer, timeoutMs);
        }

        void stopFailTimer() {
            handler.removeCallbacks(failTimer);
        }

        /**
         * Reached from both onPageFinished and the interstitial's posted load. The flag lets only
         * the first call through.
         */
        void load() {
            if (!loaded) {
                loaded = true;
                loaded();
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            load();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            // An error after the first load, such as one from a click page, is ignored. Before it,
            // each error reports failed.
            if (!loaded) failed();
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            Uri uri = Uri.parse(url);
            Map<String, String> params = new HashMap<>();
            if ("mraid".equals(uri.getScheme())) {
                for (String key : uri.getQueryParameterNames()) params.put(key, uri.getQueryParameter(key));
                command(uri.getHost(), params);
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                // The WebView does not follow the navigation. It becomes an open instead, so the
                // click is counted and routed by nativeBrowserClick.
                params.put("url", url);
                command("open", params);
            } else {
                // false lets the WebView handle any other scheme itself, while true below stops it
                // from loading the URL.
                return false;
            }
            return true;
        }
    }
}
