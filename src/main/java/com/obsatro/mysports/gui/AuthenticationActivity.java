/*
 * Collects a six-digit pairing PIN from an on-screen keypad and exchanges it with the watch over
 * the event bus. Each key press fills the next digit slot, tracked by currentDigit. The sixth
 * press disables the keypad, folds the digits into one integer and posts it as an AuthToken. The
 * answer returns as an AuthTokenResponse: a valid code finishes with RESULT_OK, an invalid one
 * clears the slots and shows an error, and a reconnect answer finishes with result code 1. Events
 * are handled only between onResume and onPause, and a disconnect finishes the activity at once.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.AuthToken;
import com.obsatro.ble.device.event.AuthTokenResponse;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.ActivityPausedEvent;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Authentication code activity.
 */
public class AuthenticationActivity extends Activity {

    /**
     * Upper bound, in milliseconds, that waitForDio blocks the main thread waiting for device
     * information after a valid PIN.
     */
    public static final long TIMEOUT_DIO_MS = 1500;

    private static final String TAG = "AuthenticationActivity";
    private ViewGroup authDigitContainer;
    private TextView title;
    /**
     * True after a rejected PIN, until the next digit press restores the normal title.
     */
    private boolean mPinError;

    /**
     * Index of the next slot to fill, which equals the number of digits entered; reaching 6
     * triggers the send.
     */
    private int currentDigit = 0;
    /**
     * Slots are ordered most significant digit first; getAuthCode weights index 0 by 100000.
     */
    private TextView[] authDigits = new TextView[6];
    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private ImageButton buttonDel;
    /**
     * Read from the launching intent, defaulting to false; when true, a valid PIN is followed by a
     * short wait for device information before finishing.
     */
    private boolean mWatchTypeNeeded;
    /**
     * Created anew by each waitForDio call and counted down by onEvent; while it is still null,
     * onEvent skips the count down.
     */
    private CountDownLatch mLatchDio;

