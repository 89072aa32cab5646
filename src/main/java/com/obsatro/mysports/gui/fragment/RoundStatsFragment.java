/*
 * Fills a golf round's statistics screen from one Round: a tee-shot distribution chart, a
 * greens-in-regulation percentage, duration/distance/calorie metrics, and either an ultimate-round
 * summary or a regular-round block with putting counts. newInstance stores the round and the
 * ultimate flag in the fragment arguments, and onCreateView reads them back. onCreateView then
 * finds and styles every view, sets the fixed labels and chooses which of the two overview views
 * is visible. It ends by calling refreshRoundData, which writes values from mRound into those
 * views. The regular-round path also fetches the stored ultimate round for the same course from
 * the GolfRoundsData singleton, so the two rounds can be shown side by side.
 */
package com.obsatro.mysports.gui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.util.KalbarriTextUtil;
import com.obsatro.mysports.util.ShotUtil;
import com.obsatro.mysports.view.kalbarri.PercentageLayout;
import com.obsatro.mysports.view.kalbarri.PuttingStatsTableView;
import com.obsatro.mysports.view.kalbarri.RegularRoundUltimateSection;
import com.obsatro.mysports.view.kalbarri.RoundMetricsTextual;
import com.obsatro.mysports.view.kalbarri.ShotDistributionView;
import com.obsatro.mysports.view.kalbarri.UltimateRoundSummaryView;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.protobuf.kalbarri.model.SwingEvent;

import java.util.ArrayList;
import java.util.Map;

/**
 * Overrides refreshRoundData from BaseRoundsDataFragment, and all of its fill helpers depend on
 * view fields that only onCreateView assigns.
 */
public class RoundStatsFragment extends BaseRoundsDataFragment {

    /**
     * Read from the arguments in onCreateView and used by every fill method, so refreshRoundData
     * assumes it is already set.
     */
    private Round mRound;
    private ShotDistributionView mShotDistributionView;
    private PercentageLayout mGirStats;
    private TextView mAvgPuttsPerHole;
    private TextView mAvgPuttsPerHoleUnit;
    private TextView mAvgPuttsPerHoleValue;
    private TextView mPuttingSectionTitle;
    private TextView mPuttingSectionValue;
    private TextView mPuttingSectionValueDescription;
    private LinearLayout mPuttingSection;
    private PuttingStatsTableView mPuttingStatsTable;
    private TextView mTxtShotPatternTitle;
    private RegularRoundUltimateSection mRegularRoundUltimateSection;
    private UltimateRoundSummaryView mUltimateRoundSummaryView;
    private RoundMetricsTextual mRoundMetrics;
    /**
     * Chosen once from the arguments; it decides which overview view is visible and whether the
     * putting section is filled at all.
     */
    private boolean mIsUltimateRound;

    /**
     * The two keys written here must match the keys read in onCreateView. Because putSerializable
     * is used, Round has to be Serializable.
     */
    public static RoundStatsFragment newInstance(Round round, boolean isUltimateRound) {
        RoundStatsFragment frag = new RoundStatsFragment();
        Bundle roundArgs = new Bundle();
        roundArgs.putSerializable("com.obsatro.mysports.extras.ROUND", round);
        roundArgs.putBoolean("com.obsatro.mysports.extras.IS_ULTIMATE", isUltimateRound);
        frag.setArguments(roundArgs);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_round_detail_stats, container, false);
        // Relies on the fragment having been built by newInstance; a fragment created without
        // arguments gets null from getArguments and throws here.
        mRound = (Round) getArguments().getSerializable("com.obsatro.mysports.extras.ROUND");
        // If the flag is missing, the round is treated as a regular round.
        mIsUltimateRound = getArguments().getBoolean("com.obsatro.mysports.extras.IS_ULTIMATE", false);
        mShotDistributionView = (ShotDistributionView) view.findViewById(R.id.shot_distribution_view);
        // Ruler unit and text factor are set before any shot data, since fillShotDistributionView
        // passes only raw distances.
        mShotDistributionView.setRulerUnit(KalbarriTextUtil.getMeasurementUnit(getActivity()));
        mShotDistributionView.setMeasurementTextFactor(ShotUtil.getMeasurementFactorForMeters());
        mShotDistributionView.setShortestLabel(getResources().getString(R.string.round_tab_stats_shortest_label));
        mShotDistributionView.setLongestLabel(getResources().getString(R.string.round_tab_stats_longest_label));
        mShotDistributionView.setAverageLabel(getResources().getString(R.string.round_tab_stats_average_label));

