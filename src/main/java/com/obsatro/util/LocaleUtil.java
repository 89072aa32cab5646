/*
 * Maps two-letter country codes to fixed integer codes for a set of supported countries, with US
 * as the fallback. Separately, it decides from the default locale's country whether metric units
 * apply. The map is filled once in the static initializer and only read afterwards.
 */
package com.obsatro.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * List of supported locales
 */
public class LocaleUtil {

    private static HashMap<String, Integer> localeCodeMap = new HashMap<String, Integer>();

    static {
        localeCodeMap.put("CZ", 18354);
        localeCodeMap.put("DK", 18355);
        localeCodeMap.put("NL", 18342);
        localeCodeMap.put("IN", 19822);
        localeCodeMap.put("TR", 21832);
        localeCodeMap.put("GB", 18339);
        localeCodeMap.put("AU", 18341);
        localeCodeMap.put("US", 18340);
        localeCodeMap.put("FI", 18356);
        localeCodeMap.put("FR", 18343);
        localeCodeMap.put("DE", 18344);
        localeCodeMap.put("IT", 18345);
        localeCodeMap.put("JP", 21337);
        localeCodeMap.put("KR", 21725);
        localeCodeMap.put("NO", 18357);
        localeCodeMap.put("PL", 18358);
        localeCodeMap.put("BR", 19023);
        localeCodeMap.put("PT", 18346);
        localeCodeMap.put("CN", 20998);
        localeCodeMap.put("ES", 18347);
        localeCodeMap.put("SE", 18359);
        localeCodeMap.put("TW", 20913);
    }

    public static boolean isLocaleSupported(String countryCode) {
        return localeCodeMap.containsKey(countryCode);
    }

    /**
     * Call only with a code for which isLocaleSupported returns true; for any other key get
     * returns null, and unboxing that to int throws NullPointerException.
     */
    public static int getCode(String countryCode) {
        return localeCodeMap.get(countryCode);
    }

    public static int getDefaultCode() {
        return localeCodeMap.get("US");
    }

    public static boolean areLocaleMeasurementUnitsMetric() {
        Locale locale = Locale.getDefault();
        String countryCode = locale.getCountry();

        // Only these three countries count as non-metric, so an empty or unknown country code
        // yields true.
        if ("US".equals(countryCode) || "LR".equals(countryCode) || "MM".equals(countryCode)) {
            return false;
        }

        return true;
    }
}
