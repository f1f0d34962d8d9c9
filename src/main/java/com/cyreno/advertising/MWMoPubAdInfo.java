/*
 * A plain holder filled by MWAdTrackMoPub; toString renders it as JSON text.
 */
package com.cyreno.advertising;

import org.json.JSONObject;

/**
 * What an ad server response said of one ad unit: its creative, its ad type and the price that it
 * charges.
 */
public class MWMoPubAdInfo
{
    public String creativeId;
    public String adType;
    public String chargePrice;

    @Override
    public String toString()
    {
        // org.json's put with a null value removes the key, so unset fields are left out of the
        // output.
        JSONObject json = new JSONObject();
        try
        {
            json.put("creativeId", creativeId);
            json.put("adType", adType);
            json.put("chargePrice", chargePrice);
        }
        catch(Throwable e) {}
        return json.toString();
    }
}
