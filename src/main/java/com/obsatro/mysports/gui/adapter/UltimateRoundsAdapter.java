/*
 * Groups rounds by the month they started and feeds an expandable list with one header per month
 * and one row per round. setRounds builds a map from upper-cased month name to rounds, plus a
 * separate list of header titles in first-seen order. The group and child accessors turn a group
 * position into a title through that list, then look the title up in the map. Child rows show the
 * course name, city, par result and score.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.obsatro.mysports.R;
import com.obsatro.mysports.util.KalbarriTextUtil;
import com.obsatro.mysports.view.item.ScoreHistoryItemHeader;
import com.obsatro.mysports.view.item.UltimateRoundListItem;
import com.obsatro.protobuf.kalbarri.model.Round;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class UltimateRoundsAdapter extends BaseExpandableListAdapter {

  private Context mContext;
  /**
   * Keyed by month name only, so rounds from the same month of different years land in one group.
   */
  private HashMap<String, ArrayList<Round>> mGroupedRounds;
  /**
   * Header order is the order in which each month first appears in the input, not calendar order.
   */
  private ArrayList<String> mHeaderTitles;

  public UltimateRoundsAdapter(ArrayList<Round> rounds, Context context) {

    super();
    this.mContext = context;
    setRounds(rounds);
  }

  /**
   * Refills the adapter with the given rounds
   */
  public void setRounds(ArrayList<Round> rounds) {

    mGroupedRounds = new HashMap<String, ArrayList<Round>>();
    mHeaderTitles = new ArrayList<String>();

    final DateFormatSymbols dfs = new DateFormatSymbols();
    final Calendar cal = Calendar.getInstance();

    for (Round round : rounds) {

      cal.setTimeInMillis(round.getStartRoundDate().getTime());
      // Calendar.MONTH is zero-based and indexes the month names directly: a round starting in
      // March gives 2, which under an English default locale yields "MARCH".
      String monthName = dfs.getMonths()[cal.get(Calendar.MONTH)].toUpperCase(Locale.getDefault());

      if (mGroupedRounds.get(monthName) == null) {

        ArrayList<Round> filteredRounds = new ArrayList<Round>();
        filteredRounds.add(round);
        mGroupedRounds.put(monthName, filteredRounds);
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

    // Looks up the title at the group position, then counts that month's rounds. The map holds a
    // list for every title because setRounds adds both together.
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
  public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup viewGroup) {

    ScoreHistoryItemHeader item;

    if (v == null) {

      LayoutInflater vi = LayoutInflater.from(mContext);
      item = (ScoreHistoryItemHeader) vi.inflate(R.layout.round_list_header, null);
    } else {

      item = (ScoreHistoryItemHeader) v;
    }

    item.setText(mHeaderTitles.get(groupPosition));

    return item;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v,
      ViewGroup viewGroup) {

    UltimateRoundListItem item;

    if (v == null) {

      item = new UltimateRoundListItem(mContext);
    } else {

      item = (UltimateRoundListItem) v;
    }

    // Rows are resolved through getChild, so the same month lookup drives both counting and
    // binding.
    Round round = (Round) getChild(groupPosition, childPosition);

    item.setCourseTitle(round.getCourse().getCourseName());
    item.setCourseLocation(round.getLocationCityName(mContext));

    item.setParUnitText(mContext.getResources().getString(R.string.scorecard_unit_par));
    item.setScoreUnitText(mContext.getResources().getString(R.string.scorecard_unit_score));

    // Set par
    if (round.areAllHolesScored()) {

      // Reached only when every hole is scored. A negative par result is colored light green; zero
      // and positive results are dark gray.
      int scorePar = round.getParResult();
      item.setParText(KalbarriTextUtil.getParDisplayValue(scorePar));

      if (scorePar == 0) {

        item.setParTextColor(mContext.getResources().getColor(R.color.dark_gray_2));
      } else if (scorePar > 0) {

        item.setParTextColor(mContext.getResources().getColor(R.color.dark_gray_2));
      } else {

        item.setParTextColor(mContext.getResources().getColor(R.color.light_green));
      }
    } else {

      // Incomplete rounds show a dash instead of a partial par result.
      item.setParText("-");
      item.setParTextColor(mContext.getResources().getColor(R.color.dark_gray_2));
    }

    // Set score
    item.setScoreText(String.valueOf(round.getRoundScore()));
    return item;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {

    return true;
  }
}
