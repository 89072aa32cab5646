/*
 * Opens the Account page from Home's menu and checks that its web view loaded the account URL with
 * the stored bearer token, locale and mobile-app flag, with the token as an Authorization header
 * and localhost as Referer. It then leaves for About and expects exactly one settings-sync event
 * on the default bus.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.webkit.WebView;

import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.restpackager.events.SyncSettingsEvent;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    @Test
    public void theAccountPageOpensWithTheTokenAndLeavingItAsksForASettingsSync() {
        Application app = SettingsScreens.signedInWithWatch("2005", "1.8.42");
        // Read before the page opens, so the expected URL and header use the token the app sends.
        String token = MySportsSharedPreferences.getUserAuthorizationToken();
        HomeActivity home = SettingsScreens.home(app);
        SettingsScreens.menu(home, R.id.application_menu_account);

        ShadowWebView page = shadowOf((WebView) home.findViewById(R.id.web_view));
        assertEquals(AppHarness.web().baseUrl() + "/webapp/account?token_type=Bearer&token=" + token + "&locale=en_US&mobileapp=true",
                page.getLastLoadedUrl());
        assertEquals("Bearer " + token, page.getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("localhost", page.getLastAdditionalHttpHeaders().get("Referer"));

        // Registered only around the switch to About, so the count holds just what leaving Account
        // posts; unregistering keeps it off the shared default bus.
        SyncListener listener = new SyncListener();
        EventBus.getDefault().register(listener);
        SettingsScreens.menu(home, R.id.application_menu_about);
        EventBus.getDefault().unregister(listener);
        assertEquals(1, listener.syncs.get());
    }

    /**
     * The bus calls the public onEvent whose parameter type matches the posted event, once per
     * post.
     */
    public static class SyncListener {
        final AtomicInteger syncs = new AtomicInteger();

        public void onEvent(SyncSettingsEvent event) {
            syncs.incrementAndGet();
        }
    }
}
