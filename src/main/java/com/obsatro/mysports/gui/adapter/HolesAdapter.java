/*
 * Fills ScorecardListItem rows from a Hole array, one row per hole, with its number, par and
 * score, and tints the score by how it compares with par.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obsatro.mysports.R;
import com.obsatro.mysports.model.scorecards.Hole;
import com.obsatro.mysports.view.item.ScorecardListItem;

public class HolesAdapter extends ArrayAdapter<Hole> {

    public HolesAdapter(Context context, int resource, Hole[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScorecardListItem view;
        if (convertView == null) {
            view = new ScorecardListItem(getContext());
        } else {
            // Recycled rows are cast straight to ScorecardListItem, since this adapter only ever
            // creates that row type.
            view = (ScorecardListItem) convertView;
        }

        Hole currentHole = getItem(position);

        view.setDescription(String.valueOf(currentHole.getHoleNumber()));
        view.setHolePar(String.valueOf(currentHole.getPar()));

        int score = currentHole.getScore();
        // A score of 0 means no score: it shows "-" with no background. E.g. at par 4, a score of
        // 3 tints green, 5 tints dark gray, and 4 gets no tint.
        view.setHoleScore(score == 0 ? "-" : String.valueOf(currentHole.getScore()));

        if (score == 0) {
            view.setHoleScoreBackground(0);
        } else if (currentHole.getPar() > score) {
            // Score is less than par, set birdie color green
            view.setHoleScoreBackground(getContext().getResources().getColor(R.color.tomtom_green));
        } else if (currentHole.getPar() < score) {
            // Score is more than par, set bogie color dark grey
            view.setHoleScoreBackground(getContext().getResources().getColor(R.color.dark_gray_fifty_percent));
        } else {
            // No background color for Par
            view.setHoleScoreBackground(0);
        }

        return view;
    }
}
