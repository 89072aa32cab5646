/*
 * Static helpers that store and load web-service state through the SecureSharedPreferences
 * singleton. Each request object is saved as its toString form, encrypted under a key of its own,
 * and rebuilt with the class's fromString. Server state is stored as its config URL, and the
 * mobile client is stored as a plain string. Every write and removal uses commit, so its boolean
 * result reports whether the change was saved.
 */
package com.obsatro.ws.util;

import com.obsatro.util.security.SecureSharedPreferences;
import com.obsatro.ws.URLProvider;
import com.obsatro.ws.model.MySportsLoginRequest;
import com.obsatro.ws.model.MySportsPasswordChangeRequest;
import com.obsatro.ws.model.MySportsUserRegisterRequest;

public class MySportsWebServiceSharedPreferences {
    private static final String TAG = MySportsWebServiceSharedPreferences.class.getSimpleName();

    /**
     * Each stored item has its own key, so removing one item leaves the others in place.
     */
    private static final String MYSPORTS_LOGIN_REQUEST_KEY = "MySportsLoginRequest";
    private static final String MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY = "MySportsPasswordChangeRequest";
    private static final String MYSPORTS_USER_REGISTER_REQUEST_KEY = "MySportsUserRegisterRequest";

    private static final String MYSPORTS_SERVER_STATE_KEY = "MySportsServerState";
    private static final String MYSPORTS_MOBILE_CLIENT_KEY = "MySportsMobileClient";

    /**
     * Two defaults share a single stored key: once a client is set, both getters return that
     * value, and only when nothing is stored do they differ.
     */
    private static final String DEFAULT_MYSPORTS_MOBILE_CLIENT = "mobile2";
    private static final String DEFAULT_GOLF_MOBILE_CLIENT = "golfer3";

    /**
     * Private constructor: the class offers only static methods and is never instantiated.
     */
    private MySportsWebServiceSharedPreferences() {
    }

    ///////////////////////////////////
    // My Sports Login Functions
    ///////////////////////////////////

    public static MySportsLoginRequest getMySportsLoginRequest() {
        // When nothing is stored, null is passed on to fromString, so the result for a missing
        // entry depends on that method.
        final String myStr = SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_LOGIN_REQUEST_KEY, null);
        return MySportsLoginRequest.fromString(myStr);
    }

    public static boolean removeMySportsLoginRequest() {
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_LOGIN_REQUEST_KEY).commit();
    }

    ///////////////////////////////////
    // My Sports Change Password Functions
    ///////////////////////////////////

    public static boolean setMySportsPasswordChangeRequest(final MySportsPasswordChangeRequest aRequest) {
        // A null request throws NullPointerException at the toString call before anything is
        // written.
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY, aRequest.toString()).commit();
    }

    public static MySportsPasswordChangeRequest getMySportsPasswordChangeRequest() {
        final String myStr = SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY, null);
        return MySportsPasswordChangeRequest.fromString(myStr);
    }

    public static boolean removeMySportsPasswordChangeRequest() {
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_PASSWORD_CHANGE_REQUEST_KEY).commit();
    }

    ///////////////////////////////////
    // My Sports User Register Functions
    ///////////////////////////////////

    public static boolean setMySportsUserRegisterRequest(final MySportsUserRegisterRequest aRequest) {
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_USER_REGISTER_REQUEST_KEY, aRequest.toString()).commit();
    }

    public static MySportsUserRegisterRequest getMySportsUserRegisterRequest() {
        final String myStr = SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_USER_REGISTER_REQUEST_KEY, null);
        return MySportsUserRegisterRequest.fromString(myStr);
    }

    public static boolean removeMySportsUserRegisterRequest() {
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_USER_REGISTER_REQUEST_KEY).commit();
    }

    public static boolean setMySportsLoginRequest(final MySportsLoginRequest aRequest) {
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_LOGIN_REQUEST_KEY, aRequest.toString()).commit();
    }

    public static boolean setServerState(final URLProvider.ServerState aServerState) {
        // Only the config URL is kept, so getServerState can restore only what
        // ServerState.fromConfigUrl can rebuild from that string.
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_SERVER_STATE_KEY, aServerState.getConfigUrl()).commit();
    }

    public static URLProvider.ServerState getServerState() {
        // Decrypts the stored config URL, or null when none is stored, and hands it to
        // fromConfigUrl.
        return URLProvider.ServerState.fromConfigUrl(SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_SERVER_STATE_KEY, null));
    }

    public static boolean removeServerState() {
        return SecureSharedPreferences.getInstance().edit().remove(MYSPORTS_SERVER_STATE_KEY).commit();
    }

    public static boolean setMySportsMobileClient(final String aMobileClient) {
        return SecureSharedPreferences.getInstance().edit().putEncryptedString(MYSPORTS_MOBILE_CLIENT_KEY, aMobileClient).commit();
    }

    /**
     * Returns the stored client, or "mobile2" when none has been set.
     */
    public static String getMySportsMobileClient() {
        return SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_MOBILE_CLIENT_KEY, DEFAULT_MYSPORTS_MOBILE_CLIENT);
    }

    /**
     * Reads the same key as getMySportsMobileClient but falls back to "golfer3" when none has been
     * set.
     */
    public static String getGolfMobileClient() {
        return SecureSharedPreferences.getInstance().getDecryptedString(MYSPORTS_MOBILE_CLIENT_KEY, DEFAULT_GOLF_MOBILE_CLIENT);
    }

}
