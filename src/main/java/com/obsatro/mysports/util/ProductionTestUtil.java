/*
 * Runs a production test that picks a workout from the user's web account, downloads its raw file,
 * writes it to external storage and asks the home activity to upload it to the watch. performTest
 * checks network and watch availability, then doTests blocks on a latch until a GetWorkoutsEvent
 * arrives, finds the oldest and youngest date groups and fetches the raw file for the chosen id.
 * Results come back through the one callback registered with MockWorkoutSender, where fileReady
 * blocks on a second latch that fileUploadedToWatch releases. Outcomes are shown as toasts on the
 * UI thread, and success or a non-tolerable error unregisters the callback.
 */
package com.obsatro.mysports.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.device.MockWorkoutSender;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.mysports.event.GetWorkoutsEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProductionTestUtil {
    private final static String TAG = "ProductionTestUtil";

    /**
     * Being false, the youngest workout is used whenever its id was found; the oldest id is only
     * the fallback.
     */
    private static final boolean   WORKOUT_MOCK_USE_OLDEST = false;
    private static final String    WORKOUT_MOCK_NAME = "workout_mock";

    /**
     * Upper bound, in seconds, that getExtremeWorkoutIds blocks its caller waiting for the
     * workouts refresh.
     */
    private static final int    TIMEOUT_WORKOUTS_S = 60;
    /**
     * Upper bound, in seconds, that fileReady blocks waiting for fileUploadedToWatch.
     */
    private static final int    TIMEOUT_WORKOUT_SENT_S = 120;


    private MockWorkoutSender.IProductionTestCallback mProductionCallback;
    private int                         mOldestWorkoutId;
    private int                         mYoungestWorkoutId;
    private String                      mRawFilePath;
    private String                      mMockFilePath;
    private Context                     mContext;
    private HomeActivity                mHomeActivity;
    private CountDownLatch              mWorkoutsLatch;
    private CountDownLatch              mWorkoutSentLatch;

    /**
     * Holds the whole downloaded raw file after a 200 response; reset to null on any other status.
     */
    byte[] mRawFile = null;

    public ProductionTestUtil(Context context, final HomeActivity homeActivity) {
        mContext = context;
        mHomeActivity = homeActivity;
        EventBusHelper.registerSafe(this);
        // Fixed target for the downloaded file, so each run overwrites the previous mock file.
        mMockFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + WORKOUT_MOCK_NAME;

        // Every method below casts mContext to Activity for runOnUiThread, so the constructor's
        // context must be an Activity or a ClassCastException follows.
        mProductionCallback = new MockWorkoutSender.IProductionTestCallback() {
            @Override
            public void fileReady(String path) {
                mRawFilePath = path;
                Logger.debug(TAG, "PerformTest: file downloaded and ready.");
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"Test file downloaded.\nSending to watch...",Toast.LENGTH_SHORT).show();
                    }
                });

                /**
                 * Start the timeout counter. If there is no upload completed within 120 seconds,
                 * we will declare test a failure.
                 */
                mWorkoutSentLatch = new CountDownLatch(1);
                // The latch is created before the upload starts, so a fileUploadedToWatch that
                // arrives quickly counts down this latch rather than an older or missing one.
                uploadTestFileToWatch(path);
                try {
                    // Blocks the thread that called fileReady, which in this class is the HTTP
                    // callback thread in getTTbinFile; on expiry it reports error 4 through this
                    // same callback.
                    if (!mWorkoutSentLatch.await(TIMEOUT_WORKOUT_SENT_S, TimeUnit.SECONDS)) {
                        // Time expired
                        fileTestError(4, "Watch upload");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fileUploadedToWatch() {
                Logger.debug(TAG, "PerformTest: file uploaded to watch.");
                mWorkoutSentLatch.countDown();
                // Passing null to the sender unregisters this callback after a success.
                disableTests();
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"SUCCESS!\nTest file uploaded to watch.\nPlease disconnect and reconnect.",Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void fileTestError(int error, String msg) {

                String err = "";
                boolean tolerable = false;

                // Codes 1, 2 and 4 to 7 get a label and are fatal; 3 and 8 are tolerable and keep
                // an empty label. The message is appended after a space, so fileTestError(6,
                // "TTBIN") yields "ERROR DOWNLOADING FILE FAILED TTBIN".
                switch (error){
                    case 1: {
                        err = "NO CONNECTIVITY - NET";
                        break;
                    }
                    case 2: {
                        err = "NO CONNECTIVITY - BLE";
                        break;
                    }
                    case 3: {
                        tolerable = true;
                        break;
                    }
                    case 4: {
                        err = "TIMEOUT - FILE NOT SENT";
                        break;
                    }
                    case 5: {
                        err = "SENDING FILE TO WATCH FAILED";
                        break;
                    }
                    case 6: {
                        err = "ERROR DOWNLOADING FILE FAILED";
                        break;
                    }
                    case 7: {
                        err = "ERROR GETTING FILES FROM THE WATCH";
                        break;
                    }
                    case 8: {
                        tolerable = true;
                        break;
                    }
                    default: {
                        err = "UNKNOWN";
                    }
                }
                err += " "+msg;

                if(tolerable)
                {
                    // A retry or queued notice needs the path stored by fileReady; without it the
                    // error is only logged.
                    if(mRawFilePath!=null && !mRawFilePath.isEmpty()) {
                        // Code 8 only tells the user the test is still active, while code 3
                        // retries the upload with the same file; the retry does not recreate the
                        // latch, so the original 120 second wait still applies.
                        if(error == 8) {
                            Logger.error(TAG, "PerformTest: test QUEUED");
                            final String errMsg = err;
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext,"Test still active: " + errMsg,Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        else {
                            Logger.debug(TAG, "PerformTest: trying to upload again with predefined id: "+0);
                            uploadTestFileToWatch(mRawFilePath);
                        }
                    }
                    else
                        Logger.error(TAG, "PerformTest: FAILED. Unable to get raw file path");
                }
                else {
                    Logger.error(TAG, "PerformTest: test FAILED with error: " + err);
                    final String errMsg = err;
                    // Fatal errors unregister the callback, like a success does, before showing
                    // the failure toast.
                    disableTests();
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "FAILURE!\nError: " + errMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        };


        // Registration happens at construction, so sender events can reach this instance before
        // performTest is called.
        MockWorkoutSender.setProductionTestCallback(mProductionCallback);
    }

    /**
     * Network is checked before the watch, so with both missing only error 1 is reported. On
     * success doTests runs on the calling thread and can block it for up to 60 seconds.
     */
    public void performTest()
    {
            if (!NetworkUtil.checkConnectivity(mContext)) {
                Logger.debug(TAG, "PerformTest: NO CONNECTIVITY - NET");
                mProductionCallback.fileTestError(1,"Network");
            }
            else if (!mHomeActivity.isWatchDeviceAvailable()) {
                Logger.debug(TAG, "PerformTest: NO CONNECTIVITY - BLE");
                mProductionCallback.fileTestError(2,"BLE");
            }
            else {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"Starting test.",Toast.LENGTH_LONG).show();
                    }
                });
                doTests();
            }
    }

    public void disableTests() {
        MockWorkoutSender.setProductionTestCallback(null);
    }

    /**
     * Subscriber picked up by the event bus registration in the constructor; any GetWorkoutsEvent
     * releases the current latch, and events before the first refresh are ignored because the
     * latch is still null.
     */
    public void onEvent(GetWorkoutsEvent event) {
        if (mWorkoutsLatch != null) {
            mWorkoutsLatch.countDown();
        }
    }

    public void uploadTestFileToWatch(String path) {

        if (mHomeActivity != null) {
            mHomeActivity.uploadTestFileToWatch(path);
        }
    }

    /**
     * The id starts as the oldest and is replaced by the youngest when that is known; for example
     * oldest 17 and youngest -1 gives id 17, while oldest 17 and youngest 42 gives 42.
     */
    private void doTests() {
        int id;
        getExtremeWorkoutIds();

        id = mOldestWorkoutId;
        if(mOldestWorkoutId == -1 && mYoungestWorkoutId == -1){
            Logger.error(TAG, "PerformTest: Oldest and youngest activity Id = -1!!! Can't test.");
        }
        else {
            if (WORKOUT_MOCK_USE_OLDEST) {
                id = mOldestWorkoutId;
                Logger.debug(TAG, "PerformTest: Using oldest workout");
            } else {
                if (mYoungestWorkoutId != -1) {
                    Logger.debug(TAG, "PerformTest: Using youngest workout");
                    id = mYoungestWorkoutId;
                }
            }
            if (id == -1) {
                Logger.error(TAG, "PerformTest: workout Id = -1!!! Can't test");
            } else {
                getTTbinFile(id);
            }
        }
    }

    /**
     * Both ids are reset to -1 first, so a timeout, an interruption or an empty map leaves -1 for
     * doTests to detect.
     */
    private void getExtremeWorkoutIds() {
        mOldestWorkoutId = -1;
        mYoungestWorkoutId = -1;

        Date oldest = null;
        Date youngest = null;

        try {
            Logger.debug(TAG, "PerformTest: get workouts started...");
            // The latch is created before refresh is started, so an event published during refresh
            // is not missed.
            mWorkoutsLatch = new CountDownLatch(1);
            MySportsWeb.getInstance().refresh();
            // await returns true only when onEvent counted the latch down, so false means 60
            // seconds passed without workouts.
            boolean timedOut = mWorkoutsLatch.await(TIMEOUT_WORKOUTS_S, TimeUnit.SECONDS);

            if (!timedOut) {
                Logger.error(TAG, "PerformTest: Timeout while waiting for workouts.");
            }
            else
            {
                Logger.debug(TAG, "PerformTest: got workouts, processing...");
                ConcurrentHashMap<Date, CopyOnWriteArrayList<Workout>> map =
                        MySportsWeb.getInstance().getGroupedWorkoutsMap();
                Iterator iterator = map.entrySet().iterator();
                Date current;

                // The first entry seeds both dates, and later keys only replace them when strictly
                // older or newer, so equal dates keep the first one seen.
                while (iterator.hasNext()) {
                    if (oldest == null) {
                        oldest = ((ConcurrentHashMap.Entry<Date, CopyOnWriteArrayList<Workout>>) iterator.next()).getKey();
                        youngest = oldest;
                        Logger.debug(TAG, "PerformTest: loop - init object");
                    } else {
                        current = ((ConcurrentHashMap.Entry<Date, CopyOnWriteArrayList<Workout>>) iterator.next()).getKey();

                        if (oldest.after(current)) {
                            Logger.debug(TAG, "PerformTest: loop - setting oldest");
                            oldest = current;
                        }

                        if (youngest.before(current)) {
                            Logger.debug(TAG, "PerformTest: loop - setting youngest");
                            youngest = current;
                        }
                    }
                }

                if((oldest!=null) && (youngest!=null)) {
                    // The oldest workout is taken as the last element of the oldest date's list
                    // and the youngest as the first element of the youngest date's list.
                    int activitySize = map.get(oldest).size() - 1;
                    Workout oldestWorkout = map.get(oldest).get(activitySize);
                    Workout youngestWorkout = map.get(youngest).get(0);

                    mOldestWorkoutId = getActivityId(oldestWorkout.getSelfLink().toString());
                    mYoungestWorkoutId = getActivityId(youngestWorkout.getSelfLink().toString());
                    Logger.debug(TAG, "PerformTest: oldest activity ID: " + mOldestWorkoutId + " youngest id: " + mYoungestWorkoutId);
                }
                else
                    Logger.debug(TAG, "PerformTest: loop - oldest or youngest is null");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Logger.error(TAG, "PerformTest: Exception while waiting ...");
        }
    }

    /**
     * Takes the text between "/activity/" and "?dv" in the self link: the end index adds the
     * marker's length of 3 and then subtracts 3, giving the marker's start. For
     * "…/activity/12345?dv=1" the result is 12345. Text that is not a number makes Integer.valueOf
     * throw NumberFormatException.
     */
    private Integer getActivityId(String link){
        String activity = "/activity/";
        String activeId = "?dv";

        int firstIndex  = link.indexOf(activity)+activity.length();
        int lastIndex   = (link.indexOf(activeId)+activeId.length())-3;

        String result = link.substring(firstIndex,lastIndex);
        int iResult = Integer.valueOf(result);
        Logger.debug(TAG, "PerformTest: getActivityId: "+iResult);
        return iResult;
    }

    private void getTTbinFile(int id){
        Logger.debug(TAG, "PerformTest: getting TTBinFile.");
        // The request runs asynchronously and both methods below run on the HTTP client's thread,
        // not the UI thread.
        MySportsWebService.getInstance().getRawUniqueTtbin(id, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.error(TAG, "PerformTest: Fetching raw file FAILED miserably.");
                mProductionCallback.fileTestError(6,"TTBIN");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only status 200 counts as success; any other code is reported as error 6 with
                // the code as the message.
                if (response.code() == 200) {
                    // bytes() reads the full body into memory and closes it, so only the non-200
                    // branch closes the body explicitly.
                    mRawFile = response.body().bytes();
                    Logger.debug(TAG, "PerformTest: Fetching raw file SUCCESSFUL.");

                    FileOutputStream fos = null;
                    try {
                        // If the stream cannot be opened, fos stays null and the else branch
                        // reports the failure.
                        fos = new FileOutputStream(mMockFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fos != null) {
                        Logger.debug(TAG, "PerformTest: Writing raw file to mock location.");
                        try {
                            fos.write(mRawFile);
                            fos.close();
                        } catch (IOException e) {
                            try {
                                // Closes the stream again after a failed write, ignoring a second
                                // failure, before reporting error 6.
                                fos.close();
                            } catch (IOException ignored) {
                            }
                            Logger.error(TAG, "PerformTest: Writing raw file to mock location FAILED: " + mMockFilePath);
                            mProductionCallback.fileTestError(6,"FOS");
                            return;
                        }
                        // Called only after the file is fully written and closed; fileReady then
                        // blocks this HTTP thread for up to 120 seconds.
                        mProductionCallback.fileReady(mMockFilePath);
                    } else {
                        Logger.debug(TAG, "PerformTest: Writing raw file to mock location FAILED. Unable to create file: " + mMockFilePath);
                        mProductionCallback.fileTestError(6,"FOS");
                    }
                } else {
                    // The body was not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                    mRawFile = null;
                    Logger.error(TAG, "PerformTest: Fetching raw file FAILED. Response code: " + response.code());
                    // The status code becomes the message, so a 404 shows as "ERROR DOWNLOADING
                    // FILE FAILED 404".
                    mProductionCallback.fileTestError(6,String.valueOf(response.code()));
                }
            }
        });
    }
}
