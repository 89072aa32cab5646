package com.obsatro.ble.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

// This class helps with logging custom events to Answers.
public class AnswersEventHelper {

    public static void logEvent(CustomEvent customEvent) {
        // Events are dropped, not queued, while Crashlytics reporting is disabled in the stored
        // preferences.
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            Answers.getInstance().logCustom(customEvent);
        }
    }

}
