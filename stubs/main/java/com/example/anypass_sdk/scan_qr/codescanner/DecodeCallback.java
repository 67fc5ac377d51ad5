// Stand-in for the decode callback of the code-scanner library the SDK keeps here, which is not
// served.
package com.example.anypass_sdk.scan_qr.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
