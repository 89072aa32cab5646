package com.obsatro.mysports.util;

import android.content.Context;

import com.obsatro.mysports.R;
import com.obsatro.mysports.web.mysports.MySportsWeb;

/**
 * Shot names, icons and distances keyed by numeric shot type; units follow the MySportsWeb metric
 * setting.
 */
public class ShotUtil {
    public static final double YARDS_IN_METER = 1.0936;

    /**
     * Get default name of the provided shot type. A first shot of type 1 is named as the tee shot,
     * types 2, 5 and 9 get their own names, any other shot gets a name with its sequence number,
     * e.g. "Shot 2".
     */
    public static String getName(int shotType, int shotNumber, Context context) {
    	// The fallback name has the shot number appended directly to the string resource.
    	String name = context.getResources().getString(R.string.shot_unknown_name) + shotNumber;
    	switch (shotType) {
		case 1:
			// Type 1 counts as the tee shot only when it is shot 1; later type-1 shots keep the
			// numbered name.
			if (shotNumber == 1) {
				name = context.getResources().getString(R.string.shot_tee_name);
			}
			break;
		case 2:
			name = context.getResources().getString(R.string.shot_fairway_name);
			break;
		case 5:
			name = context.getResources().getString(R.string.shot_chip_name);
			break;
		case 9:
			name = context.getResources().getString(R.string.shot_putt_name);
			break;
		default:
			break;
		}
        return name;
    }

    /**
     * Get the right icon for shot for list cell
     * @return drawable id
     */
    public static int getListIcon(int shotType, int shotNumber, Context context) {
    	int resource = R.drawable.shot;
    	switch (shotType) {
		case 1:
			if (shotNumber == 1) {
				resource = R.drawable.shot_tee;
			}
			break;
		case 9:
			resource = R.drawable.shot_putt;
			break;
		default:
			break;
		}
        return resource;
    }

    /**
     * Get the icon background for the shot at the given position in the list
     * @return drawable id
     */
    public static int getListIconBackground(int shotNumber, Context context, boolean isLastInTheModel) {
    	int resource = R.drawable.shot_middle;

        // Shot 1 always gets the top background, even when it is also the last shot.
        if (shotNumber == 1) {
            resource = R.drawable.shot_top;
        } else {
        	if (isLastInTheModel)
        		resource = R.drawable.shot_bottom;
        }
        
        return resource;
    }

    public static int getMapIconResource(int shotType, int shotNumber) {
        int resource = R.drawable.ic_shot_small;
        switch (shotType) {
            case 1:
                if (shotNumber == 1) {
                    resource = R.drawable.ic_tee_small;
                }
                break;
            case 9:
                resource = R.drawable.ic_oneputt_small;
                break;
            default:
                break;
        }
        
        return resource;
    }
    
    public static String getDistanceFormatted(double distanceInMeters, Context context) {
        String distance;

        if (MySportsWeb.getInstance().isMetric()) {

            // Rounds half up to whole meters, so 12.5 m gives 13.
            distance = "" + Math.round(distanceInMeters) + " " + context.getResources().getString(R.string.round_tab_shots_meter);
        } else {

            // 150 m gives 150 × 1.0936 = 164.04, shown as 164 yards.
            double distanceYards = distanceInMeters * ShotUtil.YARDS_IN_METER;
            distance = "" + Math.round(distanceYards) + " " + context.getResources().getString(R.string.round_tab_shots_yards);
        }
        
        return distance;
    }

    /**
     * Unlike getDistanceFormatted, this result is not rounded.
     */
    public static double getDistanceByPreferredMeasurementSystem(float distanceInMeters) {
        double result = distanceInMeters;

        if (!MySportsWeb.getInstance().isMetric()) {
            result = distanceInMeters * ShotUtil.YARDS_IN_METER;
        }

        return result;
    }

    /**
     * Is it editable shot type? Shot types 1 and 2 are not editable
     * @return true if editable shot type
     */
    public static boolean isEditableType(int type) {
        return type != 1 && type != 2;
    }

    /**
     * Return measuring factor for the distance in meters to convert the value based
     * on current unit selection.
     * Meters -> Yards
     *
     * If measuring system metric is selected, then the factor is 1, i.e. distance values
     * can take place unchanged (1 meter to 1 meter).
     *
     * @return factor to multiply distances in meters with
     */
    public static double getMeasurementFactorForMeters() {
        double factor = 1;

        if (!MySportsWeb.getInstance().isMetric()) {
            factor = ShotUtil.YARDS_IN_METER;
        }

        return factor;
    }
}
