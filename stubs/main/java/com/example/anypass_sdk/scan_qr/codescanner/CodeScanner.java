// Stand-in for the code-scanner library the SDK keeps here, which is not served: it previews
// android.hardware.Camera and decodes QR codes from each frame's luminance with ZXing.
package com.example.anypass_sdk.scan_qr.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

@SuppressWarnings("deprecation")
public class CodeScanner {
    private static Camera openCamera;

    private DecodeCallback decodeCallback;
    private Camera camera;
    private boolean previewing;

    public CodeScanner(Context context, CodeScannerView scannerView) {
    }

    /** The camera a scanner has open, or null; its preview frames go to that scanner's decoder. */
    public static Camera getOpenCamera() {
        return openCamera;
    }

    /** Scanning is always continuous here. */
    public void setScanMode(ScanMode scanMode) {
    }

    /** Focus is left to the camera here. */
    public void setAutoFocusEnabled(boolean enabled) {
    }

    /** Focus is left to the camera here. */
    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        if (previewing) {
            return;
        }
        if (camera == null) {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(640, 480);
            camera.setParameters(parameters);
            openCamera = camera;
        }
        camera.setPreviewCallback(this::decode);
        camera.startPreview();
        previewing = true;
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        previewing = false;
    }

    public void releaseResources() {
        if (camera != null) {
            camera.release();
            if (openCamera == camera) {
                openCamera = null;
            }
            camera = null;
        }
        previewing = false;
    }

    /** The frame is NV21: its first width * height bytes are the luminance. */
    private void decode(byte[] frame, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                frame, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No QR code in this frame.
            return;
        }
        decodeCallback.onDecoded(result);
    }
}
