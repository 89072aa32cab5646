package com.obsatro.ws;

import android.graphics.Color;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obsatro.util.Logger;
import com.obsatro.ws.mysports.MySportsUrl;
import com.obsatro.ws.mysports.Placeholder;
import com.obsatro.ws.util.MySportsWebServiceSharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * UrlProvider2 class.
 *
 * Provides web service URLs loaded from the server config json, falling back
 * to the default config json from assets. Getters first get the url from the
 * loaded data and then append or replace the customised fields.
 */
public class UrlProvider2 {
    /**
     * String value used to identify source class in log entities.
     */
    private static final String TAG = "UrlProvider2";

    /**
     * Map of all URLs.
     */
    private static Map<String, String> sUrlMap = null;

    /**
     * Starts true. It becomes false only when init accepts a server map.
     */
    private static boolean defaultMode = true;
    /**
     * Percent-encoded forms of "{" and "}". They let placeholders be found after URL encoding.
     */
    private static final String BRACES_OPEN_ENCODED = "%7B";
    private static final String BRACES_CLOSE_ENCODED = "%7D";
    //CHECKSTYLE:OFF
    /**
     * Query parameter to include goals created on the web.
     */
    public static final String INCLUDE_WEB_GOALS = "includeWebGoals";
    //CHECKSTYLE:ON

    /**
     * Appends the mobileapp query parameter.
     *
     * @param url   base url.
     * @return the url with query parameter to web api.
     */
    public static Uri appendMobileApp(final String url) {
        // appendQueryParameter encodes the value and adds "?" or "&" as needed, so existing query
        // parameters are kept.
        final Uri uri = Uri.parse(url);
        return uri
                .buildUpon()
                .appendQueryParameter("mobileapp", "true")
                .build();
    }

    /**
     * Appends the MySports mobile client query parameter.
     *
     * @param url   base url.
     * @return the url with query parameter to web api.
     */
    public static Uri appendMobileClient(final String url) {
        final Uri uri = Uri.parse(url);
        final String client = MySportsWebServiceSharedPreferences.getMySportsMobileClient();
        return uri
                .buildUpon()
                .appendQueryParameter("client", client)
                .build();
    }

    /**
     * Appends the Golf mobile client query parameter.
     *
     * @param url   base url.
     * @return the url with query parameter to web api.
     */
    public static Uri appendGolfClient(final String url) {
        final Uri uri = Uri.parse(url);
        final String client = MySportsWebServiceSharedPreferences.getGolfMobileClient();
        return uri
                .buildUpon()
                .appendQueryParameter("client", client)
                .build();
    }

    /**
     * Appends the tracking query parameters.
     *
     * @param url   base url.
     * @return the url with query parameter to web api.
     */
    public static Uri appendTracking(final String url) {
        final Uri uri = Uri.parse(url);
        return uri
                .buildUpon()
                .appendQueryParameter("tracking", "true")
                .appendQueryParameter("trackingv", "1")
                .build();
    }

    /**
     * Appends a boolean query parameter for ttbin track support in Web API.
     *
     * @param url   base url.
     * @return the url with query parameter to web api.
     */
    public static Uri appendTrack(Uri url) {
        return url
                .buildUpon()
                .appendQueryParameter("track", "true")
                .build();
    }

    /**
     * Appends overlay image params.
     *
     * @param url       base url.
     * @param maxWidth  maximum width of the overlay image in pixels.
     * @param maxHeight maximum height of the overlay image in pixels.
     * @param colour    the colour to use in the overlay.
     * @param radius    the line thickness in the overlay.
     * @return the url with supplied parameters.
     */
    public static Uri appendOverlayImageParams(final Uri url,
                                                final int maxWidth,
                                                final int maxHeight,
                                                final int colour,
                                                final int radius) {
        // Each channel is 0–255 and alpha is dropped. For example, 0xFF3366CC gives "3366CC".
        String colourHex = String.format("%02X%02X%02X", Color.red(colour), Color.green(colour),
                Color.blue(colour)
        );
        return url.buildUpon()
                .appendQueryParameter("width", Integer.toString(maxWidth))
                .appendQueryParameter("height", Integer.toString(maxHeight))
                .appendQueryParameter("colour", colourHex)
                .appendQueryParameter("thickness", Integer.toString(
                        radius)).build();
    }

