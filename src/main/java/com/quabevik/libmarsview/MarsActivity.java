/*
 * Hosts a MarsWebView under a title bar. start() puts the url into the intent, and onCreate builds
 * the layout in code, wires a FileChooser and a title callback into the view, then loads the url.
 * Lifecycle events, back presses and activity results are passed on to the web view and the
 * chooser. Both fields are set in onCreate, before any of the other callbacks use them.
 */
package com.quabevik.libmarsview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.webview.MarsWebView;

/**
 * The SDK's web screen: the page's title over a MarsWebView showing the url it was started with.
 */
public class MarsActivity extends Activity {

    /**
     * Intent extra key read back in onCreate; when the extra is missing, nothing is loaded and the
     * view stays blank.
     */
    public static final String EXTRA_URL = "url";

    private MarsWebView webView;
    private FileChooser fileChooser;

    /**
     * Opens url in a new MarsActivity.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, MarsActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an Activity, such as the Application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView titleView = new TextView(this);
        // Converts 12dp to pixels for the current screen density, e.g. 24 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView = new MarsWebView(this);
        // Height 0 with weight 1 gives the web view all the height the title row leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        fileChooser = new FileChooser(this);
        // This same chooser instance receives onActivityResult below, so a picked file reaches the
        // page's pending file input.
        webView.setFileChooser(fileChooser);
        webView.setUrlCallback(new UrlCallback() {
            @Override
            public void onUrl(String url, String title) {
                titleView.setText(title);
            }
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.disableJavaScript();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history; the activity only closes when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code go on to the default handling.
        if (!fileChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
