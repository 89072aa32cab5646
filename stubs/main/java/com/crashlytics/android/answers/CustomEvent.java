/*
 * Stand-in for the Answers kit's custom event (usage analytics service), not served here: a name
 * with attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String mName;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public CustomEvent(final String name) {
        mName = name;
    }

    public CustomEvent putCustomAttribute(final String key, final String value) {
        mAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(final String key, final Number value) {
        mAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mName + " " + mAttributes;
    }
}
