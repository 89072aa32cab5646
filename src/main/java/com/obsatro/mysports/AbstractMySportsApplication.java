/*
 * Starts app-wide services when the process is created, in a fixed order: crash reporting, then
 * log level and optional file logging, then secure preferences, then a network-state receiver,
 * data and web singletons, and the BLE library. `initSingletons` asks the web service to load its
 * config and supplies a listener. When the response arrives, the listener builds the URL provider
 * from the stored watch config JSON and posts `ConfigFinishedEvent`. It then restores the saved
 * user token and scheme on the shared HTTP interceptor and, for band and sports watch devices,
 * checks whether the device is on the account. Last, it runs the migration status check.
 */
package com.obsatro.mysports;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.obsatro.BleLibrary;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.PreferencesObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.scorecards.data.GolfScorecardData;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.dogger.DoggerUpload;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.connectivity.NetworkStateReceiver;
import com.obsatro.util.security.SecureSharedPreferences;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.UrlProvider2;
import com.obsatro.ws.mysports.event.ConfigFinishedEvent;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

/**
 * Implements common Application class functionality.
 * See the MySportsApplication class for the concrete subclass.
 */
public abstract class AbstractMySportsApplication extends MultiDexApplication {

    private static final String TAG = "MySportsApp";

    private static final String DEBUG_BUILD_TYPE = "debug";

    @Override
    public void onCreate()
    {
        // The framework's `onCreate` runs first; every setup step below comes after it.
        super.onCreate();

        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();

        // The match is case-insensitive. For the debug build type, the Crashlytics core is built
        // disabled, so the kit is still installed but does not report. Other build types get the
        // default core.
        if (BuildConfig.BUILD_TYPE.equalsIgnoreCase(DEBUG_BUILD_TYPE))
        {
            CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
            coreBuilder.disabled(true);
            crashlyticsBuilder.core(coreBuilder.build());
        }

        // Add Crashlytics
        final Fabric.Builder fabricBuilder = new Fabric.Builder(this.getApplicationContext());
        // The same builder is used for both branches, so the kit added here carries the disabled
        // core only on debug builds.
        fabricBuilder.kits(crashlyticsBuilder.build());
        final Fabric fabric = fabricBuilder.build();
        Fabric.with(fabric);

        // Set the minimum log level for a build type
        Logger.setLogLevel(BuildConfig.MINIMUM_LOG_LEVEL);

        // Unlike the debug check above, this comparison is case-sensitive, so only the exact type
        // "internal" checks for file logging.
        if (BuildConfig.BUILD_TYPE.equals("internal")) {
            Logger.checkIfFileLoggingEnabled();
        }

        // Enable Ability to Store Securely
        SecureSharedPreferences.init(this);

        // Register network state receiver and init singletons
        initApplication();

    }

    /**
     * Registers the receiver, then initializes the singletons, then the BLE library. Subclasses
     * can override it to change or extend this sequence.
     */
    protected void initApplication() {
        registerReceiver(new NetworkStateReceiver(), NetworkStateReceiver.getIntentFilter());
        initSingletons();

        BleLibrary.initLib(this, getAppVersionString());
    }