    /**
     * Get an URL from map with the locale placeholder replaced.
     *
     * @param url the url key.
     * @return the url, or null if not available.
     */
    private static synchronized String getUrl(final MySportsUrl url) {
        // The map is null until init or initFromAssets has run.
        if (sUrlMap == null) {
            return null;
        }
        String value = sUrlMap.get(url.jsonAttribute());
        if (value == null) {
            return null;
        }
        // Resolved on every call, so a locale change applies at once. For example, the US English
        // locale gives "en_US".
        return value.replace(Placeholder.LOCALE.string(), Locale.getDefault().toString());
    }

    /**
     * Get an URL from map.
     * Locale in lowercase.
     *
     * @param url the url key.
     * @return the url, or null if the map is not initialised.
     */
    private static synchronized String getUrlWithLocaleLowerCase(final MySportsUrl url) {
        if (sUrlMap == null) {
            return null;
        }
        String value = sUrlMap.get(url.jsonAttribute());
        // Same as getUrl but lowercased. For example, "en_US" becomes "en_us".
        return value.replace(
                Placeholder.LOCALE.string(),
                Locale.getDefault().toString().toLowerCase()
        );
    }

    /**
     * Gets the URL for dogger to fetch the dogger
     * ephemeris predictions.
     *
     * @param days the number of days for the ephemeris predictions to
     *             be valid.
     * @return the URL for the dogger ephemeris file.
     */
    public static String getEphemerisUrl(final int days) {
        // The days value is written in decimal, e.g. 7 becomes "7".
        return getUrl(MySportsUrl.EPHEMERIS).replace(Placeholder.EPHEMERIS_DAYS.string(), String.valueOf(days));
    }

    /**
     * Returns dogger manifest upload URL.
     * @return dogger manifest upload URL.
     */
    public static String getDoggerManifestUploadUrl() {
        return getUrl(MySportsUrl.MANIFEST_UPLOAD);
    }

    /**
     * Returns Golf manifest upload URL.
     * @return Golf manifest upload URL.
     */
    public static String getDoggerGolfManifestUploadUrl() {
        return getUrl(MySportsUrl.GOLF_MANIFEST_UPLOAD);
    }

    /**
     * Returns MySports account URL.
     * @param token_type Token type.
     * @param token Token.
     * @return MySports account URL as a string.
     */
    public static String getMySportsAccountUrl(String token_type, String token) {
        String retVal = appendMobileApp(getUrl(MySportsUrl.MYSPORTS_ACCOUNT)).toString();
        if (retVal != null && token != null) {
            retVal = retVal.replace(Placeholder.TOKEN.string(), token);
        }
        if (retVal != null && token_type != null) {
            retVal = retVal.replace(Placeholder.TOKEN_TYPE.string(), token_type);
        }
        return retVal;
    }

    /**
     * Get Goal settings URL.
     * @param token_type Token type.
     * @param token Token.
     * @return Goal settings URL as a string.
     */
    public static String getGoalSettingsUrl(String token_type, String token) {
        String retVal = getUrl(MySportsUrl.EDIT_GOALS);
        // Replacement happens only when both token and type are given. Otherwise both placeholders
        // stay in the URL.
        if (retVal != null && token != null && token_type != null) {
            retVal = retVal.replace(Placeholder.TOKEN.string(), token);
            retVal = retVal.replace(Placeholder.TOKEN_TYPE.string(), token_type);
        }
        return retVal;
    }

    /**
     * Replaces the token, token type and locale placeholders in the given URL.
     *
     * @param baseURL String with base URL
     * @param token_type String with token type
     * @param token String with token
     * @return String with new URL
     */
    public static String appendTokenTypeAndToken(String baseURL, String token_type, String token) {
        // Accept placeholders whose braces are URL encoded
        if (baseURL.contains(BRACES_OPEN_ENCODED) || baseURL.contains(BRACES_CLOSE_ENCODED)) {
            // Every encoded brace in the URL is decoded, not only those around placeholders.
            baseURL = baseURL.replace(BRACES_OPEN_ENCODED, "{");
            baseURL = baseURL.replace(BRACES_CLOSE_ENCODED, "}");
        }
        // The token must not be null, because String.replace throws NullPointerException on a null
        // replacement.
        baseURL = baseURL.replace(Placeholder.TOKEN.string(), token);
        if (baseURL != null && token_type != null) {
            baseURL = baseURL.replace(Placeholder.TOKEN_TYPE.string(), token_type);
        }
        if (baseURL != null) {
            baseURL = baseURL.replace(Placeholder.LOCALE.string(), Locale.getDefault().toString());
        }
        return baseURL;
    }

