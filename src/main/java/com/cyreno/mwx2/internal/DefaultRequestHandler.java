/*
 * Fetches an ad over HTTP and turns the reply into a DefaultAdResponse, either by a GET or by a
 * POST whose JSON body describes the device's current state. Both request methods store any device
 * ID header under the connection's host. Both treat an X-Adtype of "clear" or a 204 status as no
 * fill and mark rewarded video before handing the open connection to processResponse.
 * processResponse reads the tracking and flag headers, then the whole body as UTF-8, and copies
 * both into the same response object. Failures are recorded as error codes on the response, and a
 * finally block disconnects the connection.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * DefaultRequestHandler extends AdRequestHandler and performs the ad requests.
 * </p>
 */
public class DefaultRequestHandler extends AdRequestHandler {

    /**
     * Ad type given at construction, not the X-Adtype header read into the same-named locals
     * below; in the shown code it is only used to pick the per-type click and impression figures
     * in the POST body.
     */
    private MWXContextualParamsUtil.AdType adType;

    /**
     * Creates a handler that requests ads and builds the ad response.
     *
     * @param adRequestUrlBuilder - construct the URL
     * @param adResponseHandler   - process the (ad) response
     * @param adType              - the type of ad sent in the request
     */
    public DefaultRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder,
                                 AdResponseHandler adResponseHandler,
                                 MWXContextualParamsUtil.AdType adType) {

        super(adRequestUrlBuilder, adResponseHandler);
        this.adType = adType;
    }

    /**
     * httpGet just connects to a URL and retrieves the response back
     *
     * @param requestData contains info about the user's device and app
     * @param url the URL to request
     * @return This is a representation of the response that can also contain other info such as an exception that occurred
     */
    @Override
    public AdResponse httpGet(RequestData requestData, String url) {
        // A fresh response per call; every branch, including failures, returns this object (or the
        // same instance back from processResponse).
        DefaultAdResponse defaultAdResponse = new DefaultAdResponse();
        HttpURLConnection connection = null;
        String adType;
        try {
            defaultAdResponse.setUrl(url);
            // The user agent from the request data is passed along here; httpPost sets no user
            // agent of its own.
            connection = HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());
            String mwxid = connection.getHeaderField("X-MWX-DEVICE-ID");
            if (mwxid != null && mwxid.length() > 0)  { // save the MWXID
                RequestData.storeMWXID(connection.getURL().getHost(), mwxid);
            }
            // Read after the device ID header, so the response headers are already available here.
            adType = connection.getHeaderField("X-Adtype");
            // No body is read on this branch, so the response carries only the URL and the NO_FILL
            // code.
            if ((adType != null && adType.equals("clear")) || (connection.getResponseCode() == 204)) {
                // Assume its a no fill error
                defaultAdResponse.setErrorCode(MWXErrorCode.NO_FILL);
            } else {
                if (adType != null && adType.equals("rewarded_video")) {
                    defaultAdResponse.setRewardedVideo(true);
                }
                // Any status other than 204 reaches processResponse, which turns a non-200 status
                // into SERVER_ERROR.
                defaultAdResponse = processResponse(connection, defaultAdResponse, adType);
            }
        } catch (Exception ex) {
            // Unlike httpPost, the exception is kept on the response and reported as
            // INTERNAL_ERROR.
            defaultAdResponse.setException(ex);
            defaultAdResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return defaultAdResponse;
    }

    /**
     * Sends a JSON body of device and session details, then reads the reply the same way as
     * httpGet, except that non-200 statuses are rejected before processResponse.
     */
    @Override
    public AdResponse httpPost(RequestData request, String url) {
        DefaultAdResponse defaultAdResponse = new DefaultAdResponse();
        HttpURLConnection connection = null;
        String adType;
        try {
            defaultAdResponse.setUrl(url);
            // Lowercased language codes of every system locale, kept in the locale list's order.
            JSONArray langs = new JSONArray();
            LocaleListCompat list = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for (int i = 0; i < list.size(); i++) {
                langs.put(list.get(i).getLanguage().toLowerCase());
            }
            Context context = request.getContext();

            // Top-level body holds osver, utcoffset and the nested ext object.
            JSONObject jsonObj = new JSONObject();

            // Device state gathered at request time; the click and depth values are looked up by
            // the constructor's ad type.
            JSONObject ext = new JSONObject();
            ext.put("apilevel", Build.VERSION.SDK_INT);
            ext.put("devicename", Build.MODEL);
            ext.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
            ext.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
            ext.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
            ext.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
            ext.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
            ext.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
            ext.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
            ext.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
            ext.put("fmwname", MWXContextualParamsUtil.isUnity() ? "unity" : "native");
            ext.put("clickrate", MWXContextualParamsUtil.getClickCount(this.adType));
            ext.put("lastclick", MWXContextualParamsUtil.getLastClicked(this.adType));
            ext.put("impdepth", MWXContextualParamsUtil.getImpDepth(this.adType));
            ext.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
            ext.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbNode(context));
            ext.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
            ext.put("inputlanguage", langs);

            jsonObj.put("osver", Build.VERSION.RELEASE);
            TimeZone tz = TimeZone.getDefault();
            // Offset in milliseconds for the current instant, so daylight saving is included.
            int off =  tz.getOffset(new Date().getTime());
            int min = Math.abs(off / 60000);
            // Sent as signed whole minutes, not hours: a zone 5 hours behind UTC gives -18000000
            // ms, then -300, then "-300"; 5.5 hours ahead gives "+330".
            jsonObj.put("utcoffset", (off >= 0? "+" : "-") + min);
            jsonObj.put("ext", ext);

            // Opened directly rather than through HttpUtil, so Content-Type is the only request
            // property set.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            // Required before getOutputStream, which would otherwise refuse to give a stream for
            // the body.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset declared in Content-Type.
            byte[] input = jsonObj.toString().getBytes("utf-8");
            os.write(input, 0, input.length);

            // Reading a header completes the request and reads the reply headers, so the body must
            // be fully written before this line.
            String mwxid = connection.getHeaderField("X-MWX-DEVICE-ID");
            if (mwxid != null && mwxid.length() > 0)  { // save the MWXID
                RequestData.storeMWXID(connection.getURL().getHost(), mwxid);
            }

            int responseCode = connection.getResponseCode();
            adType = connection.getHeaderField("X-Adtype");

            // As in httpGet, "clear" or 204 means no fill and nothing more is read.
            if ((adType != null && adType.equals("clear")) || (responseCode == 204)) {
                // Assume its a no fill error
                defaultAdResponse.setErrorCode(MWXErrorCode.NO_FILL);
            } else {
                // Any status other than 200 or 204 ends here with SERVER_ERROR; the finally block
                // still disconnects.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("MWX2", "http response code =" + responseCode);
                    defaultAdResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
                    return defaultAdResponse;
                }
                // processResponse returns this same instance, so the rewarded flag set here is
                // kept.
                if (adType != null && adType.equals("rewarded_video")) {
                    defaultAdResponse.setRewardedVideo(true);
                }
                defaultAdResponse = processResponse(connection, defaultAdResponse, adType);
            }
        } catch (Throwable ex) {
            // Any failure, including building the JSON body, becomes SERVER_ERROR without storing
            // the exception.
            defaultAdResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                // A failure while disconnecting is ignored, so it cannot replace the response
                // being returned.
                try {
                    connection.disconnect();
                } catch(Throwable ex) {
                }
            }
        }

        return defaultAdResponse;
    }

    /**
     * After the connection has been made to the url, process the response information.
     *
     * @param connection the open connection to read the response from
     * @param defaultAdResponse the response object to fill in
     * @param adType the value of the ad type header
     */
    private DefaultAdResponse processResponse(HttpURLConnection connection, DefaultAdResponse defaultAdResponse, String adType) {
        BufferedInputStream in = null;
        try {
            // Status is checked again here because httpGet calls this for any non-204 status.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Without a response handler, no header or body is read and the response comes
                // back with no error code and no body.
                if (getResponseHandler() != null) {

                    // All headers are read before the body so they can be copied only once the
                    // body is known to be non-empty.
                    String clickTrackerUrl = connection.getHeaderField("X-Clickthrough");
                    String impressionTrackerUrl = connection.getHeaderField("X-Imptracker");
                    String mwx2TrackerUrl = connection.getHeaderField("X-MWX-Tracker");
                    String mwx2FailUrl = connection.getHeaderField("X-Failurl");
                    String mwx2AdTimeout = connection.getHeaderField("X-AdTimeout");
                    String preCacheRequired = connection.getHeaderField("X-Precacherequired");
                    String vastVideoPlayer = connection.getHeaderField("X-VastVideoPlayer");
                    String mwxCustomEventClassName = connection.getHeaderField("X-Custom-Event-Class-Name");
                    String creativeId = connection.getHeaderField("X-CreativeId");
                    String rewardedCurrenciesData = connection.getHeaderField("x-rewarded-currencies");
                    String mwxNativeBrowserClick = connection.getHeaderField("MWX-Native-Browser-Click");

                    // True only for these two exact class names; a missing header gives false.
                    boolean isFAN = mwxCustomEventClassName != null &&
                            (mwxCustomEventClassName.equals("com.cyreno.mwx.FacebookInterstitial") ||
                                    mwxCustomEventClassName.equals("com.mopub.mobileads.FacebookInterstitial"));

                    String enableOmViewability = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
                    String omVendorValues = connection.getHeaderField("X-MWX-Om-Vendor-Values");

                    int charCount = -1;
                    StringBuilder stringBuilder = new StringBuilder();
                    byte[] byteBuffer = new byte[8092];  // intermediate buffer

                    in = new BufferedInputStream(connection.getInputStream());

                    // Loops until read returns -1 at end of stream; a read of zero bytes appends
                    // nothing.
                    while ((charCount = in.read(byteBuffer)) != -1) {
                        if (charCount > 0) {
                            stringBuilder.append(new String(byteBuffer, 0, charCount, "utf-8"));
                        }
                    }

                    // An empty body counts as no fill, and none of the header values are copied.
                    if (stringBuilder.toString().isEmpty()) {
                        defaultAdResponse.setErrorCode(MWXErrorCode.NO_FILL);
                    } else {
                        defaultAdResponse.setResponse(stringBuilder.toString().trim());
                        defaultAdResponse.setClickTrackingUrl(clickTrackerUrl);
                        defaultAdResponse.setImpressionTrackingUrl(impressionTrackerUrl);
                        defaultAdResponse.setMWX2TrackerUrl(mwx2TrackerUrl);
                        defaultAdResponse.setMWX2FailUrl(mwx2FailUrl);
                        // The raw header text is converted by the setter: "5" becomes 5000 ms,
                        // while a missing, zero, negative or non-numeric value becomes 30000 ms.
                        defaultAdResponse.setMWX2AdTimeout(mwx2AdTimeout);
                        defaultAdResponse.setAdType(adType);
                        defaultAdResponse.setFANAd(isFAN);
                        defaultAdResponse.setCreativeId(creativeId);
                        // Only the first entry of the "rewards" array is used; a parse failure
                        // leaves the type and amount null.
                        defaultAdResponse.setRewardedCurrencyData(rewardedCurrenciesData);
                        // A missing or empty header is stored as "0".
                        defaultAdResponse.setMWXNativeBrowserClick(mwxNativeBrowserClick);

                        // Only the exact text "1" enables this, and likewise for the precache and
                        // VAST flags below; any other value or a missing header gives false.
                        if (enableOmViewability != null && enableOmViewability.equals("1")) {
                            defaultAdResponse.setOMEnabled(true);
                        } else {
                            defaultAdResponse.setOMEnabled(false);
                        }

                        defaultAdResponse.setOMVendorValues(omVendorValues);

                        if (preCacheRequired != null && preCacheRequired.equals("1")) {
                            defaultAdResponse.setPrecacheRequired(true);
                        } else {
                            defaultAdResponse.setPrecacheRequired(false);
                        }

                        if (vastVideoPlayer != null && vastVideoPlayer.equals("1")) {
                            defaultAdResponse.setVASTVideoPlayer(true);
                        } else {
                            defaultAdResponse.setVASTVideoPlayer(false);
                        }
                    }
                }
            } else {
                defaultAdResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
        } catch (IOException ex) {
            // An IOException, such as a reply cut off while its body is read, fails the request.
            // Other exceptions propagate to httpGet or httpPost, which catch them.
            ex.printStackTrace();
            // The body may be partly read at this point, but the error code marks the response as
            // failed.
            defaultAdResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }
        }
        return defaultAdResponse;
    }
}
