/*
 * Static helpers copy app settings from the "LOGISTIC_PREFS" shared preferences into the mutable
 * fields of Constants, convert calendars to and from ISO 8601 text, and count the minutes left
 * until a given time. fromCalendar and DeserializeDate share one pattern, so text written by one
 * can be read by the other. Workflow uses DeserializeDate and GetRemainingTime when it builds
 * orders. changeLang and changeCurrency change global state, so their effect reaches whatever
 * reads it afterwards.
 */
package com.evlenor.logistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Utilities {
    private static final String Iso8601Format = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static Locale locale;

    public static String getAPIUrl() {
        return Constants.BASE_URL;
    }

    /**
     * A saved language replaces Constants.LANGUAGE only when it is not empty. Either way the
     * resulting value becomes the default locale and the locale of the context's resources.
     */
    public static void changeLang(Context context) {
        // Look for a saved change.
        final SharedPreferences prefs = context.getSharedPreferences("LOGISTIC_PREFS",
                Context.MODE_PRIVATE);

        final String lang = prefs.getString("language", "");

        if (!lang.isEmpty()) {
            Constants.LANGUAGE = lang;
        }

        locale = new Locale(Constants.LANGUAGE);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    public static String fromCalendar(Calendar calendar) {
        Date date = calendar.getTime();
        String formatted = new SimpleDateFormat(Iso8601Format)
                .format(date);

        // With a four-digit year the date-time part is 19 characters and Z adds a five-character
        // offset such as "+0200", so splitting at 22 gives "+02:00".
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    /**
     * If parsing fails, the stack trace is printed and the calendar comes back holding the current
     * time, so callers cannot tell a bad string from now.
     */
    public static GregorianCalendar DeserializeDate(String date) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();

        Date parsedDate;
        try {
            // Z reads an offset like "+0200" only, so the colon that fromCalendar puts in is taken out.
            parsedDate = new SimpleDateFormat(Iso8601Format).parse(date.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
            calendar.setTime(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    /**
     * Returns whole minutes from now until time, negative once it has passed; integer division
     * truncates toward zero, so 90,000 ms gives 1 and -90,000 ms gives -1.
     */
    public static int GetRemainingTime(Calendar time) {
        GregorianCalendar timeNow = (GregorianCalendar) GregorianCalendar.getInstance();
        return (int) ((time.getTimeInMillis() - timeNow.getTimeInMillis()) / (60 * 1000));
    }

    public static String GetHoursMinutes(Calendar time) {
        Date date = time.getTime();

        return new SimpleDateFormat("HH:mm")
                .format(date);
    }

    public static void changeCurrency(Context context) {
        // Look for a saved currency.
        final SharedPreferences prefs = context.getSharedPreferences("LOGISTIC_PREFS",
                Context.MODE_PRIVATE);

        final String currencyCode = prefs.getString("default_currency", "");

        // The saved code is stored even when it is empty; with_currency changes only for the three
        // codes below and otherwise keeps its previous value.
        Constants.DEFAULT_CURRENCY_CODE = currencyCode;
        if (Constants.DEFAULT_CURRENCY_CODE.equals("RON")) {
            Constants.with_currency = "lei";
        }
        if (Constants.DEFAULT_CURRENCY_CODE.equals("BGN")) {
            Constants.with_currency = "\u043b\u0432."; //лв.
        }
        if (Constants.DEFAULT_CURRENCY_CODE.equals("LEK")) {
            Constants.with_currency = "Lek.";
        }
    }

    /**
     * A non-empty Constants.PLATFORM wins, the preference is read only when it is empty, and an
     * empty string is returned when neither is set.
     */
    public static String getPlatform(Context context) {
        String platform = Constants.PLATFORM;

        if (platform.isEmpty()) {
            // Try to get platform from preferences.
            final SharedPreferences prefs = context.getSharedPreferences("LOGISTIC_PREFS",
                    Context.MODE_PRIVATE);

            platform = prefs.getString("platform", "");
        }

        return platform;
    }

    /**
     * Uses the same precedence as getPlatform, with Constants.ENVIRONMENT and the "environment"
     * preference.
     */
    public static String getEnvironment(Context context) {
        String environment = Constants.ENVIRONMENT;

        if (environment.isEmpty()) {
            // Try to get environment from preferences.
            final SharedPreferences prefs = context.getSharedPreferences("LOGISTIC_PREFS",
                    Context.MODE_PRIVATE);

            environment = prefs.getString("environment", "");
        }

        return environment;
    }

    public static String getDeviceImeiNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getDeviceId();
    }
}
