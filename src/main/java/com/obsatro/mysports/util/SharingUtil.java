/*
 * Renders a shareable image with a 512-pixel working edge that mirrors an on-screen layout. The
 * base is either a decoded photo, rotated, cropped and resized, or the parent view's background
 * bitmap when no path is given. A dark gradient, header text, an optional course name, the track
 * overlay, the logo and the visible metric values with their units are then drawn over it.
 * doOverlay drives the whole sequence and hands the finished bitmap to the listener. Positions are
 * read from the live child views relative to the parent and multiplied by mImageScale, so the
 * parent must already be laid out. The draw helpers share the canvas, scale and alignment fields
 * set earlier in the same pass, so their order inside doOverlay matters.
 */
package com.obsatro.mysports.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.mysports.view.TTWorkoutMetric;
import com.obsatro.util.ImageUtils;

public class SharingUtil {

    /**
     * Receives the composed bitmap, called synchronously before doOverlay returns.
     */
    public interface IImageBlendingListener {
        void onBlendingDone(Bitmap bitmap);
    }

    private static final String TAG = "SharingUtil";

    /**
     * Gap between two metrics on one row, as a multiple of the scaled text size; a 20 px size
     * gives a 26 px gap.
     */
    private static final float COLUMN_OFFSET_MULTIPLIER = 1.3f;

    private static final int OUTPUT_SQUARE_IMAGE_EDGE_PX = 512;
    private static final int VERTICAL_OFFSET_TOP_TEXT = 24;

    /**
     * Edge length that all anchor fractions are multiplied by; every doOverlay path leaves it at
     * 512.
     */
    private int mWorkingImageEdge = OUTPUT_SQUARE_IMAGE_EDGE_PX;
    private int mMetricsCount = 0;
    private boolean mImageProvided = false;
    /**
     * Multiplier applied by getTop and getLeft to positions of views that are not TextViews.
     */
    private float mScalingFactor = 1.0f;
    /**
     * Output edge divided by the parent's width, converting screen pixels to output pixels; a 1024
     * px wide parent gives 0.5.
     */
    private float mImageScale = 1.0f;

    /**
     * Fractions of the canvas height: the top gradient ends at 0.2, the bottom one starts at two
     * thirds, and the bottom value is also the track overlay's left edge.
     */
    private final float mGradientBottomCoefficient = 0.6666667f;
    private final float mGradientTopCoefficient = 0.2f;
    private boolean mIsWorkoutSharing;

    /**
     * Left, top, right and bottom as fractions of the edge; at 512 this truncates to the rect
     * (341, 273, 477, 426).
     */
    private final float[] mOverlayTrackAnchorPoints = new float[] {mGradientBottomCoefficient,
            0.53333336f,
            0.93333334f, 0.8333333f};

    /**
     * Logo rect for workouts; at 512 this is (358, 443, 460, 486).
     */
    private final float[] mOverlayTomTomLogoAnchorPointsWorkout = new float[] {0.7f,
            0.8666667f,
            0.9f, 0.95f};

    /**
     * Logo rect for golf; at 512 this is (375, 452, 486, 486).
     */
    private final float[] mOverlayTomTomLogoAnchorPointsGolf = new float[] {0.73333335f,
            0.8833333f,
            0.95f, 0.95f};

    /**
     * About 34 px at 512; drawTopText copies it into mLeftAlignmentOffset, which the course name
     * and metrics also start from.
     */
    private final float mOverlayTextMarginLeft = 0.06666667f;

    private View mParentView = null;
    private Canvas mCanvas = null;
    private Context mContext = null;
    /**
     * Logo rect of the current pass; metric baselines are aligned to its bottom.
     */
    private Rect mLogoBounds;

    private IImageBlendingListener mImageBlendingListener = null;
    /**
     * State carried between drawMetricsText calls: the last value's scaled bottom and right edge,
     * which its unit is drawn against, and the unscaled tops of the last value and unit, used to
     * detect a second column.
     */
    private int mPreviousBottom = 0;
    private int mPreviousRight = 0;
    /**
     * Output pixels between a value and its unit unless the unit's margin is removed.
     */
    private int mUnitsOffsetDpi = 10;
    /**
     * Subtracted from every metric baseline so that the bottom of the last visible metric lines up
     * with the logo's bottom.
     */
    private float mBottomAlignmentOffset = 0.0f;
    private float mLeftAlignmentOffset = 0.0f;
    private int mPreviousTopMetric = 0;
    private int mPreviousTopUnit = 0;
    private TextView mGolfCourseName;

