/*
 * Queues files retrieved from a watch (workouts, step buckets, golf rounds and scorecards) for
 * upload to the MySports web service, polls the service until it reports processing as finished,
 * then moves each file to an uploaded or failed folder. All items live in one concurrent map keyed
 * by item id, and the web service's events carry that same id back as the activity id. Every
 * transition goes through setUploadStateForUploadItem. It sends a local broadcast and then
 * schedules the next step: an upload after 1 s for PENDING, a poll after 2 s for the uploaded
 * states, a backoff retry, removal or a move to the failed folder. Results and watch or network
 * changes arrive through the onEvent overloads registered with the event bus. The map is saved
 * with Java serialization to a cache file per watch serial and restored at start, so init must run
 * before getInstance.
 */
package com.obsatro.mysports.web.dogger;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.Headers;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.event.rounds.GolfRoundFilesReadyForCloudEvent;
import com.obsatro.ble.device.event.rounds.RoundRetrievedEvent;
import com.obsatro.ble.device.event.scorecards.ScorecardsRetrievedEvent;
import com.obsatro.ble.device.event.workout.StepBucketRetrievedEvent;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.model.UploadItem;
import com.obsatro.mysports.model.UploadItemState;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkSettingsChangedEvent;
import com.obsatro.util.connectivity.NetworkState;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.UploadType;
import com.obsatro.ws.UrlProvider2;
import com.obsatro.ws.mysports.ActivityPollObject;
import com.obsatro.ws.mysports.ActivityUploadObject;
import com.obsatro.ws.mysports.event.ActivityPollEvent;
import com.obsatro.ws.mysports.event.ActivityUploadProgress;
import com.obsatro.ws.mysports.event.ActivityUploadedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the uploading of workouts to dogger Simple solution to keep track of files
 * which need to be uploaded or processed. Dogger Upload:
 * <ol>
 * <li>UPLOAD: Upload the file
 * <li>POLL: Poll until file is processed
 * <li>FINISHED/SUCCESS: The file is processed successfully
 * <li>FINISHED/FAILED: The file is failed.
 * </ol>
 */
public class DoggerUpload
{
  /**
   * Action of the local broadcast sent on state changes; receivers find EXTRA_UPLOAD_ITEM_ID only
   * on per-item broadcasts, not on the list-level ones sent after removal or an empty restart.
   */
  public static final String UPLOAD_ITEM_STATE_CHANGED = "com.obsatro.mysports.web.UPLOAD_ITEM_STATE_CHANGED";
  public static final String EXTRA_UPLOAD_ITEM_ID = "com.obsatro.mysports.web.EXTRA_UPLOAD_ITEM_ID";

  private static final String TAG = "DoggerUpload";

  /**
   * Suffix written after the delimiter into golf file names once uploaded, e.g. "r.bin" becomes
   * "r__ok.bin", so later folder scans skip the file.
   */
  private static final String GOLF_ROUND_UPLOADED_FLAG = "ok";
  /**
   * A file name containing this delimiter counts as already processed: loadUploadItemsFromDisk and
   * checkForFile ignore it, and fixPreviousUploadsIfAny rewrites what follows it.
   */
  private static final String DELIMITER_ACTIVITY_ID = "__";

  /**
   * Values of activityProcessingStatus compared by handleSuccessfulPoll once the state is
   * FINISHED; SUCCESS completes the item and both failure kinds send it to ERROR.
   */
  private static final String RESPONSE_STATUS_SUCCESS = "SUCCESS";
  private static final String RESPONSE_STATUS_FAILURE_PERMANENT = "PERMANENT_FAILURE";
  private static final String RESPONSE_STATUS_FAILURE_RECOVERABLE = "RECOVERABLE_FAILURE";
  private static final String RESPONSE_STATUS_FAILURE_SKIPPED = "SKIPPED";
  private static final String RESPONSE_STATUS_FAILURE_BROKEN = "BROKEN";

  /**
   * Checked in the retry runnable: while retryCount is below 13 it is incremented and the item
   * goes back to PENDING; at 13 the item goes to ERROR instead.
   */
  private static final int MAXIMUM_RETRIES = 13;

  /**
   * Delay of the first retry, used while retryCount is 0; later retries multiply RETRY_INTERVAL by
   * a random factor.
   */
  private static final int INITIAL_RETRY_INTERVAL = 5; // seconds
  private static final int RETRY_INTERVAL = 30; // seconds

  /**
   * A Location header shorter than 10 characters is rejected in handleSuccessfulUpload, and the
   * upload is then retried.
   */
  private static final int MINIMUM_LOCATION_NAME_LENGHT = 10;

  /**
   * Created once by init and returned by getInstance.
   */
  private static DoggerUpload sInstance;

  private static final String UPLOAD_ITEMS_CACHE_FILENAME_BASE = "upload_items";

  private static final String JSON_KEY_PROCESSING_STATE = "activityProcessingState";
  private static final String JSON_KEY_PROCESSING_STATUS = "activityProcessingStatus";

  private static final String HEADER_LOCATION = "Location";

  private Context mContext;
  /**
   * Keyed by UploadItem id, which the web service echoes as activity id in its events. It is read
   * and changed from main-looper runnables and from the background threads of the remove and move
   * methods.
   */
  private ConcurrentHashMap<String, UploadItem> mUploadItems = null;

  // ************************
  // Constructors
  // ************************

  protected DoggerUpload(Context con)
  {
    // Only the application context is kept, so the long-lived singleton holds no reference to an
    // Activity.
    this.mContext = con.getApplicationContext();
    this.mUploadItems = new ConcurrentHashMap<>();

    // Registers the onEvent overloads, through which upload progress, upload and poll results,
    // retrieved watch files and network changes reach this object.
    EventBusHelper.registerStickySafe(this);

    // Work starts at construction: cached items are loaded and scheduled right away.
    start();
  }

  /**
   * Throws unless init has run.
   */
  public static DoggerUpload getInstance()
  {
    if (sInstance == null)
    {
      throw new RuntimeException("Get instance called before init");
    }
    return sInstance;
  }

  public static boolean isInitialized()
  {
    return sInstance != null;
  }

