/*
 * Turns on the crash-report opt-in on the Privacy screen, restarts the process and checks the
 * switch is still on. It then follows the link in the explanation text to the bundled privacy
 * policy page.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Switch;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /** Home -> Preferences -> Privacy. */
    private static PrivacyActivity privacy(Application app) {
        HomeActivity home = SettingsScreens.home(app);
        SettingsScreens.menu(home, R.id.application_menu_preferences);
        // Clearing earlier intents lets next() pick up exactly the Privacy intent that the tap
        // starts.
        shadowOf(app).clearNextStartedActivities();
        SettingsScreens.tap(home, R.string.privacy_preference_item_title);
        return Robolectric.buildActivity(PrivacyActivity.class, SettingsScreens.next(app, PrivacyActivity.class)).setup().get();
    }

    @Test
    public void crashReportOptInIsKeptAndThePolicyOpens() {
        Application app = SettingsScreens.signedInWithWatch("2012", "1.8.42");
        Switch optIn = (Switch) privacy(app).findViewById(R.id.preferences_privacy_switch_id);
        // Off by default, so the checked state after the restart can only come from the click
        // being stored.
        assertFalse(optIn.isChecked());
        optIn.performClick();

        PrivacyActivity again = privacy(AppHarness.restart());
        assertTrue(((Switch) again.findViewById(R.id.preferences_privacy_switch_id)).isChecked());
        TextView message = (TextView) again.findViewById(R.id.send_crashes_log_message);
        Spanned text = (Spanned) message.getText();
        // The first clickable span in the message is invoked directly, as a tap on the link would
        // do, and it is expected to start LocalWebViewActivity.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        LocalWebViewActivity policy = Robolectric.buildActivity(LocalWebViewActivity.class,
                SettingsScreens.next(app, LocalWebViewActivity.class)).setup().get();
        assertEquals("privacypolicy.en.html", policy.getIntent().getStringExtra("filePath"));
        // The web view's last loaded data containing an html tag shows the local policy file was
        // read and handed to it.
        assertTrue(shadowOf(policy.mWebView).getLastLoadDataWithBaseURL().data.contains("<html"));
    }
}
