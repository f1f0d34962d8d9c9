package com.cyreno.mwx2.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyreno.Await;
import com.cyreno.Recorder;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mwxserver.MWXAdServer;

/** Banners, interstitials and rewarded ads as an app uses them; the test plays the host's part in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class MraidViewControllerTest {
    private static MWXAdServer server;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = MWXAdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private <T> T recorder(Class<T> type) {
        return Recorder.of(type, calls);
    }

    /**
     * Returns the client the WebView was given, so the test can feed it page finishes and URLs.
     */
    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * A URL on the test server, used as a click target.
     */
    private static String landing() {
        return "https://" + server.host() + "/landing";
    }

    private MWXBanner loadedBanner(String unit, int refresh) throws Exception {
        // refresh is the auto-refresh interval, which the tests advance in seconds; 0 is passed
        // where a test wants no refresh.
        MWXBanner banner = MWXBanner.getBanner(activity, unit, refresh, null);
        banner.setHostname(server.adUrl());
        banner.setListener(recorder(MWXBannerListener.class));
        banner.loadAd();
        // One child means the WebView is in place; onBannerLoaded is checked only after the test
        // finishes the page.
        Await.until(() -> banner.getChildCount() == 1);
        return banner;
    }

    private MWXInterstitial loadedInterstitial(String unit) throws Exception {
        MWXInterstitial interstitial = MWXInterstitial.getInterstitial(activity, unit, null);
        interstitial.setHostname(server.adUrl());
        interstitial.setListener(recorder(MWXInterstitialListener.class));
        interstitial.loadAd();
        Await.until(interstitial::isAdReady);
        return interstitial;
    }

    @Test
    public void bannerLoadsIntoItsViewAndReportsAClick() throws Exception {
        int imps = server.hits("imp");
        int clicks = server.hits("click");
        MWXBanner banner = loadedBanner("mraid-banner", 0);
        WebView webView = (WebView) banner.getChildAt(0);
        // onBannerLoaded and the impression tracker both follow the page finish.
        client(webView).onPageFinished(webView, "about:blank");
        assertTrue(calls.contains("onBannerLoaded"));
        Await.until(() -> server.hits("imp") == imps + 1);

        client(webView).shouldOverrideUrlLoading(webView, "mraid://open?url=" + Uri.encode(landing()));
        assertTrue(calls.contains("onBannerClicked"));
        Await.until(() -> server.hits("click") == clicks + 1);
        assertEquals(landing(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void expandedBannerPostponesItsRefreshUntilCollapsed() throws Exception {
        MWXBanner banner = loadedBanner("mraid-banner-refresh", 1);
        WebView webView = (WebView) banner.getChildAt(0);
        client(webView).onPageFinished(webView, "about:blank");
        // Expanding shows a dialog and moves the WebView out of the banner.
        client(webView).shouldOverrideUrlLoading(webView, "mraid://expand");
        assertTrue(calls.contains("onBannerExpanded"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(banner, webView.getParent());

        int requests = server.requests();
        // With refresh set to 1, three one-second steps would each be due for a refresh, yet no
        // request may go out while the banner is expanded.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        assertEquals(requests, server.requests());

        client(webView).shouldOverrideUrlLoading(webView, "mraid://close");
        assertTrue(calls.contains("onBannerCollapsed"));
        assertSame(banner, webView.getParent());
        // After collapse the postponed refresh runs once the looper advances. Setting the interval
        // to 0 stops this banner from refreshing after the test.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Await.until(() -> server.requests() > requests);
        banner.setAutoRefreshInterval(0);
    }

    @Test
    public void bannerRefreshesInOneChainAndOnlyInItsWindow() throws Exception {
        MWXBanner banner = loadedBanner("mraid-banner-chain", 5);
        int requests = server.requests();
        // Calling loadAd on a banner already refreshing every 5 seconds sends one request now.
        banner.loadAd();
        Await.until(() -> server.requests() == requests + 1);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Await.until(() -> server.requests() >= requests + 2);
        // The sleep gives any request from a second refresh chain time to arrive, so exactly one
        // more request shows that only one chain runs.
        Thread.sleep(300);
        assertEquals(requests + 2, server.requests());

        FrameLayout window = new FrameLayout(activity);
        activity.setContentView(window);
        // Attaching and then detaching the banner stops its refresh: 10 seconds bring no request.
        window.addView(banner);
        window.removeView(banner);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(requests + 2, server.requests());

        // Attaching again resumes refresh, with one request within 5 seconds.
        window.addView(banner);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Await.until(() -> server.requests() == requests + 3);
        // Detached at the end so the refresh chain stops before the next test.
        window.removeView(banner);
    }

    @Test
    public void adWhosePageNeverLoadsFailsAtItsTimeout() throws Exception {
        int fails = server.hits("fail");
        MWXBanner banner = loadedBanner("mraid-banner-timeout", 0);
        // Six seconds pass without the page finishing, so the load times out: the banner reports
        // failure, removes its WebView and fires the fail tracker.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(calls.contains("onBannerFailed"));
        assertEquals(0, banner.getChildCount());
        Await.until(() -> server.hits("fail") == fails + 1);
    }

    @Test
    public void interstitialShowsFullScreenAndClosesFromItsButton() throws Exception {
        int imps = server.hits("imp");
        int clicks = server.hits("click");
        int dismissals = server.hits("dismiss");
        MWXInterstitial interstitial = loadedInterstitial("mraid-interstitial");
        MraidInterstitialViewController controller = ((Interstitial) interstitial).getMraidViewController();
        interstitial.showAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(calls.contains("onInterstitialShown"));
        Await.until(() -> server.hits("imp") == imps + 1);

        WebView webView = controller.getWebView();
        // A plain URL the creative navigates to counts as a click.
        client(webView).shouldOverrideUrlLoading(webView, landing());
        assertTrue(calls.contains("onInterstitialClicked"));
        Await.until(() -> server.hits("click") == clicks + 1);

        // The close button hides the dialog, reports the dismissal and sends the dismiss tracker.
        controller.getCloseButton().performClick();
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("onInterstitialDismissed"));
        Await.until(() -> server.hits("dismiss") == dismissals + 1);
    }

    @Test
    public void clickOpensTheBrowserWhenNativeBrowserClickIsOne() throws Exception {
        MWXInterstitial interstitial = loadedInterstitial("mraid-interstitial-browser");
        MraidInterstitialViewController controller = ((Interstitial) interstitial).getMraidViewController();
        controller.setMwxNativeBrowserClick("1");
        WebView webView = controller.getWebView();
        client(webView).shouldOverrideUrlLoading(webView, "mraid://open?url=" + Uri.encode(landing()));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(landing(), intent.getDataString());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void hideCloseBridgeCallHidesTheCloseButton() throws Exception {
        MWXInterstitial interstitial = loadedInterstitial("mraid-interstitial-hide");
        MraidInterstitialViewController controller = ((Interstitial) interstitial).getMraidViewController();
        client(controller.getWebView()).shouldOverrideUrlLoading(controller.getWebView(), "mraid://MNHideClose");
        // The button only has to be not VISIBLE; both INVISIBLE and GONE pass.
        assertNotEquals(View.VISIBLE, controller.getCloseButton().getVisibility());
    }

    @Test
    public void rewardedAdRewardsTheUserOnDismissal() throws Exception {
        MWXRewardable rewardable = MWXRewardable.getRewardable(activity, "rewarded-mraid", null);
        rewardable.setHostname(server.adUrl());
        rewardable.setListener(recorder(MWXRewardableListener.class));
        rewardable.loadAd();
        Await.until(rewardable::isAdReady);
        rewardable.showAd();
        WebView webView = ((Rewardable) rewardable).getMraidViewController().getWebView();
        // MWX2Reward reports the currency at once through setRewardedCurrencyData; the reward
        // itself is given only on close.
        client(webView).shouldOverrideUrlLoading(webView, "mraid://MWX2Reward");
        assertTrue(calls.contains("setRewardedCurrencyData Coins 10"));

        client(webView).shouldOverrideUrlLoading(webView, "mraid://close");
        assertTrue(calls.contains("onRewardableDismissed"));
        assertTrue(calls.contains("onRewardableRewardUser Coins 10"));
    }
}
