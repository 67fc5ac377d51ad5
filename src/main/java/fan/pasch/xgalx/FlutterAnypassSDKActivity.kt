/*
 * Runs AnyPass phone-number verification in its own activity and passes the outcome to Dart over a
 * MethodChannel. onCreate reuses the SDK singleton, or builds one from the companion's domain
 * values if none exists. It then starts verification with a launcher created on this activity. The
 * SDK answers through the listener callbacks: the two auth callbacks send their arguments on
 * eventChannel and close the activity, while the QR callbacks only log. The companion holds state
 * shared across instances.
 */
package fan.pasch.xgalx

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.example.anypass_sdk.AnyPassSDK
import com.example.anypass_sdk.LocalStore
import androidx.fragment.app.FragmentActivity
import androidx.activity.result.ActivityResultLauncher
import android.content.Intent
import io.flutter.plugin.common.MethodChannel

class FlutterAnypassSDKActivity : AppCompatActivity(), AnyPassSDK.ClientEventListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so the launcher exists before verification is started below.
        resultLauncher = AnyPassSDK.createResultLauncher(this)
        host = this
        var sdk = AnyPassSDK.getInstance()
        if (sdk !== null) {
            anyPassSdk = sdk
        } else {
            // domain and verifyPhoneDomain are read only on this path, when no SDK instance exists
            // yet.
            anyPassSdk = AnyPassSDK.AnyPassSDKBuilder(this)
                .setDomain(domain)
                .setDomainApiVerifyPhone(verifyPhoneDomain)
                .build()
        }
        sdk = anyPassSdk
        sdk?.verifyAndroidPhoneNumber(resultLauncher, host)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The finished activity and its launcher are not kept past its end.
        if (host === this) {
            host = null
            resultLauncher = null
        }
    }

    override fun didAuthFail(result: String?, reason: String?, url: String?) {
        Log.d("FlutterAnypassSDKActivity", "didAuthFail");
        try {
            // Skip the telephone number failure case
            if (result == "NG_ERROR" && reason == "電話番号の失敗を確認します。") {
                // This return also skips finish(), so the activity stays open and Dart gets no
                // call.
                return;
            }
            val args = listOf(result, reason)
            // If eventChannel is null, nothing is sent, and finish() below still runs; any
            // exception from the call is swallowed.
            eventChannel?.invokeMethod("didAuthFail", args)
        } catch (ignored: Exception) {

        }
       finish();
    }

    override fun didAuthSuccess(result: String?, reason: String?, url: String?) {
        Log.d("FlutterAnypassSDKActivity", "didAuthSuccess");
        try {
            // Dart receives three values in this order: the stored UUID, then result, then reason;
            // url is not forwarded.
            val args = listOf(LocalStore(baseContext).getUUID(), result, reason)
            eventChannel?.invokeMethod("didAuthSuccess", args)
        } catch (ignored: Exception) {

        }
        finish();
    }

    override fun didScanQRFailure(code: String, message: String) {
        Log.e("AnyPass", "QR failed: code=$code message=$message")
    }

    override fun didScanQRSuccess(result: String) {
        Log.d("AnyPass", "QR success: $result")
    }

    override fun onQrDidClose() {
        Log.e("QRShowing", "onQrDidClose")
    }

    override fun onShowQRFailed(result: String?, reason: String?) {
        Log.e("QRShowing", "$result - $reason")
    }

    companion object {
        var eventChannel: MethodChannel? = null
        var resultLauncher: ActivityResultLauncher<Intent>? = null
        var host: FragmentActivity? = null
        var anyPassSdk: AnyPassSDK? = null
        var domain: String = "";
        var verifyPhoneDomain: String = "";
    }
}
