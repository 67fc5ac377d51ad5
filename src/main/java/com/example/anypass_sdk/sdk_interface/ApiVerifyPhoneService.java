/*
 * Retrofit interface for one POST to verify-phone relative to the base URL, with caller-chosen
 * headers and a map sent as the body.
 */
package com.example.anypass_sdk.sdk_interface;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface ApiVerifyPhoneService {
    @POST("verify-phone")
    Call<ResponseBody> verifyPhoneNumber(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);
}
