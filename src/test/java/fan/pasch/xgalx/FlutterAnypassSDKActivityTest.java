/*
 * Runs FlutterAnypassSDKActivity through its authentication round trip. run starts it, builds the
 * AuthenticationActivity it launched for a result, posts a JSON message through the page's
 * anypassSDK JavaScript interface and feeds the auth activity's result back. The companion's
 * domain, verify domain and event channel are set before each test. The channel sits on a local
 * DartExecutor whose recorded invocations show what was forwarded.
 */
package fan.pasch.xgalx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.example.anypass_sdk.AuthenticationFlowTest;
import com.example.anypass_sdk.AuthenticationActivity;
import com.example.anypass_sdk.LocalStore;
import com.example.anypass_sdk.R;
import com.example.anypass_sdk.sdk_interface.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class FlutterAnypassSDKActivityTest {
    /**
     * Records each method sent on the event channel; JUnit creates a new instance for each test,
     * so the record starts empty every time.
     */
    private final DartExecutor dart = new DartExecutor();

    @Before
    public void setUp() throws Exception {
        AuthenticationFlowTest.resetSdk();
        FlutterAnypassSDKActivity.Companion.setDomain("https://anypass.example");
        FlutterAnypassSDKActivity.Companion.setVerifyPhoneDomain("http://127.0.0.1:9/");
        FlutterAnypassSDKActivity.Companion.setEventChannel(new MethodChannel(dart, "anypass_sdk_events"));
    }

    /** Starts the activity, lets the auth page post `json` and hands the auth result back. */
    private FlutterAnypassSDKActivity run(String json) {
        FlutterAnypassSDKActivity activity = Robolectric.buildActivity(FlutterAnypassSDKActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.class.getName(), started.intent.getComponent().getClassName());
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup().get();
        WebView web = auth.findViewById(R.id.webView);
        // The auth page loads verify-phone-number under the companion's domain, with a param
        // query.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://anypass.example/verify-phone-number?param="));
        ((WebAppInterface) shadowOf(web).getJavascriptInterface("anypassSDK")).postMessage(json);
        // The result code and intent are whatever the auth activity set after receiving the posted
        // message.
        shadowOf(activity).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return activity;
    }

    @Test
    public void forwardsTheAuthResultToItsEventChannelAndFinishes() {
        FlutterAnypassSDKActivity activity = run("{\"code\":\"OK\",\"message\":\"done\"}");
        assertTrue(activity.isFinishing());
        DartExecutor.Invocation sent = dart.getInvocations().get(0);
        assertEquals("anypass_sdk_events", sent.channel);
        assertEquals("didAuthSuccess", sent.method);
        // didAuthSuccess carries the stored UUID, then the code and the message.
        assertEquals(Arrays.asList(new LocalStore(activity).getUUID(), "OK", "done"), sent.arguments);
    }

    @Test
    public void failuresAreForwardedExceptThePhoneFailureWhichKeepsItOpen() {
        FlutterAnypassSDKActivity activity = run("{\"code\":\"NG_CANCEL\",\"message\":\"cancelled\"}");
        assertTrue(activity.isFinishing());
        // A failure is sent as didAuthFail with only the code and the message, with no UUID.
        assertEquals("didAuthFail", dart.getInvocations().get(0).method);
        assertEquals(Arrays.asList("NG_CANCEL", "cancelled"), dart.getInvocations().get(0).arguments);

        activity = run("{\"code\":\"NG_ERROR\",\"message\":\"電話番号の失敗を確認します。\"}");
        // This NG_ERROR message leaves the activity open and sends nothing, so the count stays at
        // the one invocation from the first run.
        assertFalse(activity.isFinishing());
        assertEquals(1, dart.getInvocations().size());
    }
}
