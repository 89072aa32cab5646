/*
 * Shows the shots of one golf hole as a list and lets the user edit them: switch a shot between
 * stroke and putt, delete it, add a shot, or toggle the hole's GIR field. setShotsScreenValues
 * builds a new adapter for the given hole, wires its click callbacks and fills the header with
 * score, hole number and par. Each edit goes through a dialog or callback into a static
 * GolfRoundsData method that changes the Hole, then calls setShotsScreenValues again to redraw and
 * triggerRoundDataChanged to report the change. onCreateView must run first, because
 * setShotsScreenValues uses the views that initViews looks up.
 */
package com.obsatro.mysports.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.ShotsPerHoleRecyclerAdapter;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.view.TTGolfHoleScoreView;
import com.obsatro.protobuf.kalbarri.model.Hole;

/**
 * Fragment implementation for displaying a list of all shots per hole.
 */

public class RoundShotsFragment extends BaseRoundsDataFragment
{
    private RecyclerView mShotsPerHoleList;
    /**
     * Replaced on every setShotsScreenValues call; the click callbacks read rows from whichever
     * adapter is current, by position.
     */
    private ShotsPerHoleRecyclerAdapter mShotsPerHoleAdapter;
    private TextView mHoleTitle;
    private TextView mHoleSubtitle;
    private TTGolfHoleScoreView mGolfHoleScoreView;
    /**
     * Read from the arguments in onCreateView; when true the shot list is built read-only.
     */
    private boolean mIsUltimateRound;

