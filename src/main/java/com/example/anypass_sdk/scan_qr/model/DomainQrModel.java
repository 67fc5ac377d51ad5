package com.example.anypass_sdk.scan_qr.model;

import androidx.annotation.Keep;

/**
 * The scanned QR's JSON: Gson fills the fields by their names, and leaves a missing one null.
 */
@Keep
public class DomainQrModel {
    public String domain;
    public String qr_code_id;
}
