package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * {@link Bitmap} that has a square bubble view with integrated label text and a small triangle to point to the value.
 */
public class SquareBubbleBitmapBuilder {
    /**
     * Values for setTrianglePosition. Any other value sets both flags to 0: the rectangle fills
     * the bitmap and the triangle is drawn inside it at the top.
     */
    public static int TRIANGLE_TOP = 1;
    public static int TRIANGLE_BOTTOM = -1;

    /**
     * Static, so it is shared by all builders. create() sets it before drawText reads it.
     */
    private static int mTextSize;

    private Context mContext;
    private int mTextColor;

    /**
     * Both flags start at 1. Without setTrianglePosition, the rectangle is inset at top and
     * bottom, the triangle points down, and the text is shifted down as if the triangle were on
     * top.
     */
    private int mTriangleTop = 1;
    private int mTriangleBottom = 1;

    private String mText;

    public SquareBubbleBitmapBuilder(Context context) {
        mContext = context;
        mText = "";
        mTextColor = Color.BLACK;
    }

    /**
     * Set text to be written on the bubble
     *
     * @param text text shown inside the bubble
     * @return this {@link SquareBubbleBitmapBuilder} used for pattern building
     */
    public SquareBubbleBitmapBuilder setText(String text) {
        mText = text;
        return this;
    }

    /**
     * Position of the triangle. Triangle can be located on top or bottom of the bubble.
     * Possible values are {@link SquareBubbleBitmapBuilder#TRIANGLE_BOTTOM} and {@link SquareBubbleBitmapBuilder#TRIANGLE_TOP}
     *
     * @param position required position of the triangle
     * @return this {@link SquareBubbleBitmapBuilder} used for pattern building
     */
    public SquareBubbleBitmapBuilder setTrianglePosition(int position) {
        // The flags are 0 or 1 because they are used as multipliers in the geometry.
        mTriangleTop = position == TRIANGLE_TOP ? 1 : 0;
        mTriangleBottom = position == TRIANGLE_BOTTOM ? 1 : 0;
        return this;
    }

    /**
     * Creates and returns bitmap of square bubble with integrated text, optional top or bottom small triangle (always set).
     * Caller is responsible for recycling bitmap.
     *
     * @return the newly created bitmap.
     */
    public Bitmap create() {
        mTextSize = (int) (mContext.getResources().getDimension(R.dimen.text_small));
        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setTextSize(mTextSize);
        txtPaint.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_BOLD_MONO));
        Rect bounds = new Rect();
        String measuredText = mText != null ? mText : "";
		txtPaint.getTextBounds(measuredText, 0, measuredText.length(), bounds);

		// For example, text 40 px wide with a tiny margin of 4 px gives a bitmap 48 px wide. Null
		// text gives margins only.
		int width = (int) (bounds.width() + mContext.getResources().getDimension(R.dimen.margin_tiny) * 2);
        int height = (int) mContext.getResources().getDimension(R.dimen.shot_marker_bubble_height);
        // The triangle is a fifth of the bubble height and about √2 times as wide; a height of 50
        // gives 10 tall and 14 wide after truncation.
        int triangle_height = height / 5;
        int triangle_width = (int) (triangle_height * 1.41);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(paint);

        paint.setColor(mContext.getResources().getColor(R.color.dark_gray_2));
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);

        drawRect(width, height, triangle_height, canvas, paint);

		drawSmallTriangle(width, height, triangle_height, triangle_width, canvas, paint);

		if (mText != null) {
			drawText(bitmap, canvas, height, triangle_height);
		}
        return bitmap;
    }

    //text is an offset of the triangle and rectangle centered together. That is why we have to add triangle height to get correct position of text.
    private void drawText(Bitmap bitmap, Canvas canvas, int height, int triangle_height) {
        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.WHITE);
        txtPaint.setTextSize(mTextSize);
        txtPaint.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_BOLD_MONO));

		Rect bounds = new Rect();
		txtPaint.getTextBounds(mText, 0, mText.length(), bounds);
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = mTriangleTop * triangle_height + height / 2;
		canvas.drawText(mText, x, y, txtPaint);
	}

    private void drawSmallTriangle(int width, int height, int triangle_height, int triangle_width, Canvas canvas, Paint paint) {
        int y;
        // The triangle's base meets the rectangle's inset edge, and its tip reaches the bitmap
        // edge (y = height at the bottom, y = 0 at the top).
        if (mTriangleBottom == 1) {
            y = height - triangle_height;
        } else {
            y = triangle_height;
        }

        Point a = new Point(width / 2 - triangle_width / 2, y);
        Point b = new Point(width / 2, mTriangleBottom * height);
        Point c = new Point(width / 2 + triangle_width / 2, y);

        Path path = new Path();
        paint.setStyle(Style.FILL_AND_STROKE);
        path.moveTo(b.x, b.y);
        path.lineTo(a.x, a.y);
        path.lineTo(c.x, c.y);
        path.close();
        canvas.drawPath(path, paint);

    }

    private void drawRect(int width, int height, int triangle_height, Canvas canvas, Paint paint) {
        paint.setStyle(Style.FILL_AND_STROKE);
        // The rectangle is shortened by the triangle height on the side whose flag is 1.
        canvas.drawRect(0, mTriangleTop * triangle_height, width, height - mTriangleBottom * triangle_height, paint);
    }

}
