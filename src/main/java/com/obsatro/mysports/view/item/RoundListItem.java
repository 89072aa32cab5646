/*
 * Shows one round's summary as a list row (course title, date, par, score, longest shot) whose
 * foreground container can be dragged left to uncover share and delete controls. The
 * three-argument constructor reads styled attributes and passes them to init, which inflates the
 * layout, fixes the row height, wires the container's click and touch listeners and styles each
 * label. The touch listener moves the container with the finger once a leftward drag passes the
 * touch slop, then animates it open or closed on release. The shared mSwiping flag lets the click
 * listener drop the click that ends a swipe.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class RoundListItem extends RelativeLayout {

    /**
     * Foreground of the row. The touch listener slides it horizontally and closeDeleteSection puts
     * it back, uncovering or covering the share and delete controls found in init.
     */
    LinearLayout mContainer;
    private ImageButton mBtnDelete;
    private ImageButton mBtnShare;
    private ViewGroup mBtnDeleteLayout;
    private ViewGroup mBtnShareLayout;
    private TextView mCourseTitle;
    private TextView mDate;
    private TextView mDateUnit;
    private TextView mPar;
    private TextView mParUnit;
    private TextView mScore;
    private TextView mScoreUnit;
    private TextView mLongestShot;
    private TextView mLongestShotDescription;

    private OnClickListener mOnItemClickListener;

    /**
     * Set on the first leftward move past the touch slop. Cleared when the settle animation after
     * release ends, or when the gesture is cancelled.
     */
    boolean mSwiping = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, a further down
     * event does not move the recorded start point.
     */
    boolean mItemPressed = false;
    /**
     * When false the touch listener ignores every event, so the container still clicks but never
     * slides.
     */
    boolean mIsSwipeEnabled = true;

    public RoundListItem(Context context) {
        this(context, null);
    }

    public RoundListItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.roundListItemStyle);
    }

    public RoundListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values come from the XML attributes, then the defStyle theme attribute, then the
        // RoundListItemStyle default. init must read every color it needs before the array is
        // recycled on the next lines.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundListItem, defStyle, R.style.RoundListItemStyle);
        init(attributes, context);
        attributes.recycle();
    }

    /**
     * strings[0] labels the share button and strings[1] the delete button. A null array or one
     * with fewer than two entries changes nothing, and extra entries are ignored.
     */
    public void setStrings(String[] strings) {
        if (strings != null && strings.length >= 2) {
            String shareText = strings[0];
            String deleteText = strings[1];
            ((TextView) findViewById(R.id.delete_button_label)).setText(deleteText);
            ((TextView) findViewById(R.id.share_button_label)).setText(shareText);
        }
    }

    private void init(TypedArray attributes, Context context) {
        LayoutInflater.from(context).inflate(R.layout.round_list_item, this);
        // Rows get list-view layout params with a fixed height from the dimension resource, so
        // every row has the same height whatever its content.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.round_list_item_height)));
        mBtnDelete = (ImageButton) this.findViewById(R.id.btn_delete);
        mBtnShare = (ImageButton) this.findViewById(R.id.btn_share);
        mBtnDeleteLayout = (ViewGroup) this.findViewById(R.id.btn_delete_layout);
        mBtnShareLayout = (ViewGroup) this.findViewById(R.id.btn_share_layout);
        mContainer = (LinearLayout) this.findViewById(R.id.container);

        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A swipe's ACTION_UP still ends in a click on the container. mSwiping is still
                // true at that point, because on release it is cleared only after the settle animation, so a
                // swipe is never reported as an item click.
                if (!mSwiping && mOnItemClickListener != null) {
                    // The listener receives this whole row, not the container that was tapped.
                    mOnItemClickListener.onClick(RoundListItem.this);
                }
            }
        });

        mContainer.setFocusable(true);
        // Being clickable makes the container's own touch handling consume ACTION_DOWN. That keeps
        // the rest of the gesture coming to the touch listener even though the listener returns
        // false.
        mContainer.setClickable(true);
        mContainer.setOnTouchListener(new OnTouchListener() {
            // Finger x at ACTION_DOWN, relative to the container; every delta below is measured
            // from it.
            float mDownX;
            private final float d = getResources().getDisplayMetrics().density;
            // 10 dp in pixels. A released swipe no longer than this snaps closed.
            private final int minSwipeDistance = (int) (10 * d);
            // Twice the delete button width. It is the farthest the container may be dragged left
            // and the offset it settles at when opened.
            private int maxSwipeDistance = getResources().getDimensionPixelSize(R.dimen.delete_thumbnail_button_width) * 2;

            // Read lazily on the first handled event; -1 means not yet read.
            private int mSwipeSlop = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With swiping off nothing is tracked, and returning false leaves normal click
                // handling in place.
                if (mIsSwipeEnabled) {

                    if (mSwipeSlop < 0) {
                        mSwipeSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            // Multi-item swipes not handled
                            if (!mItemPressed) {
                                float x = event.getX();
                                mItemPressed = true;
                                mDownX = x;
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // Snaps closed with no animation and clears both flags, so a cancelled
                            // drag leaves no swipe state behind.
                            v.setTranslationX(0);
                            mItemPressed = false;
                            mSwiping = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mSwiping) {

                                // getX is relative to the container, which has moved, so adding
                                // its translation gives a position that does not shift as the view
                                // slides. Example: down at 300, container now at -50 and finger at
                                // 200 in its own frame give upX 150 and deltaX -150.
                                float upX = event.getX() + v.getTranslationX();
                                float deltaX = upX - mDownX;
                                float deltaXAbs = Math.abs(deltaX);
                                float fractionCovered;
                                float endX;
                                // Past 10 dp, a release left of the start opens to
                                // -maxSwipeDistance and a net rightward one closes. Anything
                                // shorter snaps back to 0.
                                if (deltaXAbs > minSwipeDistance) {
                                    // Duration scales with the distance still to travel. Example:
                                    // maxSwipeDistance 200 and deltaX -150 give fractionCovered
                                    // 0.75 and (1 - 0.75) * 250 = 62 ms.
                                    fractionCovered = deltaXAbs / maxSwipeDistance;
                                    endX = (deltaX < 0.0f ? -maxSwipeDistance : 0.0f);
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                } else {
                                    // For the short snap-back, the distance still to travel is the
                                    // part already dragged. So deltaX -10 with max 200 gives
                                    // fraction 0.95 and 12 ms.
                                    fractionCovered = 1.0f - (deltaXAbs / maxSwipeDistance);
                                    endX = 0.0f;
                                }

                                long duration = (int) ((1.0f - fractionCovered) * 250);
                                // A drag longer than maxSwipeDistance makes fractionCovered exceed
                                // 1 and the duration negative. setDuration rejects negative
                                // values, so it is clamped to an instant move.
                                if (duration < 0) {
                                    duration = 0;
                                }

                                // For a released swipe, this end action is the only place mSwiping
                                // is cleared.
                                v.animate()
                                        .setDuration(duration)
                                        .translationX(endX)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSwiping = false;
                                            }
                                        });
                            }

                            // Cleared on every release, swiped or not, so the next ACTION_DOWN
                            // records a fresh start point.
                            mItemPressed = false;
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            float upX = event.getX() + v.getTranslationX();
                            float deltaX = upX - mDownX;
                            float deltaXAbs = Math.abs(deltaX);

                            // A swipe starts only when the drag passes the touch slop toward the
                            // left; rightward drags never start one. Once it starts, the parent is
                            // asked not to intercept, so a list cannot take the gesture as a
                            // scroll.
                            if (!mSwiping && (deltaXAbs > mSwipeSlop)) {
                                if (deltaX < 0.0F) {
                                    mSwiping = true;
                                    getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }

                            // The container follows the finger only while the finger is left of
                            // the start and less than maxSwipeDistance away. A finger past either
                            // bound leaves the container at the last offset set.
                            if (mSwiping && (0 > (upX - mDownX) && Math.abs(upX - mDownX) < maxSwipeDistance)) {
                                v.setTranslationX((upX - mDownX));
                            }
                        }
                        // ACTION_MOVE falls through to here, which only ends the switch.
                        default:
                            break;
                    }
                }
                // Always false, so the container's own onTouchEvent still runs and can raise the
                // click that the click listener filters.
                return false;
            }
        });

        mCourseTitle = (TextView) findViewById(R.id.txt_course_name);
        mDate = (TextView) findViewById(R.id.txt_date);
        mDateUnit = (TextView) findViewById(R.id.txt_day);
        mPar = (TextView) findViewById(R.id.txt_par);
        mParUnit = (TextView) findViewById(R.id.txt_par_unit);
        mScore = (TextView) findViewById(R.id.txt_score);
        mScoreUnit = (TextView) findViewById(R.id.txt_score_unit);
        mLongestShot = (TextView) findViewById(R.id.txt_longest_shot);
        mLongestShotDescription = (TextView) findViewById(R.id.txt_longest_shot_description);

        // Each label gets a typeface, no extra font padding and a color from the styled
        // attributes, with a color resource as fallback. The date unit, par unit, score unit and
        // longest-shot description share one unit color attribute.
        mCourseTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mCourseTitle.setIncludeFontPadding(false);
        mCourseTitle.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_course_name_text_color, getResources().getColor(R.color.black_color)));
        mDate.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mDate.setIncludeFontPadding(false);
        mDate.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_score_section_date_text_color, getResources().getColor(R.color.dark_gray_2)));
        mDateUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mDateUnit.setIncludeFontPadding(false);
        mDateUnit.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_section_unit_text_color, getResources().getColor(R.color.dark_gray_3)));
        mPar.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mPar.setIncludeFontPadding(false);
        mPar.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_score_section_par_text_color, getResources().getColor(R.color.dark_gray_2)));
        mParUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mParUnit.setIncludeFontPadding(false);
        mParUnit.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_section_unit_text_color, getResources().getColor(R.color.dark_gray_3)));
        mScore.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mScore.setIncludeFontPadding(false);
        mScore.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_score_section_score_text_color, getResources().getColor(R.color.dark_gray_2)));
        mScoreUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mScoreUnit.setIncludeFontPadding(false);
        mScoreUnit.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_section_unit_text_color, getResources().getColor(R.color.dark_gray_3)));
        mLongestShot.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mLongestShot.setIncludeFontPadding(false);
        mLongestShot.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_score_section_longest_shot_text_color, getResources().getColor(R.color.dark_gray_2)));
        mLongestShotDescription.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mLongestShotDescription.setIncludeFontPadding(false);
        mLongestShotDescription.setTextColor(attributes.getColor(R.styleable.RoundListItem_round_section_unit_text_color, getResources().getColor(R.color.dark_gray_3)));
    }

    public void setCourseTitle(String courseTitle) {
        mCourseTitle.setText(courseTitle);
    }

    public void setDateText(String dayOfMonth) {
        mDate.setText(dayOfMonth);
    }

    public void setDateUnitText(String month) {
        mDateUnit.setText(month);
    }

    public void setParText(String par) {
        mPar.setText(par);
    }

    public void setParUnitText(String parUnitText) {
        mParUnit.setText(parUnitText);
    }

    public void setScoreText(String score) {
        mScore.setText(score);
    }

    public void setScoreUnitText(String scoreUnitText) {
        mScoreUnit.setText(scoreUnitText);
    }

    public void setLongestShotText(String longestShotText) {
        mLongestShot.setText(longestShotText);
    }

    public void setLongestShotDescriptionText(String longestShotDescriptionText) {
        mLongestShotDescription.setText(longestShotDescriptionText);
    }

    public void setParTextColor(int color) {
        mPar.setTextColor(color);
    }

    /**
     * Jumps straight back to the closed position without animation.
     */
    public void closeDeleteSection() {
        mContainer.setTranslationX(0);
    }

    public void setOnItemClickListener(OnClickListener onClickListener) {
        mOnItemClickListener = onClickListener;
    }

    /**
     * The delete button and its surrounding layout get the same listener, so the view passed to it
     * is whichever of the two was tapped.
     */
    public void setOnDeleteClickListener(OnClickListener onClickListener) {
        mBtnDelete.setOnClickListener(onClickListener);
        mBtnDeleteLayout.setOnClickListener(onClickListener);
    }

    /**
     * Same arrangement as the delete listener: button and layout share one listener.
     */
    public void setOnShareClickListener(OnClickListener onClickListener) {
        mBtnShare.setOnClickListener(onClickListener);
        mBtnShareLayout.setOnClickListener(onClickListener);

    }
}
