/*
 * Runs the Flutter activity and wires its platform channels: screen-capture blocking, user-agent
 * lookup, EXIF removal, device orientation events, IVS player events and the AnyPass SDK. It also
 * registers two platform view factories. Incoming calls go to static handlers in the companion,
 * which reply through MethodChannel.Result and mostly turn failures into false. The AnyPass SDK is
 * built lazily, either by "init" or by whichever of setLanguageCode, setQrJson and showQr runs
 * first, and is then kept. SDK results arrive through the ClientEventListener callbacks, and the
 * two auth callbacks are passed back to Dart over the retained "anypass" channel.
 */
package fan.pasch.xgalx

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.OrientationEventListener
import android.view.WindowManager
import android.webkit.WebSettings
import androidx.activity.result.ActivityResultLauncher
import app.media.DisplayViewFactory
import app.media.ExifHelper
import app.media.IvsPlayerViewFactory
import com.example.anypass_sdk.AnyPassSDK
import com.example.anypass_sdk.LocalStore
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * The activity registers itself as the AnyPass client listener, so the SDK's QR and auth callbacks
 * arrive here.
 */
class MainActivity: FlutterActivity(), AnyPassSDK.ClientEventListener {

    /**
     * Assigned in onCreate; the phone verification and account transfer calls pass it to the SDK,
     * so they depend on onCreate having run.
     */
    lateinit var launcher: ActivityResultLauncher<Intent>
    /**
     * This stays null until something builds the SDK, and once set it is never rebuilt by the
     * null-guarded paths, so later domain or api arguments have no effect.
     */
    var sdk: AnyPassSDK?= null
    lateinit var orientationChannel: EventChannel
    lateinit var ivsEventChannel: EventChannel
    /**
     * This channel is kept as a field because didAuthFail and didAuthSuccess call back into Dart
     * on it.
     */
    lateinit var channelAnypass: MethodChannel


    companion object {

        /**
         * "enableCapture" clears FLAG_SECURE and "disableCapture" sets it; Dart receives 1 if the
         * window call succeeded and 0 if it threw.
         */
        fun onRecordMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when {
                call.method == "enableCapture" -> {
                    result.success(activity.clearSecureFlag())
                }
                call.method == "disableCapture" -> {
                    result.success(activity.setSecureFlag())
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        fun onUserAgentMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // The user agent is built and the reply sent from inside a runnable posted to the main
            // thread.
            when (call.method) {
                "getProperties" -> activity.runOnUiThread { replyUserAgent(activity, result) }
                else -> result.notImplemented()
            }
        }

        fun replyUserAgent(activity: MainActivity, result: MethodChannel.Result) {
            val ua: String =
                try {
                    // If the WebView user agent cannot be read, the JVM "http.agent" property is
                    // used, then an empty string; both map keys carry the same value.
                    WebSettings.getDefaultUserAgent(activity.applicationContext)
                } catch (t: Throwable) {
                    System.getProperty("http.agent") ?: ""
                }
            result.success(mapOf("userAgent" to ua, "webViewUserAgent" to ua))
        }

        fun onExifMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
            if (methodCall.method == "removeExif") {
                // If "path" is missing, toString on null yields "null", which is then passed to
                // ExifHelper; any exception replies false.
                val obj = methodCall.argument<Any>("path")
                val path = obj.toString()
                try {
                    val removed = ExifHelper.removeExif(path)
                    result.success(removed)
                } catch(e: Exception) {
                    result.success(false)
                }
            }else{
                result.success(false)
            }
        }

        fun onAnypassMethodCall(activity: MainActivity, methodCall: MethodCall, result: MethodChannel.Result) {

            when (methodCall.method) {
                "init" -> {
                    Log.d("AnypassSDK","METHOD_INIT")
                    // Missing arguments become the text "null" through toString on a nullable
                    // value, and that text reaches the builder unchanged.
                    val web = methodCall.argument<Any>("web").toString()
                    val api = methodCall.argument<Any>("api").toString()
                    try {
                        // An SDK that already exists is kept, and the call still replies true.
                        if( activity.sdk == null) {
                            Log.d("AnypassSDK","sdkInstance == null")
                            activity.sdk = AnyPassSDK.AnyPassSDKBuilder(activity)
                                .setDomain(web)
                                .setDomainApiVerifyPhone(api)
                                .setClientEventListener(activity)
                                .build()
                        }
                        result.success(true)
                    }catch (e : Exception) {
                        result.success(false)
                    }
                }
                "setLanguageCode" -> {
                    val web = methodCall.argument<Any>("domain").toString()
                    val api = methodCall.argument<Any>("api").toString()
                    val languageCode = methodCall.argument<Any>("languageCode").toString()
                    activity.setLanguageCode(web, api, languageCode)
                    result.success(true)
                }
                "setQrJson" -> {
                    val web = methodCall.argument<Any>("domain").toString()
                    val api = methodCall.argument<Any>("api").toString()
                    val json = methodCall.argument<Any>("json").toString()
                    activity.setQrJson(web, api, json)
                    result.success(true)
                }
                "showQR" -> {
                    val web = methodCall.argument<Any>("domain").toString()
                    val api = methodCall.argument<Any>("api").toString()
                    activity.showQr(web, api)
                    result.success(true)
                }
                "getAnypassUUID" -> {
                    // The UUID is read straight from LocalStore without needing the SDK, so it
                    // works before "init"; the reply may be null if none is stored.
                    val store = LocalStore(activity.baseContext)
                    val anypassUUID = store.uuid
                    result.success(anypassUUID)
                }
                "verifyPhoneNumber" -> {
                    try {
                        // This goes through AnyPassSDK.getInstance() rather than the activity's
                        // own sdk field, and any exception it throws becomes a false reply.
                        val sdkInstance = AnyPassSDK.getInstance()
                        sdkInstance.verifyAndroidPhoneNumber(activity.launcher, activity)
                        result.success(true)
                    }catch (e : Exception) {
                        result.success(false)
                    }
                }
                "verifySMS" -> {
                    try {
                        result.success(true)
                    }catch (e : Exception) {
                        result.success(false)
                    }
                }
                "transferAccountWithoutChangePhoneNumber" -> {
                    try {
                        Log.d("AnypassSDK","METHOD_TRANSFER_ACCOUNT_WITHOUT_CHANGE_PHONE_NUMBER")
                        val sdkInstance = AnyPassSDK.getInstance()
                        sdkInstance.transferAccountWithoutChangePhoneNumber(activity.launcher, activity)
                        result.success(true)
                    }catch (e : Exception) {
                        result.success(false)
                    }
                }
                "transferAccountWithChangePhoneNumber" -> {
                    try {
                        Log.d("AnypassSDK","METHOD_TRANSFER_ACCOUNT_WITH_CHANGE_PHONE_NUMBER")
                        val sdkInstance = AnyPassSDK.getInstance()
                        sdkInstance.transferAccountWithChangePhoneNumber(activity.launcher, activity)
                        result.success(true)
                    }catch (e : Exception) {
                        result.success(false)
                    }
                }
                else -> {
                    result.success(false)
                }
            }
        }
    }

