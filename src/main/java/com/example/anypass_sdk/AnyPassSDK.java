/*
 * Configures the SDK and starts its screens. A builder collects the web domain, the base URL of
 * the verify-phone API and a listener, and build() stores the result in a static field that the
 * static helpers read. Authentication runs in AuthenticationActivity, which is launched through a
 * launcher from createResultLauncher with the flow's enum name as an extra. showQR and scanQR open
 * dialog fragments on the caller's fragment manager, and setJsonData writes event data into
 * LocalStore. The NG-error and dismiss hooks pass SDK failures on to the listener.
 */
package com.example.anypass_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.example.anypass_sdk.events.model.SyncEventModel;
import com.example.anypass_sdk.scan_qr.ScanQrDialogFragment;
import com.example.anypass_sdk.sdk_interface.ApiVerifyPhoneService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point of the SDK. The last built instance is the one getInstance() returns, and it reports
 * auth, scan and QR events to its ClientEventListener when one is set.
 */
public class AnyPassSDK {

    /**
     * Intent extra key under which startAuthentication puts the flow's SDKDelegatesType name.
     */
    public static final String ACTION_AUTH = "ACTION_AUTH";
    /**
     * Page paths under the web domain; the tests navigate to these to make the flow call the
     * verify-phone API.
     */
    public static final String SMS_VERIFY = "/sms-verify";
    public static final String SMS_VERIFY_UPDATE = "/sms-verify-update";
    /**
     * Code that onAuthEventNGError and onShowQREventNGError pass to the listener's failure
     * callbacks.
     */
    public static final String NG_ERROR = "NG_ERROR";
    public static final String NG_POST_MESSAGE_ERROR = "NG_POST_MESSAGE_ERROR";
    /**
     * Result Intent extras that createResultLauncher reads back from AuthenticationActivity's
     * result.
     */
    public static final String RESULT_CODE = "RESULT_CODE";
    public static final String RESULT_MESSAGE = "RESULT_MESSAGE";
    public static final String RESULT_RAW = "RESULT_RAW";
    /**
     * Only this exact code counts as success; any other code, including a null one, goes to
     * didAuthFail.
     */
    private static final String RESULT_OK_CODE = "OK";

    // QRコードの換字表: plainTable の i 文字目を substTable の i 文字目に置き換える
    public static final String plainTable = "0123456789.ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
    public static final String substTable = "eAVxDbdmQvscWSF5j-XwUGEfT1I28Oa_Lzq9JC.By0H6PMN4hgKnrloRi3uYptk7Z";

    // AES-256 の鍵 (Web 側と共有) と、プロセスごとに一度だけ作る IV
    private static final String KEY_UUID = "6eed81f7aad947d7a1e2cb56a489dba3";
    /**
     * Example: a UUID with its four dashes removed has 32 hex digits, and the first 16 of them
     * make 16 UTF-8 bytes, which is the IV length that AES/CBC in AES256Util needs.
     */
    public static final String ivUUID = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    private static final String AP_PROVIDER_CODE = "pasch-xgalx";
    private static final String AP_KEY = "005e43626c6f4747ad0abb25e61290ec";

    /**
     * Written only by build(). Because it is static it outlives activities, which is why the test
     * clears it by reflection.
     */
    private static AnyPassSDK instance;

    private final String domain;
    private final String domainApiVerifyPhone;
    private final ClientEventListener clientEventListener;
    private final LocalStore localStore;
    /**
     * Null until setLanguage is called; while it is null, createLocaleContext returns the context
     * unchanged.
     */
    private String languageCode;
    /**
     * Built on the first getApiVerifyPhoneService call and reused afterwards.
     */
    private ApiVerifyPhoneService apiVerifyPhoneService;

    public interface ClientEventListener {
        void didAuthSuccess(String code, String message, String raw);

        void didAuthFail(String code, String message, String raw);

        void didScanQRSuccess(String content);

        void didScanQRFailure(String code, String message);

        void onQrDidClose();

        void onShowQRFailed(String code, String message);
    }

    public static class AnyPassSDKBuilder {
        private final Context context;
        private String domain;
        private String domainApiVerifyPhone;
        private ClientEventListener clientEventListener;