    /**
     * Scaled text size of the last second-column value, reused to place its unit.
     */
    private int mColumnOffset = 0;

    /**
     * The flag selects the workout layout, with track overlay and workout logo position, or the
     * golf layout, with only the golf logo position.
     */
    public SharingUtil(Context context, boolean isWorkoutSharing) {
        mContext = context;
        mIsWorkoutSharing = isWorkoutSharing;
    }

    /**
     * Defaults to the workout layout.
     */
    public SharingUtil(Context context) {
        mContext = context;
        mIsWorkoutSharing = true;
    }

    /**
     * When set with non-empty text, doOverlay draws it after the header at the header's left
     * margin.
     */
    public void setGolfCourseName(TextView tvGolfCourseName) {
        mGolfCourseName = tvGolfCourseName;
    }


    public void doOverlay(View parent, String image_path,
                          TextView topText,
                          ImageView overlay,
                          ImageView ttLogo,
                          TTWorkoutMetric[] metrics,
                          float scaling_factor,
                          int image_rotation_angle,
                          Rect crop_rect,
                          IImageBlendingListener listener) throws Exception {

        // A null parent makes the whole call do nothing, and the listener is not called.
        if (parent != null)
        {
            // A null or empty path switches to drawing the parent's background instead of a photo.
            if (image_path==null || image_path.isEmpty()) {
                mImageProvided = false;
            }
            else {
                mImageProvided = true;
            }
            mImageBlendingListener = listener;

            mParentView = parent;
            Bitmap bitmap;
            if (mImageProvided == true) {
                // load src bitmap:
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inMutable requests a bitmap a Canvas can draw into; the sample size is
                // truncated, so 2.7 becomes 2 and decodes at half width and height, while factors
                // up to 1 keep full size.
                options.inMutable = true;
                if (scaling_factor > 1.0f) {
                    options.inSampleSize = (int) scaling_factor;
                }
                bitmap = BitmapFactory.decodeFile(image_path, options);

                if (image_rotation_angle > 0) {
                    bitmap = ImageUtils.rotateImage(bitmap, image_rotation_angle);
                }

                // crop to the given rectangle, or to a centered one if none is given:
                bitmap = ImageUtils.cropImage(bitmap, (crop_rect == null)? ImageUtils.getCenteredRectangle(bitmap) : crop_rect);

                // The cropped height is taken as the edge; any other height is resized to 512 so
                // that anchors and scaled text sizes all work on one scale.
                mWorkingImageEdge = bitmap.getHeight();

                if (mWorkingImageEdge != OUTPUT_SQUARE_IMAGE_EDGE_PX) {
                    bitmap = ImageUtils.resizeBitmap(bitmap, OUTPUT_SQUARE_IMAGE_EDGE_PX);
                    mWorkingImageEdge = OUTPUT_SQUARE_IMAGE_EDGE_PX;
                }
            }
            else {
                mWorkingImageEdge = OUTPUT_SQUARE_IMAGE_EDGE_PX;
                // Without a photo a blank 512x512 ARGB bitmap is created and filled from the
                // parent's background next.
                bitmap = Bitmap.createBitmap(mWorkingImageEdge, mWorkingImageEdge, Bitmap.Config.ARGB_8888);
            }
            // Needs a laid-out parent; a parent 1024 px wide gives a scale of 0.5.
            mImageScale = (float)mWorkingImageEdge/mParentView.getWidth();
            mCanvas = new Canvas(bitmap);
            
            // Layers are painted back to front; drawTopText must run before the course name and
            // metrics because it sets mLeftAlignmentOffset.
            fillBitmapWithBackgroundImage();

            drawGradient();

            drawTopText(topText);

            if (this.mGolfCourseName != null && mGolfCourseName.getText() != null && !mGolfCourseName.getText().toString().isEmpty()) {
                drawGolfCourseName();
            }

            Rect rect;
            if (mIsWorkoutSharing) {
                rect = getWorkingImageBounds(mOverlayTrackAnchorPoints);
                if (overlay != null) {
                    drawImage(overlay, rect, false);
                }
            }

            if (mIsWorkoutSharing) {
                rect = getWorkingImageBounds(mOverlayTomTomLogoAnchorPointsWorkout);
            } else {
                rect = getWorkingImageBounds(mOverlayTomTomLogoAnchorPointsGolf);
            }
            mLogoBounds = rect;
            drawImage(ttLogo, rect, false);

            // The first loop leaves mBottomAlignmentOffset at the value computed for the last
            // visible metric, so every metric drawn by the second loop shares one baseline shift.
            if (metrics != null) {
                for (TTWorkoutMetric i : metrics) {
                    if (i.getVisibility() == View.VISIBLE) {
                        mMetricsCount++;
                        mBottomAlignmentOffset = getBottomAlignmentOffset(i, mLogoBounds);
                    }
                }

                for (TTWorkoutMetric i : metrics) {
                    if (i.getVisibility() == View.VISIBLE) {
                        drawMetrics(i);
                    }
                }
            } else {
                mMetricsCount = 0;
            }
            if (mImageBlendingListener != null) {
                mImageBlendingListener.onBlendingDone(bitmap);
            }
        }
    }

