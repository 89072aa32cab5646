/*
 * The start runner (README: mvn -B test -Dtest=AppStart): runs the app under Robolectric from its
 * launcher, with the manifest's Application, the web service stand-in and the watch stand-in's
 * Bluetooth shadows. It follows the screens a new user sees (splash, golf intro, sign-in), points
 * the app at the web stand-in through the sign-in screen's own environment switch, signs in with
 * an account kept by the stand-in and lands on Home. For each screen it prints the texts shown
 * and writes a screenshot to target/screens/.
 */
package com.obsatro.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.gui.GolfIntroActivity;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.SignInActivity;
import com.obsatro.mysports.gui.SplashscreenActivity;
import com.obsatro.mysports.gui.TermsAndConditionsActivity;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.web.WebServiceStandIn;
import com.obsatro.ws.UrlProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class AppStart {

    private static final String EMAIL = "runner@example.com";
    private static final String PASSWORD = "secret123";

    private int mScreen;

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final WebServiceStandIn web = WebServiceStandIn.start();
        web.addAccount(EMAIL, PASSWORD);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        final Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        show(splash, "splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        final GolfIntroActivity intro = Robolectric.buildActivity(GolfIntroActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        show(intro, "golf-intro");
        AppHarness.clickText(intro, intro.getString(R.string.bia_skip));

        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The environment switch of non-release builds: CUSTOM with the stand-in's config URL.
        signIn.findViewById(R.id.environment_custom).performClick();
        ((EditText) signIn.findViewById(R.id.environment_custom_edit_text)).setText(web.configUrl());
        signIn.findViewById(R.id.environment_custom_button_fetch).performClick();
        final View login = signIn.findViewById(R.id.btn_login);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isEnabled();
            }
        }, 20000);
        System.out.println("Web service: " + UrlProvider2.getLogInUrl());
        ((TextView) signIn.findViewById(R.id.txt_email)).setText(EMAIL);
        ((TextView) signIn.findViewById(R.id.txt_password)).setText(PASSWORD);
        show(signIn, "sign-in");

        login.performClick();
        final Intent terms = shadowOf(app).getNextStartedActivity();
        show(Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get(), "terms");
        shadowOf(signIn).receiveResult(terms, Activity.RESULT_OK, null);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }, 20000);

        final Intent homeIntent = shadowOf(app).getNextStartedActivity();
        // Robolectric doesn't run services by itself: run the watch service Home binds to.
        final SportsWatchService service = Robolectric.buildService(SportsWatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.onBind(new Intent()));
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        AppHarness.settle(500);
        show(home, "home");
    }

    private void show(final Activity activity, final String name) throws IOException {
        mScreen++;
        final View root = activity.getWindow().getDecorView();
        System.out.println();
        System.out.println("=== Screen " + mScreen + ": " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = new File("target/screens");
        dir.mkdirs();
        final File file = new File(dir, String.format("%02d-%s.png", mScreen, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file.getPath() + ")");
    }

    private static void printTexts(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod && textView.getText().length() > 0) {
                text = "(password)";
            }
            if (text != null && text.length() > 0) {
                System.out.println("  " + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
