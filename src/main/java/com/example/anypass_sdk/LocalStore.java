/*
 * Persists the SDK's identifiers and event data as strings in one private preferences file, with
 * one key per value. Every getter goes through getString and every setter through putString.
 * putString's apply() updates the in-memory copy at once, so an immediate get sees the new value,
 * while the write to disk happens later in the background.
 */
package com.example.anypass_sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's values in SharedPreferences. A value never set reads as "".
 */
public class LocalStore {
    /**
     * Every LocalStore opens this same file whatever context it gets, so all instances share the
     * same values.
     */
    private static final String PREFERENCES_NAME = "anypass_sdk";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_EVENT_QR_JSON = "event_qr_json";
    private static final String KEY_EVENT_CAM_JSON = "event_cam_json";
    private static final String KEY_ACCOUNT_NAME = "account_name";

    private final SharedPreferences preferences;

    public LocalStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getUUID() {
        return getString(KEY_UUID);
    }

    public void setUUID(UUID uuid) {
        // Stores the 36-character text form, with hex groups of 8-4-4-4-12 digits; getUUID returns
        // that text, not a UUID object.
        putString(KEY_UUID, uuid.toString());
    }

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getEventQrJson() {
        return getString(KEY_EVENT_QR_JSON);
    }

    public void setEventQrJson(String json) {
        putString(KEY_EVENT_QR_JSON, json);
    }

    public String getEventCamJson() {
        return getString(KEY_EVENT_CAM_JSON);
    }

    public void setEventCamJson(String json) {
        putString(KEY_EVENT_CAM_JSON, json);
    }

    public String getAccountName() {
        return getString(KEY_ACCOUNT_NAME);
    }

    public void setAccountName(String accountName) {
        putString(KEY_ACCOUNT_NAME, accountName);
    }

    private String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * A null value removes the key, so it then reads back as "".
     */
    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
