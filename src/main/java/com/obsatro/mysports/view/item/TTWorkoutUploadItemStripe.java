/*
 * Draws a full-width coloured stripe with exactly one child layout attached at a time. The default
 * layout shows a centred, multi-line title. The upload layout shows a title above a row that holds
 * a progress bar and a percentage label. setState chooses the text from a caller-supplied string
 * array by state ordinal, applies text and background colours, switches layout and underlines a
 * marker substring. initStateStrings must be called before setState, and mActiveView records which
 * layout is currently attached.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.HorizontalProgressBar;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.Logger;

public class TTWorkoutUploadItemStripe extends RelativeLayout {
    private static final String TAG = "TTWorkoutUploadItemStripe";

    private LinearLayout mDefaultLayout;
    private LinearLayout mUploadLayout;
    private LinearLayout mUploadProgressLayout;
    private HorizontalProgressBar mUploadProgressBar;
    private TextView mUploadPercentage;
    private TextView mTitle;
    private TextView mTitleUploading;
    /**
     * Indexed by WorkoutUploadingState ordinal. Slot 5 (TRY_AGAIN's ordinal 4 plus 1) holds the
     * substring to underline, so the array needs at least six entries or setState throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] mTitleStrings;
    private int mTitleUpToDateTextColor;
    private int mTitleUploadingTextColor;
    private int mTitleErrorTextColor;
    private int mTitleUploadingBackgroundColor;
    private int mTitleUpToDateBackgroundColor;
    private int mTitleErrorBackgroundColor;
    private int mTitleErrorUnderlineColor;

    private float mPercentageTextSize;

    /**
     * Records which of the two layouts is currently the stripe's only child, so the show methods
     * can skip work when nothing would change.
     */
    private enum ActiveView {
        DEFAULT, UPLOADING
    }

    /**
     * The initial value before any setState call. Until setState runs, no title text or background
     * colour has been applied.
     */
    private WorkoutUploadingState mWorkoutUploadingState = WorkoutUploadingState.UPTODATE;
    private ActiveView mActiveView = ActiveView.DEFAULT;

    /**
     * The constant order matters: ordinals double as indexes into mTitleStrings, so reordering
     * constants changes which string each state shows.
     */
    public enum WorkoutUploadingState {
        UPTODATE, UPLOADING, CHECK_CONNECTION, SYNC_WATCH, TRY_AGAIN, ALL_DONE
    }

    public TTWorkoutUploadItemStripe(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    public TTWorkoutUploadItemStripe(Context context) {
        this(context, null);
    }

    public TTWorkoutUploadItemStripe(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.workoutUploadItemStripeStyle);
    }

    /**
     * The array reference is stored as given. It must be set before setState, which otherwise
     * throws NullPointerException on the first lookup.
     */
    public void initStateStrings(String[] strings) {
        mTitleStrings = strings;
    }

    protected void initViews(Context context, AttributeSet attrs, int defStyle) {
        TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.WorkoutUploadItemStripe,
                defStyle, R.style.WorkoutUploadItemStripe);

        // These calls create the child views and read every colour while the TypedArray is still
        // valid. initDefaultLayout puts mTitle inside the default layout, but nothing is attached
        // to the stripe yet; the first showDefaultLayout or setState call does that.
        initStripTitleView(att);
        initStripUploading(att);
        initStripUpToDate(att);
        initStripError(att);
        initDefaultLayout();

        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.workout_item_height));

        att.recycle();
    }

    private void initStripTitleView(TypedArray attributes) {
        float titleTextSize = attributes.getDimension(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripeTitle_textSize, -1);

        int titleTextColor = attributes.getColor(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripeTitle_textColor, Color.WHITE);

        mTitle = new TextView(getContext());
        mTitle.setId(R.id.workout_upload_item_title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mTitle.setSingleLine(false);
        mTitle.setGravity(Gravity.CENTER);
        // The line spacing multiplier of 1.3 spreads out wrapped lines, since this title may span
        // several lines.
        mTitle.setLineSpacing(0, 1.3f);
    }

    private void initStripUploading(TypedArray attrs) {
        float titleTextSize = attrs.getDimension(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripeTitle_textSize, -1);

        mPercentageTextSize = attrs
                .getDimension(
                        R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripePercent_textSize, -1);

        mTitleUploadingTextColor = attrs.getColor(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_uploadingTextColor, Color.WHITE);

        mTitleUploadingBackgroundColor = attrs
                .getColor(
                        R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_uploadingBackgroundColor,
                        Color.WHITE);

        mTitleUploading = new TextView(getContext());
        mTitleUploading.setId(R.id.workout_upload_item_title_uploading);
        mTitleUploading.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitleUploading.setTextColor(mTitleUploadingTextColor);
        mTitleUploading.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mTitleUploading.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Height 0 with weight 1 lets the weight decide the height. Against mUploadLayout's weight
        // sum of 2 and the progress row's weight of 1, the title gets half of the leftover height.
        lp.height = 0;
        lp.weight = 1.0f;
        mTitleUploading.setLayoutParams(lp);

        mUploadPercentage = new TextView(getContext());
        mUploadPercentage.setId(R.id.workout_upload_item_percent_upload);
        mUploadPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPercentageTextSize);
        mUploadPercentage.setTextColor(mTitleUploadingTextColor);
        mUploadPercentage.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mUploadPercentage.setSingleLine(true);
        // The left padding separates the percentage from the bar. The negative bottom padding of
        // padding_tiny pulls the text lower to sit on the bar's baseline area.
        mUploadPercentage.setPadding(
                (int) (getResources().getDimension(R.dimen.padding_small)), 0, 0,
                -(int) (getResources().getDimension(R.dimen.padding_tiny)));
        mUploadPercentage.setGravity(Gravity.BOTTOM);

        mUploadProgressBar = new HorizontalProgressBar(getContext());
        mUploadProgressBar.setId(R.id.horizontal_progress_bar);
        mUploadProgressBar.setPadding(0,
                (int) (getResources().getDimension(R.dimen.padding_small)), 0, 0);
        // A fully transparent background lets the stripe's state colour show through behind the
        // bar.
        mUploadProgressBar.setBackgroundColor(Color.argb(0, 0, 0, 0));
    }

    private void initStripUpToDate(TypedArray attrs) {
        mTitleUpToDateTextColor = attrs.getColor(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_upToDateTextColor, Color.WHITE);
        mTitleUpToDateBackgroundColor = attrs
                .getColor(
                        R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_upToDateBackgroundColor,
                        Color.WHITE);
    }

    private void initStripError(TypedArray attrs) {
        mTitleErrorTextColor = attrs
                .getColor(R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_errorTextColor,
                        Color.RED);

        mTitleErrorBackgroundColor = attrs.getColor(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_errorBackgroundColor, Color.RED);

        mTitleErrorUnderlineColor = attrs.getColor(
                R.styleable.WorkoutUploadItemStripe_workoutUploadItemStripe_underlineTextColor, Color.WHITE);
    }

    private void initDefaultLayout() {
        if (mDefaultLayout == null) {
            mDefaultLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mDefaultLayout.setLayoutParams(lp);
            mDefaultLayout.setOrientation(LinearLayout.VERTICAL);
            mDefaultLayout.setGravity(Gravity.CENTER);
            mDefaultLayout.addView(mTitle);
        }
    }

    private void initUploadLayout() {
        // Built only once and then reused. Inside the horizontal row, weights of 5.8 and 1.2
        // against a sum of 7 give the bar about 83% of the width and the percentage about 17%. For
        // example, 700px of usable width splits into 580px and 120px.
        if (mUploadLayout == null || mUploadProgressLayout == null) {
            LinearLayout.LayoutParams lpHorizontal = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            int marginLR = (int) getResources().getDimension(R.dimen.margin_medium);
            lpHorizontal.setMargins(marginLR, 0, marginLR, 0);
            lpHorizontal.gravity = Gravity.BOTTOM;

            LinearLayout.LayoutParams lpProgressBar = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 5.8f);
            LinearLayout.LayoutParams lpProgressPerc = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1.2f);
            lpProgressPerc.gravity = Gravity.RIGHT;
            mUploadProgressBar.setLayoutParams(lpProgressBar);
            mUploadPercentage.setLayoutParams(lpProgressPerc);

            mUploadProgressLayout = new LinearLayout(getContext());
            mUploadProgressLayout.setLayoutParams(lpHorizontal);
            mUploadProgressLayout.setOrientation(LinearLayout.HORIZONTAL);
            mUploadProgressLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mUploadProgressLayout.setWeightSum(7);
            mUploadProgressLayout.addView(mUploadProgressBar);
            mUploadProgressLayout.addView(mUploadPercentage);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mUploadLayout = new LinearLayout(getContext());
            mUploadLayout.setOrientation(LinearLayout.VERTICAL);
            mUploadLayout.setLayoutParams(lp);
            mUploadLayout.removeAllViews();
            mUploadLayout.setWeightSum(2);
            mUploadLayout.setGravity(Gravity.CENTER);
            mUploadLayout.addView(mTitleUploading);
            mUploadLayout.addView(mUploadProgressLayout);
        }

    }

    /**
     * Returns the last state passed to setState, or UPTODATE if setState has never been called.
     */
    public WorkoutUploadingState getWorkoutUploadingState() {
        return mWorkoutUploadingState;
    }

    public void showDefaultLayout() {
        // Rebuilds only if the upload layout is active, the stripe has no children or the stripe
        // is not visible, so repeated calls in the same state cost nothing. removeAllViews
        // detaches whichever layout was there, keeping a single child.
        if (mActiveView != ActiveView.DEFAULT || getChildCount() == 0 || getVisibility() != VISIBLE) {
            if (mDefaultLayout == null) {
                initDefaultLayout();
            }
            removeAllViews();
            addView(mDefaultLayout);
            mActiveView = ActiveView.DEFAULT;
            setVisibility(VISIBLE);
        }
    }

    private void showUploadLayout() {
        // Unlike showDefaultLayout, this does not check the child count. It relies on mActiveView
        // and visibility alone.
        if (mActiveView != ActiveView.UPLOADING || getVisibility() != VISIBLE) {
            if (mUploadLayout == null || mUploadProgressLayout == null) {
                initUploadLayout();
            }
            removeAllViews();
            addView(mUploadLayout);
            mActiveView = ActiveView.UPLOADING;
            setVisibility(VISIBLE);
        }
    }

    /**
     * A null state throws NullPointerException at the switch. The field and the log line are
     * updated before any lookup, so they change even if the string array is missing or too short.
     */
    public void setState(WorkoutUploadingState state) {
        mWorkoutUploadingState = state;
        Logger.info(TAG, "state: " + state);

        String toShow;
        int textColor;
        int backgroundColor;
        switch (state) {
            case UPLOADING:
                toShow = mTitleStrings[WorkoutUploadingState.UPLOADING.ordinal()];
                textColor = mTitleUploadingTextColor;
                backgroundColor = mTitleUploadingBackgroundColor;
                // Resets the bar and label to 0 ("0%") on every entry into UPLOADING, before the
                // upload layout is attached.
                setUploadingProgress(0);
                showUploadLayout();
                break;
            case CHECK_CONNECTION:
                toShow = mTitleStrings[WorkoutUploadingState.CHECK_CONNECTION.ordinal()];
                textColor = mTitleErrorTextColor;
                backgroundColor = mTitleErrorBackgroundColor;
                showDefaultLayout();
                break;
            case SYNC_WATCH:
                toShow = mTitleStrings[WorkoutUploadingState.SYNC_WATCH.ordinal()];
                textColor = mTitleErrorTextColor;
                backgroundColor = mTitleErrorBackgroundColor;
                showDefaultLayout();
                break;
            case TRY_AGAIN:
                toShow = mTitleStrings[WorkoutUploadingState.TRY_AGAIN.ordinal()];
                textColor = mTitleErrorTextColor;
                backgroundColor = mTitleErrorBackgroundColor;
                showDefaultLayout();
                break;
            // Shows the UPTODATE string with the uploading colours, and calls neither show method,
            // so whichever layout is attached stays in place.
            case ALL_DONE:
                toShow = mTitleStrings[WorkoutUploadingState.UPTODATE.ordinal()];
                textColor = mTitleUploadingTextColor;
                backgroundColor = mTitleUploadingBackgroundColor;
                break;
            // Reached for UPTODATE, which uses its own string and the up-to-date colours.
            default:
                toShow = mTitleStrings[WorkoutUploadingState.UPTODATE.ordinal()];
                textColor = mTitleUpToDateTextColor;
                backgroundColor = mTitleUpToDateBackgroundColor;
                showDefaultLayout();
                break;
        }

        if (mTitle != null) {
            // The string after the TRY_AGAIN entry is the part of the title to underline
            String check = mTitleStrings[WorkoutUploadingState.TRY_AGAIN.ordinal() + 1];
            // Only the first occurrence of the marker is underlined, found with indexOf. For
            // example, with toShow "Sync failed. Try again" and check "Try again", the span covers
            // characters 13 to 22.
            if (toShow.contains(check)) {
                SpannableString ss = new SpannableString(toShow);

                int index = toShow.indexOf(check);
                ss.setSpan(new UnderlineSpan(), index, index + check.length(), 0);
                mTitle.setText(ss);
            } else {
                mTitle.setText(toShow);
            }
            mTitle.setTextColor(textColor);
        }
        if (mTitleUploading != null) {
            // The uploading title gets the same text and colour, but never the underline span.
            mTitleUploading.setText(toShow);
            mTitleUploading.setTextColor(textColor);
        }
        // Colours the whole stripe, behind whichever layout is attached.
        setBackgroundColor(backgroundColor);
    }

    /**
     * The value is neither clamped nor validated here. 37 becomes a bar value of 37 and the text
     * "37%". This works before the upload layout is first shown, because both views are created in
     * the constructor.
     */
    public void setUploadingProgress(int uploadingProgress) {
        mUploadProgressBar.setProgress(uploadingProgress);
        mUploadPercentage.setText(String.format("%d%%", uploadingProgress));
    }
}
