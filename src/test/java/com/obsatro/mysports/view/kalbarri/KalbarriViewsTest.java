/*
 * Robolectric tests of the golf statistics views under AppTheme. They cover a percentage card's
 * title and share text, a putting table whose labels come from XML attributes, a section that
 * swaps a note with the ultimate-round container, and a shot distribution view whose
 * average-offset label must count only the shots it plots. The text helper reads a TextView's text
 * by id.
 */
package com.obsatro.mysports.view.kalbarri;

import com.obsatro.mysports.MySportsApplication;
import android.content.Context;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.obsatro.mysports.viewkit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class KalbarriViewsTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.obsatro.mysports.R.style.AppTheme);
    }

    @Test
    public void percentageCardShowsTitleAndShareOfTotal() {
        PercentageLayout layout = new PercentageLayout(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.percentage_title, "Greens in regulation")
                .addAttribute(R.attr.percentage_subtitle, "18 holes").build());
        assertEquals("Greens in regulation", text(layout, R.id.txt_percentage_title));
        assertEquals("18 holes", text(layout, R.id.txt_percentage_subtitle));

        // The arguments are total then count: 7 of 18 is 38.888…%, rounded to one decimal as
        // 38.9%, and the fraction reads count/total.
        layout.setPercentageData(18, 7);
        assertEquals("38.9%", text(layout, R.id.txt_main_text));
        assertEquals("7/18", text(layout, R.id.txt_fraction));
    }

    @Test
    public void puttingTableTakesItsLabelsFromXml() {
        // Each of the four rows takes both a text and an image, and the same drawable serves all
        // of them.
        PuttingStatsTableView table = new PuttingStatsTableView(mContext, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.first_column_header_text, "Distance")
                .addAttribute(R.attr.first_row_text, "0-1 m").addAttribute(R.attr.first_row_image, "@drawable/ic_goals")
                .addAttribute(R.attr.second_row_text, "1-2 m").addAttribute(R.attr.second_row_image, "@drawable/ic_goals")
                .addAttribute(R.attr.third_row_text, "2-5 m").addAttribute(R.attr.third_row_image, "@drawable/ic_goals")
                .addAttribute(R.attr.fourth_row_text, "5+ m").addAttribute(R.attr.fourth_row_image, "@drawable/ic_goals")
                .addAttribute(R.attr.footer_title_text, "All putts").build());
        // The labels sit in sub-views, so each lookup first finds the header, row or footer
        // container by id.
        assertEquals("Distance", text(table.findViewById(R.id.putts_table_header), R.id.txt_first_column_title));
        assertEquals("5+ m", text(table.findViewById(R.id.fourth_row_item), R.id.txt_putt_type));
        assertEquals("All putts", text(table.findViewById(R.id.putts_table_footer), R.id.txt_footer_title));
    }

    @Test
    public void ultimateSectionShowsTheNoteOnlyWithoutAnUltimateRound() {
        RegularRoundUltimateSection section = new RegularRoundUltimateSection(mContext);
        // The note and the ultimate-round container are opposites: hiding the container shows the
        // note, and showing it hides the note.
        section.setUltimateRoundContainerVisibility(View.GONE);
        assertEquals(View.VISIBLE, section.findViewById(R.id.not_enough_rounds_section).getVisibility());
        section.setUltimateRoundContainerVisibility(View.VISIBLE);
        assertEquals(View.GONE, section.findViewById(R.id.not_enough_rounds_section).getVisibility());
    }

    @Test
    public void averageOffsetLabelCountsOnlyPlottedShots() {
        ShotDistributionView view = new ShotDistributionView(mContext);
        // A fixed 1080 by 1000 layout gives the view a size to map the 250 m by 20 m shot area
        // onto before drawing.
        view.layout(0, 0, 1080, 1000);
        view.setRulerUnit("m");
        view.setShotAreHeightMeters(250);
        view.setShotAreaWidthMeters(20);
        // The second tee shot has no distance, so it is not plotted.
        view.setShotPoints(new ShotDistributionView.ShotPoint[] {
                view.createShotPoint(200, 8, true), view.createShotPoint(-1, 4, true)});
        Canvas canvas = new Canvas();
        view.draw(canvas);
        // Only the first shot's offset of 8 counts, giving 8.0m; averaging in the unplotted shot's
        // 4 would give 6.0m. The label is the first text drawn on the canvas.
        assertEquals("8.0m", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
