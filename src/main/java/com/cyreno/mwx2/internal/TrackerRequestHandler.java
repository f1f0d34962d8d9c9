/*
 * Sends a GET to a tracker URL on a pooled background thread and reports the outcome to a
 * TrackerResponseHandler on that same thread, never on the main thread. track returns at once. The
 * connection comes from HttpUtil and is read to the end, and the body is decoded as UTF-8 for
 * processTrackerResponse. A failure of any kind, including a status outside 2xx, goes to
 * processTrackerError instead.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fires a tracker URL with a GET off the main thread.
 */
public final class TrackerRequestHandler {

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so trackers fired
     * together do not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private TrackerRequestHandler() {
    }

    public static void track(final String url, final String userAgent, final TrackerResponseHandler handler) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = HttpUtil.getHttpUrlConnection(url, userAgent);
                    int code = connection.getResponseCode();
                    // A status such as 404 or 500 is turned into an IOException here, so it
                    // reaches processTrackerError the same way a network failure does.
                    if (code < 200 || code > 299) {
                        throw new IOException("tracker response code " + code);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                    in.close();
                    handler.processTrackerResponse(body.toString("utf-8"));
                } catch (Throwable t) {
                    handler.processTrackerError(t);
                } finally {
                    // This runs on success and on failure. connection is null only when HttpUtil
                    // threw before returning one.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