    /**
     *  User preferences.
     * @return The user preferences.
     */
    public static String getUserPrefs() {
        return appendMobileApp(getUrl(MySportsUrl.USER_PREFS)).toString();
    }

    /**
     * Returns MySportsLogin URL.
     * @return MySportsLogin URL as a string.
     */
    public static String getMySportsLoginUrl() {
        return getUrl(MySportsUrl.LOGIN);
    }

    /**
     * Returns MySports auth scope url.
     * @return MySports auth scope URL as a string.
     */
    public static String getMySportsAuthScopeUrl() {
        return getUrl(MySportsUrl.AUTH_SCOPE);
    }

    /**
     * Returns the URL to get the goal index.
     *
     * @return the URL.
     */
    public static String getGoalIndex() {
        Uri uri = appendMobileApp(getUrl(MySportsUrl.GOAL_INDEX));
        // includeWebGoals=true is added after mobileapp=true.
        return uri.buildUpon()
                .appendQueryParameter(UrlProvider2.INCLUDE_WEB_GOALS, Boolean.TRUE.toString())
                .build()
                .toString();
    }

    public static String getUserSelf() {
        return appendMobileApp(getUrl(MySportsUrl.USER_SELF)).toString();
    }

    /**
     * Returns MySportsLogin Auto URL.
     * @return MySportsLogin Auto URL as a string.
     */
    public static String getMySportsAutoLoginUrl() {
        return getUrl(MySportsUrl.AUTO_LOGIN);
    }

    public static String getWorkoutListUrl() {
        // Tracking parameters go first, giving "?tracking=true&trackingv=1&mobileapp=true" when
        // the base URL has no query.
        return appendMobileApp(appendTracking(getUrl(MySportsUrl.ACTIVITY_INDEX)).toString()).toString();
    }

    public static String getDoggerUploadUrl() {
        return getUrl(MySportsUrl.ACTIVITY_UPLOAD);
    }

    public static String getCreateUserUrl() {
        return getUrl(MySportsUrl.CREATE_USER);
    }

    public static String getLogInUrl() {
        return getUrl(MySportsUrl.LOG_IN_USER);
    }

    public static String getResetPasswordUrl() {
        return getUrl(MySportsUrl.REQUEST_PASSWORD_RESET);
    }

    public static String getRegisterDeviceUrl() {
        return getUrl(MySportsUrl.REGISTER_DEVICE);
    }

    public static String getProgressWebPageUrl(
            final int workoutType,
            final String goalType,
            final String period,
            final String date,
            final String token_type,
            final String token,
            final String muid) {

        // Every argument except token_type must be non-null, because replace rejects null.
        // token_type is optional and is filled in after mobileapp is appended.
        String retVal  = getUrl(MySportsUrl.PROGRESS_PAGE)
                .replace(Placeholder.ACTIVITY_TYPE.string(), String.valueOf(workoutType))
                .replace(Placeholder.GOAL_TYPE.string(), goalType)
                .replace(Placeholder.PERIOD.string(), period)
                .replace(Placeholder.DATE.string(), date)
                .replace(Placeholder.TOKEN.string(), token)
                .replace(Placeholder.MUID.string(), muid);

        retVal = appendMobileApp(retVal).toString();
        if (retVal != null && token_type != null) {
            retVal = retVal.replace(Placeholder.TOKEN_TYPE.string(), token_type);
        }
        return retVal;
    }

    /**
     * Returns a device specific setting sync url.
     * @param muid  The mysports UID associated with the given device.
     * @param deviceRtc the device RTC.
     * @return a device specific setting sync url.
     */
    public static String getSettingSyncUrl(String muid, long deviceRtc) {
        // muid must be non-null. deviceRtc is written in decimal, e.g. 1234567890.
        String retVal = getUrl(MySportsUrl.SETTING_SYNC);
        // Replace Muid placeholder
        retVal = retVal.replace(
                Placeholder.MUID.string(),
                muid);

        // Replace RTC
        retVal = retVal.replace(Placeholder.DEVICE_RTC.string(), String.valueOf(deviceRtc));

        return retVal;
    }

