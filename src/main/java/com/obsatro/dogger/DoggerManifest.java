/*
 * Uploads a watch manifest file to the web service, reads back a JSON list of per-file actions,
 * and hands the resulting ManifestableFile entries to the ManifestFileOperation callback. A round
 * starts with uploadManifestFile, which goes through tryUploadFile and upload. The response comes
 * back as a DoggerManifestEvent through the event bus, which the instance joins in its
 * constructor. That handler keeps the Location header as a cache address and passes the body to
 * parseManifestableJSON: DOWNLOAD entries fetch and save a file before forwarding it, and POLL
 * entries schedule delayed polls whose replies arrive as DoggerManifestPollEvent. The sState field
 * records where a round stopped, so that network events can resume either the upload or the cache
 * poll.
 */
package com.obsatro.dogger;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.common.primitives.UnsignedInteger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.device.GolfWatchHandler;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.model.ManifestableFile;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.FileHandler;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.connectivity.NetworkSettingsChangedEvent;
import com.obsatro.util.connectivity.NetworkState;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.location.LocationUtils;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.mysports.event.DoggerManifestEvent;
import com.obsatro.ws.mysports.event.DoggerManifestPollEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoggerManifest {

    private static final String TAG = "DoggerManifest";

    /**
     * JSON names and action values read from the manifest response body; action strings are
     * matched case-sensitively with equals.
     */
    private static final String MANIFESTABLE_JSON_ARRAY_NAME = "files";
    private static final String MANIFESTABLE_FILE_IDENTIFIER_KEY = "fileIdentifier";
    private static final String MANIFESTABLE_FILE_URL_KEY = "url";
    private static final String MANIFESTABLE_FILE_ACTION_KEY = "action";
    private static final String MANIFESTABLE_FILE_ACTION_DOWNLOAD = "DOWNLOAD";
    private static final String MANIFESTABLE_FILE_ACTION_DELETE = "DELETE";
    private static final String MANIFESTABLE_FILE_ACTION_POLL = "POLL";
    private static final String MANIFESTABLE_FILE_ACTION_RETAIN = "RETAIN";

    /**
     * A Location header value shorter than this is ignored, so the retry location keeps its
     * previous value, which is null after clear().
     */
    private static final int MINIMUM_LOCATION_NAME_LENGHT = 10;

    private static final int HTTP_REQUEST_TIMEOUT = 30;

    private static final String MANIFEST_RETRY_LOCATION_HEADER = "Location";
    /**
     * Retry delays are in seconds: the first poll waits 5, and later polls wait a random multiple
     * of 30; no poll is scheduled once three retries have run.
     */
    private static final int INITIAL_RETRY_INTERVAL = 5;
    private static final int RETRY_INTERVAL = 30;
    private static final int MAXIMUM_RETRIES = 3;

    /**
     * Cache address taken from the upload response's Location header; tryDownloadCache polls it
     * and clear() resets it to null.
     */
    protected String mManifestRetryLocation;
    private WatchDevice.ManifestFileOperation mManifestFileOperation;
    /**
     * Entries already forwarded in the current round, used to skip repeated identifiers; access is
     * synchronized because download callbacks add to it from the HTTP client's threads.
     */
    private ArrayList<ManifestableFile> mManifestableFileList;
    private FileTransferObject mFileTransferObject;
    /**
     * Number of delayed polls already run; it sets the backoff range in scheduleRetry and is reset
     * by clear().
     */
    private int mRetryCount;
    /**
     * True from posting a retry until it runs; it stops scheduleRetry from posting twice and stops
     * parseManifestableJSON from closing the round.
     */
    private boolean mIsRetryScheduled = false;
    private Context mContext;
    /**
     * Progress of the current round; networkChanged reads it to decide whether to resume the
     * upload, resume the cache poll, or report no updates.
     */
    private DoggerManifestState sState;

    /**
     * Starts in READY and registers for sticky events, so an event already posted before
     * construction can still be delivered to the onEvent handlers.
     */
    public DoggerManifest(Context context, WatchDevice.ManifestFileOperation manifestFileOperation) {
        mContext = context;
        mManifestableFileList = new ArrayList<ManifestableFile>();
        mManifestFileOperation = manifestFileOperation;
        sState = DoggerManifestState.READY;
        EventBusHelper.registerStickySafe(this);
    }

    /**
     * Chooses the sports or golfer upload call by device type and sends the transfer file with the
     * last known location; its result arrives later as a DoggerManifestEvent.
     */
    protected void upload() {
        Location location = LocationUtils.getLastKnownLocation(mContext);
        switch (mManifestFileOperation.getWatchDeviceType()) {
            case ACTIVITY_BAND:
            case ACTIVITY_BAND_2:
            case ACTIVITY_BAND_3:
            case SPORTS_WATCH:
            case SPORTS_WATCH_2:
            case SPORTS_WATCH_3:
            case SPORTS_WATCH_4:
                MySportsWebService.getInstance()
                                  .uploadSportsManifest(mFileTransferObject.getFile(), location);
                break;
            case GOLF_WATCH:
            case GOLF_WATCH_2:
            case GOLF_WATCH_3:
                MySportsWebService.getInstance()
                                  .uploadGolferManifest(mFileTransferObject.getFile(), location);
                break;
            // An unknown type is only logged, so no upload event follows and sState stays
            // unchanged.
            default:
                Exception exception = new Exception(
                        "Unknown watch device type: " + mManifestFileOperation
                                .getWatchDeviceType());
                Logger.exception(exception);
                break;
        }
    }

    /**
     * Handles the upload result: 401 fails the round and reports UNAUTHORIZED, 200 records the
     * cache address and parses the body, and any other code or a failed request sets FAILED.
     */
    public void onEvent(DoggerManifestEvent doggerManifestEvent) {
        if (doggerManifestEvent.isSuccessful()) {
            String jsonString;
            Logger.debug(TAG,
                         "Manifestable file uploaded with status code : " + doggerManifestEvent
                                 .getResponseCode());
            if (doggerManifestEvent.getResponseCode() == 401) {
                sState = DoggerManifestState.FAILED;
                mManifestFileOperation.onStatusChanged(
                        GolfWatchHandler.GolfWatchCourseUpdateState.UNAUTHORIZED);
            } else if (doggerManifestEvent.getResponseCode() == 200) {
                sState = DoggerManifestState.UPLOADED;
                // Header names are compared exactly with "Location"; the scan stops at the first
                // such header even when its value is too short to keep.
                int headerIndex = 0;
                for (; headerIndex < doggerManifestEvent.getHeaders().size(); headerIndex++) {
                    if (doggerManifestEvent.getHeaders().name(headerIndex)
                                           .equals(MANIFEST_RETRY_LOCATION_HEADER)) {
                        if (doggerManifestEvent.getHeaders().value(headerIndex) != null &&
                                !doggerManifestEvent.getHeaders().value(headerIndex).isEmpty() &&
                                doggerManifestEvent.getHeaders().value(headerIndex).length() >=
                                        MINIMUM_LOCATION_NAME_LENGHT) {
                            mManifestRetryLocation = doggerManifestEvent.getHeaders()
                                                                        .value(headerIndex);
                            Logger.info(TAG, "Manifest cache location : " + mManifestRetryLocation);
                        }
                        break;
                    }
                }

                jsonString = doggerManifestEvent.getBodyString();
                Logger.debug(TAG, "Manifest JSON data " + jsonString);
                // A body that is not an object with a "files" array is only logged; state stays
                // UPLOADED and the list is not cleared.
                try {
                    parseManifestableJSON(jsonString);
                } catch (JSONException e) {
                    Logger.error(TAG, "Couldn't get JSONObject: " + e.getMessage());
                }
                // Manifestable files will be possibly received.
            } else {
                Logger.info(TAG, "Manfiest file upload failed - got status : " +
                        doggerManifestEvent.getResponseCode());
                sState = DoggerManifestState.FAILED;
            }
        } else {
            //request failed
            Logger.warning(TAG, "Manfiest file upload request failed... : ");
            sState = DoggerManifestState.FAILED;
        }
    }

    /**
     * Polls the stored cache address only while a watch address is known; the reply arrives as a
     * DoggerManifestPollEvent.
     */
    protected void pollManifest() {
        if (BleSharedPreferences.getCurrentWatchAddress() != null) {
            MySportsWebService.getInstance().pollManifest(mManifestRetryLocation);
        } else {
            Logger.error(TAG, "Current watch address is null");
        }
    }

    /**
     * Handles a cache poll reply; a 200 body is parsed like the upload body, so a further POLL
     * action can schedule another retry.
     */
    public void onEvent(DoggerManifestPollEvent doggerManifestPollEvent) {
        if (doggerManifestPollEvent.isSuccessful()) {
            if (doggerManifestPollEvent.getResponseCode() == 200) {
                sState = DoggerManifestState.CACHE_DOWNLOADED;
                String jsonString = doggerManifestPollEvent.getBodyString();
                Logger.info(TAG, "Manifest JSON data from cache:" + jsonString);
                try {
                    parseManifestableJSON(jsonString);
                } catch (JSONException e) {
                    Logger.error(TAG, "Couldn't get JSONObject: " + e.getMessage());
                }

            } else {
                Logger.info(TAG, "Get cache failed - got status : " +
                        doggerManifestPollEvent.getResponseCode());
                sState = DoggerManifestState.FAILED;
            }

        } else {
            Logger.info(TAG, "Get cache failed due to failed request.");
            sState = DoggerManifestState.FAILED;
        }
    }

    /**
     * Fetches one file asynchronously; only a 200 reply leads to the callback getting an entry,
     * and other non-401 codes are logged without notifying it.
     */
    protected void downloadManifestableFile(final int manifestableFileId, String manifestableFileUrl) {
        final int fileId = manifestableFileId;
        Request downloadManifestableFileRequest = TomTomHttpClient.getBuilder().url(manifestableFileUrl).get().build();
        TomTomHttpClient.asyncRequest(downloadManifestableFileRequest, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Logger.error(TAG, "Error downloading manifest file : " + fileId);
                mManifestFileOperation.onStatusChanged(
                        GolfWatchHandler.GolfWatchCourseUpdateState.GENERAL_NETWORK_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.code() == 200) {
                    // The file is stored under the decimal identifier in the application path, so
                    // identifier 65541 becomes the file "65541"; the same path is rebuilt for the
                    // UPLOAD_FILE entry.
                    String manifestableFileName = Integer.toString(fileId);
                    // OkHttp reports -1 here when the response gives no length.
                    Logger.error(TAG, "Len: " + response.body().contentLength());
                    if (saveFile(response.body().bytes(), manifestableFileName)) {
                        Logger.info(TAG, "saved downloaded manifestable file with name = " +
                                manifestableFileName);
                        addManifestableFile(
                                ManifestableFile.ManifestableFileOperation.UPLOAD_FILE,
                                new File(StringHelper.join(
                                        DiskUtils.getApplicationPath(mContext),
                                        File.separator, manifestableFileName)),
                                fileId);
                    } else {
                        Logger.error(TAG, "Downloaded manifest couldnt be saved : " +
                                fileId);
                    }
                } else if (response.code() == 401) {
                    response.body().close();
                    Logger.error(TAG, "Error downloading manifest file : " + fileId);
                    mManifestFileOperation.onStatusChanged(
                            GolfWatchHandler.GolfWatchCourseUpdateState.UNAUTHORIZED);
                    Exception unauthorizedException = new Exception(
                            "Unauthorized download of manifest file.");
                    Logger.exception(unauthorizedException);
                } else {
                    response.body().close();
                    Logger.error(TAG, "Error downloading manifest file : " + fileId);

                }
            }
        });

    }

    /**
     * Handles each entry whose identifier is not yet in the list. A missing "files" array throws
     * to the caller, while a bad entry sets FAILED and the loop goes on. DOWNLOAD entries are
     * added only after their download finishes, so a repeated identifier in the same array is
     * fetched again.
     */
    protected void parseManifestableJSON(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray jsonArray = jsonObject.getJSONArray(MANIFESTABLE_JSON_ARRAY_NAME);
        int count = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObjectLoop = jsonArray.getJSONObject(i);
                int manifestableIdentifier = jsonObjectLoop.getInt(MANIFESTABLE_FILE_IDENTIFIER_KEY);

                if (!isManifestableFileSent(manifestableIdentifier)) {
                    String manifestableAction = jsonObjectLoop.getString(MANIFESTABLE_FILE_ACTION_KEY);
                    if (manifestableAction.equals(MANIFESTABLE_FILE_ACTION_DOWNLOAD)) {
                        // count holds the number of DOWNLOAD entries found, which is passed to
                        // SportsWatchData as the initial list size.
                        count++;
                        String manifestableUrl = jsonObjectLoop.getString(MANIFESTABLE_FILE_URL_KEY);
                        downloadManifestableFile(manifestableIdentifier, manifestableUrl);
                    } else if (manifestableAction.equals(MANIFESTABLE_FILE_ACTION_DELETE)) {
                        addManifestableFile(ManifestableFile.ManifestableFileOperation.DELETE_FILE, null, manifestableIdentifier);
                    } else if (manifestableAction.equals(MANIFESTABLE_FILE_ACTION_POLL)) {
                        scheduleRetry();
                    } else if (manifestableAction.equals(MANIFESTABLE_FILE_ACTION_RETAIN)) {
                        Logger.info(TAG, "Do nothing! Manifest file action is RETAIN.");
                    } else {
                        Logger.info(TAG, "Unknown manifest file action : " + manifestableAction);
                    }
                } else {
                    Logger.info(TAG, "Manifestable file already sent : " + manifestableIdentifier);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Couldn't get JSONObject: " + e.getMessage());
                sState = DoggerManifestState.FAILED;
            }
        }
        // An empty array still produces one RETAIN_FILE entry with identifier -1, which
        // addManifestableFile splits into type 255 and transfer number 65535.
        if (jsonArray != null && jsonArray.length() == 0) {
            addManifestableFile(ManifestableFile.ManifestableFileOperation.RETAIN_FILE, null, -1);
        }
        SportsWatchData.setManifestableListInitialCount(count);

        // If a POLL scheduled a retry, the round stays open with its retry location; otherwise
        // clear() resets state to READY right after ALL_COMPLETED and empties the list, while
        // downloads still in flight add their entries afterwards.
        if (!mIsRetryScheduled) {
            sState = DoggerManifestState.ALL_COMPLETED;
            clear();
        }
    }

    /**
     * Returns true only when writeData did not throw; finish() runs in both cases.
     */
    private boolean saveFile(byte[] bynaryData, String fileName) {
        boolean fileSaved = false;
        FileHandler fileHandler = FileHandler.createFileWriter(DiskUtils.getApplicationPath(mContext), fileName);
        try {
            fileHandler.writeData(bynaryData);
            fileSaved = true;
        } catch (IOException e) {
            Logger.error(TAG, "Error saving file.");
            Logger.exception(e);
        } finally {
            fileHandler.finish();
        }
        return fileSaved;
    }

    /**
     * Splits the identifier: the low 16 bits become the transfer number and bits 16 to 23 the file
     * type, so 0x00820003 gives type 0x82 and number 3. The entry is stored for duplicate checks
     * and then forwarded at once on the calling thread.
     */
    protected void addManifestableFile(ManifestableFile.ManifestableFileOperation operation, File file, int manifestableIdentifier) {
        UnsignedInteger fileTransferNumber = UnsignedInteger.fromIntBits(manifestableIdentifier & 0xffff);
        UnsignedInteger fileType = UnsignedInteger.fromIntBits((manifestableIdentifier >> 16) & 0xff);

        ManifestableFile manifestableFileObject = new ManifestableFile(fileType,
                                                                       fileTransferNumber, file, operation, manifestableIdentifier);
        synchronized (mManifestableFileList) {
            mManifestableFileList.add(manifestableFileObject);
        }
        sendManifestableFile(manifestableFileObject);
    }

    private void sendManifestableFile(ManifestableFile manifestableFile) {
        mManifestFileOperation.onManifestableFileReceived(manifestableFile);
    }

    /**
     * Checks whether the current connection fits the network type the user allowed for activity
     * uploads; both the upload and the cache poll use this check.
     */
    protected boolean isDownloadAllowed() {
        int preferedConnectionType = BleSharedPreferences.getUploadActivitiesNetworkSettings();
        return NetworkUtil.isUsableConnection(mContext, preferedConnectionType);
    }

    /**
     * Backoff: retry 0 waits 5 s; for later retries the factor is random in 1..2^count, so count 1
     * gives 30 or 60 s and count 2 gives 30 to 120 s. After three retries the state becomes
     * CACHE_DOWNLOAD_NOT_COMPLETED, which a network change resumes through tryDownloadCache.
     */
    protected void scheduleRetry() {
        if (!mIsRetryScheduled) {
            if (mRetryCount >= MAXIMUM_RETRIES) {
                sState = DoggerManifestState.CACHE_DOWNLOAD_NOT_COMPLETED;
                Logger.info(TAG, "Exceeded maximum number of reries for download manifest file");
            } else {
                int interval;
                if (mRetryCount == 0) {
                    interval = INITIAL_RETRY_INTERVAL;
                    Logger.info(TAG, "Schedule initial retry of download manifest cache in " + interval);
                } else {
                    Random rand = new Random();
                    int randomFactor = rand.nextInt((int) Math.pow(2, mRetryCount)) + 1;
                    interval = RETRY_INTERVAL * randomFactor; // time in seconds
                    Logger.info(TAG, "Schedule retry of download manifest cache in " + interval + " seconds, random factor of " + randomFactor + "retry count " + mRetryCount);
                }

                mIsRetryScheduled = true;
                // The delayed run is posted to the main looper; it clears the flag before polling,
                // so a POLL in the next reply can schedule again.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsRetryScheduled = false;
                        mRetryCount++;
                        tryDownloadCache();
                    }
                }, (interval * 1000));
            }
        }
    }

    /**
     * Entry point for a new round: the transfer object is kept for upload() and earlier state is
     * cleared first, while a null argument is only logged.
     */
    public void uploadManifestFile(FileTransferObject fileTransferObject) {
        if (fileTransferObject != null) {

            mFileTransferObject = fileTransferObject;
            clear();
            tryUploadFile();
        } else {
            Logger.info(TAG, "No file transfer object.");
        }
    }

    /**
     * Checks run in this order; only the missing-network case sets UPLOAD_NOT_COMPLETED, so only
     * that case is retried by a later network change, and a missing watch or watch preferences
     * leave state unchanged.
     */
    private void tryUploadFile() {
        Logger.info(TAG, "Try upload file.");
        if (BleSharedPreferences.getCurrentWatchSerialNumber() == null) {
            Logger.info(TAG, "No watch conntected");
        } else if (BleSharedPreferences.getCurrentWatchPreferencesObject(mContext) == null) {
            Logger.info(TAG, "No watch preferences");
        } else if (!isDownloadAllowed()) {
            Logger.info(TAG, "Don't have network privilegies to upload manifest file.");
            sState = DoggerManifestState.UPLOAD_NOT_COMPLETED;
            mManifestFileOperation.onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState.WAITING_FOR_CONNECTION);
        } else {
            mManifestFileOperation.onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState.UPDATING);
            upload();
        }
    }

    /**
     * A missing address fails the round, and missing network permission marks the poll for
     * resumption; missing watch data is only logged and leaves the state as it was.
     */
    private void tryDownloadCache() {
        Logger.info(TAG, "Try download cache.");
        if (mManifestRetryLocation == null || mManifestRetryLocation.equals("")) {
            Logger.info(TAG, "Invalid manifest retry location - Failed");
            sState = DoggerManifestState.FAILED;
        } else if (!isDownloadAllowed()) {
            Logger.info(TAG, "Dont have network privilegies to download manifest cache.");
            sState = DoggerManifestState.CACHE_DOWNLOAD_NOT_COMPLETED;
        } else {
            if (BleSharedPreferences.getCurrentWatchAddress() == null || BleSharedPreferences.getCurrentWatchPreferences() == null) {
                Logger.warning(TAG, "Current watch : " + (BleSharedPreferences.getCurrentWatchAddress() == null ? "null" : "exists") +
                        " Current watch prefs: " + (BleSharedPreferences.getCurrentWatchPreferences() == null ? "null" : "exists"));
            } else {
                pollManifest();
            }
        }
    }

    /**
     * Linear search comparing the full identifier, including its type bits, under the list lock.
     */
    private boolean isManifestableFileSent(int manifestableIdentifier) {
        boolean found = false;
        synchronized (mManifestableFileList) {
            for (ManifestableFile manifestableFile : mManifestableFileList) {
                if (manifestableFile.getIdentifier() == manifestableIdentifier) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Resets the round: state, cache address, retry count and forwarded entries; mIsRetryScheduled
     * is not touched, so a pending retry still runs.
     */
    private void clear() {
        sState = DoggerManifestState.READY;
        mManifestRetryLocation = null;
        mRetryCount = 0;
        synchronized (mManifestableFileList) {
            mManifestableFileList.clear();
        }
    }

    /**
     * Only the two NOT_COMPLETED states are resumed; every other state reports NO_UPDATES to the
     * callback.
     */
    private void networkChanged() {
        switch (sState) {
            case UPLOAD_NOT_COMPLETED:
                tryUploadFile();
                break;
            case CACHE_DOWNLOAD_NOT_COMPLETED:
                tryDownloadCache();
                break;
            default:
                Logger.info(TAG, "Nothing to do.");
                mManifestFileOperation.onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState.NO_UPDATES);
                break;
        }
    }

    /**
     * A mobile or Wi-Fi connection resumes pending work; going offline only reports
     * WAITING_FOR_CONNECTION without changing sState.
     */
    public void onEvent(NetworkState networkState) {
        switch (networkState) {
            case MOBILE:
            case WIFI:
                networkChanged();
                Logger.info(TAG, "Network state changed to " + networkState.name());
                break;
            case OFFLINE:
                Logger.info(TAG, "Network state disconnected");
                mManifestFileOperation.onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState.WAITING_FOR_CONNECTION);
                break;
        }
    }

    /**
     * Resumes on any settings change; the resumed step checks isDownloadAllowed again, so a
     * disallowed network puts it back into its NOT_COMPLETED state.
     */
    public void onEvent(NetworkSettingsChangedEvent networkSettingsChangedEvent) {
        Logger.info(TAG, "Network settings changed - retry download");
        networkChanged();
    }

    /**
     * UPLOADED and CACHE_DOWNLOADED are set before parsing; parseManifestableJSON then either
     * leaves the round open for a retry or resets it to READY through clear().
     */
    enum DoggerManifestState {
        READY,
        UPLOADED,
        UPLOAD_NOT_COMPLETED,
        CACHE_DOWNLOADED,
        CACHE_DOWNLOAD_NOT_COMPLETED,
        ALL_COMPLETED,
        FAILED
    }
}
