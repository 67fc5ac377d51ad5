/*
 * Callback for the outcome of an HTTP call: the body on success, or the status and an optional
 * body on error.
 */
package com.example.anypass_sdk.sdk_interface;

import androidx.annotation.Nullable;

import okhttp3.ResponseBody;

public interface ApiResponse {
    void onSuccess(ResponseBody responseBody, @Nullable String url);

    void onError(int code, @Nullable ResponseBody responseBody, @Nullable String url);
}
