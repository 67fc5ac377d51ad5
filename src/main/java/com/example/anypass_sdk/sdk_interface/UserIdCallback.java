/*
 * Receives the string that page JavaScript passes to UserIdInterface.postMessage.
 */
package com.example.anypass_sdk.sdk_interface;

public interface UserIdCallback {
    void onUserIdPostMessage(String message);
}