    /**
     * Returns firmware update Url.
     * @param productId product ID is used to fill url.
     * @return String with firmware update url.
     */
    public static String getFirmwareUpdateUrl(String productId) {
        String retVal = getUrl(MySportsUrl.FIRMWARE);
        retVal = retVal.replace(Placeholder.PRODUCT_ID.string(), productId);
        return retVal;
    }

    /**
     * Returns release notes Url.
     * @param productId product ID is used to fill url.
     * @return String with release notes url.
     */
    public static String getReleaseNotesUrl(String productId) {
        // Release notes use the lowercase locale, e.g. "en_us".
        String retVal = getUrlWithLocaleLowerCase(MySportsUrl.RELEASE_NOTES);
        retVal = retVal.replace(Placeholder.PRODUCT_ID.string(), productId);
        return retVal;
    }

    /**
     * Returns url to obtain Fastnet Migration percentage.
     * @return String with the url.
     */
    public static String getFastnetMigrationPercentage() {
        return getUrl(MySportsUrl.FASTNET_MIGRATION);
    }

    /**
     * Returns url to obtain Fastnet Migration percentage for golfer.
     * @return String with the url.
     */
    public static String getFastnetGolferMigrationPercentage() {
        return getUrl(MySportsUrl.FASTNET_GOLFER_MIGRATION);
    }

    /**
     * Returns Fastnet package name.
     *@return Fastnet package name as string..
     */
    public static String getFastnetPackageName() {
        return getUrl(MySportsUrl.FASTNET_MIGRATION_PACKAGE_NAME);
    }

    /**
     * Returns the device token url.
     * @return the device token url.
     */
    public static String getDeviceTokenUrl() {
        return getUrl(MySportsUrl.DEVICE_TOKEN);
    }

    /**
     * Returns default mode value.
     */
    public static boolean isDefaultMode(){
        return defaultMode;
    }

    /**
     * Inits sUrlMap with data from json either from server or default json in assets, in that order.
     *
     * @param jsonFromApi String containing JSON obtained from the servers.
     * @param jsonFromDefaultAssets String containing JSON with fallback default URLs from
     * assets folder.
     */
    public static synchronized void init(String jsonFromApi, String jsonFromDefaultAssets) {
        Logger.info(TAG, "debugLog: config json = " + jsonFromApi);
        Logger.info(TAG, "debugLog: default config = " + (jsonFromDefaultAssets == null ? "" : jsonFromDefaultAssets.replaceAll("\n", "")));
        Gson gson = new GsonBuilder().create();

        try {
            // Gson turns JSON strings into String, numbers into Double and objects into nested
            // maps. This is why isMapValid checks for String. A null input returns null, and
            // malformed JSON throws, which the catch handles.
            final Map<String, Object> mapWithUrlsApi = gson.fromJson(
                    jsonFromApi, new TypeToken<Map<String, Object>>() {
                    }.getType()
            );

            // This is parsed even when the server map is valid, because missing server keys are
            // filled from it.
            final Map<String, Object> mapWithUrlsAssets = gson.fromJson(
                    jsonFromDefaultAssets, new TypeToken<Map<String, Object>>() {
                    }.getType()
            );

            if (UrlProvider2.isMapValid(mapWithUrlsApi)) {
                Logger.info(TAG, "debugLog: " + "map valid");
                // The result has one entry for every MySportsUrl key. Any key absent from both
                // sources maps to null.
                sUrlMap = UrlProvider2.getMapWithUrls(mapWithUrlsApi, mapWithUrlsAssets);
                defaultMode = false;

                // Set URLPROVIDER Server State
                URLProvider.setServerState(sUrlMap.get(MySportsUrl.CONFIG_URL.jsonAttribute()));
            } else {
                Logger.info(TAG, "debugLog: " + "map invalid");
                // Unlike the server path, the asset map is used whole. It is not validated, not
                // limited to MySportsUrl keys, and the server state is left unchanged.
                sUrlMap = gson.fromJson(
                        jsonFromDefaultAssets, new TypeToken<Map<String, Object>>() {
                        }.getType()
                );
                defaultMode = true;
            }

        } catch (final Exception ex) {
            Logger.info(TAG, "debugLog: " + "map exception");
            // Any failure above, including a ClassCastException in getMapWithUrls, ends here with
            // the same asset-only map.
            sUrlMap = gson.fromJson(
                    jsonFromDefaultAssets, new TypeToken<Map<String, Object>>() {
                    }.getType()
            );
            defaultMode = true;
        }
    }