    class OrientationStreamHandler(private val context: Context) : EventChannel.StreamHandler {
        private lateinit var myOrientationEventListener: OrientationEventListener

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            myOrientationEventListener = object : OrientationEventListener(context) {
                // This is a window that excludes both ends. For target 90 with padding 15, values
                // 76 through 104 match; 75 and 105 do not.
                private fun isNear(current: Int, target: Int, padding: Int = 15): Boolean {
                    val min = target - padding
                    val max = target + padding
                    return current in (min + 1) until max
                }

                override fun onOrientationChanged(orientation: Int) {
                    // OrientationEventListener reports -1 when the device lies flat; that reading
                    // carries no direction and is skipped.
                    if (orientation < 0) return

                    // The system auto-rotate setting is read on every sensor callback, so toggling
                    // it takes effect immediately; while it is off, nothing is emitted.
                    val isAutoRotateOn = Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
                    if (!isAutoRotateOn) return

                    when {
                        // Codes 0 to 3 mean upright, 270, 180 and 90 degrees. Checking 360 covers
                        // readings of 346 to 359. Readings in the gaps, such as 15 or 45, emit
                        // nothing, so Dart keeps the last code.
                        isNear(orientation, 0) || isNear(orientation, 360) -> events?.success(0)
                        isNear(orientation, 270) -> events?.success(1)
                        isNear(orientation, 180) -> events?.success(2)
                        isNear(orientation, 90) -> events?.success(3)
                        else -> {}
                    }
                }
            }

