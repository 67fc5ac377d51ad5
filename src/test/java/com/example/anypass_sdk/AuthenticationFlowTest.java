/*
 * Robolectric tests that drive the SDK end to end from the host's Dart channel. Each test builds
 * MainActivity, calls init and a flow method through the Flutter engine's DartExecutor, and then
 * builds the AuthenticationActivity that was launched, from the recorded Intent. The web view is
 * driven by calling its client's shouldOverrideUrlLoading and the page's JavaScript interfaces
 * directly. Outcomes are read from loaded URLs, extra HTTP headers, logs, standard output and the
 * invocations sent back to Dart. One VerifyPhoneServer serves the phone API for the whole class.
 */
package com.example.anypass_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.example.anypass_sdk.sdk_interface.UserIdInterface;
import com.example.anypass_sdk.sdk_interface.WebAppInterface;
import com.sun.net.httpserver.HttpServer;

import fan.pasch.xgalx.AnypassChannelTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fan.pasch.xgalx.MainActivity;
import host.VerifyPhoneServer;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationFlowTest {
    /**
     * Web domain passed at init; page URLs are checked against it and navigations are built from
     * it.
     */
    private static final String WEB = "https://anypass.example";
    private static VerifyPhoneServer server;
    private MainActivity main;
    private DartExecutor dart;
    /**
     * The launch that MainActivity recorded, kept so that finishWith can deliver the result for
     * that same Intent.
     */
    private ShadowActivity.IntentForResult started;

    @BeforeClass
    public static void startServer() throws Exception {
        server = VerifyPhoneServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Runs first so that no test sees an SDK built in an earlier test.
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission and sets the line number that the flow sends to the API, as the
        // server output checked later shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09012345678");
        // The country ISO decides how the number is formatted; tests change it to force API
        // errors.
        country("jp");
    }

    /** The SDK keeps its last instance in a static that outlives each test's application. */
    public static void resetSdk() throws Exception {
        // Reflection is needed because the field is private with no reset method; set(null, …)
        // works because the field is static.
        java.lang.reflect.Field f = AnyPassSDK.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void country(String iso) {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkCountryIso(iso);
    }

    /** MainActivity inits the SDK from Dart, runs `method` and the AuthenticationActivity it starts. */
    private AuthenticationActivity start(String api, String method) {
        // setup() takes the activity through create, start and resume, so the Flutter engine and
        // its channel exist before callMethod.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
        // init comes first so the SDK instance exists when the flow method runs.
        dart.callMethod("anypass", "init", Map.of("web", WEB, "api", api));
        assertEquals(true, dart.callMethod("anypass", method, null).getValue());
        // Pops the Intent that the launcher started; a null here would mean nothing was launched.
        started = shadowOf(main).getNextStartedActivityForResult();
        // Building from the recorded Intent gives the activity the ACTION_AUTH extra that the SDK
        // put in.
        return Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup().get();
    }

    private static WebView web(AuthenticationActivity auth) {
        return auth.findViewById(R.id.webView);
    }

    private static boolean navigate(AuthenticationActivity auth, String path) {
        // Calls the client as WebView would for a page link; true means the client handled the
        // load itself.
        return shadowOf(web(auth)).getWebViewClient().shouldOverrideUrlLoading(web(auth), WEB + path);
    }

    private void finishWith(AuthenticationActivity auth, String json) {
        ((WebAppInterface) shadowOf(web(auth)).getJavascriptInterface("anypassSDK")).postMessage(json);
        assertTrue(auth.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    private DartExecutor.Invocation lastToDart() {
        List<DartExecutor.Invocation> all = dart.getInvocations();
        // Null when nothing has been sent to Dart yet, which the await conditions rely on.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s in all, idling the main looper each round so
        // that posted callbacks such as network results run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String verificationCode(AuthenticationActivity auth) {
        Map<String, String> headers = shadowOf(web(auth)).getLastAdditionalHttpHeaders();
        // Read from the headers of the last loadUrl call, so it stays null until the page has been
        // reloaded with headers.
        return headers == null ? null : headers.get("verification-code");
    }

    @Test
    public void verifyPhoneNumberRunsAgainstTheApiAndReportsSuccessToDart() throws Exception {
        AuthenticationActivity auth = start(server.baseUrl(), "verifyPhoneNumber");
        assertEquals(AuthenticationActivity.class.getName(), started.intent.getComponent().getClassName());

        WebSettings settings = web(auth).getSettings();
        // Expects file access to be off and mixed content to be never allowed on the
        // authentication web view.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs()
                || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        String url = shadowOf(web(auth)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(WEB + "/verify-phone-number?param="));
        // The key is shared with the web side; the IV follows the "+".
        String iv = url.substring(url.lastIndexOf('+') + 1);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec("6e925224706527837a2c4ba48447ee9b".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // param is the Base64 ciphertext, then "+", then the IV. The plaintext holds fields joined
        // by '.', the stored UUID first and a time in seconds second.
        String[] param = new String(cipher.doFinal(Base64.getUrlDecoder().decode(
                url.substring(url.indexOf("param=") + 6, url.lastIndexOf('+')))), StandardCharsets.UTF_8).split("\\.");
        String uuid = new LocalStore(auth).getUUID();
        assertEquals(36, uuid.length());
        assertEquals(uuid, param[0]);
        // Local seconds: epoch milliseconds plus the zone's raw offset (no DST), divided by 1000.
        // For example, UTC+9 adds 32400 s. A difference of up to 60 s is allowed.
        long expected = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
        assertTrue(param[1], Math.abs(Long.parseLong(param[1]) - expected) < 60);

        // Captures standard output, where the request line is expected, and restores it in finally
        // so later tests keep their console.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            assertTrue(navigate(auth, "/sms-verify"));
            // After the API reply arrives, the page is expected to be reloaded with a fresh param.
            await(() -> shadowOf(web(auth)).getLastLoadedUrl().startsWith(WEB + "/sms-verify?param="));
        } finally {
            System.setOut(stdout);
        }
        // Expects the number in E.164 form with the country code for jp, and expects the code the
        // server returned to match the header sent with the reload.
        assertTrue(out.toString(), out.toString().contains("verify-phone +819012345678 -> 200 code " + verificationCode(auth)));

        finishWith(auth, "{\"code\":\"OK\",\"message\":\"done\"}");
        assertEquals("didAuthSuccess", lastToDart().method);
        // A code of "OK" reaches Dart as didAuthSuccess with the UUID, code and message; raw is
        // not among the arguments.
        assertEquals(Arrays.asList(uuid, "OK", "done"), lastToDart().arguments);
    }

    @Test
    public void apiErrorsAndFailedPagesReachDart() throws Exception {
        AuthenticationActivity auth = start(server.baseUrl(), "verifyPhoneNumber");
        // Prefix built the same way as generateApiErrorMessage, with the full request URL.
        String api = "API {" + server.baseUrl() + "verify-phone} リターン status_code ";
        country(null); // the number goes unformatted: status_code 2
        assertTrue(navigate(auth, "/sms-verify"));
        await(() -> lastToDart() != null);
        assertEquals("didAuthFail", lastToDart().method);
        assertEquals(Arrays.asList("NG_ERROR", api + "2 : phone_number is not in E.164 form"), lastToDart().arguments);
        country("us"); // not a US number: no phone_number, so 400
        assertTrue(navigate(auth, "/sms-verify"));
        // Waits for a second invocation, because lastToDart is already non-null from the first
        // error.
        await(() -> dart.getInvocations().size() == 2);
        assertEquals(Arrays.asList("NG_ERROR", api + "1 : body must be JSON with a phone_number"), lastToDart().arguments);
        // A non-OK code from the page reaches didAuthFail with the page's own code, not NG_ERROR.
        finishWith(auth, "{\"code\":\"NG_CANCEL\",\"message\":\"cancelled\"}");
        assertEquals("didAuthFail", lastToDart().method);
        assertEquals(Arrays.asList("NG_CANCEL", "cancelled"), lastToDart().arguments);
    }

    @Test
    public void unauthorizedReachesDartButThePhoneFailureDoesNot() throws Exception {
        // An array so the handler lambda can read a status that the test changes later.
        int[] status = {401};
        // Loopback server on a free port that answers every path with a non-JSON body and the
        // current status.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status[0], body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        other.start();
        try {
            String base = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
            AuthenticationActivity auth = start(base, "verifyPhoneNumber");
            assertTrue(navigate(auth, "/sms-verify"));
            await(() -> lastToDart() != null);
            // A 401 shows up with the fixed authentication-failure text in place of a body.
            assertEquals(Arrays.asList("NG_ERROR", "API {" + base + "verify-phone} リターン status_code 401 : 認証失敗"),
                    lastToDart().arguments);
            status[0] = 200; // a body that is not JSON: the phone-failure message, kept from Dart
            // step=2 checks that existing query parameters are kept and that param is appended
            // after "&".
            assertTrue(navigate(auth, "/sms-verify?step=2"));
            await(() -> shadowOf(web(auth)).getLastLoadedUrl().contains("step=2&param="));
            // The failure is only logged, and the count of 1 confirms that nothing more reached
            // Dart.
            assertTrue(ShadowLog.getLogsForTag("AnypassSDK").stream()
                    .anyMatch(l -> l.msg.equals("didAuthFail: NG_ERROR:電話番号の失敗を確認します。:null")));
            assertEquals(1, dart.getInvocations().size());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void transferFlowsOpenTheirPagesAndVerifyAfterSplashUpdate() throws Exception {
        // Each pair is a channel method and the page path prefix that its flow must load.
        for (String[] flow : new String[][]{{"transferAccountWithoutChangePhoneNumber", "/transfer-account?"},
                {"transferAccountWithChangePhoneNumber", "/transfer-account-change-phone?"}}) {
            // Reset inside the loop because each pass builds a new MainActivity and SDK.
            resetSdk();
            AuthenticationActivity auth = start(server.baseUrl(), flow[0]);
            assertTrue(shadowOf(web(auth)).getLastLoadedUrl().startsWith(WEB + flow[1] + "param="));
            // The phone number is read at splash-update, not before. A page without params is
            // opened again with them in place of the navigation.
            assertTrue(navigate(auth, "/sms-verify-update"));
            assertTrue(shadowOf(web(auth)).getLastLoadedUrl().startsWith(WEB + "/sms-verify-update?param="));
            // The client consumes /splash-update as well; after it, the next /sms-verify-update
            // makes the API call.
            assertTrue(navigate(auth, "/splash-update"));
            assertTrue(navigate(auth, "/sms-verify-update"));
            await(() -> verificationCode(auth) != null);
            // Expects the six-digit code from the server to arrive as a header on the reload.
            assertTrue(verificationCode(auth).matches("\\d{6}"));
            assertTrue(shadowOf(web(auth)).getLastLoadedUrl().startsWith(WEB + "/sms-verify-update?param="));
        }
    }

    @Test
    public void userIdPostedByThePageIsTheUserIdTheQrShows() throws Exception {
        AuthenticationActivity auth = start(server.baseUrl(), "verifyPhoneNumber");
        ((UserIdInterface) shadowOf(web(auth)).getJavascriptInterface("useridSend"))
                .postMessage("{\"codisp_user_idde\":\"user_42\"}");
        // The user id from the posted message is stored in LocalStore.
        assertEquals("user_42", new LocalStore(auth).getUserId());

        dart.callMethod("anypass", "showQR", Map.of("domain", WEB, "api", server.baseUrl()));
        // Idling the looper lets the dialog's fragment transaction commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment qr = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CustomDialogQRFragment");
        // The QR text read from the dialog's image must begin with the stored user id and a '.'.
        String plain = AnypassChannelTest.qrText(qr.getDialog().findViewById(R.id.imgQR));
        assertTrue(plain, plain.startsWith("user_42."));
    }
}
