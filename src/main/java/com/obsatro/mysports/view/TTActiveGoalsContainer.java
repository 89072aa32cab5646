/*
 * Hosts two goal views inflated from a layout, one circle-style and one heptagon-style, each with
 * a title and a value text, plus an overall title. Clicks on the circle view report a daily click
 * and clicks on the heptagon view a weekly click to the registered listener. Clicks on the
 * surrounding container go to a MultipleClickUtil. The listener and the click helper are read at
 * click time, so either can be set at any point after construction, and until then clicks do
 * nothing.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.MultipleClickUtil;

public class TTActiveGoalsContainer extends RelativeLayout{

    HeptagonView mHeptagonView;
    HeptagonView mCircleView;
    TextView mCircleGoalValue;
    TextView mCircleGoalTitle;
    TextView mHeptagonGoalValue;
    TextView mHeptagonGoalTitle;
    TextView mGoalsTitle;
    private LinearLayout mHepatagonContainer;

    private int mDoubleClickCount;
    private final int DOUBLE_CLICK_GAP_MAX_MS = 300;
    private final int TRIPLE_CLICK_TRESHOLD_MS = 3000;
    private long mClickTimestamp1 = -1;
    private long mClickTimestamp2 = -1;
    private boolean mIsClicked = false;
    private MultipleClickUtil mMulitpleClickUtil;
    OnHeptagonViewClickListener mOnHeptagonViewClickListener;

    public TTActiveGoalsContainer(Context context) {
        super(context);
        initLayout();
    }

    public TTActiveGoalsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public TTActiveGoalsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }


    /**
     * Protected and called from every constructor, so an override runs before a subclass's own
     * field initializers; it must inflate the layout before initHeptagonContainer looks up the
     * children.
     */
    protected void initLayout(){
        LayoutInflater.from(getContext()).inflate(R.layout.container_heptagon_views, this);

        initHeptagonContainer();
    }


    private void initHeptagonContainer(){

        mCircleView = (HeptagonView) findViewById(R.id.circle_view);
        // The view with id circle_view is typed as HeptagonView too, and its clicks map to the
        // daily callback.
        mCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnHeptagonViewClickListener != null){
                    mOnHeptagonViewClickListener.onDailyHeptagonClick();
                }
            }
        });
        mHeptagonView = (HeptagonView) findViewById(R.id.heptagon_view);
        mHeptagonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnHeptagonViewClickListener != null){
                    mOnHeptagonViewClickListener.onWeeklyHeptagonClick();
                }
            }
        });

        mGoalsTitle = (TextView) findViewById(R.id.heptagons_goal_title);
        mGoalsTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mCircleGoalTitle = (TextView) findViewById(R.id.circle_title);
        mCircleGoalTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mCircleGoalValue = (TextView) findViewById(R.id.circle_value);
        mCircleGoalValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mHeptagonGoalTitle = (TextView) findViewById(R.id.heptagon_title);
        mHeptagonGoalTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mHeptagonGoalValue = (TextView) findViewById(R.id.heptagon_value);
        mHeptagonGoalValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

        mHepatagonContainer = (LinearLayout) findViewById(R.id.heptagons);

        // Each click on the heptagons container is passed on to the helper's checkMultipleClicks;
        // nothing is counted in this class.
        mHepatagonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMulitpleClickUtil != null) {
                    mMulitpleClickUtil.checkMultipleClicks();
                }
            }
        });
    }

    /**
     * Sets the target before the value and then writes the label field directly; seconds and
     * goalSeconds are passed on as given, with no unit conversion here.
     */
    public void setGoalsToCircle(float seconds, float goalSeconds, String label, boolean dataProduced){
        mCircleView.setTargetValue(goalSeconds);
        mCircleView.setValue(seconds, dataProduced);
        mCircleView.mLabel = label;
    }

    /**
     * Same sequence as setGoalsToCircle, applied to the heptagon view with counts instead of
     * seconds.
     */
    public void setGoalsToHeptagon(float count, float goalCount, String label, boolean dataProduced){
        mHeptagonView.setTargetValue(goalCount);
        mHeptagonView.setValue(count, dataProduced);
        mHeptagonView.mLabel = label;
    }

    /**
     * label is a format string that takes count, then extraLabel, e.g. "%d of %s" with 3 and "7"
     * gives "3 of 7". A specifier that can't take an int, such as %f, throws
     * IllegalFormatConversionException, and formatting uses the default locale.
     */
    public void setHeptagonGoalsLabel(String label, int count, String extraLabel){
        mHeptagonGoalValue.setText(String.format(label, count, extraLabel));
    }

    /**
     * Same formatting as setHeptagonGoalsLabel, with time as the int argument.
     */
    public void setCircleGoalsLabel(String label, int time, String extraLabel) {
        mCircleGoalValue.setText(String.format(label, time, extraLabel));
    }

    /**
     * Null is allowed and makes container clicks do nothing.
     */
    public void setMultipleClickUtil(MultipleClickUtil multipleClickUtil){
        this.mMulitpleClickUtil = multipleClickUtil;
    }

    /**
     * Sets the text as is, with no formatting, so a % in label is shown literally.
     */
    public void setHeptagonGoalsLabel(String label){
        mHeptagonGoalValue.setText(label);
    }

    public void setCircleGoalsLabel(String label){
        mCircleGoalValue.setText(label);
    }

    public void setHeptagonGoalTitle(String title) {
        mHeptagonGoalTitle.setText(title);
    }

    public void setCircleGoalTitle(String title) {
        mCircleGoalTitle.setText(title);
    }

    public void setActiveGoalsTitle(String title){
        mGoalsTitle.setText(title);
    }



    /**
     * Neither callback passes the clicked view; daily maps to circle_view and weekly to
     * heptagon_view.
     */
    public interface OnHeptagonViewClickListener {
        public void onDailyHeptagonClick();
        public void onWeeklyHeptagonClick();
    }

    /**
     * Replaces any earlier listener; null stops both callbacks, since each click checks for null.
     */
    public void setOnHeptagonViewClickListener(OnHeptagonViewClickListener onHeptagonViewClickListener){
        this.mOnHeptagonViewClickListener = onHeptagonViewClickListener;
    }
}
