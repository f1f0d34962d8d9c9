/*
 * Opens an HttpURLConnection with the given User-Agent and 10-second connect and read timeouts,
 * and sends nothing. The caller makes the request and disconnects.
 */
package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {

    private static final int TIMEOUT_MS = 10000;

    private HttpUtil() {
    }

    public static HttpURLConnection getHttpUrlConnection(String url, String userAgent) throws IOException {
        // Casting throws ClassCastException for a URL whose scheme is not HTTP or HTTPS.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