    protected void initSingletons() {
        GolfScorecardData.init(this);
        GolfRoundsData.init(this);
        // The HTTP client gets the same version string as the BLE library. Its response cache then
        // goes in the app's cache directory.
        TomTomHttpClient.init(getAppVersionString());
        TomTomHttpClient.initCache(getApplicationContext().getCacheDir());
        MySportsWeb.init(this);
        DoggerUpload.init(this);

        // Everything inside this listener waits for the config response, so work that needs the
        // URL provider or the config is deferred until then.
        MySportsWebService.getInstance().initConfig(this.getApplicationContext(), new TomTomHttpClient.HttpResponseListener()
        {
            @Override
            public void onResponseReceived()
            {
                Logger.info(TAG, "debugLog: initUrlProvider called from MySportsApp.initSingletons with config from configUrl");
                // The URL provider is built from the watch config URL JSON kept in BLE
                // preferences.
                MySportsWebService.getInstance().initUrlProvider(BleSharedPreferences.getCurrentWatchConfigUrlJson());
                // The upload helper was already initialized before the config request. It is
                // initialized again here, after the URL provider is set.
                DoggerUpload.init(AbstractMySportsApplication.this);
                // The event is posted only once the URL provider and upload helper are ready, so
                // subscribers see both.
                EventBus.getDefault().post(new ConfigFinishedEvent());

                // These two lines log the stored device information and its type; the type is
                // logged as null when no device information is stored.
                Logger.warning(TAG, "initSingletons d=" + BleSharedPreferences.getCurrentWatchDeviceInformation());
                Logger.warning(TAG, "initSingletons t=" + (BleSharedPreferences.getCurrentWatchDeviceInformation() == null ? null : BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType()));

                // A stored token is set on the shared interceptor, paired with the login URL. A
                // null token means nothing is set, and it also blocks the account check further
                // down.
                String userToken = MySportsSharedPreferences.getUserAuthorizationToken();
                if (userToken != null)
                {
                    TomTomHttpClient.getAuthorizationInterceptor().setUserToken(new TomTomHttpClient.UserToken(UrlProvider2.getLogInUrl(),userToken));
                }
                // The scheme is restored on its own, so a stored scheme is applied even when no
                // token is stored.
                String scheme = MySportsSharedPreferences.getUserAuthorizationScheme();
                if (scheme != null)
                {
                    TomTomHttpClient.getAuthorizationInterceptor().setUserScheme(scheme);
                }

                // Only the five band and sports watch types go on. A golf watch, any other type,
                // or no stored device information skips straight to the migration check.
                if (BleSharedPreferences.getCurrentWatchDeviceInformation() != null &&
                       ( BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType() == WatchDevice.WatchDeviceType.ACTIVITY_BAND
                        || BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType() == WatchDevice.WatchDeviceType.ACTIVITY_BAND_2
                        || BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType() == WatchDevice.WatchDeviceType.SPORTS_WATCH
                        || BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType() == WatchDevice.WatchDeviceType.SPORTS_WATCH_2
                        || BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType() == WatchDevice.WatchDeviceType.SPORTS_WATCH_3
                        ))
                {
                    PreferencesObject prefs = BleSharedPreferences.getCurrentWatchPreferencesObject(getApplicationContext());
                    // With no stored preferences object, only a log line is written and no account
                    // check is made.
                    if (prefs == null)
                    {
                        Logger.info(TAG,"No preferences file, move along...");
                    }
                    else
                    {
                        // Only whether the watch's token and secret are present is logged, as true
                        // or false, not their values.
                        Logger.warning(TAG, "initSingletons at=" + (prefs.getMySportsAuthToken() != null) + " sec=" + (prefs.getMySportsTokenSecret() != null));
                        Logger.info(TAG,"debugLog: AbstractMySportsApplication.initSingletons calling isDeviceOnMyAccount");
                        if(userToken != null)
                        {
                            // We only check if the user is logged in.
                            MySportsWebService.getInstance().isDeviceOnMyAccount(prefs.getMySportsAuthToken(), prefs.getMySportsTokenSecret());
                        }
                    }
                }
                // Runs on every config response, whatever the device type or login state.
                FastnetMigrationUtil.checkMigrationStatus(AbstractMySportsApplication.this);
            }
        });
    }

    /**
     * Takes the first space-separated token of the version name, joins it with an "a", a dot and
     * the first character of the build type, and caps the result at 16 characters.
     */
    public static String getAppVersionString() {
        String[] parsedVer =  BuildConfig.VERSION_NAME.split(" ");
        String versionName = StringHelper.join( "a", parsedVer[0], ".", BuildConfig.BUILD_TYPE.substring(0,1));
        // A longer result keeps its first 14 and last 2 characters. For example, a 20-character
        // result becomes characters 0–13 plus 18–19, which is exactly 16. The build-type letter,
        // joined last, is kept.
        if( versionName.length() > 16) {
            String start = versionName.substring(0, 14);
            String end = versionName.substring(versionName.length() - 2);
            versionName = start+end;
        }
        return versionName;
    }
}
