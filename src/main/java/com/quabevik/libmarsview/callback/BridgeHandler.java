package com.quabevik.libmarsview.callback;

import com.tencent.smtt.sdk.WebView;

/**
 * Sees every URL the page navigates to before WebClient does.
 */
public interface BridgeHandler {

    /**
     * @return true when the handler took the URL; the view then does not load it
     */
    boolean handle(WebView view, String url);
}
