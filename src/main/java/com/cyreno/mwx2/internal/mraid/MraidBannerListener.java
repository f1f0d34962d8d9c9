/*
 * Receives the life of one MraidBannerViewController: load or failure, clicks made through open,
 * and expand and collapse of the full-screen view. Each call passes the controller, so one
 * listener can serve several.
 */
package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

public interface MraidBannerListener {
    void onLoaded(MraidBannerViewController controller);

    void onFailed(MraidBannerViewController controller);

    void onClicked(MraidBannerViewController controller);

    void onExpanded(MraidBannerViewController controller);

    void onCollapsed(MraidBannerViewController controller);

    /**
     * A bridge command other than open, close and expand, with its parameters.
     */
    void onBridge(MraidBannerViewController controller, String command, Map<String, String> params);
}
