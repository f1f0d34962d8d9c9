package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * DefaultAdResponse implements AdResponse and is filled in by {@link DefaultRequestHandler}.
 * </p>
 */
public final class DefaultAdResponse implements AdResponse {

    /**
     * Default ad timeout set to 30 seconds.
     */
    private static final long DEFAULT_AD_TIMEOUT = 30000L;
    /**
     * Plain holder. Each field keeps its Java default (null, false or 0) until its setter runs.
     * processResponse fills most of the fields only when the body is non-empty.
     */
    private String response;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    private Throwable exception;
    private MWXErrorCode errorCode;
    private String url;
    private String mwx2TrackerUrl;
    private String mwx2FailUrl;
    /**
     * Zero until setMWX2AdTimeout runs. After that call it is always a positive number of
     * milliseconds.
     */
    private long mwx2AdTimeout;
    private String adType;
    private boolean preCacheRequired;
    private boolean vastVideoPlayer;
    private boolean fanAd;
    private boolean omEnabled;
    private String omVendorValues;
    private String creativeId;
    private boolean rewardedVideo;
    private String rewardedCurrencyType;
    private String rewardedCurrencyAmount;
    private String mwxNativeBrowserClick;

    public DefaultAdResponse() {

    }

    /**
     * Gets the response body.
     *
     * @return the response body.
     */
    @Override
    public String getResponse() {
        return response;
    }

    /**
     * Sets the response body.
     *
     * @param response response body.
     */
    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Returns the click tracking url.
     *
     * @return click tracking url.
     */
    @Override
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    /**
     * Set the click tracking url.
     *
     * @param clickTrackingUrl - click tracking url.
     */
    @Override
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    /**
     * Returns the impression tracking URL.
     *
     * @return impression tracking url.
     */
    @Override
    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    /**
     * Sets the impression tracking url.
     *
     * @param impressionTrackingUrl - impression tracking url.
     */
    @Override
    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    /**
     * Sets the exception.
     *
     * @param exception exception that was thrown somewhere along the way.
     */
    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Gets the exception.
     *
     * @return the exception that was thrown somewhere along the way.
     */
    @Override
    public Throwable getException() {
        return exception;
    }

    /**
     * Gets the MWXErrorCode.
     *
     * @return MWXErrorCode
     */
    @Override
    public MWXErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the MWXErrorCode.
     *
     * @param errorCode MWXErrorCode
     */
    @Override
    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Gets the URL.
     *
     * @return URL
     */
    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Sets the URL.
     *
     * @param url URL string.
     */
    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the tracker url from the response.
     *
     * @return the tracker url from the response.
     */
    @Override
    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    /**
     * Sets the tracker url.
     *
     * @param mwx2TrackerUrl the url of the tracker as a string.
     */
    @Override
    public void setMWX2TrackerUrl(String mwx2TrackerUrl) {
        this.mwx2TrackerUrl = mwx2TrackerUrl;
    }

    /**
     * Gets the fail url.
     *
     * @return the fail url from the response.
     */
    @Override
    public String getMWX2FailUrl() {
        return mwx2FailUrl;
    }

    /**
     * Sets the fail url.
     *
     * @param mwx2FailUrl the url of the fail tracker as a string.
     */
    @Override
    public void setMWX2FailUrl(String mwx2FailUrl) {
        this.mwx2FailUrl = mwx2FailUrl;
    }

    /**
     * Gets the ad timeout as provided by the ad servers.
     *
     * @return the ad timeout.
     */
    @Override
    public long getMWX2AdTimeout() {
        return mwx2AdTimeout;
    }

    /**
     * <p>
     * Values below 1000 are taken as seconds and converted to milliseconds.
     * Non-positive or unparsable values fall back to the default timeout.
     * </p>
     *
     * @param adTimeout the ad timeout.
     */
    @Override
    public void setMWX2AdTimeout(String adTimeout) {
        try {
            // The parsed value is written to the field first and then adjusted. Every branch
            // therefore leaves a value in the range the getter promises.
            mwx2AdTimeout = Long.parseLong(adTimeout);
            // Examples: "30" gives 30000 ms and "999" gives 999000 ms. "1000" and above are kept
            // as milliseconds, so "1500" gives 1500 ms. "0" or "-5" give the default. A null or
            // non-numeric header makes parseLong throw NumberFormatException, which also gives the
            // default.
            if (mwx2AdTimeout > 0L && mwx2AdTimeout < 1000L) {
                mwx2AdTimeout *= 1000L;
            } else if (mwx2AdTimeout <= 0L) {
                mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
            }
        } catch (NumberFormatException e) {
            mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
        }
    }

    /**
     * Gets the ad type.
     *
     * @return the ad type.
     */
    @Override
    public String getAdType() {
        return adType;
    }

    /**
     * Sets the ad type.
     *
     * @param adType the ad type.
     */
    @Override
    public void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * Checks if precaching is required for the ad.
     *
     * @return true if precaching is required, otherwise false.
     */
    @Override
    public boolean getPrecacheRequired() {
        return preCacheRequired;
    }