    /**
     * Inits sUrlMap with data from assets json.
     *
     * @param jsonFromDefaultAssets String containing JSON with fallback default URLs from
     * assets folder.
     */
    public static synchronized void initFromAssets(String jsonFromDefaultAssets) {
        // This does nothing once a map exists, so it never replaces a map already loaded by init.
        if (sUrlMap == null) {
            Gson gson = new GsonBuilder().create();

            try {
                sUrlMap = gson.fromJson(
                        jsonFromDefaultAssets, new TypeToken<Map<String, Object>>() {
                        }.getType()
                );
                defaultMode = true;
            } catch (Exception ex) {
                // After a parse failure sUrlMap stays null, and getters return null until a later
                // init succeeds.
                Logger.exception(ex);
            }
        }
    }

    public static synchronized boolean isInitialised() {
        return sUrlMap != null;
    }

    /**
     * Checks that the new url map is not empty and that its known endpoint values are strings.
     *
     * @param mapWithUrls the map which need to be checked for consistency.
     *
     * @return true if map is ok, false otherwise.
     */
    private static synchronized boolean isMapValid(Map<String, Object> mapWithUrls) {
        // An empty server map counts as invalid and sends init to the asset fallback.
        if (mapWithUrls == null || mapWithUrls.size() <= 0) {
            Logger.error(TAG, "Map is null or size is 0");
            return false;
        }

        for (MySportsUrl url : MySportsUrl.values()) {
            Logger.info(TAG, "URL map = " + mapWithUrls);
            // Absent keys are allowed, because getMapWithUrls fills them from the assets. A key
            // present with a JSON null value fails, since null is not an instance of String.
            if (mapWithUrls.containsKey(url.jsonAttribute())) {
                if (!(mapWithUrls.get(url.jsonAttribute()) instanceof String)) {
                    Logger.error(TAG, "Map value " + url + " is not string");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gets map with all URLs.
     * If we have URL in new map from webservice we get it.
     * If we don't get URL from default map (from assets)
     *
     * @param newMap New map with URLs from web service
     * @param defaultMap Old map with updated URLs from assets
     *
     * @return Correct map.
     */
    private static synchronized Map<String, String> getMapWithUrls(Map<String, Object> newMap, Map<String, Object> defaultMap) {
        final Map<String, String> map = new HashMap<>();

        for (MySportsUrl url : MySportsUrl.values()) {
            if (newMap.containsKey(url.jsonAttribute())) {
                // This cast relies on isMapValid having rejected non-string values.
                map.put(url.jsonAttribute(), (String) newMap.get(url.jsonAttribute()));
            }
            else {
                Logger.error(TAG, " url " + url.jsonAttribute() + " not found, using default one");
                // A non-string asset value throws ClassCastException here, which init's catch
                // turns into the asset-only fallback.
                map.put(url.jsonAttribute(), (String) defaultMap.get(url.jsonAttribute()));
            }
        }

        return map;
    }

    /**
     * Gets the raw URL for downloading a unique ttbin for an activity from web api.
     *
     * @return the raw URL for downloading a unique ttbin for an activity from web api.
     */
    public static String getRawUniqueTtbinUrl() {
        String url = getUrl(MySportsUrl.ACTIVITY_INDEX);
        // The activity-ID path is inserted only if the URL contains exactly "?auth=true". For
        // example, ".../activities?auth=true" becomes ".../activities/" + ACTIVITY_ID placeholder
        // + "?format=unique.ttbin".
        url = url.replace(
                "?auth=true",
                "/"+Placeholder.ACTIVITY_ID.string()
        );
        return url + "?format=unique.ttbin";
    }

    /**
     * Gives pairing support Url for a non-localizable forum id.
     * @param forumId id of a forum.
     * @return String with pairing support url.
     */
    public static String getPairingSupportUrl(String forumId) {
        // forumId is inserted as given, without URL encoding.
        return getUrl(MySportsUrl.PAIRING_SUPPORT).replace(Placeholder.FORUM_ID.string(), forumId);
    }

    public static String getLicenceAttributionsUrl() {
        return getUrl(MySportsUrl.LICENCE_ATTRIBUTIONS);
    }
}
