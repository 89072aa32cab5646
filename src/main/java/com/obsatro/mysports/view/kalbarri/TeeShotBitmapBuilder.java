/*
 * Draws a square marker bitmap sized from a dimension resource: a full-size white disc, then a
 * smaller dark grey disc that leaves a white ring, then the hole number in white bold monospaced
 * text. setHoleNumberText returns the builder so calls can chain before create. Each create call
 * draws and returns a new bitmap.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * Map marker for a hole's tee: a dark disc with a white ring and the hole number in the middle.
 * Caller is responsible for recycling the bitmap.
 */
public class TeeShotBitmapBuilder {

    private final Context mContext;
    /**
     * Empty by default and set to empty on null, so create always has a string to measure and
     * draw.
     */
    private String mHoleNumberText = "";

    public TeeShotBitmapBuilder(Context context) {
        mContext = context;
    }

    public TeeShotBitmapBuilder setHoleNumberText(String holeNumberText) {
        mHoleNumberText = holeNumberText != null ? holeNumberText : "";
        return this;
    }

    public Bitmap create() {
        // The dimension is truncated to whole pixels, so 36.6px gives a 36px square.
        int size = (int) mContext.getResources().getDimension(R.dimen.shot_marker_bubble_height);
        float ring = mContext.getResources().getDimension(R.dimen.shot_distribution_line_width);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float centre = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Radius equals the centre offset, so the white disc touches all four edges.
        canvas.drawCircle(centre, centre, centre, paint);
        paint.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
        // The inner radius is centre minus the ring width; with size 40 and ring 3 the outer
        // radius is 20 and the inner 17, leaving a 3px white ring.
        canvas.drawCircle(centre, centre, centre - ring, paint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(mContext.getResources().getDimension(R.dimen.text_small));
        textPaint.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_BOLD_MONO));
        Rect bounds = new Rect();
        // Bounds are measured from the drawing origin on the baseline; for left 1, right 13, top
        // -10 and bottom 0 the box centre is (7, -5), so with centre 20 the text is drawn at (13,
        // 25).
        textPaint.getTextBounds(mHoleNumberText, 0, mHoleNumberText.length(), bounds);
        // Centres the text's bounding box, not its baseline, on the disc.
        canvas.drawText(mHoleNumberText, centre - bounds.exactCenterX(), centre - bounds.exactCenterY(), textPaint);
        return bitmap;
    }
}
