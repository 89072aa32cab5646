/*
 * Immutable value object pairing a sender phone number with an SMS body; both are set once in the
 * constructor and only read afterwards.
 */
package com.obsatro.mysports.notifications.events;

/**
 * Contains the information about the last received SMS
 */
public class IncomingSMSEvent {
	
	private String mPhoneNumber;
	private String mTextMesage;
	
	public IncomingSMSEvent(String phoneNumber, String text) {
		mPhoneNumber = phoneNumber;
		mTextMesage = text;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public String getTextMessage() {
		return mTextMesage;
	}
}
