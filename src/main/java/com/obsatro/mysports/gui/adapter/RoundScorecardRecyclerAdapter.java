/*
 * Lays out a golf round's scorecard as one flat RecyclerView list at fixed positions: 0 front
 * header, 1 to 9 holes, 10 front footer, 11 back header, 12 to 20 holes, 21 back footer, and the
 * last position the total. getItemViewType and onBindViewHolder both check the last position
 * before the fixed ones, and they must agree so each bind gets the view class it casts to. Hole
 * rows look up keys 1 to 9 and 10 to 18 in the round's hole map. Only rounds with out holes are
 * listed, and a click listener, if set, receives the tapped hole.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.KalbarriTextUtil;
import com.obsatro.mysports.util.ShotUtil;
import com.obsatro.mysports.view.item.RoundScorecardListFooter;
import com.obsatro.mysports.view.item.RoundScorecardListHeader;
import com.obsatro.mysports.view.item.RoundScorecardListItem;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

public class RoundScorecardRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String VALUE_NOT_AVAILABLE = "-";

    /**
     * Weekday abbreviation followed by day/month/year, formatted with the device's default locale.
     */
    private static final String DATE_FORMAT_HOLE_PLAYED_DATE = "EEE, dd/MM/yyyy";

    /**
     * Callback for taps on hole rows; rows get it only if it is set before they are bound.
     */
    public interface OnHoleItemClickListener {
        void onHoleClicked(Hole hole);
    }

    /**
     * View type ids; ITEM_VIEW_TYPE is 3, which keeps it apart from the header, footer and
     * total-footer ids 0 to 2.
     */
    private static final int ITEM_VIEW_TYPE = 3;

    /**
     * Fixed adapter positions of the section headers and footers; a full round has nine holes
     * between each header and its footer.
     */
    private static final int OUT_HOLES_HEADER_POSITION = 0;

    private static final int OUT_HOLES_FOOTER_POSITION = 10;

    private static final int IN_HOLES_HEADER_POSITION = 11;

    private static final int IN_HOLES_FOOTER_POSITION = 21;

    private static final int TOTAL_SCORE_FOOTER_VIEW_TYPE = 2;

    private static final int FOOTER_VIEW_TYPE = 1;

    private static final int HEADER_VIEW_TYPE = 0;

    private Context mContext;

    /**
     * Holes taken from mRound by setRound; the map's size drives getItemCount, and its keys are
     * what bindItemView looks up.
     */
    private TreeMap<Integer, Hole> mHolesMap;

    private Round mRound;

    private OnHoleItemClickListener mOnHoleItemClickListener;

    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_HOLE_PLAYED_DATE);

    /**
     * Set by setIsUltimateRound; ultimate holes show their played date only when this is true.
     */
    private boolean mIsUltimateRound;

    public RoundScorecardRecyclerAdapter(Round round, Context context) {
        mContext = context;
        setRound(round);
    }

    public void setIsUltimateRound(boolean isUltimateRound) {
        mIsUltimateRound = isUltimateRound;
    }

    public void setOnHoleItemClickListener(OnHoleItemClickListener onHoleItemClickListener) {
        mOnHoleItemClickListener = onHoleItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case HEADER_VIEW_TYPE:
                view = new RoundScorecardListHeader(parent.getContext());
                break;
            // Both footer kinds share the footer view and differ only in what bindFooterView and
            // bindTotalScoreFooterView write into it.
            case FOOTER_VIEW_TYPE:
            case TOTAL_SCORE_FOOTER_VIEW_TYPE:
                view = new RoundScorecardListFooter(parent.getContext());
                break;
            case ITEM_VIEW_TYPE:
                view = new RoundScorecardListItem(parent.getContext());
                break;
        }
        return new ScorecardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The total footer sits at the last position and is checked first, so in an out-only round
        // position 11 becomes the total rather than the back header.
        if (position == getItemCount() - 1) {
            bindTotalScoreFooterView(holder.itemView);
        } else {
            switch (position) {
                case OUT_HOLES_HEADER_POSITION:
                case IN_HOLES_HEADER_POSITION:
                    bindHeaderView(holder.itemView);
                    break;
                case OUT_HOLES_FOOTER_POSITION:
                    bindFooterView(holder.itemView, mRound.getOutScore(), mContext.getString(R.string.scorecard_front));
                    break;
                case IN_HOLES_FOOTER_POSITION:
                    bindFooterView(holder.itemView, mRound.getInScore(), mContext.getString(R.string.scorecard_back));
                    break;
                default:
                    bindItemView(position, holder.itemView);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 18 holes give 18 + 5 = 23 positions, 0 to 22, with the total at 22. Nine out
        // holes alone give 9 + 3 = 12, with the total at 11, straight after the front footer at
        // 10.
        if (mRound.hasOutHoles() && mRound.hasInHoles()) {
            // + 2 = Out Header + Out Footer, + 2 = In Header + In Footer, + 1 = Total
            return mHolesMap.size() + 2 + 2 + 1;
        } else if (mRound.hasOutHoles()) {
            return mHolesMap.size() + 2 + 1; // + 2 = Header + Footer
        } else {
            // Rounds with in holes only are not shown
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must keep the same order as onBindViewHolder, otherwise a bind would cast the view to
        // the wrong class.
        if (position == getItemCount() - 1) {
            return TOTAL_SCORE_FOOTER_VIEW_TYPE;
        }

        switch (position) {
            // Item view type based on Header position
            case OUT_HOLES_HEADER_POSITION:
            case IN_HOLES_HEADER_POSITION:
                return HEADER_VIEW_TYPE;

            // Item view type based on Footer position
            case OUT_HOLES_FOOTER_POSITION:
            case IN_HOLES_FOOTER_POSITION:
                return FOOTER_VIEW_TYPE;

            // Item view type others
            default:
                return ITEM_VIEW_TYPE;
        }
    }

    /**
     * Only swaps the round and its hole map; rows already on screen keep their old values until
     * they are bound again.
     */
    public void setRound(Round round) {
        mRound = round;
        mHolesMap = mRound.getHoleMap();
    }

    /**
     * Writes the five column titles; both section headers get the same text.
     */
    private void bindHeaderView(View convertView) {
        RoundScorecardListHeader v;
        if (convertView == null) {
            v = new RoundScorecardListHeader(mContext);
        } else {
            v = (RoundScorecardListHeader) convertView;
        }
        v.setParHeaderTextResource(R.string.round_scorecard_par_header);
        v.setTeeHeaderTextResource(R.string.round_scorecard_tee_header);
        v.setGirHeaderTextResource(R.string.round_scorecard_gir_header);
        v.setPuttsHeaderTextResource(R.string.round_scorecard_putts_header);
        v.setScoreHeaderTextResource(R.string.round_scorecard_score_header);
    }

    @NonNull
    private void bindItemView(int position, View convertView) {
        View v;
        if (convertView != null && convertView instanceof RoundScorecardListItem) {
            v = convertView;
        } else {
            v = new RoundScorecardListItem(mContext);
        }

        // Front rows at positions 1 to 9 use the position as the hole key. Back rows at 12 to 20
        // subtract the two rows taken by the front footer and back header, so position 12 reads
        // key 10 and 20 reads key 18. A position outside both ranges leaves hole null.
        Hole hole = null;
        if (position > OUT_HOLES_HEADER_POSITION && position < OUT_HOLES_FOOTER_POSITION) {
            hole = mHolesMap.get(position);
        } else if (position > IN_HOLES_HEADER_POSITION && position < IN_HOLES_FOOTER_POSITION) {
            hole = mHolesMap.get(position - 2);
        }

        // Final copy so the click listener created below can capture it.
        final Hole clickedHole = hole;
        RoundScorecardListItem listItemView = (RoundScorecardListItem) v;
        listItemView.setHoleNumberText(String.valueOf(hole.getHoleNumber()));
        listItemView.setParText(String.valueOf(hole.getPar()));
        // The tee distance is converted to the user's preferred units before it is formatted for
        // display.
        double teeShotDistance = ShotUtil.getDistanceByPreferredMeasurementSystem(hole.getTeeShotDistance());
        listItemView.setTeeShotText(KalbarriTextUtil.getTeeShotDistanceDisplayValue(teeShotDistance));

        // GIR has three states: available and hit shows the check icon, available and missed shows
        // nothing, and unavailable shows "-" text instead of an image. Each branch clears the
        // other field, so a recycled row keeps no stale icon or dash.
        if (hole.hasGirAvailable()) {
            if (hole.isGir()) {
                listItemView.setGirImageResource(R.drawable.ic_check_gir);
            } else {
                listItemView.setGirDrawable(null);
            }
            listItemView.setGirUnavailableText(null);
        } else {
            listItemView.setGirDrawable(null);
            listItemView.setGirUnavailableText(VALUE_NOT_AVAILABLE);
        }

        // Zero or negative putts are shown as "-".
        if (hole.getPutts() > 0) {
            listItemView.setPuttsText(String.valueOf(hole.getPutts()));
        } else {
            listItemView.setPuttsText(VALUE_NOT_AVAILABLE);
        }

        int score = hole.getScore();
        // A score of 0 or less is shown as "-", and setScoreUI gets -1 as the no-score value.
        if (score > 0) {
            listItemView.setScoreText(String.valueOf(score));
            listItemView.setScoreUI(score, hole.getPar());
        } else {
            listItemView.setScoreText(VALUE_NOT_AVAILABLE);
            listItemView.setScoreUI(-1, hole.getPar());
        }

        // Ultimate holes get the badge background, a white number and bottom padding. Every other
        // hole resets all three and hides the date, so recycled rows don't keep the badge styling.
        if (hole.isUltimateRoundHole()) {
            listItemView.setHoleNumberTextBackground(R.drawable.ultimate_badge_bg);
            listItemView.setHoleNumberTextColor(mContext.getResources().getColor(R.color.white_color));
            listItemView.setHoleNumberTextPadding(
                    0, 0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_menu_button_padding_bottom));

            Date holePlayedDate = hole.getHolePlayedDate();
            // The date appears only when the hole has one and the adapter was flagged as an
            // ultimate round.
            if (holePlayedDate != null && mIsUltimateRound) {
                listItemView.setHolePlayedDate(mSimpleDateFormat.format(holePlayedDate));
                listItemView.setHolePlayedDateVisibility(View.VISIBLE);
            } else {
                listItemView.setHolePlayedDateVisibility(View.GONE);
            }

        } else {
            listItemView.setHoleNumberTextBackground(R.drawable.round_hole_number);
            listItemView.setHoleNumberTextColor(mContext.getResources().getColor(R.color.dim_gray_2));
            listItemView.setHoleNumberTextPadding(0, 0, 0, 0);
            listItemView.setHolePlayedDateVisibility(View.GONE);
        }

        // The listener is attached on each bind; when none is registered, no click handler is set.
        if (mOnHoleItemClickListener != null) {
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnHoleItemClickListener.onHoleClicked(clickedHole);
                }
            });
        }
    }

    @NonNull
    private void bindFooterView(View convertView, int score, String footerText) {
        View v;
        if (convertView != null && convertView instanceof RoundScorecardListFooter) {
            v = convertView;
        } else {
            v = new RoundScorecardListFooter(mContext);
        }
        // Section subtotal row: the label is upper-cased, and the out or in score comes from the
        // round.
        RoundScorecardListFooter footerView = (RoundScorecardListFooter) v;
        footerView.setBackgroundColor(new ColorDrawable(mContext.getResources().getColor(R.color.davys_gray)));
        footerView.setTextDescription(footerText.toUpperCase());
        footerView.setTextDescriptionColor(mContext.getResources().getColor(R.color.light_gray_2));
        footerView.setTextValue(String.valueOf(score));
        footerView.setTextValueTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_MONO));
    }

    @NonNull
    private void bindTotalScoreFooterView(View convertView) {
        View v;
        if (convertView != null && convertView instanceof RoundScorecardListFooter) {
            v = convertView;
        } else {
            v = new RoundScorecardListFooter(mContext);
        }
        // The total row uses a darker background, a white label and a bold mono font to stand
        // apart from the section footers, and shows the round's overall score.
        RoundScorecardListFooter footerView = (RoundScorecardListFooter) v;
        footerView.setBackgroundColor(new ColorDrawable(mContext.getResources().getColor(R.color.dark_gray_2)));
        footerView.setTextDescriptionColor(mContext.getResources().getColor(R.color.white_color));
        footerView.setTextValueTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_BOLD_MONO));
        footerView.setTextDescription(mContext.getString(R.string.round_scorecard_total));
        footerView.setTextValue(String.valueOf(mRound.getRoundScore()));

    }

    /**
     * Plain holder; all binding goes through itemView in onBindViewHolder.
     */
    public class ScorecardViewHolder extends RecyclerView.ViewHolder {

        public ScorecardViewHolder(View itemView) {
            super(itemView);
        }
    }
}
