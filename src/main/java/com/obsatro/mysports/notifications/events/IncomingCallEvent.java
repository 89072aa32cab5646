package com.obsatro.mysports.notifications.events;

/**
 * Contains the information about the last received incoming call
 */
public class IncomingCallEvent {
	private String mPhoneNumber;
	
	/**
	 * Stores the number exactly as given, with no null or format check.
	 */
	public IncomingCallEvent(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
