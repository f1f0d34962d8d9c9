// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
package com.facebook.ads;

/**
 * Carries no error code here, unlike the SDK's AdError, which also offers getErrorCode.
 */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
