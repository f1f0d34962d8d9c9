/*
 * Callbacks for one tracker request, called on TrackerRequestHandler's worker thread.
 */
package com.cyreno.mwx2.internal;

public interface TrackerResponseHandler {
    void processTrackerResponse(String response);

    void processTrackerError(Throwable e);
}
