/*
 * Groups golf rounds into an expandable list with one header per calendar month and one row per
 * round, and reports row clicks and share or delete taps to optional listeners. setRounds builds a
 * map from uppercased month name to rounds plus an ordered list of those names. Every getter
 * resolves a group position through the title list and then the map. getChildView fills a reusable
 * RoundListItem with course, date, par, score and longest-shot values and rebinds the three click
 * callbacks to the round it now shows.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.obsatro.mysports.R;
import com.obsatro.mysports.util.KalbarriTextUtil;
import com.obsatro.mysports.util.ShotUtil;
import com.obsatro.mysports.view.item.RoundListItem;
import com.obsatro.mysports.view.item.ScoreHistoryItemHeader;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.util.Logger;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RoundsAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "RoundsAdapter";
    private Context mContext;

    /**
     * Keyed by the month name only, so rounds from the same month of different years share one
     * group.
     */
    private HashMap<String, ArrayList<Round>> mGroupedRounds;
    /**
     * Group order is the order in which each month first appears in the input; every title here
     * has a list with at least one round in mGroupedRounds.
     */
    private ArrayList<String> mHeaderTitles;

    /**
     * Share and delete labels, read once from resources and passed to each newly created row view.
     */
    private String[] mShareDeleteStrings;

    /**
     * Each of these may be null; the click handlers check them when the tap happens, so a listener
     * set after binding still receives later clicks.
     */
    private OnItemClickedListener mOnItemClickedListener;
    private OnItemDeleteClickedListener mOnItemDeleteListener;
    private OnItemShareClickedListener mOnItemShareListener;

    public RoundsAdapter(ArrayList<Round> rounds, Context context) {
        mContext = context;
        mShareDeleteStrings = new String[]{
                mContext.getResources().getString(R.string.button_share),
                mContext.getResources().getString(R.string.button_delete)};
        setRounds(rounds);
    }

    /**
     * Replaces both collections with new ones built from the given list, keeping input order
     * inside each month; an empty list gives zero groups. It does not call notifyDataSetChanged,
     * so a list already showing this adapter only sees the new data once that is called.
     */
    public void setRounds(ArrayList<Round> rounds) {
        mGroupedRounds = new HashMap<String, ArrayList<Round>>();
        mHeaderTitles = new ArrayList<String>();
        DateFormatSymbols dfs = new DateFormatSymbols();
        Calendar cal = Calendar.getInstance();

        for (Round round : rounds) {
            // Rounds without a start date cannot be placed in a month, so they are logged and left
            // out rather than failing the whole list.
            if (round == null || round.getStartRoundDate() == null) {
                Logger.error(TAG, "Round data is faulty. Either round is null, or startRoundDate is null. Skipping this one.");
                continue;
            }
            // Calendar.getInstance uses the default time zone, so the month is taken in local
            // time; a start date in March gives MONTH 2, months[2] is "March", and the key becomes
            // "MARCH" in an English locale.
            cal.setTimeInMillis(round.getStartRoundDate().getTime());
            String monthName = dfs.getMonths()[cal.get(Calendar.MONTH)].toUpperCase(Locale.getDefault());
            // The first round of a month creates its list and adds its header; later rounds of
            // that month are appended to the existing list.
            if (mGroupedRounds.get(monthName) == null) {
                ArrayList<Round> monthRounds = new ArrayList<>();
                monthRounds.add(round);
                mGroupedRounds.put(monthName, monthRounds);
                mHeaderTitles.add(monthName);
            } else {
                mGroupedRounds.get(monthName).add(round);
            }

        }
    }

    @Override
    public int getGroupCount() {
        return mHeaderTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Safe lookup because setRounds adds a title only together with its list.
        return mGroupedRounds.get(mHeaderTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mHeaderTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupedRounds.get(mHeaderTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0; hasStableIds returns false, so the list does not
        // treat these as identities.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ScoreHistoryItemHeader v;
        if (convertView == null) {
            // Inflated with a null parent; the cast requires the root of round_list_header to be a
            // ScoreHistoryItemHeader.
            v = (ScoreHistoryItemHeader) LayoutInflater.from(mContext).inflate(R.layout.round_list_header, null);
        } else {
            v = (ScoreHistoryItemHeader) convertView;
        }
        v.setText(mHeaderTitles.get(groupPosition));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Round round;
        final RoundListItem v;
        if (convertView == null) {
            v = new RoundListItem(mContext);
            // Labels are set only on fresh views; a recycled view keeps the ones it already got.
            v.setStrings(mShareDeleteStrings);
        } else {
            v = (RoundListItem) convertView;
            // A recycled row may still have its delete section open from the round it showed
            // before, so it is closed before new data is bound.
            v.closeDeleteSection();
        }

        // Declared final so the three click listeners below capture this round; listeners are
        // replaced on each bind, so a recycled row reports the round it currently shows.
        round = (Round) mGroupedRounds.get(mHeaderTitles.get(groupPosition)).get(childPosition);
        v.setCourseTitle(round.getCourse().getCourseName());
        v.setDateUnitText(round.getDayNameThreeLetters());
        v.setParUnitText(mContext.getResources().getString(R.string.scorecard_unit_par));
        v.setScoreUnitText(mContext.getResources().getString(R.string.scorecard_unit_score));
        v.setLongestShotDescriptionText(mContext.getResources().getString(R.string.round_longest_shot_descsription));
        v.setDateText(round.getDayNumber());

        // The stored distance is in meters; ShotUtil converts it to the user's preferred unit
        // before KalbarriTextUtil formats it.
        float longestShotInMeters = round.getLongestShotDistance();
        double longestShotInPreferredSystem = ShotUtil.getDistanceByPreferredMeasurementSystem(longestShotInMeters);
        v.setLongestShotText(KalbarriTextUtil.getTeeShotDistanceDisplayValue(longestShotInPreferredSystem));

        // Par is shown only once every hole has a score; otherwise a dash stands in for a partial
        // result.
        if (round.areAllHolesScored()) {
            int scorePar = round.getParResult();
            v.setParText(KalbarriTextUtil.getParDisplayValue(scorePar));
            // Even and over-par results share the gray color; only a negative result, under par,
            // is shown in green.
            if (scorePar == 0) {
                v.setParTextColor(mContext.getResources().getColor(R.color.dark_gray_2));
            } else if (scorePar > 0) {
                v.setParTextColor(mContext.getResources().getColor(R.color.dark_gray_2));
            } else {
                v.setParTextColor(mContext.getResources().getColor(R.color.light_green));
            }
        } else {
            v.setParText("-");
            v.setParTextColor(mContext.getResources().getColor(R.color.dark_gray_2));
        }

        v.setScoreText(String.valueOf(round.getRoundScore()));

        v.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickedListener != null) {
                    mOnItemClickedListener.onItemClicked(round);
                }
            }
        });

        v.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemDeleteListener != null) {
                    mOnItemDeleteListener.onItemDeleteClicked(round);
                }
            }
        });

        v.setOnShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemShareListener != null) {
                    mOnItemShareListener.onItemShareClicked(round);
                }
            }
        });
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // All rows are selectable so the list can deliver taps on them.
        return true;
    }

    public void setOnItemClickListener(OnItemClickedListener onItemClickListener) {
        mOnItemClickedListener = onItemClickListener;
    }

    public void setOnItemDeleteListener(OnItemDeleteClickedListener onShotItemDeleteClickedListener) {
        mOnItemDeleteListener = onShotItemDeleteClickedListener;
    }

    public void setOnItemShareListener(OnItemShareClickedListener onShotItemShareClickedListener) {
        mOnItemShareListener = onShotItemShareClickedListener;
    }

    public interface OnItemClickedListener {
        void onItemClicked(Round round);
    }

    public interface OnItemDeleteClickedListener {
        void onItemDeleteClicked(Round round);
    }

    public interface OnItemShareClickedListener {
        void onItemShareClicked(Round round);
    }
}
