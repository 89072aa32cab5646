/*
 * Robolectric tests that build list-row views and a golf hole score view under AppTheme. They
 * check that text colours and sizes come from the theme styles unless an XML attribute set
 * overrides one of them. They also check that a duration in seconds is shown as hours, minutes and
 * seconds, and that the hole score background is chosen by the score's distance from par.
 */
package com.obsatro.mysports.view;

import com.obsatro.mysports.MySportsApplication;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.obsatro.mysports.view.item.ScoreHistoryItemHeader;
import com.obsatro.mysports.view.item.ScoreHistoryListItem;
import com.obsatro.mysports.view.item.TTWorkoutItem;
import com.obsatro.mysports.view.item.TTWorkoutItemHeader;
import com.obsatro.mysports.viewkit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class ListItemViewsTest {

    private Context mContext;

    @Before
    public void setUp() {
        // Wrapping the application in AppTheme gives the views the theme attributes their default
        // styles come from.
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.obsatro.mysports.R.style.AppTheme);
    }

    @Test
    public void workoutRowsTakeTheThemeStyleUnlessXmlOverrides() {
        // The attribute set overrides only the date colour, so the duration must still show the
        // theme's dark gray and medium text size.
        TTWorkoutItem item = new TTWorkoutItem(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.workoutTypeDate_textColor, "#FF0000FF").build());
        TextView date = (TextView) item.findViewById(R.id.workout_item_date);
        TextView duration = (TextView) item.findViewById(R.id.workout_item_duration);
        assertEquals(0xFF0000FF, date.getCurrentTextColor());
        assertEquals(mContext.getResources().getColor(R.color.dark_gray), duration.getCurrentTextColor());
        assertEquals(mContext.getResources().getDimension(R.dimen.text_medium), duration.getTextSize(), 0.01f);
        // 3725 s is 3600 + 120 + 5, so it is shown as 1:02:05 with the minutes and seconds padded
        // to two digits.
        item.setDuration(3725);
        assertEquals("1:02:05", duration.getText().toString());

        // The month header reads workoutItemStyle too, so the row style carries the header's look.
        TTWorkoutItemHeader header = new TTWorkoutItemHeader(mContext);
        TextView month = (TextView) header.findViewById(R.id.workout_item_header_text);
        assertEquals(mContext.getResources().getDimension(R.dimen.text_regular), month.getTextSize(), 0.01f);
    }

    @Test
    public void scoreHistoryRowsTakeTheirStyles() {
        ScoreHistoryItemHeader header = new ScoreHistoryItemHeader(mContext);
        // The header's minimum height equals the score_history_header_height dimension as whole
        // pixels.
        assertEquals(mContext.getResources().getDimensionPixelSize(R.dimen.score_history_header_height),
                header.getMinimumHeight());

        // Only the score colour is overridden, and the unit text keeps the style's fifty-percent
        // dark gray.
        ScoreHistoryListItem item = new ScoreHistoryListItem(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.score_section_score_text_color, "#FF00FF00").build());
        TextView score = (TextView) item.findViewById(R.id.txt_score);
        TextView unit = (TextView) item.findViewById(R.id.txt_score_unit);
        assertEquals(0xFF00FF00, score.getCurrentTextColor());
        assertEquals(mContext.getResources().getColor(R.color.dark_gray_fifty_percent), unit.getCurrentTextColor());
    }

    @Test
    public void holeScoreIsMarkedByItsDistanceFromPar() {
        TTGolfHoleScoreView view = new TTGolfHoleScoreView(mContext);
        // Two over par (6 against 4) gets the grey square outline, and one over (5) gets the
        // filled grey square.
        view.updateUI(6, 4);
        assertEquals(R.drawable.round_hole_score_square_grey_stroke, shadowOf(view.getBackground()).getCreatedFromResId());
        view.updateUI(5, 4);
        assertEquals(R.drawable.round_score_square_grey, shadowOf(view.getBackground()).getCreatedFromResId());
        // Level par clears the background, with no drawable at all.
        view.updateUI(4, 4);
        assertNull(view.getBackground());
        // One under (3) gets the filled green circle, and two under (2) gets the green circle
        // outline.
        view.updateUI(3, 4);
        assertEquals(R.drawable.round_hole_score_circle_green, shadowOf(view.getBackground()).getCreatedFromResId());
        view.updateUI(2, 4);
        assertEquals(R.drawable.round_hole_score_green_circle_stroke, shadowOf(view.getBackground()).getCreatedFromResId());
        // A score of -1 also clears the background, so a negative score gets no mark.
        view.updateUI(-1, 4);
        assertNull(view.getBackground());
    }
}
