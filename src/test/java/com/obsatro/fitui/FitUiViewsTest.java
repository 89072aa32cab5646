/*
 * Builds the app's custom views directly under Robolectric with the app theme and checks what they
 * show and how they change. The action bar is checked for its XML title and font, its left button,
 * its status icon and clearing. The two-line items are checked for their XML texts and the Quick
 * GPS progress bar, and the input field for its warning colour. Three small static helpers find
 * child views by text, by id and by type, since the tests inspect the views' children directly.
 */
package com.obsatro.fitui;

import com.obsatro.mysports.MySportsApplication;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.item.TTTwoLineItem;
import com.obsatro.fitui.view.item.TTTwoLineItemQuickGPS;
import com.obsatro.mysports.R;
import com.obsatro.mysports.view.MySportsFitActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class FitUiViewsTest {

    private Context mContext;

    @Before
    public void setUp() {
        // The views are created with the AppTheme styles applied through this wrapper.
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void actionBarShowsXmlTitleAndSwapsItsButtons() {
        MySportsFitActionBar bar = new MySportsFitActionBar(mContext,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Rounds").build());
        assertNotNull(findText(bar, "Rounds"));
        // assertSame requires the very same Typeface instance, so Typefaces.get must hand out one
        // shared object per font.
        assertSame(Typefaces.get(mContext, Typefaces.Font.GOTHAM_BOLD), findText(bar, "Rounds").getTypeface());

        // A one-element array lets the anonymous listener record the click, because it can only
        // change the contents of a final variable.
        final boolean[] clicked = new boolean[1];
        bar.setLeftText("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        findText(bar, "Cancel").performClick();
        assertTrue(clicked[0]);

        bar.showWatchStatusIcon();
        // The second call checks that showing the icon again does not add another one.
        bar.showWatchStatusIcon();
        assertEquals(1, countViews(bar, R.id.actionbar_watch_status_icon));

        // Clearing must remove the icon and both texts, the XML title included.
        bar.clearActionBar();
        assertEquals(0, countViews(bar, R.id.actionbar_watch_status_icon));
        assertEquals(null, findText(bar, "Cancel"));
        assertEquals(null, findText(bar, "Rounds"));
    }

    @Test
    public void twoLineItemsShowXmlTextAndQuickGpsProgressOnlyWhileUpdating() {
        TTTwoLineItem item = new TTTwoLineItem(mContext, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "Upload activities")
                .addAttribute(android.R.attr.summary, "Wi-Fi only").build());
        assertNotNull(findText(item, "Upload activities"));
        assertNotNull(findText(item, "Wi-Fi only"));

        TTTwoLineItemQuickGPS quickGps = new TTTwoLineItemQuickGPS(mContext);
        ProgressBar bar = findProgressBar(quickGps);
        quickGps.setQuickGPSUpdatingStatus(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.IN_PROGRESS);
        // The progress is checked only while the status is IN_PROGRESS; switching to FAILED must
        // then hide the bar.
        quickGps.setUpdatingProgress(40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        quickGps.setQuickGPSUpdatingStatus(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.FAILED);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void inputFieldWarnsUntilEdited() {
        TTInputField field = new TTInputField(mContext);
        int normalColor = field.getCurrentTextColor();
        field.setMode(TTInputFieldInterface.InputFieldMode.WARN);
        // Warn mode paints the text red, rgb(211, 47, 47); setting any text must bring back the
        // colour read before warn mode.
        assertEquals(Color.rgb(211, 47, 47), field.getCurrentTextColor());
        field.setText("someone@example.com");
        assertEquals(normalColor, field.getCurrentTextColor());
    }

    /**
     * Returns the first view whose text contains the given text, ignoring case as
     * findViewsWithText does, or null if none does; the cast assumes that view is a TextView.
     */
    private static TextView findText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /**
     * Counts the views with the given id in the tree. A matching view counts once and its children
     * are not searched, so a matching group with a matching child gives 1, not 2.
     */
    private static int countViews(View root, int id) {
        if (root.getId() == id) {
            return 1;
        }
        int count = 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                count += countViews(((ViewGroup) root).getChildAt(i), id);
            }
        }
        return count;
    }

    /**
     * Looks only at direct children and returns the first ProgressBar, or null when there is none.
     */
    private static ProgressBar findProgressBar(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) root.getChildAt(i);
            }
        }
        return null;
    }
}
