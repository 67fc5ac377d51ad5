package com.example.anypass_sdk.sdk_interface;

import android.webkit.JavascriptInterface;

/**
 * Added to the web view as "useridSend": the page's postMessage(message) reaches the callback.
 */
public class UserIdInterface {
    private final UserIdCallback callback;

    public UserIdInterface(UserIdCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        callback.onUserIdPostMessage(message);
    }
}