        mGirStats = (PercentageLayout) view.findViewById(R.id.gir_stats_view);
        mGirStats.setTitle(R.string.greens_in_regulation);
        mGirStats.setTitleColor(R.color.dark_gray_2);
        // Hides the description and subtitle, so only the title and the data set in
        // refreshRoundData remain.
        mGirStats.setDescriptionTextVisibility(View.GONE);
        mGirStats.setSubtitleVisibility(View.GONE);

        mPuttingSection = (LinearLayout) view.findViewById(R.id.putting_section);
        mAvgPuttsPerHole = (TextView) view.findViewById(R.id.txt_avg_putts_per_hole);
        mAvgPuttsPerHole.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mAvgPuttsPerHole.setIncludeFontPadding(false);
        mAvgPuttsPerHole.setAllCaps(true);
        mAvgPuttsPerHoleValue = (TextView) view.findViewById(R.id.txt_avg_putts_per_hole_value);
        mAvgPuttsPerHoleValue.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mAvgPuttsPerHoleValue.setIncludeFontPadding(false);
        mAvgPuttsPerHoleUnit = (TextView) view.findViewById(R.id.txt_avg_putts_per_round_unit);
        mAvgPuttsPerHoleUnit.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mAvgPuttsPerHoleUnit.setIncludeFontPadding(false);
        mPuttingSectionTitle = (TextView) view.findViewById(R.id.txt_putts_for_round);
        mPuttingSectionTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mPuttingSectionTitle.setIncludeFontPadding(false);
        mPuttingSectionTitle.setAllCaps(true);
        mPuttingSectionValue = (TextView) view.findViewById(R.id.txt_total_putts_value);
        mPuttingSectionValue.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mPuttingSectionValue.setIncludeFontPadding(false);
        mPuttingSectionValueDescription = (TextView) view.findViewById(R.id.txt_total_putts_description);
        mPuttingSectionValueDescription.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mPuttingSectionValueDescription.setIncludeFontPadding(false);
        getString(R.string.shot_putt_name);
        mPuttingStatsTable = (PuttingStatsTableView) view.findViewById(R.id.putting_stats_table);
        // The second column header and the footer are hidden, so only the row titles and the
        // per-row totals from fillPuttingStatsSection are shown.
        mPuttingStatsTable.setSecondColumnHeaderVisibility(View.INVISIBLE);
        mPuttingStatsTable.setFirstRowItemTitle(getString(R.string.one_putt));
        mPuttingStatsTable.setSecondRowItemTitle(getString(R.string.two_putt));
        mPuttingStatsTable.setThirdRowItemTitle(getString(R.string.three_putt));
        mPuttingStatsTable.setFourthRowItemTitle(getString(R.string.more_than_three_putt));
        mPuttingStatsTable.setFooterVisibility(View.GONE);

        mTxtShotPatternTitle = (TextView) view.findViewById(R.id.txt_shot_pattern_title);
        mTxtShotPatternTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtShotPatternTitle.setIncludeFontPadding(false);
        mTxtShotPatternTitle.setAllCaps(true);