  /**
   * Only the first call creates the instance; later calls ignore their context.
   */
  public static void init(Context con)
  {
    if (sInstance == null)
    {
      sInstance = new DoggerUpload(con);
    }
  }

  /**
   * Per-item broadcast; the item's state must be set because its name is logged.
   */
  private void broadcast(String intentString, UploadItem uploadItem)
  {
    Intent i = new Intent(intentString);
    i.putExtra(EXTRA_UPLOAD_ITEM_ID, uploadItem.getId());
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    Logger.info(TAG,
                "Sent local broadcast "
                    + intentString
                    + " for upload item "
                    + uploadItem.getId()
                    + " state: "
                    + uploadItem.getState().name());
  }

  /**
   * List-level broadcast without an item id, used after removals and when a restart finds no
   * items.
   */
  private void broadcast(String intentString)
  {
    Intent i = new Intent(intentString);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    Logger.info(TAG, "Sent local broadcast " + intentString);
  }

  public UploadItem getUploadItem(String uploadItemId)
  {
    return this.mUploadItems.get(uploadItemId);
  }

  /**
   * Returns the live values view of the map, so iteration reflects items added or removed
   * meanwhile.
   */
  public Collection<UploadItem> getUploadItems()
  {
    return this.mUploadItems.values();
  }

  protected void start()
  {
    Logger.info(TAG, "start");

    // Step 0: Check if there are unfixed previous uploads (golf)
    try
    {
      // Any exception here, for example when no device information is stored, is caught and logged
      // so startup continues.
      WatchDevice.WatchDeviceType type = BleSharedPreferences.getCurrentWatchDeviceInformation()
                                                             .getWatchDeviceType();
      if (type == WatchDevice.WatchDeviceType.GOLF_WATCH || type == WatchDevice.WatchDeviceType.GOLF_WATCH_2)
      {
        fixPreviousUploadsIfAny();
      }
    }
    catch (Exception e)
    {
      Logger.error(TAG, "Can't fix previous golf uploads now. Will try on the next attempt.");
    }

    // Step 1: Get upload items from cache
    getCacheFromDisk();

    // Step 2: Set upload item state to pending
    for (UploadItem uploadItem : this.mUploadItems.values())
    {
      Logger.info(TAG, "Start upload process for cashed upload item: " + uploadItem.getWorkoutFilePath());
      // When a upload item has the state UPLOADED_MY_SPORTS but not yet completed, set it to
      // POLL again, to make sure it gets
      // processed.
      if (uploadItem.getState() == UploadItemState.UPLOADED_MY_SPORTS_COMPLETED
          || uploadItem.getState() == UploadItemState.UPLOADED_MY_SPORTS_NOT_COMPLETED)
      {
        // Both uploaded states collapse to COMPLETED, whose handling saves the cache and schedules
        // a poll 2 s later, instead of uploading the file again.
        setUploadStateForUploadItem(UploadItemState.UPLOADED_MY_SPORTS_COMPLETED, uploadItem);
      }
      else
      {
        // Any other restored state, including ERROR or a waiting state, becomes PENDING, which
        // schedules processUpload after 1 s.
        setUploadStateForUploadItem(UploadItemState.PENDING, uploadItem);
      }
    }
  }

  /**
   * Cancels running requests, reloads items from the folders and cache, adds the given item, and
   * sets every item to PENDING. Items already uploaded and waiting for a poll are therefore
   * uploaded again. Nothing happens if UrlProvider2 is not initialised, and only the cancel
   * happens if there is no current watch serial. In both cases a passed item is not added to the
   * map.
   */
  public void restart(UploadItem uploadItem)
  {
    if (!UrlProvider2.isInitialised())
    {
      return;
    }

    MySportsWebService.getInstance().cancelDoggerRequests();
    if (BleSharedPreferences.getCurrentWatchSerialNumber() == null)
    {
      return;
    }
    getCacheFromDisk();
    if (uploadItem != null)
    {
      Logger.error(TAG, "Restart - put new upload item " + uploadItem.getId());
      this.mUploadItems.put(uploadItem.getId(), uploadItem);
    }
    for (UploadItem item : this.mUploadItems.values())
    {
      setUploadStateForUploadItem(UploadItemState.PENDING, item);
    }
    // With no items no per-item broadcast was sent, so receivers are still told the list is
    // current.
    if (this.mUploadItems.size() == 0)
    {
      broadcast(UPLOAD_ITEM_STATE_CHANGED);
    }
  }

  // **************************
  // Upload functionality
  // **************************

  /**
   * Check network conditions
   *
   * @return true if the current connection is allowed by the upload network settings
   */
  private boolean isDownloadAllowed()
  {
    // The preferred connection type from the upload network settings decides whether the current
    // connection may be used.
    int preferedConnectionType = MySportsSharedPreferences.getUploadActivitiesNetworkSettings();
    if (!NetworkUtil.isUsableConnection(this.mContext, preferedConnectionType))
    {
      return false;
    }
    return true;
  }

  /**
   * This function gets workout and uploads it to MySportsWS
   */
  protected void processUpload(UploadItem uploadItem)
  {
    // The delayed runnable posted for PENDING may fire after the state has changed, for example to
    // WAITING_FOR_CONNECTION by pauseUpload; such items are left alone.
    if (uploadItem.getState() != UploadItemState.PENDING)
    {
      return;
    }
    if (!isDownloadAllowed())
    {
      Logger.info(TAG, "Not allowed to process upload item : " + uploadItem.getId());
      // Pauses every item, not only this one.
      pauseUpload();
      return;
    }

    Logger.info(TAG, "Process upload item " + uploadItem.getId());

    uploadWorkout(uploadItem);
  }

  /**
   * WAITING_FOR_CONNECTION schedules nothing, so paused items resume only through restart, which
   * the network and settings events trigger. The cache is saved so the paused set survives a
   * restart.
   */
  private void pauseUpload()
  {
    MySportsWebService.getInstance().cancelDoggerRequests();
    for (UploadItem uploadItem : this.mUploadItems.values())
    {
      setUploadStateForUploadItem(UploadItemState.WAITING_FOR_CONNECTION, uploadItem);
    }
    writeUploadItemsToDisk();
  }