    public static final String EXTRA_AUTHENTICATION_TOKEN_RESPONSE = "EXTRA_AUTHENTICATION_TOKEN_RESPONSE";
    public static final String EXTRA_AUTHENTICATION_WATCH_TYPE_NEEDED = "EXTRA_AUTHENTICATION_WATCH_TYPE_NEEDED";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_authentication );

        authDigitContainer = (ViewGroup)findViewById( R.id.auth_token_Container );
        title = (TextView)findViewById( R.id.authentication_activities_title );
        authDigits[0] = (TextView)findViewById( R.id.authToken0 );
        authDigits[1] = (TextView)findViewById( R.id.authToken1 );
        authDigits[2] = (TextView)findViewById( R.id.authToken2 );
        authDigits[3] = (TextView)findViewById( R.id.authToken3 );
        authDigits[4] = (TextView)findViewById( R.id.authToken4 );
        authDigits[5] = (TextView)findViewById( R.id.authToken5 );

        button0 = (Button)findViewById( R.id.key_0 );
        button1 = (Button)findViewById( R.id.key_1 );
        button2 = (Button)findViewById( R.id.key_2 );
        button3 = (Button)findViewById( R.id.key_3 );
        button4 = (Button)findViewById( R.id.key_4 );
        button5 = (Button)findViewById( R.id.key_5 );
        button6 = (Button)findViewById( R.id.key_6 );
        button7 = (Button)findViewById( R.id.key_7 );
        button8 = (Button)findViewById( R.id.key_8 );
        button9 = (Button)findViewById( R.id.key_9 );
        buttonDel = (ImageButton)findViewById( R.id.key_del );

        button0.setOnClickListener( new NumericClickListener( "0" ) );
        button1.setOnClickListener( new NumericClickListener( "1" ) );
        button2.setOnClickListener( new NumericClickListener( "2" ) );
        button3.setOnClickListener( new NumericClickListener( "3" ) );
        button4.setOnClickListener( new NumericClickListener( "4" ) );
        button5.setOnClickListener( new NumericClickListener( "5" ) );
        button6.setOnClickListener( new NumericClickListener( "6" ) );
        button7.setOnClickListener( new NumericClickListener( "7" ) );
        button8.setOnClickListener( new NumericClickListener( "8" ) );
        button9.setOnClickListener( new NumericClickListener( "9" ) );
        buttonDel.setOnClickListener( new DeleteClickListener() );

        // The keypad stays disabled until onResume, and the first slot is drawn as the active one.
        setKeyPadEnabled( false );
        setActivated( 0 );
        mPinError = false;
        mWatchTypeNeeded = getIntent().getBooleanExtra(EXTRA_AUTHENTICATION_WATCH_TYPE_NEEDED, false);
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        // Subscribing here and unsubscribing in onPause means PIN responses and disconnect events
        // are handled only while the activity is in the foreground.
        EventBusHelper.registerStickySafe(this);
        setKeyPadEnabled(true);
        BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.AUTH_PIN_PRESENTED);

    	EventBus.getDefault().post(new ActivityPausedEvent(false));
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
    	EventBus.getDefault().post(new ActivityPausedEvent(true));
        super.onPause();
        EventBusHelper.unregisterSafe(this);
    }

    /**
     * Builds the PIN as a decimal number from the six slot texts; for digits 4,0,7,1,9,2 the sum
     * is 400000+0+7000+100+90+2 = 407192. An empty slot would make Integer.decode throw
     * NumberFormatException, so it is called only once all six slots are filled.
     */
    private int getAuthCode() {
        int authCode = 0;

        authCode += Integer.decode( authDigits[0].getText().toString() ) * 100000;

        authCode += Integer.decode( authDigits[1].getText().toString() ) * 10000;
        authCode += Integer.decode( authDigits[2].getText().toString() ) * 1000;
        authCode += Integer.decode( authDigits[3].getText().toString() ) * 100;
        authCode += Integer.decode( authDigits[4].getText().toString() ) * 10;
        authCode += Integer.decode( authDigits[5].getText().toString() );
        Logger.debug( TAG, "decoded auth code" );
        return authCode;
    }

    /**
     * Enables or disables all ten digit keys and the delete key together, blocking input while a
     * PIN awaits its answer.
     */
    private void setKeyPadEnabled( boolean status ) {
        button0.setEnabled( status );
        button1.setEnabled( status );
        button2.setEnabled( status );
        button3.setEnabled( status );
        button4.setEnabled( status );
        button5.setEnabled( status );
        button6.setEnabled( status );
        button7.setEnabled( status );
        button8.setEnabled( status );
        button9.setEnabled( status );
        buttonDel.setEnabled( status );
    }

    /**
     * Resets entry after a rejected PIN: it empties every slot, draws each with the red line,
     * switches the title and restarts at slot 0. The red lines remain until the next digit press
     * calls setActivated, which redraws all slots green.
     */
    private void setError() {
        Drawable thinRedLine = getResources().getDrawable( R.drawable.thin_red_line );
        for ( int counter = 0; counter < authDigits.length; counter++ ) {
            final TextView authDigit = authDigits[counter];
            authDigit.setText( "" );
            authDigit.setBackground( thinRedLine );
            authDigitContainer.invalidate();
        }
        title.setText( R.string.pairing_title_wrong_pin );
        mPinError = true;
        currentDigit = 0;
    }

    /**
     * Marks one slot as current with the thick green line and draws the others thin green; an
     * index outside 0..5 leaves all six thin.
     */
    private void setActivated( int authDigitId ) {
        Drawable thinGreenLine = getResources().getDrawable( R.drawable.thin_green_line );
        Drawable thickGreenLine = getResources().getDrawable( R.drawable.thick_green_line );

        for ( int counter = 0; counter < authDigits.length; counter++ ) {
            final TextView authDigit = authDigits[counter];
            if (counter == authDigitId) {
                authDigit.setBackground( thickGreenLine );
            } else {
                authDigit.setBackground( thinGreenLine );
            }
        }
    }

    /**
     * Removes the last entered digit and does nothing when none has been entered; with
     * currentDigit 3, it clears slot 2 and makes slot 2 the active one again.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick( View v ) {
            Logger.debug( TAG, "delete pressed" );
            if ( currentDigit != 0 ) {
                authDigits[--currentDigit].setText( "" );
                setActivated( currentDigit );
                authDigitContainer.invalidate();
            }
        }
    }

    /**
     * Appends its fixed digit to the next free slot and, on the sixth digit, sends the whole PIN.
     */
    private class NumericClickListener implements View.OnClickListener {
        private final String mNumeric;

        public NumericClickListener( String numeric ) {
            mNumeric = numeric;
        }

        @Override
        public void onClick( View v ) {
            Logger.debug( TAG, "numeric pressed" );
            if ( currentDigit < authDigits.length ) {
                authDigits[currentDigit].setText( mNumeric );
            }
            ++currentDigit;
            if ( currentDigit == authDigits.length ) {
                // Input is locked before posting so no further key can change the code while the
                // watch checks it; AUTH_TOKEN_INVALID enables it again.
                setKeyPadEnabled( false );
                int authCode = getAuthCode();
                Logger.debug( TAG, "sending auth code" );

                EventBus.getDefault().post( new AuthToken( authCode ) );
            } else {
                setActivated( currentDigit );
                authDigitContainer.invalidate();
                // The first digit after a rejected PIN restores the normal title.
                if ( mPinError ) {
                    mPinError = false;
                    title.setText( R.string.pairing_title );
                }
            }
        }
    }

    /**
     * Handles the watch's verdict on the posted PIN on the main thread; a response value without a
     * case throws IllegalStateException.
     */
    public void onEventMainThread( final AuthTokenResponse authTokenResponse ) {
        switch ( authTokenResponse ) {
        case AUTH_TOKEN_VALID:
            if ( mWatchTypeNeeded ) {
                Logger.debug( TAG, "Fastnet: Waiting a bit for DIO." );
                // Blocks for at most TIMEOUT_DIO_MS before finishing, giving onEvent a chance to
                // store arriving device information.
                waitForDio();
            }
            Logger.debug( TAG, "Dismissing the authentication activity. " );
            setResult( RESULT_OK );
            finish();
            break;
        case AUTH_TOKEN_INVALID:
            Logger.debug( TAG, "Invalid auth token, ask for another." );
            setError();
            setKeyPadEnabled(true);
            break;
        case AUTH_TOKEN_RECONNECT:
            Logger.debug( TAG, "Reconnect auth token, disconnect and show 'tap to connect'." );
            final Intent intent = new Intent();
            intent.putExtra( EXTRA_AUTHENTICATION_TOKEN_RESPONSE, authTokenResponse );
            // Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
            // tell a reconnect request apart; the response itself travels in the extra.
            setResult( 1, intent );
            finish();
            break;
        default:
            throw new IllegalStateException( "Unknown AuthTokenResponse.AuthTokenResponseType:" + authTokenResponse );
        }
    }

    /**
     * Leaves the PIN screen when the watch disconnects or asks to reconnect; other state changes
     * are ignored, and no result is set here.
     */
    public void onEventMainThread( final BleDevice.BleDeviceConnectionStateChanged bleState ) {
        if ( bleState.newState == BleDevice.BleDeviceConnectionState.DISCONNECTED ||
                bleState.newState == BleDevice.BleDeviceConnectionState.RECONNECT) {
            Logger.error( TAG, "Watch is disconnected, so finishing." );
            finish();
        }
    }

    /**
     * Stores a successful device information object as the current watch's when its serial number
     * differs from the stored one. The latch is counted down even for a null or failed object, so
     * a pending wait ends early either way.
     */
    public void onEvent(final DeviceInformationObject dio) {
        if (dio != null && dio.isSuccessful()) {
            DeviceInformationObject currDio = BleSharedPreferences.getCurrentWatchDeviceInformation();
            if (!currDio.getSerialNumber().equals(dio.getSerialNumber())) {
              BleSharedPreferences.setCurrentWatchDeviceInformation(dio);
            }
        }
        if (mLatchDio != null) {
            mLatchDio.countDown();
        }
    }

    /**
     * Waits on a fresh one-count latch for up to TIMEOUT_DIO_MS; await returns true if onEvent
     * counted down in time and false on timeout, and an interrupt is logged and counts as not
     * arrived.
     */
    private void waitForDio() {
        //try and save a DIO if it's being sent at this moment.
        mLatchDio = new CountDownLatch(1);
        boolean dioArrived = false;
        try {
            dioArrived = mLatchDio.await(TIMEOUT_DIO_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.exception(e);
        }
        Logger.debug( TAG, "Fastnet: Waiting for DIO done. " + (dioArrived ? "DIO arrived on time" : "DIO didn't arrive on time"));
    }
}
