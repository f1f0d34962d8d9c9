// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
package com.facebook.ads;

/**
 * Only two sizes here, while the SDK's AdSize is a class with more sizes.
 */
public enum AdSize {
    BANNER_HEIGHT_50(50), BANNER_HEIGHT_90(90);

    final int height; // dp

    AdSize(int height) {
        this.height = height;
    }
}
