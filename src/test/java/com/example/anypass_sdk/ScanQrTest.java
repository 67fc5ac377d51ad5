/*
 * Drives the SDK's QR scanner end to end under Robolectric. open sets camera presence and the
 * permission grant, builds MainActivity, sets the SDK up through the anypass channel with a seat
 * JSON and calls scanQR, which adds the scanner dialog fragment. scan then pushes a synthetic
 * preview frame holding a QR code through the shadow camera. Each test checks the AnyPass log line
 * and the DialogErr text that the outcome produces. A last test checks DialogErr's close and
 * option callbacks for every TypeDialog.
 */
package com.example.anypass_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.dialog.DialogErr;
import com.example.anypass_sdk.dialog.TypeDialog;
import com.example.anypass_sdk.scan_qr.ScanQrDialogFragment;
import com.example.anypass_sdk.scan_qr.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fan.pasch.xgalx.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class ScanQrTest {
    /**
     * Four events: one whose window contains now and has one ticket, one whose window contains now
     * with no artist and no tickets, one whose window has ended and one whose window has not
     * begun; the scanner is expected to list only the first two.
     */
    private static final String SEATS = "{\"events\":["
            + "{\"artist_name\":\"Now Band\",\"seat_info_publish_start\":\"2000-01-01 00:00:00\",\"seat_info_publish_end\":\"2999-01-01 00:00:00\","
            + "\"tickets\":[{\"seat_type\":\"S\",\"ticket_type\":\"Adult\",\"number\":\"1\"}]},"
            + "{\"seat_info_publish_start\":\"2000-01-01 00:00:00\",\"seat_info_publish_end\":\"2999-01-01 00:00:00\"},"
            + "{\"artist_name\":\"Past Band\",\"seat_info_publish_start\":\"2000-01-01 00:00:00\",\"seat_info_publish_end\":\"2001-01-01 00:00:00\"},"
            + "{\"artist_name\":\"Next Band\",\"seat_info_publish_start\":\"2998-01-01 00:00:00\",\"seat_info_publish_end\":\"2999-01-01 00:00:00\"}]}";
    /**
     * Set by open and read afterwards for string resources, dialogs and started intents, so open
     * must run before any of these.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test because open sets the SDK up again through the channel and must
        // not inherit state from an earlier test.
        AuthenticationFlowTest.resetSdk();
    }

    /** MainActivity with the SDK set up from Dart, then scanQR for anypass.example. */
    private DialogFragment open(boolean camera, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (camera) {
            // The camera is registered with both the camera2 shadow and the legacy Camera shadow;
            // with camera false neither exists, and opening fails with NG_CAN_NOT_OPEN_CAMERA as
            // withoutACameraItReportsNgCanNotOpenCamera checks.
            shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        }
        if (granted) {
            // The grant has to exist before the activity is built; when it is left out, scanQR
            // requests CAMERA and the denied test answers that request itself.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        dart.callMethod("anypass", "init", Map.of("web", "https://anypass.example", "api", "http://127.0.0.1:9/"));
        // setQrJson hands SEATS over through the same channel a Dart caller uses, which is where
        // the scanner's seat list comes from.
        dart.callMethod("anypass", "setQrJson", Map.of("domain", "", "api", "", "json", SEATS));
        AnyPassSDK.getInstance().scanQR(main, "anypass.example");
        // scanQR only commits a fragment transaction, so the main looper must idle before the
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if nothing was added under this tag, in which case a later requireView throws.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ScanQrDialogFragment");
    }

    /** Shows the camera a frame holding a QR code of `text`. */
    private static void scan(String text) throws Exception {
        // Example: the 400x400 module matrix sits at x 120 to 519 and y 40 to 439, which centres
        // it in the 640x480 frame with 40-pixel margins above and below.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // YUV 4:2:0 size, a 640*480 luma plane plus half as many chroma bytes, 460800 in all; only
        // the luma plane is written and the chroma bytes stay zero.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // A pixel is dark only inside the code's square where its module is set;
                // everything else is white, including the quiet zone that QRCodeWriter puts inside
                // the matrix.
                boolean black = x >= 120 && x < 520 && y >= 40 && y < 440 && qr.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (black ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback on the camera that the scanner currently
        // holds open.
        shadowOf(CodeScanner.getOpenCamera()).invokePreviewCallback(frame);
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnyPass");
        // Null when nothing has been logged under the tag, otherwise the newest message.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** The last error dialog shown (the scanner's own dialog may have been shown after it). */
    private static Dialog errDialog() {
        // Searches from the newest shown dialog backwards; if no DialogErr was ever shown, the
        // index drops below zero and get throws, failing the test.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof DialogErr) {
                return shown.get(i);
            }
        }
    }

    private static String dialogText(int id) {
        // Always reads from the newest DialogErr, so after one is closed the next call sees the
        // dialog for the next error.
        return ((TextView) errDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void scanQrAcceptsOnlyItsDomainAndReportsBadCodes() throws Exception {
        // With a camera present and granted, the scanner opens and shows its seat panel.
        DialogFragment fragment = open(true, true);
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.ll_info).getVisibility());
        RecyclerView seats = fragment.requireView().findViewById(R.id.rcl_info);
        // Two of the four events are listed, because the events whose windows have ended or not
        // yet begun are left out.
        assertEquals(2, seats.getAdapter().getItemCount());
        // The RecyclerView creates no child rows until it is measured and laid out, so without
        // these two calls getChildAt(0) would be null.
        seats.measure(0, 0);
        seats.layout(0, 0, 500, 1000);
        View row = seats.getChildAt(0);
        assertEquals("Now Band", ((TextView) row.findViewById(R.id.tv_artist_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rcl_ticket).getVisibility());
        // A row bound again to the event without tickets shows none of the last one's.
        ((RecyclerView.Adapter) seats.getAdapter()).bindViewHolder(seats.getChildViewHolder(row), 1);
        assertEquals(View.GONE, row.findViewById(R.id.rcl_ticket).getVisibility());

        // Each row holds the scanned text, the code expected in the log and the string resource
        // that follows message=: plain text, JSON with a domain but no qr_code_id, and JSON with
        // neither field.
        Object[][] bad = {{"hello", "NG_QR_NOT_JSON", R.string.ng_qr_not_json},
                {"{\"domain\":\"anypass.example\"}", "NG_QR_DOMAIN_OR_ID_NULL", R.string.ng_qr_domain_or_id_null},
                {"{\"other\":1}", "NG_QR_DOMAIN_AND_ID_NULL", R.string.ng_qr_doamin_and_id_null}};
        for (Object[] c : bad) {
            scan((String) c[0]);
            // Failures log as QR failed: code=X message=Y, while the dialog shows the same generic
            // text for all three codes.
            assertEquals("QR failed: code=" + c[1] + " message=" + main.getString((Integer) c[2]), lastLog());
            assertEquals(main.getString(R.string.err_scan_qr_dialog_content), dialogText(R.id.tv_content));
            errDialog().findViewById(R.id.btn_close).performClick(); // scanning goes on
        }

        // A wrong domain shows its own dialog text but logs nothing, so the count taken here must
        // be unchanged afterwards.
        int logged = ShadowLog.getLogsForTag("AnyPass").size();
        scan("{\"domain\":\"other.example\",\"qr_code_id\":\"1\"}");
        assertEquals(main.getString(R.string.err_scan_qr_dialog_content_wrong_domain), dialogText(R.id.tv_content));
        assertEquals(logged, ShadowLog.getLogsForTag("AnyPass").size());
        errDialog().findViewById(R.id.btn_close).performClick();

        // A code with the matching domain and an id logs the raw text, leaves no camera open, and
        // removes the fragment once the looper runs.
        scan("{\"domain\":\"anypass.example\",\"qr_code_id\":\"1\"}");
        assertEquals("QR success: {\"domain\":\"anypass.example\",\"qr_code_id\":\"1\"}", lastLog());
        assertNull(CodeScanner.getOpenCamera());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());

        // Without a listener a bad code still shows its dialog.
        new ScanQrDialogFragment().show(main.getSupportFragmentManager(), null);
        // Idling lets the show transaction run so that the scanner opens its camera before scan
        // needs it.
        shadowOf(Looper.getMainLooper()).idle();
        scan("hello");
        assertEquals(main.getString(R.string.err_scan_qr_dialog_content), dialogText(R.id.tv_content));
    }

    @Test
    public void withoutACameraItReportsNgCanNotOpenCamera() {
        // No camera is registered but the permission is granted, so opening fails at once and the
        // failure is logged and shown with the can-not-open title.
        DialogFragment fragment = open(false, true);
        assertEquals("QR failed: code=NG_CAN_NOT_OPEN_CAMERA message=" + main.getString(R.string.msg_can_not_open_cam), lastLog());
        assertEquals(main.getString(R.string.title_can_not_open_cam), dialogText(R.id.tv_title));
        errDialog().findViewById(R.id.btn_option).performClick();
        assertNull(shadowOf(main).getNextStartedActivity()); // only the permission dialog opens settings
        // Pressing option on this dialog also removes the scanner fragment once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void deniedCameraShowsThePermissionDialogWhoseOptionOpensSettings() {
        // A camera is present but not granted, so scanQR asks for CAMERA; the request code is read
        // back and answered as denied through the activity.
        open(true, false);
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("QR failed: code=NG_CAN_NOT_OPEN_CAMERA message=" + main.getString(R.string.msg_can_not_open_cam), lastLog());
        errDialog().findViewById(R.id.btn_option).performClick();
        // The permission dialog's option starts the app-details settings screen for this app's own
        // package.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:fan.pasch.xgalx", settings.getDataString());
    }

    @Test
    public void dialogErrCloseReportsTrueOnlyForTheCameraTypes() {
        // DialogErr is built directly on a plain MainActivity here, without the scanner.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        DialogErr.IOnPressFromDialog listener = new DialogErr.IOnPressFromDialog() {
            @Override
            public void onPressCloseDialog(boolean flag, TypeDialog type) {
                calls.add("close " + flag + " " + type);
            }

            @Override
            public void onPressOptionDialog(boolean flag, TypeDialog type) {
                calls.add("option " + flag + " " + type);
            }
        };
        // Every TypeDialog value is tried with each button on a fresh dialog, and each press must
        // dismiss it.
        for (TypeDialog type : TypeDialog.values()) {
            for (int button : new int[]{R.id.btn_close, R.id.btn_option}) {
                Dialog dialog = new DialogErr(activity, activity, "t", "c", listener, true, true, "o", type);
                dialog.show();
                dialog.findViewById(button).performClick();
                assertFalse(dialog.isShowing());
            }
        }
        // Option always reports true; close reports true only for err_cam and err_per_cam and
        // false for err_content and none, and the expected order follows TypeDialog.values().
        assertEquals(Arrays.asList("close true err_cam", "option true err_cam", "close true err_per_cam",
                "option true err_per_cam", "close false err_content", "option true err_content",
                "close false none", "option true none"), calls);
    }
}
