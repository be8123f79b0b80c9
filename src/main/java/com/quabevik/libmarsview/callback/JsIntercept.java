package com.quabevik.libmarsview.callback;

/**
 * Decides which texts a page passes to prompt() are commands for the app (answered by ChromeClient) rather than
 * questions for the user. Subclasses say what a command looks like; by default nothing is one.
 */
public class JsIntercept {

    public boolean isJsCommand(String jsText) {
        return false;
    }
}
