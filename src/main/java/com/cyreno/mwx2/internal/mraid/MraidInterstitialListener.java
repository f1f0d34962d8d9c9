/*
 * Receives the life of one MraidInterstitialViewController: load or failure, onShow and onShown
 * around showing, clicks made through open, and onDismiss and onDismissed around dismissal. The
 * first of each pair comes before the Dialog changes and the second after.
 */
package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

public interface MraidInterstitialListener {
    void onLoaded(MraidInterstitialViewController controller);

    void onFailed(MraidInterstitialViewController controller);

    void onShow(MraidInterstitialViewController controller);

    void onShown(MraidInterstitialViewController controller);

    void onClick(MraidInterstitialViewController controller);

    void onDismiss(MraidInterstitialViewController controller);

    void onDismissed(MraidInterstitialViewController controller);

    /**
     * A bridge command other than open and close, with its parameters.
     */
    void onBridge(MraidInterstitialViewController controller, String command, Map<String, String> params);
}
