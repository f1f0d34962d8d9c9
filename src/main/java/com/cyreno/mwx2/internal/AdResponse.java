package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * One ad server reply: the creative content, the tracker URLs and the flags Banner reads when it
 * renders and tracks an ad. The setters let a parser fill it field by field.
 */
public interface AdResponse {

    /**
     * Gets the URL of the advertisement to be loaded in a web request.
     * @return  Url of advertisement.
     */
    String getUrl();

    /**
     * Banner.loadAdPayload sets this to "". Banner's response handler parses it for a scheme, host
     * and port.
     */
    void setUrl(String url);

    /**
     * Gets the full text response from the ad request.
     * @return  Response text which typically includes the HTML or JavaScript required to render an advertisement
     *          in a WebView.
     */
    String getResponse();

    void setResponse(String response);

    /**
     * Gets the tracking URL to be triggered upon a click event with an associated WebView object.
     * @return  Tracking URL to be triggered upon a click event.
     */
    String getClickTrackingUrl();

    void setClickTrackingUrl(String url);

    /**
     * Gets the tracking URL to be triggered upon an impression event.
     * @return  Tracking URL to be triggered upon an impression event.
     */
    String getImpressionTrackingUrl();

    /**
     * Banner calls isEmpty() on this value after a load, so it must not be null.
     */
    void setImpressionTrackingUrl(String url);

    /**
     * If the ad response is clicked, determine whether the ad
     * should open in the native browser instead of a webview
     */
    String getMWXNativeBrowserClick();

    void setMWXNativeBrowserClick(String value);

    /**
     * Gets the creative id of the ad response.
     */
    String getCreativeId();

    void setCreativeId(String creativeId);

    /**
     * Gets the currency type and amount for rewarded video support.
     */
    String getRewardedCurrencyType();

    String getRewardedCurrencyAmount();

    /**
     * One raw value supplies both the currency type and the currency amount. Banner passes the
     * "x-rewarded-currencies" field unchanged, and it may be "".
     */
    void setRewardedCurrencyData(String value);

    /**
     * Gets the tracking URL to be triggered upon interaction in the mwx2 SDK.
     * @return  Tracking URL to be triggered in the mwx2 SDK.
     */
    String getMWX2TrackerUrl();

    void setMWX2TrackerUrl(String url);

    /**
     * Gets the fail URL to be triggered upon a load failure in the mwx2 SDK.
     * @return  Fail URL to be triggered upon a load failure in the mwx2 SDK.
     */
    String getMWX2FailUrl();

    void setMWX2FailUrl(String url);

    /**
     * Gets the response timeout before failing in the mwx2 SDK.
     * @return  Response timeout before failing in the mwx2 SDK.
     */
    long getMWX2AdTimeout();

    /**
     * Takes the raw text, which may be "", while the getter returns a long.
     */
    void setMWX2AdTimeout(String timeout);

    /**
     * Gets the response ad type
     * @return  MWX Ad Type
     */
    String getAdType();

    void setAdType(String adType);

    /**
     * method to check if the response is an fan ad.
     */
    boolean isFANAd();

    void setFANAd(boolean value);

    /**
     * Vendor values from the X-MWX-Om-Vendor-Values header.
     */
    String getOMVendorValues();

    void setOMVendorValues(String value);

    /**
     * Indicates whether video needs to be precached.
     */
    boolean getPrecacheRequired();

    void setPrecacheRequired(boolean precacheRequired);

    /**
     * vast video player or system default player
     */
    boolean getVASTVideoPlayer();

    void setVASTVideoPlayer(boolean vastVideoPlayer);

    /**
     * check if omid is enabled
     */
    boolean isOMEnabled();

    void setOMEnabled(boolean omEnabled);

    /**
     * Code describing why the AdResponse failed.
     */
    MWXErrorCode getErrorCode();

    /**
     * The error code and the exception describe a failure. Banner's error path reads only getUrl.
     */
    void setErrorCode(MWXErrorCode errorCode);

    /**
     * Optional Exception that describes why the AdResponse failed.
     */
    Throwable getException();

    void setException(Throwable e);

}
