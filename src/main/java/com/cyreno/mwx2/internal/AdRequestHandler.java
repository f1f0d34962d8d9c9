/*
 * Runs one ad request on a shared pool of worker threads and hands the result back on the main
 * thread. Subclasses supply the HTTP calls; execute posts the first RequestData to the URL from
 * the builder. The response then goes to processError when it carries an error code, and to
 * processResponse otherwise.
 */
package com.cyreno.mwx2.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests an ad off the main thread and hands the result to the response handler on the main
 * thread.
 */
public abstract class AdRequestHandler {

    /**
     * A cached pool shared by every handler; threads are created as needed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AdRequestUrlBuilder adRequestUrlBuilder;
    private final AdResponseHandler adResponseHandler;

    public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        this.adRequestUrlBuilder = adRequestUrlBuilder;
        this.adResponseHandler = adResponseHandler;
    }

    public AdResponseHandler getResponseHandler() {
        return adResponseHandler;
    }

    public abstract AdResponse httpGet(RequestData requestData, String url);

    public abstract AdResponse httpPost(RequestData requestData, String url);

    public void execute(final RequestData... requestData) {
        // Created on the calling thread but bound to the main looper, so the results always come
        // back on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first RequestData is used, and only httpPost is called here.
                final AdResponse adResponse = httpPost(requestData[0], adRequestUrlBuilder.getAdRequestUrl());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null error code alone selects the error path.
                        if (adResponse.getErrorCode() != null) {
                            adResponseHandler.processError(adResponse);
                        } else {
                            adResponseHandler.processResponse(adResponse);
                        }
                    }
                });
            }
        });
    }
}
