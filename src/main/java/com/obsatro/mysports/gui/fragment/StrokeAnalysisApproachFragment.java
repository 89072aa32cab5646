/*
 * Shows greens-in-regulation totals across all stored rounds from GolfRoundsData, with a loading
 * panel or empty text while the data is not ready. On resume, and on each
 * GolfDataStatusChangedEvent while resumed, it reads the rounds processing status and shows the
 * loading panel, the empty text or the filled statistics. The views bound in onCreateView are used
 * by every later step, so the status check relies on them already existing.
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
import com.obsatro.mysports.view.kalbarri.ApproachGirItem;
import com.obsatro.mysports.view.kalbarri.PercentageLayout;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.util.eventbus.EventBusHelper;

import java.util.ArrayList;

public class StrokeAnalysisApproachFragment extends Fragment {

	private LinearLayout mMainContainer;
	private LinearLayout mLoadingContainer;
	private TextView mLoadingText;
	private TextView mEmptyText;
	private PercentageLayout mGirStats;
	private TextView mNumberOfRounds;
	private ApproachGirItem mGreenHitsItem;
	private ApproachGirItem mNumberOfHolesItem;

	public static StrokeAnalysisApproachFragment newInstance() {
		StrokeAnalysisApproachFragment f = new StrokeAnalysisApproachFragment();
		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_stroke_analysis_approach, container, false);

		mMainContainer = (LinearLayout) view.findViewById(R.id.main_container);
		mLoadingContainer = (LinearLayout) view.findViewById(R.id.loading_container);
		mLoadingText = (TextView) view.findViewById(R.id.txt_loading);
		mLoadingText.setTypeface(Typefaces.get(this.getActivity(), Typefaces.Font.GOTHAM));
		mEmptyText = (TextView) view.findViewById(R.id.txt_empty);
		mEmptyText.setTypeface(Typefaces.get(this.getActivity(), Typefaces.Font.GOTHAM));
		mNumberOfRounds = (TextView) view.findViewById(R.id.txt_number_of_rounds);
		mNumberOfRounds.setTypeface(Typefaces.get(this.getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
		mNumberOfRounds.setIncludeFontPadding(false);
		mGreenHitsItem = (ApproachGirItem) view.findViewById(R.id.green_hits_item);
		mNumberOfHolesItem = (ApproachGirItem) view.findViewById(R.id.number_of_holes_item);

		mGirStats = (PercentageLayout) view.findViewById(R.id.gir_stats_view);
		mGirStats.setFractionTextVisibility(View.GONE);
		mGirStats.setTitle(R.string.greens_in_regulation);
		mGirStats.setTitleColor(R.color.dark_gray_2);
		mGirStats.setDescription(R.string.round_scorecard_gir_header);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusHelper.registerSafe(this);
		this.checkDataStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregisterSafe(this);
	}

	/**
	 * The event's contents are ignored, so any status change triggers a full recheck.
	 */
	public void onEventMainThread(final GolfDataStatusChangedEvent golfDataStatusChangedEvent) {
		this.checkDataStatus();
	}

	/**
	 * Statuses not tested here leave the views unchanged.
	 */
	private void checkDataStatus() {
		GolfRoundsData.RoundsProcessingStatus roundsProcessingStatus = GolfRoundsData.getInstance().getProcessingStatus();
		if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.NO_DATA_AVAILABLE) {
			showNoData();
		} else if ((roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.GETTING_FILE)
				|| (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_FILE)) {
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

	/**
	 * Sums the course hole counts and the GIR hole counts over all rounds. For example, rounds of
	 * 18 and 9 holes with 7 and 3 greens hit give 27 holes and 10 GIR. An empty list gives zeros
	 * and a round count of 0.
	 */
	private void fillUiData() {
		ArrayList<Round> rounds = GolfRoundsData.getInstance().getRounds();
		int totalNumberOfHoles = 0;
		int totalNumberOfGir = 0;
		for (Round round : rounds) {
			totalNumberOfHoles += round.getCourse().getNumberOfHoles();
			totalNumberOfGir += round.getGirHolesCount();
		}

		// The total number of holes is passed first and the GIR count second.
		mGirStats.setPercentageData(totalNumberOfHoles, totalNumberOfGir);
		mNumberOfRounds.setText(rounds.size() + " " + getString(R.string.rounds_title));

		mGreenHitsItem.setDescription(R.string.stroke_analysis_approach_tab_green_hits);
		mGreenHitsItem.setNumber(String.valueOf(totalNumberOfGir));
		mNumberOfHolesItem.setDescription(R.string.stroke_analysis_approach_tab_number_of_holes);
		mNumberOfHolesItem.setNumber(String.valueOf(totalNumberOfHoles));

		// The main container is shown only after every value has been filled in.
		mLoadingContainer.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.GONE);
		mMainContainer.setVisibility(View.VISIBLE);
	}
}
