package com.obsatro.ws;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.http.HttpCallback;
import com.obsatro.http.HttpResponseEvent;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.util.Logger;
import com.obsatro.ws.ephemeris.EphemerisResponseEvent;
import com.obsatro.ws.model.MySportsDeviceRegisterRequest;
import com.obsatro.ws.model.MySportsPasswordChangeRequest;
import com.obsatro.ws.model.MySportsUserRegisterRequest;
import com.obsatro.ws.model.User;
import com.obsatro.ws.mysports.ActivityPollObject;
import com.obsatro.ws.mysports.ActivityUploadObject;
import com.obsatro.ws.mysports.ActivityUploadRequestBody;
import com.obsatro.ws.mysports.KillSwitch;
import com.obsatro.ws.mysports.Placeholder;
import com.obsatro.ws.mysports.event.AccountsMergedEvent;
import com.obsatro.ws.mysports.event.ActivityPollEvent;
import com.obsatro.ws.mysports.event.ActivityUploadedEvent;
import com.obsatro.ws.mysports.event.CreateUserEvent;
import com.obsatro.ws.mysports.event.DeviceTokenEvent;
import com.obsatro.ws.mysports.event.DoggerManifestEvent;
import com.obsatro.ws.mysports.event.DoggerManifestPollEvent;
import com.obsatro.ws.mysports.event.GetGoalsEvent;
import com.obsatro.ws.mysports.event.GetUpdateVersionInfoEvent;
import com.obsatro.ws.mysports.event.GetUserEvent;
import com.obsatro.ws.mysports.event.GetWorkoutsEvent;
import com.obsatro.ws.mysports.event.IsMyDeviceEvent;
import com.obsatro.ws.mysports.event.LoginEvent;
import com.obsatro.ws.mysports.event.LoginRequest;
import com.obsatro.ws.mysports.event.RegisterDeviceEvent;
import com.obsatro.ws.mysports.event.ResetPasswordEvent;
import com.obsatro.ws.mysports.event.ScopeRequest;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client of the MySports web service. Each call is sent asynchronously through
 * TomTomHttpClient with URLs from UrlProvider2; the result is posted on the default EventBus as the
 * event the caller's subscribers wait for, or handed to the given OkHttp callback.
 */
public class MySportsWebService {

    private static final String TAG = "MySportsWebService";

