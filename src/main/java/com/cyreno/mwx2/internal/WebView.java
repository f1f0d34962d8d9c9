/*
 * Queues script commands sent before the page loads and places them in a script tag ahead of the
 * HTML passed to loadDataWithBaseUrl; after that load, injected commands run at once as
 * javascript: URLs.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.AttributeSet;

import java.util.LinkedList;
import java.util.Queue;

public class WebView extends android.webkit.WebView {
    private boolean loaded = false;
    private Queue<String> cmds = new LinkedList<>();

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void inject(String cmd) {
        if (loaded) {
            loadUrl("javascript:" + cmd);
        } else {
            cmds.add(cmd);
        }
    }

    /**
     * Only this method drains the queue and sets loaded; calling the framework's
     * loadDataWithBaseURL directly skips both.
     */
    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        StringBuilder sb = new StringBuilder();
        for (String cmd : cmds) {
            sb.append(cmd);
            sb.append("\n");
        }
        // The queued scripts run before the ad markup, and the style removes the default body
        // margin.
        super.loadDataWithBaseURL(baseUrl, "<style>body{margin: 0px;}</style><script>" + sb.toString() + "</script>" + data, mimeType, encoding, historyUrl);

        loaded = true;
    }
}
