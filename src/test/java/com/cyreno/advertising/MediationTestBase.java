/*
 * Provides the setup every mediation test subclass inherits, run under Robolectric. One
 * MWXAdServer is started lazily and kept for the whole run, and each test gets a fresh Activity. A
 * listener records adDismissed and adRewarded as strings in events. Tests build sources with src,
 * group them under an ad kind with config, and start a controller with start; field and setStatic
 * reach private state by reflection.
 */
package com.cyreno.advertising;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mwxserver.MWXAdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the mediation tests share: the ad server stand-in, an Activity, the app's listener and configs. */
@RunWith(RobolectricTestRunner.class)
public abstract class MediationTestBase {
    /**
     * Static and never stopped, so one server serves every test of every subclass; tests therefore
     * compare hit counts before and after, never absolute numbers.
     */
    static MWXAdServer server;
    private static int units;

    Activity activity;
    final List<String> events = new ArrayList<>();
    final MWAdNetController.Listener listener = new MWAdNetController.Listener() {
        @Override
        public void adDismissed(MWAdNetAdapter adapter) {
            // Each entry is "dismissed " or "rewarded " plus the adapter's netName, the exact
            // strings the tests compare.
            events.add("dismissed " + adapter.netName);
        }

        @Override
        public void adRewarded(MWAdNetAdapter adapter) {
            events.add("rewarded " + adapter.netName);
        }
    };

    @Before
    public void startHost() throws Exception {
        if (server == null) server = MWXAdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An ad unit id not used before in this run (the SDK keeps one interstitial per id). */
    static String unit(String prefix) {
        // For example, unit("inter") gives "inter-3-" followed by the nanosecond time. The counter
        // keeps ids distinct even if nanoTime repeats.
        return prefix + "-" + (++units) + "-" + System.nanoTime();
    }

    /** A source of net with netid and the given key/value pairs. */
    static JSONObject src(String net, String netid, Object... keyValues) throws Exception {
        JSONObject source = new JSONObject().put("source", net + "-" + netid).put("net", net).put("netid", netid);
        // keyValues alternates String keys and values; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. For example,
        // src("IronSource","is","appid","app") gives source "IronSource-is", net "IronSource",
        // netid "is" and appid "app".
        for (int i = 0; i < keyValues.length; i += 2) source.put((String) keyValues[i], keyValues[i + 1]);
        return source;
    }

    static JSONObject config(String kind, JSONObject... sources) throws Exception {
        // The sources keep their argument order, and tests index getAdapters() in that same order.
        return new JSONObject().put(kind, new JSONArray(sources));
    }

    /** As the app starts mediation. */
    MWAdNetController start(JSONObject config) {
        MWAdNetController controller = new MWAdNetController(activity, config, listener);
        controller.start();
        return controller;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class's own fields, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // The null owner works only because the field is static.
        f.set(null, value);
    }
}
