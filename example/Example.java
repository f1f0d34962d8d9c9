// Example: the mediation library as an app uses it, run under Robolectric (the Android host here) by
// `mvn -q -Pexample test`. It starts the MWX ad server stand-in, builds an Activity, creates the
// MWAdNetController with a config for FAN, IronSource and MWX2, then requests, shows and closes an
// interstitial, a rewarded ad and a banner, printing what came back. It does only the host's part:
// the banner page's load, the rewarded page's reward call and a tap on close.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyreno.Await;
import com.cyreno.advertising.MWAdNetAdapter;
import com.cyreno.advertising.MWAdNetController;
import com.cyreno.advertising.MWAdTier;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;

import java.lang.reflect.Field;

import mwxserver.MWXAdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // MWXAdServer.start() also installs its TLS socket factory and localhost host check as the
        // JVM-wide HttpsURLConnection defaults, so it runs before any ad request goes out.
        MWXAdServer server = MWXAdServer.start();
        // setup() drives the Activity through create, start and resume, so it is in a resumed
        // state before the controller or any ad view uses it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shared MWX2 fields end in a comma so that each entry below can append its own source
        // and netid. primaryhost is the local server's "localhost:port".
        String mwx = "{'net':'MWX2','primaryhost':'" + server.host() + "','price':0.5,";
        // The rewarded netid begins with "rewarded", the prefix MWXAdServer checks before it
        // answers with a rewarded ad and its reward call.
        JSONObject config = new JSONObject("{"
                + "'interstitial':[" + mwx + "'source':'mwx-inter','netid':'example-interstitial'},"
                + "  {'source':'fan-inter','net':'FAN','netid':'fan-interstitial'}],"
                + "'rewarded':[" + mwx + "'source':'mwx-rewarded','netid':'rewarded-example'},"
                + "  {'source':'is-rewarded','net':'IronSource','netid':'is','appid':'example-app','zoneid':'is-zone'}],"
                + "'banner':[" + mwx + "'source':'mwx-banner','netid':'example-banner'},"
                + "  {'source':'fan-banner','net':'FAN','netid':'fan-banner'}]}");

        // The listener only prints, so its callbacks show in the output between the example's own
        // lines.
        MWAdNetController controller = new MWAdNetController(activity, config, new MWAdNetController.Listener() {
            @Override
            public void adDismissed(MWAdNetAdapter adapter) {
                System.out.println("app heard: " + adapter.netName + " ad dismissed");
            }

            @Override
            public void adRewarded(MWAdNetAdapter adapter) {
                System.out.println("app heard: " + adapter.netName + " reward due");
            }
        });
        controller.start();

        MWAdTier interstitial = controller.getInterstitialTier();
        interstitial.request();
        Await.until(interstitial::isAdReady);
        // The printed source is adapter 0 of the tier's list.
        MWAdNetAdapter shown = interstitial.getAdapters().get(0);
        System.out.println("interstitial from " + shown.netName + ", price " + shown.getAdPrice() + ", " + shown.getAdResponseInfo());
        interstitial.display();
        // The interstitial is found again by the netid given in the config. Tapping its close
        // button is the user's part of dismissing it.
        Interstitial.getInterstitial(activity, "example-interstitial", null).getMraidViewController().getCloseButton().performClick();

        MWAdTier rewarded = controller.getRewardedTier();
        rewarded.request();
        Await.until(rewarded::isAdReady);
        System.out.println("rewarded ad from " + rewarded.getAdapters().get(0).netName);
        rewarded.display();
        WebView rewardedPage = Rewardable.getRewardable(activity, "rewarded-example", null).getMraidViewController().getWebView();
        shadowOf(rewardedPage).getWebViewClient().shouldOverrideUrlLoading(rewardedPage, "mraid://MWX2Reward");
        Rewardable.getRewardable(activity, "rewarded-example", null).getMraidViewController().getCloseButton().performClick();

        MWAdTier banners = controller.getBannerTier();
        FrameLayout container = new FrameLayout(activity);
        // The container is made the Activity's content so that the banner is placed inside a view
        // that is on screen.
        activity.setContentView(container);
        banners.showBanner(container);
        // getDeclaredField looks up the adapter's private bannerView field by name. If that field
        // is renamed, this line throws NoSuchFieldException.
        Field loading = banners.getAdapters().get(0).getClass().getDeclaredField("bannerView");
        loading.setAccessible(true);
        MWXBanner banner = (MWXBanner) loading.get(banners.getAdapters().get(0));
        // This waits until the banner has added its WebView, the child that the next line casts.
        Await.until(() -> banner.getChildCount() > 0);
        WebView page = (WebView) banner.getChildAt(0);
        // Calling onPageFinished by hand stands in for the page load that Robolectric does not
        // perform.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // This prints true only when the banner view itself is the container's first child.
        System.out.println("banner in the app's view: " + (container.getChildAt(0) == banner));
        banners.clearBanner();

        // requests() counts only hits on the ad path, not tracker hits.
        System.out.println("ads shown: " + controller.getAdsShown() + ", ad requests served: " + server.requests());
        // Stopping the server leaves the JVM-wide HTTPS defaults that start() installed in place.
        server.stop();
    }
}
