/*
 * Static helpers that parse the app's date and time strings with SimpleDateFormat in the default
 * locale and reformat them for display. getDayOfWeek builds on getDateTimeFromString, while the
 * other two parse their input directly. When parsing fails, each helper returns null or an empty
 * string instead of throwing.
 */
package com.example.anypass_sdk.events;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Converter {
    public static Date getDateTimeFromString(String str_date_time) {
        SimpleDateFormat date_format;

        try {
            // Slashes become dashes and a ten-character date-only value gets midnight appended.
            // For example, yyyy/MM/dd becomes yyyy-MM-dd 00:00:00 and fits the single pattern
            // below.
            if (str_date_time.contains("/")) {
                str_date_time = str_date_time.replace("/", "-");
            }
            if (str_date_time.length() == 10) {
                str_date_time += " 00:00:00";
            }
            date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            return date_format.parse(str_date_time);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getDayOfWeek(String str_date_time) {
        Date date_select = getDateTimeFromString(str_date_time);
        if (date_select != null) {
            // EE gives the abbreviated weekday name in the default locale's language.
            SimpleDateFormat format_date = new SimpleDateFormat("EE", Locale.getDefault());
            return format_date.format(date_select);
        }
        return "";
    }

    public static String getFullTimeString(String str_date_time) {
        // Input in yyyy-MM-dd HH:mm:ss form comes out as yyyy/MM/dd (EE) HH:mm, with the seconds
        // dropped. No midnight is appended here, so a date-only input fails to parse and yields an
        // empty string.
        if (str_date_time.contains("/")) {
            str_date_time = str_date_time.replace("/", "-");
        }
        DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        DateFormat date_format_out = new SimpleDateFormat("yyyy/MM/dd (EE) HH:mm", Locale.getDefault());

        try {
            Date date = date_format.parse(str_date_time);
            if (date != null) {
                return date_format_out.format(date);
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }

    public static String getTimeStringFromOnlyTime(String str_time) {
        // Drops the seconds, so 18:30:00 becomes 18:30. Input without seconds fails to parse and
        // gives an empty string.
        DateFormat date_format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        DateFormat date_format_out = new SimpleDateFormat("HH:mm", Locale.getDefault());

        try {
            Date date = date_format.parse(str_time);
            if (date != null) {
                return date_format_out.format(date);
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }
}