    /**
     * Each fraction is multiplied by the edge and truncated; 0.7 of 512 is 358.4, giving a left of
     * 358.
     */
    private Rect getWorkingImageBounds(float[] anchor_points) {
        float l = anchor_points[0]*mWorkingImageEdge;
        float t = anchor_points[1]*mWorkingImageEdge;
        float r = anchor_points[2]*mWorkingImageEdge;
        float b = anchor_points[3]*mWorkingImageEdge;

        Rect ret = new Rect((int)l, (int)t, (int)r, (int)b);
        return ret;
    }

    /**
     * Only over a photo: clamped vertical gradients go from the dark colour at the top edge to
     * clear at 0.2 of the height, and from clear at two thirds down to dark at the bottom; at 512
     * the bands are rows 0 to 102 and 341 to 512.
     */
    private void drawGradient() {
        if (mImageProvided != false) {
            float gt = mCanvas.getHeight() * mGradientTopCoefficient;
            float gb = mCanvas.getHeight() * mGradientBottomCoefficient;

            int colorDark = mContext.getResources().getColor(R.color.black_sixty_percent);
            int colorLight = mContext.getResources().getColor(R.color.black_zero_percent);
            Shader topShader = new LinearGradient(0, 0, 0, gt, colorDark, colorLight, Shader.TileMode.CLAMP);
            Shader bottomShader = new LinearGradient(0, gb, 0, mCanvas.getHeight(), colorLight, colorDark, Shader.TileMode.CLAMP);

            Paint paint = new Paint();

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(topShader);
            Rect topRect = new Rect(0, 0, mCanvas.getWidth(), (int) gt);
            mCanvas.drawRect(topRect, paint);

            paint.setShader(bottomShader);
            Rect bottomRect = new Rect(0, (int) gb, mCanvas.getWidth(), mCanvas.getHeight());
            mCanvas.drawRect(bottomRect, paint);
        }
    }

    /**
     * Redraws each line of the header view with a copy of its paint at the left margin, the y
     * being the line's scaled layout top plus a per-line gap, with the text size added to reach
     * the baseline.
     */
    private void drawTopText(TextView topText) {
        if (topText != null) {
            int cnt = topText.getLineCount();
            Paint paint = new Paint(topText.getPaint());
            int start = 0;
            int end;
            float vertical_offset = 0;
            float horizontal_offset = mOverlayTextMarginLeft * mWorkingImageEdge;
            mLeftAlignmentOffset = horizontal_offset;
            // Scaled size minus one pixel; 40 px at scale 0.5 becomes 19.
            float size = paint.getTextSize()*mImageScale - 1;
            paint.setTextSize(size);
            for (int i=0; i<cnt; i++) {
                // -1 means the view has no layout yet; such lines are skipped.
                vertical_offset = getTop(topText, i);

                if (vertical_offset != -1) {
                    vertical_offset *= mImageScale;

                    if (i==0) {
                        vertical_offset += VERTICAL_OFFSET_TOP_TEXT;
                    }
                    else if (i==1) {
                        vertical_offset += 12;
                    }
                    else {
                        vertical_offset += 8;
                    }
                    // Line text is cut at the view's own line breaks, so wrapping follows the
                    // screen layout rather than the new size.
                    end = topText.getLayout().getLineEnd(i);
                    String line = topText.getText().subSequence(start, end).toString();
                    Rect bounds = new Rect();
                    paint.getTextBounds(line, 0, line.length(), bounds);

                    Rect clipBounds = new Rect();
                    paint.getTextBounds(line, 0, line.length(), clipBounds);
                    paint.setTextAlign(Paint.Align.LEFT);
                    mCanvas.drawText(line, horizontal_offset, vertical_offset + size, paint);
                    start = end;
                }
            }
        }
    }

