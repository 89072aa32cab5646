/*
 * Tests of the preference wrappers. Values set through MySportsSharedPreferences and
 * BleSharedPreferences must still read back after SecureSharedPreferences is initialised again.
 * The config JSON must not show up as plain text in the raw preferences file named
 * secure_preferences. Setting the token to null must leave it reading back as null.
 */
package com.obsatro.mysports.util;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.util.security.SecureSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MySportsSharedPreferencesTest {

    /**
     * The Robolectric application context, used to re-initialise the secure store and to open its
     * raw preferences file.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void valuesSurviveARestartOfTheStore() {
        MySportsSharedPreferences.setUserAuthorizationToken("token-1");
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
        MySportsSharedPreferences.setUploadActivitiesNetworkSettings(2);
        BleSharedPreferences.setCurrentWatchSerialNumber("SN42");
        BleSharedPreferences.setCurrentWatchConfigUrlJson("{\"self\":\"x\"}");

        // Calling init again mimics a restart of the store, so the reads below must come from what
        // was persisted.
        SecureSharedPreferences.init(mContext);

        assertEquals("token-1", MySportsSharedPreferences.getUserAuthorizationToken());
        assertEquals("Bearer", MySportsSharedPreferences.getUserAuthorizationScheme());
        assertEquals(2, MySportsSharedPreferences.getUploadActivitiesNetworkSettings());
        assertEquals("{\"self\":\"x\"}", BleSharedPreferences.getCurrentWatchConfigUrlJson());
    }

    @Test
    public void encryptedValuesAreNotStoredInPlainText() {
        BleSharedPreferences.setCurrentWatchSerialNumber("SN42");
        BleSharedPreferences.setCurrentWatchConfigUrlJson("secret-config");

        // Each raw stored value is turned into a string and checked, and none may contain the
        // plain config text.
        for (Object stored : mContext.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(stored).contains("secret-config"));
        }
        // The getter still returns the plain text, so the value is kept in some other form that
        // the getter turns back.
        assertEquals("secret-config", BleSharedPreferences.getCurrentWatchConfigUrlJson());
    }

    @Test
    public void clearingTheTokenRemovesIt() {
        MySportsSharedPreferences.setUserAuthorizationToken("token-1");
        // Passing null clears the token, so the getter reads null rather than the earlier value.
        MySportsSharedPreferences.setUserAuthorizationToken(null);
        assertNull(MySportsSharedPreferences.getUserAuthorizationToken());
    }
}
