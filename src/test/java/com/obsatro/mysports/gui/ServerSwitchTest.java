package com.obsatro.mysports.gui;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.web.WebServiceStandIn;
import com.obsatro.ws.URLProvider;
import com.obsatro.ws.UrlProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.obsatro.mysports.gui.AccountScreens.signIn;
import static com.obsatro.mysports.gui.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

    @Test
    public void aCustomServerTypedOnSignInIsFetchedAndUsedAndAboutShowsTheBuild() throws Exception {
        Application app = AppHarness.start();
        WebServiceStandIn other = WebServiceStandIn.start();
        try {
            SignInActivity signIn = signIn(app);
            AppHarness.clickText(signIn, "Custom");
            assertEquals(URLProvider.ServerState.CUSTOM, URLProvider.getServerState());
            // Login stays disabled in custom mode until a config has been fetched.
            assertFalse(signIn.findViewById(R.id.btn_login).isEnabled());

            type(signIn, R.id.environment_custom_edit_text, other.configUrl());
            AppHarness.clickText(signIn, "Fetch");
            AppHarness.waitFor(() -> signIn.findViewById(R.id.btn_login).isEnabled(), 10000);
            // Exactly one config request reached the custom server.
            assertEquals(1, other.received(WebServiceStandIn.CONFIG_PATH).size());
            assertEquals(other.configUrl(), URLProvider.getConfigURL());
            assertTrue(UrlProvider2.getLogInUrl().startsWith(other.baseUrl()));
        } finally {
            // Stopped in finally, so the second server shuts down even when an assertion fails.
            other.stop();
        }

        // About is opened directly with the extras its launcher would pass, not through a menu.
        Intent about = new Intent(app, AboutActivity.class).putExtra("filePath", "about.html").putExtra("webViewTitle", "About");
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String html = shadowOf((WebView) page.findViewById(R.id.about_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Build: 3.2.0 internal release"));
        // The About HTML is expected to have no Environment line.
        assertFalse(html.contains("Environment"));
    }
}
