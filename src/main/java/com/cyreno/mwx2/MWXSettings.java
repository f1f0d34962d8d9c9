/*
 * Holds process-wide SDK settings in static fields: a shared Context, fixed API and SDK version
 * strings that AdRequestUrlBuilder puts into each ad request URL, a location mode and precision,
 * and a prefetch flag. Getters and setters read and write these fields directly, with no locking
 * and no checks on the values.
 */
package com.cyreno.mwx2;

import android.content.Context;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class MWXSettings {

    // Banner.getBanner overwrites this on every call, so it holds whatever Context the most recent
    // banner was created with.
    public static Context context;

    public static final String API_VERSION = "6";
    public static final String SDK_VERSION = "7.0.1.3";

    private static final int DEFAULT_LOCATION_PRECISION = 6;

    private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;
    // Starts at the default of 6. setLocationPrecision stores any int it is given, including zero
    // or a negative value.
    private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;

    private static boolean PREFETCH = false;

    private MWXSettings ()
    {
    }

    public static LocationSetting getLocationSetting() {
        return LOCATION_SETTING;
    }

    public static void setLocationSetting(LocationSetting locationSetting) {
        LOCATION_SETTING = locationSetting;
    }

    public static int getLocationPrecision() {
        return LOCATION_PRECISION;
    }

    public static void setLocationPrecision(int locationPrecision) {
        LOCATION_PRECISION = locationPrecision;
    }

    public static boolean getPrefetch () {
        return PREFETCH;
    }

    public static void setPrefetch (boolean prefetch) {
        PREFETCH = prefetch;
    }
}
