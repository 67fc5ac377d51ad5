/*
 * Hosts the SDK's web-based authentication flow in a WebView and hands its outcome back to the
 * calling activity as a result intent. onCreate gets the SDK singleton, builds the API headers and
 * configures the WebView. It then loads the SDK domain joined to the path of the delegate type
 * named in the intent, with an encrypted param query added. shouldOverrideUrlLoading filters every
 * navigation: dial and SMS links go to external apps, accepted hosts get the param added or start
 * phone verification, and any other URL opens in the system browser. Phone verification reads the
 * device number once the phone permission is granted, posts it through the Retrofit service, and
 * then reloads the stored tmpUrl. On success that reload carries a verification-code header; on
 * failure the error goes to the SDK first. A message from the JavaScript bridge ends the activity
 * with its code, message and raw JSON, and a second bridge stores a user id.
 */
package com.example.anypass_sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.anypass_sdk.aes256.AES256Util;
import com.example.anypass_sdk.sdk_interface.ApiResponse;
import com.example.anypass_sdk.sdk_interface.ApiVerifyPhoneService;
import com.example.anypass_sdk.sdk_interface.AuthenticationActivityCallback;
import com.example.anypass_sdk.sdk_interface.UserIdCallback;
import com.example.anypass_sdk.sdk_interface.UserIdInterface;
import com.example.anypass_sdk.sdk_interface.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the bridge callback for post messages and user ids and as the ApiResponse sink for the
 * verify-phone call, so all three flows come back to this instance.
 */
public class AuthenticationActivity extends AppCompatActivity implements AuthenticationActivityCallback, UserIdCallback, ApiResponse {

