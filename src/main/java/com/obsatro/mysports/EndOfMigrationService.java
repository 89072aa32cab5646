/*
 * Handles an end-of-migration request on a worker thread and broadcasts the outcome as
 * `ACTION_END_OF_MIGRATION` with a success flag. For devices that are not golf watches, it first
 * posts `ClearServiceDuringMigrationEvent` if anything subscribes to it. It then polls the sticky
 * BLE connection state until the link is disconnected or disconnecting, or the retries run out. If
 * the retries run out, it broadcasts failure and records the error flag. Otherwise it records
 * success, clears the migration-started flag and migration file, unpairs and clears web state for
 * those devices, marks migration finished, and broadcasts success.
 */
package com.obsatro.mysports;

import android.app.IntentService;
import android.content.Intent;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.util.ClearServiceDuringMigrationEvent;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;
import com.obsatro.ws.MySportsWebService;

import de.greenrobot.event.EventBus;

import java.io.File;

public class EndOfMigrationService extends IntentService {

    public static final String TAG = "EndOfMigrationService";

    /**
     * Passed to the failure reporter when polling ends without seeing a disconnection.
     */
    public static final int MAX_RETRIES_ERROR_FLAG = 101; // Flag for tracking error due to max retries to communicate with the sports application

    private static final String ACTION_END_OF_MIGRATION = "com.obsatro.mysports.ACTION_END_OF_MIGRATION";

    private static final String KEY_IS_MIGRATION_SUCCESSFUL = "isMigrationSuccessful";

    /**
     * With the 100 ms sleep, a device that never disconnects gets 10 checks and 10 sleeps, about
     * one second, before the service gives up.
     */
    private static final int MAX_RETRIES = 10;

    private static final int SLEEP_IN_MILLIS = 100;

    /**
     * Created anew for each accepted intent. It starts with success false and is set to true only
     * in `cleanLundy`.
     */
    private Intent mResultIntent;

    private int mNumberOfRetries;

    public EndOfMigrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info(TAG, "EndOfMigrationService started" + MySportsSharedPreferences.isMigrationStarted());

        // Intents whose explicit package is not this app's, including those with no package set,
        // are ignored and get no broadcast.
        if (getPackageName().equals(intent.getPackage())) {
            mResultIntent = new Intent(ACTION_END_OF_MIGRATION);
            mResultIntent.putExtra(KEY_IS_MIGRATION_SUCCESSFUL, false);

            // A device counts as non-golf when no device information is stored, too.
            boolean isNonGolfDevice = checkIsNonGolfDevice();
            if (isNonGolfDevice) {
                // With no subscriber there is nothing to wait for, so cleanup runs at once.
                if (EventBus.getDefault().hasSubscriberForEvent(ClearServiceDuringMigrationEvent.class)) {
                    // ask service to disconnect and wait for service disconnection. Even if the device was disconnected before, ask the watch for disconnection
                    EventBus.getDefault().post(new ClearServiceDuringMigrationEvent());
                    mNumberOfRetries = 0;
                    boolean endWaitingLoop;
                    do {
                        // The state is checked before any sleep, so an already-disconnected device
                        // ends the loop on the first pass with the counter at 0.
                        endWaitingLoop = checkIfDeviceDisconnected();
                        if (!endWaitingLoop) {
                            try {
                                Thread.sleep(SLEEP_IN_MILLIS);
                            } catch (InterruptedException e) {
                                // An interrupted sleep is only logged; the pass still counts as
                                // one retry.
                                Logger.exception(e);
                            }
                            // Pre-increment: the 10th failed check brings the counter to 10 and
                            // ends the loop. A success on the 10th check leaves it at 9.
                            endWaitingLoop = ++mNumberOfRetries == MAX_RETRIES;
                        }
                    } while (!endWaitingLoop);

                    // The counter reaches 10 only when every check failed, so a late disconnection
                    // still goes on to cleanup.
                    if (mNumberOfRetries == MAX_RETRIES) { // send intent and return
                        sendBroadcast(mResultIntent);
                        FastnetMigrationUtil.fabricFnMigrationFail(MAX_RETRIES_ERROR_FLAG);
                        return;
                    }
                } else {
                    Logger.info(TAG, "SportsWatchService not alive, so no need to kill it");
                }
            }

            cleanLundy(isNonGolfDevice);
            sendBroadcast(mResultIntent);
        }
    }

    /**
     * If there was Lundy user, clean gathered sport (services and data)
     * @param wasLundyUser whether the current device is a non golf device
     */
    private void cleanLundy(boolean wasLundyUser) {
        // Success is recorded at this step, before the flags and files are cleared.
        FastnetMigrationUtil.fabricFnMigrationSuccess();
        // The migration file is deleted only while the started flag is set, and that flag is
        // cleared first.
        if (MySportsSharedPreferences.isMigrationStarted()) {
            MySportsSharedPreferences.setMigrationStarted(false);
            // Delete migration file
            deleteMigrationFile();
        }
        if (wasLundyUser) {
            //unpair non golf device
            MySportsWebService.getInstance().initUrlProvider(null);
            MySportsWeb.getInstance().clear();

            BleSharedPreferences.unpairCurrentWatch();
        }
        // Set for golf and non-golf devices alike, just before the broadcast is marked successful.
        MySportsSharedPreferences.setMigrationFinished(true);
        mResultIntent.putExtra(KEY_IS_MIGRATION_SUCCESSFUL, true);
    }

    /**
     * With no sticky connection event, the state is treated as disconnected. A disconnecting state
     * also counts as done.
     */
    private boolean checkIfDeviceDisconnected() {
        BleDevice.BleDeviceConnectionStateChanged eventState = EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        BleDevice.BleDeviceConnectionState currentState = eventState != null ? eventState.newState : BleDevice.BleDeviceConnectionState.DISCONNECTED;
        Logger.info(TAG, "checkIfDeviceDisconnected : currentState = " + currentState);
        return currentState == BleDevice.BleDeviceConnectionState.DISCONNECTED ||
                currentState == BleDevice.BleDeviceConnectionState.DISCONNECTING;
    }

    /**
     * Returns false only for the three golf watch types. A null device information or any other
     * type returns true.
     */
    private boolean checkIsNonGolfDevice() {
        DeviceInformationObject devInfo = BleSharedPreferences.getCurrentWatchDeviceInformation();
        boolean ret = true;
        if (devInfo != null) {
            WatchDevice.WatchDeviceType type = devInfo.getWatchDeviceType();
            if (type == WatchDevice.WatchDeviceType.GOLF_WATCH
                    || type == WatchDevice.WatchDeviceType.GOLF_WATCH_2
                    || type == WatchDevice.WatchDeviceType.GOLF_WATCH_3) {
                ret = false;
            }
        }
        return ret;
    }

    private void deleteMigrationFile() {
        // The migration directory lives under the app's private files directory.
        File migrationDir = new File(getFilesDir(), "migration");
        if (migrationDir.isDirectory()) {
            File file = new File(migrationDir, "fastnet.txt");
            file.delete();
            // File deletion is done first because `File.delete` on a directory fails while it
            // still holds entries. Any other file left there makes this return false, and that
            // result is only logged.
            boolean deleted = migrationDir.delete();
            Logger.info(TAG, "migration directory deleted " + deleted);
        }
    }

}
