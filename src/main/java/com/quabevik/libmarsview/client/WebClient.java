package com.quabevik.libmarsview.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.quabevik.libmarsview.callback.BridgeHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Navigation of a MarsWebView: the bridge handler sees each URL first; http(s) pages load in the view, any
 * other scheme (tel:, mailto:, app links) goes to the app that handles it.
 */
public class WebClient extends WebViewClient {

    private BridgeHandler bridgeHandler;

    public void setBridgeHandler(BridgeHandler bridgeHandler) {
        this.bridgeHandler = bridgeHandler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (bridgeHandler != null && bridgeHandler.handle(view, url)) {
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
