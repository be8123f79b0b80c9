// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebChromeClient: the page title, prompt() and file-input hooks,
// with X5's types; com.tencent.smtt.sdk.WebView calls them from the platform WebView's chrome client.
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;

public class WebChromeClient {

    public void onReceivedTitle(WebView view, String title) {
    }

    /**
     * False lets the view show its own prompt dialog.
     */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    /**
     * False cancels the file input.
     */
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        return false;
    }

    public abstract static class FileChooserParams {
        public abstract String[] getAcceptTypes();
    }
}