    private static final MediaType JSON =
            MediaType.parse(TomTomHttpClient.JSON_ENCODED_CONTENT_TYPE + "; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final MediaType PROTOBUF = MediaType.parse("application/x-protobuf");

    /**
     * Header sent by the web service when the account was merged and the password is no longer
     * valid for it.
     */
    private static final String HEADER_MERGE_PASSWORD_WARN = "X-FWS-Merge-Password-Warn";

    /**
     * Scheme of the two part watch credential checked by isDeviceOnMyAccount.
     */
    private static final String DEVICE_CREDENTIAL_SCHEME = "Device";

    /**
     * Tag of the workout upload and poll requests, cancelled together by cancelDoggerRequests.
     */
    private static final Object DOGGER_TAG = new Object();

    private static MySportsWebService sInstance;

    private Context mContext;

    /**
     * The default config read from the assets for the current server state.
     */
    private String mDefaultConfigJson;

    /**
     * The config last fetched from the config URL, null when the fetch failed.
     */
    private volatile String mServerConfigJson;

    /**
     * The config given to the URL provider by the last initUrlProvider call.
     */
    private String mAppliedConfigJson;

    private MySportsWebService() {
    }

    public static synchronized MySportsWebService getInstance() {
        if (sInstance == null) {
            sInstance = new MySportsWebService();
        }
        return sInstance;
    }

    // ----------------------------------------------------------------------------------------
    // Config
    // ----------------------------------------------------------------------------------------

    /**
     * Reads the default config of the current server state from the assets (used until a config
     * is fetched) and fetches the config from the config URL. The listener is called once the
     * fetch has ended, also when it failed; initUrlProvider then applies the result. A fetched
     * config is also kept for the current watch: the app's start applies it and About shows it.
     */
    public void initConfig(final Context context, final TomTomHttpClient.HttpResponseListener listener) {
        mContext = context.getApplicationContext();
        mDefaultConfigJson = readAsset(URLProvider.getServerState().getServerLocation());
        UrlProvider2.initFromAssets(mDefaultConfigJson);

        final Request request;
        try {
            request = TomTomHttpClient.getBuilder().url(URLProvider.getConfigURL()).get().build();
        } catch (final IllegalArgumentException | NullPointerException e) {
            Logger.error(TAG, "Invalid config url: " + URLProvider.getConfigURL());
            mServerConfigJson = null;
            listener.onResponseReceived();
            return;
        }
        TomTomHttpClient.asyncRequest(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Logger.error(TAG, "Config request failed: " + e.getMessage());
                mServerConfigJson = null;
                listener.onResponseReceived();
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                final String body;
                try {
                    body = response.body().string();
                } catch (final IOException e) {
                    onFailure(response.request(), e);
                    return;
                }
                mServerConfigJson = response.isSuccessful() ? body : null;
                if (mServerConfigJson != null) {
                    BleSharedPreferences.setCurrentWatchConfigUrlJson(mServerConfigJson);
                }
                Logger.info(TAG, "Config response " + response.code());
                listener.onResponseReceived();
            }
        });
    }

    /**
     * Sets up the URL provider from the given config (e.g. one kept for the current watch), or
     * from the last fetched config when it is null or empty, over the default config.
     */
    public void initUrlProvider(final String configJson) {
        if (mDefaultConfigJson == null && mContext != null) {
            mDefaultConfigJson = readAsset(URLProvider.getServerState().getServerLocation());
        }
        mAppliedConfigJson = (configJson != null && !configJson.isEmpty()) ? configJson : mServerConfigJson;
        UrlProvider2.init(mAppliedConfigJson, mDefaultConfigJson);
    }

    /**
     * Builds the kill switch of the applied config (keys info:app_upgrade, info:device_upgrade,
     * info:platform_upgrade) for the given watch.
     *
     * @return the kill switch, or null when no config has been fetched.
     */
    public KillSwitch getKillSwitch(final String watchAddress) {
        final String config = mAppliedConfigJson != null ? mAppliedConfigJson : mServerConfigJson;
        if (config == null) {
            return null;
        }
        try {
            return new KillSwitch(config, watchAddress);
        } catch (final IllegalStateException e) {
            Logger.exception(e);
            return null;
        }
    }

    public int getFastnetMigrationPercentage() {
        return parsePercentage(UrlProvider2.getFastnetMigrationPercentage());
    }

    public int getFastnetGolferMigrationPercentage() {
        return parsePercentage(UrlProvider2.getFastnetGolferMigrationPercentage());
    }

    public String getFastnetPackageName() {
        return UrlProvider2.getFastnetPackageName();
    }

    // ----------------------------------------------------------------------------------------
    // Account
    // ----------------------------------------------------------------------------------------

    public void loginUser(final User user, final String password, final LoginEvent event) {
        try {
            final String body = new LoginRequest(user.getEmail(), password, true).toJson();
            send(post(UrlProvider2.getLogInUrl(), RequestBody.create(JSON, body)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Creates the account of the event's user with the given password.
     */
    public void createUser(final String password, final CreateUserEvent event) {
        try {
            final String body = new MySportsUserRegisterRequest(event.getUser(), password, null).toString();
            send(post(UrlProvider2.getCreateUserUrl(), RequestBody.create(JSON, body)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    public void requestPasswordChange(final User user, final ResetPasswordEvent event) {
        try {
            final String body = new MySportsPasswordChangeRequest(user.getEmail()).toString();
            send(post(UrlProvider2.getResetPasswordUrl(), RequestBody.create(JSON, body)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Gets the signed in user with its preferences, answered by a GetUserEvent.
     */
    public void getUser() {
        final GetUserEvent event = new GetUserEvent();
        try {
            send(get(UrlProvider2.getUserSelf()), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    public void getUserSelf(final Callback callback) {
        try {
            TomTomHttpClient.asyncRequest(get(UrlProvider2.getUserSelf()).build(), callback);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(callback, e);
        }
    }

    /**
     * Uses the given token for the requests to the web service from now on.
     */
    public void loggedIn(final String token, final String scheme) {
        final TomTomHttpClient.AuthorizationInterceptor interceptor = TomTomHttpClient.getAuthorizationInterceptor();
        interceptor.setUserToken(new TomTomHttpClient.UserToken(UrlProvider2.getLogInUrl(), token));
        interceptor.setUserScheme(scheme);
    }

    public void loggedOut() {
        TomTomHttpClient.getAuthorizationInterceptor().clearAll();
    }

    // ----------------------------------------------------------------------------------------
    // Goals and workouts
    // ----------------------------------------------------------------------------------------

    public void getGoals() {
        final GetGoalsEvent event = new GetGoalsEvent();
        try {
            send(get(UrlProvider2.getGoalIndex()), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Gets a page of workouts.
     *
     * @param uri the page to get, or null for the first page.
     */
    public void getWorkouts(final URI uri) {
        final boolean firstRequest = uri == null;
        GetWorkoutsEvent event = new GetWorkoutsEvent(firstRequest, uri);
        try {
            if (firstRequest) {
                event = new GetWorkoutsEvent(true, URI.create(UrlProvider2.getWorkoutListUrl()));
            }
            send(get(event.getUri().toString()), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    public void deleteActivity(final Uri selfLink, final Callback callback) {
        try {
            TomTomHttpClient.asyncRequest(TomTomHttpClient.getBuilder().url(selfLink.toString()).delete().build(), callback);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(callback, e);
        }
    }

    /**
     * Gets the file of an activity as it was uploaded.
     */
    public void getRawUniqueTtbin(final int activityId, final Callback callback) {
        try {
            final String url = UrlProvider2.getRawUniqueTtbinUrl()
                    .replace(Placeholder.ACTIVITY_ID.string(), String.valueOf(activityId));
            TomTomHttpClient.asyncRequest(get(url).build(), callback);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(callback, e);
        }
    }

    public void getActivityGpsTraceOverlayImage(final Uri imageLink, final int maxWidth, final int maxHeight,
                                                final int colour, final int thickness, final Callback callback) {
        try {
            final Uri url = UrlProvider2.appendOverlayImageParams(imageLink, maxWidth, maxHeight, colour, thickness);
            TomTomHttpClient.asyncRequest(get(url.toString()).build(), callback);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(callback, e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Uploads (dogger)
    // ----------------------------------------------------------------------------------------

    /**
     * Uploads a workout, step bucket or golf file with the watch's details; the progress is posted
     * as ActivityUploadProgress and the result as an ActivityUploadedEvent.
     */
    public void uploadWorkout(final ActivityUploadObject uploadObject) {
        final ActivityUploadedEvent event = new ActivityUploadedEvent(uploadObject.getActivityId());
        try {
            final Uri.Builder url = Uri.parse(UrlProvider2.getDoggerUploadUrl()).buildUpon();
            appendIfSet(url, "id", uploadObject.getActivityId());
            appendIfSet(url, "type", String.valueOf(uploadObject.getUploadType().intValue()));
            appendIfSet(url, "serial", uploadObject.getWatchSerial());
            appendIfSet(url, "hw_revision", uploadObject.getHardwareRevision());
            appendIfSet(url, "sw_revision", uploadObject.getSoftwareRevision());
            appendIfSet(url, "product_id", uploadObject.getProductId());
            appendIfSet(url, "app_version", uploadObject.getAppVersion());
            appendIfSet(url, "timezone", uploadObject.getActivityTimezone());
            appendIfSet(url, "preferences", uploadObject.getPreferences());
            final RequestBody body = new ActivityUploadRequestBody(uploadObject.getActivityId(),
                    new File(uploadObject.getWorkoutPath()));
            send(post(url.build().toString(), body).tag(DOGGER_TAG), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Asks the location of an upload whether it has been processed, answered by an
     * ActivityPollEvent.
     */
    public void pollForActivityStatus(final ActivityPollObject pollObject) {
        final ActivityPollEvent event = new ActivityPollEvent(pollObject.getActivityId());
        try {
            send(get(pollObject.getPollUrl()).tag(DOGGER_TAG), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    public void cancelDoggerRequests() {
        TomTomHttpClient.cancelRequest(DOGGER_TAG);
    }

    public void uploadSportsManifest(final File manifest, final Location location) {
        uploadManifest(UrlProvider2.getDoggerManifestUploadUrl(), manifest, location);
    }

    public void uploadGolferManifest(final File manifest, final Location location) {
        uploadManifest(UrlProvider2.getDoggerGolfManifestUploadUrl(), manifest, location);
    }

    /**
     * Polls the location given by a manifest upload, answered by a DoggerManifestPollEvent.
     */
    public void pollManifest(final String location) {
        final DoggerManifestPollEvent event = new DoggerManifestPollEvent();
        try {
            send(get(location), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    private void uploadManifest(final String uploadUrl, final File manifest, final Location location) {
        final DoggerManifestEvent event = new DoggerManifestEvent();
        try {
            final Uri.Builder url = Uri.parse(uploadUrl).buildUpon();
            if (location != null) {
                url.appendQueryParameter("latitude", String.valueOf(location.getLatitude()));
                url.appendQueryParameter("longitude", String.valueOf(location.getLongitude()));
            }
            send(post(url.build().toString(), RequestBody.create(OCTET_STREAM, manifest)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Ephemeris, firmware and settings
    // ----------------------------------------------------------------------------------------

    /**
     * Gets the GPS ephemeris file valid for the given days, answered by an EphemerisResponseEvent.
     */
    public void getEphemeris(final int days) {
        final EphemerisResponseEvent event = new EphemerisResponseEvent();
        try {
            send(get(UrlProvider2.getEphemerisUrl(days)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Gets the latest firmware description of a product, answered by a GetUpdateVersionInfoEvent.
     */
    public void getUpdateVersionInfo(final String productId) {
        final GetUpdateVersionInfoEvent event = new GetUpdateVersionInfoEvent();
        try {
            send(get(UrlProvider2.getFirmwareUpdateUrl(productId)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Posts the watch settings file; the answer (a patch for the watch, or a full replacement on
     * 409) goes to the callback.
     */
    public void uploadSettings(final File settings, final Callback callback, final String muid, final long deviceRtc) {
        try {
            final String url = UrlProvider2.getSettingSyncUrl(muid, deviceRtc);
            TomTomHttpClient.asyncRequest(post(url, RequestBody.create(PROTOBUF, settings)).build(), callback);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(callback, e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Watch registration
    // ----------------------------------------------------------------------------------------

    /**
     * Asks new credentials for the watch, answered with the given event.
     */
    public void getDeviceToken(final String deviceId, final DeviceTokenEvent event) {
        try {
            final String body = new JSONObject().put("device_id", deviceId).toString();
            send(post(UrlProvider2.getDeviceTokenUrl(), RequestBody.create(JSON, body)), event);
        } catch (final IllegalArgumentException | NullPointerException | JSONException e) {
            failed(event, e);
        }
    }

    /**
     * Links the watch to the signed in account with the auth code of getDeviceToken.
     */
    public void registerDevice(final String deviceId, final String auth, final String productId,
                               final RegisterDeviceEvent event) {
        try {
            final String body = new MySportsDeviceRegisterRequest(auth, deviceId, productId).toString();
            send(post(UrlProvider2.getRegisterDeviceUrl(), RequestBody.create(JSON, body)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    /**
     * Checks whether the watch's credentials belong to the signed in account; the answer is posted
     * as an IsMyDeviceEvent.
     */
    public void isDeviceOnMyAccount(final String token, final String secret) {
        final IsMyDeviceEvent event = new IsMyDeviceEvent();
        try {
            final String credential = TomTomHttpClient.encodeTwoPartToken(token, secret);
            final String body = new ScopeRequest(DEVICE_CREDENTIAL_SCHEME, credential).toJson();
            send(post(UrlProvider2.getMySportsAuthScopeUrl(), RequestBody.create(JSON, body)), event);
        } catch (final IllegalArgumentException | NullPointerException e) {
            failed(event, e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------------------------

    private static Request.Builder get(final String url) {
        return TomTomHttpClient.getBuilder().url(url).get();
    }

    private static Request.Builder post(final String url, final RequestBody body) {
        return TomTomHttpClient.getBuilder().url(url).post(body);
    }

    private static void appendIfSet(final Uri.Builder url, final String name, final String value) {
        if (value != null) {
            url.appendQueryParameter(name, value);
        }
    }

    private static void send(final Request.Builder request, final HttpResponseEvent event) {
        TomTomHttpClient.asyncRequest(request.build(), new MySportsCallback(event));
    }

    /**
     * Posts the event as FAILED when no request could be built, e.g. without a config.
     */
    private static void failed(final HttpResponseEvent event, final Exception e) {
        Logger.error(TAG, "Request not sent: " + e);
        event.setResponseState(HttpResponseEvent.ResponseState.FAILED);
        EventBus.getDefault().post(event);
    }

    private static void failed(final Callback callback, final Exception e) {
        Logger.error(TAG, "Request not sent: " + e);
        callback.onFailure(null, new IOException(e));
    }

    private static int parsePercentage(final String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            Logger.error(TAG, "Invalid migration percentage: " + value);
            return 0;
        }
    }

    private String readAsset(final String name) {
        try (InputStream in = mContext.getAssets().open(name)) {
            return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
        } catch (final IOException e) {
            Logger.error(TAG, "Couldn't read asset " + name);
            return null;
        }
    }

    /**
     * Posts the response event and, when the web service warns that the account was merged, a
     * sticky AccountsMergedEvent.
     */
    private static class MySportsCallback extends HttpCallback {

        MySportsCallback(final HttpResponseEvent event) {
            super(event);
        }

        @Override
        public void onResponse(final Response response) throws IOException {
            // Header names are case-insensitive in HTTP.
            if (response.header(HEADER_MERGE_PASSWORD_WARN) != null) {
                EventBus.getDefault().postSticky(new AccountsMergedEvent());
            }
            super.onResponse(response);
        }
    }
}
