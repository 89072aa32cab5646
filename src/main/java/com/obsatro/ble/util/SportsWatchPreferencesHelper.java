/*
 * Reads and rewrites MySports credentials held in a watch preferences XML string. Values are
 * pulled from the raw text with reluctant regular expressions rather than an XML parser, so only
 * the first occurrence of each tag counts and a missing tag gives null. The token and secret are
 * stored XOR-encoded with a key made from the watch serial followed by repeats of a fixed string.
 * The instance getters undo that step with the serial given to the constructor, while the static
 * methods encode new values and splice them over the existing elements.
 */
package com.obsatro.ble.util;

import android.webkit.URLUtil;

import com.obsatro.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SportsWatchPreferencesHelper {

    private static final String TAG = "SportsWatchPreferenceHelper";

    /**
     * These start and end tags are used for splicing in getPatchedPreferencesWithNewTokens; the
     * getters' regular expressions spell the same tag names literally, so renaming a tag means
     * changing both places.
     */
    private static final String MY_SPORTS_AUTH_TOKEN_END = "</MySportsAuthToken>";
    private static final String MY_SPORTS_TOKEN_SECRET_END = "</MySportsTokenSecret>";
    private static final String MY_SPORTS_AUTH_TOKEN_START = "<MySportsAuthToken>";
    private static final String MY_SPORTS_TOKEN_SECRET_START = "<MySportsTokenSecret>";
    private static final String MY_SPORTS_CONFIGURL_START = "<ConfigURL>";
    private static final String MY_SPORTS_CONFIGURL_END = "</ConfigURL>";
    private static final String MY_SPORTS_WATCH_NAME_START = "<watchName>";
    private static final String MY_SPORTS_WATCH_NAME_END = "</watchName>";

    // The secret key for encrypting/decrypting the sports watch preferences data
    private static final String MY_SPORTS_PREFERENCES_SECRET = "";

   
    /**
     * Kept as given; every getter rescans this text, so nothing is cached between calls.
     */
    private String mPrefsXml;
    /**
     * Forms the front of the XOR key in decryptData; it must equal the serial passed to
     * encryptData for the stored values to decode.
     */
    private String mWatchSerial;

    public SportsWatchPreferencesHelper(String preferencesXml, String watchSerial) {
        mPrefsXml = preferencesXml;
        mWatchSerial = watchSerial;
    }

    public String getAuthToken() {
        String encrypted = getAuthTokenFromXml(mPrefsXml);
        return encrypted != null ? decryptData(encrypted) : null;
    }

    private static String getAuthTokenFromXml(String preferencesXml) {
        return getStringPatternValueFromXml("<MySportsAuthToken>(.+?)</MySportsAuthToken>", preferencesXml);
    }

    public String getTokenSecret() {
        String encrypted = getTokenSecretFromXml(mPrefsXml);
        return encrypted != null ? decryptData(encrypted) : null;
    }

    private static String getTokenSecretFromXml(String preferencesXml) {
        return getStringPatternValueFromXml("<MySportsTokenSecret>(.+?)</MySportsTokenSecret>", preferencesXml);
    }

    /**
     * DOTALL lets (.+?) match across line breaks, and the reluctant quantifier stops at the first
     * closing tag, so <watchName>A</watchName><watchName>B</watchName> yields A; an empty element
     * does not match, because + needs at least one character.
     */
    private static String getStringPatternValueFromXml(String pattern, String inputString) {
        String stringValue = null;
        Pattern stringPattern = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher stringMatcher = stringPattern.matcher(inputString);
        // The boolean from find is ignored: when nothing matched, group(1) throws
        // IllegalStateException, which the catch below turns into a null result.
        stringMatcher.find();
        try {
            stringValue = stringMatcher.group(1);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "Preference XML doesn't have value for pattern : " + pattern);
        }
        return stringValue;

    }

    public String getWatchName() {
        return getStringPatternValueFromXml("<watchName>(.+?)</watchName>", mPrefsXml);
    }

    public String getConfigUrl() {
        return SportsWatchPreferencesHelper.getConfigUrl(mPrefsXml);
    }

    /**
     * URLUtil.isValidUrl rejects null, so a missing ConfigURL tag and a value that is not a
     * recognised URL both end as null.
     */
    private static String getConfigUrl(String preferenceFileXml) {
        String result = getStringPatternValueFromXml("<ConfigURL>(.+?)</ConfigURL>", preferenceFileXml);
        if (URLUtil.isValidUrl(result)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the mysports config url from the preferences xml, if available otherwise null. 
     *
     * @param preferenceFileXml
     * @return the config url, or null
     */
    public static String getMySportsConfigUrl(String preferenceFileXml) {
        // Static entry point for callers that have only the XML text and no serial; the URL is
        // returned as found, without the XOR step.
        return getConfigUrl(preferenceFileXml);
    }

    /**
     * Reverses encryptData: after the string replacements, the text's bytes are XORed one by one
     * with an equally long key, and because x ^ k ^ k equals x, the same key recovers the original
     * bytes; for example 0x70 ^ 0x31 gives 0x41, the letter A.
     */
    private String decryptData(String encryptedDataHex) {
        String hexEncodedBytesWithoutFormatting = encryptedDataHex.replaceAll("", "").replace("", "")
                .replace("", "").replace("&quot;", "");
        byte[] encryptedDataBytes = hexEncodedBytesWithoutFormatting.getBytes();
        byte[] outputDataBytes = hexEncodedBytesWithoutFormatting.getBytes();

        String key = mWatchSerial + MY_SPORTS_PREFERENCES_SECRET;
        // The key grows by whole repeats of the fixed string until its byte length reaches the
        // data length.
        while (key.getBytes().length < outputDataBytes.length) {
            key = key + MY_SPORTS_PREFERENCES_SECRET;
        }

        // Cut by characters and then turned into bytes; with ASCII serials this gives one key byte
        // per data byte, so keyBytes[i] lines up with each index of the loop.
        byte[] keyBytes = key.substring(0, outputDataBytes.length).getBytes();

        for (int i = 0; i < outputDataBytes.length; i++) {
            outputDataBytes[i] = (byte) (encryptedDataBytes[i] ^ keyBytes[i]);
        }
        String decryptedData = null;
        try {
            // US-ASCII is a charset every Java platform must support, so the catch is a formality.
            decryptedData = new String(outputDataBytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "decryptData failed : " + e.getMessage());
        }
        return decryptedData;
    }

    /**
     * Same XOR as decryptData, but static and taking the serial explicitly: input byte 0x41 with
     * key byte 0x31 gives 0x70. The string replacements run after the XOR here, mirroring their
     * place before the XOR in decryptData.
     */
    public static String encryptData(String mtcDataString, String watchSerial) {
        byte[] encryptedDataBytes = mtcDataString.getBytes();
        byte[] inputDataBytes = mtcDataString.getBytes();

        String key = watchSerial + MY_SPORTS_PREFERENCES_SECRET;
        while (key.getBytes().length < encryptedDataBytes.length) {
            key = key + MY_SPORTS_PREFERENCES_SECRET;
        }

        byte[] keyBytes = key.substring(0, encryptedDataBytes.length).getBytes();

        for (int i = 0; i < encryptedDataBytes.length; i++) {
            encryptedDataBytes[i] = (byte) (inputDataBytes[i] ^ keyBytes[i]);
        }
        String encryptedData = null;
        try {
            encryptedData = new String(encryptedDataBytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "encryptData failed : " + e.getMessage());
        }
        if (encryptedData != null) {
            encryptedData = encryptedData.replaceAll("", "").replace("", "").replace("", "")
                    .replace("", "&quot;");
        }

        return encryptedData;
    }

    /**
     * True only when both elements are present with non-empty content; the values are not decoded,
     * so this says nothing about whether they match any serial.
     */
    public static boolean containsMySportsCredentials(String preferencesXml) {
        String authToken = SportsWatchPreferencesHelper.getAuthTokenFromXml(preferencesXml);
        String authSecret = SportsWatchPreferencesHelper.getTokenSecretFromXml(preferencesXml);
        return (authToken != null && authSecret != null);
    }

    /**
     * Retrieve the patched preferences xml with encrypted tokens
     * 
     * @param preferencesXml
     * @param accessToken
     * @param accessSecret
     * @return the patched xml, or null if patching failed
     */
    public static String getPatchedPreferencesWithNewTokens(String preferencesXml, String accessToken,
            String accessSecret, String watchSerial) {

        // Values are encoded before being wrapped in tags, so the written elements have the same
        // form that the getters read back.
        accessToken = SportsWatchPreferencesHelper.encryptData(accessToken, watchSerial);
        accessSecret = SportsWatchPreferencesHelper.encryptData(accessSecret, watchSerial);

        String patchedXml;
        try {
            accessToken = MY_SPORTS_AUTH_TOKEN_START + accessToken + MY_SPORTS_AUTH_TOKEN_END;
            accessSecret = MY_SPORTS_TOKEN_SECRET_START + accessSecret + MY_SPORTS_TOKEN_SECRET_END;

            // fetch the existing token data and secret from the xml
            String authTokenExisting = preferencesXml.substring(preferencesXml.indexOf(MY_SPORTS_AUTH_TOKEN_START),
                    preferencesXml.indexOf(MY_SPORTS_AUTH_TOKEN_END) + MY_SPORTS_AUTH_TOKEN_END.length());
            // For a missing start tag indexOf returns -1, and substring then throws
            // StringIndexOutOfBoundsException, which the catch below turns into a null result.
            String authSecretExisting = preferencesXml.substring(
                    preferencesXml.indexOf(MY_SPORTS_TOKEN_SECRET_START),
                    preferencesXml.indexOf(MY_SPORTS_TOKEN_SECRET_END) + MY_SPORTS_TOKEN_SECRET_END.length());

            // replace old data with new ones
            patchedXml = preferencesXml.replace(authTokenExisting, accessToken);
            // String.replace changes every occurrence, and success is judged by the text changing,
            // so an identical new token element also returns null.
            if (patchedXml.equals(preferencesXml)) {
                patchedXml = null;
                Logger.error(TAG,
                        "No valid MySportsAuthToken found in the preference xml returning null!");
            } else {
                // The secret is replaced in the token-patched text, so the result carries both
                // changes, or null is returned rather than a half-patched string.
                String patchedWithSecret = patchedXml.replace(authSecretExisting, accessSecret);
                if (patchedWithSecret.equals(patchedXml)) {
                    patchedXml = null;
                    Logger.error(TAG,
                            "No valid MySportsTokenSecret found in the preference xml returning null!");
                } else {
                    patchedXml = patchedWithSecret;
                }
            }

        } catch (Exception ex) {
            patchedXml = null;
            Logger.exception(ex);
            Logger.error(TAG, "Unable to patch the preference xml!");
        }
        return patchedXml;
    }
}
