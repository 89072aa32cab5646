/*
 * Displays one shot row with an icon, name, distance, right icon and delimiter. Its inner
 * container can be swiped left to slide open, and tapped to report a click. The container's touch
 * listener tracks each gesture through mItemPressed and mSwiping, moves the container with
 * translationX and animates it open or closed on release. The container's click listener reads
 * mSwiping, so a tap that ends a swipe, or lands during the settle animation, is not passed on.
 * The touch listener always returns false, leaving click detection to the container itself, and
 * mIsSwipeEnabled switches the gesture handling on or off.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class ShotSummaryListItem extends RelativeLayout {

    /**
     * The inner view that slides; the outer item never moves.
     */
    RelativeLayout mContainer;
    /**
     * Stays true until the settle animation ends or the gesture is cancelled, so taps during a
     * swipe and its animation are ignored.
     */
    boolean mSwiping = false;
    /**
     * Set on the first ACTION_DOWN and cleared on UP or CANCEL; while it is set, further DOWN
     * events keep the original start point.
     */
    boolean mItemPressed = false;
    /**
     * When false, onTouch does nothing, and taps still reach the click listener.
     */
    boolean mIsSwipeEnabled = true;
    private TextView mName;
    private TextView mDistance;
    private ImageView mIcon;
    private ImageView mRightIcon;
    private ImageButton mBtnDelete;

    private View mDelimiter;

    /**
     * Receives the whole item, not the container, as the clicked view.
     */
    private View.OnClickListener mOnItemClickListener;

    public ShotSummaryListItem(final Context context) {
        super(context);
        init(context);
    }

    public ShotSummaryListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShotSummaryListItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.shot_summary_list_item, this);

        // Fixed row height from round_scorecard_item_height, shared with ShotSummaryListFooter;
        // the width wraps its content.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                context.getResources().getDimensionPixelSize(R.dimen.round_scorecard_item_height));
        setLayoutParams(params);
        mBtnDelete = (ImageButton) findViewById(R.id.btn_delete);

        mContainer = (RelativeLayout) findViewById(R.id.container);
        mContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the click while a swipe or its settle animation is in progress.
                if (!mSwiping) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(ShotSummaryListItem.this);
                    }
                }
            }
        });
        mContainer.setFocusable(true);
        mContainer.setClickable(true);
        mContainer.setOnTouchListener(new OnTouchListener() {
            float mDownX;
            // These values are computed once, when the listener is created during init.
            float d = getResources().getDisplayMetrics().density;
            // For example, at density 3.0 this is 30 px; a release that travelled less snaps the
            // container back.
            int minSwipeDistance = (int) (10 * d); // 10dip
            // The full open offset: the container never translates further left than this many
            // pixels.
            int maxSwipeDistance = getResources().getDimensionPixelSize(R.dimen.delete_thumbnail_button_width);
            // Cache of the touch slop. Needed to tell between clicks and scrolls.
            private int mSwipeSlop = -1;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (mIsSwipeEnabled) {
                    // Read lazily on the first touch, then reused for every later event.
                    if (mSwipeSlop < 0) {
                        mSwipeSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    }

                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Keeps the first down position if a press is already active.
                            if (!mItemPressed) {
                                // Button is not in pressed state
                                mItemPressed = true;
                                mDownX = ev.getX();
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // Cancel snaps the container back at once, without animation, and
                            // clears both flags.
                            v.setTranslationX(0);
                            mSwiping = false;
                            mItemPressed = false;
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            // getX is relative to the container, which has already moved by its
                            // translation, so adding translationX gives the finger's position in
                            // the unmoved frame. For example, down at 200 with the container at
                            // -50 and the finger at local 100 gives x 50 and deltaX -150.
                            float x = ev.getX() + v.getTranslationX();
                            float deltaX = x - mDownX;
                            float deltaXAbs = Math.abs(deltaX);

                            // A swipe starts only once the finger has moved left by more than the
                            // touch slop. From then on the parent is asked not to intercept, so a
                            // surrounding list does not scroll.
                            if (!mSwiping && (deltaXAbs > mSwipeSlop) && deltaX < 0) {
                                mSwiping = true;
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            if (mSwiping) {
                                // Only leftward offsets are applied, and only while they are
                                // shorter than maxSwipeDistance; past that point, the last applied
                                // translation stays in place instead of being set to the maximum.
                                if (x - mDownX < 0) {
                                    if (Math.abs(x - mDownX) < maxSwipeDistance) {
                                        v.setTranslationX((x - mDownX));
                                    }
                                }


                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                            if (mSwiping) {
                                float x = ev.getX() + v.getTranslationX();
                                float deltaX = x - mDownX;
                                float deltaXAbs = Math.abs(deltaX);
                                float fractionCovered;
                                float endX = 0;

                                // Past minSwipeDistance, a leftward release opens to
                                // -maxSwipeDistance; a release back to the right of the start
                                // point still ends at 0.
                                if (deltaXAbs > minSwipeDistance) {
                                    // Swiped far enough; keep the card open to the left when swiped leftwards
                                    fractionCovered = deltaXAbs / maxSwipeDistance;
                                    if (deltaX < 0) {
                                        endX = -maxSwipeDistance;
                                    }

                                    // Lets the parent intercept touches again once the swipe has
                                    // been decided.
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                } else {
                                    // Undo the per-card swiping
                                    fractionCovered = 1 - (float) deltaXAbs / maxSwipeDistance;
                                    endX = 0;
                                }

                                // Animate position of swiped item
                                long duration = (int) ((1 - fractionCovered) * 250);
                                // With maxSwipeDistance 80 px, an opening release at 60 px gives
                                // fraction 0.75, so (1 - 0.75) * 250 truncates to 62 ms. Travel
                                // beyond maxSwipeDistance makes the duration negative, hence the
                                // clamp to 0.
                                if (duration < 0) {
                                    duration = 0;
                                }

                                // mSwiping is cleared only when the animation ends, which keeps
                                // clicks blocked until the container has settled.
                                v.animate().setDuration(duration).translationX(endX).
                                        withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSwiping = false;
                                            }
                                        });
                            }
                            // Cleared on every release, whether or not a swipe happened.
                            mItemPressed = false;
                            break;
                        default:
                            // Any other action value, such as a second pointer going down, is left
                            // untouched.
                            return false;
                    }
                }

                // Returning false passes the event on to the container's own touch handling, which
                // produces the click.
                return false;
            }
        });

        mIcon = (ImageView) findViewById(R.id.img_shot_icon);
        mName = (TextView) findViewById(R.id.txt_shot_name);
        mDistance = (TextView) findViewById(R.id.txt_shot_distance);
        mRightIcon = (ImageView) findViewById(R.id.img_shot_icon_right);
        mDelimiter = findViewById(R.id.delimiter);

        // The name uses the bold face and the distance the book face, each without font padding.
        mName.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOLD));
        mName.setIncludeFontPadding(false);
        mDistance.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOOK));
        mDistance.setIncludeFontPadding(false);
    }

    public void setIcon(final int resourceId) {
        mIcon.setImageResource(resourceId);
    }

    public void setIcon(final Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setIconBackground(final int resourceId) {
        mIcon.setBackgroundResource(resourceId);
    }

    public void setIconBackground(final Drawable drawable) {
        mIcon.setBackground(drawable);
    }

    public void setRightIcon(final Drawable icon) {
        mRightIcon.setImageDrawable(icon);
    }

    public void setName(final String name) {
        mName.setText(name);
    }

    public void setDistance(final String distance) {
        mDistance.setText(distance);
    }

    public void setNameColor(final int color) {
        mName.setTextColor(color);
    }

    public void setDelimiterVisibility(final int visibility) {
        mDelimiter.setVisibility(visibility);
    }

    /**
     * Takes effect from the next touch event; an offset that is already applied stays where it is.
     */
    public void setIsSwipeEnabled(boolean isSwipeEnabled) {
        mIsSwipeEnabled = isSwipeEnabled;
    }

    public void setOnShotSummaryItemClickListener(final View.OnClickListener onShotSummaryItemClickListener) {
        mOnItemClickListener = onShotSummaryItemClickListener;
    }

    public void setOnDeleteClickListener(final View.OnClickListener onDeleteClickListener) {
        // Set directly on the button, so delete clicks are not filtered by mSwiping.
        mBtnDelete.setOnClickListener(onDeleteClickListener);
    }
}
