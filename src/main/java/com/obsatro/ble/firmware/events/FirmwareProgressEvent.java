package com.obsatro.ble.firmware.events;

/**
* Class representing firmware progress events, it allows easy sharing of this data between classes.
* 
*/
public class FirmwareProgressEvent {

	private int mBytesTransferred;
	private int mTotalBytes;
		
	/**
	 * Constructor.
	 * @param bytesTransferred Amount of data that already has been transferred
	 * @param totalBytes Total amount of data to be transfered
	 */
	public FirmwareProgressEvent(int bytesTransferred, int totalBytes) {
		mBytesTransferred = bytesTransferred;
		mTotalBytes = totalBytes;
		
		// A non-positive total becomes 0 of 1, so the percentage is 0 and never divides by zero.
		if (mTotalBytes <= 0) {
			mBytesTransferred = 0;
			mTotalBytes = 1;
		} else {
			if (mBytesTransferred < 0) {
				mBytesTransferred = 0;
			}
			
			// Together with the check above, keeps transferred within 0..total.
			if (mBytesTransferred > mTotalBytes) {
				mBytesTransferred = mTotalBytes;
			}
		}
	}

	/**
	 * Gets the amount of bytes that already have been transferred.
	 * @return Amount of bytes transferred
	 */
	public int getBytesTransferred() {
		return mBytesTransferred;
	}

	/**
	 * Gets the total amount of bytes that have been planned to be transferred.
	 * @return Total number of bytes to be transferred
	 */
	public int getTotalBytes() {
		return mTotalBytes;
	}
	
	/**
	 * Gets the percentages of bytes that of the total that have been transfered.
	 * @return A value between 0 and 100 representing the progress of the other information kept in this event.
	 */
	public int getPercentageProgress() {
		// Float division truncated, e.g. 8191 of 16384 gives 49; 100 only when transferred equals
		// total.
		return (int) ((((float) mBytesTransferred) / mTotalBytes) * 100);
	}
}
