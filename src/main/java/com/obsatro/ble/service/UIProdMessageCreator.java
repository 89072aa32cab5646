package com.obsatro.ble.service;

import com.obsatro.ble.service.model.UIProdMessage;

import java.util.Random;

/**
 * Class to create UI Production messages to be sent to a watch
 */
public class UIProdMessageCreator {

    /**
     * Holds only the id from the most recent create call; each call overwrites it.
     */
    private short mSourceSequenceId;
    private short mDeviceSequenceId;

    // Not used
    private short mPrevRefResponseSourceSequenceId;
    private short mPrevRefResponseDeviceSequenceId;


    public UIProdMessageCreator() {
    }

    /**
     * Sets the processing type, state and cache fields explicitly to UNKNOWN. The REST request
     * leaves them as UIProdMessage sets them by default.
     */
    public UIProdMessage createRequestToShowNotification(short fileNumber, short fileType) {
        UIProdMessage messageToSent = new UIProdMessage();
        messageToSent.setCommandId(UIProdMessage.UIProdCommand.UIPROD_COMMAND_PHONE_NOTIFICATIONS);
        messageToSent.setProcessType(UIProdMessage.UIProdProcessType.UIPROD_COMMAND_PROCESSING_TYPE_UNKNOWN);
        messageToSent.setProcessState(UIProdMessage.UIProdProcessState.UIPROD_COMMAND_PROCESSING_STATE_UNKNOWN);
        messageToSent.setCreateCacheFiles(UIProdMessage.UIProdCache.UIPROD_COMMAND_PROCESSING_CREATE_EXPORT_FILES_UNKNOWN);
        messageToSent.setFileNumber(fileNumber);
        messageToSent.setFileType(fileType);

        // Create a random sequence number and set it.
        mSourceSequenceId = getRandomSequenceNumber();
        messageToSent.setSourceSequenceId(mSourceSequenceId);

        return messageToSent;
    }

    /**
     * The processing type, state and cache fields are not set here.
     */
    public UIProdMessage createProcessRestRequest(short fileNumber, short fileType) {
        UIProdMessage messageToSent = new UIProdMessage();
        messageToSent.setCommandId(UIProdMessage.UIProdCommand.UIPROD_COMMAND_REST_API);
        messageToSent.setFileNumber(fileNumber);
        messageToSent.setFileType(fileType);

        // Create a random sequence number and set it.
        mSourceSequenceId = getRandomSequenceNumber();
        messageToSent.setSourceSequenceId(mSourceSequenceId);

        return messageToSent;
    }

    public short getRandomSequenceNumber() {
        // A fresh Random per call gives no guarantee that consecutive ids differ.
        Random rand = new Random();

        // Obtain the next pseudo random number using standard method.
        int nextValue = rand.nextInt(32768);
        // nextInt(32768) yields 0 to 32767, which is Short.MAX_VALUE at most, so the cast never
        // wraps and the id is never negative.
        return (short) nextValue;
    }


}
