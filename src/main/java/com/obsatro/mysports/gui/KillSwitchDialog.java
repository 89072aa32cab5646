package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.util.Logger;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.mysports.KillSwitch;

/**
 * Shows the kill switch of the config (info:*_upgrade) for the current watch as a plain dialog
 * whose button opens the upgrade URL. UPDATE_NOW can't be dismissed: its button also closes the
 * screen, so the dialog comes back at the next start.
 */
final class KillSwitchDialog {

    private static final String TAG = "KillSwitchDialog";

    private KillSwitchDialog() {
    }

    static void showIfRequired(final Activity activity) {
        final String watchAddress = BleSharedPreferences.getCurrentWatchAddress();
        // The retry state is kept per watch; without a watch it is kept under an empty address.
        final KillSwitch killSwitch = MySportsWebService.getInstance().getKillSwitch(watchAddress != null ? watchAddress : "");
        if (killSwitch == null) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.kill_switch_title)
                .setMessage(R.string.kill_switch_message)
                .create();
        killSwitch.triggerIfRequired(dialog, new KillSwitch.TriggerCallback() {
            @Override
            public void openKillView(final KillSwitch shown) {
                Logger.info(TAG, "Upgrade required, cancelable: " + shown.isCancelable());
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.kill_switch_update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shown.getUpgradeURL())));
                                if (!shown.isCancelable()) {
                                    activity.finish();
                                }
                            }
                        });
                if (shown.isCancelable()) {
                    // Cancelling stores when the switch was shown, for the retry schedule.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.kill_switch_later),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int which) {
                                    dialog.cancel();
                                }
                            });
                }
                dialog.show();
            }
        });
    }
}
