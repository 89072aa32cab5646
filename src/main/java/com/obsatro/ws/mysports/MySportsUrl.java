package com.obsatro.ws.mysports;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Mapping from java-style variable names to server-style json keys. Specify the
 * case as it appears in the url json (or by which name the url is known on the
 * server) for each type.
 *
 */
public enum MySportsUrl {

    CONFIG_URL("self"),
    CONFIG_ENVIRONMENT("env"),
    WEBSHOP("service:webshop"),
    WEBSHOP_ACTIONSPORTS("service:webshop_actionsports"),
    PAIRING_SUPPORT("service:pairing_support"),
    EPHEMERIS("service:ephemeris"),
    EPHEMERIS_GLONASS("service:ephemeris_glonass"),
    ACTIVITY_INDEX("service:activity_index"),
    GOAL_INDEX("service:goal_index"),
    FIRMWARE("service:firmware"),
    MANIFEST_UPLOAD("service:manifest_upload"),
    GOLF_COURSE_INDEX("service:golf_course_index"),
    CREATE_USER("service:user_create"),
    LOG_IN_USER("service:auth_user"),
    AUTH_SCOPE("service:auth_scope"),
    REGISTER_DEVICE("service:register_device"),
    REQUEST_PASSWORD_RESET("service:start_password_reset"),
    REGISTER_USER("service:user_register"),
    ACTIVITY_UPLOAD("service:activity_upload"),
    GOLF_COURSE_FINDER("service:golf_course_finder"),
    USER_SELF("service:user_self"),
    USER_PREFS("service:user_prefs"),
    GOLF_COURSE_ISSUE("service:golf_course_issue"),
    LOGIN_PAGE("webapp:login_page"),
    PROGRESS_PAGE("webapp:progress_page"),
    AUTO_LOGIN("service:auto_login"),
    GOLF_MANIFEST_UPLOAD("service:golf_manifest_upload"),
    MYSPORTS_ACCOUNT("service:user_update"),
    RELEASE_NOTES("service:release_notes"),
    DEMO_DATA("download:demo_data"),
    SETTING_SYNC("service:setting_sync"),
    SETTING_GET("service:setting_get"),
    EDIT_GOALS("webapp:edit_goal_page"),
    /**
     * Shares "service:auth_user" with LOG_IN_USER. Because the map keeps the later constant,
     * lookups by that attribute return LOGIN.
     */
    LOGIN("service:auth_user"),
    DEVICE_TOKEN("service:device_token"),
    LICENCE_ATTRIBUTIONS("webapp:license_attributions"),

    /**
     * These keys use the "mobile:" prefix rather than "service:" or "webapp:".
     */
    FASTNET_MIGRATION("mobile:fastnet_migration_percentage"),
    FASTNET_GOLFER_MIGRATION("mobile:fastnet_golfer_migration_percentage"),
    FASTNET_MIGRATION_PACKAGE_NAME("mobile:fastnet_app_store_url");

    /**
     * Used to store a mapping from a JSON-style attribute name to the
     * corresponding enum value.
     */
    private static final Map<String, MySportsUrl> sMap;

    /**
     * Initializes a new instance of the <code>MySportsUrl</code> class.
     *
     * @param jsonAttribute
     *            The binding of the enum value to its name.
     */
    private MySportsUrl(final String jsonAttribute) {
        mJsonAttribute = jsonAttribute;
    }

    /**
     * @param otherJsonAttribute
     *            The name to check this instance against.
     *
     * @return Returns {@code true} if this instance equals the supplied name;
     *         {@code false} in all other cases.
     */
    public boolean equalsUrlName(final String otherJsonAttribute) {
        // The comparison is exact and case-sensitive, and a null argument never matches.
        if (otherJsonAttribute == null) {
            return false;
        } else {
            return mJsonAttribute.equals(otherJsonAttribute);
        }
    }

    /**
     * Returns the name for the Url type with the case as it would appear in the
     * json from the server
     *
     * @return The Url type name with the case as it would appear in the json
     *         from the server
     */
    public String jsonAttribute() {
        return mJsonAttribute;
    }

    /**
     * Initializes the {@link #sMap} map.
     *
     * @return The initialized map.
     */
    private static Map<String, MySportsUrl> initializeMapping() {
        // Later constants overwrite earlier ones that share an attribute, so declaration order
        // decides the result for duplicates.
        final Map<String, MySportsUrl> map = new HashMap<String, MySportsUrl>();
        for (MySportsUrl currentUrlName : MySportsUrl.values()) {
            map.put(currentUrlName.mJsonAttribute, currentUrlName);
        }
        return map;
    }

    /**
     * Tries to resolve the enum value based on the pattern defined in the JSON
     * representation, and returns the matching enum value.
     *
     * @param jsonAttribute
     *            The JSON attribute name to resolve.
     *
     * @return If the enum value was found, a valid reference is returned, and
     *         <code>null</code> otherwise.
     */
    public static MySportsUrl getByJsonAttribute(final String jsonAttribute) {
        // Returns null both for unknown attributes and for null input.
        return sMap.get(jsonAttribute);
    }

    /**
     * Holds the attribute name as defined in the JSON representation received
     * from the MySports Web Service.
     */
    private final String mJsonAttribute;

    static {
    	// This runs after every constant is built, so values() is complete here. The map cannot be
    	// changed after this point.
    	sMap = Collections.unmodifiableMap(initializeMapping());
    }
}
