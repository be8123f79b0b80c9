/*
 * Hosts one WebView that opens a page URL passed in the launching Intent. It adds a timestamp to
 * the URL and sends a credential header and matching cookie only when the URL's host equals the
 * host of ApiUrls.BASE_URL. Page scripts reach jsBridge as YmJSBridge, and through the
 * JsIndentBridge they can ask for login or mobile binding, add a right-hand share button, or take
 * over the title-bar back button by naming a script function. Login and binding results, and
 * images picked for file inputs, come back through onActivityResult, which answers the callback
 * stored when the request was made. onCreate checks the URL extra before any other setup, because
 * loadPage, isPageHost and share read it without a null check.
 */
package finance.yimi.com.finance.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.activity.service.account.ModifyTeleActivity;
import finance.yimi.com.finance.config.ApiUrls;
import finance.yimi.com.finance.module.ShareItem;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.utils.CommonUtils;
import finance.yimi.com.finance.utils.CustomizationJs;
import finance.yimi.com.finance.utils.DeviceInfo;
import finance.yimi.com.finance.utils.DeviceUtils;
import finance.yimi.com.finance.utils.DialogUtils;
import finance.yimi.com.finance.utils.HeaderUtils;
import finance.yimi.com.finance.utils.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class WebViewActivity extends BasicActivity implements View.OnClickListener {
    private final String TAG = WebViewActivity.class.getSimpleName();
    /**
     * Request code used by all four file chooser entry points, so onActivityResult can route the
     * picked image to whichever upload callback is waiting.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;
    private WebView webView = null;
    /**
     * Last title reported by the page; shown only when no non-blank title extra was supplied.
     */
    private String pageTitle;
    /**
     * Title extra captured in loadPage; when not blank it overrides every title the page reports
     * in onReceivedTitle.
     */
    private String initialTitle;
    /**
     * Intent extra holding the page to open; values not starting with "http" are prefixed with
     * ApiUrls.BASE_URL in loadPage and share.
     */
    public static String EXTRA_URL_KEY = "type_url";
    public static String EXTRA_TITLE_KEY = "type_title";
    /**
     * Single-Uri upload callback from the openFileChooser overloads; onActivityResult answers it
     * only when DeviceUtils.isAboveLollipop() is false.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Array upload callback from onShowFileChooser; set back to null after it is answered, so each
     * request gets exactly one reply.
     */
    private ValueCallback<Uri[]> uploadCallbackArray;
    CustomizationJs jsBridge;
    /**
     * Callback id of the most recent bridge request; there is one slot, so a newer register call
     * replaces an older id before its result arrives. jsBridge.callback receives it after a
     * successful login or binding.
     */
    private String pendingJsCallback;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        if (hasRequiredExtras()) {
            initTitleBar();
            initWebView();
            loadPage();
        }
    }
    /**
     * Only the URL key is required; a missing title extra passes and later yields a null title.
     * Null extras also return false.
     */
    public boolean hasRequiredExtras() {
        Bundle extras = getIntent().getExtras();
        boolean checked;
        if (extras != null && extras.containsKey(EXTRA_URL_KEY)) {
            checked = true;
        } else {
            checked = false;
        }
        if (!checked) {
            DialogUtils.showMessage(this, "没有传入必须参数，请重试！");
        }
        return checked;
    }
    /**
     * The back button first hides the keyboard, then offers the press to the page through
     * registerBack with "onback". Only when the page has not claimed it does it go back in history
     * or finish. Example: after the page registers onback with customizedName "goBack", a tap runs
     * javascript:goBack() and the WebView does not navigate.
     */
    public void initTitleBar() {
        setLeft(new ButtonConfig(R.mipmap.returnback, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                if (!jsBridge.getJsIndentBridge().registerBack(pendingJsCallback, "onback")) {
                    if (webView != null&&webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        }
        ));
        // Set here from the extra and set again whenever the page reports a title.
        setTitle(getIntent().getExtras().getString(EXTRA_TITLE_KEY));
    }
    /**
     * Example: an extra of "help?x=1" becomes BASE_URL + "help?x=1&t=" plus the current epoch
     * milliseconds; without "?" the separator is "?t=". Every load is therefore a distinct URL.
     * Any value starting with "http", including "https", counts as absolute.
     */
    public void loadPage() {
        String reqUrl = getIntent().getExtras().getString(EXTRA_URL_KEY);
        initialTitle = getIntent().getExtras().getString(EXTRA_TITLE_KEY);
        if (!reqUrl.startsWith("http")) {
            reqUrl = ApiUrls.BASE_URL + reqUrl;
        }
        if (reqUrl.indexOf("?") != -1) {
            reqUrl += "&t=" + System.currentTimeMillis();
        } else {
            reqUrl += "?t=" + System.currentTimeMillis();
        }
        // Network type 0 means no connection: only the message is shown and the page is not
        // loaded.
        if (DeviceInfo.getNetworkType(this) == 0) {
            DialogUtils.showMessage(this, getResources().getString(R.string.net_invalidate));
        } else {
            // buildHeaders also rewrites the cookie store for this URL as a side effect.
            webView.loadUrl(reqUrl, buildHeaders(reqUrl));
        }
    }
    public void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Images stay blocked until the first onPageFinished for a non-tel URL turns this off, so
        // text is laid out first.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        jsBridge = new CustomizationJs(this, webView);
        // The page may register its own handlers for the back and share buttons.
        jsBridge.setJsIndentBridge(new CustomizationJs.JsIndentBridge() {
            // These fields live as long as the activity, so a registration stays in effect across
            // page navigations inside this WebView.
            private boolean customized = false;
            private String customizedName;
            private boolean backCustomized = false;
            private String backCustomizedName;
            @Override
            public void register(String actionName, String callbackId, String param) {
                if (actionName.equals("login")) {
                    pendingJsCallback = callbackId;
                    startActivityForResultWithExtras(LoginActivity.class, null, CustomizationJs.REQUEST_WEB_TO_LOGIN);
                } else if (actionName.equals("bindMobile")) {
                    pendingJsCallback = callbackId;
                    ModifyTeleActivity.startForResult(WebViewActivity.this, CustomizationJs.REQUEST_WEB_TO_BINDMOBILE);
                } else if (actionName.equals("onymshare")) {
                    pendingJsCallback = callbackId;
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        customized = jsonObject.optBoolean("customized", false);
                        // Only imgType 1 adds the right button; other values leave the title bar
                        // unchanged but still record the customized flag and name.
                        switch (jsonObject.optInt("imgType", 0)) {
                            case 1:
                                ButtonConfig buttonConfig = new ButtonConfig(R.mipmap.web_img_help, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!jsBridge.getJsIndentBridge().registerBack(pendingJsCallback, "onymshare")) {
                                            share(v);
                                        }
                                    }
                                });
                                setRight(buttonConfig);
                                break;
                            default:
                                break;
                        }
                        customizedName = jsonObject.optString("customizedName", "");
                        // A blank name forces customized to false, so a tap on the button falls
                        // through to share.
                        if (!CommonUtils.isNotBlank(customizedName)) {
                            customized = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (actionName.equals("onback")) {
                    pendingJsCallback = callbackId;
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        // Same rules as onymshare: the back override is active only with
                        // customized true and a non-blank function name.
                        backCustomized = jsonObject.optBoolean("customized", false);
                        backCustomizedName = jsonObject.optString("customizedName", "");
                        if (!CommonUtils.isNotBlank(backCustomizedName)) {
                            backCustomized = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (actionName.equals("back")) {
                    finish();
                }
            }
            @Override
            public boolean registerBack(String callbackId, String actionName) {
                if (actionName.equals("onymshare")) {
                    if (customized) {
                        String url = "javascript:" + customizedName + "()";
                        webView.loadUrl(url);
                    }
                    return customized;
                } else if (actionName.equals("onback")) {
                    if (backCustomized) {
                        String url = "javascript:" + backCustomizedName + "()";
                        webView.loadUrl(url);
                        return backCustomized;
                    }
                    return backCustomized;
                }
                return false;
            }
        });
        webView.addJavascriptInterface(jsBridge, "YmJSBridge");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom gets built-in controls only on large screens; the on-screen buttons stay
        // hidden.
        if (DeviceUtils.isLargeScreen()) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The same string is also sent as a User-Agent header in buildHeaders.
        webView.getSettings().setUserAgentString(HeaderUtils.getUserAgent(this));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                if (!isFinishing()) {
                    DialogUtils.buildDialog(WebViewActivity.this, 0, false, "提示", message, "确定", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.confirm();
                        }
                    }, null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            result.cancel();
                        }
                    }, null);
                }
                return true;
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                pageTitle = title;
                if (CommonUtils.isNotBlank(initialTitle)) {
                    setTitle(initialTitle);
                } else {
                    setTitle(pageTitle);
                }
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(WebViewActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadCallbackArray = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST);
                return true;
            }
            // Pre-Lollipop WebView looks up methods with these signatures by name, which is why
            // they carry no @Override; all three overloads store the callback and open the same
            // image picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                uploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                if (DeviceUtils.isDownloadManagerAvailable()) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    if (contentDisposition.indexOf("filename=") >= 0) {
                        String name = contentDisposition.substring(contentDisposition.indexOf("filename=") + "filename=".length());
                        request.setTitle(name);
                    }
                    downloadManager.enqueue(request);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("http") && !isApiHost(url) && !isPageHost(url)) {
                    // A link to another site opens in the browser, so its pages never reach YmJSBridge.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!url.startsWith("tel:")) {
                    super.onPageStarted(view, url, favicon);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!url.startsWith("tel:")) {
                    webView.getSettings().setBlockNetworkImage(false);
                    super.onPageFinished(view, url);
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!failingUrl.startsWith("tel:")) {
                    try {
                        view.stopLoading();
                        view.clearView();
                        view.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
    public static void resetCookies(Context context, String url) {
    }
    /**
     * Every call first removes all cookies, then adds at most the one given, then syncs. Passing
     * nulls therefore just empties the store. Example: loading a non-API URL wipes an earlier
     * login cookie.
     */
    private void setCookie(Context context, String url, String cookie) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        if (CommonUtils.isNotBlank(url) && CommonUtils.isNotBlank(cookie)) {
            cookieManager.setCookie(url, cookie);
        }
        CookieSyncManager.getInstance().sync();
    }
    /**
     * Example: account "a" and token "t" give "a:t", encoded without line breaks as "YTp0", so the
     * header is "BasicFina YTp0". A missing user, a blank account or token, or a non-API host
     * sends no credentials and clears all cookies.
     */
    private HashMap<String, String> buildHeaders(String url) {
        HashMap<String, String> headers = new HashMap<>();
        User user = UserManager.getInstance().getUser(this);
        if (user != null && CommonUtils.isNotBlank(user.getAccount()) && CommonUtils.isNotBlank(user.getUserToken()) && isApiHost(url)) {
            // The value is also stored as a cookie because loadUrl applies extra headers only to
            // this first request; later requests from the page carry the credential through the
            // cookie.
            String authcode = user.getAccount() + ":" + user.getUserToken();
            headers.put("Authorization", "BasicFina " + Base64.encodeToString(authcode.getBytes(), Base64.NO_WRAP));
            setCookie(this, url, "Authorization=BasicFina " + Base64.encodeToString(authcode.getBytes(), Base64.NO_WRAP));
        } else {
            setCookie(this, null, null);
        }
        headers.put("User-Agent", HeaderUtils.getUserAgent(this));
        return headers;
    }
    /**
     * Compares only hosts, case-insensitively; scheme, port and path are ignored. A null URL or an
     * unparsable host gives false.
     */
    private boolean isApiHost(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String apiHost = Uri.parse(ApiUrls.BASE_URL).getHost();
        return host != null && apiHost != null && host.equalsIgnoreCase(apiHost);
    }
    /**
     * Compares against the host of the raw URL extra. A relative extra has no host, so
     * equalsIgnoreCase(null) gives false and only isApiHost can keep a link inside.
     */
    private boolean isPageHost(String url) {
        String host = Uri.parse(url).getHost();
        String pageHost = Uri.parse(getIntent().getExtras().getString(EXTRA_URL_KEY)).getHost();
        return host != null && host.equalsIgnoreCase(pageHost);
    }
    private void showNetworkErrorDialog() {
        // OK reloads the WebView's current URL and Cancel closes the activity.
        DialogUtils.buildDialog(this, 0, false, "提示", getString(R.string.error_disable_network), "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage(webView.getUrl());
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }, null);
    }
    /**
     * A blank URL does nothing. Unlike loadPage, no timestamp is appended, but headers and cookies
     * are rebuilt for the URL.
     */
    private void reloadPage(String url) {
        if (DeviceInfo.getNetworkType(this) == 0) {
            DialogUtils.showMessage(this, getResources().getString(R.string.net_invalidate));
        } else {
            if (CommonUtils.isNotBlank(url)) {
                resetCookies(this, url);
                webView.loadUrl(url, buildHeaders(url));
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
        }
    }
    @Override
    public void finish() {
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * Example: a relative extra "job?id=3" becomes BASE_URL + "share/job?id=3&txt_msg=" + the
     * UTF-8 URL-encoded title + "&t=" + the current milliseconds. An absolute URL only gets the
     * timestamp. The result goes out as plain text through a chooser titled with the title extra.
     */
    private void share(View v){
        ShareItem item = new ShareItem();
        item.setShare_source("6");
        item.setTitle(getIntent().getExtras().getString(EXTRA_TITLE_KEY));
        item.setContent("快聘网－专业的工厂招聘平台");
        String url = getIntent().getExtras().getString(EXTRA_URL_KEY);
        if (!url.startsWith("http")) {
            url = ApiUrls.BASE_URL + "share/" + url;
            if (url.indexOf("?") != -1) {
                try {
                    url += "&txt_msg=" + URLEncoder.encode(getIntent().getExtras().getString(EXTRA_TITLE_KEY, ""), "utf8");
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                try {
                    url += "?txt_msg=" + URLEncoder.encode(getIntent().getExtras().getString(EXTRA_TITLE_KEY, ""), "utf8");
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        url = url.indexOf("?") != -1 ? url + "&t=" + System.currentTimeMillis() : url + "?t=" + System.currentTimeMillis();
        item.setUrl(url);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, item.getContent() + " " + item.getUrl());
        startActivity(Intent.createChooser(send, item.getTitle()));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            Uri result = null;
            if (DeviceUtils.isAboveLollipop()) {
                if (uploadCallbackArray != null) {
                    if (intent != null && resultCode == RESULT_OK) {
                        result = intent.getData();
                    }
                    if (result != null) {
                        uploadCallbackArray.onReceiveValue(new Uri[]{result});
                    } else {
                        uploadCallbackArray.onReceiveValue(new Uri[]{});
                    }
                    uploadCallbackArray = null;
                }
            } else {
                if (uploadCallback != null) {
                    if (intent != null && resultCode == RESULT_OK) {
                        result = intent.getData();
                    }
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            }
        } else if (requestCode == CustomizationJs.REQUEST_WEB_TO_LOGIN) {
            // Only RESULT_SUCCESS reports back to the page; any other result code leaves the
            // pending script callback unanswered.
            if (resultCode == RESULT_SUCCESS) {
                jsBridge.callback(pendingJsCallback, "login");
            }
        } else if (requestCode == CustomizationJs.REQUEST_WEB_TO_BINDMOBILE) {
            if (resultCode == RESULT_SUCCESS) {
                jsBridge.callback(pendingJsCallback, "bindMobile");
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
