package com.example.anypass_sdk;

/**
 * The web flows that AuthenticationActivity runs. Each value carries the path of its page under
 * the SDK's domain.
 */
public enum SDKDelegatesType {
    VerifyAndroidPhoneNumber("/verify-phone-number"),
    TransferAccountWithoutChangePhoneNumber("/transfer-account"),
    TransferAccountWithChangePhoneNumber("/transfer-account-change-phone");

    private final String value;

    SDKDelegatesType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // 名前から種別を取得。不明な名前や null の場合は null
    public static SDKDelegatesType getSDKDelegatesType(String name) {
        for (SDKDelegatesType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
