/*
 * Shows tee-shot statistics across all golf rounds held by the GolfRoundsData singleton: a scatter
 * of one swing per hole (the lowest-keyed entry of its swing map), the shortest, longest and
 * average distance, and average tee distance on par-4 and par-5 holes. onResume checks the shared
 * processing status and then listens on the event bus for GolfDataStatusChangedEvent until
 * onPause; each check shows a loading panel, an empty message or the filled main container. Views
 * are looked up once in onCreateView, which must run before any status check. Statistics are
 * recomputed from scratch on every fill.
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
import com.obsatro.mysports.util.KalbarriTextUtil;
import com.obsatro.mysports.util.ShotUtil;
import com.obsatro.mysports.view.kalbarri.AvgTeeDistanceFooter;
import com.obsatro.mysports.view.kalbarri.AvgTeeDistanceItem;
import com.obsatro.mysports.view.kalbarri.ShotDistributionView;
import com.obsatro.mysports.view.kalbarri.StrokeAnalysisTableHeader;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.protobuf.kalbarri.model.SwingEvent;
import com.obsatro.util.eventbus.EventBusHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class StrokeAnalysisTeeFragment extends Fragment {

	/**
	 * Par values used to split tee distances into the par-4 and par-5 averages; holes with any
	 * other par count only toward the overall figures.
	 */
	private static final int HOLE_PAR_FIVE = 5;
	private static final int HOLE_PAR_FOUR = 4;
	private LinearLayout mMainContainer;
	private LinearLayout mLoadingContainer;
	private TextView mLoadingText;
	private TextView mEmptyText;
	private ShotDistributionView mShotDistributionView;
	private TextView mTxtShotPatternTitle;
	private StrokeAnalysisTableHeader mAvgTeeDistanceHeader;
	private AvgTeeDistanceFooter mAvgTeeDistanceFooter;
	/**
	 * Row for the par-4 average tee distance; fillUiData hides it when no par-4 hole has a usable
	 * tee distance.
	 */
	private AvgTeeDistanceItem mAvg4sPutts;
	/**
	 * Row for the par-5 average tee distance, hidden the same way when no par-5 hole qualifies.
	 */
	private AvgTeeDistanceItem mAvg5sPutts;

	public static StrokeAnalysisTeeFragment newInstance() {
		return new StrokeAnalysisTeeFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stroke_analysis_tee, container, false);
		mMainContainer = (LinearLayout) view.findViewById(R.id.main_container);
		mLoadingContainer = (LinearLayout) view.findViewById(R.id.loading_container);

		mLoadingText = (TextView) view.findViewById(R.id.txt_loading);
		mLoadingText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

		mEmptyText = (TextView) view.findViewById(R.id.txt_empty);
		mEmptyText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

		mShotDistributionView = (ShotDistributionView) view.findViewById(R.id.shot_distribution_view);
		// The ruler unit follows the user's measurement setting, while the text factor comes from
		// the meters-based helper.
		mShotDistributionView.setRulerUnit(KalbarriTextUtil.getMeasurementUnit(getActivity()));
		mShotDistributionView.setMeasurementTextFactor(ShotUtil.getMeasurementFactorForMeters());
		mShotDistributionView.setShortestLabel(getResources().getString(R.string.round_tab_stats_shortest_label));
		mShotDistributionView.setLongestLabel(getResources().getString(R.string.round_tab_stats_longest_label));
		mShotDistributionView.setAverageLabel(getResources().getString(R.string.round_tab_stats_average_label));

		mTxtShotPatternTitle = (TextView) view.findViewById(R.id.txt_shot_pattern_title);
		mTxtShotPatternTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
		mTxtShotPatternTitle.setIncludeFontPadding(false);
		mTxtShotPatternTitle.setAllCaps(true);

		mAvgTeeDistanceHeader = (StrokeAnalysisTableHeader) view.findViewById(R.id.avg_tee_distance_header);
		mAvgTeeDistanceHeader.setFirstColumnTitle(R.string.round_scorecard_par_header);
		mAvgTeeDistanceHeader.setSecondColumnTitle(R.string.stroke_analysis_tab_tee_avg_tee_distance);
		// INVISIBLE rather than GONE, so the unused third column still keeps its space in the
		// header layout.
		mAvgTeeDistanceHeader.setThirdColumnTitleVisibility(View.INVISIBLE);

		mAvgTeeDistanceFooter = (AvgTeeDistanceFooter) view.findViewById(R.id.avg_tee_distance_footer);
		mAvgTeeDistanceFooter.setTitle(R.string.stroke_analysis_tab_tee_avg_tee);

		mAvg4sPutts = (AvgTeeDistanceItem) view.findViewById(R.id.avg_4_putts);

		mAvg5sPutts = (AvgTeeDistanceItem) view.findViewById(R.id.avg_5_putts);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits events to the resumed period; the
		// immediate check catches up on any status change missed while paused.
		EventBusHelper.registerSafe(this);
		checkDataStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregisterSafe(this);
	}

	/**
	 * Dispatched by the event bus on the main thread (per the onEventMainThread naming), so
	 * updating views here is allowed.
	 */
	public void onEventMainThread(GolfDataStatusChangedEvent golfDataStatusChangedEvent) {
		checkDataStatus();
	}

	/**
	 * Maps the shared status to one of three screens; any status other than the four handled
	 * leaves the current screen unchanged.
	 */
	private void checkDataStatus() {
		GolfRoundsData.RoundsProcessingStatus roundsProcessingStatus = GolfRoundsData.getInstance().getProcessingStatus();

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
		// Retrieve all rounds
		ArrayList<Round> rounds = GolfRoundsData.getInstance().getRounds();
		ArrayList<ShotDistributionView.ShotPoint> shotPoints = new ArrayList<>();
		float maxShotDistance = 0;
		// Starts at Float.MAX_VALUE so the first usable distance replaces it; if no shot qualifies
		// it is passed to the view unchanged.
		float minShotDistance = Float.MAX_VALUE;
		float maxShotDistanceToCenterLine = 0;
		float sumOfShotDistances = 0;
		int totalNumberOfHolesWithShotDistances = 0;
		float averageShotDistance = 0;

		int totalNumberOf4ParHoles = 0;
		float sumOf4ParDistances = 0;

		int totalNumberOf5ParHoles = 0;
		float sumOf5ParDistances = 0;

		// Loop over rounds
		for (Round round : rounds) {
			Collection<Hole> holes = round.getHoleMap().values();
			// Retrieve tee shot
			for (Hole hole : holes) {
				// firstEntry returns null for a hole with no swing events, and such holes are
				// skipped entirely.
				Map.Entry<Integer, SwingEvent> teeShotEntry = hole.getSwingEventMap().firstEntry();
				if (teeShotEntry != null) {
					// Create shot point
					SwingEvent teeShot = teeShotEntry.getValue();
					// Every tee shot is plotted, including those later excluded from the
					// statistics, because the point is added before the distance check; the third
					// argument is true only when the position code equals 1.
					ShotDistributionView.ShotPoint shotPoint = mShotDistributionView.createShotPoint(
							teeShot.getSwingDistance(),
							teeShot.getSwingDistanceToCenterLine(),
							teeShot.getSwingPositionFromCenterLine() == 1);
					// Add the shot point for graph display
					shotPoints.add(shotPoint);
					// Determine maximum tee shot distance and maximum
					// axis deviation
					float teeShotDistance = teeShot.getSwingDistance();
					// Only distances above -1 feed the minimum, maximum, average and par sums.
					if (teeShotDistance > -1) {
						if (teeShotDistance > maxShotDistance) {

							maxShotDistance = teeShotDistance;
						}
						if (teeShotDistance < minShotDistance) {
							minShotDistance = teeShotDistance;
						}
						if (teeShot.getSwingDistanceToCenterLine() > maxShotDistanceToCenterLine) {
							maxShotDistanceToCenterLine = teeShot.getSwingDistanceToCenterLine();
						}
						sumOfShotDistances += teeShotDistance;
						totalNumberOfHolesWithShotDistances++;

						// Par-3 and other holes add to the overall sum and count but to neither
						// par bucket.
						if (hole.getPar() == HOLE_PAR_FOUR) {
							sumOf4ParDistances += teeShotDistance;
							totalNumberOf4ParHoles++;

						} else if (hole.getPar() == HOLE_PAR_FIVE) {
							sumOf5ParDistances += teeShotDistance;
							totalNumberOf5ParHoles++;
						}
					}
				}
			}
		}
		// Calculate mean shot distance
		if (totalNumberOfHolesWithShotDistances > 0) {
			// The guard prevents a 0/0 division; for example, tee distances 240, 260 and 220 give
			// 720 / 3 = 240, and with no usable shots the average stays 0.
			averageShotDistance = sumOfShotDistances / totalNumberOfHolesWithShotDistances;
		}

		// Set shots area over view
		mShotDistributionView.setShotAreHeightMeters(maxShotDistance);
		// Width is twice the largest deviation so both sides of the center line fit; a 30 m
		// maximum deviation gives a 60 m wide area.
		mShotDistributionView.setShotAreaWidthMeters(2 * maxShotDistanceToCenterLine);
		// Set shot distance points and the max and mean range
		mShotDistributionView.setMaxShotDistance(maxShotDistance);
		mShotDistributionView.setMinShotDistance(minShotDistance);
		mShotDistributionView.setAverageShotDistance(averageShotDistance);
		mShotDistributionView.setMaxShotDistanceToCenterLine(maxShotDistanceToCenterLine);
		// Trigger rendering for the ShotDistributionView with added tee shots
		// and distance calculation data
		mShotDistributionView.setShotPoints(shotPoints.toArray(new ShotDistributionView.ShotPoint[shotPoints.size()]));

		// Counts every round, including rounds without any usable tee shot.
		mAvgTeeDistanceHeader.setHeaderTitleText(rounds.size() + " " + getString(R.string.rounds_title));

		// The int cast truncates the value, so 243.8 is shown as 243 followed by the meter suffix.
		mAvgTeeDistanceFooter.setDistanceText(String.valueOf((int) averageShotDistance) + getString(R.string.round_tab_shots_meter));
		// The longest shot sets the bar's maximum and the average sets its value, so an average of
		// 240 against a longest shot of 300 fills 80%.
		mAvgTeeDistanceFooter.setSeekBarMax((int) maxShotDistance);
		mAvgTeeDistanceFooter.setSeekBarValue((int) averageShotDistance);

		if (totalNumberOf4ParHoles > 0) {

			// Computed only inside the count check, so the division never runs with a zero
			// divisor.
			float average4ParHolesDistance = sumOf4ParDistances / totalNumberOf4ParHoles;

			// Uses the same overall maximum as the footer, so the par rows and the footer share
			// one scale.
			mAvg4sPutts.setSeekBarMax((int) maxShotDistance);
			mAvg4sPutts.setSeekBarDistanceValue((int) average4ParHolesDistance);
			mAvg4sPutts.setTextDistanceText(String.valueOf((int) average4ParHolesDistance) + getString(R.string.round_tab_shots_meter));
			mAvg4sPutts.setTextParIndicatorText(R.string.stroke_analysis_tee_tab_hole_par_4);

			mAvg4sPutts.setVisibility(View.VISIBLE);

		} else {
			mAvg4sPutts.setVisibility(View.GONE);
		}

		if (totalNumberOf5ParHoles > 0) {

			float average5ParHoleDistance = sumOf5ParDistances / totalNumberOf5ParHoles;

			mAvg5sPutts.setSeekBarMax((int) maxShotDistance);
			mAvg5sPutts.setSeekBarDistanceValue((int) average5ParHoleDistance);
			mAvg5sPutts.setTextDistanceText(String.valueOf((int) average5ParHoleDistance) + getString(R.string.round_tab_shots_meter));
			mAvg5sPutts.setTextParIndicatorText(R.string.stroke_analysis_tee_tab_hole_par_5);

			mAvg5sPutts.setVisibility(View.VISIBLE);

		} else {
			mAvg5sPutts.setVisibility(View.GONE);
		}

		// Switches to the main container only after every view has its data.
		mLoadingContainer.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.GONE);
		mMainContainer.setVisibility(View.VISIBLE);

	}
}
