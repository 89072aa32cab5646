/*
 * Starts the app fresh and opens the golf intro. It checks that the intro's VideoView plays the
 * bundled raw video, and that when the completion listener fires, sign-in is started and the intro
 * finishes.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.widget.VideoView;

import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import static com.obsatro.mysports.gui.SettingsScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class GolfIntroActivityTest {

    @Test
    public void theIntroPlaysItsVideoAndGoesOnToSignInWhenItEnds() {
        Application app = AppHarness.start();
        GolfIntroActivity intro = AccountScreens.intro(app);

        ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.intro_video));
        // The expected URI joins the app package name with the raw resource id.
        assertEquals("android.resource://com.obsatro.mysports/" + R.raw.golf_intro_video, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Fires the completion listener directly with a null player, since Robolectric plays no
        // video.
        video.getOnCompletionListener().onCompletion(null);
        next(app, SignInActivity.class);
        assertTrue(intro.isFinishing());
    }
}
