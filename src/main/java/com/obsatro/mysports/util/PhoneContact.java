package com.obsatro.mysports.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

/**
 * Helper class to retrieve information about contacts in phone book.
 * Caches display name of the given phone number and returns it on call.
 */
public class PhoneContact {

	private String mPhoneNumber;
	private String mDisplayName;

	public PhoneContact(Context context, String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
		init(context);
	}

	/**
	 * Scans every phone entry in the contacts provider and keeps the display name of the first
	 * match. A null number or a null cursor leaves the display name null.
	 */
	private void init(Context context) {
		if (this.mPhoneNumber == null) {
			return;
		}

		ContentResolver resolver =
				context.getContentResolver();
		Cursor cursor =
				resolver.query(Phone.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				String phoneNumber = cursor.getString(
						cursor.getColumnIndexOrThrow(Phone.NUMBER));
				if (phoneNumber == null) {
					continue;
				}

				// PhoneNumberUtils.compare matches numbers loosely, so differently formatted forms
				// of the same number still match.
				if (PhoneNumberUtils.compare(context, phoneNumber, this.mPhoneNumber)) {
					this.mDisplayName = cursor.getString(
							cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Get the retrieved display name.
	 *
	 * @return display name in the phone book.
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Get the caller id to display.
	 * <p/>
	 * If there is display name then that is returned
	 * Otherwise the phone number is returned.
	 *
	 * @return caller id.
	 */
	public String getCallerId() {
		// An empty display name counts as missing. The result is null only when no name was found
		// and the number was null.
		return mDisplayName != null && !mDisplayName.isEmpty ()
			 ? mDisplayName
			 : mPhoneNumber;
	}
}
