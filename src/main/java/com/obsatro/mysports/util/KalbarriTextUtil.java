/*
 * Formats golf values for display and picks the meter or yard label from the user's unit setting.
 */
package com.obsatro.mysports.util;

import android.content.Context;

import com.obsatro.mysports.R;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.StringHelper;

public class KalbarriTextUtil {

	public static String getParDisplayValue(int parScore) {
		// Zero gives E, positives get a plus sign and negatives keep their minus: 0 gives E, 3
		// gives +3, -2 gives -2.
		return parScore == 0 ? "E" : parScore > 0 ? StringHelper.join("+", String.valueOf(parScore)) : String.valueOf(parScore);
	}

	public static String getTeeShotDistanceDisplayValue(double teeShotDistance) {
		// A zero or negative distance shows a dash; otherwise it is rounded, so 245.6 gives 246.
		return teeShotDistance > 0 ? String.valueOf(Math.round(teeShotDistance)) : "-";
	}

	public static String getMeasurementUnit(Context context) {
		return MySportsWeb.getInstance().isMetric() ?
			   context.getResources().getString(R.string.round_tab_shots_meter) :
			   context.getResources().getString(R.string.round_tab_shots_yards);
	}

}
