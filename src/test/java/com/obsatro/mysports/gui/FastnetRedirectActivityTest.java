/*
 * Covers the redirect screen that points users to a successor app. In the first test, tapping its
 * link opens the store listing. Once the successor is installed with a launcher activity, a second
 * tap launches that app and finishes the screen. In golf mode with the successor installed, the
 * test checks that the layout keeps the link on screen. Screens are built from intents that
 * started pulls from the shadow application's queue, and the successor is simulated by registering
 * a package on the shadow package manager.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FastnetRedirectActivityTest {

    /**
     * Package name of the successor, used both in the store link and for the simulated install.
     */
    private static final String SUCCESSOR = "com.obsatro.Sports";

    /** The next started screen of the given class, skipping others. */
    private static Intent started(Application app, String className) {
        // Skips started intents until one names the class, treating an intent with no component as
        // non-matching; returns null if the queue runs out.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !className.equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void takeMeThereOpensTheStoreThenTheInstalledSuccessorApp() {
        SettingsScreens.signedInWithWatch(SettingsScreens.EMAIL, null, null);
        // With the device picker flow flagged active before the restart, Home starts the
        // device-type picker.
        MySportsSharedPreferences.setDevicePickerFlowActive(true);
        Application app = AppHarness.restart();
        SettingsScreens.home(app);
        FastnetDeviceTypePickerActivity picker = Robolectric.buildActivity(FastnetDeviceTypePickerActivity.class,
                started(app, FastnetDeviceTypePickerActivity.class.getName())).setup().get();
        // Choosing the band option in the picker leads to the redirect screen.
        SettingsScreens.tap(picker, R.string.fastnet_mig_after_band);
        FastnetRedirectActivity redirect = Robolectric.buildActivity(FastnetRedirectActivity.class,
                started(app, FastnetRedirectActivity.class.getName())).setup().get();

        redirect.findViewById(R.id.take_me_there).performClick();
        // While the successor is absent, the link starts a view intent for its store page.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + SUCCESSOR, store.getDataString());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo successor = new PackageInfo();
        successor.packageName = SUCCESSOR;
        successor.applicationInfo = new ApplicationInfo();
        successor.applicationInfo.packageName = SUCCESSOR;
        // An installed package alone has no launchable activity, so a main component with a
        // MAIN/LAUNCHER filter is added for a launch intent to resolve.
        packages.installPackage(successor);
        ComponentName main = new ComponentName(SUCCESSOR, SUCCESSOR + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        redirect.findViewById(R.id.take_me_there).performClick();
        // The second tap now starts the successor's main activity, and the redirect screen
        // finishes.
        assertEquals(main, started(app, main.getClassName()).getComponent());
        assertTrue(redirect.isFinishing());
    }

    @Test
    public void inGolfModeWithTheSuccessorAppInstalledTheLinkStaysOnScreen() {
        SettingsScreens.signedInWithWatch(SettingsScreens.EMAIL, null, null);
        Application app = AppHarness.restart();
        PackageInfo successor = new PackageInfo();
        successor.packageName = SUCCESSOR;
        successor.applicationInfo = new ApplicationInfo();
        successor.applicationInfo.packageName = SUCCESSOR;
        // Only the package is installed here, with no launcher activity, since this test checks
        // layout alone.
        shadowOf(app.getPackageManager()).installPackage(successor);

        FastnetRedirectActivity redirect = Robolectric.buildActivity(FastnetRedirectActivity.class,
                new Intent(app, FastnetRedirectActivity.class).putExtra(FastnetRedirectActivity.FASTNET_REDIRECT_LINK_GOLF, true)).setup().get();
        // Runs pending main-looper work so changes posted after setup are applied before
        // measuring.
        shadowOf(Looper.getMainLooper()).idle();

        View image = redirect.findViewById(R.id.image);
        // In golf mode the image's bottom margin equals the dimension resource, truncated to whole
        // pixels as layout params store them.
        assertEquals((int) app.getResources().getDimension(R.dimen.fastnet_redirect_image_bottom_margin),
                ((ViewGroup.MarginLayoutParams) image.getLayoutParams()).bottomMargin);
        TextView link = (TextView) redirect.findViewById(R.id.take_me_there);
        // With the successor installed, the link reads as an open action.
        assertEquals(redirect.getString(R.string.fastnet_mig_redirect_open), link.getText().toString());
        int[] at = new int[2];
        link.getLocationInWindow(at);
        // The link's bottom edge (its y in the window plus its height) must not pass the decor
        // view's height, so it stays visible.
        assertTrue(at[1] + link.getHeight() <= redirect.getWindow().getDecorView().getHeight());
    }
}