            // On devices that cannot detect orientation, the listener is never enabled and the
            // stream stays silent.
            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable()
            }
        }

        override fun onCancel(arguments: Any?) {
            myOrientationEventListener.disable()
        }
    }

    /**
     * Generated plugins are registered before the app's own channels. The channel and view type
     * names used here must match the ones the Dart side uses.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(binaryMessenger, "fan.panch.xg/method_channel_record")
                .setMethodCallHandler { call, result ->
                    onRecordMethodCall(
                            this, call, result)
                }

        MethodChannel(binaryMessenger, "fk_user_agent_replacement")
                .setMethodCallHandler { call, result ->
                    onUserAgentMethodCall(
                            this, call, result)
                }

        orientationChannel = EventChannel(binaryMessenger, "xg.app/orientation")
        orientationChannel.setStreamHandler(OrientationStreamHandler(applicationContext))

        ivsEventChannel = EventChannel(binaryMessenger, "aws.ivs.player.event")
        // The stream handler installs the sink that every IvsPlayerView instance shares for its
        // state events.
        ivsEventChannel.setStreamHandler(PlayerEventStreamHandler())

        MethodChannel(binaryMessenger, "av.exif")
                .setMethodCallHandler { call, result -> onExifMethodCall(call, result) }

        channelAnypass = MethodChannel(binaryMessenger, "anypass")
        channelAnypass.setMethodCallHandler { call, result -> onAnypassMethodCall(this, call, result) }

        flutterEngine.platformViewsController.registry
                .registerViewFactory("FlutterIvsPlayerView", IvsPlayerViewFactory(binaryMessenger))

        flutterEngine.platformViewsController.registry
            .registerViewFactory("FlutterIvsBroadcastView", DisplayViewFactory(binaryMessenger))
    }



    /**
     * Dart receives 1 when the window flag call succeeded and 0 when it threw.
     */
    fun setSecureFlag(): Int {
        try {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            return 1
        } catch (e: Exception) {
            return 0
        }
    }
    fun clearSecureFlag(): Int {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            return 1
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Unlike the null-guarded callers, this always builds a new SDK and replaces any existing one.
     */
    fun initSdk(domain: String, api: String) {
        Log.d("AnypassSDK","METHOD_INIT_QR")
        sdk = AnyPassSDK.AnyPassSDKBuilder(this)
            .setDomain(domain)
            .setDomainApiVerifyPhone(api)
            .setClientEventListener(this)
            .build()
    }

    fun setLanguageCode(domain: String, api: String, languageCode: String) {
        if(sdk == null) {
            initSdk(domain, api)
        }
        // If building the SDK in initSdk throws, the exception propagates, so this line is only
        // reached with the SDK set.
        sdk?.setLanguage(languageCode)
        Log.e("LanguageCode", languageCode)
    }

    fun setQrJson(domain: String, api: String, json: String) {
        if(sdk == null) {
            initSdk(domain, api)
        }
        sdk?.setJsonData(json)
        Log.e("JsonData", json)
    }

    fun showQr(domain: String, api: String) {
        if(sdk == null) {
            initSdk(domain, api)
        }
        sdk?.showQR(this, true)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result launcher is created once per activity instance and is later handed to the
        // verification and transfer SDK calls.
        launcher = AnyPassSDK.createResultLauncher(this)
    }

    override fun onQrDidClose() {
        Log.e("QRShowing", "onQrDidClose")
    }
    override fun didScanQRSuccess(result: String) {
        Log.d("AnyPass", "QR success: $result")
    }

    override fun didScanQRFailure(code: String, message: String) {
        Log.e("AnyPass", "QR failed: code=$code message=$message")
    }
    override fun onShowQRFailed(qrError: String?, message: String?) {
        Log.e("QRShowing", "$qrError - $message")
    }

    override fun didAuthFail(qrError: String?, message: String?, json: String?) {
        Log.d("AnypassSDK", "didAuthFail: $qrError:$message:$json")
        try {
            // Two specific NG_ERROR messages are not reported to Dart; every other failure is
            // forwarded as a list of error and message, without the json.
            if((qrError == "NG_ERROR" && message == "\u96fb\u8a71\u756a\u53f7\u306e\u5931\u6557\u3092\u78ba\u8a8d\u3057\u307e\u3059\u3002") || (qrError == "NG_ERROR" && message == "\u96fb\u8a71\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093")) {

            }else {
                channelAnypass.invokeMethod("didAuthFail", listOf(qrError, message))
            }

        }catch (e : Exception) {

        }
    }

    override fun didAuthSuccess(qrError: String?, message: String?, json: String?) {
        Log.d("AnypassSDK","didAuthSuccess")
        try {
            // The stored UUID goes first in the list sent to Dart, followed by the error and
            // message; any exception, including one from the channel call, is swallowed.
            val anypassUUID = LocalStore(baseContext).uuid
            Log.d("AnypassSDK", "didAuthSuccess: $anypassUUID:$qrError:$message")
            channelAnypass.invokeMethod("didAuthSuccess", listOf(anypassUUID, qrError, message))
        }catch (e : Exception) {

        }
    }
}
