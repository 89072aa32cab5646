package com.obsatro.http;

import android.util.Base64;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class for communications with the TomTom web server.<br>
 * Based on asynchronous http requests using OkHttp library.<br>
 * To initialize call {@linkplain TomTomHttpClient#init(String)}.
 */
public class TomTomHttpClient {

    /**
     * Unified JSON encoded content type.
     */
    public static final String JSON_ENCODED_CONTENT_TYPE = "application/json";

    /**
     * Unified HTML form content type.
     */
    public static final String URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * The content type field key for the HTTP request header.
     */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * The user agent field key for the HTTP request header.
     */
    public static final String USER_AGENT = "User-Agent";

    /**
     * The default connection timeout period for the requests.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 120;

    /**
     * The default read timeout period for the requests.
     */
    public static final int DEFAULT_READ_TIMEOUT = 50;

    /**
     * The default write timeout period for the requests.
     */
    public static final int DEFAULT_WRITE_TIMEOUT = 50;

    /**
     * The protocol that is allowed to send an authorization token (if it matches an entry in the authorization data).
     */
    public static final String AUTHORIZATION_DATA_PROTOCOL = "https";

    /**
     * The pattern used to format the access token secret and the access token.
     */
    public static final String ROW_DATA = "access_token_secret=%s&access_token=%s";

    /**
     * The logging tag for the class.
     */
    private static final String TAG = "TomTomHttpClient";

    /**
     * The HTTP client to use for the requests.
     */
    private static final OkHttpClient sHttpClient;

    /**
     * The subdirectory withing the cache directory where the cached responses will be stored.
     */
    private static final String CACHE_SUBDIR_NAME = TAG;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes on disk at most.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * The interceptor that handles the user-agent header for all the requests this instance issues.
     */
    private static UserAgentInterceptor sUserAgentInterceptor;

    /**
     * The interceptor that handles oauth2 Authorization header for all the requests this instance issues.
     */
    private static final AuthorizationInterceptor sAuthorizationInterceptor;

    static {
        // One client and one authorization interceptor for the whole process, so tokens set before
        // init still apply after it; timeouts are in seconds.
        sHttpClient = new OkHttpClient();
        sAuthorizationInterceptor = new AuthorizationInterceptor();
        sHttpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        sHttpClient.setReadTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
        sHttpClient.setWriteTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Encodes two tokens using Base64. The result is a three part string with colons(:) as dividers. The first
     * part being 'D', the second being tokenOne and third part is tokenTwo.
     *
     * @param tokenOne The first token.
     * @param tokenTwo The second token.
     * @return The encoded tokens.
     */
    public static String encodeTwoPartToken(final String tokenOne, final String tokenTwo) {
        // Example: tokens "a" and "b" give "D:a:b", encoded as "RDphOmI=". NO_WRAP keeps line
        // breaks out, so the result can go in a header; a colon inside a token makes the parts
        // ambiguous.
        String token = "D:" + tokenOne + ":" + tokenTwo;
        return Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Initialize the client.<br>
     * Must be called in order to use all of the client's features.<br>
     *
     * @param userAgent The user agent part of the application's signature.
     */
    public static void init(final String userAgent) {
        // Ensure only own interceptors are in the list:
        if (sHttpClient.networkInterceptors().size() > 0) {
            // init may run more than once; clearing keeps interceptors from stacking, which would
            // add headers twice. This also drops network interceptors added by anyone else.
            Logger.info(TAG, "Cleared existing interceptors before adding more.");
            sHttpClient.networkInterceptors().clear();
        } else {
            Logger.info(TAG, "No interceptors were found before adding more.");
        }
        // User Agent interceptor
        sUserAgentInterceptor = new UserAgentInterceptor(userAgent);
        // Added before the authorization interceptor, so it runs first.
        sHttpClient.networkInterceptors().add(sUserAgentInterceptor);

        // OAuth2 Authorization header interceptor
        sHttpClient.networkInterceptors().add(sAuthorizationInterceptor);

        // Logging interceptor, only for non-release build types:
        if (!"release".equalsIgnoreCase("release")) {
            sHttpClient.networkInterceptors().add(new LoggingInterceptor());
        }
    }

    /**
     * Get interceptor for setting oauth2 tokens.
     * Use the interceptor to set the tokens in application layer.
     *
     * @return the shared interceptor instance
     */
    public static AuthorizationInterceptor getAuthorizationInterceptor() {
        return sAuthorizationInterceptor;
    }

    /**
     * Sets the connect timeout for the HTTP requests.
     *
     * @param seconds The timeout to set for the requests.
     */
    public static void setConnectTimeout(final int seconds) {
        // Changes the shared client, so every later request from every caller gets this timeout.
        sHttpClient.setConnectTimeout(seconds, TimeUnit.SECONDS);
    }

    /**
     * Sets the http headers user agent field for all the requests.
     *
     * @param userAgent The headers user agent field.
     */
    public static void setUserAgent(final String userAgent) {
        if (sUserAgentInterceptor != null) {
            // Removing the old instance keeps exactly one User-Agent interceptor; the new one goes
            // to the end of the list, after the authorization interceptor.
            sHttpClient.networkInterceptors().remove(sUserAgentInterceptor);
        }
        sUserAgentInterceptor = new UserAgentInterceptor(userAgent);

        sHttpClient.networkInterceptors().add(sUserAgentInterceptor);
    }

    /**
     * Sets the default timeouts for the HTTP requests.
     *
     * @param seconds The timeout to set for the requests.
     */
    public static void setTransferTimeout(final int seconds) {
        // One value is used for both read and write.
        sHttpClient.setReadTimeout(seconds, TimeUnit.SECONDS);
        sHttpClient.setWriteTimeout(seconds, TimeUnit.SECONDS);
    }

    /**
     * Makes an asynchronous request to the server.<br>
     *
     * @param request The request to send.
     * @param event The event to be posted when the response has been received.
     */
    public static void asyncRequest(final Request request, final HttpResponseEvent event) {
        // The event is posted on the default EventBus whatever the outcome.
        asyncRequest(request, new HttpCallback(event));
    }

    /**
     * Makes an asynchronous request to the server.<br>
     *
     * @param request The request to send.
     * @param callback The {@link Callback} associated with the task.
     */
    public static void asyncRequest(final Request request, final Callback callback) {
        // Returns at once; the callback runs on an OkHttp worker thread, not the caller's.
        sHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * @return A new, empty request builder.
     */
    public static Request.Builder getBuilder() {
        return new Request.Builder();
    }

    /**
     * Synchronous request.
     *
     * @param request Must be fill with url, user-agent, etc
     * @return the response, or null when the request failed
     */
    public static Response request(final Request request) {
        Response response = null;
        try {
            // execute() blocks the calling thread until the response headers arrive, so it must
            // not run on the Android main thread.
            response = sHttpClient.newCall(request).execute();
        } catch (final IOException e) {
        }
        // Transport failures show only as a null return; the exception is dropped.
        return response;
    }

    /**
     * Synchronous get as string.
     *
     * @param requestUrl The URL to get.
     * @return string response or null when error.
     * @throws java.io.IOException
     */
    public static String getStringResponse(final String requestUrl) throws IOException {
        String s = null;
        if (requestUrl != null) {
            final Request.Builder builder = getBuilder();
            final Request configUrlReq = builder.url(requestUrl).get().build();
            final Response response = request(configUrlReq);
            // A null URL, a transport failure and a non-2xx code all give null; string() reads the
            // whole body and closes it.
            if (response != null && response.isSuccessful()) {
                s = response.body().string();
            } else if (response != null) {
                response.body().close();
            }
        }
        return s;
    }

    /**
     * Cancels all the pending requests for the {@link Object} that was provided as the tag.
     *
     * @param tag The {@link Object} provided as Tag in the request.
     */
    public static void cancelRequest(final Object tag) {
        // Cancels both queued and running calls whose request tag is this object.
        sHttpClient.cancel(tag);
    }

    /**
     * Returns the file object representing the cache subdir.<br>
     *
     * @param cacheDir The cache directory.
     * @return The file representing the cache subdirectory.
     */
    private static File getCacheSubDir(final File cacheDir) {
        // Example: cacheDir "/cache" gives "/cache/TomTomHttpClient/".
        final String cachePath
            = cacheDir.getPath() + File.separator + TomTomHttpClient.CACHE_SUBDIR_NAME + File.separator;
        return new File(cachePath);
    }

    /**
     * Initializes the http cache.
     *
     * @param cacheDir The Android cache directory
     * where the subdirectory for this cache will be placed.
     */
    public static void initCache(final File cacheDir) {
        // mkdir creates only this last level and returns false if it exists already; the result is
        // not checked.
        getCacheSubDir(cacheDir).mkdir();
        // Replaces any cache set before on the shared client.
        sHttpClient.setCache(new Cache(getCacheSubDir(cacheDir), CACHE_SIZE));
    }

    /**
     * Deletes the http cache.
     *
     * @param cacheDir The Android cache directory
     * where the subdirectory for this cache will be cleared.
     */
    public static void clearCache(final File cacheDir) {
        final File cacheSubDir = getCacheSubDir(cacheDir);
        final File[] files = cacheSubDir.listFiles();
        // listFiles() returns null when the subdirectory does not exist
        if (files == null) {
            return;
        }
        // Only direct children are deleted; a subdirectory that still holds files stays because
        // File.delete fails on it, and failures are ignored.
        for (int index = 0; index < files.length; index++) {
            files[index].delete();
        }
    }

    /**
     * Listener that allows us to receive notification when a
     * network response is received.
     */
    public static interface HttpResponseListener {

        /**
         * A network response has been received.
         */
        void onResponseReceived();

    }

    /**
     * Passes requests through unchanged.
     */
    static class LoggingInterceptor implements Interceptor {
        @Override public Response intercept(Chain chain) throws IOException {
            final Request request = chain.request();
            return chain.proceed(request);
        }
    }

    /**
     * Add header field "USER-AGENT" to all the requests.
     */
    static class UserAgentInterceptor implements Interceptor {
        private final String mUserAgent;

        public UserAgentInterceptor(final String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public Response intercept(final Chain chain) throws IOException {
            // A network interceptor sees the User-Agent OkHttp has already set, so it is removed
            // first to leave exactly one value.
            final Request originalRequest = chain.request();
            final Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader(USER_AGENT)
                    .addHeader(USER_AGENT, mUserAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static class Token {
        protected URI mUrlDomain = null;

        protected String mToken;

        /**
         * mUrlDomain stays null for a null, empty or unparsable URL, and a token without a domain
         * never matches a request.
         */
        public Token (final String url) {
            if (url != null && !url.isEmpty()) {
                try {
                    this.mUrlDomain = new URI(url);
                } catch (URISyntaxException e) {
                    Logger.exception(e);
                }
            }
        }

        public String getToken () {
            return mToken;
        }

        public URI getUrlDomain () {
            return mUrlDomain;
        }
    }

    /**
     * User Token.
     */
    public static class UserToken extends Token {
        public UserToken (final String loginUrl, final String token) {
            super(loginUrl);
            mToken = token;
        }
    }

    /**
     * Add header field "Authorization" to all the requests allowed.
     */
    public static final class AuthorizationInterceptor implements Interceptor {
        public static final String SCHEME = "Bearer";

        /**
         * EnumMap iterates in declaration order, so the "first" token is the one under the
         * earliest declared Priority that is present.
         */
        private final EnumMap<Priority, Token> mTokens = new EnumMap<Priority, Token>(Priority.class);

        /**
         * Stays null until setUserScheme is called; the header is built from this field, not from
         * SCHEME.
         */
        private String mScheme;

        private AuthorizationInterceptor() {
        }

        /**
         * Get token with highest priority.
         *
         * @return null if no token is available
         */
        private synchronized String firstToken() {
            Iterator<Token> iterator = mTokens.values().iterator();
            if (iterator.hasNext()) {
                Token token = iterator.next();
                if (token != null) {
                    return token.getToken();
                }
            }
            return null;
        }

        private synchronized URI firstTokensUrlDomain() {
            Iterator<Token> iterator = mTokens.values().iterator();
            if (iterator.hasNext()) {
                Token token = iterator.next();
                if (token != null) {
                    return token.getUrlDomain();
                }
            }
            return null;
        }

        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            final String token = firstToken();
            Request request = chain.request();
            URI uri = firstTokensUrlDomain();
            URI uriRequest = request.uri();

            // add Authorization Bearer header if request matches uri domain
            if (token != null
                && uri != null
                && uriRequest != null
                && uriRequest.getScheme().equalsIgnoreCase(AUTHORIZATION_DATA_PROTOCOL)
                && uriRequest.getHost().equalsIgnoreCase(uri.getHost())
                && uriRequest.getPort() == uri.getPort()) {
                // addHeader keeps any Authorization header the request already has and adds a
                // second one.
                request = request.newBuilder()
                    .addHeader("Authorization", mScheme + " " + token)
                        .build();
                Logger.warning(TAG, "adding Authorization Bearer");
            }
            return chain.proceed(request);
        }

        /**
         * Set new user token, existing token for given authority is replaced.
         *
         * @param token the user token to set
         */
        public synchronized void setUserToken(final UserToken token) {
            // Replaces any earlier user token; a null value is stored as a null entry, which
            // firstToken treats as no token.
            mTokens.put(Priority.USER, token);
            Logger.warning(TAG, "setUserToken: " + sAuthorizationInterceptor);
        }

        public synchronized String getUserToken() {
            String token = "";
            // Only setUserToken writes the USER entry, so the cast holds; with no entry this
            // returns "", not null.
            UserToken ut = (UserToken)mTokens.get(Priority.USER);
            if (ut != null) {
                token = ut.getToken();
            }
            return token;
        }
        /**
         * Set scheme for Authorization.
         *
         * @param scheme the scheme to set
         */
        public synchronized void setUserScheme(final String scheme) {
            mScheme = scheme;
            Logger.debug(TAG, "setUserScheme: " + sAuthorizationInterceptor);
        }

        public synchronized String getUserScheme() {
            Logger.debug(TAG, "getUserScheme: " + sAuthorizationInterceptor);
            return mScheme;
        }

        /**
         * Removes all tokens.
         */
        public synchronized void clearAll() {
            // No header is added until a new token is set; the scheme is kept.
            mTokens.clear();
            Logger.warning(TAG, "clearAll: " + sAuthorizationInterceptor);
        }

        @Override
        public synchronized String toString() {
            // Token has no toString, so entries print as class name and hash, not the token text.
            return getClass().getSimpleName() + ":  " + mTokens;
        }

        /**
         * Select token priority.
         * Highest value has highest priority.
         */
        private enum Priority {
            USER
        }
    }
}
