/*
 * Draws the paired-device icon directly on a canvas with a single stroke paint. setState and
 * setType store the value, refresh the spoken description and call invalidate; onDraw then picks
 * the colour from the state and the outline from the type. Both outlines are sized from the view's
 * smaller side, so the shape scales to whatever size the parent gives it.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.util.ViewUtil;

/**
 * Action bar icon for the paired device. The type gives the outline (a watch has a square face, a
 * band a narrow pill, an unknown device a circle) and the state its colour: green connected, grey
 * disconnected, blue uploading.
 */
public class WatchStatusIcon extends View {

    public enum WatchStatusIconState {
        CONNECTED, DISCONNECTED, UPLOADING
    }

    public enum WatchStatusIconType {
        WATCH, BAND, UNKNOWN
    }

    private static final int SIZE_DP = 48;
    private static final int COLOR_CONNECTED = Color.rgb(82, 178, 8);
    private static final int COLOR_DISCONNECTED = Color.rgb(158, 158, 158);
    private static final int COLOR_UPLOADING = Color.rgb(30, 136, 229);

    /**
     * Reused on every draw; only its colour changes, while its stroke style and width are set once
     * in the constructor.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private WatchStatusIconState mState = WatchStatusIconState.DISCONNECTED;
    private WatchStatusIconType mType = WatchStatusIconType.UNKNOWN;

    public WatchStatusIcon(Context context) {
        this(context, null);
    }

    public WatchStatusIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke, which is 4 px at density 2.0.
        mPaint.setStrokeWidth(ViewUtil.dpToPx(context, 2));
        // Clickable, so a click listener set by the host gets the taps.
        setClickable(true);
        updateDescription();
    }

    public void setState(WatchStatusIconState state) {
        mState = state;
        updateDescription();
        invalidate();
    }

    public void setType(WatchStatusIconType type) {
        mType = type;
        updateDescription();
        invalidate();
    }

    private void updateDescription() {
        // Gives screen readers text such as "watch connected", built from the lower-case enum
        // names.
        setContentDescription(mType.name().toLowerCase() + " " + mState.name().toLowerCase());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = ViewUtil.dpToPx(getContext(), SIZE_DP);
        // Asks for 48 dp when the size is free; resolveSize keeps an exact size from the parent
        // and clamps the request to an at-most limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (mState) {
            case CONNECTED:
                mPaint.setColor(COLOR_CONNECTED);
                break;
            case UPLOADING:
                mPaint.setColor(COLOR_UPLOADING);
                break;
            // DISCONNECTED and any other state fall through to grey.
            default:
                mPaint.setColor(COLOR_DISCONNECTED);
                break;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 96 x 96 px view: cx and cy are 48 and half is 24.
        float half = Math.min(getWidth(), getHeight()) / 4f;
        switch (mType) {
            case WATCH:
                // The face is a square 2 * half wide, 48 px in that example, with corners of half
                // / 3, which is 8 px.
                mRect.set(cx - half, cy - half, cx + half, cy + half);
                canvas.drawRoundRect(mRect, half / 3, half / 3, mPaint);
                // The straps run from the face's edges out to cy - 2 * half and cy + 2 * half; in
                // the example that is 0 and 96, the view's edges.
                canvas.drawLine(cx, cy - half, cx, cy - 2 * half, mPaint);
                canvas.drawLine(cx, cy + half, cx, cy + 2 * half, mPaint);
                break;
            case BAND:
                // A pill half wide and 4 * half tall (24 x 96 px in the example), with corner
                // radius half / 2 so its ends are fully round.
                mRect.set(cx - half / 2, cy - 2 * half, cx + half / 2, cy + 2 * half);
                canvas.drawRoundRect(mRect, half / 2, half / 2, mPaint);
                break;
            default:
                // An unknown device is a circle whose diameter is half the view's smaller side.
                canvas.drawCircle(cx, cy, half, mPaint);
                break;
        }
    }
}