    /**
     * Instantiate this fragment from outside
     *
     * @param isUltimate describes if this fragment is used in a ultimate or normal round
     * @return the instance of this fragment
     */
    public static RoundShotsFragment newInstance(final boolean isUltimate)
    {
        final RoundShotsFragment frag = new RoundShotsFragment();
        final Bundle roundArgs = new Bundle();
        // Keeping the flag in the arguments bundle rather than a field lets it survive when the
        // framework recreates the fragment.
        roundArgs.putBoolean("com.obsatro.mysports.extras.IS_ULTIMATE", isUltimate);
        frag.setArguments(roundArgs);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Falls back to false, a normal round, when the key is absent from the arguments.
        mIsUltimateRound = getArguments().getBoolean("com.obsatro.mysports.extras.IS_ULTIMATE", false);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_round_detail_shots_per_hole, container, false);
        initViews(view);
        return view;
    }

    private void initViews(final View view)
    {
        mShotsPerHoleList = (RecyclerView) view.findViewById(R.id.list_round_shots_per_hole);
        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // relayout when items change.
        mShotsPerHoleList.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mShotsPerHoleList.setLayoutManager(layoutManager);
        mHoleTitle = (TextView) view.findViewById(R.id.txt_hole_title);
        mHoleTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        // Dropping the font padding keeps the bold hole number tight against the subtitle below
        // it.
        mHoleTitle.setIncludeFontPadding(false);
        mHoleSubtitle = (TextView) view.findViewById(R.id.txt_hole_subtitle);
        mHoleSubtitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mHoleSubtitle.setIncludeFontPadding(false);
        mGolfHoleScoreView = (TTGolfHoleScoreView) view.findViewById(R.id.txt_score_value);
    }

    /**
     * Sets values for displaying the shots per hole
     *
     * @param currentlySelectedHole the hole which should be displayed
     */
    public void setShotsScreenValues(final Hole currentlySelectedHole)
    {
        final Hole currentHole = currentlySelectedHole;
        // A fresh adapter per call makes the list show the hole's current shots after each edit,
        // since every edit path ends by calling this method again.
        mShotsPerHoleAdapter = new ShotsPerHoleRecyclerAdapter(currentlySelectedHole);
        // Rows of an ultimate round can't be edited, so its shots are shown but not changed here.
        mShotsPerHoleAdapter.setEditable(!mIsUltimateRound);
        mShotsPerHoleAdapter.setOnShotItemClickListener(new ShotsPerHoleRecyclerAdapter.OnShotItemClickedListener()
        {
            @Override
            public void onItemClicked(final int position)
            {
                // The row model tells whether the tapped row is the GIR field or a real shot, and
                // carries the shot's type, swing flag and number.
                final ShotsPerHoleRecyclerAdapter.ShotsAdapterModel shotsAdapterModel = mShotsPerHoleAdapter.getItem(
                        position);

                if (shotsAdapterModel.isGirField())
                {
                    // Tapping the GIR row toggles it directly with no dialog, while shot rows open
                    // the stroke/putt chooser.
                    onToggleGirField(currentHole);
                }
                else
                {
                    showShotTypeChooser(shotsAdapterModel.getShotType(),
                            currentHole,
                            shotsAdapterModel.isSwingShot(),
                            shotsAdapterModel.getShotNumber());
                }
            }
        });

        mShotsPerHoleAdapter.setOnShotItemDeleteListener(new ShotsPerHoleRecyclerAdapter.OnShotItemDeleteClickedListener
                ()
        {
            @Override
            public void onItemDeleteClicked(final int position)
            {
                final ShotsPerHoleRecyclerAdapter.ShotsAdapterModel shotsAdapterModel = mShotsPerHoleAdapter.getItem(
                        position);
                // The type, swing flag and shot number let GolfRoundsData find which shot of the
                // hole to remove.
                onDeleteItemSelected(shotsAdapterModel.getShotType(),
                        shotsAdapterModel.isSwingShot(),
                        shotsAdapterModel.getShotNumber(),
                        currentHole);
            }
        });

        mShotsPerHoleAdapter.setOnAddShotClickedListener(new ShotsPerHoleRecyclerAdapter.OnAddShotClickedListener()
        {
            @Override
            public void onAdShotClicked()
            {
                showAddShotChooser(currentHole);
            }
        });

        mShotsPerHoleList.setAdapter(mShotsPerHoleAdapter);

        // The score view gets the par as well, so for a score of 5 on a par 4 it is given both 5
        // and 4 to style itself.
        final int score = currentlySelectedHole.getScore();
        // -1 marks a hole without a score
        if (score != -1)
        {
            mGolfHoleScoreView.setText(String.valueOf(score));
            mGolfHoleScoreView.updateUI(score, currentlySelectedHole.getPar());
        }
        else
        {
            mGolfHoleScoreView.setText("-");
        }

        mHoleTitle.setText(String.valueOf(currentlySelectedHole.getHoleNumber()));
        // The same TextView is reused for every hole, so the else branch must clear a badge left
        // over from an earlier ultimate hole.
        if (currentlySelectedHole.isUltimateRoundHole())
        {
            mHoleTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ultimate_badge_small, 0, 0, 0);
        }
        else
        {
            mHoleTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The par is appended after a space, so a par of 4 gives the subtitle string followed by "
        // 4".
        mHoleSubtitle.setText(getResources().getString(R.string.round_tab_shots_hole_subtitle) + " " +
                currentlySelectedHole.getPar());
    }

    /**
     * Offers stroke and putt for an existing shot; item index 0 is stroke and 1 is putt, matching
     * the array order below.
     */
    private void showShotTypeChooser(final int currentShotType,
                                     final Hole currentHole,
                                     final boolean isSwingShot,
                                     final int shotNumber)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] shotTypes = {getResources().getString(R.string.shot_stroke_name),
                getResources().getString(R.string.shot_putt_name)};
        builder.setItems(shotTypes, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case 0:
                        // Choosing stroke on a swing shot does nothing; only other shots are
                        // converted.
                        if (!isSwingShot)
                        {
                            onStrokeSelected(currentShotType, currentHole);
                        }
                        break;
                    case 1:
                        // The swing flag and shot number are passed on so GolfRoundsData can
                        // locate the shot to convert.
                        onPuttSelected(currentShotType, currentHole, isSwingShot, shotNumber);
                        break;
                    default:
                        break;
                }
            }
        });
        // Cancel only closes the dialog; no data changes and no redraw happen.
        builder.setNegativeButton(getResources().getString(R.string.actionbar_cancel),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    // shot type 0 is a stroke
    private void onStrokeSelected(final int currentShotType, final Hole currentHole)
    {
        // Picking stroke for a shot that is already a stroke (type 0) is a no-op, so the list is
        // not rebuilt and no change is reported.
        if (currentShotType != 0)
        {
            GolfRoundsData.changePuttShotTypeToStroke(currentHole);
            setShotsScreenValues(currentHole);
            triggerRoundDataChanged();
        }
    }

    // shot type 9 is a putt
    private void onPuttSelected(final int currentShotType,
                                final Hole currentHole,
                                final boolean isGir,
                                final int shotNumber)
    {
        // Picking putt for a shot that is already a putt (type 9) does nothing, avoiding a
        // needless redraw and change report.
        if (currentShotType != 9)
        {
            GolfRoundsData.changeStrokeShotTypeToPutt(currentHole, isGir, shotNumber);
            setShotsScreenValues(currentHole);
            triggerRoundDataChanged();
        }
    }

    private void onDeleteItemSelected(final int currentShotType,
                                      final boolean isGir,
                                      final int shotNumber,
                                      final Hole currentHole)
    {
        // After removing the shot the header score and list are rebuilt from the changed hole
        // before others are told of the change.
        GolfRoundsData.deleteShotFromHole(currentShotType, isGir, shotNumber, currentHole);
        setShotsScreenValues(currentHole);
        triggerRoundDataChanged();
    }

    private void onToggleGirField(final Hole currentHole)
    {
        // The toggle flips the hole's GIR value; calling this twice returns the hole to its first
        // state.
        GolfRoundsData.toggleGirValue(currentHole);
        setShotsScreenValues(currentHole);
        triggerRoundDataChanged();
    }

    /**
     * Same two-item dialog as the type chooser, but here the chosen index is turned into a shot
     * type code for a new shot.
     */
    private void showAddShotChooser(final Hole currentHole)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] shotTypes = {getResources().getString(R.string.shot_stroke_name),
                getResources().getString(R.string.shot_putt_name)};
        builder.setItems(shotTypes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case 0:
                        // Index 0 adds a stroke, type code 0.
                        addShot(0, currentHole);
                        break;
                    case 1:
                        // Index 1 adds a putt, type code 9.
                        addShot(9, currentHole);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.actionbar_cancel),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private void addShot(final int shotType, final Hole currentHole)
    {
        // The new shot is added to the hole first so the rebuilt list and score already include
        // it.
        GolfRoundsData.addShotToHole(shotType, currentHole);
        setShotsScreenValues(currentHole);
        triggerRoundDataChanged();
    }

    /**
     * @inheritdoc
     */
    @Override
    public void refreshRoundData()
    {
        // noop
    }
}
