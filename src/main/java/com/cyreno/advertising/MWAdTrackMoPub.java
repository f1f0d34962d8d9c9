/*
 * Records, for each ad unit id, the creative, ad type and charge price of the latest ad server
 * response. trackResponse parses these from the response and stores them; getResponse reads them
 * back. Both lock the one static map, so callers on different threads can use them.
 */
package com.cyreno.advertising;

import android.net.Uri;

import com.cyreno.mwx2.internal.AdResponse;

import java.util.HashMap;

/**
 * Keeps, per ad unit, what the last ad server response for it said.
 */
public class MWAdTrackMoPub
{
    private static final HashMap<String, MWMoPubAdInfo> responses = new HashMap<>();

    /**
     * The ad unit is the id parameter of the response's URL, the charge price the price parameter
     * of its impression tracker.
     */
    public static void trackResponse(AdResponse response)
    {
        MWMoPubAdInfo info = new MWMoPubAdInfo();
        info.creativeId = response.getCreativeId();
        info.adType = response.getAdType();

        String impression = response.getImpressionTrackingUrl();
        // With no impression tracker, chargePrice stays null.
        if(impression != null)
            info.chargePrice = Uri.parse(impression).getQueryParameter("price");

        synchronized(responses)
        {
            // A later response for the same id replaces the earlier one; a URL with no id
            // parameter is stored under the null key.
            responses.put(Uri.parse(response.getUrl()).getQueryParameter("id"), info);
        }
    }

    public static MWMoPubAdInfo getResponse(String netID)
    {
        synchronized(responses)
        {
            return responses.get(netID);
        }
    }
}
