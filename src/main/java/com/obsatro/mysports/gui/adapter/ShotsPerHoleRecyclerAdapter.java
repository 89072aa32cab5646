/*
 * Lists the shots of one golf hole in a RecyclerView: tee strokes, chips, a green-in-regulation
 * row and putts, followed by an add-shot footer. setupData flattens the hole once, in the
 * constructor, into ShotsAdapterModel entries with running shot numbers, adding placeholder
 * entries where a counted shot has no recorded swing. getItemViewType marks only the final
 * position as the footer, so getItemCount is one more than the model list. Editing, swiping,
 * deleting and adding all depend on mEditable, read both when binding and when a tap arrives, plus
 * ShotUtil.isEditableType for shot rows.
 */
package com.obsatro.mysports.gui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mysports.R;
import com.obsatro.mysports.util.ShotUtil;
import com.obsatro.mysports.view.item.ShotSummaryListFooter;
import com.obsatro.mysports.view.item.ShotSummaryListItem;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.SwingEvent;

import java.util.ArrayList;

public class ShotsPerHoleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ShotsAdapterModel> mShotsModel;
    private OnShotItemClickedListener mOnShotItemClickedListener;
    private OnShotItemDeleteClickedListener mOnShotItemDeleteListener;
    private OnAddShotClickedListener mOnAddShotClickedListener;
    private static final int ITEM_VIEW_TYPE = 0;
    private static final int ADD_ITEM_VIEW_TYPE = 1;
    /**
     * Defaults to false; setEditable only stores the flag, so footer visibility and swipe state
     * follow it only after rows are rebound, while click checks use it at tap time.
     */
    boolean mEditable;

    //special shot feature GIR
    boolean isGIR;
    /**
     * hasGIR tells whether the hole offers a green-in-regulation value at all; isGIR is only set
     * and read when hasGIR is true.
     */
    boolean hasGIR;

    public ShotsPerHoleRecyclerAdapter(Hole hole) {
        setupData(hole);
    }

    public void setEditable(boolean isEditable) {
        mEditable = isEditable;
    }

    /**
     * Builds the list in this order: recorded strokes, stroke placeholders, recorded chips, chip
     * placeholders, the GIR row, recorded putts, putt placeholders. Example: 3 strokes with 2
     * swings, no chips, 2 putts with 1 swing gives shots 1 and 2 recorded, shot 3 as placeholder,
     * the GIR row, shot 4 recorded and shot 5 as placeholder, six entries and getItemCount 7.
     */
    private void setupData(Hole hole) {
        mShotsModel = new ArrayList<>();
        int shotNumberCounter = 1;
        ArrayList<SwingEvent> swingEventList = hole.getStrokeSwingsList();
        for (SwingEvent swingEvent : swingEventList) {
            mShotsModel.add(new ShotsAdapterModel(shotNumberCounter, swingEvent.getShot(), swingEvent.getSwingDistance(), true));
            shotNumberCounter++;
        }
        // Placeholders fill the gap between the counted strokes and the recorded swings; distance
        // -1 marks them as unmeasured. If there are more swings than strokes the difference is
        // negative and the loop adds nothing.
        for (int i = 0; i < hole.getStrokes() - swingEventList.size(); i++) {
            mShotsModel.add(new ShotsAdapterModel(shotNumberCounter, 0, -1, false));
            shotNumberCounter++;
        }
        ArrayList<SwingEvent> chipSwings = hole.getChipSwingList();
        for (SwingEvent swingEvent : chipSwings) {
            // Chip entries are typed 5 whatever the swing event holds, and putt entries below are
            // typed 9.
            mShotsModel.add(new ShotsAdapterModel(shotNumberCounter, 5, swingEvent.getSwingDistance(), true));
            shotNumberCounter++;
        }
        for (int i = 0; i < hole.getChips() - chipSwings.size(); i++) {
            mShotsModel.add(new ShotsAdapterModel(shotNumberCounter, 5, -1, false));
            shotNumberCounter++;
        }
        // The GIR row sits between chips and putts and does not consume a shot number, so putts
        // continue the numbering from the last chip.
        mShotsModel.add(new ShotsAdapterModel(true));
        ArrayList<SwingEvent> puttSwings = hole.getPuttSwingList();
        for (SwingEvent swingEvent : puttSwings) {
            mShotsModel.add(new ShotsAdapterModel(shotNumberCounter, 9, swingEvent.getSwingDistance(), true));
            shotNumberCounter++;
        }
        for (int i = 0; i < hole.getPutts() - puttSwings.size(); i++) {
            mShotsModel.add(new ShotsAdapterModel(shotNumberCounter, 9, -1, false));
            shotNumberCounter++;
        }

        if(hole.hasGirAvailable()) {
            isGIR = hole.isGir();
            hasGIR = true;
        }else {
            hasGIR = false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two types from getItemViewType occur; any other value would return null.
        ShotsPerHoleViewHolder holder = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE:
                holder = new ShotsPerHoleViewHolder(new ShotSummaryListItem(parent.getContext()));
                break;
            case ADD_ITEM_VIEW_TYPE:
                holder = new ShotsPerHoleViewHolder(new ShotSummaryListFooter(parent.getContext()));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == ADD_ITEM_VIEW_TYPE) {
            bindAddShotViewHolder(holder);
        } else if (viewType == ITEM_VIEW_TYPE) {
            bindItemViewHolder(holder, position);
        }
    }

    /**
     * The footer is rebound on every call, so its visibility follows the current mEditable value.
     */
    private void bindAddShotViewHolder(RecyclerView.ViewHolder holder) {
        ShotSummaryListFooter view = (ShotSummaryListFooter) holder.itemView;
        view.setTxtDescriptionColor(holder.itemView.getResources().getColor(R.color.dark_gray_3));
        view.setTextDescription(holder.itemView.getResources().getString(R.string.round_add_shot));
        view.setIcon(R.drawable.ic_plus);
        view.setBackgroundResource(R.color.dark_gray_2);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while not editable, in addition to the view being hidden.
                if (mOnAddShotClickedListener != null && mEditable) {
                    mOnAddShotClickedListener.onAdShotClicked();
                }
            }
        });
        if (mEditable) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ShotSummaryListItem view = (ShotSummaryListItem) holder.itemView;

        // Last shot row, not the footer, which follows it; this row hides its delimiter and gets
        // the end-of-list icon background.
        boolean isLast = position == mShotsModel.size() - 1;

        ShotsAdapterModel shotsAdapterModel = mShotsModel.get(position);
        // The GIR row has three looks: achieved, missed, or unknown when the hole offers no GIR
        // value; the two non-achieved cases clear the right icon so a recycled view keeps none.
        if (shotsAdapterModel.isGirField()) {
            if (hasGIR) {
                if (isGIR) {
                    view.setName(holder.itemView.getResources().getString(R.string.green_in_regulation));
                    view.setIcon(holder.itemView.getResources().getDrawable(R.drawable.shot_gir));
                    view.setRightIcon(holder.itemView.getResources().getDrawable(R.drawable.ic_gir_large));
                    view.setNameColor(holder.itemView.getResources().getColor(R.color.blue_violet));
                }else {
                    view.setName(holder.itemView.getResources().getString(R.string.green_in_regulation));
                    view.setIcon(holder.itemView.getResources().getDrawable(R.drawable.shot_gir_no));
                    view.setRightIcon(null);
                    view.setNameColor(holder.itemView.getResources().getColor(R.color.dim_gray_2));
                }
            } else {
                view.setName(holder.itemView.getResources().getString(R.string.green_in_regulation));
                view.setIcon(holder.itemView.getResources().getDrawable(R.drawable.shot_gir_unknown));
                view.setRightIcon(null);
                view.setNameColor(holder.itemView.getResources().getColor(R.color.dim_gray_2));
            }
            // The GIR row can never be swiped, so it has no delete action; a tap is still reported
            // when editable.
            view.setIsSwipeEnabled(false);
            view.setOnShotSummaryItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnShotItemClickedListener != null && mEditable) {
                        mOnShotItemClickedListener.onItemClicked(position);
                    }
                }
            });
        }else {//common shot
            view.setRightIcon(null);
            view.setNameColor(holder.itemView.getResources().getColor(R.color.dark_gray_2));
            final int shotType = shotsAdapterModel.getShotType();
            view.setName(ShotUtil.getName(shotType, shotsAdapterModel.getShotNumber(), holder.itemView.getContext()));
            String distanceFormatted = ShotUtil.getDistanceFormatted(shotsAdapterModel.getDistance(), holder.itemView.getContext());
            // Placeholders carry distance -1 and show a dash instead of a formatted distance.
            view.setDistance(shotsAdapterModel.getDistance() < 0 ? "-" : distanceFormatted);
            view.setIcon(ShotUtil.getListIcon(shotsAdapterModel.getShotType(), shotsAdapterModel.getShotNumber(), holder.itemView.getContext()));

            view.setOnShotSummaryItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tap and delete are reported only for editable types in editable mode; the
                    // callbacks pass the bound position, which callers can resolve with getItem.
                    if (mOnShotItemClickedListener != null && mEditable && ShotUtil.isEditableType(shotType)) {
                        mOnShotItemClickedListener.onItemClicked(position);
                    }
                }
            });
            view.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnShotItemDeleteListener != null && mEditable && ShotUtil.isEditableType(shotType)) {
                        mOnShotItemDeleteListener.onItemDeleteClicked(position);
                    }
                }
            });
            view.setIsSwipeEnabled((mEditable && ShotUtil.isEditableType(shotType))); //swipe only for editable shot types in editable mode
        }

        // The GIR row passes shot number 0 here, since its model never gets a shot number.
        view.setIconBackground(ShotUtil.getListIconBackground(shotsAdapterModel.getShotNumber(), holder.itemView.getContext(), isLast));
        if (isLast) {
            view.setDelimiterVisibility(View.INVISIBLE);
        } else {
            view.setDelimiterVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = mShotsModel.size();
        // The extra position is the add-shot footer, which has no model entry.
        return itemCount + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // Only the final position is the footer; with the six-entry example, position 6 is the
        // footer and 0 to 5 are rows.
        return position == getItemCount() - 1 ? ADD_ITEM_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    /**
     * Valid only for positions below the model size; the footer position has no entry and would
     * throw.
     */
    public ShotsAdapterModel getItem(int position) {
        return mShotsModel.get(position);
    }

    public void setOnShotItemClickListener(OnShotItemClickedListener onShotItemClickListener) {
        mOnShotItemClickedListener = onShotItemClickListener;
    }

    public void setOnShotItemDeleteListener(OnShotItemDeleteClickedListener onShotItemDeleteClickedListener) {
        mOnShotItemDeleteListener = onShotItemDeleteClickedListener;
    }

    public void setOnAddShotClickedListener(OnAddShotClickedListener onAddShotClickedListener) {
        mOnAddShotClickedListener = onAddShotClickedListener;
    }

    public interface OnShotItemClickedListener {
        void onItemClicked(int position);
    }

    public interface OnShotItemDeleteClickedListener {
        void onItemDeleteClicked(int position);
    }

    public interface OnAddShotClickedListener {
        void onAdShotClicked();
    }

    public class ShotsPerHoleViewHolder extends RecyclerView.ViewHolder {

        public ShotsPerHoleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One row of the hole list: either the GIR row, or a shot with its running number, type and
     * distance.
     */
    public class ShotsAdapterModel {

        private boolean mIsSwingShot;
        private boolean mIsGirField;
        private int mShotNumber;
        private int mShotType;
        private float mDistance;

        /**
         * Leaves number, type and distance at zero and isSwingShot false; setupData only calls it
         * with true for the GIR row.
         */
        public ShotsAdapterModel(boolean isGirField) {
            this.mIsGirField = isGirField;
        }

        /**
         * isSwingShot is true for entries built from a recorded swing and false for placeholders,
         * which use distance -1.
         */
        public ShotsAdapterModel(int shotNumber, int shotType, float distance, boolean isSwingShot) {
            this.mShotNumber = shotNumber;
            this.mShotType = shotType;
            this.mDistance = distance;
            this.mIsSwingShot = isSwingShot;
        }

        public int getShotNumber() {
            return mShotNumber;
        }

        public int getShotType() {
            return mShotType;
        }

        public float getDistance() {
            return mDistance;
        }

        public boolean isGirField() {
            return mIsGirField;
        }

        public boolean isSwingShot() {
            return mIsSwingShot;
        }
    }


}
