package com.quabevik.libmarsview.callback;

/**
 * Told the page's URL and title each time the page reports a title.
 */
public interface UrlCallback {

    void onUrl(String url, String title);
}
