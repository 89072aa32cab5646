/*
 * Shows the golfer's stored history in an expandable list and picks the data source from the
 * current watch's type: scorecards from GolfScorecardData for GOLF_WATCH, and rounds from
 * GolfRoundsData for GOLF_WATCH_2 and GOLF_WATCH_3. On resume and on each swipe it lists the
 * watch's round files on local storage, sorts them by name and posts them on the event bus. Status
 * changes come back as GolfDataStatusChangedEvent, which the fragment receives only between
 * onResume and onPause. Each status check shows one of three views (the loading panel, the list,
 * or the empty text) and fills the list once parsing is complete. The device type field is set in
 * onResume and read by every later step, so it is updated before the refresh and status check run.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.event.rounds.AllRoundsRetrievedEvent;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.RoundDetailActivity;
import com.obsatro.mysports.gui.ScorecardActivity;
import com.obsatro.mysports.gui.ShareActivity;
import com.obsatro.mysports.gui.adapter.RoundsAdapter;
import com.obsatro.mysports.gui.adapter.ScoreHistoryAdapter;
import com.obsatro.mysports.model.scorecards.Scorecard;
import com.obsatro.mysports.scorecards.data.GolfDataStatusChangedEvent;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.scorecards.data.GolfScorecardData;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScoreHistoryFragment extends BaseFragment {

	private static final String TAG = "ScoreHistoryFragment";
	/**
	 * Marker text removed from file names before they are compared, so a name with the marker
	 * sorts as if it were absent.
	 */
	private static final String GOLF_ROUND_UPLOADED_FLAG = "__ok";

	private ExpandableListView mScoreHistoryList;
	private ScoreHistoryAdapter mScoreHistoryAdapter;
	private RoundsAdapter mRoundsAdapter;
	private LinearLayout mLoadingScorecardHistoryContainer;
	private TextView mLoadingScorecards;
	private TextView mNoScorecards;
	private SwipeRefreshLayout mScoreHistoryRefresh;
	/**
	 * Defaults to GOLF_WATCH and keeps its last value when no current device information is
	 * stored.
	 */
	private WatchDevice.WatchDeviceType mGolfWatchDeviceType = WatchDevice.WatchDeviceType.GOLF_WATCH;

	public static ScoreHistoryFragment newInstance() {
		ScoreHistoryFragment frag = new ScoreHistoryFragment();
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null parent, the layout_* attributes on the layout's root element are not
		// applied.
		View v = inflater.inflate(R.layout.fragment_score_history, null);

		mScoreHistoryRefresh = (SwipeRefreshLayout) v.findViewById(R.id.lst_score_history_refresh);

		mScoreHistoryList = (ExpandableListView) v.findViewById(R.id.lst_score_history);
		mScoreHistoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
										int childPosition, long id) {
                // The child comes from whichever adapter is attached. Only Scorecard children open
                // ScorecardActivity here, because round rows report clicks through RoundsAdapter's
                // own listeners.
                Object childObject = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                if (childObject instanceof Scorecard) {
                    Intent scorecardDetailsIntent = new Intent(getActivity(), ScorecardActivity.class);
                    scorecardDetailsIntent.putExtra("com.obsatro.mysports.extras.SCORECARD", (Scorecard) childObject);
                    startActivity(scorecardDetailsIntent);
                }
				// Returning false reports the click as not consumed, so the list view still
				// handles it.
				return false;
			}
		});


		mLoadingScorecardHistoryContainer = (LinearLayout) v.findViewById(R.id.lyt_loading_scorehistory);
		mLoadingScorecards = (TextView) v.findViewById(R.id.txt_loading_scorecards);
		mLoadingScorecards.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
		mNoScorecards = (TextView) v.findViewById(R.id.txt_empty_list);
		mNoScorecards.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

		mScoreHistoryRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
					performLocalRefresh();
			}
		});


		// A long press on the action bar menu button loads demo data into GolfRoundsData. The
		// listener is set again each time the view is created.
		getBaseActivity().getMySportsActionBar().setMenuButtonOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				GolfRoundsData.getInstance().showDemoData();
				return true;
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		DeviceInformationObject currentWatchDeviceInformation = BleSharedPreferences.getCurrentWatchDeviceInformation();
		if (currentWatchDeviceInformation != null) {
			mGolfWatchDeviceType = currentWatchDeviceInformation.getWatchDeviceType();
		}

		// Registration comes before the refresh, so a status event posted while the refresh runs
		// can still reach this fragment.
		EventBusHelper.registerSafe(this);
		this.performLocalRefresh();
		this.checkDataStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregisterSafe(this);
	}

	private void checkDataStatus() {
		// Any other device type does nothing, which leaves the views as they are.
		switch (mGolfWatchDeviceType) {
			case GOLF_WATCH :
				this.checkScorecardDataStatus();
			break;
			case GOLF_WATCH_2 :
			case GOLF_WATCH_3 :
				this.checkRoundsDataStatus();
			break;
			default :
				break;
		}

	}
	
	/**
	 * Statuses not tested here leave the views unchanged. Unlike the rounds check, this one does
	 * not stop the swipe spinner, because performLocalRefresh already stops it for this device
	 * type.
	 */
	private void checkScorecardDataStatus(){
		GolfScorecardData.ScorecardStatus scorecardDataStatus = GolfScorecardData.getInstance().getScorecardStatus();
		if(scorecardDataStatus == GolfScorecardData.ScorecardStatus.NO_SCORECARD_DATA_AVAILABLE) {
			this.showNoData();
		} else if ((scorecardDataStatus == GolfScorecardData.ScorecardStatus.GETTING_FILE)
				|| (scorecardDataStatus == GolfScorecardData.ScorecardStatus.PARSING_FILE)) {
			this.showLoadingData();
		} else if (scorecardDataStatus == GolfScorecardData.ScorecardStatus.PARSING_COMPLETE) {
			this.setDataToList();
		}
		
	}
	
	private void checkRoundsDataStatus(){
		GolfRoundsData.RoundsProcessingStatus roundsProcessingStatus = GolfRoundsData.getInstance().getProcessingStatus();
		if(roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.NO_DATA_AVAILABLE){
			this.showNoData();
		} else if ((roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.GETTING_FILE)
				|| (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_FILE)) {
			this.showLoadingData();
		} else if (roundsProcessingStatus == GolfRoundsData.RoundsProcessingStatus.PARSING_COMPLETE) {
			this.setDataToList();
		}

		// For GOLF_WATCH_2 and GOLF_WATCH_3, performLocalRefresh leaves the spinner running after
		// a successful scan, so it is stopped here on every check, whatever the status.
		if (mScoreHistoryRefresh.isRefreshing()) {
			mScoreHistoryRefresh.setRefreshing(false);
		}
	}

	/**
	 * Each adapter is built once and then reused with new data. Both adapters share the one list
	 * view, so the matching adapter is attached again whenever the other one is in place. Null or
	 * empty data shows the empty text instead.
	 */
	private void setDataToList() {
		ArrayList<Scorecard> scorecards;
		ArrayList<Round> rounds;
		switch (mGolfWatchDeviceType) {
			case GOLF_WATCH :
				scorecards = GolfScorecardData.getInstance().getScorecards();
				if ((scorecards != null) && (scorecards.size() > 0)) {
					if (mScoreHistoryAdapter == null) {
						mScoreHistoryAdapter = new ScoreHistoryAdapter(scorecards, this.getActivity());
						mScoreHistoryList.setAdapter(mScoreHistoryAdapter);
					} else {
						// A change of device type between resumes can leave the other adapter
						// attached.
						if (mScoreHistoryList.getExpandableListAdapter() != mScoreHistoryAdapter) {
							mScoreHistoryList.setAdapter(mScoreHistoryAdapter);
						}
						mScoreHistoryAdapter.setScorecards(scorecards);
						mScoreHistoryAdapter.notifyDataSetChanged();
					}

					this.expandAllGroups(mScoreHistoryAdapter);
					this.showScorecardList();
				} else {
					this.showNoData();
				}
			break;
			case GOLF_WATCH_2 :
			case GOLF_WATCH_3 :
				rounds = GolfRoundsData.getInstance().getRounds();
				if ((rounds != null) && (rounds.size() > 0)) {
					if (mRoundsAdapter == null) {
						mRoundsAdapter = new RoundsAdapter(rounds, this.getActivity());
						// The click, delete and share listeners are set only when the adapter is
						// created, because the adapter is reused after that.
						mRoundsAdapter.setOnItemClickListener(new RoundsAdapter.OnItemClickedListener() {
							@Override
							public void onItemClicked(Round round) {
								Intent roundDetailIntent = new Intent(getActivity(), RoundDetailActivity.class);
								roundDetailIntent.putExtra("com.obsatro.mysports.extras.ROUND", round);
								startActivity(roundDetailIntent);
							}
						});
						mRoundsAdapter.setOnItemDeleteListener(new RoundsAdapter.OnItemDeleteClickedListener() {
							@Override
							public void onItemDeleteClicked(Round round) {
								// A delete runs in this order: remove the file, drop the round
								// from the in-memory list, rebuild the list, store it, and then
								// hand the adapter the rebuilt list from getRounds().
								GolfRoundsData.getInstance().removeLocalRoundFile(round);
								GolfRoundsData.getInstance().getRounds().remove(round);
								GolfRoundsData.getInstance().createUltimateRoundsList();
								GolfRoundsData.getInstance().storeRounds();
								mRoundsAdapter.setRounds(GolfRoundsData.getInstance().getRounds());
								mRoundsAdapter.notifyDataSetChanged();
							}
						});
						mRoundsAdapter.setOnItemShareListener(new RoundsAdapter.OnItemShareClickedListener() {
							@Override
							public void onItemShareClicked(Round round) {
								// Nothing happens if the fragment is no longer attached to an
								// activity.
								if (getBaseActivity() != null) {
									Intent intent = new Intent(getBaseActivity(), ShareActivity.class);
									intent.putExtra("roundParam", round);
									startActivity(intent);
								}
							}
						});
						mScoreHistoryList.setAdapter(mRoundsAdapter);
					} else {
						if (mScoreHistoryList.getExpandableListAdapter() != mRoundsAdapter) {
							mScoreHistoryList.setAdapter(mRoundsAdapter);
						}
						mRoundsAdapter.setRounds(rounds);
						mRoundsAdapter.notifyDataSetChanged();
					}

					this.expandAllGroups(mRoundsAdapter);
					this.showScorecardList();
				} else {
					this.showNoData();
				}
			break;
		}
	}

	/**
	 * Greenrobot EventBus calls this on the main thread because of the method name. A local data
	 * change rescans the files first; the status check always runs.
	 */
	public void onEventMainThread(GolfDataStatusChangedEvent golfDataStatusChangedEvent) {
		if (golfDataStatusChangedEvent.isLocalDataChanged()) {
			this.performLocalRefresh();
		}
		this.checkDataStatus();
	}

	/**
	 * This method and the two after it each leave exactly one of the loading panel, the list and
	 * the empty text visible.
	 */
	private void showScorecardList() {
		mLoadingScorecardHistoryContainer.setVisibility(View.GONE);
		mScoreHistoryList.setVisibility(View.VISIBLE);
		mNoScorecards.setVisibility(View.GONE);
	}

	private void showLoadingData() {
		mLoadingScorecardHistoryContainer.setVisibility(View.VISIBLE);
		mScoreHistoryList.setVisibility(View.GONE);
		mNoScorecards.setVisibility(View.GONE);
	}

	private void showNoData() {
		mLoadingScorecardHistoryContainer.setVisibility(View.GONE);
		mScoreHistoryList.setVisibility(View.GONE);
		mNoScorecards.setVisibility(View.VISIBLE);
	}

	// Orders round files by name, ignoring the uploaded flag
	private Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2) {
			// For example, "r1__ok" and "r2" are compared as "r1" and "r2", so r1 sorts first
			// whether or not it carries the marker. String.replace removes every occurrence of the
			// marker.
			String fn1 = file1.getName().replace(GOLF_ROUND_UPLOADED_FLAG, "");
			String fn2 = file2.getName().replace(GOLF_ROUND_UPLOADED_FLAG, "");
			return fn1.compareTo(fn2);
		}
	};

	private void expandAllGroups(BaseExpandableListAdapter adapter) {
		if (mScoreHistoryList != null) {
			// The adapter is attached here only if the list has none yet.
			if (mScoreHistoryList.getAdapter() == null) {
				mScoreHistoryList.setAdapter(adapter);
			}
			// Every group is expanded so its rows show without a tap. The loop uses the count of
			// the adapter passed in, which setDataToList has just attached.
			for (int count = 0; count < adapter.getGroupCount(); count++) {
				mScoreHistoryList.expandGroup(count);
			}
		}
	}

	/**
	 * Lists the current watch's round files, sorts them by name and posts them as an
	 * AllRoundsRetrievedEvent. Every early exit stops the swipe spinner. On success the spinner is
	 * left to checkRoundsDataStatus for round-based watches and stopped here for others.
	 */
	private void performLocalRefresh() {
		String golfRoundsPath = null;
		try {
			golfRoundsPath = BleSharedPreferences.getCurrentWatchGolferRoundPath(this
					.getActivity());
		} catch (ExternalStorageNotAvailableException e) {
			this.dismissScoreHistoryRefresh();
			Logger.exception(e);
			return;
		}
		if (golfRoundsPath == null) {
			this.dismissScoreHistoryRefresh();
			Logger.error(TAG, "golfRoundsPath is null and it shouldn't be.");
		} else {
			File path = new File(golfRoundsPath);
			if (path == null) {
				Logger.error(TAG, "File path is null and it shouldn't be.");
				this.dismissScoreHistoryRefresh();
			} else {
				File[] files = path.listFiles();
				// listFiles gives null when the path is not a readable directory; that case and an
				// empty directory both mean nothing to load, which the rounds data is told.
				if ((files == null) || (files.length == 0)) {
					Logger.info(TAG, "Round files empty.");
					this.dismissScoreHistoryRefresh();
					EventBus.getDefault().post(new AllRoundsRetrievedEvent(new ArrayList<File>(), true));
				} else {
					// Arrays.asList returns a fixed-size list backed by the array, and sorting it
					// in place is allowed.
					List<File> localFiles = Arrays.asList(files);
					Collections.sort(localFiles, fileComparator);
					AllRoundsRetrievedEvent event = new AllRoundsRetrievedEvent(localFiles, true);
					EventBus.getDefault().post(event);
					if ((mGolfWatchDeviceType != WatchDevice.WatchDeviceType.GOLF_WATCH_2)
							&& (mGolfWatchDeviceType != WatchDevice.WatchDeviceType.GOLF_WATCH_3)) {
						this.dismissScoreHistoryRefresh();
					}
				}
			}
		}
	}

	private void dismissScoreHistoryRefresh() {
		// The null check covers calls made before onCreateView has bound the view.
		if (mScoreHistoryRefresh != null) {
			if (mScoreHistoryRefresh.isRefreshing()) {
				mScoreHistoryRefresh.setRefreshing(false);
			}
		}
	}

}
