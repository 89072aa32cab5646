/*
 * Inflates a layout holding a goal heptagon with title and value labels, and routes two kinds of
 * click out of it. A click on the heptagon goes to the registered OnHeptagonViewClickListener, and
 * a click on the surrounding circle container goes to the MultipleClickUtil the caller supplies.
 * The setters fill the heptagon and labels after construction, and neither click path does
 * anything until its listener or util has been set.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.MultipleClickUtil;

public class TTSportGoalsContainer extends RelativeLayout {
	
	TextView mGoalsTitle;
	HeptagonView mCircleView;
	TextView mCircleGoalTitle;
    TextView mCircleGoalValue;
    private RelativeLayout mContainer;
    public interface OnHeptagonViewClickListener{
    	public void onHeptagonClick();
    }
    private MultipleClickUtil mMulitpleClickUtil;
    
    private final int DOUBLE_CLICK_GAP_MAX_MS = 300;
    private final int TRIPLE_CLICK_TRESHOLD_MS = 3000;

    private long mClickTimestamp1 = -1;
    private long mClickTimestamp2 = -1;


    private int mDoubleClickCount;

    private boolean mIsClicked = false;
    
    public TTSportGoalsContainer(Context context) {
		super(context);
		initLayout();
	}

	public TTSportGoalsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public TTSportGoalsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}
	
	OnHeptagonViewClickListener mOnHeptagonViewClickListener;
	
	
	
	/**
	 * Inflates straight into this view, so the findViewById lookups in initHeptagonContainer only
	 * find their children after this call.
	 */
	protected void initLayout(){
		LayoutInflater.from(getContext()).inflate(R.layout.container_circle_views, this);
		initHeptagonContainer();
	}
	
	private void initHeptagonContainer(){
		mCircleView = (HeptagonView) findViewById(R.id.circle_view);
		mCircleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener registered, the click is dropped.
				if (mOnHeptagonViewClickListener != null){
					mOnHeptagonViewClickListener.onHeptagonClick();
				}
			}
		});
		
		mGoalsTitle = (TextView) findViewById(R.id.heptagons_goal_title);
		mGoalsTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
		
		mCircleGoalTitle = (TextView) findViewById(R.id.circle_title);
		mCircleGoalTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mCircleGoalValue = (TextView) findViewById(R.id.circle_value);
        mCircleGoalValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

        mContainer = (RelativeLayout) findViewById(R.id.circle);

        mContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Container clicks are ignored until setMultipleClickUtil is given a non-null
                // util.
                if (mMulitpleClickUtil != null) {
                    mMulitpleClickUtil.checkMultipleClicks();
                }
            }
        });
	}
	
	/**
	 * Passes the target to the heptagon before the value, then writes the unit straight into its
	 * mLabel field.
	 */
	public void setGoalsToCircle(final float value, final float target, final String unit, boolean isTimeGoal) {
		mCircleView.setTargetValue(target);
		mCircleView.setValue(value, isTimeGoal);
		mCircleView.mLabel = unit;
	}
	
	/**
	 * title serves as the format string with value and unit as its arguments, so "%d %s" with 5
	 * and "km" shows "5 km"; the result goes into the value label, not the title label.
	 */
	public void setCircleGoalsLabel(String title, int value, String unit) {
		mCircleGoalValue.setText(String.format(title, value, unit));
	}

    public void setMultipleClickUtil(MultipleClickUtil mulitpleClickUtil) {
        mMulitpleClickUtil = mulitpleClickUtil;
    }
	
	public void setCircleGoalsLabel(String value) {
		mCircleGoalValue.setText(value);
	}
	
	public void setCircleGoalTitle(String title) {
		mCircleGoalTitle.setText(title);
	}
	
	public void setActiveGoalsTitle(String title) {
		mGoalsTitle.setText(title);
	}
	
	/**
	 * Passing null turns heptagon clicks back into no-ops.
	 */
	public void setOnHeptagonViewClickListener(OnHeptagonViewClickListener onHeptagonViewClickListener){
		mOnHeptagonViewClickListener = onHeptagonViewClickListener;
	}
}