    /**
     * Extra headers sent on every loadWebViewWithParams call; the map starts empty and gains a
     * verification-code entry after a successful verify response, which then stays for later
     * loads.
     */
    private HashMap<String, String> webViewHeader;
    /**
     * Headers for the verify-phone API request, filled once in init.
     */
    private HashMap<String, String> apiHeader;
    private WebView webView;
    private AnyPassSDK instance;
    /**
     * URL whose navigation was stopped for phone verification; the response handlers reload it
     * whatever the result. It is null until actionVerifyPhoneNumber runs.
     */
    private String tmpUrl;
    /**
     * The flow chosen from the intent's ACTION_AUTH extra; when the extra maps to no type it is
     * null and no page is loaded.
     */
    private SDKDelegatesType sdkDelegatesType;
    /**
     * Device line number, set only after the phone permission is granted; the verify branches in
     * shouldOverrideUrlLoading are skipped while it is null or empty.
     */
    private String phoneNumber;
    /**
     * Counts denied or empty permission results; re-requests stop once it reaches 10.
     */
    private int requestFailCount = 0;
    LocalStore store;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authentication);

        instance = AnyPassSDK.getInstance();

        // Without the SDK singleton there is no domain, key or callback to use, so the activity
        // closes before touching the WebView.
        if (null == instance) {
            finish();
            return;
        }
        store = instance.getLocalStore();

        // Initialize headers
        init();

        // Initialize WebView settings
        initWebView();

        // Determine SDK delegate type and load initial URL
        sdkDelegatesType = SDKDelegatesType.getSDKDelegatesType(getIntent().getStringExtra(AnyPassSDK.ACTION_AUTH));
        // The URL is the SDK domain with the delegate's path value appended directly, before
        // loadWebViewWithParams adds the encrypted param.
        if (null != sdkDelegatesType) {
            loadWebViewWithParams(instance.getDomain() + sdkDelegatesType.getValue());
        }

        // Only the phone-verification flow asks for the number at start; other flows ask when the
        // page navigates to a /splash-update URL.
        if (null != sdkDelegatesType && sdkDelegatesType == SDKDelegatesType.VerifyAndroidPhoneNumber) {
            requestAndGetPhoneNumber();
        }

        // An enabled callback that does nothing consumes back presses, so the back button cannot
        // leave the flow; the activity ends through closeSDKActivity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // ブロックして何もしない
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because it looks up the WebView, and before any load, because
     * it installs the clients and bridges, clears cookies and sets the user agent.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // ファイルアクセスと混在コンテンツを許可しない
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // postMessageリスナーの追加
        webView.addJavascriptInterface(
                new WebAppInterface(this), "anypassSDK");
        // userIdpostmessageリスナー追加
        webView.addJavascriptInterface(new UserIdInterface(this), "useridSend");


        webView.setVisibility(View.VISIBLE);

        // WebChromeClient を設定（コンソールメッセージなどのため）
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Each console line is logged with its level, text, line and source; returning
                // true marks it handled, so WebView does not log it again.
                String message = String.format("[%s] %s -- Line %d of %s",
                        consoleMessage.messageLevel().name(),
                        consoleMessage.message(),
                        consoleMessage.lineNumber(),
                        consoleMessage.sourceId());

                android.util.Log.d("WebView Console", message);

                // postMessage関連のログを特に強調
                if (consoleMessage.message().contains("anypass") || consoleMessage.message().contains("postMessage")) {
                    android.util.Log.d("AnyPassSDK", "JS: " + message);
                }

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                android.util.Log.d("AnyPassSDK", "JS Alert: " + message);
                // Logs the alert text and then leaves the alert to the default handling.
                return super.onJsAlert(view, url, message, result);
            }
        });

        android.util.Log.d("AnyPassSDK", "WebChromeClient set successfully");
        android.util.Log.d("AnyPassSDK", "initWebView() COMPLETE");
        android.util.Log.d("AnyPassSDK", "========================================");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Returning true means this code handled the navigation: it sent it to an external
            // app, stopped it, or reloaded it with params. Returning the super result leaves the
            // load to the WebView. Any exception, such as no app for the browser intent, lands in
            // the catch and is also left to the default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("AnyPassSDK", "current url = " + url);

                try {
                    if (url.startsWith("tel:")) {
                        view.stopLoading();
                        // 外部のダイヤルポッアプ起動(オプション)
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        // The dialer opens only if some app resolves the intent, but the
                        // navigation is consumed either way.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    if(url.startsWith("sms:")) {
                        view.stopLoading();
                        // 外部のメッセージポッアプ起動(オプション)
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    }

                    // The first accept entry that matches decides; a URL matching no entry leaves
                    // the loop and goes to the external browser below.
                    for (String urlString : AnyPassSDK.getAcceptDomainList()) {
                        if (isAcceptedUrl(url, urlString)) {
                            // In the phone-number flow, SMS_VERIFY URLs are stopped for
                            // verification once a number is known. In other flows, /splash-update
                            // starts the permission request and SMS_VERIFY_UPDATE URLs are
                            // stopped. Without a number, the URL falls through to the param check.
                            if (null != sdkDelegatesType && sdkDelegatesType == SDKDelegatesType.VerifyAndroidPhoneNumber) {
                                if (url.contains(AnyPassSDK.SMS_VERIFY) && null != phoneNumber && !phoneNumber.isEmpty()) {
                                    return actionVerifyPhoneNumber(view, url);
                                }
                            } else {
                                if (url.contains("/splash-update")) {
                                    requestAndGetPhoneNumber();
                                } else if (url.contains(AnyPassSDK.SMS_VERIFY_UPDATE) && null != phoneNumber && !phoneNumber.isEmpty()) {
                                    return actionVerifyPhoneNumber(view, url);
                                }
                            }

                            if (!url.contains("param=")) {
                                if (url.contains("?")) {
                                    url = url + "&" + makeParams();

                                    view.loadUrl(url);
                                } else {
                                    url = url + "?" + makeParams();

                                    view.loadUrl(url);
                                }
                                // The page with the params replaces this navigation.
                                return true;
                            }

                            return super.shouldOverrideUrlLoading(view, formatUrl(url));
                        }
                    }

                    // Hosts not accepted leave the WebView and open in the system browser.
                    view.stopLoading();
                    // 外部ブロウザー起動(オプション)
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return super.shouldOverrideUrlLoading(view, formatUrl(url));
                }
            }
        });

        deleteCookies();
        setUserAgent(webView);
    }

    private boolean isAcceptedUrl(String url, String accept) {
        if (null == url || null == accept || accept.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // URLs without a host never match any entry.
        if (null == host) {
            return false;
        }
        Uri acceptUri = Uri.parse(accept);
        String acceptHost = acceptUri.getHost();
        if (null != acceptHost) {
            String acceptScheme = acceptUri.getScheme();
            String acceptPath = acceptUri.getPath();
            String path = uri.getPath();
            return host.equalsIgnoreCase(acceptHost)
                    && (null == acceptScheme || acceptScheme.equalsIgnoreCase(uri.getScheme()))
                    && (null == acceptPath || acceptPath.isEmpty() || (null != path && path.startsWith(acceptPath)));
        }
        String bareHost = accept;
        int slash = bareHost.indexOf('/');
        if (slash >= 0) {
            bareHost = bareHost.substring(0, slash);
        }
        if (bareHost.isEmpty()) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        String lowerAccept = bareHost.toLowerCase(Locale.ROOT);
        return lowerHost.equals(lowerAccept) || lowerHost.endsWith("." + lowerAccept);
    }

    /**
     * Requires a non-null url. It appends the encrypted param unless one is present, converts the
     * host to ASCII, and loads the page with webViewHeader, which holds the verification code
     * after a successful verify.
     */
    private void loadWebViewWithParams(String url) {
        if (!url.contains("param=")) {
            if (url.contains("?")) {
                url = url + "&" + makeParams();
            } else {
                url = url + "?" + makeParams();
            }
        }

        url = formatUrl(url);
        webView.loadUrl(url, webViewHeader);
    }

    /**
     * If the permission is missing it is requested, and the number arrives later through
     * onRequestPermissionsResult; otherwise the number is read at once.
     */
    private void requestAndGetPhoneNumber() {
        if (checkPermission(true)) {
            phoneNumber = getPhoneNumber();
        }
    }

    /**
     * Replaces the host text with its ASCII form from IDN.toASCII, so a Unicode host becomes xn--
     * labels. String.replace swaps every occurrence of the host text in the URL, not only the host
     * part. A URL that java.net.URL cannot parse is returned unchanged.
     */
    public String formatUrl(String aurl) {
        String url = aurl;

        try {
            URL tURL = new URL(aurl);
            String host = tURL.getHost();

            String idnHost = IDN.toASCII(host);

            url = url.replace(host, idnHost);
        } catch (MalformedURLException e) {
        }

        return url;
    }

    /**
     * The API key and provider code come from static SDK getters; webViewHeader starts empty and
     * only gets the verification code later.
     */
    private void init() {
        // Request header initialize
        apiHeader = new HashMap<>();
        apiHeader.put("ap-provider-code", AnyPassSDK.getApProviderCode());
        apiHeader.put("ap-key", AnyPassSDK.getApKey());
        apiHeader.put("Content-Type", "application/json");
        apiHeader.put("Cache-Control", "no-store");

        webViewHeader = new HashMap<>();
    }

    /**
     * Turns off the exit animation whenever the activity finishes, whether from closeSDKActivity
     * or from onCreate's early exit.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0,0);
    }

    /**
     * Leaves the E.164 conversion to ConvertPhoneNumber, using the given country code as the
     * region.
     */
    public String formatNumber(String number, String countryIso) {
        ConvertPhoneNumber formatUtil = new ConvertPhoneNumber();

        String formattedNumber = formatUtil.convertPhoneNumber(number, countryIso);

        return formattedNumber;
    }

    /**
     * Uses the network country ISO from TelephonyManager as the region; if that lookup throws
     * IllegalStateException, the number is returned unformatted.
     */
    public String formatNumber(String phoneNumber) {
        String countryIso;
        try {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = tMgr.getNetworkCountryIso();
        } catch (IllegalStateException e) {
            Log.d("AAA", "formatNumber: " + e.getMessage());
            return phoneNumber;
        }

        return formatNumber(phoneNumber, countryIso);
    }

    /**
     * Sends the message to the SDK's error callback and then reloads tmpUrl with params, so the
     * page continues after a failed verification.
     */
    public void didAuthFail(String msg) {
        if (null == instance) {
           return;
        }

        instance.onAuthEventNGError(msg);
        loadWebViewWithParams(tmpUrl);
    }

    /**
     * Copies every map entry into the result intent as a string extra, sets RESULT_OK and closes;
     * the caller reads the code, message and raw JSON keys.
     */
    public void closeSDKActivity(HashMap<String, String> resultMap) {
        Intent resultIntent = new Intent();

        Set<Map.Entry<String, String>> entrySet = resultMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            resultIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // 結果をセット
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Expects a JSON object with code and message fields, and trims both. If parsing fails or
     * either field is missing, code becomes NG_POST_MESSAGE_ERROR with a fixed message. The raw
     * input is always kept under RESULT_RAW.
     */
    public HashMap<String, String> handlePostMessage(String jsonString) {
        String code;
        String message;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            code = jsonObject.getString("code");
            code = code.trim();

            message = jsonObject.getString("message");
            message = message.trim();

            Log.d("AnyPassSDK", "postmessage valid");
        } catch (JSONException e) {
            code = AnyPassSDK.NG_POST_MESSAGE_ERROR;
            message = "ポストメッセージを解析できません";

            Log.d("AnyPassSDK", "postmessage invalid");
        }

        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put(AnyPassSDK.RESULT_CODE, code);
        resultMap.put(AnyPassSDK.RESULT_MESSAGE, message);
        resultMap.put(AnyPassSDK.RESULT_RAW, jsonString);

        return resultMap;
    }

    /**
     * Returns null without the permission. An empty or null line number is reported to the SDK as
     * an unsupported-phone error and gives null; when the SDK instance is null, the raw value is
     * returned instead.
     */
    @SuppressLint("HardwareIds")
    public String getPhoneNumber()
    {
        if (!checkPermission(false)) {
            return null;
        }
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        if (null != instance && (null == phoneNumber || phoneNumber.isEmpty())) {
            instance.onAuthEventNGError("電話はサポートされていません");
            return null;
        }

        return phoneNumber;
    }

    // 電話権限状態の取得
    private Boolean checkPermission(Boolean request) {
        // READ_PHONE_NUMBERS exists from API 26; older versions need READ_PHONE_STATE to read the
        // line number.
        String permission;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permission = Manifest.permission.READ_PHONE_NUMBERS;
        } else {
            permission = Manifest.permission.READ_PHONE_STATE;
        }

        int permissionCheckCid = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheckCid != PackageManager.PERMISSION_GRANTED) {
            // With request true, a missing permission opens the system dialog, whose answer
            // arrives in onRequestPermissionsResult; the method still returns false at once.
            if (request) {
                // 権限をリクエスト
                ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
            return false;
        }
        return true;
    }

    /**
     * Request code that ties the permission dialog to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 957;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        // Any denied entry, or an empty result array such as from a cancelled dialog, adds one to
        // requestFailCount and asks again while the count is below 10. Failures 1 to 9 each ask
        // again, and the 10th stops, so there are ten dialogs at most. The number is read only
        // when every entry is granted.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // 権限が許可されなかった場合は10回まで再リクエストする
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        requestFailCount++;
                        if (10 > requestFailCount) {
                            requestAndGetPhoneNumber();
                        }
                        return;
                    }
                }
                phoneNumber = getPhoneNumber();
            }
            // 結果が空の場合も再リクエストする
            else {
                requestFailCount++;
                if (10 > requestFailCount) {
                    requestAndGetPhoneNumber();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////
    ///
    /// postメッセージ
    ///
    ///////////////////////////////////////////////////////////
    @Override
    public void onPostMessage(String message) {
        // Each call turns the message into a result map and closes the activity, even when parsing
        // failed.
        HashMap<String, String> stringHashMap =  handlePostMessage(message);

        closeSDKActivity(stringHashMap);
    }

    ///////////////////////////////////////////////////////////
    ///
    /// SMS verify API 実行
    ///
    ///////////////////////////////////////////////////////////
    private Boolean actionVerifyPhoneNumber(WebView view, String url) {
        // Stops the page, starts the asynchronous verify request and remembers the URL, which the
        // response handlers reload to resume the page.
        view.stopLoading();
        verifyPhoneNumberNumber(phoneNumber);
        tmpUrl = url;
        return true;
    }

    /**
     * When the SDK or its verify service is missing, nothing is sent and the page stays stopped.
     */
    private void verifyPhoneNumberNumber(String phoneNumber) {
        AnyPassSDK anyPassSDK = AnyPassSDK.getInstance();
        if (null == anyPassSDK) {
            return;
        }

        ApiVerifyPhoneService apiVerifyPhoneService = anyPassSDK.getApiVerifyPhoneService();
        if (null == apiVerifyPhoneService) {
            return;
        }

        verifyPhoneNumberNumber(apiVerifyPhoneService, phoneNumber, apiHeader, this);
    }

    /**
     * Formats the number to E.164 and posts it as phone_number with apiHeader. A 2xx reply goes to
     * onSuccess and any other HTTP code goes to onError with the error body. A network failure
     * goes to onError with code 0 and no body. The request URL is passed along for error messages.
     */
    public void verifyPhoneNumberNumber(ApiVerifyPhoneService apiVerifyPhoneService, String phoneNumber, HashMap<String, String> apiHeader, ApiResponse apiResponse) {
        if (null == phoneNumber || phoneNumber.isEmpty()) {
            loadWebViewWithParams(tmpUrl);
            return;
        }

        String number = formatNumber(phoneNumber);
        HashMap<String, String> params = new HashMap<>();
        params.put("phone_number", number);
        Call<ResponseBody> call = apiVerifyPhoneService.verifyPhoneNumber(apiHeader, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    apiResponse.onSuccess(response.body(), call.request().url().url().toString());
                } else {
                    apiResponse.onError(response.code(), response.errorBody(), call.request().url().url().toString());
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                apiResponse.onError(0, null, call.request().url().url().toString());
            }
        });
    }

    ///////////////////////////////////////////////////////////
    ///
    ///API結果
    ///
    ///////////////////////////////////////////////////////////
    @Override
    public void onSuccess(ResponseBody responseBody, @Nullable String url) {
        // A status_code of 0 means the number was verified: the verification_code is added to
        // webViewHeader and tmpUrl reloads with that header. Any other status is reported with the
        // URL, code and error text. An unreadable body or malformed JSON goes to
        // verifyPhoneFailure.
        try {
            JSONObject jsonObject = new JSONObject(responseBody.string());

            int statusCode = jsonObject.getInt("status_code");

            if (0 == statusCode) {
                String verifyCode = jsonObject.getString("verification_code");

                webViewHeader.put("verification-code", verifyCode);

                loadWebViewWithParams(tmpUrl);
            } else {
                String generateError = "API {" + url + "} " +
                        "リターン status_code " + statusCode +
                        " : " + jsonObject.getString("error");
                didAuthFail(generateError);
            }
        } catch (JSONException | IOException e) {
            verifyPhoneFailure();
        }
    }

    @Override
    public void onError(int code, @Nullable ResponseBody responseBody, @Nullable String url) {
        // A 400 with a body reports the status_code and error from its JSON, or a fixed message if
        // it cannot be read. The listed HTTP codes map to fixed messages. Anything else, including
        // 0 for network failures and a 400 with no body, goes to verifyPhoneFailure. Every branch
        // ends in didAuthFail.
        if (400 == code && null != responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody.string());
                
                didAuthFail(AnyPassSDK.generateApiErrorMessage(url,
                        jsonObject.getInt("status_code"),
                        jsonObject.getString("error")));
            } catch (JSONException | IOException e) {
                didAuthFail("リクエストの文法不正");
            }
        } else if (401 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 401, "認証失敗"));
        } else if (404 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 404, "エンドポイント該当なし"));
        } else if (408 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 408, "タイムアウト（リクエスト）"));
        } else if (429 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 429, "単位時間当たりのAPI実行上限回数超過"));
        } else if (500 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 500, "サーバー内部エラー"));
        } else if (502 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 502, "ネットワークエラー"));
        } else if (503 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 503, "メンテナンス中"));
        } else if (504 == code) {
            didAuthFail(AnyPassSDK.generateApiErrorMessage(url, 504, "タイムアウト（ネットワーク）"));
        } else {
            verifyPhoneFailure();
        }
    }

    /**
     * Reports a generic verification failure and resumes the page at tmpUrl.
     */
    private void verifyPhoneFailure() {
        didAuthFail("電話番号の失敗を確認します。");
        loadWebViewWithParams(tmpUrl);
    }

    /**
     * Uses the SDK's key and its static IV constant.
     */
    private String makeParams() {
        return makeParams(AnyPassSDK.getKeyUUID(), AnyPassSDK.ivUUID);
    }

    /**
     * Builds param=<ciphertext>+<iv>, where the plain text is <uuid>.<seconds>. The seconds are
     * UTC epoch seconds plus the zone's raw offset: for example, 1,700,000,000 in a +9h zone
     * becomes 1,700,032,400. The raw offset leaves out daylight saving.
     */
    public String makeParams(String key, String iv) {
        // タイムゾーンオフセットを加えたunixEpoch取得
        int timezoneOffset = TimeZone.getDefault().getRawOffset();
        long currentEpoch = System.currentTimeMillis();
        long unixEpoch = currentEpoch / 1000 + (timezoneOffset / 1000);
        String value = Long.toString(unixEpoch);

        // UUID取得
        String uuid = store != null ? store.getUUID() : "";
        // An empty stored id means none exists yet; a new random UUID is saved, so later loads
        // send the same id.
        if(uuid.isEmpty()) {
            UUID newUuid = UUID.randomUUID();
            store.setUUID(newUuid);
            uuid = newUuid.toString();

        }

        value = uuid + "." + value;

        String encValue = AES256Util.encrypt(key, iv, value);

        // The IV follows the ciphertext after a plus sign.
        return "param=" + encValue + "+" + iv;
    }

    // Cookieの削除
    private void deleteCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * Adds a fixed suffix to the default user agent string; requests made after this call carry
     * it.
     */
    private void setUserAgent(WebView webView) {
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent += " AnyPASS_SDK";

        webView.getSettings().setUserAgentString(userAgent);
    }

    ///////////////////////////////////////////////////////////
    ///
    ///UserID取得用PostMessage
    ///
    ///////////////////////////////////////////////////////////
    @Override
    public void onUserIdPostMessage(String message) {
        // Parses the message as a flat string map and, when the value under a fixed key is
        // non-empty, stores it as the user id. Any error, including JSON that is not an object, is
        // only logged.
        try {
            Gson gson = new Gson();

            String json = message;
            Map<String, String> map = gson.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
            String userId = map.get("codisp_user_idde");

            if (userId != null && !userId.isEmpty() && store != null) {
                store.setUserId(userId);
            }
        } catch (Exception e) {
            Log.e("AAA", "UserIdInterface postMessage:" + e);
        }
    }
}
