package com.obsatro.mysports.gui;

import android.app.Application;

import com.obsatro.mysports.BuildConfig;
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
public class AboutFragmentTest {

    @Test
    public void aboutShowsTheBuildAndTheConfigKeptForTheWatchAndOpensTheOpenSourcePages() {
        Application app = SettingsScreens.signedInWithWatch("2012", "1.8.42");
        HomeActivity home = SettingsScreens.home(app);
        SettingsScreens.menu(home, R.id.application_menu_about);
        // Activities started on the way to About are cleared, so each next call below reads only
        // the screen its own tap opened.
        shadowOf(app).clearNextStartedActivities();

        SettingsScreens.tap(home, R.string.about_about_item_title);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                SettingsScreens.next(app, AboutActivity.class)).setup().get();
        // The page is loaded as data with a base URL, not by URL, so the shadow's last
        // loadDataWithBaseURL call holds its HTML.
        String page = shadowOf(about.mWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Build: " + BuildConfig.VERSION_NAME));
        assertFalse(page.contains("Local build"));
        assertTrue(page, page.contains("\"self\":\"" + AppHarness.web().configUrl() + "\""));

        SettingsScreens.tap(home, R.string.open_source_about_item_title);
        OpenSourceActivity openSource = Robolectric.buildActivity(OpenSourceActivity.class,
                SettingsScreens.next(app, OpenSourceActivity.class)).setup().get();
        SettingsScreens.tap(openSource, R.string.open_source_app_item_title);
        assertEquals("open_source.html", SettingsScreens.next(app, LocalWebViewActivity.class).getStringExtra("filePath"));
        SettingsScreens.tap(openSource, R.string.open_source_device_item_title);
        assertEquals(AppHarness.web().baseUrl() + "/webapp/licenses",
                SettingsScreens.next(app, WebViewActivity.class).getStringExtra("url"));
    }
}
