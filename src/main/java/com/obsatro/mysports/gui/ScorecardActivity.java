/*
 * Shows one golf scorecard passed in through the launching Intent. onCreate looks up the views and
 * sets their fonts, reads the Serializable scorecard extra, then fills the header text, inserts
 * subtotal rows into the header layout and attaches a per-hole list adapter. Each of the three
 * setup steps runs only when the scorecard is non-null and reports version V1, and then casts it
 * to ScorecardV1. The text views must be looked up before the setup steps write to them. The menu
 * callbacks from the base activity are overridden to do nothing.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.HolesAdapter;
import com.obsatro.mysports.model.scorecards.Scorecard;
import com.obsatro.mysports.model.scorecards.ScorecardV1;
import com.obsatro.mysports.scorecards.parsers.GolfScorecardAsyncParser;
import com.obsatro.mysports.view.item.ScorecardListItem;
import com.obsatro.util.DeviceUtil;

public class ScorecardActivity extends SlideInOutActivity {

    /**
     * Intent key under which the caller stores the scorecard; onCreate reads it with
     * getSerializableExtra, so the value must be a Serializable Scorecard.
     */
    public static final String SCORECARD_EXTRA = "com.obsatro.mysports.extras.SCORECARD";
    /**
     * Container that setUpFrontBackScore inserts rows into at child positions 2 to 4, so the
     * layout must already hold at least two children for those positions to be valid.
     */
    LinearLayout mScorecardHeader;
    ListView mHolesListView;
    /**
     * Stays null when the Intent carries no scorecard extra; every setup step checks for that
     * before using it.
     */
    Scorecard mScorecard;
    TextView mCourseName;
    TextView mFullDate;
    TextView mDay;
    TextView mCourseScore;
    TextView mCourseScoreUnit;
    TextView mPar;
    TextView mParUnit;
    HolesAdapter mHolesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below rely on the content view being in place once the superclass
        // has created the activity.
        super.onCreate(savedInstanceState);
        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.scorecard_title));
        mScorecardHeader = (LinearLayout) findViewById(R.id.lyt_scorecard_header);
        mHolesListView = (ListView) findViewById(R.id.lst_holes);
        // Only tablets get the background image made visible; on other devices the view keeps
        // whatever visibility the layout gives it.
        if (DeviceUtil.isTabletDevice(this)) {
            RecyclableImageView backgroundImage = (RecyclableImageView) findViewById(R.id.scorecard_activity_background_image);
            backgroundImage.setImageResource(R.drawable.default_background_tablet);
            backgroundImage.setVisibility(View.VISIBLE);
        }
        // Must run before setUpHeader, which writes into these text views.
        initializeTextViews();
        mScorecard = (Scorecard) getIntent().getSerializableExtra(SCORECARD_EXTRA);
        setUpHeader();
        setUpFrontBackScore();
        setUpHoleListView();
    }

    /**
     * Numbers (par and score) get the bold font and labels and units the regular one; turning off
     * font padding drops the extra space above and below the glyphs.
     */
    private void initializeTextViews() {
        mCourseName = (TextView) findViewById(R.id.txt_course_name);
        mFullDate = (TextView) findViewById(R.id.txt_full_date);
        mDay = (TextView) findViewById(R.id.txt_day);
        mCourseScoreUnit = (TextView) findViewById(R.id.txt_score_unit);
        mCourseScore = (TextView) findViewById(R.id.txt_score);
        mParUnit = (TextView) findViewById(R.id.txt_par_unit);
        mPar = (TextView) findViewById(R.id.txt_par);
        mCourseName.setIncludeFontPadding(false);
        mCourseName.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mFullDate.setIncludeFontPadding(false);
        mFullDate.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mDay.setIncludeFontPadding(false);
        mDay.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mPar.setIncludeFontPadding(false);
        mPar.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        mParUnit.setIncludeFontPadding(false);
        mParUnit.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mCourseScore.setIncludeFontPadding(false);
        mCourseScore.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        mCourseScoreUnit.setIncludeFontPadding(false);
        mCourseScoreUnit.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
    }

    @Override
    protected int getLayoutId() {
        // Layout that must contain every view id looked up in onCreate and initializeTextViews.
        return R.layout.activity_scorecard;
    }

    private void setUpHeader() {
        // Fills only the name, day, date, par and score; the unit views keep their layout text and
        // only get a font.
        if (mScorecard != null && mScorecard.getScorecardVersion() == GolfScorecardAsyncParser.ScorecardVersion.V1) {
            ScorecardV1 scorecard = (ScorecardV1) mScorecard;
            mCourseName.setText(scorecard.getCourseName());
            mDay.setText(scorecard.getFullDayName());
            mFullDate.setText(scorecard.getFullDate());
            mPar.setText(String.valueOf(scorecard.getScorePar(true)));
            mCourseScore.setText(String.valueOf(scorecard.getScore()));
        }
    }

    /**
     * A card with back holes gets a front row, a silver separator and a back row at header
     * positions 2, 3 and 4, each index one past the last insert so they appear in that order.
     * Otherwise a single total row goes in at position 2.
     */
    private void setUpFrontBackScore() {
        if (mScorecard != null && mScorecard.getScorecardVersion() == GolfScorecardAsyncParser.ScorecardVersion.V1) {
            ScorecardV1 scorecard = (ScorecardV1) mScorecard;
            if (scorecard.hasBackHoles()) {
                ScorecardListItem front = new ScorecardListItem(this);
                front.setItemBackgroundColor(getResources().getColor(R.color.separator_grey));
                front.setDescription(getResources().getString(R.string.scorecard_front));
                front.setDescriptionTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                int par = scorecard.getFrontPar();
                // A zero value is shown as a dash rather than a number, for example a par of 0
                // becomes "-" while 36 becomes "36"; scores follow the same rule.
                front.setHolePar(par == 0 ? "-" : String.valueOf(par));
                front.setHoleParTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                int score = scorecard.getFrontScore();
                front.setHoleScore(score == 0 ? "-" : String.valueOf(score));
                front.setHoleScoreTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

                ScorecardListItem back = new ScorecardListItem(this);
                back.setItemBackgroundColor(getResources().getColor(R.color.separator_grey));
                back.setDescription(getResources().getString(R.string.scorecard_back));
                back.setDescriptionTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                // The par and score variables from the front row are reused for the back row.
                par = scorecard.getBackPar();
                back.setHolePar(par == 0 ? "-" : String.valueOf(par));
                back.setHoleParTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                score = scorecard.getBackScore();
                back.setHoleScore(score == 0 ? "-" : String.valueOf(score));
                back.setHoleScoreTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

                // Full-width divider whose height comes from the separator_height dimension
                // resource.
                View separatorView = new View(this);
                separatorView.setBackgroundColor(getResources().getColor(R.color.silver));
                separatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.separator_height)));

                // Each addView index assumes the previous insert has already shifted later
                // children, so the order of these three calls fixes the on-screen order.
                mScorecardHeader.addView(front, 2);
                mScorecardHeader.addView(separatorView, 3);
                mScorecardHeader.addView(back, 4);
            } else {
                ScorecardListItem total = new ScorecardListItem(this);
                total.setItemBackgroundColor(getResources().getColor(R.color.separator_grey));
                total.setDescription(getResources().getString(R.string.scorecard_total));
                total.setDescriptionTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                // Single-nine cards show one totals row instead of front and back subtotals.
                int par = scorecard.getTotalPar();
                total.setHolePar(par == 0 ? "-" : String.valueOf(par));
                total.setHoleParTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                int score = scorecard.getTotalScore();
                total.setHoleScore(score == 0 ? "-" : String.valueOf(score));
                total.setHoleScoreTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
                mScorecardHeader.addView(total, 2);
            }
        }
    }

    /**
     * Builds the hole list from the scorecard's holes; for a missing or non-V1 card no adapter is
     * set and the list stays empty.
     */
    private void setUpHoleListView() {
        if (mScorecard != null && mScorecard.getScorecardVersion() == GolfScorecardAsyncParser.ScorecardVersion.V1) {
            ScorecardV1 scorecard = (ScorecardV1) mScorecard;
            mHolesAdapter = new HolesAdapter(this, android.R.layout.simple_list_item_1, scorecard.getHoles());
            mHolesListView.setAdapter(mHolesAdapter);
        }
    }

    /**
     * This screen ignores all the base activity's menu entries; each handler below is
     * intentionally empty.
     */
    @Override
    protected void onMenuActivities() {
        // Do nothing
    }

    @Override
    protected void onMenuDeviceStatus() {
        // Do nothing
    }

    @Override
    protected void onMenuWatchStatus() {
        // Do nothing
    }

    @Override
    protected void onMenuGoals() {
        // Do nothing
    }

    @Override
    protected void onMenuProgress() {
        // Do nothing
    }

    @Override
    protected void onMenuDataSettings() {
        // Do nothing
    }

    @Override
    protected void onMenuAccount() {
        // Do nothing
    }

    @Override
    protected void onMenuPreferences() {
        // Do nothing
    }

    @Override
    protected void onMenuAbout() {
        // Do nothing
    }

    @Override
    protected void onMenuScoreHistory() {
        // Do nothing
    }

    /**
     * Last of the no-op menu handlers; choosing course updates from this screen has no effect.
     */
    @Override
    protected void onMenuCourseUpdates() {
        // Do nothing
    }
}
