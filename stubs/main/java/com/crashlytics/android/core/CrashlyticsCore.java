/*
 * Stand-in for the Crashlytics core kit (crash reporting service), not served here. It only
 * holds whether reporting is disabled.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private final boolean mDisabled;

    private CrashlyticsCore(final boolean disabled) {
        mDisabled = disabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(final boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
