// Stand-in for the scan modes of the code-scanner library the SDK keeps here, which is not served.
package com.example.anypass_sdk.scan_qr.codescanner;

public enum ScanMode {
    CONTINUOUS
}