        mRegularRoundUltimateSection = (RegularRoundUltimateSection) view.findViewById(R.id.regular_round_ultimate_section);
        mUltimateRoundSummaryView = (UltimateRoundSummaryView) view.findViewById(R.id.ultimate_round_summary);
        // Exactly one of the two overview views is visible, and refreshRoundData fills only that
        // one, depending on the same flag.
        if (mIsUltimateRound) {
            mRegularRoundUltimateSection.setVisibility(View.GONE);
            mUltimateRoundSummaryView.setVisibility(View.VISIBLE);
        } else {
            mRegularRoundUltimateSection.setVisibility(View.VISIBLE);
            mUltimateRoundSummaryView.setVisibility(View.GONE);
        }
        mRoundMetrics = (RoundMetricsTextual) view.findViewById(R.id.round_metrics_textual);
        mRoundMetrics.setTitle(getResources().getString(R.string.round_metrics_title));
        mRoundMetrics.setLabels(getResources().getString(R.string.round_metrics_label_duration),
                getResources().getString(R.string.round_metrics_label_distance),
                getResources().getString(R.string.round_metrics_label_calories));
        mRoundMetrics.setUnits(
                getResources().getString(R.string.dashboard_goal_unit_minutes),
                getResources().getString(R.string.dashboard_goal_unit_kilometers),
                getResources().getString(R.string.dashboard_goal_unit_kcals));
        // Runs last, after every view field is assigned, because each fill helper writes into
        // those fields.
        refreshRoundData();