  /**
   * Builds the upload request from the item's stored watch preferences, the device information for
   * its serial and the file path. The result arrives later as ActivityUploadProgress and
   * ActivityUploadedEvent.
   */
  private void uploadWorkout(final UploadItem uploadItem)
  {
    final String watchPreferences = BleSharedPreferences.getWatchPreferences(uploadItem.getWatchSerialNumber());
    final DeviceInformationObject deviceInformationObject = BleSharedPreferences.getWatchDeviceInformation(uploadItem.getWatchSerialNumber());
    final FileTransferType fileTransferType = uploadItem.getFileTransferType();

    if (fileTransferType == null)
    {
      // setState is used directly, so no broadcast goes out and no retry is scheduled; the item
      // stays in this state until a restart sets it PENDING again.
      uploadItem.setState(UploadItemState.WAITING_FOR_UPLOAD_RETRY);
      return;
    }

    UploadType dws_uploadType;

    // Maps the watch transfer type to the web upload type; scorecards and rounds share one golf
    // upload type.
    if (fileTransferType.equals(FileTransferType.WORKOUT))
    {
      dws_uploadType = UploadType.WORKOUT;
    }
    else if (fileTransferType.equals(FileTransferType.STEP_BUCKET))
    {
      dws_uploadType = UploadType.STEP_BUCKET;
    }
    else if (fileTransferType.equals(FileTransferType.GOLF_SCORECARDS)
             || fileTransferType.equals(FileTransferType.GOLF_ROUNDS))
    {
      dws_uploadType = UploadType.GOLF_SCORECARD_ROUND;
    }
    else
    {
      // Only a FileTransferType outside the four handled ones reaches this, and it throws out of
      // processUpload.
      throw new IllegalStateException("Unknown upload type:" + uploadItem.getFileTransferType());
    }

    ActivityUploadObject uploadObject = new ActivityUploadObject(uploadItem.getId(), dws_uploadType);
    Logger.info(TAG,
                "UploadItem watchSerial = "
                    + uploadItem.getWatchSerialNumber()
                    + "\n"
                    + " WatchPreferences exists = "
                    + (watchPreferences != null && !watchPreferences.equals(""))
                    + "\n"
                    + " Device information exists = "
                    + (deviceInformationObject != null));
    uploadObject.setWatchSerial(uploadItem.getWatchSerialNumber());
    // Device information must exist for the item's serial, because its fields are read here
    // without a check.
    uploadObject.setHardwareRevision(deviceInformationObject.getHardwareRevision());
    uploadObject.setSoftwareRevision(deviceInformationObject.getSoftwareRevision());
    uploadObject.setProductId(deviceInformationObject.getModelNumber());
    uploadObject.setAppVersion(MySportsApplication.getAppVersionString());
    uploadObject.setActivityTimezone(TimeZone.getDefault().getID());

    uploadObject.setPreferences(watchPreferences);

    File workout = new File(uploadItem.getWorkoutFilePath());
    // The upload is sent only for an existing, non-empty regular file with non-null preferences;
    // an empty preferences string passes. Anything else goes to ERROR, which moves the file to the
    // failed folder.
    if (workout.isFile() && workout.exists() && workout.length() != 0 && watchPreferences != null)
    {
      uploadObject.setWorkoutPath(uploadItem.getWorkoutFilePath());
      MySportsWebService.getInstance().uploadWorkout(uploadObject);
    }
    else
    {
      Logger.error(TAG, "Could not file " + uploadItem.getWorkoutFilePath() + "- error: ");
      setUploadStateForUploadItem(UploadItemState.ERROR, uploadItem);
    }
  }

  /**
   * Called at certain intervals, and when the upload has completed.
   */
  public void onEvent(ActivityUploadProgress activityUploadProgress)
  {
    UploadItem item = mUploadItems.get(activityUploadProgress.getActivityId());
    if (item != null)
    {
      // The exact fractional percentage is stored first, e.g. 1500 of 4000 bytes gives 37.5, and
      // UPLOADING is broadcast. Then the truncated whole value, 37 here, replaces it with a second
      // broadcast when the two differ. UPLOADING schedules nothing.
      item.setPercentageComplete((float)activityUploadProgress.getTransferredBytes()
                                 / (float)activityUploadProgress.getTotalBytes()
                                 * 100f);
      setUploadStateForUploadItem(UploadItemState.UPLOADING, item);
      int newPercentage = (int)((float)activityUploadProgress.getTransferredBytes()
                                / (float)activityUploadProgress.getTotalBytes() * 100);
      if (item.getPercentageComplete() != newPercentage)
      {
        item.setPercentageComplete(newPercentage);
        setUploadStateForUploadItem(UploadItemState.UPLOADING, item);
      }
      Logger.info(TAG, "processUpload onProgress " + item.getPercentageComplete());
    }
  }

  /**
   * Called when the upload attempt finished some way
   *
   * @param activityUploadedEvent result of the upload request
   */
  public void onEvent(ActivityUploadedEvent activityUploadedEvent)
  {
    // Events for ids not in the map are only logged.
    UploadItem uploadItem = mUploadItems.get(activityUploadedEvent.getActivityId());
    Logger.debug(TAG, "ActivityUploadedEvent");
    if (uploadItem != null)
    {
      if (activityUploadedEvent.isSuccessful())
      {
        int responseCode = activityUploadedEvent.getResponseCode();
        String body = activityUploadedEvent.getBodyString();
        Headers headers = activityUploadedEvent.getHeaders();

        // The HTTP response code still decides the outcome in handleSuccessfulUpload.
        handleSuccessfulUpload(uploadItem, responseCode, body, headers);
      }
      else
      {
        // A failed request schedules a backoff retry through scheduleRetry.
        setUploadStateForUploadItem(UploadItemState.WAITING_FOR_UPLOAD_RETRY, uploadItem);
        Logger.warning(TAG,
                       "processUpload onFailure "
                           + uploadItem.getId()
                           + " error="
                           + activityUploadedEvent.getResponseCode()
                           + " "
                           + activityUploadedEvent.getResponseMessage());
        Logger.exception(new Exception(activityUploadedEvent.getResponseMessage()));
      }
    }
    else
    {
      Logger.exception(new Exception("Got upload event for workout which isn't in the list!"));
    }
  }