    /**
     * Same line-by-line redraw as drawTopText but without per-line gaps, starting at
     * mLeftAlignmentOffset, so drawTopText must have run first.
     */
    private void drawGolfCourseName() {
        if (mGolfCourseName != null) {
            int cnt = mGolfCourseName.getLineCount();
            Paint paint = new Paint(mGolfCourseName.getPaint());
            int start = 0;
            int end;
            float vertical_offset = 0;
            float horizontal_offset = mLeftAlignmentOffset;
            float size = paint.getTextSize()*mImageScale - 1;
            paint.setTextSize(size);
            for (int i=0; i<cnt; i++) {
                vertical_offset = getTop(mGolfCourseName, i);

                if (vertical_offset != -1) {
                    vertical_offset *= mImageScale;

                    end = mGolfCourseName.getLayout().getLineEnd(i);
                    String line = mGolfCourseName.getText().subSequence(start, end).toString();
                    Rect bounds = new Rect();
                    paint.getTextBounds(line, 0, line.length(), bounds);

                    Rect clipBounds = new Rect();
                    paint.getTextBounds(line, 0, line.length(), clipBounds);
                    paint.setTextAlign(Paint.Align.LEFT);
                    mCanvas.drawText(line, horizontal_offset, vertical_offset + size, paint);
                    start = end;
                }
            }
        }
    }

    /**
     * Scales the view's bitmap into bounds; the drawable must be a BitmapDrawable or the cast
     * throws, and every call in doOverlay passes false, so bounds is used as given.
     */
    private void drawImage(ImageView imageView, Rect bounds, boolean considerCanvasCenter) {
        if (imageView != null) {
            Bitmap bmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            if (considerCanvasCenter) {
                int mid = mCanvas.getWidth() / 2;
                int offset = mid - bounds.width() / 2;
                bounds.left = offset;
                bounds.right = offset + bounds.width();
            }

            mCanvas.drawBitmap(bmap, null, bounds, null);
        }
    }

    /**
     * Gets bottom alignment offset for later metrics drawing.
     * @param metricsViewContainer is a view that represents metric.
     * @param logoBounds is a rect of drawn Tt logo.
     * @return offset for later bottom alignment of the metrics.
     */
    private float getBottomAlignmentOffset(View metricsViewContainer, Rect logoBounds) {
        // The container's bottom relative to the parent, scaled; a bottom of 900 px at scale 0.5
        // gives 450, and with the logo bottom at 486 the result is -36, shifting metric baselines
        // down 36 px.
        float viewContainerBottom = getTop(metricsViewContainer, 0) + metricsViewContainer.getHeight();
        viewContainerBottom *= mImageScale;

        return viewContainerBottom - logoBounds.bottom;
    }

    /**
     * The value is drawn first because it records the right edge and bottom that its unit is
     * placed against.
     */
    private void drawMetrics(TTWorkoutMetric metric) {
        if (metric != null) {
            drawMetricsText(metric.getMetric(), true, false);
            drawMetricsText(metric.getUnit(), false, metric.isUnitMarginRemoved());
        }
    }

