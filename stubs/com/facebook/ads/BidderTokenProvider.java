// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    // A new token for this app on each call.
    public static String getBidderToken(Context context) {
        // Package name and a random UUID, not a token made by the SDK.
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