  /**
   * For 200 or 201 it searches the headers for an exact-case "Location" name. The first match ends
   * the search even if its value is too short. A valid value is stored for polling and the item
   * moves to UPLOADED_MY_SPORTS_NOT_COMPLETED, while a missing or short header causes a retry. A
   * 400 response is final, and every other code is retried.
   */
  protected void handleSuccessfulUpload(UploadItem uploadItem,
                                        int responseCode,
                                        String body,
                                        Headers headers)
  {
    Logger.debug(TAG, "Response status: " + responseCode + "UploadItem: " + uploadItem.getWorkoutFilePath());
    Logger.debug(TAG, "Body: " + body);
    Logger.info(TAG, "processUpload onSuccess " + uploadItem.getId());

    // HTTP 200 and 201 count as success. The HTTP Location header is used to store
    // the location of the created item
    if (responseCode == 200 || responseCode == 201)
    {
      int headerSize = 0;
      String headerName = null;
      String headerValue = null;
      boolean success = false;
      if (headers != null)
      {
        headerSize = headers.size();
      }
      for (int i = 0; i < headerSize; ++i)
      {
        headerName = headers.name(i);
        headerValue = headers.value(i);
        Logger.debug(TAG, "Header name: " + headerName + " Value: " + headerValue);
        if (headerName.equals(HEADER_LOCATION))
        {
          Logger.debug(TAG, "Found location header");
          if (headerValue != null && !headerValue.isEmpty()
              && headerValue.length() >= MINIMUM_LOCATION_NAME_LENGHT)
          {
            Logger.debug(TAG, "Location header is fine.");
            uploadItem.setLocation(headers.value(i));
            success = true;
          }
          break;
        }
      }

      if (success)
      {
        // Reset so a later failure starts again with the 5-second initial retry delay.
        uploadItem.setRetryCount(0);
        setUploadStateForUploadItem(UploadItemState.UPLOADED_MY_SPORTS_NOT_COMPLETED, uploadItem);
      }
      else
      {
        setUploadStateForUploadItem(UploadItemState.WAITING_FOR_UPLOAD_RETRY, uploadItem);
      }
    }
    else if (responseCode == 400)
    {
      // Treated as permanent: ERROR moves the file to the failed folder without retrying.
      setUploadStateForUploadItem(UploadItemState.ERROR, uploadItem);
    }
    else
    {
      setUploadStateForUploadItem(UploadItemState.WAITING_FOR_UPLOAD_RETRY, uploadItem);
    }
  }

  /**
   * Polls MySportsWS for the processing status of an uploaded item
   *
   * @param uploadItem the uploaded item to poll for
   */
  protected void processPoll(UploadItem uploadItem)
  {
    // Unlike processUpload there is no state check, so a poll runs whatever state the item has
    // when the delay ends.
    if (!isDownloadAllowed())
    {
      Logger.info(TAG, "Not allowed to process poll item : " + uploadItem.getId());
      pauseUpload();
      return;
    }

    Logger.info(TAG, "Process poll item : " + uploadItem.getId());

    requestPoll(uploadItem);
  }

  protected void requestPoll(UploadItem uploadItem)
  {
    Logger.debug(TAG, "Requesting poll for upload item");
    // Polls at the location saved from the upload's Location header; the answer arrives as
    // ActivityPollEvent.
    MySportsWebService.getInstance().pollForActivityStatus(new ActivityPollObject(uploadItem.getId(),
                                                                                  uploadItem.getLocation()));
  }

  /**
   * Called when a poll request has finished.
   *
   * @param activityPollEvent result of the poll request
   */
  public void onEvent(ActivityPollEvent activityPollEvent)
  {
    UploadItem uploadItem = mUploadItems.get(activityPollEvent.getActivityId());

    if (uploadItem != null)
    {
      if (activityPollEvent.isSuccessful())
      {
        int responseCode = activityPollEvent.getResponseCode();
        String body = activityPollEvent.getBodyString();
        Headers headers = activityPollEvent.getHeaders();

        handleSuccessfulPoll(uploadItem, responseCode, body, headers);
      }
      else
      {
        Logger.error(TAG,
                     "Workout poll failed for upload item " + uploadItem.getId()
                         + " due to failed request");
        // Re-enters the uploaded state, which schedules another poll after 2 s. Polling keeps no
        // retry count, so a failing poll repeats every 2 s until the network is lost or the
        // settings pause it.
        setUploadStateForUploadItem(UploadItemState.UPLOADED_MY_SPORTS_NOT_COMPLETED, uploadItem);
        Logger.info(TAG, "processPoll onFailure " + uploadItem.getId());

      }
    }
    else
    {
      Logger.exception(new Exception("Got poll event for non existing activity"));
    }
  }

