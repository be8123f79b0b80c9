package com.quabevik.libmarsview.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;

import com.quabevik.libmarsview.client.ChromeClient;
import com.quabevik.libmarsview.client.WebClient;
import com.quabevik.libmarsview.callback.BridgeHandler;
import com.quabevik.libmarsview.callback.JsIntercept;
import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.utils.MimeTypes;
import com.quabevik.libmarsview.utils.io.stream.EmptyStream;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * webview集成类
 */
public class MarsWebView extends NestedWebView {

    private JsIntercept jsIntercept;
    private WebClient webClient;
    private ChromeClient chromeClient;
    private UrlCallback urlCallback;

    public MarsWebView(Context context) {
        super(context);
        init();
    }

    public MarsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化配置
     */
    private void init() {
        // Runs once from each constructor, after NestedWebView has set up nested scrolling;
        // settings are applied before the clients are attached.
        configWebSettings();

        if (webClient == null) {
            webClient = new WebClient();
        }
        setWebViewClient(webClient);

        if (chromeClient == null) {
            // The chrome client is handed the same intercept that getJsIntercept() returns.
            jsIntercept = new BraceJsIntercept();
            chromeClient = new ChromeClient();
            chromeClient.setJsIntercept(jsIntercept);
        }
        setWebChromeClient(chromeClient);

        setDownloadListener(getDownloadListener());
    }

    /**
     * 配置一些webview 的settings
     */
    private void configWebSettings() {

        WebSettings webSettings = getSettings();
        setScrollBarStyle(SCROLLBARS_INSIDE_INSET);
        //设置adapt!!!!
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // No separator is added: a user agent ending in "Safari/537.36" becomes
        // "Safari/537.36mars".
        webSettings.setUserAgentString(getSettings().getUserAgentString() + "mars");
        webSettings.setSupportZoom(true);
        //设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        //扩大比例的缩放
        webSettings.setLoadWithOverviewMode(true);
        //定位
        webSettings.setGeolocationEnabled(true);
        // 设置是否支持 JavaScript 脚本
        webSettings.setJavaScriptEnabled(true);
        // 是否允许加载本地文件
        webSettings.setAllowFileAccess(true);
        //16以上sdk 设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs can still be loaded, but their scripts cannot read other files or other
            // origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        //允许缓存数据库存储
        webSettings.setDomStorageEnabled(true);
        //APPcache
        webSettings.setAppCacheEnabled(true);
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        // Mode 0 is MODE_PRIVATE; getDir creates the folder with an "app_" prefix, here
        // "app_cache" and below "app_database".
        String appCachePath = getContext().getDir("cache", 0).getPath();
        webSettings.setAppCachePath(appCachePath);
        //数据库
        webSettings.setDatabaseEnabled(true);
        String databasePath = getContext().getDir("database", 0).getPath();
        webSettings.setDatabasePath(databasePath);
        //LOAD_NO_CACHE The WebView does not use the cache; it always loads the resource from the network
        //LOAD_CACHE_ELSE_NETWORK The WebView loads resources from the cache if they are present and not expired
        //LOAD_DEFAULT Default cache usage mode.
        //LOAD_CACHE_ONLY  The WebView does not use the network. With this setting, the WebView loads resources only from the cache. 断网时缓存使用
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //Sets whether the WebView loads pages in overview mode, that is, zooms out the content to fit on screen by width.
        // This setting is taken into account when the content width is greater than the width of the WebView control,
        // for example, when setUseWideViewPort is enabled.
        //缩放相关
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //The page's viewport. To obtain this, set the useWideViewPort argument to true.
            webSettings.setUseWideViewPort(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 以兼容模式加载混合内容
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pinch zoom stays on through the built-in controls; only the on-screen buttons are
            // hidden.
            webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        }
        try {
            webSettings.setDomStorageEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInterceptCallback(BridgeHandler handler) {
        if (webClient != null) {
            // A null handler leaves the previous one in place.
            if (handler != null)
                webClient.setBridgeHandler(handler);
        }
    }

    /**
     * 替换为拦截所有请求的客户端
     */
    @Override
    public void destroy() {
        // The client is swapped first: afterwards every resource request gets an empty body and
        // every navigation is swallowed, so the page can load nothing more. Then the engine
        // releases its resources.
        setWebViewClient(new ResourceInterceptClient());
        super.destroy();
    }

    /**
     * 禁用JavaScript
     */
    public void disableJavaScript() {
        getSettings().setJavaScriptEnabled(false);
    }

    /**
     * 下载监听
     *
     * @return 监听
     */
    protected DownloadListener getDownloadListener() {
        // FLAG_ACTIVITY_NEW_TASK is needed because getContext() need not be an Activity; with no
        // matching app the error is only logged and the download is dropped.
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public JsIntercept getJsIntercept() {
        return jsIntercept;
    }

    public WebClient getWebClient() {
        return webClient;
    }

    /**
     * 恢复时启用JavaScript
     */
    @Override
    public void onResume() {
        // Pairs with disableJavaScript(): scripts are turned back on whenever the host resumes the
        // view, and the engine resumes too.
        super.onResume();
        getSettings().setJavaScriptEnabled(true);
    }

    public void setDebugModel(boolean b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(b);
        }
    }

    public void setFileChooser(FileChooser fileChooser) {
        if (chromeClient != null)
            chromeClient.setFileChooser(fileChooser);
    }

    public void setJsIntercept(JsIntercept jsIntercept) {
        this.jsIntercept = jsIntercept;
        if (chromeClient != null)
            chromeClient.setJsIntercept(this.jsIntercept);
    }

    public void setUrlCallback(UrlCallback urlCallback) {
        this.urlCallback = urlCallback;
        if (chromeClient != null) {
            chromeClient.setUrlCallback(this.urlCallback);
            setWebChromeClient(chromeClient);
        }
    }

    /**
     * "{a:1}" and even the lone "{" count as commands, "" does not; a null text throws.
     */
    private class BraceJsIntercept extends JsIntercept {
        @Override
        public boolean isJsCommand(String jsText) {
            //以花括号包裹的文本视为JS指令
            return jsText.startsWith("{") && jsText.endsWith("}");
        }
    }

    /**
     * Used after destroy(). Both overloads reply with an empty UTF-8 stream typed by the URL
     * extension, e.g. "png" for ".../a.png" and "" when there is none.
     */
    private static class ResourceInterceptClient extends WebClient {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String mime = MimeTypes.getMimeType(MimeTypeMap.getFileExtensionFromUrl(url));
            return new WebResourceResponse(mime, "UTF-8", new EmptyStream());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            String mime = MimeTypes.getMimeType(MimeTypeMap.getFileExtensionFromUrl(url));
            return new WebResourceResponse(mime, "UTF-8", new EmptyStream());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True keeps the view from loading the URL, so every link or redirect is dropped.
            return true;
        }
    }
}
