// Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.WebResourceRequest: only the URL of the
// request, as the platform's android.webkit.WebResourceRequest gives it.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
