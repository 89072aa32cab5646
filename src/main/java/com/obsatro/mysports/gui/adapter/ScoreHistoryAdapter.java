/*
 * Groups scorecards into an expandable list with one header per calendar month and one row per
 * scorecard. setScorecards keeps only version 1 scorecards and builds a map from uppercased month
 * name to scorecards plus an ordered list of those names. The getters and view methods resolve a
 * group position through that list and then the map. getChildView fills a reusable
 * ScoreHistoryListItem with course, date, par and score.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.obsatro.mysports.R;
import com.obsatro.mysports.model.scorecards.Scorecard;
import com.obsatro.mysports.model.scorecards.ScorecardV1;
import com.obsatro.mysports.scorecards.parsers.GolfScorecardAsyncParser;
import com.obsatro.mysports.view.item.ScoreHistoryItemHeader;
import com.obsatro.mysports.view.item.ScoreHistoryListItem;
import com.obsatro.util.StringHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ScoreHistoryAdapter extends BaseExpandableListAdapter {

    private Context mContext;

    /**
     * Keys hold only the month name, so scorecards from the same month of different years fall
     * into one group.
     */
    private HashMap<String, ArrayList<Scorecard>> mGroupedScorecards;
    /**
     * Ordered by first appearance of each month in the input; each title maps to a list with at
     * least one scorecard.
     */
    private ArrayList<String> mHeaderTitles;

    public ScoreHistoryAdapter(ArrayList<Scorecard> scorecards, Context context) {
        mContext = context;
        setScorecards(scorecards);
    }

    /**
     * Rebuilds both collections from scratch. Scorecards of any version other than V1 are skipped
     * without a log, so they never reach the list; an empty or all-skipped input gives zero
     * groups.
     */
    public void setScorecards(ArrayList<Scorecard> scorecards) {
        mGroupedScorecards = new HashMap<>();
        mHeaderTitles = new ArrayList<>();
        DateFormatSymbols dfs = new DateFormatSymbols();

        for (Scorecard scorecard : scorecards) {
            if (scorecard.getScorecardVersion() == GolfScorecardAsyncParser.ScorecardVersion.V1) {
                ScorecardV1 scorecardV1 = (ScorecardV1) scorecard;
                Calendar cal = Calendar.getInstance();
                // Calendar.getInstance uses the default time zone; a scorecard dated in October
                // gives MONTH 9, months[9] is "October", and the key is "OCTOBER" in an English
                // locale.
                cal.setTime(scorecardV1.getScorecardDate());
                String monthName = dfs.getMonths()[cal.get(Calendar.MONTH)].toUpperCase(Locale.getDefault());
                // The first scorecard of a month creates its list and header; later ones are
                // appended in input order.
                if (mGroupedScorecards.get(monthName) == null) {
                    ArrayList<Scorecard> monthScorecards = new ArrayList<>();
                    monthScorecards.add(scorecard);
                    mGroupedScorecards.put(monthName, monthScorecards);
                    mHeaderTitles.add(monthName);
                } else {
                    mGroupedScorecards.get(monthName).add(scorecard);
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mHeaderTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Safe lookup because a title is only added together with its list.
        return mGroupedScorecards.get(mHeaderTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mHeaderTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupedScorecards.get(mHeaderTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
            // The cast requires the root of score_history_list_header to be a
            // ScoreHistoryItemHeader.
            v = (ScoreHistoryItemHeader) LayoutInflater.from(mContext).inflate(R.layout.score_history_list_header, null);
        } else {
            v = (ScoreHistoryItemHeader) convertView;
        }
        v.setText(mHeaderTitles.get(groupPosition));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ScoreHistoryListItem v;
        if (convertView == null) {
            v = new ScoreHistoryListItem(mContext);
        } else {
            v = (ScoreHistoryListItem) convertView;
        }

        Scorecard scorecard = mGroupedScorecards.get(mHeaderTitles.get(groupPosition)).get(childPosition);
        // Holds for every stored scorecard, since setScorecards admits only V1; the cast below
        // depends on that filter.
        if (scorecard.getScorecardVersion() == GolfScorecardAsyncParser.ScorecardVersion.V1) {
            ScorecardV1 scorecardV1 = (ScorecardV1) scorecard;
            v.setCourseTitle(scorecardV1.getCourseName());
            v.setDateUnitText(scorecardV1.getDayNameThreeLetters());
            v.setParUnitText(mContext.getResources().getString(R.string.scorecard_unit_par));
            v.setScoreUnitText(mContext.getResources().getString(R.string.scorecard_unit_score));
            v.setDateText(scorecardV1.getDayNumber());
            // Even par shows "E", a positive result goes through StringHelper.join with a plus
            // sign, and a negative value already carries its minus sign from String.valueOf.
            int scorePar = scorecardV1.getScorePar(true);
            if (scorePar == 0) {
                v.setParText("E");
            } else if (scorePar > 0) {
                v.setParText(StringHelper.join("+",String.valueOf(scorePar)));
            } else {
                v.setParText(String.valueOf(scorePar));
            }
            // Every field is set on each bind, so nothing from a recycled row's earlier scorecard
            // remains visible.
            v.setScoreText(String.valueOf(scorecardV1.getScore()));
        }
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