  protected void handleSuccessfulPoll(UploadItem uploadItem,
                                      int responseCode,
                                      String body,
                                      Headers headers)
  {
    // A 200 body must hold both JSON keys. getString throws JSONException if either key is
    // missing, and the item is then polled again. For state FINISHED, SUCCESS moves the item to
    // ALL_COMPLETED and either failure status to ERROR. Any other status returns without a state
    // change, so nothing more is scheduled for that item until a restart. A state other than
    // FINISHED falls through to another poll.
    if (responseCode == 200)
    {
      try
      {
        JSONObject activityResponse = new JSONObject(body);
        String activityResponseState = activityResponse.getString(JSON_KEY_PROCESSING_STATE);
        String activityResponseStatus = activityResponse.getString(JSON_KEY_PROCESSING_STATUS);
        if (activityResponseState != null && !activityResponseState.isEmpty())
        {
          Logger.info(TAG, "Activity ProcessingState: " + activityResponseState);
          Logger.info(TAG, "Activity ProcessingStatus: " + activityResponseStatus);

          if (activityResponseState.equals("FINISHED"))
          {
            if (activityResponseStatus != null)
            {
              if (activityResponseStatus.equals(RESPONSE_STATUS_SUCCESS))
              {
                setUploadStateForUploadItem(UploadItemState.UPLOADED_ALL_COMPLETED, uploadItem);
              }
              else if (activityResponseStatus.equals(RESPONSE_STATUS_FAILURE_PERMANENT))
              {
                setUploadStateForUploadItem(UploadItemState.ERROR, uploadItem);
              }
              else if (activityResponseStatus.equals(RESPONSE_STATUS_FAILURE_RECOVERABLE))
              {
                setUploadStateForUploadItem(UploadItemState.ERROR, uploadItem);
              }
              else
              {
                // Unknown status. Do nothing.
              }
            }
            return;
          }
        }
        else
        {
          Logger.error(TAG,
                       "Did not get activiy ProcessingState for upload item "
                           + uploadItem.getWorkoutFilePath());
        }
      }
      catch (JSONException e)
      {
        Logger.error(TAG, "Couldn't get JSONObject: " + e.getMessage());
      }
    }
    else
    {
      Logger.error(TAG,
                   "Poll failed, got status " + responseCode + "for file " + uploadItem.getWorkoutFilePath());
      // A 404 means the server has no item at the location, so the item fails instead of being
      // polled again.
      if (responseCode == 404)
      {
        // File not found at the server
        setUploadStateForUploadItem(UploadItemState.ERROR, uploadItem);
        return;
      }

    }

    // Reached for non-FINISHED states, parse errors and non-200 codes other than 404, and
    // schedules another poll after 2 s.
    setUploadStateForUploadItem(UploadItemState.UPLOADED_MY_SPORTS_NOT_COMPLETED, uploadItem);
  }

  /**
   * Waits 5 s for retryCount 0. Otherwise it waits 30 s times a random factor between 1 and
   * 2^retryCount: for retryCount 3 the factor is 1 to 8, so 30 to 240 s, and for 12 it is up to
   * 4096, about 34 hours. When the delay ends, the item returns to PENDING with a higher count, or
   * goes to ERROR once the count has reached MAXIMUM_RETRIES.
   */
  protected void scheduleRetry(final UploadItem uploadItem)
  {
    int delay;
    if (uploadItem.getRetryCount() == 0)
    {
      delay = INITIAL_RETRY_INTERVAL;
      Logger.info(TAG, "Schedule initial retry in " + delay + " seconds for upload item " + uploadItem.getId());
    }
    else
    {
      // Randomized exponential backoff
      Random rand = new Random();
      final int randomFactor = rand.nextInt((int)Math.pow(2, uploadItem.getRetryCount())) + 1;
      delay = randomFactor * RETRY_INTERVAL;
      Logger.info(TAG,
                  "Schedule retry "
                      + uploadItem.getRetryCount()
                      + " in "
                      + delay
                      + " seconds, random factor of "
                      + randomFactor);
    }

    // The runnable runs on the main thread, like the PENDING and poll runnables posted by
    // setUploadStateForUploadItem.
    Handler handler = new Handler(Looper.getMainLooper());
    final UploadItem uItem = uploadItem;
    handler.postDelayed(new Runnable()
    {
      public void run()
      {

        // Skips items removed from the map while the delay ran, for example by a completed or
        // failed removal.
        if (mUploadItems.get(uItem.getId()) != null)
        {
          if (uItem.getRetryCount() < MAXIMUM_RETRIES)
          {
            uItem.setRetryCount(uItem.getRetryCount() + 1);
            setUploadStateForUploadItem(UploadItemState.PENDING, uItem);
          }
          else
          {
            setUploadStateForUploadItem(UploadItemState.ERROR, uItem);
          }
        }
      }
    }, delay * 1000);
  }

  /**
   * On a background thread, after a 1-second pause, it moves the file out of the scanned folder so
   * later scans do not queue it again. Workouts and step buckets go to per-serial uploaded folders
   * and raise the server count in SportsWatchData. Golf files are renamed in the golf round folder
   * with the delimiter suffix. The item then leaves the map, the cache is rewritten and a
   * list-level broadcast is sent.
   */
  protected void removeUploadItem(final UploadItem uploadItem)
  {
    Logger.info(TAG, "Remove upload item " + uploadItem.getId());

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // give some time to flush everything
          Thread.sleep(1000);
        }
        catch (InterruptedException ie)
        {
          Logger.exception(ie);
        }

        File file = new File(uploadItem.getWorkoutFilePath());
        if (file != null)
        {
          try
          {
            if (file.exists())
            {
              String destination;
              String newFileName = file.getName();

              switch (uploadItem.getFileTransferType())
              {
                case WORKOUT:
                  destination = PathUtil.getUploadedWorkoutPath(mContext,
                                                                uploadItem.getWatchSerialNumber());
                  SportsWatchData.incrementCurrentWorkoutCountToServer();
                  // Only workouts get a per-item broadcast here, before the item is removed.
                  broadcast(DoggerUpload.UPLOAD_ITEM_STATE_CHANGED, uploadItem);
                  break;
                case STEP_BUCKET:
                  destination = PathUtil.getUploadedStepBucketPath(mContext,
                                                                   uploadItem.getWatchSerialNumber());
                  SportsWatchData.incrementCurrentStepBucketCountToServer();
                  break;
                case GOLF_ROUNDS:
                case GOLF_SCORECARDS:
                  destination = PathUtil.getGolferRoundPath(uploadItem.getWatchSerialNumber());
                  Logger.debug(TAG, "Golf: getting new file name...");
                  // Golf files stay in their folder; the delimiter in the new name makes later
                  // scans skip them.
                  newFileName = getGolfFilenameWithId(newFileName, uploadItem);

                  break;
                default:
                  throw new IllegalStateException("Unknown fileTransferType:"
                                                  + uploadItem.getFileTransferType());
              }
              file.renameTo(new File(destination, newFileName));
            }
          }
          catch (ExternalStorageNotAvailableException e)
          {
            Logger.error(TAG, "Unable to move workout file: " + e.getMessage());
          }
        }

