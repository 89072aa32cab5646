package com.obsatro.mysports.gui;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Home's start page and menu follow the type of the watch paired in an earlier session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeActivityTest {

    /** Home after a process start, with a watch of this hardware revision (or none read yet) paired before. */
    private static HomeActivity homeWith(String hardwareRevision) {
        PairSession.signedIn();
        PairSession.storePairedWatch("E4:04:39:00:00:09", "XX0000000009", hardwareRevision);
        return PairSession.home(AppHarness.restart()).get();
    }

    /** The page title and which of watch status, device settings, activities, course updates the menu offers. */
    private static String pageAndMenu(HomeActivity home) {
        StringBuilder shown = new StringBuilder(title(home).getText());
        ArrayList<View> button = new ArrayList<>();
        home.findViewById(R.id.actionbar).findViewsWithText(button, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int item : new int[]{R.id.application_menu_watch_status, R.id.application_menu_device_settings,
                R.id.application_menu_activities, R.id.application_menu_course_updates}) {
            shown.append(menu.findItem(item) != null ? " +" : " -");
        }
        return shown.toString();
    }

    private static TextView title(HomeActivity home) {
        for (int page : new int[]{R.string.application_menu_activities, R.string.application_menu_course_updates}) {
            TextView title = (TextView) AppHarness.findByText(home.findViewById(R.id.actionbar), home.getString(page));
            if (title != null) {
                return title;
            }
        }
        throw new AssertionError("No page title");
    }

    @After
    public void tearDown() {
        PairSession.close();
    }

    @Test
    public void pagesAndMenuFollowTheWatchType() {
        assertEquals("Activities + - + -", pageAndMenu(homeWith("2012")));
        assertEquals("Activities - + + -", pageAndMenu(homeWith("3001")));
        assertEquals("Course updates + - - +", pageAndMenu(homeWith("1101")));
    }

    /** The serial is stored before the device information is, while a watch connects. */
    @Test
    public void aWatchSerialWithoutDeviceInformationYetStillOpensHome() {
        HomeActivity home = homeWith(null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tap_to_connect_container).getVisibility());
    }
}
