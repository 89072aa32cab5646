/*
 * Lists the holes of a golf Round as a scorecard in a RecyclerView. The round and an "ultimate"
 * flag are passed in the arguments and read when the view is created. On each onResume the adapter
 * is built on the first call or refreshed with the same round afterwards. A tap on a hole row is
 * forwarded to an optional listener set from outside.
 */
package com.obsatro.mysports.gui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.RoundScorecardRecyclerAdapter;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;

public class RoundScorecardFragment extends BaseRoundsDataFragment {

    private RecyclerView mScorecardsList;
    private RoundScorecardRecyclerAdapter mScorecardAdapter;
    private Round mRound;
    private OnScorecardRowItemClickListener mOnScorecardRowItemClickListener;
    private boolean mIsUltimateRound;

    public interface OnScorecardRowItemClickListener {
        void onScorecardRowClicked(Hole hole);
    }

    /**
     * Round must be Serializable to go into the bundle; arguments survive fragment recreation.
     */
    public static RoundScorecardFragment newInstance(Round round, boolean isUltimateRound) {
        RoundScorecardFragment frag = new RoundScorecardFragment();
        Bundle roundArgs = new Bundle();
        roundArgs.putSerializable("com.obsatro.mysports.extras.ROUND", round);
        roundArgs.putBoolean("com.obsatro.mysports.extras.IS_ULTIMATE", isUltimateRound);
        frag.setArguments(roundArgs);
        return frag;
    }

    /**
     * Held only in a field, not in the arguments; while it is null, hole taps are ignored.
     */
    public void setOnScorecardRowItemClickListener(OnScorecardRowItemClickListener listener) {
        mOnScorecardRowItemClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_round_detail_scorecard, container, false);

        // Get the Round passed in as an argument
        mRound = (Round) getArguments().getSerializable("com.obsatro.mysports.extras.ROUND");
        // Get if it is ultimate or not
        mIsUltimateRound = getArguments().getBoolean("com.obsatro.mysports.extras.IS_ULTIMATE", false);

        // setup recycler view for rounds
        mScorecardsList = (RecyclerView) view.findViewById(R.id.list_round_scorecards);
        // Tells the RecyclerView its own size does not depend on adapter contents, so item changes
        // skip a full relayout.
        mScorecardsList.setHasFixedSize(true);
        mScorecardsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    @Override
    public void onResume() {
        // refresh scorecard data
        refreshRoundData();
        // Refreshing here relies on onCreateView having already set mRound and mScorecardsList.
        super.onResume();
    }

    @Override
    public void refreshRoundData() {

        // The first call creates the adapter, wires the hole-click forwarding and attaches it.
        // Later calls reuse it, pushing the round and flag again and redrawing all rows.
        if (mScorecardAdapter == null) {
            mScorecardAdapter = new RoundScorecardRecyclerAdapter(mRound, getActivity());
            mScorecardAdapter.setIsUltimateRound(mIsUltimateRound);

            mScorecardAdapter.setOnHoleItemClickListener(new RoundScorecardRecyclerAdapter.OnHoleItemClickListener() {
                @Override
                public void onHoleClicked(Hole hole) {
                    if( mOnScorecardRowItemClickListener != null) {
                        mOnScorecardRowItemClickListener.onScorecardRowClicked(hole);
                    }
                }
            });
            mScorecardsList.setAdapter(mScorecardAdapter);
        } else {
            mScorecardAdapter.setRound(mRound);
            mScorecardAdapter.setIsUltimateRound(mIsUltimateRound);
            mScorecardAdapter.notifyDataSetChanged();
        }
    }
}
