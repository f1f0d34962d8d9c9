/*
 * Loads an interstitial ad and shows it using MraidBannerViewController's Client and static
 * helpers. The constructor makes the WebView and close button, and loadHtml fills the WebView and
 * starts the fail timer. show puts both views in a full-screen Dialog, and close, the button or
 * back dismisses it. Bridge commands from the page arrive through the shared Client's command hook
 * and onCommand.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.WebView;

import java.util.Map;

/**
 * Loads an interstitial's HTML in a WebView and shows it full screen, on a Dialog over
 * MWXSettings.context, with a close button.
 */
public class MraidInterstitialViewController {

    private final Context context;
    /**
     * Not final, because setListener swaps it. The hooks read the field at call time, so they
     * always reach the current listener.
     */
    private MraidInterstitialListener listener;
    private final MraidBannerViewController.Client client = new MraidBannerViewController.Client() {
        @Override
        void loaded() {
            listener.onLoaded(MraidInterstitialViewController.this);
        }

        @Override
        void failed() {
            listener.onFailed(MraidInterstitialViewController.this);
        }

        @Override
        void command(String command, Map<String, String> params) {
            onCommand(command, params);
        }
    };
    private final WebView webView;
    private final Button closeButton;
    private Dialog dialog;
    private String nativeBrowserClick;

    public MraidInterstitialViewController(Context context, MraidInterstitialListener listener) {
        this.context = context;
        this.listener = listener;
        // Made in the constructor, unlike the banner, so getWebView and the close-button methods
        // work before loadHtml.
        webView = MraidBannerViewController.newWebView(context, client);
        closeButton = MraidBannerViewController.newCloseButton(context, v -> dismiss());
    }

    public void setListener(MraidInterstitialListener listener) {
        this.listener = listener;
    }

    public WebView getWebView() {
        return webView;
    }

    public View getCloseButton() {
        return closeButton;
    }

    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        this.nativeBrowserClick = mwxNativeBrowserClick;
    }

    public void loadHtml(String html, String baseUrl, String failUrl, long timeoutMs, boolean precacheRequired) {
        client.startFailTimer(context, failUrl, timeoutMs);
        webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);
        // Without precaching the ad counts as loaded once its HTML is in; posted so that the
        // caller finishes first.
        if (!precacheRequired) client.handler.post(client::load);
    }

    public void stopFailTimer() {
        client.stopFailTimer();
    }

    public void destroy() {
        // Removes the fail timer and any load still posted by loadHtml, so neither reports after
        // destroy.
        client.handler.removeCallbacksAndMessages(null);
        MraidBannerViewController.remove(webView);
        webView.destroy();
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void show() {
        // onShow fires before the Dialog exists and onShown once it is showing.
        listener.onShow(this);
        dialog = MraidBannerViewController.showFullScreen(MWXSettings.context, webView, closeButton, this::dismiss);
        listener.onShown(this);
    }

    private void dismiss() {
        // A dismiss with no dialog showing does nothing, so onDismiss and onDismissed come once
        // per show.
        if (dialog == null) return;
        listener.onDismiss(this);
        // The views stay in the dismissed Dialog's layout, and showFullScreen detaches them on the
        // next show.
        dialog.dismiss();
        dialog = null;
        listener.onDismissed(this);
    }

    private void onCommand(String command, Map<String, String> params) {
        if (command.equals("open")) {
            listener.onClick(this);
            MraidBannerViewController.open(context, webView, params.get("url"), nativeBrowserClick);
        } else if (command.equals("close")) {
            dismiss();
        } else {
            // There is no expand branch here, so an expand from the page reaches onBridge.
            listener.onBridge(this, command, params);
        }
    }
}