        /**
         * Only the application context is kept, so the builder does not retain the activity passed
         * in.
         */
        public AnyPassSDKBuilder(Context activity) {
            this.context = activity.getApplicationContext();
        }

        public AnyPassSDKBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AnyPassSDKBuilder setDomainApiVerifyPhone(String domainApiVerifyPhone) {
            this.domainApiVerifyPhone = domainApiVerifyPhone;
            return this;
        }

        public AnyPassSDKBuilder setClientEventListener(ClientEventListener clientEventListener) {
            this.clientEventListener = clientEventListener;
            return this;
        }

        /**
         * Nothing is validated here, so a missing domain or API base shows up only when it is
         * first used.
         */
        public AnyPassSDK build() {
            instance = new AnyPassSDK(this);
            return instance;
        }
    }

    private AnyPassSDK(AnyPassSDKBuilder builder) {
        this.domain = builder.domain;
        this.domainApiVerifyPhone = builder.domainApiVerifyPhone;
        this.clientEventListener = builder.clientEventListener;
        // Every instance opens the same preferences file, so stored values carry over from one
        // build to the next.
        this.localStore = new LocalStore(builder.context);
    }

    public static AnyPassSDK getInstance() {
        return instance;
    }

    public String getDomain() {
        return domain;
    }

    public LocalStore getLocalStore() {
        return localStore;
    }

