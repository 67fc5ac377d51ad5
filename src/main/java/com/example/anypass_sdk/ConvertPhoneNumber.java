/*
 * Converts a phone number to E.164 with PhoneNumberUtils for an uppercased country code; a null or
 * empty number, or a null country, is returned as given, and so is the input when formatting
 * throws.
 */
package com.example.anypass_sdk;

import android.telephony.PhoneNumberUtils;

public class ConvertPhoneNumber {
    public String convertPhoneNumber(String number, String countryIso) {
        if (null == number || number.isEmpty()) {
            return number;
        }

        if (null == countryIso) {
            return number;
        }

        String country = countryIso.toUpperCase();
        String resultNumber = number;

        try {
            resultNumber = PhoneNumberUtils.formatNumberToE164(number, country);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return resultNumber;
    }
}
