/*
 * Holds the self-scan modal text in English and Japanese, plus the start and end of its publish
 * window, all as plain strings. It has no @SerializedName annotations, so Gson matches JSON keys
 * to these snake_case field names exactly. Callers reach it through SyncEventModel.selfScan.
 */
package com.example.anypass_sdk.events.model;

public class SelfScan {

    /**
     * The private fields are filled by Gson reflection without going through the setters, and the
     * accessors exist for callers.
     */
    private String self_scan_modal_text_en;

    private String self_scan_modal_text_ja;

    private String self_scan_modal_text_publish_end;

    private String self_scan_modal_text_publish_start;

    public String getSelf_scan_modal_text_en() {
        return self_scan_modal_text_en;
    }

    public String getSelf_scan_modal_text_ja() {
        return self_scan_modal_text_ja;
    }

    public String getSelf_scan_modal_text_publish_end() {
        return self_scan_modal_text_publish_end;
    }

    public String getSelf_scan_modal_text_publish_start() {
        return self_scan_modal_text_publish_start;
    }

    public void setSelf_scan_modal_text_en(String self_scan_modal_text_en) {
        this.self_scan_modal_text_en = self_scan_modal_text_en;
    }

    public void setSelf_scan_modal_text_ja(String self_scan_modal_text_ja) {
        this.self_scan_modal_text_ja = self_scan_modal_text_ja;
    }

    public void setSelf_scan_modal_text_publish_end(String self_scan_modal_text_publish_end) {
        this.self_scan_modal_text_publish_end = self_scan_modal_text_publish_end;
    }

    public void setSelf_scan_modal_text_publish_start(String self_scan_modal_text_publish_start) {
        this.self_scan_modal_text_publish_start = self_scan_modal_text_publish_start;
    }
}
