package finance.yimi.com.finance.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The page side of WebViewActivity, added to the web view as "YmJSBridge". A page calls
 * YmJSBridge.login(id), bindMobile(id), onymshare(id, param), onback(id, param) or back(id); each
 * call is handed to the JsIndentBridge on the UI thread as register(action, id, param), param being
 * a JSON text or null. When the screen has finished an action it answers the page with
 * callback(id, action), which runs window.ymCallback(id, action) in the page, if the page defines it.
 */
public class CustomizationJs {

    public static final int REQUEST_WEB_TO_LOGIN = 5001;
    public static final int REQUEST_WEB_TO_BINDMOBILE = 5002;

    private final Activity activity;
    private final WebView webView;
    private JsIndentBridge jsIndentBridge;

    public CustomizationJs(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public JsIndentBridge getJsIndentBridge() {
        return jsIndentBridge;
    }

    public void setJsIndentBridge(JsIndentBridge jsIndentBridge) {
        this.jsIndentBridge = jsIndentBridge;
    }

    @JavascriptInterface
    public void login(String callbackId) {
        register("login", callbackId, null);
    }

    @JavascriptInterface
    public void bindMobile(String callbackId) {
        register("bindMobile", callbackId, null);
    }

    /**
     * param: {"customized": true, "imgType": 1, "customizedName": "pageShare"}
     */
    @JavascriptInterface
    public void onymshare(String callbackId, String param) {
        register("onymshare", callbackId, param);
    }

    /**
     * param: {"customized": true, "customizedName": "pageBack"}
     */
    @JavascriptInterface
    public void onback(String callbackId, String param) {
        register("onback", callbackId, param);
    }

    @JavascriptInterface
    public void back(String callbackId) {
        register("back", callbackId, null);
    }

    // Page calls arrive on the web view's JavaScript thread; the screen's work is done on the UI thread.
    private void register(final String actionName, final String callbackId, final String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jsIndentBridge.register(actionName, callbackId, param);
            }
        });
    }

    /**
     * Tells the page that the action it asked for under callbackId is done.
     */
    public void callback(String callbackId, String actionName) {
        webView.loadUrl("javascript:void(window.ymCallback && ymCallback(" + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(actionName) + "))");
    }

    public interface JsIndentBridge {
        void register(String actionName, String callbackId, String param);

        /**
         * Returns true when the page took over the action (back or share) itself.
         */
        boolean registerBack(String callbackId, String actionName);
    }
}
