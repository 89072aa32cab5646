/*
 * Stand-in for the Answers kit (usage analytics service), not served here. Custom events go to
 * the Android log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(final CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
