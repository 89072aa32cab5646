/*
 * Runs one settings sync between the connected watch, local settings files and the web service as
 * a small state machine. start() leaves IDLE, and each step ends by calling startNextOperation(),
 * which advances the state (or forces IDLE once the watch is disconnected) and dispatches the next
 * step. GETTING_SETTINGS reads all settings from the watch, saves them, publishes a RemoteUiData
 * event and uploads the file. PROCESS_SETTINGS sends web-side changes back by PATCH, then PUT,
 * then rereads the settings. IDLE deletes the watch settings file and reports finished(), while a
 * cancelled watch request reports canceled() and stops the chain.
 */
package com.obsatro.ble.device;

import android.content.Context;

import com.crashlytics.android.answers.CustomEvent;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.model.RemoteUiData;
import com.obsatro.ble.util.AnswersEventHelper;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.restpackager.GenericRestResponse;
import com.obsatro.restpackager.RestHandler;
import com.obsatro.restpackager.exceptions.NoEndpointException;
import com.obsatro.restpackager.exceptions.SettingsFileGetException;
import com.obsatro.restpackager.requests.GetAllSettingsRequest;
import com.obsatro.restpackager.requests.PatchSettingsRequest;
import com.obsatro.restpackager.requests.PutSettingsRequest;
import com.obsatro.restpackager.responses.SettingsResponse;
import com.obsatro.util.Logger;
import com.obsatro.ws.MySportsWebService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

public class SettingSyncManager {

  private static final String TAG = "SettingSyncManager";

  /**
   * Current step. Only start() moves it off IDLE, and callbacks may set it to IDLE to end a run
   * early.
   */
  private SettingsSyncState mSettingsSyncState;

  private WatchDevice mWatchDevice;

  /**
   * Taken from the watch in start() and set to null in setFinished(); every file helper below is
   * passed this value.
   */
  private Context mContext;

  /**
   * May be null; every call through it is null-checked.
   */
  private OnSettingsSyncFinishedListener mOnSettingsSyncFinishedListener;

  /**
   * finished() comes from setFinished(); canceled() comes from the onCancel handlers, which do not
   * go on to setFinished().
   */
  public interface OnSettingsSyncFinishedListener {
    public void finished();
    public void canceled();
  }

  /**
   * Completion hook for postSettings(). onDone() is called on success, on any HTTP status, on
   * network failure and when no settings file exists, so the caller can continue the chain.
   */
  public interface PostSettingsCallback {
    public void onDone();
  }

  /**
   * Steps advance in declaration order: START, GETTING_SETTINGS, PROCESS_SETTINGS, IDLE.
   */
  public enum SettingsSyncState {
    START, GETTING_SETTINGS, PROCESS_SETTINGS, IDLE;

    /**
     * Cached ordinal, used to index values() in next().
     */
    private int value;

    private SettingsSyncState() {
      value = this.ordinal();
    }

    /**
     * Returns the following constant. IDLE has none, so values()[4] throws and the catch keeps it
     * at IDLE. That is why callbacks can set IDLE and then call startNextOperation(): the advance
     * stays on IDLE and lands on setFinished().
     */
    public SettingsSyncState next() {
      SettingsSyncState result;

      try {
        result = values()[value + 1];
      } catch (ArrayIndexOutOfBoundsException aoobe) {
        result = IDLE;
      }

      return result;
    }
  }

  /**
   * Begins in IDLE so the first start() is accepted; the context is not read until start().
   */
  public SettingSyncManager(WatchDevice watchDevice, OnSettingsSyncFinishedListener onSettingsSyncFinishedListener) {
    mWatchDevice = watchDevice;
    mOnSettingsSyncFinishedListener = onSettingsSyncFinishedListener;
    mSettingsSyncState = SettingsSyncState.IDLE;
  }

  /**
   * Ignored unless idle, so a second call during a run only logs. Otherwise it takes the watch
   * context and starts the chain, whose first advance turns START into GETTING_SETTINGS.
   */
  public void start() {
    if (mSettingsSyncState != SettingsSyncState.IDLE) {
      Logger.info(TAG, "SettingSync: start() not executed because SettingSyncManager not in idle state but : "
          + mSettingsSyncState.name());
    } else {
      mContext = mWatchDevice.getContext();
      mSettingsSyncState = SettingsSyncState.START;
      startNextOperation();
    }
  }

