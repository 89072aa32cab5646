package com.obsatro.mysports.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.obsatro.mysports.viewkit.R;

import java.text.NumberFormat;

/**
 * A View displaying a notification for a fulfilled goal.
 * The view is drawn with the value in the bigger font on top
 * and a label text in smaller size at the bottom.
 * <p></p>
 * The View can display pure number values or time values.
 */
public class HeptagonView extends BaseDoughnutView {


	public HeptagonView(Context context, AttributeSet set) {
		super(context, set, R.styleable.HeptagonView);
	}

	public HeptagonView(Context context) {
		super(context);
	}

	@Override
	public void doOnDraw(Canvas canvas, float centreX, float centreY) {
		// For time values, anything up to 3600 is read as minutes and anything above as seconds,
		// e.g. 90 gives "1:30" and 7200 gives "2:00".
		String first = formatGoalValue();
		float firstMeasure = mTextPaint[0].measureText(first, 0, first.length());
		float firstHeight = mTextPaint[0].descent();

		// Placing the baseline one descent above the centre makes the value's lowest glyph edge
		// meet the centre line, leaving the lower half for the label.
		canvas.drawText(first, centreX - (firstMeasure / 2f), centreY - (firstHeight), mTextPaint[0]);

		// The label is placed below the centre by the full line height of its font (descent - ascent).
		float secondMeasure = mTextPaint[1].measureText(mLabel, 0, mLabel.length());
		float secondHeight = mTextPaint[1].descent() - mTextPaint[1].ascent();

		canvas.drawText(mLabel, centreX - (secondMeasure / 2f), centreY + secondHeight, mTextPaint[1]);
	}

	private String formatGoalValue() {
		String firstString;
		if (mIsTimeValue) {
			long value = (long) mValue;
			if(mValue > 3600) {
				// The divided value is kept local, so mValue stays as set between draws.
				value = Math.round(mValue / 60);
			}
			int hours = (int) value / 60;
			int minutes = (int) value % 60;
			firstString = String.format("%d:%02d", hours, minutes);
		} else {
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(2);
			// Grouping and decimal marks follow the default locale, e.g. 1234.567 shows as
			// "1,234.57" in English.
			firstString = format.format(mValue);
		}
		return firstString;
	}
}
