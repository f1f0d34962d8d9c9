// Stand-in for the IronSource SDK (com.ironsource.mediationsdk), for builds and tests here: not the real SDK.
package com.ironsource.mediationsdk.logger;

/**
 * Has no getErrorCode here, though the SDK's IronSourceError offers one; the code is stored but
 * cannot be read.
 */
public class IronSourceError {
    private final int code;
    private final String message;

    public IronSourceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
