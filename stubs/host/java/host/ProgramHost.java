// Stand-in host that starts the program: MainActivity runs under Robolectric, and this class plays
// Flutter's Dart side and the parts of the system and of the AnyPass web pages that Robolectric
// doesn't play (the SIM, sensors and camera, the user's taps and answers, the activity stack, the
// pages' navigation and postMessage), and the app that embeds the SDK (it opens the QR scanner and
// starts FlutterAnypassSDKActivity). It reads the script named by -Dscript, one step a line (see
// README.md), and prints what comes back. Surefire runs it only when asked: -Dtest=ProgramHost.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.anypass_sdk.AnyPassSDK;
import com.example.anypass_sdk.scan_qr.codescanner.CodeScanner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import fan.pasch.xgalx.FlutterAnypassSDKActivity;
import fan.pasch.xgalx.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class ProgramHost {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /** The activity stack, top first, and the request code each one's result goes back under. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    private final Map<PermissionsRequest, Boolean> answered = new IdentityHashMap<>();
    private final Map<Dialog, String> dialogs = new IdentityHashMap<>();
    private final Map<WebView, String> pages = new IdentityHashMap<>();
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        // Retrofit answers on the main thread when it finds itself on Android, which it tells by
        // the VM's name; under Robolectric that is the JVM's.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        List<String> script = Files.readAllLines(Path.of(System.getProperty("script", "-Dscript=FILE is missing")));
        VerifyPhoneServer server = VerifyPhoneServer.start(0);
        try {
            say("activity starts MainActivity");
            stack.push(Robolectric.buildActivity(MainActivity.class).setup());
            dart = ((MainActivity) top()).getFlutterEngine().getDartExecutor();
            dart.setInvocationListener(call ->
                    say("dart gets " + call.channel + " " + call.method + " " + str(call.arguments)));
            for (String line : script) {
                line = line.strip().replace("$API", server.baseUrl());
                if (!line.isEmpty() && !line.startsWith("#") && !stack.isEmpty()) {
                    System.out.println("> " + line);
                    step(line);
                    settle();
                }
            }
        } finally {
            server.stop();
        }
    }

    private void step(String line) throws Exception {
        String command = line.split("\\s+", 2)[0];
        String[] a = line.split("\\s+", switch (command) {
            case "call", "view", "sdkactivity" -> 4;
            case "device", "post" -> 3;
            default -> 2;
        });
        switch (command) {
            case "call" -> dart.callMethod(a[1], a[2], json(a, 3), new Printer("reply to " + a[2] + ": "));
            case "listen" -> dart.listen(a[1], null, new Printer("event on " + a[1] + ": "));
            case "cancel" -> dart.cancel(a[1], null);
            case "view" -> {
                // Flutter gives the view its widget's box, here the whole screen, unless the view's
                // layout params fix its size.
                View view = ((MainActivity) stack.getLast().get()).getFlutterEngine()
                        .createPlatformView(a[1], Integer.parseInt(a[2]), json(a, 3)).getView();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                DisplayMetrics screen = app.getResources().getDisplayMetrics();
                int width = params != null && params.width >= 0 ? params.width : screen.widthPixels;
                int height = params != null && params.height >= 0 ? params.height : screen.heightPixels;
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                say("view " + a[2] + " is a " + view.getClass().getSimpleName()
                        + " of " + view.getWidth() + "x" + view.getHeight());
            }
            case "device" -> device(a[1], a[2]);
            case "grant" -> shadowOf(app).grantPermissions(a[1].contains(".") ? a[1] : "android.permission." + a[1]);
            case "post" -> {
                // The page's script calls NAME.postMessage(JSON).
                Object bridge = shadowOf(webView()).getJavascriptInterface(a[1]);
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, a[2]);
            }
            case "open" -> {
                // The page navigates: the WebView asks the app's client, then loads the URL unless
                // the client took it or loaded a page itself.
                WebView web = webView();
                String before = page(web);
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, a[1]) && page(web).equals(before)) {
                    web.loadUrl(a[1]);
                }
            }
            case "scanqr" -> AnyPassSDK.getInstance().scanQR((FragmentActivity) top(), a[1]);
            case "sdkactivity" -> {
                // The Flutter plugin that embeds the SDK sets the activity's domains and channel,
                // then starts it.
                FlutterAnypassSDKActivity.Companion.setDomain(a[1]);
                FlutterAnypassSDKActivity.Companion.setVerifyPhoneDomain(a[2]);
                FlutterAnypassSDKActivity.Companion.setEventChannel(new MethodChannel(dart, a[3]));
                top().startActivity(new Intent(top(), FlutterAnypassSDKActivity.class));
            }
            case "scan" -> scan(a[1]);
            case "tap" -> tap(a[1]);
            case "wait" -> {
                // Time passes on the main looper, and in real time for background work such as the
                // calls to the verify-phone stand-in.
                for (long left = Long.parseLong(a[1]); left > 0 && !stack.isEmpty(); left -= 10) {
                    Thread.sleep(Math.min(10, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
                    settle();
                }
            }
            default -> throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** The SIM's phone number and network country, orientation in degrees, auto-rotate, a camera. */
    private void device(String key, String value) throws Exception {
        switch (key) {
            case "phone" -> shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(value);
            case "country" -> shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(value);
            case "orientation" -> {
                // Gravity as the accelerometer reads it with the device turned that far clockwise.
                double angle = Math.toRadians(90 - Integer.parseInt(value));
                float[] gravity = {(float) (-9.81 * Math.cos(angle)), (float) (9.81 * Math.sin(angle)), 0f};
                shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity)
                                .setTimestamp(System.nanoTime()).build());
            }
            case "autorotate" -> Settings.System.putInt(app.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, "on".equals(value) ? 1 : 0);
            case "camera" -> {
                CameraManager cameras = app.getSystemService(CameraManager.class);
                ShadowCamera.clearCameraInfo();
                if (cameras.getCameraIdList().length > 0) {
                    shadowOf(cameras).removeCamera("0");
                }
                if ("on".equals(value)) {
                    shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
                    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
                }
            }
            default -> throw new IllegalArgumentException("unknown device key: " + key);
        }
    }

    /** The open camera sees the image: a 640x480 NV21 frame of its luminance, fitted in the middle. */
    private void scan(String file) throws Exception {
        Camera camera = CodeScanner.getOpenCamera();
        if (camera == null) {
            say("no camera is open");
            return;
        }
        BufferedImage image = ImageIO.read(new File(file));
        BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, 640, 480);
        double scale = 0.8 * Math.min(640.0 / image.getWidth(), 480.0 / image.getHeight());
        int width = (int) (image.getWidth() * scale);
        int height = (int) (image.getHeight() * scale);
        graphics.drawImage(image, (640 - width) / 2, (480 - height) / 2, width, height, null);
        graphics.dispose();
        byte[] nv21 = Arrays.copyOf(((DataBufferByte) frame.getRaster().getDataBuffer()).getData(), 640 * 480 * 3 / 2);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Clicks the shown view with that id name in the topmost window that has one. */
    private void tap(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View target = views(windows()).stream().filter(view -> id != 0 && view.getId() == id && view.isShown())
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no view with id " + name + " shows"));
        target.performClick();
    }

    /** Runs what is due on the main looper, then plays the system's part until nothing changes. */
    private void settle() throws Exception {
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = startActivities() || finishActivity() || answerPermissions();
            showDialogsAndPages();
        }
    }

    private boolean startActivities() throws Exception {
        List<IntentForResult> started = new ArrayList<>();
        for (IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (IntentForResult next : started) {
            Intent intent = next.intent;
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                continue; // The system's permission dialog, played by answerPermissions.
            } else if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                say("activity starts outside the app: " + intent.getAction() + " " + intent.getData()
                        + " " + extras(intent));
                continue;
            }
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            say("activity starts " + type.getSimpleName() + (next.requestCode >= 0 ? " for a result " : " ")
                    + extras(intent));
            ActivityController<? extends Activity> caller = stack.peek();
            caller.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.push(controller);
            requestCodes.put(controller.get(), next.requestCode);
            controller.setup();
            caller.stop();
        }
        return !started.isEmpty();
    }

    /** A finished top activity goes; its result goes back to the one below, which resumes. */
    private boolean finishActivity() {
        if (!top().isFinishing()) {
            return false;
        }
        ActivityController<? extends Activity> finished = stack.pop();
        int code = shadowOf(finished.get()).getResultCode();
        Intent data = shadowOf(finished.get()).getResultIntent();
        say("activity finishes " + finished.get().getClass().getSimpleName() + " with result "
                + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : code)
                + " " + extras(data));
        finished.pause();
        if (!stack.isEmpty()) {
            stack.peek().restart();
            if (requestCodes.getOrDefault(finished.get(), -1) >= 0) {
                shadowOf(top()).callOnActivityResult(requestCodes.get(finished.get()), code, data);
            }
            stack.peek().resume();
        }
        finished.stop().destroy();
        return true;
    }

    /** The system asks the user; the answer goes back once every permission asked for is granted. */
    private boolean answerPermissions() {
        PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || Boolean.TRUE.equals(answered.get(request))) {
            return false;
        } else if (answered.put(request, false) == null) {
            say("permission asked: " + String.join(", ", request.requestedPermissions));
        }
        int[] results = Arrays.stream(request.requestedPermissions).mapToInt(top()::checkSelfPermission).toArray();
        if (Arrays.stream(results).anyMatch(result -> result != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        answered.put(request, true);
        say("permission granted: " + String.join(", ", request.requestedPermissions));
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private void showDialogsAndPages() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !dialogs.containsKey(dialog)) {
                dialogs.put(dialog, dialogName(dialog));
                List<String> texts = views(List.of(dialog.getWindow().getDecorView())).stream()
                        .filter(view -> view instanceof TextView text && view.isShown() && text.getText().length() > 0)
                        .map(view -> ((TextView) view).getText().toString()).toList();
                say("dialog shows " + dialogs.get(dialog) + " " + str(texts));
            }
        }
        dialogs.entrySet().removeIf(shown -> !shown.getKey().isShowing() && say("dialog closes " + shown.getValue()));
        for (View view : views(windows())) {
            if (view instanceof WebView web && shadowOf(web).getLastLoadedUrl() != null
                    && !page(web).equals(pages.put(web, page(web)))) {
                say("page " + shadowOf(web).getLastLoadedUrl()
                        + " headers " + str(shadowOf(web).getLastAdditionalHttpHeaders()));
            }
        }
    }

    /** The DialogFragment that owns the dialog, or else the dialog's own class. */
    private String dialogName(Dialog dialog) {
        List<Fragment> fragments = top() instanceof FragmentActivity activity
                ? activity.getSupportFragmentManager().getFragments() : List.of();
        return fragments.stream()
                .filter(fragment -> fragment instanceof DialogFragment owner && owner.getDialog() == dialog)
                .map(fragment -> fragment.getClass().getSimpleName())
                .findFirst().orElse(dialog.getClass().getSimpleName());
    }

    /** Tells one page load from the next: each load with headers keeps them in a new map. */
    private static String page(WebView web) {
        return shadowOf(web).getLastLoadedUrl() + " "
                + System.identityHashCode(shadowOf(web).getLastAdditionalHttpHeaders());
    }

    private WebView webView() {
        return (WebView) views(List.of(top().getWindow().getDecorView())).stream()
                .filter(view -> view instanceof WebView).findFirst()
                .orElseThrow(() -> new IllegalStateException("the top activity shows no web page"));
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** The showing dialogs, latest first, then the top activity's window. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(0, dialog.getWindow().getDecorView());
            }
        }
        windows.add(top().getWindow().getDecorView());
        return windows;
    }

    /** The views in these windows, each before its children. */
    private static List<View> views(List<View> roots) {
        List<View> found = new ArrayList<>();
        for (View view : roots) {
            found.add(view);
            for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
                found.addAll(views(List.of(group.getChildAt(i))));
            }
        }
        return found;
    }

    private static Object json(String[] words, int index) {
        return words.length > index ? GSON.fromJson(words[index], Object.class) : null;
    }

    private static String extras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? "{}" : extras.toString().replaceFirst("^Bundle\\[(.*)]$", "$1");
    }

    private static String str(Object value) {
        return GSON.toJson(value);
    }

    private static boolean say(String text) {
        System.out.println("  " + text);
        return true;
    }

    /** Dart's side of a call or of a stream: prints what native code answers or sends. */
    private record Printer(String prefix) implements MethodChannel.Result, DartExecutor.EventListener {
        public void success(Object value) {
            say(prefix + str(value));
        }

        public void error(String code, String message, Object details) {
            say(prefix + "error " + code + " " + message + " " + str(details));
        }

        public void notImplemented() {
            say(prefix + "not implemented");
        }

        public void onEvent(Object event) {
            success(event);
        }

        public void onError(String code, String message, Object details) {
            error(code, message, details);
        }

        public void onEndOfStream() {
            say(prefix + "end of stream");
        }
    }
}
