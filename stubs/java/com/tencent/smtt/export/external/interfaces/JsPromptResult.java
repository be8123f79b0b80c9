// Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.JsPromptResult: the answer to a page's
// prompt(), with the text it returns.
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
    void confirm(String result);
}