  /**
   * Every step and callback that continues the run comes back here. It advances one state (or
   * drops to IDLE) and then runs that state's step; START needs no case because an advance always
   * leaves it.
   */
  private void startNextOperation() {
    Logger.info(TAG, "SettingSync: StartNextOperation CurrentSettingSyncState : " + mSettingsSyncState.name());
    moveToNextState();
    Logger.error(TAG, "SettingSync: StartNextOperation MovingToSettingsState : " + mSettingsSyncState.name());
    switch (mSettingsSyncState) {
      case GETTING_SETTINGS:
        getSettings();
        break;
      case PROCESS_SETTINGS:
        processSettings();
        break;
      case IDLE:
        setFinished();
        break;
      default:
        Logger.error(TAG, "SettingSync: startNextOperation is in default branch. State "
            + mSettingsSyncState.name());
        break;
    }
  }

  /**
   * A disconnected or disconnecting watch ends the run at IDLE whatever step it was on. Otherwise
   * the watch is marked COMMUNICATING for the coming step.
   */
  private void moveToNextState() {
    Logger.info(TAG, "SettingSync: moveToNextState on watch connection state : "
        + mWatchDevice.getConnectionState());
    if ((mWatchDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTED)
        || (mWatchDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTING)) {
      mSettingsSyncState = SettingsSyncState.IDLE;
    } else {
      mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.COMMUNICATING);
      mSettingsSyncState = mSettingsSyncState.next();
    }
  }

  private void setFinished() {
    // The file is deleted before mContext is set to null below, because the deletion needs the
    // context.
    RestHandler.INSTANCE.deleteWatchSettingsFile(mContext, mWatchDevice.getWatchSerialNumber());

    if (mOnSettingsSyncFinishedListener != null) {
      mOnSettingsSyncFinishedListener.finished();
    }

    mContext = null;
    setWatchStateIdle();

  }

  private void setWatchStateIdle(){
    Logger.debug(TAG, "SettingSync: Set to idle state." );
    // Leaves a disconnected or disconnecting watch alone, so an ongoing disconnect is not
    // overwritten with IDLE.
    if ((mWatchDevice.getConnectionState() != BleDevice.BleDeviceConnectionState.DISCONNECTED)
            && (mWatchDevice.getConnectionState() != BleDevice.BleDeviceConnectionState.DISCONNECTING)) {
      mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.IDLE);
    }
  }

  /**
   * Pushes settings changed on the web back to the watch. It uses the files postSettings() saved:
   * a PATCH file after a 200 upload and a PUT file after a 409.
   */
  private void processSettings() {
    Logger.debug(TAG, "SettingSync: processSettings");
    // Without protobuf support, the advance from PROCESS_SETTINGS reaches IDLE and the run
    // finishes.
    if (!mWatchDevice.checkIfProtobuffSupported()) {
      Logger.debug(TAG, "SettingSync: rest not supported");
      startNextOperation();
      return;
    }

    try {
      // A missing or unreadable patch file lands in the catch below, which skips straight to the
      // PUT.
      File settings =
          RestHandler.INSTANCE.getPatchWebSettings(mContext, mWatchDevice.getWatchSerialNumber());

      mWatchDevice.doRestRequestIfNotBusy(new PatchSettingsRequest(Files.toByteArray(settings)),
          new WatchDevice.GenericRestCallback() {

            @Override
            public void onFailure() {
              Logger.debug(TAG, "SettingSync: processSettings onFailure");
              // A failed PATCH keeps its file and still tries the PUT.
              doPutRequest();
            }

            @Override
            public void onRestNotSupported() {
              Logger.debug(TAG, "SettingSync: processSettings onRestNotSupported");
              // The watch reported no REST support: end via IDLE and finish.
              mSettingsSyncState = SettingsSyncState.IDLE;
              startNextOperation();
            }

            @Override
            public void onSuccess(File responseFile) {
              Logger.debug(TAG, "SettingSync: processSettings onSuccess");
              // Only a successful PATCH removes its file, so after a failure the file remains for
              // a later run.
              RestHandler.INSTANCE.deletePatchWebSettingsFile(mContext,
                  mWatchDevice.getWatchSerialNumber());
              doPutRequest();
            }

            @Override
            public void onCancel() {
              // Cancellation skips setFinished(): the listener gets canceled(), the watch settings
              // file stays and mContext is not cleared.
              Logger.debug(TAG, "SettingSync: Rest Api call cancelled. Setting state to IDLE.");
              if(mOnSettingsSyncFinishedListener != null){
                mOnSettingsSyncFinishedListener.canceled();
              }
              mSettingsSyncState = SettingsSyncState.IDLE;
              setWatchStateIdle();
            }
          });
    } catch (Exception exception) {
      Logger.debug(TAG, "SettingSync: processSettings SettingsFileGetException");
      Logger.debug(TAG, "SettingSync: processSettings no settings to patch so doing put");
      doPutRequest();
    }
  }

  /**
   * Sends the full PUT file. Success deletes the file and advances to IDLE, failure rereads all
   * settings from the watch, and a missing file advances directly.
   */
  private void doPutRequest() {
    try {
      File settings =
          RestHandler.INSTANCE.getPutWebSettings(mContext, mWatchDevice.getWatchSerialNumber());

      mWatchDevice.doRestRequestIfNotBusy(new PutSettingsRequest(Files.toByteArray(settings)),
          new WatchDevice.GenericRestCallback() {

            @Override
            public void onFailure() {
              Logger.debug(TAG, "SettingSync: doPutRequest onFailure");
              doGetAllSettings();
            }

            @Override
            public void onRestNotSupported() {
              Logger.debug(TAG, "SettingSync: doPutRequest onRestNotSupported");
              mSettingsSyncState = SettingsSyncState.IDLE;
              startNextOperation();
            }

            @Override
            public void onSuccess(File responseFile) {
              Logger.debug(TAG, "SettingSync: doPutRequest onSuccess");
              RestHandler.INSTANCE.deletePutWebSettingsFile(mContext,
                  mWatchDevice.getWatchSerialNumber());
              // From PROCESS_SETTINGS this advance reaches IDLE and finishes the run.
              startNextOperation();
            }

            @Override
            public void onCancel() {
              Logger.debug(TAG, "SettingSync: Rest Api call cancelled. Setting state to IDLE.");
              if(mOnSettingsSyncFinishedListener != null){
                mOnSettingsSyncFinishedListener.canceled();
              }
              mSettingsSyncState = SettingsSyncState.IDLE;
              setWatchStateIdle();
            }
          });
    } catch (Exception exc) {
      Logger.debug(TAG, "SettingSync: doPutRequest SettingsFileGetException");
      startNextOperation();
    }
  }

  /**
   * Refreshes the local watch settings file after a failed PUT. Every outcome except cancel or no
   * REST support advances the run, which from PROCESS_SETTINGS means finishing.
   */
  private void doGetAllSettings() {
    try {
      mWatchDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), new WatchDevice.GenericRestCallback() {
        @Override
        public void onFailure() {
          Logger.debug(TAG, "SettingSync: doGetAllSettings onFailure");
          startNextOperation();
        }

        @Override
        public void onRestNotSupported() {
          Logger.debug(TAG, "SettingSync: doGetAllSettings onRestNotSupported");
          mSettingsSyncState = SettingsSyncState.IDLE;
          startNextOperation();
        }

        @Override
        public void onSuccess(File responseFile) {
          try {
            Logger.debug(TAG, "SettingSync: doGetAllSettings onSuccess");
            GenericRestResponse response =
                new GenericRestResponse(Files.toByteArray(responseFile));
            Logger.debug(TAG, "SettingSync: doGetAllSettings response code = "
                    + response.getResponseCode());

            // Only a 200 watch response is saved; other codes still advance.
            if (response.getResponseCode() == 200) {
              SettingsResponse settingsResponse = new SettingsResponse(responseFile);
              RestHandler.INSTANCE.saveWatchSettingsFile(mContext, settingsResponse.getSettingData(),
                  mWatchDevice.getWatchSerialNumber());
            }

            startNextOperation();
          } catch (IOException ioexc) {
            Logger.debug(TAG, "SettingSync: doGetAllSettings onSuccess IOException: "
                + ioexc.getMessage());
            startNextOperation();
          }
        }

        @Override
        public void onCancel() {
          Logger.debug(TAG, "SettingSync: Rest Api call cancelled. Setting state to IDLE.");
          if(mOnSettingsSyncFinishedListener != null){
            mOnSettingsSyncFinishedListener.canceled();
          }
          mSettingsSyncState = SettingsSyncState.IDLE;
          setWatchStateIdle();
        }
      });
    } catch (NoEndpointException noendpointexc) {
      // The request has no endpoint: advance instead of stopping.
      Logger.debug(TAG, "SettingSync: doGetAllSettings NoEndpointException: "
          + noendpointexc.getMessage());
      startNextOperation();
    }
  }

  private void getSettings() {
    // First step. The watch needs REST support for its hardware revision and software version;
    // otherwise the run jumps to IDLE and finishes at once.
    if (DeviceCapabilitiesUtil.supportsRestAPI(
        mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision(),
        new VersionInfo(mWatchDevice.getWatchDeviceInformationObject().getSoftwareRevision()))) {

      try {
        mWatchDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), new WatchDevice.GenericRestCallback() {

          @Override
          public void onFailure() {
            // A failure here does not end the run; it moves on to PROCESS_SETTINGS.
            Logger.error(TAG, "SettingSync: Getting settings failure");
            startNextOperation();
          }

          @Override
          public void onRestNotSupported() {
            Logger.debug(TAG, "SettingSync: Rest not supported");
            mSettingsSyncState = SettingsSyncState.IDLE;
            startNextOperation();
          }

          @Override
          public void onSuccess(File file) {
            Logger.debug(TAG, "SettingSync: getSettings onSuccess");
            // Filled in only when the response carries system settings; otherwise it is never
            // stored or posted.
            RemoteUiData data = new RemoteUiData();
            try {
              GenericRestResponse response =
                  new GenericRestResponse(Files.toByteArray(file));
              if (response.getResponseCode() == 200) {
                SettingsResponse settingsResponse = new SettingsResponse(file);
                RestHandler.INSTANCE.saveWatchSettingsFile(mContext,
                    settingsResponse.getSettingData(), mWatchDevice.getWatchSerialNumber());
                //notify listeners that we have the new setting
                Settingsprotobufs.SettingsV1 settings = settingsResponse.getSettings();
                if (settings != null && settings.system != null) {
                  // Each flag is true only when the field is both present and enabled. For
                  // example, hasAllDayHrEnabled true with allDayHrEnabled false gives false; the
                  // has* copies below record whether the watch reported the field at all.
                  data.allDayHeartRate = settings.system.hasAllDayHrEnabled
                      && settings.system.allDayHrEnabled;
                  data.phoneNotifications =
                      settings.system.hasPhoneNotificationsEnabled
                          && settings.system.phoneNotificationsEnabled;
                  data.sleepTracking =
                      settings.system.hasSleepTrackingEnabled
                          && settings.system.sleepTrackingEnabled;
                  data.gestureDetection =
                      settings.system.hasGestureDetectionEnabled
                          && settings.system.gestureDetectionEnabled;
                  // wristSide keeps RemoteUiData's default unless the watch sent one.
                  if (settings.system.hasWristSide) {
                    data.wristSide = settings.system.wristSide;
                  }
                  data.hasAllDayHeartRate = settings.system.hasAllDayHrEnabled;
                  data.hasPhoneNotifications = settings.system.hasPhoneNotificationsEnabled;
                  data.hasSleepTracking = settings.system.hasSleepTrackingEnabled;
                  data.hasGestureDetection = settings.system.hasGestureDetectionEnabled;
                  data.hasWristSide = settings.system.hasWristSide;
                  Logger.error(TAG, "SettingSync: got settings:" + data);
                  // Stored for later reads and posted sticky, so subscribers that register
                  // afterwards still get the latest values.
                  BleSharedPreferences.setLatestRemoteUIData(data);
                  EventBus.getDefault().postSticky(data);
                } else {
                  Logger.error(TAG, "SettingSync: got settings:null" + settings);
                }
                // The upload happens even when system settings were missing; the next step waits
                // for onDone().
                Logger.debug(TAG, "SettingSync: posting setting file to web");
                postSettings(new PostSettingsCallback() {
                  @Override
                  public void onDone() {
                    Logger.info(TAG, "SettingSync: posted setting file to web");
                    startNextOperation();
                  }
                });
              } else {
                // Non-200 or unreadable responses skip the upload but still continue to
                // PROCESS_SETTINGS.
                Logger.error(TAG, "SettingSync: got settings response code = "
                    + response.getResponseCode());
                startNextOperation();
              }
            } catch (IOException exception) {
              Logger.error(TAG, "SettingSync: got settings:exception");
              startNextOperation();
            }
          }

          @Override
          public void onCancel() {
            Logger.debug(TAG, "SettingSync: Rest Api call cancelled. Setting state to IDLE.");
            if(mOnSettingsSyncFinishedListener != null){
              mOnSettingsSyncFinishedListener.canceled();
            }
            mSettingsSyncState = SettingsSyncState.IDLE;
            setWatchStateIdle();
          }
        });

      } catch (NoEndpointException noedoc) {
        // No endpoint for the settings request ends the run via IDLE.
        mSettingsSyncState = SettingsSyncState.IDLE;
        startNextOperation();
      }
    } else {
      mSettingsSyncState = SettingsSyncState.IDLE;
      startNextOperation();
    }
  }

  public SettingsSyncState getSettingsSyncState() {
    return mSettingsSyncState;
  }

  /**
   * Uploads the saved watch settings file to the web service and stores the server's reply as
   * input for processSettings(). The serial comes from shared preferences, not from mWatchDevice,
   * and it names both the file read here and the files saved below.
   */
  public void postSettings(final PostSettingsCallback callback) {
    Logger.debug(TAG, "SettingSync: postSettings");
    try {
      final String watchSerial = BleSharedPreferences.getCurrentWatchSerialNumber();
      File input = RestHandler.INSTANCE.getWatchSettings(mContext, watchSerial);

      MySportsWebService.getInstance().uploadSettings(input, new Callback() {

        @Override
        public void onFailure(final Request request, final IOException e) {
          Logger.error(TAG, "SettingSync: postSettings: onFailure");
          if (callback != null) {
            callback.onDone();
          }
        }

        @Override
        public void onResponse(final Response response) throws IOException {
          Logger.debug(TAG, "SettingSync: postSettings: onResponse code: " + response.code());
          // Responses 200, 409 and 204 have their body parsed as a BasicMessage; a 204 is parsed
          // but nothing is saved.
          if (response.code() == HttpURLConnection.HTTP_OK
              || response.code() == HttpURLConnection.HTTP_CONFLICT
              || response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
            try {
              final Basicmessage.BasicMessage message =
                  Basicmessage.BasicMessage.parseFrom(ByteStreams.toByteArray(response.body()
                      .byteStream()));
              // On a 200, the server's Date header and the phone's current time are logged
              // together as an analytics event before saving.
              if (response.code() == HttpURLConnection.HTTP_OK) {
                final Headers headers = response.headers();
                if (headers != null) {
                  final String serverResponseDate = headers.get("Date");
                  if (serverResponseDate != null) {
                    final CustomEvent dateComparisonEvent = new CustomEvent("DateComparison");
                    dateComparisonEvent.putCustomAttribute("ServerResponseHeaderDate",
                        serverResponseDate);
                    dateComparisonEvent.putCustomAttribute("PhoneDate", new Date().toString());
                    AnswersEventHelper.logEvent(dateComparisonEvent);
                  }
                }
                // The packet contents at wrapper index 1 become the PATCH file on a 200 or the PUT
                // file on a 409. A parse error or a short wrapper array is caught and only logged,
                // so nothing is saved.
                RestHandler.INSTANCE.savePatchWebSettings(mContext,
                    message.wrapper[1].getPacket().contents, watchSerial);
              } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                RestHandler.INSTANCE.savePutWebSettings(mContext,
                    message.wrapper[1].getPacket().contents, watchSerial);
              }
            } catch (Exception e) {
              Logger.exception(e);
            }
          } else {
            try {
              // Other codes discard the body; closing it releases the underlying connection.
              response.body().close();
            } catch (IOException e) {
              Logger.exception(e);
            }
          }
          // Reached after every response code, so the sync chain continues.
          if (callback != null) {
            callback.onDone();
          }
        }
      }, watchSerial, 0L);
    } catch (SettingsFileGetException exception) {
      // There is no saved watch settings file: nothing is uploaded, but onDone() still continues
      // the run.
      Logger.debug(TAG, "SettingSync: postSettings, SettingsFileGetException");
      Logger.error(TAG, "SettingSync: no settings to post during setting sync");
      if (callback != null) {
        callback.onDone();
      }
    }
  }
}
