package com.obsatro.ble.service.model;

/**
 * Represents the user's preferences
 *
 */
public class PreferencesObject {
	private String mMySportsAuthToken;
	private String mMySportsTokenSecret;
	private String mWatchName;
	private String mConfigUrl;

	/**
	 * Private, so instances come only from buildObject, which keeps the token, secret and watch
	 * name non-null. Only the config url may be null.
	 */
	private PreferencesObject(String mySportsAuthToken, String mySportsTokenSecret, String watchName, String configUrl) {
		mMySportsAuthToken = mySportsAuthToken;
		mMySportsTokenSecret = mySportsTokenSecret;
		mWatchName = watchName;
		mConfigUrl = configUrl;
	}

	/**
	 * Creates a new preferences object without a config url
	 * 
	 * @param mySportsAuthToken
	 *            The MySports auth token
	 * @param mySportsTokenSecret
	 *            The MySports token secret
	 * @param watchName
	 *            The watch's custom name
	 * @return The preferences object, or null if any argument is null
	 */
	public static PreferencesObject buildObject(String mySportsAuthToken, String mySportsTokenSecret, String watchName) {
		// Delegates with a null config url, which the four-argument overload accepts.
		return buildObject(mySportsAuthToken, mySportsTokenSecret, watchName, null);
	}

	/**
	 * Creates a new preferences object
	 * 
	 * @param mySportsAuthToken
	 *            The MySports auth token
	 * @param mySportsTokenSecret
	 *            The MySports token secret
	 * @param watchName
	 *            The watch's custom name
	 * @param configUrl
	 *            The config url
	 * @return The preferences object, or null if the token, secret or watch
	 *         name is null
	 */
	public static PreferencesObject buildObject(String mySportsAuthToken, String mySportsTokenSecret, String watchName,
			String configUrl) {

		// Returns null rather than throwing, so callers must check the result before use.
		if (mySportsAuthToken == null || mySportsTokenSecret == null || watchName == null) {
			return null;
		}

		return new PreferencesObject(mySportsAuthToken, mySportsTokenSecret, watchName, configUrl);
	}

	/**
	 * 
	 * @return The watch name
	 */
	public String getWatchName() {
		return mWatchName;
	}

	/**
	 * 
	 * @return The MySports auth token
	 */
	public String getMySportsAuthToken() {
		return mMySportsAuthToken;
	}

	/**
	 * 
	 * @return The MySports token secret
	 */
	public String getMySportsTokenSecret() {
		return mMySportsTokenSecret;
	}

	/**
	 * 
	 * @return The config url
	 */
	public String getConfigUrl() {
		return mConfigUrl;
	}
}