    /**
     * A value whose unscaled top differs from the previous value's starts a row at the left
     * margin; a matching top places it as a second column to the right. Units toggle the same way
     * using their own previous top.
     */
    private void drawMetricsText(TextView metricsTextView, boolean isMetric, boolean isUnitMarginRemoved) {
        if (metricsTextView != null) {
            String textToDraw = metricsTextView.getText().toString();
            Paint paint = new Paint(metricsTextView.getPaint());

            float size = paint.getTextSize()*mImageScale;
            paint.setTextSize(size);

            // top stays unscaled because it is only compared; bottom is scaled and later shifted
            // by mBottomAlignmentOffset.
            int top = getTop(metricsTextView, 0);
            int bottom = top + metricsTextView.getHeight();
            int left = (int) mLeftAlignmentOffset;
            int right = left + metricsTextView.getWidth();

            bottom *= mImageScale;

            if (isMetric) {
                if (mPreviousTopMetric != top) {
                    mCanvas.drawText(textToDraw, left, bottom - mBottomAlignmentOffset, paint);

                    mPreviousBottom = bottom;
                    mPreviousRight = (int) (left + metricsTextView.getWidth()*mImageScale);
                    mPreviousTopMetric = top;
                } else {
                    // mPreviousRight already includes left, so with left 34, previous right 150
                    // and size 20, x = 34 + 150 + 26 = 210.
                    mColumnOffset = (int)paint.getTextSize();

                    mCanvas.drawText(textToDraw,
                            left + mPreviousRight + COLUMN_OFFSET_MULTIPLIER*mColumnOffset,
                            bottom - mBottomAlignmentOffset,
                            paint);

                    mPreviousBottom = bottom;
                    mPreviousRight = (int) (left + metricsTextView.getWidth()*mImageScale);
                    // Resetting to 0 makes a third value with the same top start a new row instead
                    // of a third column.
                    mPreviousTopMetric = 0;
                }

            } else {
                if (mPreviousTopUnit != top) {
                    if (isUnitMarginRemoved) {
                        // With the margin removed the unit touches the value's right edge;
                        // otherwise mUnitsOffsetDpi pixels separate them.
                        mCanvas.drawText(textToDraw, mPreviousRight, mPreviousBottom - mBottomAlignmentOffset, paint);
                    } else {
                        mCanvas.drawText(textToDraw, mPreviousRight + mUnitsOffsetDpi, mPreviousBottom - mBottomAlignmentOffset, paint);
                    }

                    mPreviousTopUnit = top;
                } else {
                    // Second-column unit: with right 210, gap 10 and offset 20, x = 420 + 10 + 26
                    // = 456.
                    mCanvas.drawText(textToDraw, mPreviousRight*2 + mUnitsOffsetDpi + COLUMN_OFFSET_MULTIPLIER*mColumnOffset, mPreviousBottom - mBottomAlignmentOffset, paint);
                    mPreviousTopUnit = 0;
                }
            }
        }
    }

    /**
     * Sums the tops of v's ancestors up to mParentView. For a TextView the Layout line top
     * replaces the view's own top, and only non-text results are multiplied by mScalingFactor.
     * Returns 0 with no parent view, and -1 for a null view or a TextView without layout.
     */
    private int getTop(View v, int lineNo)
    {
        int ret;
        if (mParentView == null) {
            ret = 0;
        }
        else if (v == null ) {
            ret = -1;
        }
        else {
            ret = v.getTop();
            View parent = (View)v.getParent();
            if (v instanceof TextView) {
                Layout l = ((TextView) v).getLayout();
                if (l == null) {
                    return -1;
                }
                ret = l.getLineTop(lineNo);
            }

            while (parent != null && parent != mParentView) {
               ret += parent.getTop();
               parent = (View)parent.getParent();
            }

            if (v instanceof TextView == false) { // scale if not text view
                ret *= mScalingFactor;
            }
        }
        return ret;
    }

    /**
     * Horizontal counterpart of getTop with the same ancestor walk, -1 for a TextView without
     * layout, and scaling of non-text results only.
     */
    private int getLeft(View v, int lineNo) {
        int ret;
        if (mParentView == null) {
            ret = 0;
        }
        else {
            ret = v.getLeft();
            if (v instanceof TextView) {
                Layout l = ((TextView) v).getLayout();
                if (l == null) {
                    return -1;
                }
                ret = (int) (((TextView) v).getLayout().getPrimaryHorizontal(lineNo));
            }
            View parent = (View) v.getParent();
            while (parent != null && parent != mParentView) {
                ret += parent.getLeft();
                parent = (View) parent.getParent();
            }

            if (v instanceof TextView == false) { // scale only if not text view
                ret *= mScalingFactor;
            }
        }
        return ret;
    }

    /**
     * Only without a photo: stretches the parent's background bitmap over the whole canvas; that
     * background must be a BitmapDrawable or the cast throws.
     */
    private void fillBitmapWithBackgroundImage() {

        if (mImageProvided == false) {
            Bitmap bgBitmap = ((BitmapDrawable)mParentView.getBackground()).getBitmap();
            Rect dst = new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
            Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            mCanvas.drawBitmap(bgBitmap, src, dst, new Paint());
        }
    }


}// SharingUtil
