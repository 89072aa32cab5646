/*
 * Keeps an in-memory and on-disk copy of a signed-in user's sports data (workouts, goals,
 * measurements) fetched from a web service. It drives each refresh as a small state machine.
 * refresh() starts the machine, and each step sends one asynchronous request through
 * MySportsWebService. The matching onEvent handler checks the state, stores the result and calls
 * nextOperation() to advance, ending in IDLE, ERROR or INVALID_CREDENTIALS, each announced by a
 * local broadcast. Workouts arrive page by page and are grouped by calendar month, with tracking
 * workouts kept apart; after every page, cache load or deletion, the month index, date range and
 * RecyclerView items are rebuilt. init() must run before getInstance(); a second part decides per
 * user whether to prompt migration to another app and opens its store page.
 */
package com.obsatro.mysports.web.mysports;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.util.SparseArray;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.event.preferences.NoCredentialsEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievedEvent;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.PreferencesObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.http.HttpResponseEvent;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.model.BodyCompositionGoal;
import com.obsatro.mysports.web.model.GoalToWorkoutTypeMap;
import com.obsatro.mysports.web.model.GoalTrackingProgress;
import com.obsatro.mysports.web.model.GoalWebProgress;
import com.obsatro.mysports.web.model.Measurements;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.mysports.web.model.WorkoutFactory;
import com.obsatro.mysports.web.model.WorkoutTracking;
import com.obsatro.mysports.web.model.WorkoutTrackingCollection;
import com.obsatro.util.DateHelper;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.UrlProvider2;
import com.obsatro.ws.model.GoalTarget;
import com.obsatro.ws.model.MySportsGoalResponse;
import com.obsatro.ws.model.MySportsGoalsResponse;
import com.obsatro.ws.model.User;
import com.obsatro.ws.mysports.event.AccountsMergedEvent;
import com.obsatro.ws.mysports.event.GetGoalsEvent;
import com.obsatro.ws.mysports.event.GetUpdateVersionInfoEvent;
import com.obsatro.ws.mysports.event.GetUserEvent;
import com.obsatro.ws.mysports.event.GetWorkoutsEvent;
import com.obsatro.ws.mysports.event.LoginEvent;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a singleton pattern class that handles the web communication with the MySports
 * website. When the application is started, it should get the user, workouts and goals.
 */
public class MySportsWeb {

    private static final String TAG = "MySportWeb";

    /**
     * Sent when the machine reaches IDLE; the next two actions mark the ERROR and
     * INVALID_CREDENTIALS end states. All three go through LocalBroadcastManager, so only
     * receivers registered in this process get them.
     */
    public static final String ACTION_WORKOUTS_UPDATED
            = "com.obsatro.mysports.web.ACTION_WORKOUTS_UPDATED";
    public static final String ACTION_WORKOUTS_UPDATE_FAILED
            = "com.obsatro.mysports.web.ACTION_WORKOUTS_UPDATE_FAILED";
    public static final String ACTION_INVALID_CREDENTIALS
            = "com.obsatro.mysports.web.ACTION_INVALID_CREDENTIALS";

    /**
     * Key of the array of workouts in each workout page body; the next key names the preferences
     * object inside the user body read by processUserJson.
     */
    public static final String JSON_PATH_WORKOUTS_ARRAY = "workouts";
    public static final String JSON_PATH_USER_PREFS = "user_prefs";

    /**
     * Set once by init() and never cleared, so later init() calls reuse it and only refresh the
     * package name.
     */
    private static MySportsWeb sInstance;

    private Context mContext;

    /**
     * True from the moment refresh() starts the machine until a final state (IDLE, ERROR,
     * INVALID_CREDENTIALS or an unhandled one) is reached; while true, refresh() refuses to start
     * again. getUser's fail-fast path also clears it.
     */
    private boolean mRefreshing;
    /**
     * Current step of the refresh machine. The event handlers compare it with the step they serve
     * and ignore responses that arrive in any other state.
     */
    private MySportsState mState = MySportsState.STARTING_UP;
    /**
     * Non-tracking workouts keyed by the first day of their month, as produced by
     * DateHelper.firstDayOfMonth; sortWorkouts keeps each list newest first. Concurrent types let
     * callers of getGroupedWorkoutsMap iterate while this class adds or swaps lists.
     */
    private ConcurrentHashMap<Date,CopyOnWriteArrayList<Workout>> mGroupedWorkouts;
    /**
     * Position to month start: 0 holds the newest month, and each following key is one month
     * earlier, down to the oldest month. Months without workouts still get a key.
     */
    private SparseArray<Date> mWorkoutGroups;
    /**
     * Workouts that are WorkoutTracking instances are kept here instead of in the month map; goal
     * progress and the last body composition are read from them.
     */
    private WorkoutTrackingCollection mTrackingWorkouts;
    private MySportsGoalsResponse mGoals;
    private Measurements mMeasurements;
    private boolean mIsMetric;
    /**
     * Stays true until a user profile is parsed, and is set back to true whenever the profile
     * lacks its unit keys.
     */
    private boolean mIsCalories = true;

    /**
     * Three files in app-private storage holding Java-serialized objects. The workout file is a
     * stream of workouts ended by a null, and the other two hold one object each.
     */
    private static final String WORKOUT_CACHE_FILENAME = "workoutcache.bin";
    private static final String GOAL_CACHE_FILENAME = "goalcache.bin";
    private static final String MEASUREMENTS_CACHE_FILENAME = "measurementscache.bin";
    private static final String JSONPATH_MEASUREMENTS = "measurements";

    private static final boolean FASTNET_MIGRATION_PROCEDURE_ACTIVE = true;
    private static final String GOOGLE_PLAY_FASTNET_PACKAGE = "com.obsatro.Sports";
    private static final String FASTNET_MIGRATION_ACTION_SUPPORTS_GOLF =
            "com.obsatro.sports.SUPPORTS_GOLF";
    private static final String FASTNET_MIGRATION_MARKET_URL_PREFIX_APP =
            "market://details?id=";
    private static final String FASTNET_MIGRATION_MARKET_URL_PREFIX_BROWSER =
            "http://play.google.com/store/apps/details?id=";
    private static final String JSON_KEY_MIGRATED_TO_FASTNET
            = "mobile_app_migrated_to_fastnet";

    private static final String JSON_KEY_DISPLAY_FLAGS = "display_flags";

    /**
     * Static, so it keeps its value across instances for the life of the process. It starts at the
     * Play Store default, and refreshFastnetPackageName swaps it for the web service's name only
     * while the default is still set.
     */
    private static String mFastnetPackageName = GOOGLE_PLAY_FASTNET_PACKAGE;
    /**
     * Fallback names for isFastnetApplicationInstalled, matched by substring against installed
     * package names.
     */
    private static final String[] mFastnetPackageNameCandidates = {
            "com.obsatro.sportsapp",
            "com.obsatro.Sports"};

    /**
     * Report whether each cache was loaded or written successfully. getCacheFromDisk,
     * writeWorkoutsToDisk, onEvent(GetWorkoutsEvent) and clear() set them.
     */
    private boolean mAreWorkoutsSavedInCache;
    private boolean mAreGoalsSavedInCache;
    private boolean mAreMeasurementsSavedInCache;

    /**
     * Derived by processGoals from the active goals and the current workouts, and left unchanged
     * when no active goal or target exists for today.
     */
    private GoalTrackingProgress mGoalTrackingProgress;
    private GoalWebProgress mWebGoalTrackingProgress;
    private Date mLatestWorkoutDate;
    private Date mOldestWorkoutDate;
    private int mNumberOfActiveMonths;
    private Measurements.BodyComposition mLastBodyComposition;
    private LatestVersionInfo mLatestVersionInfo;

    /**
     * Flat list the UI binds to: one top item, then for each month a header followed by that
     * month's workouts. calculateRecyclerViewData rebuilds it in place, and the constructor's
     * cache load fills it first.
     */
    public CopyOnWriteArrayList<RecyclerViewData> mRecyclerViewData;
    private BodyCompositionGoal mBodyGoal;

    /** Guards the processing of workout pages.
     */
    private static final Object mProcessingWorkoutsLock = new Object();

    /**
     * Receives showMessage() from the migration check; when null, the check still runs but nothing
     * is shown.
     */
    private IFastnetMigrationNagger mFastnetMigrationNagger = null;
    /**
     * Passed to the weekly progress and web goal calculations and overwritten by the user
     * profile's week_start_day.
     */
    private String mStartDayOfWeek = "sunday";

    /**
     * Uses the application context so the singleton does not hold on to an activity. Registers for
     * bus events, then loads the disk caches so data is available before the first refresh
     * finishes.
     */
    protected MySportsWeb(Context con) {
        mContext = con.getApplicationContext();
        mGroupedWorkouts = new ConcurrentHashMap<Date,CopyOnWriteArrayList<Workout>>();
        mWorkoutGroups = new SparseArray<Date>();
        mTrackingWorkouts = new WorkoutTrackingCollection();
        EventBusHelper.registerSafe(this);
        getCacheFromDisk();
    }

