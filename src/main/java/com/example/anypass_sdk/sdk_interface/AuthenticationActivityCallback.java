/*
 * Receives the string that page JavaScript passes to WebAppInterface.postMessage.
 */
package com.example.anypass_sdk.sdk_interface;

public interface AuthenticationActivityCallback {
    void onPostMessage(String message);
}
