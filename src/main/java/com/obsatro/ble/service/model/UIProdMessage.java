/*
 * Models an outgoing request as a set of header fields and serializes them into a fixed 20-byte
 * frame. Callers fill the fields through the setters, since the constructor only presets the
 * version, and then call toByteArray. That method starts from a zeroed buffer and writes the code
 * and version. It writes each short as two bytes, low byte first, and each enum as its single byte
 * value. Of the nested enums, only UIProdCommand offers a lookup from byte to constant, and
 * offsets 0x0C to 0x0F are never written.
 */
package com.obsatro.ble.service.model;

/*
 * Every message has a fixed set of parameters to help guarantee and ensure that request and response
correspond one to one. All messages, request and response will have these values.
 */
public class UIProdMessage {

	// The version
	public static byte CURRENT_VERSION = 0x01;
	// The common code that Identifies the UIProduct
	public static byte CODE = 0x9;

	/** The meaning code */
	private static final int CODE_POSITION = 0x0;

	/** The version number */
	private static final int VERSION_POSITION = 0x1;

	/** The source sequence ID */
	private static final int SOURCE_SEQUENCE_START_POSITION = 0x2;
	/**
	 * Each two-byte field spans a START and an END offset. toByteArray puts the low byte at START
	 * and the high byte at END.
	 */
	private static final int SOURCE_SEQUENCE_END_POSITION = 0x3;

	/** The Command ID */
	private static final int COMMAND_POSITION = 0x4;

	/** The variables related to the process ID */
	private static final int PROCESS_TYPE_POSITION = 0x5;
	private static final int PROCESS_STATE_POSITION = 0x6;
	private static final int CACHE_POSITION = 0x7;

	/** The reference source sequence ID */
	private static final int REF_SOURCE_SEQUENCE_START_POSITION = 0x8;
	private static final int REF_SOURCE_SEQUENCE_END_POSITION = 0x9;
	/** The reference device sequence ID */
	private static final int REF_DEVICE_SEQUENCE_START_POSITION = 0x0A;
	private static final int REF_DEVICE_SEQUENCE_END_POSITION = 0x0B;

	/** The reference source Position to identify the file */
	private static final int FILE_NUMBER_START_POSITION = 0x10;
	/**
	 * File number and type sit at 0x10 to 0x13, after a gap at 0x0C to 0x0F that stays zero in
	 * every frame.
	 */
	private static final int FILE_NUMBER_END_POSITION = 0x11;

	/** The type of file */
	private static final int FILE_TYPE_START_POSITION = 0x12;
	private static final int FILE_TYPE_END_POSITION = 0x13;

	/** ENUM registered command types. */
	public enum UIProdCommand {

		UIPROD_COMMAND_DEVICE_STATE_CHANGE_NOTIFICATION((byte) 0x4),
		UIPROD_COMMAND_PHONE_NOTIFICATIONS((byte) 0x2),
		UIPROD_COMMAND_REST_API((byte) 0x1), // REST API commands
		UIPROD_COMMAND_UNKNOWN((byte) 0x0);

		private byte mValue;

		private UIProdCommand(byte value) {
			mValue = value;
		}

		public byte getValue() {
			return mValue;
		}

		/**
		 * Get the enum given the byte value
		 * 
		 * @param value
		 * @return the matching command, or UIPROD_COMMAND_UNKNOWN
		 */
		public static UIProdCommand getByValue(byte value) {
			// This is a linear scan over all constants. A byte that matches none, such as 0x3,
			// falls back to UIPROD_COMMAND_UNKNOWN rather than null.
			for (UIProdCommand c : UIProdCommand.values()) {
				if (c.getValue() == value) {
					return c;
				}
			}
			return UIProdCommand.UIPROD_COMMAND_UNKNOWN;
		}
	}

	/** ENUM registered processing types. */
	public enum UIProdProcessType {
		UIPROD_COMMAND_PROCESSING_TYPE_UNKNOWN((byte) 0x0),
		UIPROD_COMMAND_PROCESSING_TYPE_GENERAL_FILE_SYNC((byte) 0x1);

		private byte mValue;

		private UIProdProcessType(byte value) {
			mValue = value;
		}

		public byte getValue() {
			return mValue;
		}
	}

	/** ENUM registered processing states. */
	public enum UIProdProcessState {
		UIPROD_COMMAND_PROCESSING_STATE_UNKNOWN((byte) 0x0),
		UIPROD_COMMAND_PROCESSING_STATE_REQUEST_TO_START((byte) 0x1),
		UIPROD_COMMAND_PROCESSING_STATE_COMPLETE((byte) 0x2);

		private byte mValue;

		private UIProdProcessState(byte value) {
			mValue = value;
		}

		public byte getValue() {
			return mValue;
		}
	}

	/** ENUM registered export file creation options. */
	public enum UIProdCache {
		UIPROD_COMMAND_PROCESSING_CREATE_EXPORT_FILES_UNKNOWN((byte) 0x0),
		UIPROD_COMMAND_PROCESSING_CREATE_EXPORT_FILES_FALSE((byte) 0x1),
		UIPROD_COMMAND_PROCESSING_CREATE_EXPORT_FILES_TRUE((byte) 0x2);

		private byte mValue;

		private UIProdCache(byte value) {
			mValue = value;
		}

		public byte getValue() {
			return mValue;
		}
	}