        mUploadItems.remove(uploadItem.getId());
        writeUploadItemsToDisk();
        broadcast(DoggerUpload.UPLOAD_ITEM_STATE_CHANGED);
      }
    }).start();
  }

  /**
   * Inserts "__ok" before the last dot, e.g. "r.bin" becomes "r__ok.bin". The name needs a dot,
   * because with none lastIndexOf gives -1 and substring throws. A null name or item yields an
   * empty string.
   */
  private String getGolfFilenameWithId(String fileName, UploadItem uploadItem)
  {
    final String newFileName;
    if (fileName != null && uploadItem != null)
    {
      int idx = fileName.lastIndexOf('.');
      String name = fileName.substring(0, idx);
      String ext = fileName.substring(idx);

      newFileName = name + "__" + GOLF_ROUND_UPLOADED_FLAG + ext;
      Logger.debug(TAG, "Golf: new file name: " + newFileName);
    }
    else
    {
      newFileName = "";
    }

    return newFileName;
  }

  /**
   * In the current watch's golf round folder, it replaces the text between the delimiter and the
   * last dot with "ok", e.g. "a__17.bin" becomes "a__ok.bin". Names already ending in "__ok" are
   * renamed to themselves. If the folder is missing, listFiles returns null and the resulting
   * exception is caught and logged by the last catch.
   */
  private void fixPreviousUploadsIfAny()
  {
    try
    {
      String path = PathUtil.getGolferRoundPath(BleSharedPreferences.getCurrentWatchSerialNumber());
      File dir = new File(path);
      File[] files = dir.listFiles();

      for (File file : files)
      {
        String fileName = file.getName();
        if (fileName.contains(DELIMITER_ACTIVITY_ID))
        {
          int idx1 = fileName.indexOf(DELIMITER_ACTIVITY_ID) + DELIMITER_ACTIVITY_ID.length();
          int idx2 = fileName.lastIndexOf(".");

          if (idx1 != -1 && idx2 != -1 && idx2 >= idx1)
          {
            String toReplace = fileName.substring(idx1, idx2);
            // String.replace changes every occurrence of that text in the name, not only the part
            // after the delimiter.
            String newName = fileName.replace(toReplace, "ok");
            file.renameTo(new File(path, newName));
          }
        }
      }
    }
    catch (ExternalStorageNotAvailableException e)
    {
      Logger.info(TAG, "No path found for previous uploads. We're cool.");
      e.printStackTrace();
    }
    catch (Exception e)
    {
      Logger.exception(e);
    }
  }

  // Moves the file of a failed upload item to the failed-upload folder and drops the item.
  // Golf files are left in place.
  protected void moveFailedUploadItem(final UploadItem uploadItem)
  {
    // Runs on a background thread after the same 1-second pause as removeUploadItem.
    Logger.info(TAG, "Remove upload item " + uploadItem.getId());

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // give some time to flush everything
          Thread.sleep(1000);
        }
        catch (InterruptedException ie)
        {
          Logger.exception(ie);
        }

        File file = new File(uploadItem.getWorkoutFilePath());
        try
        {
          String destination;
          switch (uploadItem.getFileTransferType())
          {
            case WORKOUT:
              destination = PathUtil.getFailedUploadWorkoutPath(mContext,
                                                                uploadItem.getWatchSerialNumber());
              break;
            case STEP_BUCKET:
              destination = PathUtil.getFailedUploadStepBucketPath(mContext,
                                                                   uploadItem.getWatchSerialNumber());
              break;
            default:
              // Returning here also skips removal from the map and the cache rewrite, so failed
              // golf items stay listed with state ERROR.
              if (uploadItem.getFileTransferType() == FileTransferType.GOLF_ROUNDS
                  || uploadItem.getFileTransferType() == FileTransferType.GOLF_SCORECARDS)
              {
                // Do nothing.
                return;
              }
              throw new IllegalStateException("Unknown fileTransferType:"
                                              + uploadItem.getFileTransferType());

          }
          file.renameTo(new File(destination, file.getName()));
        }
        catch (ExternalStorageNotAvailableException e)
        {
          Logger.error(TAG, "Unable to move workout file: " + e.getMessage());
        }

        mUploadItems.remove(uploadItem.getId());
        writeUploadItemsToDisk();
        broadcast(DoggerUpload.UPLOAD_ITEM_STATE_CHANGED);
      }
    }).start();
  }

  /**
   * Every transition goes through here. The state is set and broadcast, then the follow-up is
   * chosen: upload for PENDING, poll for the uploaded states, backoff for retry, removal on
   * completion, and a move to the failed folder for ERROR. UPLOADING and WAITING_FOR_CONNECTION
   * schedule nothing.
   */
  protected void setUploadStateForUploadItem(UploadItemState newState, final UploadItem uploadItem)
  {
    uploadItem.setState(newState);

    broadcast(DoggerUpload.UPLOAD_ITEM_STATE_CHANGED, uploadItem);

    // Create final variable to pass to inner class
    final UploadItem uItem = uploadItem;
    Handler handler;

    switch (newState)
    {
      case PENDING:
        // Each PENDING call posts its own runnable, and processUpload checks the state again when
        // it runs 1 s later.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
          public void run()
          {
            processUpload(uItem);
          }
        }, 1000);
        break;

      case UPLOADING:
        break;

      case UPLOADED_MY_SPORTS_NOT_COMPLETED:
      case UPLOADED_MY_SPORTS_COMPLETED:
        // Saved before polling, so after a restart start() finds the uploaded state in the cache
        // and polls instead of uploading.
        writeUploadItemsToDisk();
        broadcast(DoggerUpload.UPLOAD_ITEM_STATE_CHANGED, uploadItem);

        // start polling for status
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
          public void run()
          {
            processPoll(uItem);
          }
        }, 2000);
        break;

      case UPLOADED_ALL_COMPLETED:
        // Removal happens asynchronously, so the item stays in the map for at least another
        // second.
        removeUploadItem(uploadItem);
        break;

      case WAITING_FOR_UPLOAD_RETRY:
        scheduleRetry(uploadItem);
        break;

      case ERROR:
        // The move runs on a background thread; the error is logged right away.
        moveFailedUploadItem(uploadItem);
        Logger.error(TAG, "Upload item " + uploadItem.getWorkoutFilePath() + " reached ERROR state");
        break;

      case WAITING_FOR_CONNECTION:
        break;

      default:
        Logger.error(TAG,
                     "Unhandled state: "
                         + newState
                         + "for upload item id: "
                         + uploadItem.getWorkoutFilePath());
    }
  }

  /**
   * Creates a fresh item with the current watch serial for every plain file in the folder whose
   * name lacks the delimiter, replacing any map entry with the same id. Missing, non-directory or
   * unreadable folders are only logged.
   */
  protected void loadUploadItemsFromDisk(String filePath, FileTransferType type)
  {
    File targetDirectory = new File(filePath);
    if (!targetDirectory.exists())
    {
      Logger.error(TAG, String.format("Directory %s does not exist", filePath));
    }
    else if (!targetDirectory.isDirectory())
    {
      Logger.error(TAG, String.format("Provided value %s is not a directory", filePath));
    }
    else
    {
      File files[] = targetDirectory.listFiles();
      if (files == null)
      {
        Logger.error(TAG, String.format("Unable to read from the directory: %s", filePath));
      }
      else
      {
        for (File f : files)
        {
          if (f.isFile())
          {
            if (f.getName().contains(DELIMITER_ACTIVITY_ID))
            {
              Logger.debug(TAG,
                           "Golf: already processed (contains '"
                               + DELIMITER_ACTIVITY_ID
                               + "'), so skipping the file: "
                               + f.getName());
            }
            else
            {
              Logger.info(TAG, String.format("Found file to upload %s ", f.getPath()));
              UploadItem uploadItem = new UploadItem(f.getPath(), type);
              uploadItem.setWatchSerialNumber(BleSharedPreferences.getCurrentWatchSerialNumber());
              Logger.error(TAG,
                           "Load upload items from disk - put new upload item "
                               + uploadItem.getId());
              this.mUploadItems.put(uploadItem.getId(), uploadItem);
            }
          }
        }
      }
    }
  }

  /**
   * First rebuilds items from the three folders of the current watch. It then reads the serialized
   * cache "upload_items_<serial>.bin", where a null serial gives "upload_items_null.bin". Cached
   * entries replace only items whose file was just found, keeping their state, location and retry
   * count and dropping entries for files that are gone. Last, it counts workout and step bucket
   * items for SportsWatchData.
   */
  protected void getCacheFromDisk()
  {
    String workoutPath = null;
    String stepBucketPath = null;
    String golferRoundPath = null;
    try
    {

      workoutPath = BleSharedPreferences.getCurrentWatchWorkoutPath(mContext);
      stepBucketPath = BleSharedPreferences.getCurrentWatchStepBucketPath(mContext);
      golferRoundPath = BleSharedPreferences.getCurrentWatchGolferRoundPath(mContext);
    }
    catch (ExternalStorageNotAvailableException e)
    {
      Logger.error(TAG, "External storage not available.");
    }
    // Stops only when golf rounds have no path and workouts or step buckets lack one as well.
    if ((workoutPath == null || stepBucketPath == null) && golferRoundPath == null)
    {
      return;
    }
    loadUploadItemsFromDisk(workoutPath, FileTransferType.WORKOUT);
    loadUploadItemsFromDisk(stepBucketPath, FileTransferType.STEP_BUCKET);
    loadUploadItemsFromDisk(golferRoundPath, FileTransferType.GOLF_ROUNDS);

    StringBuilder cacheFilename = new StringBuilder(UPLOAD_ITEMS_CACHE_FILENAME_BASE);
    cacheFilename.append("_").append(BleSharedPreferences.getCurrentWatchSerialNumber()).append(".bin");
    try
    {
      FileInputStream fis = mContext.openFileInput(cacheFilename.toString());
      ObjectInputStream is = new ObjectInputStream(fis);
      UploadItem uploadItem = (UploadItem)is.readObject();
      // Stops at the null that writeUploadItemsToDisk writes after the last item.
      while (uploadItem != null)
      {
        if (this.mUploadItems.get(uploadItem.getId()) != null)
        {
          Logger.error(TAG, "Get cache from disk - put new upload item " + uploadItem.getId());
          this.mUploadItems.put(uploadItem.getId(), uploadItem);
        }
        uploadItem = (UploadItem)is.readObject();
      }
      Logger.info(TAG, "Loaded " + this.mUploadItems.size() + " upload items from the cache.");
    }
    catch (IOException e)
    {
      // Also reached when no cache file exists yet, since FileNotFoundException is an IOException;
      // the folder scan results stay in place.
      Logger.error(TAG, "Failed to load upload items from cache " + e.getMessage());
    }
    catch (ClassNotFoundException e)
    {
      Logger.error(TAG, "Corrupt upload items in upload cache " + e.getMessage());
    }
    int workoutListInitialCount = 0;
    int stepBucketListInitialCount = 0;
    for (UploadItem uploadItem : this.mUploadItems.values())
    {
      if (uploadItem.getFileTransferType() == FileTransferType.WORKOUT)
      {
        workoutListInitialCount++;
      }
      else if (uploadItem.getFileTransferType() == FileTransferType.STEP_BUCKET)
      {
        stepBucketListInitialCount++;
      }
    }
    SportsWatchData.setWorkoutListInitialCount(workoutListInitialCount);
    SportsWatchData.setStepBucketListInitialCount(stepBucketListInitialCount);
  }

  /**
   * Overwrites the cache file for the current watch serial with every item in the map, followed by
   * a null marker that ends the read loop in getCacheFromDisk. The values are copied into a list
   * first because the main thread and the removal threads both call this.
   */
  protected void writeUploadItemsToDisk()
  {
    FileOutputStream fos = null;
    ObjectOutputStream os = null;
    StringBuilder cacheFilename = new StringBuilder(UPLOAD_ITEMS_CACHE_FILENAME_BASE);
    cacheFilename.append("_").append(BleSharedPreferences.getCurrentWatchSerialNumber()).append(".bin");
    try
    {
      fos = mContext.openFileOutput(cacheFilename.toString(), Context.MODE_PRIVATE);
      os = new ObjectOutputStream(fos);
      ArrayList<UploadItem> items = new ArrayList<UploadItem>(this.mUploadItems.values());

      for (UploadItem uploadItem : items)
      {
        os.writeObject(uploadItem);
      }

      os.writeObject(null);
      Logger.info(TAG, "Successfully wrote upload items cache to disk");
    }
    catch (FileNotFoundException fnfe)
    {
      Logger.error(TAG, "Failed to write upload items cache " + fnfe.getMessage());

    }
    catch (IOException ioe)
    {
      Logger.error(TAG, "Failed to write upload items cache" + ioe.getMessage());
      ioe.printStackTrace();
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
          Logger.error(TAG, e.getMessage());
        }
      }

      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException e)
        {
          Logger.error(TAG, e.getMessage());
        }
      }
    }
  }

  // *********************************************************************************************

  public void onEvent(WorkoutRetrievedEvent workoutRetrievedEvent)
  {
    // Each file retrieved from the watch becomes a PENDING upload item of the matching type.
    FileTransferType fileTransferType = FileTransferType.WORKOUT;
    String workoutPath = workoutRetrievedEvent.getFileTransferObject().getFile().getAbsolutePath();
    processUploadRetrievedEvent(workoutPath, fileTransferType);
  }

  public void onEvent(StepBucketRetrievedEvent stepBucketRetrievedEvent)
  {
    FileTransferType fileTransferType = FileTransferType.STEP_BUCKET;
    String workoutPath = stepBucketRetrievedEvent.getFileTransferObject()
                                                 .getFile()
                                                 .getAbsolutePath();
    processUploadRetrievedEvent(workoutPath, fileTransferType);
  }

  /**
   * Retrieved rounds and rounds ready for the cloud both queue as GOLF_ROUNDS.
   */
  public void onEvent(RoundRetrievedEvent event)
  {
    String path = event.getFileTransferObject().getFile().getAbsolutePath();
    pushGolfRoundFilesToQueue(path);
  }

  public void onEvent(ScorecardsRetrievedEvent event)
  {
    FileTransferType fileTransferType = FileTransferType.GOLF_SCORECARDS;
    String path = event.getFileTransferObject().getFile().getAbsolutePath();
    processUploadRetrievedEvent(path, fileTransferType);
  }

  public void onEvent(GolfRoundFilesReadyForCloudEvent event)
  {
    String path = event.getLocalRoundFile().getAbsolutePath();
    pushGolfRoundFilesToQueue(path);
  }

  private void pushGolfRoundFilesToQueue(String path)
  {
    FileTransferType fileTransferType = FileTransferType.GOLF_ROUNDS;
    processUploadRetrievedEvent(path, fileTransferType);
  }

  /**
   * Needs a current watch serial. Only the first item from the map's iterator is checked: if it
   * belongs to another watch, restart reloads the current watch's folders and adds the new item.
   * Otherwise the item is added and set PENDING, so its upload starts 1 s later.
   */
  private void processUploadRetrievedEvent(String workoutPath, FileTransferType fileTransferType)
  {
    Collection<UploadItem> uploadItems = this.getUploadItems();
    Iterator<UploadItem> iterator = uploadItems.iterator();

    final String serial = BleSharedPreferences.getCurrentWatchSerialNumber();

    if (serial == null)
    {
      return;
    }

    final UploadItem newUploadItem = new UploadItem(workoutPath, fileTransferType);
    newUploadItem.setWatchSerialNumber(serial);

    if (iterator.hasNext())
    {
      UploadItem uploadItem = iterator.next();
      if (!uploadItem.getWatchSerialNumber().equals(serial))
      {
        this.restart(newUploadItem);
        return;
      }
    }
    Logger.error(TAG, "Workout download completed - put new upload item " + newUploadItem.getId());
    this.mUploadItems.put(newUploadItem.getId(), newUploadItem);
    this.setUploadStateForUploadItem(UploadItemState.PENDING, newUploadItem);
  }

  public void onEvent(NetworkState networkState)
  {
    switch (networkState)
    {
      // Going offline cancels requests and parks every item in WAITING_FOR_CONNECTION.
      case OFFLINE:
        pauseUpload();
        break;
      case MOBILE:
      case WIFI:
        // Any usable connection restarts all items; processUpload then checks the connection
        // against the upload settings.
        this.restart(null);
        break;
      default:
        // Do nothing
    }
  }

  public void onEvent(NetworkSettingsChangedEvent networkSettingsChangedEvent)
  {
    Logger.error(TAG, "Network settings changed - RESTART");
    // The allowed connection type may have changed, so every item is rescheduled and checked
    // again.
    this.restart(null);
  }

  /**
   * Checks if there are files in the cache folder
   *
   * @param context context used to resolve the cache folders
   * @return true if cache folder is empty
   */
  public static boolean isCacheEmpty(Context context)
  {
    // Returns false if any of the three folders holds an unprocessed file, and true only when all
    // three hold none. A missing folder counts as empty. When storage is unavailable, empty keeps
    // its initial false.
    boolean empty = false;
    try
    {
      String workoutPath = BleSharedPreferences.getCurrentWatchWorkoutPath(context);
      String stepBucketPath = BleSharedPreferences.getCurrentWatchStepBucketPath(context);
      String golfRoundsPath = BleSharedPreferences.getCurrentWatchGolferRoundPath(context);
      
      File f = new File(workoutPath);
      if (checkForFile(f))
      {
        return false;
      }

      f = new File(stepBucketPath);
      if (checkForFile(f))
      {
        return false;
      }

      f = new File(golfRoundsPath);
      empty = !checkForFile(f);
    }
    catch (ExternalStorageNotAvailableException e)
    {
      e.printStackTrace();
      Logger.exception(e);
    }

    return empty;
  }

  /**
   * Counts only plain files without the delimiter, matching what loadUploadItemsFromDisk would
   * queue. A null or non-directory argument returns false.
   */
  private static boolean checkForFile(File dir)
  {
    if (dir == null || !dir.isDirectory())
    {
      return false;
    }

    File[] files = dir.listFiles();

    if (files.length != 0)
    {
      for (File f : files)
      {
        // Files containing the delimiter have already been processed
        if (f.isFile() && !f.getName().contains(DELIMITER_ACTIVITY_ID))
        {
          return true;
        }
      }
    }

    return false;
  }

}
