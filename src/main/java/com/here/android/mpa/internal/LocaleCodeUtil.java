package com.here.android.mpa.internal;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Turns a "lang" or "lang-COUNTRY" code into the tile service's three-letter language code, e.g.
 * "de-AT" into "deu". Gives "" for a language without one.
 */
public class LocaleCodeUtil {
    static String toIso3Language(String code) {
        try {
            return new Locale(code.split("-")[0]).getISO3Language();
        } catch (MissingResourceException e) {
            return "";
        }
    }
}
