/*
 * Shows putting statistics read from the shared GolfRoundsData singleton. While resumed, it
 * listens for data status events and switches between a loading view, an empty message and the
 * filled main container. fillUiData sorts every hole of every round into 1, 2, 3 and more-than-3
 * putt buckets. It then pushes counts, per-round averages and totals into a PercentageLayout and a
 * PuttingStatsTableView.
 */
package com.obsatro.mysports.gui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.scorecards.data.GolfDataStatusChangedEvent;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.view.kalbarri.PercentageLayout;
import com.obsatro.mysports.view.kalbarri.PuttingStatsTableView;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.util.eventbus.EventBusHelper;

import java.util.ArrayList;

public class StrokeAnalysisPuttingFragment extends Fragment {

    private LinearLayout mLoadingContainer;
    private LinearLayout mMainContainer;
    private PercentageLayout mPuttingStats;
    private TextView mLoadingText;
    private TextView mEmptyText;

    private PuttingStatsTableView mPuttingStatsTable;

    public static StrokeAnalysisPuttingFragment newInstance() {
        return new StrokeAnalysisPuttingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_stroke_analysis_putting, container, false);

        mMainContainer = (LinearLayout) view.findViewById(R.id.main_container);
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.loading_container);

        mLoadingText = (TextView) view.findViewById(R.id.txt_loading);
        mLoadingText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

        mEmptyText = (TextView) view.findViewById(R.id.txt_empty);
        mEmptyText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

        mPuttingStats = (PercentageLayout) view.findViewById(R.id.putts_stats_view);
        mPuttingStats.setFractionTextVisibility(View.GONE);
        mPuttingStats.setTitleColor(R.color.dark_gray_2);
        mPuttingStats.setDescription(R.string.stroke_analysis_putting_tab_average_short);

        mPuttingStatsTable = (PuttingStatsTableView) view.findViewById(R.id.putting_stats_table);
        // Row order (1, 2, 3, more than 3 putts) matches the order in which fillUiData fills the
        // rows.
        mPuttingStatsTable.setFirstRowItemTitle(getString(R.string.one_putt));
        mPuttingStatsTable.setSecondRowItemTitle(getString(R.string.two_putt));
        mPuttingStatsTable.setThirdRowItemTitle(getString(R.string.three_putt));
        mPuttingStatsTable.setFourthRowItemTitle(getString(R.string.more_than_three_putt));

        mPuttingStatsTable.setFooterAverageColumnVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits events to while the fragment is
        // resumed. The status is re-checked immediately because changes made while paused were not
        // delivered.
        EventBusHelper.registerSafe(this);
        checkDataStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregisterSafe(this);
    }

    /**
     * The event's contents are ignored; the current status is read again from the singleton.
     */
    public void onEventMainThread(GolfDataStatusChangedEvent golfDataStatusChangedEvent) {
        checkDataStatus();
    }

    private void checkDataStatus() {
        final GolfRoundsData.RoundsProcessingStatus roundsProcessingStatus =
                GolfRoundsData.getInstance().getProcessingStatus();

        // Any status not listed here leaves the views as they are.
        if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.NO_DATA_AVAILABLE) {
            showNoData();
        } else if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.GETTING_FILE ||
                roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_FILE) {
            showLoadingData();
        } else if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_COMPLETE) {
            fillUiData();
        }
    }

    private void showLoadingData() {
        mLoadingContainer.setVisibility(View.VISIBLE);
        mMainContainer.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
    }

    private void showNoData() {
        mLoadingContainer.setVisibility(View.GONE);
        mMainContainer.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    private void fillUiData() {
        final ArrayList<Round> rounds = GolfRoundsData.getInstance().getRounds();
        final int numberOfRounds = rounds.size();
        int numberOfPutts;

        // With no rounds, this returns without changing visibility and before any division by the
        // round count below.
        if (numberOfRounds == 0) {
            return;
        }

        int total1Putt = 0;
        int total2Putts = 0;
        int total3Putts = 0;
        int totalMoreThan3Putts = 0;
        int totalNumberOfPutts = 0;

        for (Round round : rounds) {
            for (Hole hole : round.getHoleMap().values()) {
                numberOfPutts = hole.getPutts();

                // Holes with -1 or 0 putts fall in no bucket. Four or more putts count as more
                // than 3.
                switch (numberOfPutts) {
                    case -1:
                    case 0:
                        // not count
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

                // Zero adds nothing, and -1 is skipped so it does not lower the total.
                if (numberOfPutts > -1) {
                    totalNumberOfPutts += numberOfPutts;
                }
            }
        }

        // This is the average per round, not per hole. For example, 2 rounds totalling 30 and 34
        // putts give 64 / 2 = 32, shown as "32.00" using the default locale's separator.
        final double averageNumberOfPutts = (double)totalNumberOfPutts / (double)numberOfRounds;

        // Counts the holes with at least one putt; it is passed after the four bucket counts, with
        // the more-than-3 count first.
        final int totalNumberOfPuttsPerType = total1Putt + total2Putts + total3Putts + totalMoreThan3Putts;
        mPuttingStats.setData(totalMoreThan3Putts, total1Putt, total2Putts, total3Putts, totalNumberOfPuttsPerType);
        mPuttingStats.setMainText(String.format("%.2f", averageNumberOfPutts));

        // Header
        mPuttingStatsTable.setHeaderTitleText(numberOfRounds + " " + getString(R.string.rounds_title));

        // All rows and footers
        mPuttingStatsTable.setFirstRowItemAverageValue(String.format("%.1f", (double)total1Putt / (double)numberOfRounds));
        // Each row shows its count divided by the round count plus the raw count. For example, 7
        // one-putt holes over 2 rounds shows "3.5" and "7".
        mPuttingStatsTable.setFirstRowItemTotalValue(String.valueOf(total1Putt));

        mPuttingStatsTable.setSecondRowItemAverageValue(String.format("%.1f", (double)total2Putts / (double)numberOfRounds));
        mPuttingStatsTable.setSecondRowItemTotalValue(String.valueOf(total2Putts));

        mPuttingStatsTable.setThirdRowItemAverageValue(String.format("%.1f", (double)total3Putts / (double)numberOfRounds));
        mPuttingStatsTable.setThirdRowItemTotalValue(String.valueOf(total3Putts));

        mPuttingStatsTable.setFourthRowItemAverageValue(String.format("%.1f", (double)totalMoreThan3Putts / (double)numberOfRounds));
        mPuttingStatsTable.setFourthRowItemTotalValue(String.valueOf(totalMoreThan3Putts));

        // The footer total is the number of putts, not the number of holes.
        mPuttingStatsTable.setFooterTotalValue(String.valueOf(totalNumberOfPutts));

        // The main container is shown only after every value has been set.
        mLoadingContainer.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
        mMainContainer.setVisibility(View.VISIBLE);

    }
}