    /**
     * Throws instead of creating the instance because creation needs a Context, which only init()
     * receives.
     */
    public static MySportsWeb getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Get instance called before init");
        }
        return sInstance;
    }

    /**
     * Creates the singleton only once. A stored authorization token is handed back to the web
     * service so requests are authorized without a new login.
     */
    public static void init(Context con) {
        Logger.info(TAG, "debugLog: MySportsWeb.init sInstance = " + sInstance);
        if (sInstance == null) {
            sInstance = new MySportsWeb(con);
            //restore a stored login
            String authorizationToken = MySportsSharedPreferences.getUserAuthorizationToken();
            String authorizationScheme = MySportsSharedPreferences.getUserAuthorizationScheme();
            if (authorizationToken != null) {
                MySportsWebService.getInstance().loggedIn(authorizationToken, authorizationScheme);
            }
        }
        // Runs on every init() call, including repeated ones, so a package name the web service
        // learned after the first call can still be picked up.
        sInstance.refreshFastnetPackageName();
    }

    /**
     * When the application is started, it should get the user, workouts and goals and when the
     * app is brought back to the foreground. All communication with the webservice is done in
     * background. This function will call the WS and decide which operations to call next.
     */
    public synchronized void refresh() {
        Logger.info(TAG, "debugLog: refresh called " + getState());
        // Both conditions are needed: without network the first request would fail, and a second
        // start while running would reset mState under in-flight requests.
        boolean isNetworkConnected = NetworkUtil.checkConnectivity(mContext);
        if (!mRefreshing && isNetworkConnected) {
            mRefreshing = true;
            Logger.info(TAG, "debugLog: Starting refresh currentState = " + getState());
            // Resets from whatever end state the previous run left, so nextOperation() moves on to
            // GETTING_USER.
            setState(MySportsState.STARTING_UP);
            nextOperation();
        } else {
            Logger.debug(TAG, "debugLog: refresh call ABORTED. mRefreshing: " + mRefreshing
                    + " Network connected: " + isNetworkConnected);
            Logger.error(TAG, "Web state machine NOT STARTED. It's either already running, or the"
                    + " network connection is out.");
        }
    }

    /**
     * Clears the data in memory and the workout and goal caches on disk.
     */
    public void clear() {
        // Clears the collections and derived dates, then writes the empty workout list and the
        // null goals to disk, so the next cache load starts empty. The measurements file is not
        // rewritten here.
        mGroupedWorkouts.clear();
        mWorkoutGroups.clear();
        mTrackingWorkouts.clear();
        mMeasurements = null;
        mGoals = null;
        mLatestWorkoutDate = null;
        mOldestWorkoutDate = null;
        mNumberOfActiveMonths = 0;
        mAreWorkoutsSavedInCache = false;
        mAreGoalsSavedInCache = false;
        mAreMeasurementsSavedInCache = false;
        writeWorkoutsToDisk();
        writeGoalsToDisk();
    }

    /**
     * Returns the total workout count for debugging
     */
    public int getWorkoutCount() {
        // Counts only the month-grouped workouts; tracking workouts are not included.
        int workoutCount = 0;
        Iterator wkIterator = mGroupedWorkouts.values().iterator();
        while (wkIterator.hasNext()) {
            CopyOnWriteArrayList<Workout> workouts = (CopyOnWriteArrayList<Workout>) wkIterator.next();
            workoutCount = workoutCount + workouts.size();
        }
        Logger.info(TAG,"Workout count " + workoutCount);
        return workoutCount;
    }

    /**
     * Removes a item from memory, for example when the workout has been deleted
     * @param workoutToRemove
     */
    private void removeWorkout(Workout workoutToRemove) {
        // Workouts are matched by self link, so a workout without one cannot be matched and is
        // ignored.
        if (workoutToRemove == null || workoutToRemove.getSelfLink() == null) {
            return;
        }
        Enumeration<Date> enumerator = mGroupedWorkouts.keys();
        while (enumerator.hasMoreElements()) {
            boolean workoutFound = false;
            Date key = enumerator.nextElement();
            // A new list without the matching workout is built and swapped in, rather than
            // removing from the shared list.
            CopyOnWriteArrayList<Workout> workoutsCopy = new CopyOnWriteArrayList<Workout>();
            CopyOnWriteArrayList<Workout> workouts = mGroupedWorkouts.get(key);
            Workout workout;
            Iterator<Workout> workoutIt = workouts.iterator();
            while (workoutIt.hasNext()) {
                workout = workoutIt.next();
                if (!workoutToRemove.getSelfLink().equals(workout.getSelfLink())) {
                    workoutsCopy.add(workout);
                } else {
                    workoutFound = true;
                }
            }
            if (workoutFound) {
                // The three-argument replace swaps the list only if the map still holds the list
                // read above. If another writer replaced it meanwhile, nothing changes.
                mGroupedWorkouts.replace(key, workouts, workoutsCopy);
                // Stops at the first month containing the link; every copy with that link in that
                // month is dropped, and other months are not searched.
                return;
            }
        }

    }
    /**
     * Returns the user's goals
     * @return
     */
    public MySportsGoalsResponse getGoals() {
        return mGoals;
    }

    public boolean areWorkoutsSavedInCache() {
        return mAreWorkoutsSavedInCache;
    }

    public boolean areGoalsSavedInCache() {
        return mAreGoalsSavedInCache;
    }

    public boolean areMeasurementsSavedInCache() {
        return mAreMeasurementsSavedInCache;
    }

    public MySportsState getState() {
        return mState;
    }

    /**
     * Only a real change is logged. getUser's fail-fast path assigns mState directly and skips
     * this log.
     */
    private void setState(MySportsState state) {
        if (mState != state) {
            mState = state;
            Logger.info(TAG, "MySportsWebState changed to:" + mState);
        }
    }

    /**
     * State handling
     */
    protected synchronized void nextOperation() {
        // Called recursively from several cases; the monitor is reentrant, so the nested calls do
        // not block. Each call moves one step by MySportsState.next(), then starts the work for
        // the new state, and the matching event handler calls back here when that work finishes.
        setState(mState.next());
        Logger.info(TAG, "debugLog: About to perform operation relating to state:" + mState);
        switch (mState) {
            case STARTING_UP:
                nextOperation();
                break;
            case GETTING_USER:
                getUser();
                break;
            case GETTING_UPDATE_VERSION_INFO:
                getUpdateVersionInfo();
                break;
            case GETTING_GOALS:
                retrieveGoals();
                break;
            case GETTING_WORKOUTS:
                reloadWorkouts();
                break;
            // Persists workouts and goals only, then moves on to IDLE. Measurements parsed from
            // the pages are not written at this step.
            case WRITE_CACHE_TO_DISK:
                writeWorkoutsToDisk();
                writeGoalsToDisk();
                nextOperation(); // goes to the next state
                break;
            // Each end state clears mRefreshing so refresh() may start again, then tells listeners
            // how the run ended.
            case IDLE:
                mRefreshing = false;
                broadcast(ACTION_WORKOUTS_UPDATED);
                break;
            case ERROR:
                mRefreshing = false;
                broadcast(ACTION_WORKOUTS_UPDATE_FAILED);
                break;
            case INVALID_CREDENTIALS:
                mRefreshing = false;
                broadcast(ACTION_INVALID_CREDENTIALS);
                break;
            // Reached for DISCONNECTED, which no case handles; the machine stops without a
            // broadcast.
            default:
                mRefreshing = false;
                Logger.error(TAG, "Unhandled state :" + mState);
        }
    }

    /**
     * The intent carries only the action, so receivers must read results through this singleton's
     * getters.
     */
    private void broadcast(String intentString) {
        Intent broadcast = new Intent(intentString);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        Logger.info(TAG, "Sent local broadcast " + intentString);
    }

    private void handleMySportsError(HttpResponseEvent event) {
        int responseCode = event.getResponseCode();
        Logger.warning(TAG, "Got MySports Error: " + event + " code=" + responseCode);
        Logger.info(TAG, "debugLog: Got MySports Error: " + event + " code=" + responseCode);
        // 401 restarts the login flow and goes on with GETTING_USER. 403 does the same clean-up
        // but ends in INVALID_CREDENTIALS. Every other code ends in ERROR.
        switch (responseCode) {
            case 401:
                Logger.info(TAG, "debugLog: calling login from handleMySportsError");
                login();
                break;
            case 403:
                Logger.error(TAG, "debugLog: handleMySportsError => setting state to invalid credentials");
                // login() sets STARTING_UP; the state set next overrides it, and nextOperation()
                // then stays on INVALID_CREDENTIALS because that state's next() returns itself,
                // sending the invalid-credentials broadcast.
                login();
                setState(MySportsState.INVALID_CREDENTIALS);
                break;
            default:
                Logger.info(TAG, "debugLog: handleMySportsError. Setting state to error. Response code: " +
                        responseCode);
                setState(MySportsState.ERROR);
        }
        // For 401 the state is STARTING_UP, so this moves to GETTING_USER and calls getUser(). For
        // ERROR and INVALID_CREDENTIALS it reaches the matching end case, which clears mRefreshing
        // and broadcasts.
        nextOperation();
    }

    /**
     * Wipes all local data and credentials first, then sets STARTING_UP so the next LoginEvent is
     * accepted. The posted LoginScreenEvent lets listeners show the login screen.
     */
    public void login() {
        Logger.info(TAG, "debugLog: login called");
        Logger.info(TAG, "debugLog: login calling logout");
        logout();
        setState(MySportsState.STARTING_UP);
        EventBus.getDefault().post(new LoginScreenEvent());
    }

    /**
     * Clears the caches before dropping the stored user and tokens, and unpairs the current watch.
     * The web service is told last that the session ended.
     */
    public void logout() {
        Logger.debug(TAG, "debugLog: logout called");
        clear();
        TomTomHttpClient.clearCache(mContext.getCacheDir());
        MySportsWebService.getInstance().initUrlProvider(null);
        BleSharedPreferences.unpairCurrentWatch();
        MySportsSharedPreferences.setUser(null);
        MySportsSharedPreferences.setUserEmail(null);
        MySportsSharedPreferences.setUserAuthorizationToken(null);
        MySportsSharedPreferences.setUserAuthorizationScheme(null);
        MySportsWebService.getInstance().loggedOut();
    }


    /**
     * A merged account invalidates the current session and data, so the full login flow is
     * restarted.
     */
    public void onEvent(AccountsMergedEvent event) {
        Logger.debug(TAG, "debugLog: AccountsMergedEvent");
        login();
    }

    /**
     * Puts the machine where onEvent(LoginEvent) expects it, whatever state a running refresh had
     * reached.
     */
    public void onEvent(LoginScreenEvent event) {
        Logger.info(TAG, "debugLog: preparing for login.");
        setState(MySportsState.STARTING_UP);
    }

    public void onEvent(LoginEvent event) {

        Logger.info(TAG, "debugLog: LoginEvent = isSuccessful: " + event.isSuccessful());
        Logger.info(TAG, "debugLog: LoginEvent = isBearerTokenEmpty: " + event.getBearerToken().isEmpty());
        Logger.info(TAG, "debugLog: LoginEvent = " + mState.name());

        // A login result is only acted on right after login() or a LoginScreenEvent; later ones
        // are logged and dropped.
        if (mState == MySportsState.STARTING_UP) {
            // Because the state becomes GETTING_USER before nextOperation() runs, that call moves
            // past GETTING_USER to GETTING_UPDATE_VERSION_INFO or IDLE without sending a user
            // request.
            setState(MySportsState.GETTING_USER);
            Logger.warning(TAG, "LoginEvent " + event + " status=" + event.getResponseCode()
                    + " body=" + event.getBodyString());
            if (event.isSuccessful()) {
                // The pair's first element is the token and the second the scheme. Both must be
                // present, otherwise the response is handled as an error by its code.
                Pair<String, String> schemeAndToken = event.getAuthTokenAndScheme();
                String token = schemeAndToken.first;
                String scheme = schemeAndToken.second;
                if (scheme != null && token != null) {
                    Logger.debug(TAG, "setting scheme " + scheme);
                    MySportsSharedPreferences.setUserAuthorizationScheme(scheme);
                    MySportsSharedPreferences.setUserAuthorizationToken(token);
                    MySportsWebService.getInstance().loggedIn(token, scheme);
                    //Look if there is a need to migrate
                    FastnetMigrationUtil.checkMigrationStatus(mContext);
                    nextOperation();
                } else {
                    handleMySportsError(event);
                }
            } else {
                handleMySportsError(event);
            }
        } else {
            Logger.error(TAG, "Got LOGIN while " + mState.name());
        }
    }

    /* *
     * Retrieve the user info from the web
     */
    protected void getUser() {
        // An empty or missing token fails at once rather than sending a request that could only be
        // refused. The response arrives later as a GetUserEvent.
        String auth = TomTomHttpClient.getAuthorizationInterceptor().getUserToken();
        if (auth != null && !auth.equals("")) {
            Logger.debug(TAG, "getuser " + this);
            MySportsWebService.getInstance().getUser();
        }
        else{
            Logger.error(TAG, "isLoggedIn: no authorization tokens, fail fast");
            // ERROR.next() returns ERROR, so the following nextOperation() reaches the ERROR case
            // and broadcasts the failure.
            mState = MySportsState.ERROR;
            mRefreshing = false;
            nextOperation(); // goes to the next state
        }
    }

    /**
     * The machine leaves this state through onEvent(GetUpdateVersionInfoEvent), or at once when
     * the revision is not a number and no request is sent.
     */
    protected void getUpdateVersionInfo() {
        Logger.debug(TAG, "getUpdateVersionInfo " + this);
        // Only a numeric hardware revision yields a product id; the response comes back through
        // onEvent(GetUpdateVersionInfoEvent), which advances the machine.
        DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if (dio != null) {
            try {
                String reverseHexProductId = getReverseHexProductId(dio);
                if (reverseHexProductId != null) {
                    MySportsWebService.getInstance().getUpdateVersionInfo(reverseHexProductId);
                }
            } catch (NumberFormatException nfe) {
                //the hardware revision is not a number
                nextOperation();
            }
        }
    }

    public void openReleaseNotes() {
        DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if (dio != null) {
            try {
                String reverseHexProductId = getReverseHexProductId(dio);
                if (reverseHexProductId != null) {
                    Uri uri = Uri.parse(UrlProvider2.getReleaseNotesUrl(reverseHexProductId));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Starting an activity from the application context rather than an activity
                    // requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } catch (NumberFormatException nfe) {

            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-decimal revision, and both
     * callers catch it. Example: revision "305419896" is 0x12345678, split into bytes 78, 56, 34,
     * 12 and formatted as "78563412".
     */
    private String getReverseHexProductId(DeviceInformationObject dio) {
        String productId = dio.getHardwareRevision();
        int productIdInteger = Integer.parseInt(productId);
        //the revision is formatted least significant byte first
        byte[] bytes = new byte[] {
                (byte) (productIdInteger & 0xFF),
                (byte) ((productIdInteger >> 8) & 0xFF),
                (byte) ((productIdInteger >> 16) & 0xFF),
                (byte) ((productIdInteger >> 24) & 0xFF)
        };
        // Formatter prints negative bytes as unsigned, so each byte always gives exactly two
        // upper-case hex digits and the result is eight characters.
        return String.format(Locale.US, "%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    protected void retrieveGoals() {
        Logger.debug(TAG, "getGoals " + this);
        MySportsWebService.getInstance().getGoals();
    }

    public void onEvent(GetUserEvent event) {
        handleGetUserEvent(event);
    }

    /**
     * Received an event about the user info from the webservice
     * @param event
     */
    protected void handleGetUserEvent(GetUserEvent event) {
        // Accepts the user only while GETTING_USER; a success without a body is treated like an
        // HTTP error of the same code.
        if (mState == MySportsState.GETTING_USER) {
            Logger.info(TAG, "getUserEvent " + event);
            if (event.isSuccessful()) {
                String resultString = event.getBodyString();
                if (resultString != null) {
                    processUserJson(resultString);
                    // Runs after the profile is stored, so the per-e-mail migration bucket uses
                    // the fresh user.
                    checkFastnetMigrationStatus();
                    nextOperation(); // goes to the next state
                } else {
                    handleMySportsError(event);
                }

            } else {
                handleMySportsError(event);
            }
        } else {
            Logger.error(TAG, "Got USER while " + mState.name());
        }
    }

    /**
     * The User object is stored even when parsing returns null; only the e-mail update is skipped.
     * Units come from user_prefs.default: a distance of "km" or "m" means metric, and an energy of
     * "kcal" means calories.
     */
    private void processUserJson(String value) {
        try {
            User user = User.fromString(value);
            MySportsSharedPreferences.setUser(user);
            if (user != null) {
                MySportsSharedPreferences.setUserEmail(user.getEmail());
            }
            JSONObject json = new JSONObject(value);
            // Kept even if a later key is missing, because the assignment happens before the
            // exception.
            mStartDayOfWeek = json.getJSONObject(JSON_PATH_USER_PREFS).getString("week_start_day");
            String unitsString = json.getJSONObject(JSON_PATH_USER_PREFS).getJSONObject("default").getString("distance");
            mIsMetric = unitsString.equals("km") || unitsString.equals("m");
            mIsCalories = json.getJSONObject(JSON_PATH_USER_PREFS).getJSONObject("default").getString("energy").equals("kcal");
        } catch (JSONException e) {
            // Any missing key lands here: calories are assumed, and metric is chosen unless the
            // default locale's country is USA or GBR. Example: a French locale gives metric, a
            // British one gives imperial.
            mIsCalories = true;
            Logger.info(TAG, "No units in user profile defaulting to default for locale");
            if (!Locale.getDefault().getISO3Country().equals("USA")
                    && !Locale.getDefault().getISO3Country().equals("GBR")) {
                mIsMetric = true;
            } else {
                mIsMetric = false;
            }
        }
        Logger.info(TAG, "Using metric units? " + mIsMetric);
    }

    public void onEvent(GetGoalsEvent event) {
        handleGetGoalEvent(event);
    }

    /**
     * Recieved an event about the user's goals from the webservice
     * @param event
     */
    protected void handleGetGoalEvent(GetGoalsEvent event) {
        if (mState == MySportsState.GETTING_GOALS) {
            Logger.info(TAG, "GetGoalsEvent " + event);
            if (event.isSuccessful()) {
                processGoals(event.getMySportsGoalsResponse());
                checkFastnetMigrationStatus();
                nextOperation(); // goes to the next state
            } else {
                handleMySportsError(event);
            }
        } else {
            Logger.error(TAG, "Got GOAL while " + mState.name());
        }
    }

    /**
     * Store the goals and derive the goal progress from them
     * @param mySportsGoalsResponse
     */
    protected void processGoals(MySportsGoalsResponse mySportsGoalsResponse) {
        // A null response leaves the previous goals and progress untouched. Otherwise it stores
        // the goals and computes three results for today: tracking goal progress, the body goal,
        // and web goal progress.
        if (mySportsGoalsResponse != null) {

            mGoals = mySportsGoalsResponse;

            Date today = new Date(System.currentTimeMillis());
            MySportsGoalResponse activeGoal = mGoals.getActiveTrackingGoalForDate(today);
            if (activeGoal != null) {
                GoalTarget activeTarget = activeGoal.getTargetForDate(today);
                if (activeTarget != null) {
                    WorkoutTracking.Type workoutTrackingType = GoalToWorkoutTypeMap.getWorkoutType(activeGoal.getType());
                    mGoalTrackingProgress = new GoalTrackingProgress(workoutTrackingType);
                    Float dailyValue = activeGoal.getTargetForDate(today).getFloatValue();
                    mGoalTrackingProgress.setMaxDailyValue(dailyValue);
                    // The weekly limit is seven days of the daily target. Example: a daily target
                    // of 10000 gives a weekly maximum of 70000.
                    mGoalTrackingProgress.setMaxWeeklyValue(dailyValue * 7f);
                    // Current values come from the tracking workouts loaded so far, so they are
                    // only as recent as the last page or cache load.
                    if(mTrackingWorkouts != null){
                        mGoalTrackingProgress.setCurrentDailyValue(mTrackingWorkouts.getDailyProgress(workoutTrackingType, today));
                        mGoalTrackingProgress.setCurrentWeeklyValue(mTrackingWorkouts.getWeeklyProgress(workoutTrackingType, today, mStartDayOfWeek));
                    }
                    Logger.info(TAG, "Got goal progress " + mGoalTrackingProgress.getType());
                }
            }

            // Recomputed on every call, even when there is no active goal, from goals, tracking
            // workouts and measurements.
            mBodyGoal = new BodyGoalsExtractor(mGoals, mTrackingWorkouts, mMeasurements).extractBodyGoalInfo();

            MySportsGoalResponse activeWebGoal = mGoals.getActiveWebGoalForDate(today);
            if (activeWebGoal != null) {
                GoalTarget activeTarget = activeWebGoal.getTargetForDate(today);
                if (activeTarget != null) {
                    // Web goal progress is computed from the month-grouped workouts, not the
                    // tracking ones. Its maximum is the target's value parsed as a float.
                    WebGoalsExtractor webGoalsExtractor = new WebGoalsExtractor(activeWebGoal, mGroupedWorkouts, mStartDayOfWeek);
                    mWebGoalTrackingProgress = webGoalsExtractor.extractWebGoalInfo();
                    mWebGoalTrackingProgress.setMaxValue(Float.valueOf(activeTarget.getValue()));
                    Logger.info(TAG, "Got web goal progress " + mWebGoalTrackingProgress.getMySportsGoalResponse().getType());
                }
            }

        }
    }

    public boolean isMetric() {
        return mIsMetric;
    }

    public boolean isEnergyUnitCalories() {
        return mIsCalories;
    }

    /**
     * Get all the workouts from the webservice, starting with the first page.
     */

    private void reloadWorkouts() {
        // Passes null for the first page. Later pages are requested from onEvent(GetWorkoutsEvent)
        // using each page's next link.
        MySportsWebService.getInstance().getWorkouts(null);
    }

    /**
     * Receive an event about getting workouts from the web
     * @param event
     */
    public void onEvent(GetWorkoutsEvent event) {
            // Each successful page is merged; a next link requests another page while the state
            // stays GETTING_WORKOUTS, and the last page advances the machine to GETTING_GOALS.
            if (mState == MySportsState.GETTING_WORKOUTS) {
                Logger.info(TAG, "getWorkoutsEvent " + event);
                if (event.isSuccessful()) {
                    String resultString = event.getBodyString();
                    if (resultString != null) {
                        String nextLink = processWorkoutJson(event.getUri(), resultString, event.isFirstRequest());
                        if (nextLink != null) {
                            Logger.info(TAG, "Getting workouts url " + nextLink);
                            // A relative next link is resolved against the URI of the page just
                            // received.
                            MySportsWebService.getInstance().getWorkouts(event.getUri().resolve(nextLink));
                        } else {
                            Logger.info(TAG, "Finished parsing all workouts");
                            nextOperation(); // goes to the next state
                        }
                        // Set after every successfully received page, before the workouts are
                        // written at WRITE_CACHE_TO_DISK.
                        mAreWorkoutsSavedInCache = true;
                    } else {
                        handleMySportsError(event);
                    }
                } else {
                    handleMySportsError(event);
                }
            } else {
                Logger.error(TAG, "Got WORKOUTS while " + mState.name());
            }
        }

    /**
     * Merges one page of workouts into the collections and returns the page's next link, or null
     * on the last page. The first page replaces everything loaded before, including cache
     * contents. All derived values are rebuilt from the whole merged set after each page, so the
     * UI sees a consistent partial result.
     */
    public String processWorkoutJson(URI baseUri, String value, boolean isFirstRequest) {
        synchronized (mProcessingWorkoutsLock) {
            // Only the first page resets the collections; later pages add to them.
            if (isFirstRequest) {
                if (mGroupedWorkouts == null) {
                    mGroupedWorkouts = new ConcurrentHashMap<Date,CopyOnWriteArrayList<Workout>>();
                    mWorkoutGroups = new SparseArray<Date>();
                    mTrackingWorkouts = new WorkoutTrackingCollection();
                } else {
                    mGroupedWorkouts.clear();
                    mWorkoutGroups.clear();
                    mTrackingWorkouts.clear();
                }
            }

            // Reset before parsing so a page that fails to parse leaves these empty rather than
            // stale.
            mLatestWorkoutDate = null;
            mOldestWorkoutDate = null;
            String nextLink;
            mNumberOfActiveMonths = 0;
            JSONArray workouts;
            JSONObject json;

            //Get the next link for further jsondocuments
            try {
                json = new JSONObject(value);
                workouts = json.getJSONArray(JSON_PATH_WORKOUTS_ARRAY);

                // Measurements are replaced only when a page carries them; pages without them keep
                // the earlier value.
                if(json.has(JSONPATH_MEASUREMENTS)){
                    JSONObject measurementsObject = json.getJSONObject(JSONPATH_MEASUREMENTS);
                    mMeasurements = new Measurements(measurementsObject);
                }
                // optString with a null default returns null when "next" is absent, which marks
                // the last page. A missing "links" object throws and is treated like an unparsable
                // page.
                nextLink = json.getJSONObject("links").optString("next", null);
                Logger.info(TAG, "Got " + workouts.length() + " workouts in this page next " + nextLink);
            } catch (JSONException e) {
                Logger.error(TAG, "Error getting workouts " + e);
                // A page that cannot be parsed returns null and sets ERROR, so the caller ends
                // paging and reports the failure without writing the cache. A single bad workout
                // below is instead logged and skipped.
                setState(MySportsState.ERROR);
                return null;
            }

            //Parse the workouts
            for (int i = 0; i < workouts.length(); i++) {
                try {
                    Workout workout = new WorkoutFactory().createWorkout(baseUri, workouts.getJSONObject(i));
                    if (workout instanceof WorkoutTracking) {
                        addToTrackingWorkouts((WorkoutTracking) workout);
                    } else {
                        addToGroupedWorkouts(workout);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to parse workout " + i + " in this page due to exception " + e.getMessage());
                }
            }
            // Sorting must come before calculateRecyclerViewData, whose month order reads each
            // list's first (newest) workout.
            sortWorkouts();
            mBodyGoal = new BodyGoalsExtractor(mGoals, mTrackingWorkouts, mMeasurements).extractBodyGoalInfo();
            Logger.info(TAG, "Total workouts parsed successfully " + mGroupedWorkouts.size());
            calculateLatestWorkoutDate();
            calculateOldestWorkoutDate();
            calculateNumberOfActiveMonths();
            calculateWorkoutGroups();
            calculateRecyclerViewData();
            mLastBodyComposition = extractLastBodyCompositionWorkout();

            return nextLink;
        }
    }

    public BodyCompositionGoal getCurrentBodyCompositionGoal() {
        return mBodyGoal;
    }

    /**
     * The month key is the first day of the workout's month, so all workouts from one month share
     * a list. Example: two workouts on different days of the same month both land under that
     * month's first day.
     */
    private void addToGroupedWorkouts(Workout workout) {
        Date start = DateHelper.firstDayOfMonth(workout.getDate());
        CopyOnWriteArrayList<Workout> workoutArray = mGroupedWorkouts.get(start);
        if (workoutArray == null) {
            Logger.info(TAG, "WorkoutDate *********** " + start);
            workoutArray = new CopyOnWriteArrayList<Workout>();
            mGroupedWorkouts.put(start, workoutArray);
        }
        Logger.info(TAG, "Total groups " + mGroupedWorkouts.size());
        workoutArray.add(workout);
    }

    private void addToTrackingWorkouts(WorkoutTracking workoutTracking) {
        mTrackingWorkouts.add(workoutTracking);
    }


    /* get workouts from disk while we wait for the web request to finish */
    protected void getCacheFromDisk() {
        // Empties memory first so a missing or broken cache leaves empty collections, not
        // leftovers.
        mGroupedWorkouts.clear();
        mWorkoutGroups.clear();
        mTrackingWorkouts.clear();
        mGoals = null;
        mMeasurements = null;
        FileInputStream fis = null;
        MySportsGoalsResponse goals = null;
        try {
            fis = mContext.openFileInput(WORKOUT_CACHE_FILENAME);
            ObjectInputStream is = new ObjectInputStream(fis);
            // Reads until the null that writeWorkoutsToDisk writes last. A file without it ends in
            // EOFException, an IOException, which marks the cache as not loaded but keeps the
            // workouts read so far.
            Workout workout = (Workout) is.readObject();
            while (workout != null) {
                if (workout instanceof WorkoutTracking) {
                    addToTrackingWorkouts((WorkoutTracking) workout);
                } else {
                    addToGroupedWorkouts(workout);
                }
                workout = (Workout) is.readObject();
            }   
            mAreWorkoutsSavedInCache = true;
            Logger.info(TAG, "Loaded " + mGroupedWorkouts.size() + " workouts from the cache.");
        } catch (IllegalArgumentException e) {
            mAreWorkoutsSavedInCache = false;
            Logger.info(TAG, "Failed to load workouts from cache " + e.getMessage());
        } catch (IOException e) {
            mAreWorkoutsSavedInCache = false;
            Logger.info(TAG, "Failed to load workouts from cache " + e.getMessage());
        } catch (ClassNotFoundException e) {
            // A class that can no longer be found leaves the saved-in-cache flag unchanged.
            Logger.warning(TAG, "Corrupt workout in workouts cache " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.info(TAG, "Failed to close workouts cache file " + e.getMessage());
                }
            }
        }
        // Derived values are built from the workouts alone here, then rebuilt after measurements
        // are loaded.
        sortWorkouts();
        Logger.info(TAG, "Total workouts parsed successfully " + mGroupedWorkouts.size());
        calculateLatestWorkoutDate();
        calculateOldestWorkoutDate();
        calculateNumberOfActiveMonths();
        calculateWorkoutGroups();
        calculateRecyclerViewData();
        mLastBodyComposition = extractLastBodyCompositionWorkout();

        try {
            fis = mContext.openFileInput(GOAL_CACHE_FILENAME);
            ObjectInputStream is = new ObjectInputStream(fis);
            // Kept in a local variable instead of mGoals, so processGoals at the end receives it
            // once measurements are also loaded.
            goals = (MySportsGoalsResponse) is.readObject();
            mAreGoalsSavedInCache = true;
            Logger.info(TAG, "Loaded goals from the cache.");
        } catch (IllegalArgumentException e) {
            mAreGoalsSavedInCache = false;
            Logger.info(TAG, "Failed to load goals from cache " + e.getMessage());
        } catch (IOException e) {
            mAreGoalsSavedInCache = false;
            Logger.info(TAG, "Failed to load goals from cache " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.warning(TAG, "Corrupt goals in workouts cache " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.info(TAG, "Failed to close workouts cache file " + e.getMessage());
                }
            }
        }

        // Unlike goals, measurements go straight into the field, because processGoals reads them
        // from there.
        try {
            fis = mContext.openFileInput(MEASUREMENTS_CACHE_FILENAME);
            ObjectInputStream is = new ObjectInputStream(fis);
            mMeasurements = (Measurements) is.readObject();
            mAreMeasurementsSavedInCache = true;
            Logger.info(TAG, "Loaded measurements from the cache.");
        } catch (IllegalArgumentException e) {
            mAreMeasurementsSavedInCache = false;
            Logger.info(TAG, "Failed to load measurements from cache " + e.getMessage());
        } catch (IOException e) {
            mAreMeasurementsSavedInCache = false;
            Logger.info(TAG, "Failed to load measurements from cache " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.warning(TAG, "Corrupt measurements in workouts cache " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.info(TAG, "Failed to close workouts cache file " + e.getMessage());
                }
            }
        }

        calculateLatestWorkoutDate();
        calculateOldestWorkoutDate();
        calculateNumberOfActiveMonths();
        calculateWorkoutGroups();
        calculateRecyclerViewData();

        // Runs last because the body goal and goal progress need the tracking workouts and
        // measurements loaded above.
        processGoals(goals);
    }

    /* write workouts to be persisted on disk */
    private void writeWorkoutsToDisk() {
        // Overwrites the file with all month-grouped workouts, then all tracking workouts, then a
        // terminating null that getCacheFromDisk uses to stop reading. A write failure clears the
        // saved-in-cache flag.
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = mContext.openFileOutput(WORKOUT_CACHE_FILENAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            Iterator wkIterator = mGroupedWorkouts.values().iterator();
            while (wkIterator.hasNext()) {
                CopyOnWriteArrayList<Workout> workouts = (CopyOnWriteArrayList<Workout>) wkIterator.next();
                Workout workout;
                Iterator<Workout> workoutIt = workouts.iterator();
                while (workoutIt.hasNext()) {
                    workout = workoutIt.next();
                    os.writeObject(workout);
                }
            }

            // Iterates a copy, so changes to the tracking collection during writing do not affect
            // the loop.
            ArrayList<WorkoutTracking> workoutsToWrite = new ArrayList<WorkoutTracking>(mTrackingWorkouts.getWorkoutTrackings());
            for (WorkoutTracking workoutTracking : workoutsToWrite) {
                os.writeObject(workoutTracking);
            }

            // Without this terminator the reader would end with an exception and mark the whole
            // cache as not loaded.
            os.writeObject(null);
            Logger.info(TAG, "Successfully wrote workouts cache to disk");
        } catch (FileNotFoundException e) {
            Logger.warning(TAG, "Failed to write workout cache" + e.getMessage());
            mAreWorkoutsSavedInCache = false;
        } catch (IOException e) {
            Logger.warning(TAG, "Failed to write workout cache" + e.getMessage());
            mAreWorkoutsSavedInCache = false;
        } finally {
            // Both streams are closed in the finally block so the file handle is released even
            // when serialization fails halfway.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Failed to close workout cache" + e.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Failed to close workout cache" + e.getMessage());
                }
            }
        }
    }

    /* write goals to be persisted on disk */
    private void writeGoalsToDisk() {
        // mGoals may be null, as after clear(); that null is written, and on the next load
        // processGoals ignores it.
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = mContext.openFileOutput(GOAL_CACHE_FILENAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(mGoals);
            os.writeObject(null);
            Logger.info(TAG, "Successfully wrote goals cache to disk");
        } catch (FileNotFoundException e) {
            Logger.warning(TAG, "Failed to write goals cache" + e.getMessage());
        } catch (IOException e) {
            Logger.warning(TAG, "Failed to write goals cache" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Failed to close goals cache" + e.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Failed to close goals cache" + e.getMessage());
                }
            }
        }
    }

    /* write measurements to be persisted on disk */
    private void writeMeasurementsToDisk() {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = mContext.openFileOutput(MEASUREMENTS_CACHE_FILENAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(mMeasurements);
            os.writeObject(null);
            Logger.info(TAG, "Successfully wrote measurements cache to disk");
        } catch (FileNotFoundException e) {
            Logger.warning(TAG, "Failed to write measurements cache" + e.getMessage());
        } catch (IOException e) {
            Logger.warning(TAG, "Failed to write measurements cache" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Failed to close measurements cache" + e.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "Failed to close measurements cache" + e.getMessage());
                }
            }
        }
    }

    private void calculateLatestWorkoutDate() {

        // The keys are month starts, so the result is the first day of the newest month, not the
        // date of the newest workout.
        Iterator<Date> keys = ((AbstractMap<Date, CopyOnWriteArrayList<Workout>>) mGroupedWorkouts).keySet().iterator();
        TreeSet<Date> sortedKeys = new TreeSet<Date>();
        while (keys.hasNext()) {
            Date d = keys.next();
            sortedKeys.add(d);
        }
        // Null when there are no month-grouped workouts, which makes the active-month count zero
        // and leaves the month index empty.
        mLatestWorkoutDate = (sortedKeys.size() > 0 ? sortedKeys.last() : null);
        Logger.info(TAG, "Latest workout date set to " + mLatestWorkoutDate);
    }

    public WorkoutTrackingCollection getTrackingWorkouts() {
        return mTrackingWorkouts;
    }

    public GoalTrackingProgress getGoalTrackingProgress() {
        return mGoalTrackingProgress;
    }

    public GoalWebProgress getWebGoalTrackingProgress() {
        return mWebGoalTrackingProgress;
    }
    public Date getLatestWorkoutDate() {
        return mLatestWorkoutDate;
    }

    private void calculateOldestWorkoutDate() {

        Iterator<Date> keys = ((AbstractMap<Date, CopyOnWriteArrayList<Workout>>) mGroupedWorkouts).keySet().iterator();
        TreeSet<Date> sortedKeys = new TreeSet<Date>();
        while (keys.hasNext()) {
            Date d = keys.next();
            sortedKeys.add(d);
        }
        // Same month-start keys as above, so this is the first day of the oldest month.
        mOldestWorkoutDate = (sortedKeys.size() > 0 ? sortedKeys.first() : null);
    }

    public Date getOldestWorkoutDate() {
        return mOldestWorkoutDate;
    }

    /**
     * Latest and oldest are both month starts; adding one counts both end months. Example: all
     * workouts in a single month gives the same date twice and, with a zero difference, one active
     * month.
     */
    private void calculateNumberOfActiveMonths() {
        Date startDate = getLatestWorkoutDate();
        Date endDate = getOldestWorkoutDate();
        if (startDate != null && endDate != null) {
            mNumberOfActiveMonths = DateHelper.getMonthDifference(endDate, startDate) + 1;
        } else {
            mNumberOfActiveMonths = 0;
        }
    }

    public int getNumberOfActiveMonths() {
        return mNumberOfActiveMonths;
    }

    /**
     * Walks back from the newest month one month at a time while the date is not before the oldest
     * month, so months without workouts still get a key.
     */
    private void calculateWorkoutGroups() {

        Date latestDate = getLatestWorkoutDate();
        Date oldestDate = getOldestWorkoutDate();
        if (latestDate != null && oldestDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(latestDate);
            int count = 0;
            // Both dates are first days of months, so the comparison steps cleanly month by month.
            // Example: newest month M and oldest M minus 2 fill keys 0, 1 and 2.
            while (cal.getTime().compareTo(oldestDate) >= 0) {
                mWorkoutGroups.put(count, DateHelper.firstDayOfMonth(cal.getTime()));
                Logger.info(TAG, "Count " + count + " date " + mWorkoutGroups.get(count));
                //Reduce one month from the calendar
                cal.add(Calendar.MONTH, -1);
                count++;
            }
        }

    }

    /**
     * Rebuilds the list in place so holders of the reference see the new items. Month groups are
     * ordered newest first, and each non-empty group adds a header, then its workouts in list
     * order.
     */
    private void calculateRecyclerViewData() {
        if (mRecyclerViewData == null) {
            mRecyclerViewData = new CopyOnWriteArrayList<RecyclerViewData>();
            mRecyclerViewData.add(new RecyclerViewTop());
        } else {
            mRecyclerViewData.clear();
            mRecyclerViewData.add(new RecyclerViewTop());
        }
        List<CopyOnWriteArrayList<Workout>> workoutGroups = new ArrayList<CopyOnWriteArrayList<Workout>>(mGroupedWorkouts.values());
        // Compares the first workout of each group in reverse, so newer months come first. This
        // relies on sortWorkouts having put each group's newest workout at position 0; empty or
        // null groups compare as equal.
        Comparator<CopyOnWriteArrayList<Workout>> groupComparator = new Comparator<CopyOnWriteArrayList<Workout>>() {
            @Override
            public int compare(CopyOnWriteArrayList<Workout> lhs, CopyOnWriteArrayList<Workout> rhs) {
                if (rhs == null || rhs.size() == 0 || lhs == null || lhs.size() == 0) {
                    return 0;
                }
                return rhs.get(0).getDate().compareTo(lhs.get(0).getDate());
            }
        };
        Collections.sort(workoutGroups, groupComparator);
        Iterator<CopyOnWriteArrayList<Workout>> groupIterator = workoutGroups.iterator();
        while(groupIterator.hasNext()) {
            CopyOnWriteArrayList<Workout> workouts = groupIterator.next();
            // The header gets the first workout's time, and RecyclerViewHeader shows only its
            // month name.
            if (workouts.size() != 0) {
                long l = workouts.get(0).getDate().getTime();
                mRecyclerViewData.add(new RecyclerViewHeader(l));
            }
            Workout workout;
            Iterator<Workout> workoutIterator = workouts.iterator();
            while (workoutIterator.hasNext()) {
                workout = workoutIterator.next();
                mRecyclerViewData.add(new RecyclerViewWorkout(workout));
            }
        }

    }

    public CopyOnWriteArrayList<RecyclerViewData> getRecyclerViewData() {
        return mRecyclerViewData;
    }

    public SparseArray<Date> getWorkoutGroups() {
        return mWorkoutGroups;
    }

    /**
     * Sorting the Workouts
     */
    private void sortWorkouts() {
        // Sorts each month list newest first. The list is copied to an array, sorted, and written
        // back with set(), because a CopyOnWriteArrayList iterator cannot modify the list.
        Iterator wkIterator = mGroupedWorkouts.values().iterator();
        while (wkIterator.hasNext()) {
            CopyOnWriteArrayList<Workout> workoutList = (CopyOnWriteArrayList<Workout>) wkIterator.next();
            Workout [] tmpArrayOfWorkouts = workoutList.toArray(new Workout [workoutList.size()]);
            Arrays.sort(tmpArrayOfWorkouts, new Comparator<Workout>() {
                @Override
                public int compare(Workout wo1, Workout wo2) {
                    int result = 0;
                    if (wo1 != null && wo2 != null) {
                        // Reversed arguments give descending dates; a null on either side compares
                        // as equal.
                        result = wo2.getDate().compareTo(wo1.getDate());
                    }
                    return result;
                }
            });
            for (int i = 0; i < tmpArrayOfWorkouts.length; i++) {
                workoutList.set(i, tmpArrayOfWorkouts[i]);
            }
        }
    }

    public ConcurrentHashMap<Date,CopyOnWriteArrayList<Workout>> getGroupedWorkoutsMap(){
        return mGroupedWorkouts;
    }

    /**
     * Only records the state; no broadcast is sent and mRefreshing is left unchanged.
     */
    public void onEvent(NoCredentialsEvent noCredsEvent) {
        Logger.info(TAG, "debugLog: no credentials found setting invalid credentials.");
        setState(MySportsState.INVALID_CREDENTIALS);
    }

    /**
     * Runs initTokens once the watch preferences are available.
     */
    public void onEvent(PreferencesRetrievedEvent prefsRetrievedEvent) {
        Logger.info(TAG, "preference received in my sports web ");
        initTokens();
    }

    /**
     * Stores the reply and advances whatever the current state is, unlike the other handlers,
     * which check mState first.
     */
    public synchronized void onEvent(GetUpdateVersionInfoEvent event) {
        Logger.debug(TAG, "Firmware: GetUpdateVersionInfoEvent");
        mLatestVersionInfo = new LatestVersionInfo();
        mLatestVersionInfo.latestVersion = event.getVersion();
        mLatestVersionInfo.latestVersionFiles = event.getFiles();
        Logger.debug(TAG, "Firmware: GetUpdateVersionInfoEvent latestVersion = " + mLatestVersionInfo.latestVersion);
        nextOperation();
    }

    public synchronized LatestVersionInfo getLatestVersionInfo() {
        return mLatestVersionInfo;
    }

    /**
     * Inner class filled by onEvent(GetUpdateVersionInfoEvent) and read through the synchronized
     * getter above.
     */
    public class LatestVersionInfo {
        public String latestVersion;
        public List<String> latestVersionFiles;
    }

    /**
     * The device-account check is sent only with a stored watch, its preferences and a user token.
     * The migration check runs in every case, even when no device information is stored.
     */
    public void initTokens() {
        DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
        PreferencesObject prefs = BleSharedPreferences.getCurrentWatchPreferencesObject(mContext);
        if (dio != null && prefs != null) {
            Logger.info(TAG, "debugLog: MySportsWeb.initTokens calling isDeviceOnMyAccount");
            String userToken = MySportsSharedPreferences.getUserAuthorizationToken();
            if(userToken != null) {
                MySportsWebService.getInstance().isDeviceOnMyAccount(prefs.getMySportsAuthToken(), prefs.getMySportsTokenSecret());
            }
        } else {
            Logger.warning(TAG, "Tokens not initialised! No preferences file found");
        }
        checkFastnetMigrationStatus(dio);
    }

    /**
     * Takes the first tracking workout, in collection order, with both fat and muscle arrays. It
     * scans that workout's days from last to first and returns the first day that has both values.
     * A parse error on the timestamp gives null instead of trying other workouts.
     */
    private Measurements.BodyComposition extractLastBodyCompositionWorkout() {
        for (int i = 0; i < mTrackingWorkouts.getWorkoutTrackings().size(); i++) {
            WorkoutTracking workoutTracking = mTrackingWorkouts.getWorkoutTrackings().get(i);
            Double[] fatValues = workoutTracking.getFatDailyValues();
            Double[] muscleValues = workoutTracking.getMuscleDailyValues();

            if (fatValues != null && muscleValues != null) {
                // The fat array's length sets the range, and the muscle array is read at the same
                // positions.
                for (int j = fatValues.length - 1; j >= 0; j--) {
                    Double lastFatValue = fatValues[j];
                    Double lastMuscleValue = muscleValues[j];

                    if (lastFatValue != null && lastMuscleValue != null) {
                        try {
                            Long lastBiaOffsetDateInMiliseconds = workoutTracking.getLastBiaOffsetDateInMiliseconds();
                            Logger.info(TAG, "BodyComposition: fat = " + lastFatValue + "  muscle = " + lastMuscleValue + " timeStampInMiliSeconds = " + lastBiaOffsetDateInMiliseconds);
                            return new Measurements.BodyComposition(lastFatValue, lastMuscleValue, lastBiaOffsetDateInMiliseconds);
                        } catch (ParseException e) {
                            Logger.error(TAG, "ParseException : Error getting body composition data " + e);
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    public Measurements.BodyComposition getLastBodyComposition() {
        return mLastBodyComposition;
    }

    /**
     * Removes the workout and rewrites the cache before rebuilding the derived values. Removal
     * keeps each list's order, so no re-sort is needed.
     */
    public void deleteFromCache(Workout workout) {
        removeWorkout(workout);
        writeWorkoutsToDisk();
        calculateLatestWorkoutDate();
        calculateOldestWorkoutDate();
        calculateNumberOfActiveMonths();
        calculateWorkoutGroups();
        calculateRecyclerViewData();
    }

    /**
     * type tells the adapter which view to use: 0 for a month header, 1 for a workout, 3 for the
     * top item.
     */
    public abstract static class RecyclerViewData {
        public final int type;

        public RecyclerViewData(int type) {
            this.type = type;
        }
    }

    public static class RecyclerViewHeader extends RecyclerViewData {
        public final String text;

        /**
         * DateFormat.format accepts a Number as milliseconds, so the month start is printed as the
         * full month name in the device language.
         */
        public RecyclerViewHeader(long groupDateAsLong) {
            super(0);
            DateFormat dateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
            this.text = dateFormat.format(groupDateAsLong);
        }
    }

    public static class RecyclerViewWorkout extends RecyclerViewData {
        public final Workout workout;

        public RecyclerViewWorkout(Workout workout) {
            super(1);
            this.workout = workout;
        }
    }

    public static class RecyclerViewTop extends RecyclerViewData {

        public RecyclerViewTop() {
            super(3);
        }

    }

    /**
     * True in either failed end state, so callers can tell a failed refresh from one still in
     * progress.
     */
    public boolean isWebTransferError() {
        return mState == MySportsState.ERROR || mState == MySportsState.INVALID_CREDENTIALS;
    }



    /**
     * Transitions follow declaration order through next(), so moving a constant changes the
     * sequence. The normal run is STARTING_UP, GETTING_USER, GETTING_UPDATE_VERSION_INFO,
     * GETTING_WORKOUTS, GETTING_GOALS, WRITE_CACHE_TO_DISK, IDLE.
     */
    public enum MySportsState {
        STARTING_UP,
        /**
         * Without a stored watch, or with a golf watch, the run skips version info, workouts and
         * goals and goes straight to IDLE.
         */
        GETTING_USER {
            @Override
            public MySportsState next() {
                DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
                return dio != null && dio.getWatchDeviceType() != WatchDevice.WatchDeviceType.GOLF_WATCH
                        ? GETTING_UPDATE_VERSION_INFO : IDLE;
            }
        },
        GETTING_UPDATE_VERSION_INFO,
        GETTING_WORKOUTS,
        GETTING_GOALS,
        WRITE_CACHE_TO_DISK,
        /**
         * End states return themselves, so nextOperation() on them only repeats the end handling.
         */
        IDLE {
            @Override
            public MySportsState next() {
                return IDLE;
            }
        },
        INVALID_CREDENTIALS {
            @Override
            public MySportsState next() {
                return INVALID_CREDENTIALS;
            }
        },
        ERROR {
            @Override
            public MySportsState next() {
                return ERROR;
            }
        },
        /**
         * As the last constant it must override next(), since the default would index past the end
         * of values().
         */
        DISCONNECTED {
            @Override
            public MySportsState next() {
                return DISCONNECTED;
            }
        };

        /**
         * Default step: the constant declared after this one.
         */
        public MySportsState next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Implemented by the UI to show the migration prompt. It is called from the HTTP callback,
     * which runs off the main thread.
     */
    public interface IFastnetMigrationNagger {
        void showMessage();
    }

    /**
     * Holds the value set by the last migration check, or 0 before any check.
     */
    public int getMigrationPercentage() {
        return mMigrationPercentage;
    }

    public void setFastnetMigrationNagger(IFastnetMigrationNagger nagger) {
        mFastnetMigrationNagger = nagger;
    }

    public void checkFastnetMigrationStatus() {
        checkFastnetMigrationStatus(BleSharedPreferences.getCurrentWatchDeviceInformation());
    }

    /**
     * Picks the golf or sports-watch percentage, does nothing when it is 0, and needs stored
     * device information. Users already migrated or shown the permanent screen are skipped.
     * Eligible users are bucketed by e-mail, and only then is the server asked whether the account
     * is already migrated.
     */
    private void checkFastnetMigrationStatus(DeviceInformationObject dio) {
        /* use the migration % for the right watch type (golf watch or sports watch) */
        if (FastnetMigrationUtil.isGolfWatch(dio)) {
            mMigrationPercentage = MySportsWebService.getInstance().getFastnetGolferMigrationPercentage();
            Logger.debug(TAG, "Fastnet: golfer migration...");
        } else {
            mMigrationPercentage = MySportsWebService.getInstance().getFastnetMigrationPercentage();
            Logger.debug(TAG, "Fastnet: sports watch migration...");
        }

        // A percentage of 0 turns the whole procedure off before any device check.
        if (mMigrationPercentage == 0) {
            // No migration pop-up is shown if the migration percentage is 0 - that means procedure
            // is not active.
            Logger.info(TAG, "Fastnet: migration procedure still not active!");
        } else if (dio != null) {
            Logger.debug(TAG,"Fastnet: user migrated: " + MySportsSharedPreferences.getUserMigratedToFastnet());
            // Both stored flags must be false for the prompt to be considered.
            if (!MySportsSharedPreferences.getUserMigratedToFastnet() &&
                    !MySportsSharedPreferences.getFastnetMigrationFullScreenPermanent()) {
                Logger.debug(TAG,"Fastnet: got migration percentage: " + mMigrationPercentage);
                // An AtomicBoolean because the HTTP callback below writes it from another thread.
                mIsFastnetMigrationPromptAllowed.set(allowedToShowFastnetMigrationMessage());
                Logger.debug(TAG,"Fastnet: should show message migration: " + mIsFastnetMigrationPromptAllowed);

                if (mIsFastnetMigrationPromptAllowed.get()) {
                    // Asynchronous: the answer arrives later on an HTTP client thread, after this
                    // method has returned.
                    MySportsWebService.getInstance().getUserSelf(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            Logger.error(TAG, "Fastnet: Unable to get user self. Setting migration flag to false");
                            // A failed request withdraws permission, so no prompt is shown.
                            mIsFastnetMigrationPromptAllowed.set(false);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (response == null && response.body() == null) {
                                Logger.error(TAG, "Fastnet: Response faulty.");
                            } else {
                                // body().string() consumes the response body, so it is read only
                                // once.
                                String json = response.body().string();
                                if (json == null || json.isEmpty()) {
                                    Logger.error(TAG, "Fastnet: Response json faulty.");
                                } else {
                                    try {
                                        JSONObject jObjDispFlags = new JSONObject(json).getJSONObject
                                                (JSON_KEY_DISPLAY_FLAGS);

                                        boolean isMigrated = false;
                                        try {
                                            // A missing flag falls back to whether the other app
                                            // is installed (see the catch).
                                            isMigrated = jObjDispFlags.getBoolean(JSON_KEY_MIGRATED_TO_FASTNET);
                                        } catch (JSONException ex) {
                                            Logger.exception(ex);

                                            /* key not found, check if the fastnet version is already installed */
                                            isMigrated = isFastnetApplicationInstalled();
                                            Logger.error(TAG, "Fastnet: JSON_KEY_MIGRATED_TO_FASTNET key probably not found. Checking if the app exists instead. FN app present: " + isMigrated);
                                        }
                                        Logger.debug(TAG, "Fastnet: Is already migrated to fastnet flag: " + isMigrated);
                                        // Permission is the reverse of the migrated flag.
                                        mIsFastnetMigrationPromptAllowed.set(isMigrated ? false : true);

                                        // A confirmed migration is stored so later checks stop
                                        // early at the shared-preference test.
                                        if (isMigrated) {
                                            MySportsSharedPreferences.setUserMigratedToFastnet(true);
                                        } else if (!isMigrated && mFastnetMigrationNagger != null) {
                                            Logger.debug(TAG, "Fastnet: showing message...FN nagger: " + mFastnetMigrationNagger);
                                            mFastnetMigrationNagger.showMessage();
                                        }
                                    } catch (JSONException e) {
                                        Logger.exception(e);
                                    }
                                }
                            }
                        }
                    });
                }

            } else {
                Logger.debug(TAG,"Fastnet: User already migrated to fastnet, or non-dismissible screen is shown. Don't show message.");
            }
        }
    }

    /**
     * -1 and 100 always allow, 0 never allows, and any other value allows only users whose e-mail
     * bucket is at or below it. A missing user or a missing SHA-256 implementation gives false.
     */
    private boolean allowedToShowFastnetMigrationMessage() {
        /*Based on the percentage from the webservice, decide if we should show the
            message or not for this user: the lowest 4 bytes of the hash of the user's e-mail,
            modulo 100, are compared with the percentage.
         */
        boolean isItOk = true;
        if (mMigrationPercentage == -1) {
            Logger.debug(TAG, "Fastnet: -1 : returning true");
        } else if (mMigrationPercentage == 0) {
            Logger.debug(TAG, "Fastnet: percentage 0, returning false.");
            isItOk = false;
        } else if (mMigrationPercentage == 100) {
            Logger.debug(TAG, "Fastnet: percentage 100, returning true.");
        } else {
            User user = MySportsSharedPreferences.getUser();
            if (user != null) {
                String email = user.getEmail();
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                    digest.reset();

                    // The e-mail is encoded with the platform default charset before hashing.
                    byte[] bytes = digest.digest(email.getBytes());
                    int lowerHash;

                    // take the last bytes from the hash
                    byte[] bytesCut = new byte[4];           // 4 bytes = 32 bit value
                    // Copies the final four bytes of the 32-byte SHA-256 digest.
                    for(int i=0;i<4;i++){
                        bytesCut[i] = bytes[bytes.length - 4 + i];
                    }
                    lowerHash = ByteBuffer.wrap(bytesCut).getInt();

                    Logger.debug(TAG, "Fastnet: lower hash: " + lowerHash);
                    // ByteBuffer reads the four bytes big-endian into a signed int, and Java's %
                    // keeps the sign, so the bucket is the remainder's size, 0..99. Example: final
                    // bytes 00 00 01 2C give 300 and bucket 0, which passes any percentage from 1
                    // to 99. The same e-mail always lands in the same bucket.
                    if (Math.abs(lowerHash % 100) <= mMigrationPercentage) {
                        isItOk = true;
                        Logger.debug(TAG, "Fastnet: ok returning true");
                    } else {
                        isItOk = false;
                        Logger.debug(TAG, "Fastnet: not ok returning false");
                    }
                } catch (NoSuchAlgorithmException ex) {
                    // SHA-256 unavailable on the platform: the user is not shown the message.
                    Logger.exception(ex);
                    Logger.debug(TAG, "Fastnet: user null returning false");
                    isItOk = false;
                }
            } else {
                Logger.debug(TAG, "Fastnet: user null returning false");
                isItOk = false;
            }
        }
        return isItOk;
    }

    /**
     * Tries the Play Store app through the market scheme first; if no activity handles it, the web
     * store page is opened instead. A failure there is only logged.
     */
    public void redirectToGooglePlayFastnet() {
        String url = FASTNET_MIGRATION_MARKET_URL_PREFIX_APP + mFastnetPackageName;
        try {
            // try Google Play app
            Logger.debug(TAG, "Fastnet: Trying to redirect to google play through the app to: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Clearing the task is only valid together with a new task, which the next line adds.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // use web browser
            url = FASTNET_MIGRATION_MARKET_URL_PREFIX_BROWSER + mFastnetPackageName;
            // The browser attempt catches any exception so a missing handler cannot crash the
            // caller.
            try {
                Logger.info(TAG, "Fastnet: Unable to use Google Play app. Trying to use browser with url: " + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception ex) {
                Logger.exception(ex);
            }
        }
    }

    /**
     * Percentage from the web service: -1 and 100 mean every user, 0 means the procedure is off,
     * and other values choose a share of users.
     */
    private int mMigrationPercentage;

    /**
     * Starts false and is updated by the migration check and its HTTP callback.
     */
    private AtomicBoolean mIsFastnetMigrationPromptAllowed = new AtomicBoolean(false);

    /**
     * Takes the package name from the webservice while the default name is still set.
     */
    private void refreshFastnetPackageName() {

        // A name already taken from the web service is never replaced. An empty or null answer
        // keeps the current name.
        Logger.debug(TAG, "Fastnet: initial package name: " + mFastnetPackageName);
        if (mFastnetPackageName.equals(GOOGLE_PLAY_FASTNET_PACKAGE)) {
            String packageName = getFastnetPackageNameFromWs();
            if (packageName != null && !packageName.isEmpty()) {
                mFastnetPackageName = packageName;
            }
        }

        Logger.debug(TAG, "Fastnet: returned package name: " + mFastnetPackageName);
    }

    /**
     * Filled only when an installed match is found, with either the web service name or the full
     * name of the matching installed package.
     */
    private String mFastnetPackageNameInstalled;
    /**
     * Fetched on first use and reused by applicationSupportsGolf, which must run after this is
     * set.
     */
    private PackageManager mPackageManager = null;

    /**
     * Looks first for an exact match with the current package name, then for any installed package
     * containing a candidate name. For a golf watch a match counts only if some installed activity
     * handles the golf action. No match returns false.
     */
    public boolean isFastnetApplicationInstalled() {
        boolean fastnetInstalled = false;

        refreshFastnetPackageName();

        if (mPackageManager == null) {
            mPackageManager = mContext.getPackageManager();
        }

        // Lists every installed application; the result is scanned twice, once per matching rule.
        List<ApplicationInfo> packages  = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(mFastnetPackageName)) {
                Logger.debug(TAG, "Fastnet: package selected from the ws: " + mFastnetPackageName);
                mFastnetPackageNameInstalled = mFastnetPackageName;

                /* a fastnet version that supports golf has to be installed */
                fastnetInstalled = true;
                if (FastnetMigrationUtil.isGolfWatch()) {
                    Logger.debug(TAG, "Fastnet: check if right FN version is installed (ws)...");
                    fastnetInstalled = applicationSupportsGolf();
                }
                return fastnetInstalled;
            }
        }

        // in case the ws package is not installed, try the backup method: pick from mFastnetPackageNameCandidates
        for (ApplicationInfo packageInfo : packages) {
            // Substring matching also accepts packages whose names extend a candidate.
            for (String packageName : mFastnetPackageNameCandidates) {
                if (packageInfo.packageName.contains(packageName)) {
                    Logger.debug(TAG, "Fastnet: package selected from the pool: "+packageName);
                    mFastnetPackageNameInstalled = packageInfo.packageName;

                    /* a fastnet version that supports golf has to be installed */
                    fastnetInstalled = true;
                    if (FastnetMigrationUtil.isGolfWatch()) {
                        Logger.debug(TAG, "Fastnet: check if right FN version is installed (pool)...");
                        fastnetInstalled = applicationSupportsGolf();
                    }

                    return fastnetInstalled;
                }
            }
        }

        return false;
    }

    /**
     *  Go through the installed activities and see if there's one that handles
     *  FASTNET_MIGRATION_ACTION_SUPPORTS_GOLF
     */
    private boolean applicationSupportsGolf() {
        // Returns true when any installed activity handles the golf action, whether found by
        // resolveActivity or by queryIntentActivities, and false only when both find none. The
        // handler need not belong to the package matched by the caller.
        boolean rightVersion = false;
        boolean verified = true;

        Intent golfIntent = new Intent(FASTNET_MIGRATION_ACTION_SUPPORTS_GOLF);
        if (golfIntent.resolveActivity(mPackageManager) != null) {
            rightVersion = true;
        }
        Logger.debug(TAG, "Fastnet: right version: " + rightVersion);
        if (!rightVersion) {
            // Asked only when resolveActivity finds no single default handler.
            List<ResolveInfo> ris = mPackageManager.queryIntentActivities(golfIntent, 0);
            if (ris != null && (!ris.isEmpty())) {
                Logger.debug(TAG, "Fastnet: found suitable package for the queried intent...");
            } else {
                verified = false;
                Logger.info(TAG, "Fastnet: couldn't find the app that can handle the intent.");
            }
        }
        return verified;
    }

    /**
     * The mFastnetPackageNameInstalled is set when checking if Fastnet app is installed
     */
    public String getFastnetPackageNameInstalled() {
        // Null until isFastnetApplicationInstalled has found an installed match.
        return mFastnetPackageNameInstalled;
    }

    public String getFastnetPackageName() {
        return mFastnetPackageName;
    }

    private String getFastnetPackageNameFromWs() {
        // Read from the web service on every call; refreshFastnetPackageName decides whether to
        // use it.
        return MySportsWebService.getInstance().getFastnetPackageName();
    }
}
