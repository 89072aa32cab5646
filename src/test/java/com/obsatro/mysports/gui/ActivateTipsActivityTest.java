/*
 * Reaches the pairing page as a signed-in user with no watch, Bluetooth on and the GPS provider
 * enabled. It opens the activation tips from there and follows the link in the support tip. It
 * checks that the link starts a view intent for the support URL, with a suffix that differs
 * between a German and an Icelandic default locale.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;

import com.obsatro.mysports.R;
import com.obsatro.mysports.model.tips.TipModel;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivateTipsActivityTest {

    /** Opens the support link of the watch activation tips, reached from the pairing page. */
    private static Intent supportLink(Application app, HomeActivity home) {
        home.findViewById(R.id.link_view_tips).performClick();
        ActivateTipsActivity tips = Robolectric.buildActivity(ActivateTipsActivity.class,
                SettingsScreens.next(app, ActivateTipsActivity.class)).setup().get();
        ListView list = (ListView) tips.findViewById(R.id.tips_list);
        // Item 5 is the sixth tip; its description is a Spanned whose first URLSpan, when clicked,
        // starts the view intent read below.
        Spanned support = (Spanned) ((TipModel) list.getAdapter().getItem(5)).getDescription();
        support.getSpans(0, support.length(), URLSpan.class)[0].onClick(list);
        // Taking the intent removes it from the queue, so a second call reads the one its own
        // click started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void supportLinkEndsWithTheCodeOfTheCountry() {
        SettingsScreens.signedInWithWatch(SettingsScreens.EMAIL, null, null);
        Application app = AppHarness.restart();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = SettingsScreens.home(app);
        home.findViewById(R.id.bluetooth_button).performClick();
        // Activities started while reaching the pairing page are dropped, so supportLink's reads
        // begin with the tips screen.
        shadowOf(app).clearNextStartedActivities();

        Locale.setDefault(Locale.GERMANY);
        Intent link = supportLink(app, home);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.url_support) + "18344", link.getDataString());
        // The tips screen is rebuilt on each supportLink call, and the second expected suffix
        // differs, so the suffix follows the locale current when the tips open.
        Locale.setDefault(new Locale("is", "IS"));
        assertEquals(app.getString(R.string.url_support) + "18340", supportLink(app, home).getDataString());
    }
}