	/**
	 * The constructor sets this from CURRENT_VERSION. Because that static field is not final, a
	 * change to it affects only messages built afterwards.
	 */
	private byte mVersion;
	private short mSourceSequenceId;
	private UIProdCommand mCommandId;
	private UIProdProcessType mProcessType;
	private UIProdProcessState mProcessState;
	private UIProdCache mCreateCacheFiles;
	private short mRefSourceSequenceId;
	private short mRefDeviceSequenceId;
	/**
	 * Both file fields default to 0, so a message built without them carries zero bytes at 0x10 to
	 * 0x13.
	 */
	private short mFileType = 0;
	private short mFileNumber = 0;

	public void setVersion(byte version) {
		this.mVersion = version;
	}

	public void setSourceSequenceId(short sourceSequenceId) {
		this.mSourceSequenceId = sourceSequenceId;
	}

	public void setCommandId(UIProdCommand commandId) {
		this.mCommandId = commandId;
	}

	public void setProcessType(UIProdProcessType processType) {
		this.mProcessType = processType;
	}

	public void setProcessState(UIProdProcessState processState) {
		this.mProcessState = processState;
	}

	public void setCreateCacheFiles(UIProdCache createCacheFiles) {
		this.mCreateCacheFiles = createCacheFiles;
	}

	public void setRefSourceSequenceId(short refSourceSequenceId) {
		this.mRefSourceSequenceId = refSourceSequenceId;
	}

	public void setRefDeviceSequenceId(short refDeviceSequenceId) {
		this.mRefDeviceSequenceId = refDeviceSequenceId;
	}

	public void setFileType(short fileType) {
		this.mFileType = fileType;
	}

	public void setFileNumber(short fileNumber) {
		this.mFileNumber = fileNumber;
	}

	/** Default constructor. */
	public UIProdMessage() {
		this.mVersion = CURRENT_VERSION;
	}

	public byte getVersion() {
		return mVersion;
	}

	public short getSourceSequenceId() {
		return mSourceSequenceId;
	}

	public UIProdCommand getCommandId() {
		return mCommandId;
	}

	public UIProdProcessType getProcessType() {
		return mProcessType;
	}

	public UIProdProcessState getProcessState() {
		return mProcessState;
	}

	public UIProdCache getCreateCacheFiles() {
		return mCreateCacheFiles;
	}

	public short getRefSourceSequenceId() {
		return mRefSourceSequenceId;
	}

	public short getRefDeviceSequenceId() {
		return mRefDeviceSequenceId;
	}

	public short getFileType() {
		return mFileType;
	}

	public short getFileNumber() {
		return mFileNumber;
	}

	public byte[] toByteArray() {
		// Each call fills a fresh buffer from the current field values. Later setter calls
		// therefore never alter an array that was already returned.
		byte[] value = setInitialValue();

		value[CODE_POSITION] = CODE;
		value[VERSION_POSITION] = mVersion;
		// The low byte comes first. A source sequence ID of 0x1234 writes 0x34 at offset 2 and
		// 0x12 at offset 3, and an ID of -1 writes 0xFF at both.
		value[SOURCE_SEQUENCE_START_POSITION] = (byte) (mSourceSequenceId & 0xFF);
		value[SOURCE_SEQUENCE_END_POSITION] = (byte) ((mSourceSequenceId >> 8) & 0xFF);

		// A null enum field leaves its byte at 0. That is also the byte of the enum's UNKNOWN
		// constant, so an unset field and an unknown one encode the same way.
		if (mCommandId != null) {
			value[COMMAND_POSITION] = mCommandId.getValue();
		}
		if (mProcessType != null) {
			value[PROCESS_TYPE_POSITION] = mProcessType.getValue();
		}
		if (mProcessState != null) {
			value[PROCESS_STATE_POSITION] = mProcessState.getValue();
		}
		if (mCreateCacheFiles != null) {
			value[CACHE_POSITION] = mCreateCacheFiles.getValue();
		}
		value[REF_SOURCE_SEQUENCE_START_POSITION] = (byte) (mRefSourceSequenceId & 0xFF);
		value[REF_SOURCE_SEQUENCE_END_POSITION] = (byte) ((mRefSourceSequenceId >> 8) & 0xFF);

		value[REF_DEVICE_SEQUENCE_START_POSITION] = (byte) (mRefDeviceSequenceId & 0xFF);
		value[REF_DEVICE_SEQUENCE_END_POSITION] = (byte) ((mRefDeviceSequenceId >> 8) & 0xFF);

		// This uses the same low-byte-first order as the sequence IDs. The file number is placed
		// before the file type in the frame, although the fields are declared in the other order.
		value[FILE_NUMBER_START_POSITION] = (byte) (mFileNumber & 0xFF);
		value[FILE_NUMBER_END_POSITION] = (byte) ((mFileNumber >> 8) & 0xFF);

		value[FILE_TYPE_START_POSITION] = (byte) (mFileType & 0xFF);
		value[FILE_TYPE_END_POSITION] = (byte) ((mFileType >> 8) & 0xFF);

		return value;
	}

	private byte[] setInitialValue() {
		// Every offset used is below 0x14, so 20 bytes hold the whole header.
		byte[] value = new byte[20];

		for (int i = 0; i < value.length; i++) {
			value[i] = 0x0;
		}
		return value;
	}

}
