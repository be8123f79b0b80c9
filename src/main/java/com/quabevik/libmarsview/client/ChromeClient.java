package com.quabevik.libmarsview.client;

import android.net.Uri;

import com.quabevik.libmarsview.MarsSdk;
import com.quabevik.libmarsview.callback.JsIntercept;
import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.utils.FileChooser;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Page events of a MarsWebView: the title goes to the url callback, a prompt() the JS intercept calls a command
 * is answered with the SDK's user (MarsSdk.getUserInfo() as JSON) instead of a dialog, and file inputs go to the
 * file chooser (cancelled without one).
 */
public class ChromeClient extends WebChromeClient {

    private JsIntercept jsIntercept;
    private FileChooser fileChooser;
    private UrlCallback urlCallback;

    public void setJsIntercept(JsIntercept jsIntercept) {
        this.jsIntercept = jsIntercept;
    }

    public void setFileChooser(FileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    public void setUrlCallback(UrlCallback urlCallback) {
        this.urlCallback = urlCallback;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (urlCallback != null) {
            urlCallback.onUrl(view.getUrl(), title);
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (jsIntercept != null && message != null && jsIntercept.isJsCommand(message)) {
            result.confirm(MarsSdk.getUserInfo().toString());
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        if (fileChooser == null) {
            return false;
        }
        return fileChooser.open(filePathCallback, params.getAcceptTypes());
    }
}
