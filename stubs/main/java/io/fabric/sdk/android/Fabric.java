/*
 * Stand-in for the Fabric SDK (the host of the Crashlytics and Answers kits), not served here.
 * It keeps the kits it is given; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sSingleton;

    private final List<Object> mKits;

    private Fabric(final List<Object> kits) {
        mKits = kits;
    }

    public static Fabric with(final Fabric fabric) {
        sSingleton = fabric;
        return fabric;
    }

    public static Fabric with(final Context context, final Object... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static class Builder {
        private final List<Object> mKits = new ArrayList<>();

        public Builder(final Context context) {
        }

        public Builder kits(final Object... kits) {
            mKits.addAll(Arrays.asList(kits));
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits);
        }
    }
}
