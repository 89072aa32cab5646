/*
 * Robolectric tests of three viewkit widgets. PairingProgressBar swaps its progress and icon
 * drawables with its state and animates only while searching. BodyGoalView invalidates itself when
 * it gets new data. HeptagonView's badge bitmap is replaced by the one passed to setBadgeAsset.
 */
package com.obsatro.mysports.view;

import com.obsatro.mysports.MySportsApplication;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.obsatro.mysports.viewkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class ProgressBarsTest {

    @Test
    public void pairingBarSpinsOnlyWhileSearching() {
        PairingProgressBar bar = new PairingProgressBar(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), com.obsatro.mysports.R.style.AppTheme));
        // The kit's progress drawable is the bar's first child, under the state icon.
        ImageView progress = (ImageView) bar.getChildAt(0);
        ImageView icon = (ImageView) bar.findViewById(R.id.pairing_progress_bar_icon);

        // Before any state is set, the bar shows the ready circle and runs no animation.
        assertEquals(R.drawable.graphic_circle_ready, shadowOf(progress.getDrawable()).getCreatedFromResId());
        assertNull(progress.getAnimation());

        // SEARCHING swaps in the large spinner and the Bluetooth icon and starts an animation on
        // the progress image.
        bar.setState(PairingProgressBar.PairingState.SEARCHING);
        assertEquals(R.drawable.spinner_large, shadowOf(progress.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bluetooth_large, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotNull(progress.getAnimation());

        // READY_TO_GO shows the check icon and removes the animation again.
        bar.setState(PairingProgressBar.PairingState.READY_TO_GO);
        assertEquals(R.drawable.ic_check_large, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(progress.getAnimation());
    }

    @Test
    public void aShownBodyGoalGaugeIsRedrawnWithNewData() {
        BodyGoalView gauge = new BodyGoalView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        gauge.setData(80f, 70f, 78f);
        // Clearing the flag after the first setData means the check below sees only the
        // invalidation from the second call, whose last value changes from 78 to 75.
        shadowOf(gauge).clearWasInvalidated();

        gauge.setData(80f, 70f, 75f);
        assertTrue(shadowOf(gauge).wasInvalidated());
    }

    @Test
    public void aBadgeSetOnADoughnutWithoutAnXmlBadgeReplacesTheDefaultOne() {
        Context context = RuntimeEnvironment.getApplication();
        HeptagonView doughnut = new HeptagonView(context);

        doughnut.setBadgeAsset(context, R.drawable.goal_flag_green);
        // The badge field is read directly, which the language allows from this package. Its width
        // must match the decoded goal flag resource.
        assertEquals(BitmapFactory.decodeResource(context.getResources(), R.drawable.goal_flag_green).getWidth(),
                doughnut.mOverAchievementBadge.getWidth());
    }
}
