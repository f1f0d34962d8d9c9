/*
 * Builds the GET URL for one ad request from a hostname, an ad unit id, a keyword string and
 * optional extra parameters. Device and network details are read from the RequestData singleton
 * each time a URL is built, so a reused builder picks up current state. Banner creates one builder
 * per loadAd call and keeps passing the same instance to its refresh messages, so each refresh
 * rebuilds the URL from scratch.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class AdRequestUrlBuilder {

    private Context context;
    private String hostname;
    private String adUnitId;
    private String keywords;
    private Map<String, String> extraParams;

    protected AdRequestUrlBuilder(Context context, String hostname, String adUnitId, String keywords) {
        // Keeps only the application Context, so a builder that Banner holds across refreshes does
        // not keep an Activity alive. A null context throws here.
        this.context = context.getApplicationContext();
        this.hostname = hostname;
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    /**
     * Synchronized on the builder, so concurrent calls on one instance build their URLs one at a
     * time.
     */
    protected synchronized String getAdRequestUrl() {
        RequestData requestData = RequestData.getInstance(context);
        String appVersion = requestData.getAppVersion();
        String networkOperator = requestData.getNetworkOperator();
        String uid = requestData.getUserIdentifier();
        String doNotTrack = requestData.isDoNotTrack() ? "1" : "0";
        String deviceName = String.format(Locale.US, "%s %s %s", requestData.getDeviceManufacturer(),
                requestData.getDeviceModel(), requestData.getDeviceProduct());
        // Only WIFI maps to "2". Every other network type, unknown included, is sent as "3".
        String connectionType = requestData.getNetworkType() == NetworkType.WIFI ? "2" : "3";
        String carrierName = requestData.getNetworkOperatorName();
        String carrierIso = requestData.getIsoCountryCode();
        // The operator string is split at index 3. For "12345", mcc is "123" and mnc is "45". A
        // string of three or fewer characters gives an empty mnc, and that parameter is then left
        // out.
        String mnc = networkOperator == null ? "" : networkOperator.substring(Math.min(3, networkOperator.length()));
        String screenWidth = String.valueOf(requestData.getScreenWidth());
        String screenHeight = String.valueOf(requestData.getScreenHeight());
        String density = String.valueOf(requestData.getDensity());
        String orientation = requestData.getOrientation();
        String bundle = requestData.getPackageName();
        String timezone = requestData.getTimeZone();

        StringBuilder sb  = new StringBuilder();
        // A null or empty hostname falls back to the built-in default endpoint. The version values
        // come from MWXSettings, and mr=1 is fixed.
        sb.append(String.format(Locale.US, "%s?v=%s&nv=%s&av=%s&mr=1", hostname != null && !"".equals(hostname) ? hostname : "https://app.adserver.example/ads/adserver/m/ad",
                MWXSettings.API_VERSION, MWXSettings.SDK_VERSION, Uri.encode(appVersion)));
        sb.append(String.format(Locale.US, "&id=%s", Uri.encode(adUnitId)));
        sb.append(String.format(Locale.US, "&udid=%s", Uri.encode(uid)));
        sb.append(String.format(Locale.US, "&dnt=%s", Uri.encode(doNotTrack)));
        sb.append(String.format(Locale.US, "&dn=%s", Uri.encode(deviceName)));
        sb.append(String.format(Locale.US, "&ct=%s", Uri.encode(connectionType)));
        // carrierName and carrierIso must be non-null here. An empty value leaves the parameter
        // out instead of sending it blank.
        if (carrierName.length() > 0) sb.append(String.format(Locale.US, "&cn=%s", Uri.encode(carrierName)));
        if (carrierIso.length() > 0) sb.append(String.format(Locale.US, "&iso=%s", Uri.encode(carrierIso)));
        if (mnc.length() > 0) sb.append(String.format(Locale.US, "&mnc=%s", Uri.encode(mnc)));
        // mcc is the first three characters of the operator string, or the whole string if it is
        // shorter.
        if (networkOperator != null && networkOperator.length() > 0) sb.append(String.format(Locale.US, "&mcc=%s", Uri.encode(networkOperator.substring(0, Math.min(3, networkOperator.length())))));
        sb.append(String.format(Locale.US, "&w=%s", Uri.encode(screenWidth)));
        sb.append(String.format(Locale.US, "&h=%s", Uri.encode(screenHeight)));
        sb.append(String.format(Locale.US, "&sc=%s", Uri.encode(density)));
        sb.append(String.format(Locale.US, "&o=%s", Uri.encode(orientation)));
        sb.append(String.format(Locale.US, "&bundle=%s", Uri.encode(bundle)));
        sb.append(String.format(Locale.US, "&z=%s", Uri.encode(timezone)));

        // Passes the same effective hostname as the URL prefix, so the fallback applies to both.
        // The id is appended only when it is non-empty.
        String mwdid = RequestData.getMWDID(hostname != null && !"".equals(hostname) ? hostname : "https://app.adserver.example/ads/adserver/m/ad");
        if (mwdid != null && mwdid.length() > 0)
            sb.append(String.format(Locale.US, "&mwxid=%s", Uri.encode(mwdid)));

        // q is always present; null keywords are sent as an empty value.
        sb.append(String.format(Locale.US, "&q=%s", Uri.encode(keywords != null ? keywords : "")));
        if (extraParams != null && ! extraParams.isEmpty()) {
            // Extra parameters follow the map's iteration order, with keys and values encoded and
            // a null value sent as empty. Names are not checked against the fixed parameters, so a
            // clash appears twice in the URL.
            for (String key : extraParams.keySet()) {
                String value = extraParams.get(key);
                sb.append(String.format(Locale.US, "&%s=%s", Uri.encode(key), Uri.encode(value != null ? value : "")));
            }
        }
        // Ends with the current time in milliseconds as a bare value with no name. Two calls made
        // in different milliseconds therefore produce different URLs.
        sb.append(String.format(Locale.US, "&%d", new Date().getTime()));
        return sb.toString();
    }

    /**
     * Keeps a reference to the caller's map rather than a copy. Later changes to that map show up
     * in the next URL this builder makes.
     */
    protected void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