    /**
     * Must be called while the activity is being created. AuthenticationActivity's RESULT_OK result
     * goes to the activity's didAuthSuccess when its code is "OK", otherwise to its didAuthFail.
     */
    public static <T extends ComponentActivity & ClientEventListener> ActivityResultLauncher<Intent> createResultLauncher(T activity) {
        return activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Cancelled runs and other result codes are dropped without calling either listener
            // method.
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            Intent data = result.getData();
            // A missing extra reads as null and is passed on as null.
            String code = data.getStringExtra(RESULT_CODE);
            String message = data.getStringExtra(RESULT_MESSAGE);
            String raw = data.getStringExtra(RESULT_RAW);
            if (RESULT_OK_CODE.equals(code)) {
                activity.didAuthSuccess(code, message, raw);
            } else {
                activity.didAuthFail(code, message, raw);
            }
        });
    }

    public void verifyAndroidPhoneNumber(ActivityResultLauncher<Intent> launcher, FragmentActivity activity) {
        startAuthentication(launcher, activity, SDKDelegatesType.VerifyAndroidPhoneNumber);
    }

    public void transferAccountWithoutChangePhoneNumber(ActivityResultLauncher<Intent> launcher, FragmentActivity activity) {
        startAuthentication(launcher, activity, SDKDelegatesType.TransferAccountWithoutChangePhoneNumber);
    }

    public void transferAccountWithChangePhoneNumber(ActivityResultLauncher<Intent> launcher, FragmentActivity activity) {
        startAuthentication(launcher, activity, SDKDelegatesType.TransferAccountWithChangePhoneNumber);
    }

    /**
     * The launcher must come from createResultLauncher for the result to reach the listener
     * methods. The flow is sent by enum name, which SDKDelegatesType.getSDKDelegatesType can map
     * back to the type.
     */
    private void startAuthentication(ActivityResultLauncher<Intent> launcher, FragmentActivity activity, SDKDelegatesType type) {
        Intent intent = new Intent(activity, AuthenticationActivity.class);
        intent.putExtra(ACTION_AUTH, type.name());
        launcher.launch(intent);
    }

    /**
     * Applies to contexts that createLocaleContext makes after this call; null clears the
     * language.
     */
    public void setLanguage(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * A context whose configuration carries the language set on the current SDK, or the given
     * context itself when none was set.
     */
    public static Context createLocaleContext(Context context) {
        AnyPassSDK sdk = instance;
        if (sdk == null || sdk.languageCode == null) {
            return context;
        }
        // The current configuration is copied so other settings stay, and only the locale is
        // swapped; for example "ja" makes the resources resolve from the Japanese resource
        // folders.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(sdk.languageCode));
        return context.createConfigurationContext(config);
    }

    /**
     * Stores the event JSON for the QR view and the scanner, and the account name from its
     * user_data.disp_user_name ("" when the JSON has none or cannot be read).
     */
    public void setJsonData(String json) {
        localStore.setEventQrJson(json);
        localStore.setEventCamJson(json);

        // Starts empty so that a parse failure or a missing name overwrites any earlier account
        // name instead of keeping it.
        String accountName = "";
        try {
            // Gson returns null for empty input, hence the null check before userData.
            SyncEventModel syncEventModel = new Gson().fromJson(json, SyncEventModel.class);
            if (syncEventModel != null && syncEventModel.userData != null && syncEventModel.userData.dispUserName != null) {
                accountName = syncEventModel.userData.dispUserName;
            }
        } catch (JsonParseException e) {
            Log.d("AnyPassSDK", "setJsonData: " + e);
        }
        localStore.setAccountName(accountName);
    }

    public void showQR(FragmentActivity activity, boolean showClose) {
        // showClose travels as a fragment argument, so it is restored if the dialog is recreated.
        CustomDialogQRFragment dialog = new CustomDialogQRFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(CustomDialogQRFragment.SHOW_CLOSE, showClose);
        dialog.setArguments(bundle);
        // The test finds this dialog by this tag.
        dialog.show(activity.getSupportFragmentManager(), "CustomDialogQRFragment");
    }

    public void scanQR(FragmentActivity activity, String domain) {
        ScanQrDialogFragment dialog = new ScanQrDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ScanQrDialogFragment.KEY_PUT_STRING_DOMAIN, domain);
        dialog.setArguments(bundle);
        // With no listener built in, scan results are dropped.
        dialog.setOnCheckSuccessDomainListener(new ScanQrDialogFragment.ICheckScanQRSuccess() {
            @Override
            public void iOnDidScanQRSuccess(String content) {
                if (clientEventListener != null) {
                    clientEventListener.didScanQRSuccess(content);
                }
            }

            @Override
            public void iOnDidScanQRFailure(String statusCode, String msg) {
                if (clientEventListener != null) {
                    clientEventListener.didScanQRFailure(statusCode, msg);
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "ScanQrDialogFragment");
    }

    public void onAuthEventNGError(String msg) {
        if (clientEventListener != null) {
            // These failures carry no raw payload, so raw is null.
            clientEventListener.didAuthFail(NG_ERROR, msg, null);
        }
    }

    public void onShowQREventNGError(String msg) {
        if (clientEventListener != null) {
            clientEventListener.onShowQRFailed(NG_ERROR, msg);
        }
    }

    public void onQREventDismiss() {
        if (clientEventListener != null) {
            clientEventListener.onQrDidClose();
        }
    }

    /**
     * domainApiVerifyPhone must be a base URL that ends in '/', as Retrofit requires; the request
     * then goes to POST <base>verify-phone, the URL that the test's error text shows.
     */
    public ApiVerifyPhoneService getApiVerifyPhoneService() {
        if (apiVerifyPhoneService == null) {
            apiVerifyPhoneService = new Retrofit.Builder()
                    .baseUrl(domainApiVerifyPhone)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiVerifyPhoneService.class);
        }
        return apiVerifyPhoneService;
    }

    /**
     * Holds one entry, the built domain, or none before build(); a built SDK with no domain adds
     * null.
     */
    public static List<String> getAcceptDomainList() {
        List<String> list = new ArrayList<>();
        if (instance != null) {
            list.add(instance.domain);
        }
        return list;
    }

    /**
     * These static getters return compile-time constants that are the same for every instance.
     */
    public static String getApProviderCode() {
        return AP_PROVIDER_CODE;
    }

    public static String getApKey() {
        return AP_KEY;
    }

    public static String getKeyUUID() {
        return KEY_UUID;
    }

    public static String generateApiErrorMessage(String url, int statusCode, String error) {
        // Example: url "U", status 401 and error "E" give "API {U} リターン status_code 401 : E", the
        // form the tests compare against.
        return "API {" + url + "} " + "リターン status_code " + statusCode + " : " + error;
    }

    public static int getScreenWidth() {
        // Read from the system resources rather than from any activity, so it needs no context;
        // the values are raw pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
