/*
 * Lists the ultimate rounds from GolfRoundsData in an expandable list with all groups expanded,
 * and opens RoundDetailActivity when a child round is tapped. The flow matches the tee statistics
 * screen: a check in onResume, plus GolfDataStatusChangedEvent while resumed, chooses between the
 * loading panel, the empty message and the list. The adapter is created on the first completed
 * load and refreshed with the new rounds on later ones.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.RoundDetailActivity;
import com.obsatro.mysports.gui.adapter.UltimateRoundsAdapter;
import com.obsatro.mysports.scorecards.data.GolfDataStatusChangedEvent;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.util.eventbus.EventBusHelper;

import java.util.ArrayList;

public class UltimateRoundFragment extends BaseFragment {

	private ExpandableListView mUltimateRoundList;
	private LinearLayout mLoadingScorecardHistoryContainer;
	private TextView mLoadingScorecards;
	private TextView mNoScorecards;
	private UltimateRoundsAdapter mRoundsAdapter;

	public static UltimateRoundFragment newInstance() {
		UltimateRoundFragment ultimateRoundFragment = new UltimateRoundFragment();
		return ultimateRoundFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the root's layout attributes are not resolved against
		// the container.
		View v = inflater.inflate(R.layout.fragment_score_history, null);

		mUltimateRoundList = (ExpandableListView) v.findViewById(R.id.lst_score_history);
		mUltimateRoundList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The child is cast to Round, so the adapter's children must be Round instances or
				// the cast throws.
				Object childObject = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

				Intent ultimateRoundDetailsIntent = new Intent(getActivity(), RoundDetailActivity.class);
				ultimateRoundDetailsIntent.putExtra("com.obsatro.mysports.extras.ROUND", (Round) childObject);
				// The IS_ULTIMATE flag set to true marks the round as coming from this list.
				ultimateRoundDetailsIntent.putExtra("com.obsatro.mysports.extras.IS_ULTIMATE", true);
				startActivity(ultimateRoundDetailsIntent);

				// Returning false reports the click as not consumed, so the list's default
				// child-click handling still runs.
				return false;
			}
		});

		mLoadingScorecardHistoryContainer = (LinearLayout) v.findViewById(R.id.lyt_loading_scorehistory);
		mLoadingScorecards = (TextView) v.findViewById(R.id.txt_loading_scorecards);
		mLoadingScorecards.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
		mNoScorecards = (TextView) v.findViewById(R.id.txt_empty_list);
		mNoScorecards.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusHelper.registerSafe(this);
		checkDataStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregisterSafe(this);
	}

	/**
	 * Any status other than the four handled leaves the current view state unchanged.
	 */
	private void checkDataStatus() {
		GolfRoundsData.RoundsProcessingStatus roundsProcessingStatus = GolfRoundsData.getInstance().getProcessingStatus();

		if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.NO_DATA_AVAILABLE) {
			showNoData();
		} else if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.GETTING_FILE ||
				roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_FILE) {
			showLoadingData();
		} else if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_COMPLETE) {
			setDataToList();
		}
	}

	private void setDataToList() {
		ArrayList<Round> rounds = GolfRoundsData.getInstance().getUltimateRounds();
		// A null or empty list shows the empty message even after parsing has completed.
		if (rounds != null && rounds.size() > 0) {

			// The adapter is built once; later completions swap in the new rounds and notify the
			// list instead of replacing the adapter.
			if (mRoundsAdapter == null) {
				mRoundsAdapter = new UltimateRoundsAdapter(rounds, getActivity());
				mUltimateRoundList.setAdapter(mRoundsAdapter);
			} else {
				mRoundsAdapter.setRounds(rounds);
				mRoundsAdapter.notifyDataSetChanged();
			}
			// Expanding runs on every refresh, so groups added by new data also open.
			expandAllGroups(mRoundsAdapter);
			showScorecardList();
		} else {
			showNoData();
		}
	}

	public void onEventMainThread(GolfDataStatusChangedEvent golfDataStatusChangedEvent) {
		checkDataStatus();
	}

	private void showScorecardList() {
		mLoadingScorecardHistoryContainer.setVisibility(View.GONE);
		mUltimateRoundList.setVisibility(View.VISIBLE);
		mNoScorecards.setVisibility(View.GONE);
	}

	private void showLoadingData() {
		mLoadingScorecardHistoryContainer.setVisibility(View.VISIBLE);
		mUltimateRoundList.setVisibility(View.GONE);
		mNoScorecards.setVisibility(View.GONE);
	}

	private void showNoData() {
		mLoadingScorecardHistoryContainer.setVisibility(View.GONE);
		mUltimateRoundList.setVisibility(View.GONE);
		mNoScorecards.setVisibility(View.VISIBLE);
	}

	private void expandAllGroups(BaseExpandableListAdapter adapter) {
		if (mUltimateRoundList != null) {
			// After setDataToList this check finds an adapter already set, so it only matters when
			// the method is called before one is attached.
			if (mUltimateRoundList.getAdapter() == null) {
				mUltimateRoundList.setAdapter(adapter);
			}
			// Expands each group index from 0 to getGroupCount() - 1; an empty adapter expands
			// nothing.
			for (int count = 0; count < adapter.getGroupCount(); count++) {
				mUltimateRoundList.expandGroup(count);
			}
		}
	}
}
