package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN screen a V2 watch asks for while it pairs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class AuthenticationActivityTest {

    // Indexed by digit, so KEYS[d] is the key for d: '7' - '0' is 7 and picks key_7; a non-digit
    // character falls outside the array.
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private ActivityController<HomeActivity> mHome;

    /** Picks the watch on the pairing page and waits for the PIN screen Home opens (Home pauses). */
    private ActivityController<AuthenticationActivity> pinScreen(Application app, StandInWatch watch) {
        mHome = PairSession.home(app);
        PairSession.pick(mHome.get(), watch);
        // Peeking leaves the intent queued, so the await can poll, and the getNextStartedActivity
        // below takes that very intent.
        StandInWatch.await(20000, () -> shadowOf(app).peekNextStartedActivity() != null
                && AuthenticationActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        mHome.pause();
        return PairSession.screen(AuthenticationActivity.class, intent);
    }

    private static void type(Activity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            pin.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /** The PIN screen's result goes back to Home, which resumes. */
    private void returnToHome(AuthenticationActivity pin) {
        assertTrue(pin.isFinishing());
        // The intent Home started for a result ties the PIN screen's code and data to Home's
        // onActivityResult.
        shadowOf(mHome.get()).receiveResult(shadowOf(mHome.get()).getNextStartedActivityForResult().intent,
                shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        mHome.resume();
    }

    @After
    public void tearDown() {
        PairSession.close();
    }

    @Test
    public void aWrongPinIsAskedAgainAndTheRightOnePairs() {
        Application app = PairSession.signedIn();
        StandInWatch watch = PairSession.golfWatch2().setPin(314159);
        AuthenticationActivity pin = pinScreen(app, watch).get();

        type(pin, "999999");
        StandInWatch.await(10000, () -> ((TextView) pin.findViewById(R.id.authentication_activities_title)).getText()
                .toString().equals(pin.getString(R.string.pairing_title_wrong_pin)));
        // After a wrong PIN the keypad stays enabled; key 3 is the first digit of the right PIN
        // typed next.
        assertTrue(pin.findViewById(R.id.key_3).isEnabled());
        type(pin, "314159");
        StandInWatch.await(10000, pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        returnToHome(pin);

        StandInWatch.await(30000, () -> PairSession.state() == BleDevice.BleDeviceConnectionState.READY);
        assertEquals(watch.getAddress(), BleSharedPreferences.getCurrentWatchAddress());
        // The stored auth token is the PIN as a number.
        assertEquals(314159, BleSharedPreferences.getCurrentWatchAuthToken());
    }

    @Test
    public void aReconnectAnswerDropsTheLinkAndGoesBackToTapToConnect() {
        Application app = PairSession.signedIn();
        StandInWatch watch = PairSession.golfWatch2().setPin(271828).setReconnectAfterPairing(true);
        AuthenticationActivity pin = pinScreen(app, watch).get();

        type(pin, "271828");
        StandInWatch.await(10000, pin::isFinishing);
        // A reconnect answer ends the PIN screen with RESULT_FIRST_USER rather than RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(pin).getResultCode());
        returnToHome(pin);

        View tapToConnect = mHome.get().findViewById(R.id.tap_to_connect_container);
        StandInWatch.await(10000, () -> !watch.isConnected() && tapToConnect.getVisibility() == View.VISIBLE);
    }
}
