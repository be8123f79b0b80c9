package com.quabevik.libmarsview.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarsWebViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MarsWebView view = new MarsWebView(activity);
    // the X5 stand-in holds the platform WebView as its child
    private final WebView engine = (WebView) view.getChildAt(0);

    @Test
    public void afterDestroyRequestsGetEmptyTypedBodiesAndNavigationIsDropped() throws Exception {
        view.destroy();
        WebViewClient client = shadowOf(engine).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(engine, "https://h5.portal.example/white/index"));
        WebResourceResponse png = client.shouldInterceptRequest(engine, "https://h5.portal.example/a.png");
        assertEquals("image/png", png.getMimeType());
        assertEquals("UTF-8", png.getEncoding());
        assertEquals(-1, png.getData().read());
    }

    @Test
    public void aDownloadIsHandedToAnAppThatViewsTheUrl() {
        String url = "https://h5.portal.example/files/bill.pdf";
        shadowOf(engine).getDownloadListener().onDownloadStart(url, "ua", null, "application/pdf", 10L);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
