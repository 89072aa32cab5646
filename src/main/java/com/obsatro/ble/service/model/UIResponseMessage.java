/*
 * Decodes a response frame into its header fields, reading two-byte values high byte first. parse
 * fills every field from the array in one pass, and the getters return only what the last parse
 * stored. isCodeForUIProd checks the stored code against UIProdMessage.CODE, the same constant
 * that requests write at offset 0.
 */
package com.obsatro.ble.service.model;

import com.obsatro.ble.service.model.UIProdMessage.UIProdCommand;

public class UIResponseMessage {

	public static final String TAG = "UIResponseMessage";

	/** ENUM registered response state. */
	public enum UIResponseState {
		UIRESPONSE_STATUS_COMPLETED((byte) 0x4),

		UIRESPONSE_STATUS_PENDING((byte) 0x1),

		UIRESPONSE_STATUS_FAILED((byte) 0x5),

		UIRESPONSE_STATUS_STARTED((byte) 0x2),

		UIRESPONSE_STATUS_IN_PROGRESS((byte) 0x3),

		UIRESPONSE_STATUS_BUSY((byte) 0x6),

		UIRESPONSE_STATUS_UNKNOWN((byte) 0x0),

		UIRESPONSE_STATUS_NOT_HANDLED((byte) 0x7);

		private byte mValue;

		private UIResponseState(byte value) {
			mValue = value;
		}

		public byte getValue() {
			return mValue;
		}

		/**
		 * Unlike UIProdCommand.getByValue, an unlisted byte such as 0x08 yields null here. So
		 * getState returns null after parsing such a frame.
		 */
		public static UIResponseState getByValue(byte value) {
			for (UIResponseState c : UIResponseState.values()) {
				if (c.getValue() == value) {
					return c;
				}
			}
			return null;
		}
	}

	/** The meaning code */
	private static final int CODE_POSITION = 0;

	/** The version number */
	private static final int VERSION_POSITION = 1;

	/** The source sequence ID */
	private static final int SOURCE_SEQUENCE_START_POSITION = 2;
	private static final int SOURCE_SEQUENCE_END_POSITION = 3;

	/** Device sequence ID for the queue. */
	private static final int DEVICE_SEQUENCE_START_POSITION = 4;
	private static final int DEVICE_SEQUENCE_END_POSITION = 5;

	/** The command that has been processed */
	private static final int COMMAND_POSITION = 6;

	/** The state of the request. */
	private static final int STATE_POSITION = 7;

	/** The Reference source sequence ID */
	private static final int REF_SOURCE_SEQUENCE_START_POSITION = 8;
	private static final int REF_SOURCE_SEQUENCE_END_POSITION = 9;

	/** The reference device sequence ID */
	private static final int REF_DEVICE_SEQUENCE_START_POSITION = 10;
	private static final int REF_DEVICE_SEQUENCE_END_POSITION = 11;

	private byte mVersion;
	private short mSourceSequenceId;
	private short mDeviceSequenceId;
	private UIProdCommand mCommandId;
	private UIResponseState mState;
	private short mRefSourceSequenceId;
	private short mRefDeviceSequenceId;
	private byte mCode;

	public byte getVersion() {
		return mVersion;
	}

	public short getSourceSequenceId() {
		return mSourceSequenceId;
	}

	public short getDeviceSequenceId() {
		return mDeviceSequenceId;
	}

	public UIProdCommand getCommandId() {
		return mCommandId;
	}

	public UIResponseState getState() {
		return mState;
	}

	public short getRefSourceSequenceId() {
		return mRefSourceSequenceId;
	}

	public short getRefDeviceSequenceId() {
		return mRefDeviceSequenceId;
	}

	public void parse(byte[] value) {

		// The highest index read is 11, so an array shorter than 12 bytes throws
		// ArrayIndexOutOfBoundsException. Any bytes past index 11 are ignored.
		mVersion = value[VERSION_POSITION];

		byte[] sidH = { value[SOURCE_SEQUENCE_START_POSITION], value[SOURCE_SEQUENCE_END_POSITION] };
		// The first byte of the pair is the high byte, so 0x12 followed by 0x34 gives 0x1234.
		// Masking the second byte stops a value like 0x80 from sign-extending over the high byte,
		// and the short cast drops the sign bits carried by the first byte.
		mSourceSequenceId = (short) (((sidH[0] << 8) | (sidH[1] & 0xFF)));

		byte[] sidD = { value[DEVICE_SEQUENCE_START_POSITION], value[DEVICE_SEQUENCE_END_POSITION] };
		mDeviceSequenceId = (short) (((sidD[0] << 8) | (sidD[1] & 0xFF)));

		// An unrecognised command byte maps to UIPROD_COMMAND_UNKNOWN, so mCommandId is never null
		// after parse.
		mCommandId = UIProdCommand.getByValue(value[COMMAND_POSITION]);

		mState = UIResponseState.getByValue(value[STATE_POSITION]);

		byte[] refSid = { value[REF_SOURCE_SEQUENCE_START_POSITION], value[REF_SOURCE_SEQUENCE_END_POSITION] };
		mRefSourceSequenceId = (short) (((refSid[0] << 8) | (refSid[1] & 0xFF)));

		byte[] refDid = { value[REF_DEVICE_SEQUENCE_START_POSITION], value[REF_DEVICE_SEQUENCE_END_POSITION] };
		mRefDeviceSequenceId = (short) (((refDid[0] << 8) | (refDid[1] & 0xFF)));

		mCode = value[CODE_POSITION];
	}

	public boolean isCodeForUIProd() {
		// Before any parse mCode is 0, so this returns false for as long as CODE stays nonzero.
		return (mCode == UIProdMessage.CODE) ? true : false;
	}
}
