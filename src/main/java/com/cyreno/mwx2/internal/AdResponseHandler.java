/*
 * The receiver of a finished ad request, called on the main thread.
 */
package com.cyreno.mwx2.internal;

/**
 * Receives the result of an ad request on the main thread.
 */
public interface AdResponseHandler {
    void processResponse(AdResponse adResponse);

    void processError(AdResponse adResponse);
}
