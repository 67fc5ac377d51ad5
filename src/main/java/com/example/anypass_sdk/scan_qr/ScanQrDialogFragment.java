/*
 * Shows a continuous camera QR scanner with the currently published event seat information above
 * it, and reports each outcome to an optional listener. onCreateView reads the expected domain
 * from the arguments, builds the scanner and fills the seat list from locally stored JSON. It then
 * shows a camera error if the device lists no cameras, or else checks or requests the camera
 * permission. Each decoded text must be JSON with a domain and a QR code id, and it is accepted
 * only when the domain equals the expected one; failures stop the preview and show an error
 * dialog. The dialog callbacks resume scanning after content errors or open app settings after a
 * permission denial, while onResume and onStop start and tear down the preview.
 */
package com.example.anypass_sdk.scan_qr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.anypass_sdk.AnyPassSDK;
import com.example.anypass_sdk.R;
import com.example.anypass_sdk.dialog.DialogErr;
import com.example.anypass_sdk.dialog.TypeDialog;
import com.example.anypass_sdk.events.Converter;
import com.example.anypass_sdk.events.model.EventSeat;
import com.example.anypass_sdk.events.model.SyncEventModel;
import com.example.anypass_sdk.scan_qr.codescanner.AutoFocusMode;
import com.example.anypass_sdk.scan_qr.codescanner.CodeScanner;
import com.example.anypass_sdk.scan_qr.codescanner.CodeScannerView;
import com.example.anypass_sdk.scan_qr.codescanner.ScanMode;
import com.example.anypass_sdk.scan_qr.model.DomainQrModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQrDialogFragment extends DialogFragment implements DialogErr.IOnPressFromDialog {
    private CodeScannerView scannerView;
    private CodeScanner codeScanner;
    private DialogErr dialogCamErr;
    private DialogErr dialogCamPermission;
    /**
     * Optional: every report is skipped while it is null, so it must be set through
     * setOnCheckSuccessDomainListener before showing the dialog to receive results.
     */
    private ICheckScanQRSuccess iCheckScanQRSuccess;
    private ConstraintLayout llInfo;
    private RecyclerView rclEventSeat;
    /**
     * Status codes passed as the first argument of iOnDidScanQRFailure.
     */
    private static final String NG_CAN_NOT_OPEN_CAMERA = "NG_CAN_NOT_OPEN_CAMERA";
    private static final String NG_QR_NOT_JSON = "NG_QR_NOT_JSON";
    private static final String NG_QR_DOMAIN_AND_ID_NULL = "NG_QR_DOMAIN_AND_ID_NULL";
    private static final String NG_QR_DOMAIN_OR_ID_NULL = "NG_QR_DOMAIN_OR_ID_NULL";
    /**
     * Expected domain. It stays null when the fragment has no arguments, and then equals() in the
     * decode callback is false for every scanned domain, so every code with both fields filled is
     * rejected as a wrong domain.
     */
    private String domainFromDemo;
    public static final String KEY_PUT_STRING_DOMAIN = "KEY_PUT_STRING_DOMAIN";

    /**
     * Registered as a field initializer because AndroidX requires registration before the fragment
     * is started. On denial, if the system would still show a rationale, the scan dialog just
     * closes. Otherwise a dialog offering the settings screen replaces any camera error dialog and
     * the failure is reported.
     */
    private final ActivityResultLauncher<String> requestPermissionCameraLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    startScan();
                } else {
                    // requireContext and requireActivity throw IllegalStateException if the
                    // fragment is no longer attached when the result arrives, so the error path is
                    // caught and skipped.
                    try {
                        if (dialogCamErr != null && dialogCamErr.isShowing()) {
                            dialogCamErr.dismiss();
                        }
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            dismiss();
                        } else {
                            dialogCamPermission = new DialogErr(requireContext(), requireActivity()
                                    , getString(R.string.title_can_not_open_cam)
                                    , getString(R.string.msg_can_not_open_cam)
                                    , this, true, true
                                    , getString(R.string.open_setting), TypeDialog.err_per_cam);
                            dialogCamPermission.show();
                            if (iCheckScanQRSuccess != null) {
                                iCheckScanQRSuccess.iOnDidScanQRFailure(NG_CAN_NOT_OPEN_CAMERA, getString(R.string.msg_can_not_open_cam));
                            }
                        }

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

    @Override
    public int getTheme() {
        return R.style.DialogScanTheme;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_qr, container, false);
        // Arguments without the key give an empty domain, which matches only a scanned domain that
        // is also empty, and empty domains are rejected before that comparison.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            domainFromDemo = bundle.getString(KEY_PUT_STRING_DOMAIN, "");
        }
        scannerView = view.findViewById(R.id.code_scan_view);
        ImageView imgClose = view.findViewById(R.id.btn_hide_scan);
        llInfo = view.findViewById(R.id.ll_info);
        rclEventSeat = view.findViewById(R.id.rcl_info);
        setupScan();
        // Fills the seat panel from event JSON kept in the SDK's local store; this does not depend
        // on camera access.
        setEventPms(AnyPassSDK.getInstance().getLocalStore().getEventCamJson());
        imgClose.setOnClickListener(view1 -> {
            stopScan();
            dismiss();
        });
        // When no camera is listed, any permission dialog is closed first so that only the camera
        // error is shown.
        if (!checkCameras(requireContext())) {
            //can not open camera
            try {
                if (dialogCamPermission != null && dialogCamPermission.isShowing()) {
                    dialogCamPermission.dismiss();
                }
                dialogCamErr = new DialogErr(requireContext(), requireActivity()
                        , getString(R.string.title_can_not_open_cam)
                        , getString(R.string.msg_can_not_open_cam)
                        , this, true, true
                        , getString(R.string.open_setting), TypeDialog.err_cam);
                dialogCamErr.show();
                if (iCheckScanQRSuccess != null) {
                    iCheckScanQRSuccess.iOnDidScanQRFailure(NG_CAN_NOT_OPEN_CAMERA, getString(R.string.msg_can_not_open_cam));
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        } else {
            checkPermissionCamera();
        }
        return view;
    }

    /**
     * Keeps only events whose seat info publish window strictly contains the current time (start <
     * now < end). Events with a missing or unparsable bound are left out. With nothing kept, or on
     * any exception, the info panel and list keep the visibility they have in the layout.
     */
    private void setEventPms(String jsEventSeat) {
        try {
            String data = jsEventSeat;
            if (data == null || data.isEmpty()) {
                return;
            }
            SyncEventModel syncEventModel = new Gson().fromJson(data, SyncEventModel.class);
            if (syncEventModel == null) {
                return;
            }
            if (syncEventModel.events != null && !syncEventModel.events.isEmpty()) {
                Date currentDate = new Date();
                List<EventSeat> eventSeatList = new ArrayList<>();
                for (EventSeat eventSeat : syncEventModel.events) {
                    if (eventSeat.seatInfoPublishStart != null && eventSeat.seatInfoPublishEnd != null) {
                        Date pmsSeatInfoPublishStart = Converter.getDateTimeFromString(eventSeat.seatInfoPublishStart);
                        Date pmsSeatInfoPublishEnd = Converter.getDateTimeFromString(eventSeat.seatInfoPublishEnd);
                        if (pmsSeatInfoPublishStart != null && pmsSeatInfoPublishEnd != null
                                && currentDate.getTime() > pmsSeatInfoPublishStart.getTime()
                                && pmsSeatInfoPublishEnd.getTime() > currentDate.getTime()) {
                            eventSeatList.add(eventSeat);
                        }
                    }
                }
                if (eventSeatList.isEmpty()) {
                    return;
                }

                llInfo.setVisibility(View.VISIBLE);
                rclEventSeat.setVisibility(View.VISIBLE);
                // true is passed as isScan, and the adapter hands it on to each nested ticket
                // adapter.
                EventPmsScanAdapter eventPmsAdapter = new EventPmsScanAdapter(getContext(), eventSeatList, true);
                LinearLayoutManager layoutManagers = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                rclEventSeat.setLayoutManager(layoutManagers);
                rclEventSeat.setAdapter(eventPmsAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CONTINUOUS mode keeps decoding after each result, so the callback can fire repeatedly for
     * the same code. Every branch that reacts to a non-empty text calls stopScan first, directly
     * or through showDialogErrContent. The handling runs on the UI thread because it shows dialogs
     * and dismisses the fragment.
     */
    private void setupScan() {
        try {
            codeScanner = new CodeScanner(requireContext(), scannerView);
            codeScanner.setScanMode(ScanMode.CONTINUOUS);
            codeScanner.setAutoFocusEnabled(true);
            codeScanner.setAutoFocusMode(AutoFocusMode.CONTINUOUS);
            codeScanner.setDecodeCallback(result -> requireActivity().runOnUiThread(() -> {
                // Empty text is ignored and the scanner keeps running.
                if (!result.getText().isEmpty()) {
                    DomainQrModel domainQrModel = null;
                    try {
                        // only validates that the scanned content is JSON
                        new JSONObject(result.getText());
                    } catch (JSONException err) {
                        showDialogErrContent(NG_QR_NOT_JSON, getString(R.string.ng_qr_not_json));
                        return;
                    }
                    // A Gson failure is swallowed; domainQrModel stays null and is reported as
                    // both fields missing.
                    try {
                        domainQrModel = new Gson().fromJson(result.getText(), DomainQrModel.class);
                    } catch (Exception ignored) {

                    }
                    if (domainQrModel == null) {
                        showDialogErrContent(NG_QR_DOMAIN_AND_ID_NULL, getString(R.string.ng_qr_doamin_and_id_null));
                    } else if (domainQrModel.domain == null && domainQrModel.qr_code_id == null) {
                        showDialogErrContent(NG_QR_DOMAIN_AND_ID_NULL, getString(R.string.ng_qr_doamin_and_id_null));
                    } else if (domainQrModel.domain != null && domainQrModel.qr_code_id != null
                            && !domainQrModel.domain.isEmpty() && !domainQrModel.qr_code_id.isEmpty()) {
                        if (domainQrModel.domain.equals(domainFromDemo)) {
                            stopScan();
                            dismiss();
                            if (iCheckScanQRSuccess != null) {
                                // The listener receives result.toString(), not the text read by
                                // getText() above.
                                iCheckScanQRSuccess.iOnDidScanQRSuccess(result.toString());
                            }
                        } else {
                            // A wrong domain shows its own dialog and does not notify the
                            // listener. Its err_content type makes closing it restart the scan.
                            stopScan();
                            DialogErr dialogErr = new DialogErr(requireContext(), requireActivity()
                                    , getString(R.string.err_scan_qr_dialog_title)
                                    , getString(R.string.err_scan_qr_dialog_content_wrong_domain)
                                    , this, false, true
                                    , getString(R.string.err_scan_qr_dialog_title), TypeDialog.err_content);
                            dialogErr.show();
                        }
                    } else {
                        showDialogErrContent(NG_QR_DOMAIN_OR_ID_NULL, getString(R.string.ng_qr_domain_or_id_null));
                    }
                }
            }));
            // Here the preview starts only if permission is already held; otherwise startScan runs
            // after the permission is granted.
            if (isGrantedCamera()) {
                codeScanner.startPreview();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also restarts the preview after the settings screen returns, and picks up a permission
        // granted there.
        startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping also releases the camera, so another app or screen can use it while this dialog
        // is not visible.
        stopScan();
    }

    public interface ICheckScanQRSuccess {
        void iOnDidScanQRSuccess(String content);

        void iOnDidScanQRFailure(String statusCode, String msg);
    }

    /**
     * Starts the preview only with camera permission and while the scanner view is not in the
     * activated state.
     */
    public void startScan() {
        if (isGrantedCamera() && !scannerView.isActivated()) {
            codeScanner.startPreview();
        }
    }

    /**
     * Relies on codeScanner having been built by setupScan during onCreateView.
     */
    public void stopScan() {
        codeScanner.stopPreview();
        codeScanner.releaseResources();
    }

    public void setOnCheckSuccessDomainListener(ICheckScanQRSuccess iCheckScanQRSuccess) {
        this.iCheckScanQRSuccess = iCheckScanQRSuccess;
    }

    public boolean isGrantedCamera() {
        return ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false both when the camera list is empty and when reading the list fails.
     */
    public boolean checkCameras(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int camCount;
        try {
            camCount = manager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
        return camCount > 0;
    }

    /**
     * A denied permission is not handled here; the result goes to requestPermissionCameraLauncher.
     */
    public void checkPermissionCamera() {
        if (isGrantedCamera()) {
            startScan();
        } else {
            requestPermissionCameraLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPressCloseDialog(boolean isClickBtnHeader, TypeDialog typeDialog) {
        if (isClickBtnHeader) {
            dismiss();
        }
        if (typeDialog == TypeDialog.err_content) {
            startScan();
        }
    }

    @Override
    public void onPressOptionDialog(boolean isClickBtnHeader, TypeDialog typeDialog) {
        if (isClickBtnHeader) {
            dismiss();
        }
        if (typeDialog == TypeDialog.err_per_cam) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + requireContext().getPackageName());
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Stops the preview so the same code is not decoded again while the dialog is shown. The
     * dialog body always uses the generic content string; msg reaches only the listener.
     */
    public void showDialogErrContent(String statusCode, String msg) {
        stopScan();
        DialogErr dialogErr = new DialogErr(requireContext(), requireActivity()
                , getString(R.string.err_scan_qr_dialog_title)
                , getString(R.string.err_scan_qr_dialog_content)
                , this, false, true
                , getString(R.string.err_scan_qr_dialog_title), TypeDialog.err_content);
        dialogErr.show();
        if (iCheckScanQRSuccess != null) {
            iCheckScanQRSuccess.iOnDidScanQRFailure(statusCode, msg);
        }
    }
}
