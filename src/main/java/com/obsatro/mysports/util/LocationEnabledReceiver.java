/*
 * Listens for location provider changes and, when GPS is on, posts a sticky LocationEnabledEvent
 * on the default EventBus.
 */
package com.obsatro.mysports.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import de.greenrobot.event.EventBus;

public class LocationEnabledReceiver extends BroadcastReceiver {

	private static final String LOCATION_PERMISSIONS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// matches treats the constant as a regular expression; the sticky post keeps the event for
		// subscribers that register later.
		if (intent.getAction().matches(LOCATION_PERMISSIONS_CHANGED_ACTION) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			EventBus.getDefault().postSticky(new LocationEnabledEvent());
		}
	}

}
