/*
 * Checks the in-app web screen under Robolectric. It covers the URL and credentials it loads with,
 * where its title comes from, and the dialogs it shows when the URL or the network is missing. It
 * also covers the JavaScript bridge registered as YmJSBridge and the callbacks the bridge makes
 * into the page, and sharing, link routing, downloads, file choosing and alerts. The helpers web,
 * bridge and title read the WebView, its bridge object and the bar title of any page, and open
 * builds the screen from the two extras the app passes. Engine callbacks such as titles, page
 * finished and URL overrides are invoked by hand through the shadow's stored clients, and screens
 * started for a result are completed with receiveResult.
 */
package finance.yimi.com.finance.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import finance.yimi.com.finance.AppTest;
import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.account.LoginActivity;
import finance.yimi.com.finance.account.RegistActivity;
import finance.yimi.com.finance.activity.salary.SalaryListActivity;
import finance.yimi.com.finance.activity.service.account.ModifyTeleActivity;
import finance.yimi.com.finance.module.User;
import finance.yimi.com.finance.utils.CustomizationJs;

public class WebViewActivityTest extends AppTest {

    private static WebView web(Activity page) {
        return page.findViewById(R.id.webview);
    }

    private static CustomizationJs bridge(Activity page) {
        // Returns the object the screen registered with the WebView under YmJSBridge; calling its
        // methods directly acts as the page's script calling them.
        return (CustomizationJs) shadowOf(web(page)).getJavascriptInterface("YmJSBridge");
    }

    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.barTitle)).getText().toString();
    }

    private static WebViewActivity open(String url, String title) {
        Bundle extras = new Bundle();
        extras.putString(WebViewActivity.EXTRA_URL_KEY, url);
        extras.putString(WebViewActivity.EXTRA_TITLE_KEY, title);
        // setup runs the whole create-start-resume cycle, so the screen has already asked the
        // WebView to load by the time this returns.
        return Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtras(extras)).setup().get();
    }

    /** 用户协议 as the register screen opens it, logged out. */
    private static WebViewActivity protocolPage() {
        // The register screen's protocol link starts the web screen, and that same intent builds
        // it, so the extras are exactly what the app sends; nobody is logged in.
        Robolectric.buildActivity(RegistActivity.class).setup().get().findViewById(R.id.regist_protocol).performClick();
        return Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
    }

    /** The texts of the dialog showing over the screen (a window without the screen's token fails on a device). */
    private static List<String> dialogTexts(Activity screen) {
        Dialog dialog = latestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The dialog shares the activity window's token, which shows it is attached to this
        // screen's window.
        assertEquals(screen.getWindow().getAttributes().token, dialog.getWindow().getAttributes().token);
        return texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void aHelpPageLoadsFromTheServerWithTheUsersCredentials() throws Exception {
        User user = login(MOBILE, PASSWORD);
        SalaryListActivity list = Robolectric.buildActivity(SalaryListActivity.class).setup().get();
        awaitReplies();
        list.findViewById(R.id.rightText1).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        ShadowWebView engine = shadowOf(web(page));
        String url = engine.getLastLoadedUrl();
        // A t parameter of digits is appended to the requested URL, so only the part before it is
        // matched literally.
        assertTrue(url, url.matches(Pattern.quote(server.baseUrl() + "common/get_instruction.json?category=7&t=") + "\\d+"));
        // The header value is "BasicFina " plus the Base64 of account:token in UTF-8; for account
        // a and token b, "a:b" encodes to YTpi.
        String auth = "BasicFina " + Base64.getEncoder().encodeToString((user.getAccount() + ":" + user.getUserToken()).getBytes(UTF_8));
        assertEquals(auth, engine.getLastAdditionalHttpHeaders().get("Authorization"));
        // The same credential is also set as a cookie on the loaded URL.
        assertEquals("Authorization=" + auth, CookieManager.getInstance().getCookie(url));
        assertTrue(web(page).getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(page));
        // the engine's request for the page, then its callbacks
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        engine.getLastAdditionalHttpHeaders().forEach(get::setRequestProperty);
        String html = new String(get.getInputStream().readAllBytes(), UTF_8);
        // The (?s) flag lets the pattern cross line breaks, so the whole document reduces to the
        // text between the title tags.
        engine.getWebChromeClient().onReceivedTitle(web(page), html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        engine.getWebViewClient().onPageFinished(web(page), url);
        assertEquals("工资单说明", title(page));
        // After onPageFinished, network images are not blocked.
        assertFalse(web(page).getSettings().getBlockNetworkImage());
    }

    @Test
    public void credentialsGoOnlyToTheApiHostAndTheTitleComesFromTheExtraElseThePage() {
        login(MOBILE, PASSWORD);
        // A relative URL is resolved against the server base and gets the t parameter; being on
        // the API host, it is sent with the Authorization header.
        WebViewActivity relative = open("pages/jsp/xstLicense.html", null);
        String url = shadowOf(web(relative)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "pages/jsp/xstLicense.html?t="));
        assertTrue(shadowOf(web(relative)).getLastAdditionalHttpHeaders().containsKey("Authorization"));
        // With no title extra, the title the page reports becomes the bar title.
        shadowOf(web(relative)).getWebChromeClient().onReceivedTitle(web(relative), "用户协议");
        assertEquals("用户协议", title(relative));
        // An absolute URL on another host gets no Authorization header and no cookie, and the
        // title extra wins over the page's own title.
        WebViewActivity other = open("https://api.payroll.example:443/pages/jsp/zxLicense.html", "服务条款");
        assertFalse(shadowOf(web(other)).getLastAdditionalHttpHeaders().containsKey("Authorization"));
        assertFalse(CookieManager.getInstance().hasCookies());
        shadowOf(web(other)).getWebChromeClient().onReceivedTitle(web(other), "Terms");
        assertEquals("服务条款", title(other));
    }

    @Test
    public void withoutNetworkOrUrlTheScreenSaysSoInADialog() {
        // Built with no extras at all, the screen reports the missing parameter in a dialog over
        // itself.
        WebViewActivity noUrl = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(dialogTexts(noUrl).contains("没有传入必须参数，请重试！"));
        // With no active network the screen requests no load at all and shows the net_invalidate
        // text instead.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        WebViewActivity offline = open("pages/jsp/xstLicense.html", "用户协议");
        assertNull(shadowOf(web(offline)).getLastLoadedUrl());
        assertTrue(dialogTexts(offline).contains(app().getString(R.string.net_invalidate)));
    }

    @Test
    public void thePageAsksForLoginAndPhoneBindingAndIsCalledBackWhenTheyAreDone() {
        WebViewActivity page = protocolPage();
        // The bridge's login call starts the login screen for a result; that screen is then driven
        // to a successful login with the test credentials.
        bridge(page).login("7");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(MOBILE);
        ((TextView) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        awaitReplies();
        assertTrue(login.isFinishing());
        // Forwarding the login screen's result makes the page call back with the request id and
        // the action name.
        shadowOf(page).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // void keeps the javascript: URL from replacing the page, and the window.ymCallback test
        // skips the call when the page defines no such function.
        assertEquals("javascript:void(window.ymCallback && ymCallback(\"7\",\"login\"))", shadowOf(web(page)).getLastLoadedUrl());
        // bindMobile starts the phone-change screen for a result once its request has been
        // answered.
        bridge(page).bindMobile("8");
        awaitReplies();
        started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ModifyTeleActivity.class.getName(), started.intent.getComponent().getClassName());
        // what ModifyTeleActivity answers once the new phone is saved
        shadowOf(page).receiveResult(started.intent, BasicActivity.RESULT_SUCCESS, new Intent());
        assertEquals("javascript:void(window.ymCallback && ymCallback(\"8\",\"bindMobile\"))", shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void theShareIconHandsThePageToTheSystemShareSheet() {
        WebViewActivity page = protocolPage();
        // Registering sharing with imgType 1 makes the bar's share icon open the system chooser.
        bridge(page).onymshare("9", "{\"imgType\":1}");
        page.findViewById(R.id.rightButton1_container).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("用户协议", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with a space and the page URL, with its t parameter; the subject is
        // the screen's title.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).matches(
                ".+ " + Pattern.quote(server.baseUrl() + "pages/jsp/xstLicense.html?t=") + "\\d+"));
    }

    @Test
    public void aPageOpenedWithoutATitleSharesItsShareUrl() {
        // Opened without a title extra, the page shares the share/ form of its path with an empty
        // txt_msg parameter ahead of t.
        WebViewActivity page = open("pages/jsp/xstLicense.html", null);
        bridge(page).onymshare("5", "{\"imgType\":1}");
        page.findViewById(R.id.rightButton1_container).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).matches(
                ".+ " + Pattern.quote(server.baseUrl() + "share/pages/jsp/xstLicense.html?txt_msg=&t=") + "\\d+"));
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowserAwayFromTheBridge() {
        WebViewActivity page = protocolPage();
        WebView view = web(page);
        // A link on the API host stays in the WebView (false); one on another host returns true
        // and is handed to ACTION_VIEW.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl() + "pages/jsp/zxLicense.html"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://ads.other.example/win.html"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " https://ads.other.example/win.html", browser.getAction() + " " + browser.getDataString());
        // A page opened on another host keeps links on that same host inside the WebView as well.
        WebViewActivity lender = open("http://m.lender.example/pages/finance/checkLoan.html", "有薪贷");
        assertFalse(shadowOf(web(lender)).getWebViewClient().shouldOverrideUrlLoading(web(lender), "http://m.lender.example/pages/finance/apply.html"));
    }

    @Test
    public void thePageCanTakeOverTheShareIconAndTheBackButtonOrCloseTheScreen() {
        WebViewActivity page = protocolPage();
        // When customized with a function name, the share icon runs that page function and starts
        // no share sheet.
        bridge(page).onymshare("1", "{\"customized\":true,\"imgType\":1,\"customizedName\":\"pageShare\"}");
        page.findViewById(R.id.rightButton1_container).performClick();
        assertEquals("javascript:pageShare()", shadowOf(web(page)).getLastLoadedUrl());
        assertNull(nextStarted());
        // A customized back with a name calls the page's function and keeps the screen open;
        // customized without a name, back closes the screen.
        bridge(page).onback("2", "{\"customized\":true,\"customizedName\":\"pageBack\"}");
        page.findViewById(R.id.leftButton1_container).performClick();
        assertEquals("javascript:pageBack()", shadowOf(web(page)).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        bridge(page).onback("3", "{\"customized\":true}");
        page.findViewById(R.id.leftButton1_container).performClick();
        assertTrue(page.isFinishing());
        WebViewActivity other = protocolPage();
        // The bridge's back call closes the screen at once.
        bridge(other).back("4");
        assertTrue(other.isFinishing());
    }

    @Test
    public void downloadsCallsFileInputsAndAlertsGoWhereTheCodeSendsThem() {
        WebViewActivity page = protocolPage();
        WebView view = web(page);
        ShadowWebView engine = shadowOf(view);
        String pdf = server.baseUrl() + "files/a.pdf";
        // The download listener enqueues a DownloadManager request for the URL, titled with the
        // file name from the Content-Disposition header.
        engine.getDownloadListener().onDownloadStart(pdf, "ua", "attachment; filename=a.pdf", "application/pdf", 10);
        DownloadManager.Request download = shadowOf(page.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(pdf + " a.pdf", shadowOf(download).getUri() + " " + shadowOf(download).getTitle());
        // tel: links are taken out of the WebView and opened with ACTION_VIEW.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, "tel:4008001234"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        // A file on the API host is not overridden; the WebView handles it itself.
        assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(view, pdf));
        // The chooser callback stores its value in a one-element array so the lambda can write it.
        Uri[][] picked = {null};
        // Accepting the file input starts a chooser wrapping an image GET_CONTENT request; the
        // picked URI is returned to the page as a one-element array.
        assertTrue(engine.getWebChromeClient().onShowFileChooser(view, value -> picked[0] = value, null));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        Uri photo = Uri.parse("content://media/external/images/media/5");
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
        JsResult[] answered = {null};
        // A page alert is shown as the screen's own dialog, and its OK button answers the
        // JsResult, which reaches the result's receiver.
        assertTrue(engine.getWebChromeClient().onJsAlert(view, pdf, "已提交", new JsResult(r -> answered[0] = r)));
        assertTrue(dialogTexts(page).contains("已提交"));
        latestDialog().findViewById(R.id.dialog_id_ok).performClick();
        assertNotNull(answered[0]);
    }
}
