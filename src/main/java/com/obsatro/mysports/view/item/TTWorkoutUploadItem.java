/*
 * Builds a status row in code: an icon on the left, a one-line title to its right, a percentage
 * label on the right and a thin progress bar along the bottom. setWorkoutUploadingStatus picks
 * which icon shows and whether the percentage label and bar are visible. setUploadingProgress
 * writes the same value to both the label and the bar. The child views are created in a fixed
 * order during construction, because the title's position depends on the icon's id.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.HorizontalProgressBar;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.Logger;

public class TTWorkoutUploadItem extends RelativeLayout {
    private static final String TAG = "TTWorkoutUploadItem";

    HorizontalProgressBar mHorizontalProgressBar;
    ImageView mImageView;
    TextView mTitle;
    TextView mUploadPercentView;
    /**
     * Holds the most recent status passed to setWorkoutUploadingStatus.
     */
    WorkoutUploadingStatus mUploadingStatus;

    public TTWorkoutUploadItem(Context context) {
        this(context, null);
    }

    public TTWorkoutUploadItem(Context context, AttributeSet attrs) {
        // Uses the theme attribute as the default style, so a theme can restyle every row that is
        // inflated without an explicit style.
        this(context, attrs, R.attr.workoutUploadItemStyle);
    }

    public TTWorkoutUploadItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    protected void initViews(Context context, AttributeSet attrs, int defStyle) {
        // Values resolve from the XML attributes first, then the style named by defStyle in the
        // theme, then the fallback style R.style.WorkoutUploadItem.
        TypedArray mAttributes = context.obtainStyledAttributes(attrs, R.styleable.WorkoutUploadItem,
                defStyle, R.style.WorkoutUploadItem);

        // The icon must be created before the title, because the title's RIGHT_OF rule reads
        // mImageView's id.
        initImageView();
        initTitleView(mAttributes);
        initUploadPercentView(mAttributes);
        initHorizontalProgressBar();

        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.workout_item_height));

        // The TypedArray is recycled only after every init method has read from it; reading it
        // after recycling is not allowed.
        mAttributes.recycle();
    }

    private void initTitleView(TypedArray attributes) {
        // If neither XML nor the styles supply a size, the result is -1, which is passed to
        // setTextSize as raw pixels.
        float titleTextSize =
                attributes.getDimension(R.styleable.WorkoutUploadItem_workoutUploadItemTitle_textSize, -1);
        int titleTextColor =
                attributes.getColor(R.styleable.WorkoutUploadItem_workoutUploadItemTitle_textColor, Color.BLACK);

        mTitle = new TextView(getContext());
        mTitle.setId(R.id.workout_upload_item_title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitle.setTextColor(titleTextColor);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        // Single line with an end ellipsis, so a long title is cut off with "…" instead of growing
        // the row's height.
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        // Depends on mImageView already having its id set in initImageView.
        layoutParams.addRule(RIGHT_OF, mImageView.getId());
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0, 0, 0);

        addView(mTitle, layoutParams);
    }

    private void initImageView() {

        mImageView = new ImageView(getContext());
        mImageView.setId(R.id.workout_upload_item_image);
        mImageView.setImageResource(R.drawable.ic_status_watch_connected_normal);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        layoutParams.addRule(CENTER_IN_PARENT);
        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_regular), 0, 0, 0);

        addView(mImageView, layoutParams);
    }

    private void initUploadPercentView(TypedArray attributes) {
        float uploadPercentTextSize =
                attributes
                        .getDimension(R.styleable.WorkoutUploadItem_workoutUploadItemPercent_textSize, -1);
        int uploadTextColor =
                attributes.getColor(R.styleable.WorkoutUploadItem_workoutUploadItemTitle_textColor, Color.BLACK);

        mUploadPercentView = new TextView(getContext());
        mUploadPercentView.setId(R.id.workout_upload_item_percent_upload);
        mUploadPercentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, uploadPercentTextSize);
        mUploadPercentView.setTextColor(uploadTextColor);
        // Right gravity keeps the digits flush against the right margin as their count changes,
        // for example between "9%" and "100%".
        mUploadPercentView.setGravity(Gravity.RIGHT);
        mUploadPercentView.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(CENTER_IN_PARENT);
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_regular), 0);
        addView(mUploadPercentView, layoutParams);
    }

    private void initHorizontalProgressBar() {
        mHorizontalProgressBar = new HorizontalProgressBar(getContext());
        mHorizontalProgressBar.setId(R.id.horizontal_progress_bar);
        // The view is added without params, so RelativeLayout gives it default
        // RelativeLayout.LayoutParams. That is why the cast on the next line holds, and why the
        // params are changed and then set back.
        addView(mHorizontalProgressBar);
        LayoutParams layoutParams = (LayoutParams) mHorizontalProgressBar.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.width = LayoutParams.MATCH_PARENT;
        // The bar spans the full width and is as tall as the margin_tiny dimension, pinned to the
        // bottom edge.
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        mHorizontalProgressBar.setLayoutParams(layoutParams);
    }

    public void setWorkoutUploadingStatus(WorkoutUploadingStatus uploadingStatus) {
        mUploadingStatus = uploadingStatus;

        // Only UPLOADING and TRANSFER_FROM_WATCH show the bar and percentage. Only
        // WAITING_FOR_CONNECTION swaps the icon; every other status restores the default icon. A
        // null status throws NullPointerException at this switch, after the field has already been
        // assigned.
        switch (uploadingStatus) {
            case UPLOADING_TO_ACCOUNT:
                isInProgress(false);
                setDefaultImage();
                break;
            case UPLOADING:
                isInProgress(true);
                setDefaultImage();
                break;
            case CANT_CONNECT:
                isInProgress(false);
                setDefaultImage();
                break;
            case DONE:
                isInProgress(false);
                setDefaultImage();
                break;
            case WAITING_FOR_CONNECTION:
                isInProgress(false);
                setImage(R.drawable.ic_status_no_internet);
                break;
            case TRANSFER_FROM_WATCH:
                isInProgress(true);
                setDefaultImage();
                break;
            case READY_FOR_TRANSFER:
                isInProgress(false);
                setDefaultImage();
                break;
            default:
                Logger.error(TAG, "This is not a proper status for WorkoutUploadingStatus");
                break;
        }
    }

    public void setUploadingProgress(float uploadingProgress) {
        // The float is truncated, not rounded: 42.9 becomes "42%" and a bar value of 42. The "%%"
        // prints a literal percent sign.
        mUploadPercentView.setText(String.format("%d%%", (int) uploadingProgress));
        mHorizontalProgressBar.setProgress((int) uploadingProgress);
    }

    protected void setImage(int imageResource) {
        mImageView.setImageResource(imageResource);
    }

    protected void setDefaultImage() {
        mImageView.setImageResource(R.drawable.ic_status_watch_connected_normal);
    }

    public void setTitle(int stringResource) {
        mTitle.setText(stringResource);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the hidden views keep their space and the title
     * does not shift when progress appears.
     */
    protected void isInProgress(boolean inProgress) {
        if (inProgress) {
            showHorizontalProgressBar();
            showUploadPercentView();
        } else {
            hideHorizontalProgressBar();
            hideUploadPercentView();
        }
    }

    private void hideHorizontalProgressBar() {
        // Only a VISIBLE view is changed, so a view that is already GONE stays GONE. The show
        // methods set VISIBLE from any state.
        if (mHorizontalProgressBar.getVisibility() == VISIBLE) {
            mHorizontalProgressBar.setVisibility(INVISIBLE);
        }
    }

    private void showHorizontalProgressBar() {
        if (mHorizontalProgressBar.getVisibility() != VISIBLE) {
            mHorizontalProgressBar.setVisibility(VISIBLE);
        }
    }

    private void hideUploadPercentView() {
        if (mUploadPercentView.getVisibility() == VISIBLE) {
            mUploadPercentView.setVisibility(INVISIBLE);
        }
    }

    private void showUploadPercentView() {
        if (mUploadPercentView.getVisibility() != VISIBLE) {
            mUploadPercentView.setVisibility(VISIBLE);
        }
    }

    public enum WorkoutUploadingStatus {
        UPLOADING_TO_ACCOUNT,
        UPLOADING,
        CANT_CONNECT,
        DONE,
        WAITING_FOR_CONNECTION,
        TRANSFER_FROM_WATCH,
        READY_FOR_TRANSFER
    }
}
