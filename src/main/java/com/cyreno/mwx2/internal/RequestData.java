/*
 * Collects the device and app values sent with ad requests, in one instance per process that holds
 * the application context. The package name and app version are read once in the constructor, and
 * the user agent once on first use; everything else is read fresh on each call. The static methods
 * keep, in a private preferences file, the device id that each ad server host sent. They need
 * getInstance to have run, since they reach the preferences through the instance.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The device and app values sent with each ad request, read from the device. One instance per
 * process, holding the application context. Values that cannot change while the process runs are
 * read once.
 */
public final class RequestData {

    /**
     * The preferences file; each key in it is an ad server host.
     */
    private static final String PREFS = "com.cyreno.mwx2.mwxid";
    /**
     * Guarded by the class lock, which getInstance and prefs() both take.
     */
    private static RequestData instance;

    private final Context context;
    private final String packageName;
    private final String appVersion;
    /**
     * Filled on the first getUserAgent call, under the instance lock.
     */
    private String userAgent;

    private RequestData(Context context) {
        // Always the application context, passed in by getInstance.
        this.context = context;
        packageName = context.getPackageName();
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
        }
        // A missing package or a null versionName gives "", so getAppVersion never returns null.
        appVersion = version != null ? version : "";
    }

    /**
     * The first caller's context is the one kept; the contexts of later callers are ignored.
     */
    public static synchronized RequestData getInstance(Context context) {
        if (instance == null) {
            instance = new RequestData(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The operator code (mcc + mnc), "" or null where the device has none. */
    public String getNetworkOperator() {
        TelephonyManager tm = telephony();
        return tm != null ? tm.getNetworkOperator() : null;
    }

    public String getNetworkOperatorName() {
        TelephonyManager tm = telephony();
        // Gives "" when there is no telephony service or no operator name.
        return tm != null && tm.getNetworkOperatorName() != null ? tm.getNetworkOperatorName() : "";
    }

    public String getIsoCountryCode() {
        TelephonyManager tm = telephony();
        // The SIM's country code, or "" when there is none.
        return tm != null && tm.getSimCountryIso() != null ? tm.getSimCountryIso() : "";
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public NetworkType getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result means there is no active network, which is reported as NONE.
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return NetworkType.NONE;
            }
            // Any transport other than Wi-Fi, Ethernet for example, is reported as MOBILE.
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkType.WIFI : NetworkType.MOBILE;
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the kind of network is unknown.
            return NetworkType.NONE;
        }
    }

    public int getScreenWidth() {
        // In pixels for the current configuration, so width and height trade places when the
        // device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** "l" in landscape, else "p". */
    public String getOrientation() {
        // A square or undefined orientation also gives "p".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public String getTimeZone() {
        // An id such as "America/New_York".
        return TimeZone.getDefault().getID();
    }

    public synchronized String getUserAgent() {
        // The result, including the fallback, is cached, so a failing WebView is tried only once
        // per process.
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (RuntimeException e) {
                // No WebView provider on this device.
                userAgent = System.getProperty("http.agent", "");
            }
        }
        return userAgent;
    }

    /** "ifa:" with the advertising id where the device gives one, else "sha:" with the SHA-1 of ANDROID_ID. */
    public String getUserIdentifier() {
        String ifa = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        // An empty value counts as absent and falls through to the hashed ANDROID_ID.
        if (ifa != null && !ifa.isEmpty()) {
            return DeviceInfoType.IFA.getIdentifier() + ifa;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is hashed as the empty string, so the method never returns null.
        return DeviceInfoType.SHA.getIdentifier() + sha1(androidId != null ? androidId : "");
    }

    public boolean isDoNotTrack() {
        // A missing setting counts as 0, which gives false.
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
    }

    /**
     * The 20 digest bytes become 40 lowercase hex characters. %02x keeps leading zeros, so 0x0a
     * gives "0a", and a negative byte such as -1 is printed unsigned as "ff". Locale.US keeps the
     * digits ASCII.
     */
    private static String sha1(String value) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"))) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives "", leaving only the prefix.
            return "";
        }
    }

    /** Keeps the device id that the ad server on this host sent. */
    public static void storeMWXID(String host, String id) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply writes in the background. Before getInstance has run, nothing is stored.
            prefs.edit().putString(host, id).apply();
        }
    }

    /** The device id kept for the host of this ad server URL, or null. */
    public static String getMWDID(String url) {
        SharedPreferences prefs = prefs();
        // Looked up by the URL's host alone, with no scheme, port or path, so storeMWXID must be
        // given that same bare host.
        return prefs != null ? prefs.getString(Uri.parse(url).getHost(), null) : null;
    }

    private static synchronized SharedPreferences prefs() {
        // Returns null before getInstance has run.
        return instance != null ? instance.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
