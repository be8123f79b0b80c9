// Stand-in for Tencent X5's com.tencent.smtt.sdk.ValueCallback: the platform's ValueCallback, under X5's name.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