    /**
     * Sets the flag which determines if precaching is required for the ad.
     *
     * @param preCacheRequired flag.
     */
    @Override
    public void setPrecacheRequired(boolean preCacheRequired) {
        this.preCacheRequired = preCacheRequired;
    }

    /**
     * Checks if the VAST Video Player is required or not.
     *
     * @return if the VAST Video Player is required or not.
     */
    @Override
    public boolean getVASTVideoPlayer() {
        return vastVideoPlayer;
    }

    /**
     * Whether VAST Video Player is required or not.
     *
     * @param vastVideoPlayer flag.
     */
    @Override
    public void setVASTVideoPlayer(boolean vastVideoPlayer) {
        this.vastVideoPlayer = vastVideoPlayer;
    }

    /**
     * Checks if we're dealing with a FAN ad or not.
     *
     * @return if we're dealing with a FAN ad or not.
     */
    @Override
    public boolean isFANAd() {
        return fanAd;
    }

    /**
     * Sets flag to indicate if we're dealing with a FAN ad or not.
     *
     * @param fanAd flag.
     */
    @Override
    public void setFANAd(boolean fanAd) {
        this.fanAd = fanAd;
    }

    /**
     * Checks if we're dealing with a rewarded video or not.
     *
     * @return true if we are, otherwise false.
     */
    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    /**
     * Sets flag to indicate if we're dealing with a rewarded video ad or not.
     *
     * @param rewardedVideo flag.
     */
    public void setRewardedVideo(boolean rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }

    /**
     * Checks if we have omViewability enabled or not.
     *
     * @return true if we are, otherwise false.
     */
    @Override
    public boolean isOMEnabled() {
        return omEnabled;
    }

    /**
     * Sets flag to indicate if we have om-viewability enabled or not.
     *
     * @param omEnabled flag.
     */
    @Override
    public void setOMEnabled(boolean omEnabled) {
        this.omEnabled = omEnabled;
    }

    /**
     * Sets string containing data that would be used to set Vendor values.
     *
     * @param omVendorValues string containing data that would be used to set Vendor values.
     */
    @Override
    public void setOMVendorValues(String omVendorValues) {
        this.omVendorValues = omVendorValues;
    }

    /**
     * Gets string containing data that would be used to set Vendor values.
     *
     * @return omVendorValues string containing data that would be used to set Vendor values.
     */
    @Override
    public String getOMVendorValues() {
        return omVendorValues;
    }

    /**
     * Sets the creative Id.
     *
     * @param creativeId ID
     */
    @Override
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }


    /**
     * Returns the creative Id.
     *
     * @return creativeId ID
     */
    @Override
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Sets the reward type and amount a user can earn.
     *
     * @param rewardedCurrenciesData JSON with a "rewards" array; the "name" and "amount"
     *                               of its first entry are used.
     */
    @Override
    public void setRewardedCurrencyData(final String rewardedCurrenciesData) {
        // A null or empty string leaves the type and amount as they were. Bad JSON, a missing
        // "rewards" key, an empty array or a missing key is caught and only logged. If "name" is
        // read but "amount" fails, the type is set and the amount is not.
        if (rewardedCurrenciesData != null && !rewardedCurrenciesData.isEmpty()) {
            try {
                final JSONObject json = new JSONObject(rewardedCurrenciesData);
                final JSONArray rewards = json.getJSONArray("rewards");
                // Only the first reward entry is used. Any further entries are ignored.
                final JSONObject reward = rewards.getJSONObject(0);
                rewardedCurrencyType = reward.getString("name");
                rewardedCurrencyAmount = reward.getString("amount");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the rewarded currency type.
     *
     * @return the rewarded currency type.
     */
    @Override
    public String getRewardedCurrencyType() {
        return rewardedCurrencyType;
    }

    /**
     * Gets the rewarded currency amount.
     *
     * @return the rewarded currency amount.
     */
    @Override
    public String getRewardedCurrencyAmount() {
        return rewardedCurrencyAmount;
    }

    /**
     * Sets the value found in the "MWX-Native-Browser-Click" header.
     *
     * @param mwxNativeBrowserClick the value of the "MWX-Native-Browser-Click" header.
     */
    @Override
    public void setMWXNativeBrowserClick(final String mwxNativeBrowserClick) {
        // A missing or empty header is stored as "0". After this setter runs, the getter never
        // returns null or an empty string.
        if (mwxNativeBrowserClick == null || mwxNativeBrowserClick.isEmpty()) {
            this.mwxNativeBrowserClick = "0";
        } else {
            this.mwxNativeBrowserClick = mwxNativeBrowserClick;
        }
    }

    /**
     * Gets the value found in the "MWX-Native-Browser-Click" header.
     *
     * @return the value of the "MWX-Native-Browser-Click" header.
     */
    @Override
    public String getMWXNativeBrowserClick() {
        return mwxNativeBrowserClick;
    }
}
