package com.obsatro.ws.mysports;

/**
 * Enumeration of the placeholders used in service URLs.
 *
 */
public enum Placeholder {

    /**
     * Server address.
     */
    SERVER("{SERVER}"),

    /**
     * Locale.
     */
    LOCALE("{LOCALE}"),

    /**
     * Number of ephemeris days.
     */
    EPHEMERIS_DAYS("{DAYS}"),

    /**
     * The current user ID.
     */
    USER_ID("{USER_ID}"),

    /**
     * The next record to read, for example in index calls.
     */
    START_RECORD("{START_RECORD}"),

    /**
     * Number of records to read, for example in index calls.
     */
    LIMIT("{LIMIT}"),

    /**
     * The current activity id.
     */
    ACTIVITY_ID("{ACTIVITY_ID}"),

    /**
     * Activity type.
     */
    ACTIVITY_TYPE("{ACTIVITY_TYPE}"),

    /**
     * The goal type.
     */
    GOAL_TYPE("{GOAL_TYPE}"),

    /**
     * A period string.
     */
    PERIOD("{PERIOD}"),

    /**
     * A date string.
     */
    DATE("{DATE}"),

    /**
     * The token type.
     */
    TOKEN_TYPE("{TOKEN_TYPE}"),

    /**
     * The device rtc.
     */
    DEVICE_RTC("{DEVICE_RTC}"),

    /**
     * The token.
     */
    TOKEN("{TOKEN}"),

    /**
     * The MUID.
     */
    MUID("{MUID}"),

    /**
     * The forum ID.
     */
    FORUM_ID("{FORUM_ID}"),

    /**
     * The product id.
     */
    PRODUCT_ID("{PRODUCT_ID}");

    /**
     * Initializes a new instance of the enum type.
     *
     * @param placeholderString
     *            The string content of the value.
     */
    private Placeholder(final String placeholderString) {
        // Each value stores the complete token including its braces, and replacement must match
        // that whole token.
        mPlaceholder = placeholderString;
    }

    /**
     * @return The string content of the current placeholder value.
     */
    public String string() {
        // The result includes the braces, for example "{SERVER}", so substitute the entire string
        // rather than just the name.
        return mPlaceholder;
    }

    /**
     * The string content of the current placeholder value.
     */
    private final String mPlaceholder;
}
