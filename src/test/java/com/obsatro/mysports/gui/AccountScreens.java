package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static com.obsatro.mysports.gui.SettingsScreens.idle;
import static com.obsatro.mysports.gui.SettingsScreens.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens as a new user reaches them from the launcher (test helper).
 */
final class AccountScreens {

    private AccountScreens() {
    }

    /** Launcher -> splash -> golf intro (a fresh install). */
    static GolfIntroActivity intro(final Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        idle(2);
        return Robolectric.buildActivity(GolfIntroActivity.class, next(app, GolfIntroActivity.class)).setup().get();
    }

    /** Launcher -> splash -> golf intro -> Skip -> sign-in, with the form shown. */
    static SignInActivity signIn(final Application app) {
        final GolfIntroActivity intro = intro(app);
        AppHarness.clickText(intro, intro.getString(R.string.bia_skip));
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next(app, SignInActivity.class)).setup().get();
        idle(4);
        return signIn;
    }

    static void type(final Activity activity, final int id, final String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Accepts the terms screen the activity opened for a result and hands the result back. */
    static void acceptTerms(final Application app, final Activity activity) {
        final Intent terms = next(app, TermsAndConditionsActivity.class);
        final TermsAndConditionsActivity screen = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        AppHarness.clickText(screen, "Accept");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(terms, Activity.RESULT_OK, null);
    }

    /** The message of the full screen alert the activity shows (waiting up to 10 s); then taps its button. */
    static String awaitAlert(final FragmentActivity activity) {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alert(activity) != null;
            }
        }, 10000);
        final String text = alert(activity);
        activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment").getView()
                .findViewById(R.id.dialogfragment_positive_button).performClick();
        AppHarness.settle(50);
        return text;
    }

    private static String alert(final FragmentActivity activity) {
        final Fragment found = activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        return found == null || found.getView() == null ? null
                : ((TextView) found.getView().findViewById(R.id.alert_message)).getText().toString();
    }
}
