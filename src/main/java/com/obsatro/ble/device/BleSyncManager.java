/*
 * Receives raw sync-channel bytes from the watch, parses them into a UIResponseMessage and routes
 * it one of two ways. REST API replies go to a one-shot listener, which is dropped once a reply
 * reports completed or failed. Any other UIProd command updates the watch-side sync state, but
 * only after connectionEstablished has unblocked the phone side; a device-state-change
 * notification then triggers onBleNeedsSync. Messages whose code is not for UIProd are ignored.
 */
package com.obsatro.ble.device;

import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.UIProdMessageCreator;
import com.obsatro.ble.service.model.UIProdMessage;
import com.obsatro.ble.service.model.UIResponseMessage;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

public class BleSyncManager implements WatchDevice.OnCharacteristicChangedListener,
        AbstractFileTransferGattService.OnCommandFinishedListener {
    private static final String TAG = "BleSyncManager";

    /**
     * Receives every REST API response for the current request, including intermediate states,
     * until a completed or failed one arrives.
     */
    public interface OnRestApiResponseReceivedListener {
        void onRestApiResponseReceived(UIResponseMessage response);
    }

    /**
     * Called each time a device-state-change notification arrives while the phone side is
     * unblocked.
     */
    public interface OnBleNotificationsListener {
        void onBleNeedsSync();
    }

    public enum BleSyncState {
        BLE_DEVICE_NEEDS_SYNC, IDLE, UNKNOWN;

        /**
         * The result depends only on the response, not on the current constant: null or any
         * command other than the device-state-change notification gives UNKNOWN, so a later
         * unrelated command replaces BLE_DEVICE_NEEDS_SYNC.
         */
        public BleSyncState changeState(UIResponseMessage response) {
            BleSyncState state;

            if (response == null) {
                state = UNKNOWN;
            } else {
                switch (response.getCommandId()) {
                case UIPROD_COMMAND_DEVICE_STATE_CHANGE_NOTIFICATION:
                    state = BLE_DEVICE_NEEDS_SYNC;
                    break;

                default:
                    state = UNKNOWN;
                    break;
                }
            }

            return state;
        }
    }

    /**
     * Every constant's execute body is empty, so calling execute has no effect in any state;
     * within this class only the constant itself matters, for the BLOCKED check in
     * onSyncResponseReceived.
     */
    public enum PhoneSyncState {
        BLOCKED {
            @Override
            public void execute(AbstractFileTransferGattService fileTransferService,
                                UIProdMessageCreator uiprodMessageCreator,
                                AbstractFileTransferGattService.OnCommandFinishedListener cmdFinishedListener) {
            }
        }, IDLE {
            @Override
            public void execute(AbstractFileTransferGattService fileTransferService,
                                UIProdMessageCreator uiprodMessageCreator,
                                AbstractFileTransferGattService.OnCommandFinishedListener cmdFinishedListener) {
            }
        }, UNKNOWN {
            @Override
            public void execute(AbstractFileTransferGattService fileTransferService,
                                UIProdMessageCreator uiprodMessageCreator,
                                AbstractFileTransferGattService.OnCommandFinishedListener cmdFinishedListener) {
            }
        };

        public abstract void execute(AbstractFileTransferGattService fileTransferService,
                                     UIProdMessageCreator uiprodMessageCreator,
                                     AbstractFileTransferGattService.OnCommandFinishedListener cmdFinishedListener);
    }

    private BleSyncState mBleSyncState;
    private PhoneSyncState mPhoneSyncState;

    private OnRestApiResponseReceivedListener mRestApiResponseReceivedListener;
    private OnBleNotificationsListener mOnBleNotificationsListener;

    /**
     * Starts BLOCKED, so state-change notifications are ignored until connectionEstablished is
     * called.
     */
    public BleSyncManager() {
        mBleSyncState = BleSyncState.IDLE;
        mPhoneSyncState = PhoneSyncState.BLOCKED;
    }

    @Override
    public void onCommandSucceeded() {
    }

    @Override
    public void onCommandFailed() {
    }

    public void setOnRestApiResponseReceivedListener(OnRestApiResponseReceivedListener onRestApiResponseReceivedListener) {
        this.mRestApiResponseReceivedListener = onRestApiResponseReceivedListener;
    }

    @Override
    public void onSyncResponseReceived(byte[] bytes) {
        UIResponseMessage uiResponseMessage = new UIResponseMessage();
        uiResponseMessage.parse(bytes);
        Logger.debug(TAG, StringHelper.join("RestApi: command = ", uiResponseMessage.getCommandId().name(), ", state = ", uiResponseMessage.getState().name(), ", isUiProd = ", Boolean.toString(uiResponseMessage.isCodeForUIProd())));

        if (uiResponseMessage.isCodeForUIProd()) {
            if (uiResponseMessage.getCommandId().equals(UIProdMessage.UIProdCommand.UIPROD_COMMAND_REST_API)) {
                notifyResponse(uiResponseMessage);
            } else if (mPhoneSyncState != PhoneSyncState.BLOCKED) {
                Logger.debug(TAG, "current ble sync state is " + mBleSyncState);
                mBleSyncState = mBleSyncState.changeState(uiResponseMessage);

                // Fires on every notification that yields BLE_DEVICE_NEEDS_SYNC, so repeated
                // notifications call the listener repeatedly.
                if (mBleSyncState == BleSyncState.BLE_DEVICE_NEEDS_SYNC && mOnBleNotificationsListener != null) {
                    mOnBleNotificationsListener.onBleNeedsSync();
                }
            }
        }
    }

    private void notifyResponse(UIResponseMessage uiResponseMessage) {
        if (mRestApiResponseReceivedListener != null) {
            mRestApiResponseReceivedListener.onRestApiResponseReceived(uiResponseMessage);
            if (uiResponseMessage.getState().equals(UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_COMPLETED)
                    || uiResponseMessage.getState().equals(UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_FAILED)
                    ) {
                // Clearing here means a caller must register a listener again before each new
                // request; responses arriving with no listener are discarded.
                mRestApiResponseReceivedListener = null;
            }
        }
    }

    public void connectionEstablished() {
        // Only moves BLOCKED to IDLE; repeat calls do nothing, and nothing in this class sets
        // BLOCKED again.
        if (mPhoneSyncState == PhoneSyncState.BLOCKED) {
            mPhoneSyncState = PhoneSyncState.IDLE;
        }
    }

    public void setOnBleNotificationsListener(OnBleNotificationsListener onBleNotificationsListener) {
        this.mOnBleNotificationsListener = onBleNotificationsListener;
    }

}
