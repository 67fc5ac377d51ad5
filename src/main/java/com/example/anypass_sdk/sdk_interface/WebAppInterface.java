package com.example.anypass_sdk.sdk_interface;

import android.webkit.JavascriptInterface;

/**
 * Added to the web view as "anypassSDK": the page's postMessage(message) reaches the callback.
 */
public class WebAppInterface {
    private final AuthenticationActivityCallback callback;

    public WebAppInterface(AuthenticationActivityCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        callback.onPostMessage(message);
    }
}
