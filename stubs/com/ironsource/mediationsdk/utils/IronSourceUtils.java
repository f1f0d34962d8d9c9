// Stand-in for the IronSource SDK (com.ironsource.mediationsdk), for builds and tests here: not the real SDK.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "7.2.1";
    }
}