        return view;
    }

    @Override
    public void refreshRoundData() {
        fillShotDistributionView();
        fillRoundDataMetrics();

        // Passes the course's hole count and the number of GIR holes, for example 18 and 9, and
        // leaves the percentage calculation to PercentageLayout.
        mGirStats.setPercentageData(mRound.getCourse().getNumberOfHoles(), mRound.getGirHolesCount());

        if (mIsUltimateRound) {
            // fill round ultimate summary view
            fillUltimateRoundSummary();
            // For an ultimate round the putting section is hidden and its counts are never
            // computed.
            mPuttingSection.setVisibility(View.GONE);
        } else {
            mPuttingSection.setVisibility(View.VISIBLE);
            //fill regular round ultimate section
            fillRegularRoundUltimateSection();
            //fill putting section
            fillPuttingStatsSection();
        }

    }

    /**
     * Treats the first swing event of each hole as its tee shot and collects one chart point per
     * tee shot. The maximum comes from the round's longest shot, not from this loop. The minimum
     * and the average use only distances above -1. Example: tee distances 200, 230 and -1 give a
     * minimum of 200, a sum of 430 over 2 holes and an average of 215.
     */
    private void fillShotDistributionView() {
        ArrayList<ShotDistributionView.ShotPoint> shotPoints = new ArrayList<>();
        float maxShotDistance = mRound.getLongestShotDistance();
        // Starts at Float.MAX_VALUE so the first recorded tee shot distance replaces it. If no
        // hole has one, this sentinel value is what reaches the view.
        float minShotDistance = Float.MAX_VALUE;
        float maxShotDistanceToCenterLine = 0;
        float sumOfShotDistances = 0;
        int totalNumberOfHolesWithShotDistances = 0;
        float averageShotDistance = 0;
        for (Hole hole : mRound.getHoleMap().values()) {
            // the first swing event of a hole is its tee shot
            Map.Entry<Integer, SwingEvent> teeShotEntry = hole.getSwingEventMap().firstEntry();
            if (teeShotEntry != null) {
                SwingEvent teeShot = teeShotEntry.getValue();
                // A point is created even when the distance is -1. The third argument is true only
                // when the swing position value equals 1.
                ShotDistributionView.ShotPoint shotPoint = mShotDistributionView.createShotPoint(teeShot.getSwingDistance(), teeShot.getSwingDistanceToCenterLine(), teeShot.getSwingPositionFromCenterLine() == 1);
                shotPoints.add(shotPoint);
                // -1 marks a tee shot without a distance, so it cannot become the minimum.
                if (teeShot.getSwingDistance() > -1 && teeShot.getSwingDistance() < minShotDistance) {
                    minShotDistance = teeShot.getSwingDistance();
                }
                // Lateral offset is tracked for every tee shot, including ones without a distance.
                // Because the maximum starts at 0, negative offsets never raise it.
                if (teeShot.getSwingDistanceToCenterLine() > maxShotDistanceToCenterLine) {
                    maxShotDistanceToCenterLine = teeShot.getSwingDistanceToCenterLine();
                }
                if (teeShot.getSwingDistance() > -1) {
                    sumOfShotDistances += teeShot.getSwingDistance();
                    totalNumberOfHolesWithShotDistances++;
                }
            }
        }
        // Guards the division, so with no usable distances the average stays 0.
        if (totalNumberOfHolesWithShotDistances > 0) {
            averageShotDistance = sumOfShotDistances / totalNumberOfHolesWithShotDistances;
        }
        mShotDistributionView.setShotAreHeightMeters(maxShotDistance);
        // Width is twice the largest offset so the area spans that distance on both sides of the
        // center line; for example, an offset of 25 gives a width of 50.
        mShotDistributionView.setShotAreaWidthMeters(2 * maxShotDistanceToCenterLine);
        mShotDistributionView.setMaxShotDistance(maxShotDistance);
        mShotDistributionView.setMinShotDistance(minShotDistance);
        mShotDistributionView.setAverageShotDistance(averageShotDistance);
        mShotDistributionView.setMaxShotDistanceToCenterLine(maxShotDistanceToCenterLine);
        mShotDistributionView.setShotPoints(shotPoints.toArray(new ShotDistributionView.ShotPoint[shotPoints.size()]));
    }

    /**
     * Duration, distance and calories go to the view as the round stores them. No conversion
     * happens here, even though onCreateView set minute, kilometre and kcal unit labels.
     */
    private void fillRoundDataMetrics() {
        mRoundMetrics.setValues(mRound.getDurationSec(), mRound.getDistanceMeters(),
                mRound.getCaloriesKcal());
    }


    /**
     * Sorts holes into 1, 2, 3 and more-than-3 putt buckets and sums the putts. The average
     * divides by holes that have a score, not by holes that have putts. Example: putts 2, 1, -1
     * and 3 on four scored holes give buckets 1/1/1/0, a total of 6 and an average of 1.50.
     */
    private void fillPuttingStatsSection() {
        int total1Putt = 0;
        int total2Putts = 0;
        int total3Putts = 0;
        int totalMoreThan3Putts = 0;
        int totalNumberOfPutts = 0;
        int totalNumberOfPlayedHoles = 0;
        for (Hole hole : mRound.getHoleMap().values()) {
            int numberOfPuttsForHole = hole.getPutts();
            switch (numberOfPuttsForHole) {
                // -1 and 0 fall into no bucket, and any other value not matched by a case,
                // including one below -1, lands in the more-than-3 bucket.
                case -1:
                case 0:
                    break;
                case 1:
                    total1Putt++;
                    break;
                case 2:
                    total2Putts++;
                    break;
                case 3:
                    total3Putts++;
                    break;
                default:
                    totalMoreThan3Putts++;
                    break;
            }
            // Only -1 and below are kept out of the total; 0 adds nothing.
            if (numberOfPuttsForHole > -1) {
                totalNumberOfPutts += numberOfPuttsForHole;
            }
            if (hole.hasScore()) {
                totalNumberOfPlayedHoles++;
            }
        }
        if (totalNumberOfPlayedHoles > 0) {
            double averageNumberOfPutts = (double) totalNumberOfPutts / (double) totalNumberOfPlayedHoles;
            // String.format uses the default locale, so the decimal separator follows the device,
            // for example 1.50 or 1,50.
            mAvgPuttsPerHoleValue.setText(String.format("%.2f", averageNumberOfPutts));
        } else {
            // A dash is shown when no hole has a score, which avoids dividing by zero.
            mAvgPuttsPerHoleValue.setText("-");
        }
        mPuttingSectionValue.setText(String.valueOf(totalNumberOfPutts));
        mPuttingStatsTable.setFirstRowItemTotalValue(String.valueOf(total1Putt));
        mPuttingStatsTable.setSecondRowItemTotalValue(String.valueOf(total2Putts));
        mPuttingStatsTable.setThirdRowItemTotalValue(String.valueOf(total3Putts));
        mPuttingStatsTable.setFourthRowItemTotalValue(String.valueOf(totalMoreThan3Putts));
    }

    /**
     * Par is shown only when every hole is scored and a dash otherwise. The longest shot is
     * converted to the preferred measurement system before formatting, and the score is shown
     * without any condition.
     */
    private void fillUltimateRoundSummary() {
        mUltimateRoundSummaryView.setTitle(R.string.round_ultimate_round_overview);
        if (mRound.areAllHolesScored()) {
            int scorePar = mRound.getParResult();
            mUltimateRoundSummaryView.setParText(KalbarriTextUtil.getParDisplayValue(scorePar));
        } else {
            mUltimateRoundSummaryView.setParText("-");
        }
        mUltimateRoundSummaryView.setParUnit(R.string.round_scorecard_par_header);
        double longestShotInPreferredSystem = ShotUtil.getDistanceByPreferredMeasurementSystem(mRound.getLongestShotDistance());
        mUltimateRoundSummaryView.setTeeDistanceText(KalbarriTextUtil.getTeeShotDistanceDisplayValue(longestShotInPreferredSystem));
        mUltimateRoundSummaryView.setTeeUnit(R.string.round_scorecard_tee_header);
        mUltimateRoundSummaryView.setScoreText(String.valueOf(mRound.getRoundScore()));
        mUltimateRoundSummaryView.setScoreUnit(R.string.round_scorecard_score_header);
    }

    /**
     * Fills the this-round column with the same par, tee and score rules as the ultimate summary.
     * It then fills the ultimate column from the stored ultimate round for this course, if one
     * exists.
     */
    private void fillRegularRoundUltimateSection() {
        mRegularRoundUltimateSection.setTitle(R.string.round_ultimate_round_overview);
        mRegularRoundUltimateSection.setNotEnoughRoundsText(R.string.not_enough_rounds);
        mRegularRoundUltimateSection.setParHeader(R.string.round_scorecard_par_header);
        mRegularRoundUltimateSection.setTeeHeader(R.string.round_scorecard_tee_header);
        mRegularRoundUltimateSection.setScoreHeader(R.string.round_scorecard_score_header);
        mRegularRoundUltimateSection.setThisRoundTitle(R.string.this_round);
        if (mRound.areAllHolesScored()) {
            int scorePar = mRound.getParResult();
            mRegularRoundUltimateSection.setRoundParValue(KalbarriTextUtil.getParDisplayValue(scorePar));
        } else {
            mRegularRoundUltimateSection.setRoundParValue("-");
        }
        double longestShotInPreferredSystem = ShotUtil.getDistanceByPreferredMeasurementSystem(mRound.getLongestShotDistance());
        mRegularRoundUltimateSection.setRoundTeeValue(KalbarriTextUtil.getTeeShotDistanceDisplayValue(longestShotInPreferredSystem));
        mRegularRoundUltimateSection.setRoundScoreValue(String.valueOf(mRound.getRoundScore()));
        // fill ultimate round section
        mRegularRoundUltimateSection.setUltimateTitle(R.string.ultimate_header_text);
        // Looked up by this round's course id, so a comparison is only ever made against the same
        // course.
        Round ultimateRound = GolfRoundsData.getInstance().getUltimateRoundByCourseId(mRound.getCourse().getCourseId());
        // With no stored ultimate round the whole ultimate container is hidden, and its values are
        // left untouched.
        if (ultimateRound != null) {
            mRegularRoundUltimateSection.setUltimateRoundContainerVisibility(View.VISIBLE);
            // The ultimate round follows the same rule: par is shown only when all of its holes
            // are scored.
            if (ultimateRound.areAllHolesScored()) {
                int ultimateScorePar = ultimateRound.getParResult();
                mRegularRoundUltimateSection.setUltimateParValue(KalbarriTextUtil.getParDisplayValue(ultimateScorePar));
            } else {
                mRegularRoundUltimateSection.setUltimateParValue("-");
            }
            double ultimateLongestShotInPreferredSystem = ShotUtil.getDistanceByPreferredMeasurementSystem(ultimateRound.getLongestShotDistance());
            mRegularRoundUltimateSection.setUltimateTeeValue(KalbarriTextUtil.getTeeShotDistanceDisplayValue(ultimateLongestShotInPreferredSystem));
            mRegularRoundUltimateSection.setUltimateScoreValue(String.valueOf(ultimateRound.getRoundScore()));
        } else {
            mRegularRoundUltimateSection.setUltimateRoundContainerVisibility(View.GONE);
        }
    }
}
