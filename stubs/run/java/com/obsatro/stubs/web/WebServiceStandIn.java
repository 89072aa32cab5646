/*
 * Stand-in for the sports web service and its config server, the outside services the app talks
 * to over HTTPS; they are not part of this project and not reachable here. It is an HTTPS server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver, a certificate made with the JDK's keytool) that tests
 * and the start runner run in-process. It serves a config whose URLs point back at itself and keeps
 * accounts, tokens, goals, workouts, uploads, manifests, watches and settings in memory, so what a
 * client sends is what it later reads back. Its URLs name it https://localhost without a port, as a
 * service's URLs name only its host (a second server running beside it adds its port). start() also
 * makes the app's OkHttp client trust the certificate and reach the server's port for localhost's
 * port 443, because the client code has no other hook for a test certificate or port.
 */
package com.obsatro.stubs.web;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.nano.MessageNano;
import com.squareup.okhttp.OkHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.obsatro.fitspecs.protobuf.sport.nano.Basicmessage;
import com.obsatro.http.TomTomHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class WebServiceStandIn implements HttpHandler {

    /** Path of the config JSON. */
    public static final String CONFIG_PATH = "/service/config/config.json";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String PASSWORD = "standin";
    private static final String KEYSTORE_PROPERTY = "com.obsatro.stubs.web.keystore";
    private static final String MERGE_HEADER = "X-FWS-Merge-Password-Warn";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final int TYPE_WORKOUT = 145;
    private static final int TYPE_STEP_BUCKET = 177;
    private static final int TYPE_GOLF = 148;
    private static final int ACTIVITY_TYPE_TRACKING = 100;

    /** Config keys and the paths they point at on this server (the default asset configs use the same). */
    private static final String[][] PATHS = {
        {"service:auth_user", "/service/auth/user"},
        {"service:auth_scope", "/service/auth/scope"},
        {"service:auto_login", "/service/auth/auto?token_type={TOKEN_TYPE}&token={TOKEN}"},
        {"service:user_create", "/service/user/create"},
        {"service:user_register", "/service/user/register"},
        {"service:start_password_reset", "/service/user/password_reset"},
        {"service:user_self", "/service/user/self"},
        {"service:user_prefs", "/service/user/prefs"},
        {"service:user_update", "/webapp/account?token_type={TOKEN_TYPE}&token={TOKEN}&locale={LOCALE}"},
        {"service:goal_index", "/service/goals"},
        {"service:activity_index", "/service/activity?auth=true"},
        {"service:activity_upload", "/service/upload/activity"},
        {"service:manifest_upload", "/service/manifest/sports"},
        {"service:golf_manifest_upload", "/service/manifest/golf"},
        {"service:ephemeris", "/service/ephemeris/{DAYS}"},
        {"service:ephemeris_glonass", "/service/ephemeris/glonass/{DAYS}"},
        {"service:firmware", "/service/firmware/{PRODUCT_ID}/latest.xml"},
        {"service:release_notes", "/webapp/release_notes/{PRODUCT_ID}?locale={LOCALE}"},
        {"service:device_token", "/service/device/token"},
        {"service:register_device", "/service/device/register"},
        {"service:setting_sync", "/service/settings/{MUID}?rtc={DEVICE_RTC}"},
        {"service:setting_get", "/service/settings/{MUID}"},
        {"service:golf_course_index", "/service/golf/courses"},
        {"service:golf_course_finder", "/service/golf/finder"},
        {"service:golf_course_issue", "/service/golf/issue"},
        {"service:pairing_support", "/webapp/support/{FORUM_ID}?locale={LOCALE}"},
        {"service:webshop", "/webapp/shop?locale={LOCALE}"},
        {"service:webshop_actionsports", "/webapp/shop/actionsports?locale={LOCALE}"},
        {"webapp:login_page", "/webapp/login?locale={LOCALE}"},
        {"webapp:edit_goal_page", "/webapp/goals?token_type={TOKEN_TYPE}&token={TOKEN}&locale={LOCALE}"},
        {"webapp:progress_page", "/webapp/progress/{ACTIVITY_TYPE}/{GOAL_TYPE}/{PERIOD}/{DATE}"
                + "?muid={MUID}&token_type={TOKEN_TYPE}&token={TOKEN}"},
        {"webapp:license_attributions", "/webapp/licenses"},
        {"download:demo_data", "/download/demo_data"},
    };

    private static final Pattern ACTIVITY = Pattern.compile("/service/activity/(\\d+)(/image)?");
    private static final Pattern UPLOAD = Pattern.compile("/service/upload/activity/(\\w+)");
    private static final Pattern MANIFEST = Pattern.compile("/service/manifest/(sports|golf|file/(\\d+)|(\\w+))");
    private static final Pattern FIRMWARE = Pattern.compile("/service/firmware/(\\w+)/([\\w.\\-]+)");
    private static final Pattern EPHEMERIS = Pattern.compile("/service/ephemeris/(?:glonass/)?(\\d+)");
    private static final Pattern SETTINGS = Pattern.compile("/service/settings/([^/]+)");

    private static SSLContext sServerContext;
    private static SSLSocketFactory sClientFactory;
    /** The port of the server named https://localhost; 0 while none runs. */
    private static volatile int sNamedPort;

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Received(String method, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    /**
     * Plain sockets for the app's HTTP client (TomTomHttpClient's): a connection to port 443 of this
     * machine, where the URLs of the server named https://localhost lead, reaches that server's port.
     */
    private static final class LocalhostSockets extends SocketFactory {
        @Override
        public Socket createSocket() {
            return new Socket() {
                @Override
                public void connect(SocketAddress endpoint, int timeout) throws IOException {
                    InetSocketAddress address = (InetSocketAddress) endpoint;
                    boolean named = address.getPort() == 443 && address.getAddress().isLoopbackAddress();
                    super.connect(named ? new InetSocketAddress(address.getAddress(), sNamedPort) : endpoint, timeout);
                }
            };
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return getDefault().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return getDefault().createSocket(host, port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return getDefault().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return getDefault().createSocket(host, port, local, localPort);
        }
    }

    private static final class Account {
        String email;
        String password;
        JsonObject user;
        boolean merged;
        boolean migratedToFastnet;
        final List<JsonObject> goals = new ArrayList<>();
        final Set<Integer> deliveredSports = new HashSet<>();
        final Set<Integer> deliveredGolf = new HashSet<>();
    }

    private static final class Workout {
        int id;
        Account owner;
        JsonObject json;
        byte[] raw;
    }

    private static final class Upload {
        Account owner;
        Workout workout;
    }

    private static final class Device {
        String deviceId;
        String token;
        String secret;
        Account owner;
    }

    private static final class ManifestFile {
        boolean golf;
        byte[] data;
        boolean ready;
    }

    private static final class ManifestUpload {
        Account owner;
        boolean golf;
        final List<Integer> pending = new ArrayList<>();
    }

    private static final class Settings {
        byte[] stored;
        byte[] webEdits;
    }

    private static final class Firmware {
        String version;
        Map<String, byte[]> files;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<Integer, Workout> mWorkouts = new LinkedHashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Device> mPendingAuth = new HashMap<>();
    private final Map<Integer, ManifestFile> mManifestFiles = new LinkedHashMap<>();
    private final Map<String, ManifestUpload> mManifestUploads = new HashMap<>();
    private final Map<String, Settings> mSettings = new HashMap<>();
    private final Map<String, Firmware> mFirmware = new HashMap<>();
    private final JsonObject mConfigOverrides = new JsonObject();
    private final List<Received> mReceived = new ArrayList<>();
    private boolean mUnauthorized;
    private int mPageSize = 20;
    private int mNextId = 1;

    private WebServiceStandIn() throws IOException {
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "WebServiceStandIn");
                thread.setDaemon(true);
                return thread;
            }
        });
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        mServer.createContext("/", this);
        mServer.setExecutor(mExecutor);
        boolean named = sNamedPort == 0;
        mBase = named ? "https://localhost" : "https://localhost:" + mServer.getAddress().getPort();
        if (named) {
            sNamedPort = mServer.getAddress().getPort();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Test API
    // ------------------------------------------------------------------------------------------

    /** Starts a server on a free port of 127.0.0.1 and makes the app's HTTP client trust and reach it. */
    public static WebServiceStandIn start() throws IOException {
        WebServiceStandIn server = new WebServiceStandIn();
        try {
            Field defaultFactory = OkHttpClient.class.getDeclaredField("defaultSslSocketFactory");
            defaultFactory.setAccessible(true);
            defaultFactory.set(null, sClientFactory);
            Field client = TomTomHttpClient.class.getDeclaredField("sHttpClient");
            client.setAccessible(true);
            ((OkHttpClient) client.get(null)).setSocketFactory(new LocalhostSockets());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        server.mServer.start();
        return server;
    }

    public void stop() {
        if (sNamedPort == mServer.getAddress().getPort()) {
            sNamedPort = 0;
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The config URL to give URLProvider.setServerState(String) (the CUSTOM server state). */
    public String configUrl() {
        return mBase + CONFIG_PATH;
    }

    public String baseUrl() {
        return mBase;
    }

    /** Creates an account as the sign-up screen would. */
    public synchronized void addAccount(String email, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        createAccount(user, password);
    }

    /** Signs the account in and returns a Bearer token for it. */
    public synchronized String issueToken(String email) {
        String token = randomHex(16);
        mTokens.put(token, account(email));
        return token;
    }

    /**
     * Adds a workout of the account, given as the JSON of the workout list (activity_type_id_tt,
     * start_datetime, aggregates, optionally "track": [[lat, lon], ...] for the overlay image);
     * the id and links are set by the server.
     *
     * @return the workout id.
     */
    public synchronized int addWorkout(String email, String json, byte[] rawFile) {
        return newWorkout(account(email), new JsonParser().parse(json).getAsJsonObject(), rawFile).id;
    }

    public synchronized List<Integer> workoutIds(String email) {
        List<Integer> ids = new ArrayList<>();
        for (Workout workout : workoutsOf(account(email), true)) {
            ids.add(workout.id);
        }
        return ids;
    }

    /** Adds a goal of the account, given as its JSON (type, full_type, active, targets); returns its id. */
    public synchronized int addGoal(String email, String json) {
        JsonObject goal = new JsonParser().parse(json).getAsJsonObject();
        goal.addProperty("id", mNextId++);
        account(email).goals.add(goal);
        return goal.get("id").getAsInt();
    }

    /** While set, every request of a signed in user is answered with 401. */
    public synchronized void setUnauthorized(boolean unauthorized) {
        mUnauthorized = unauthorized;
    }

    /** Marks the account as merged into another: its tokens and password stop working. */
    public synchronized void mergeAccount(String email) {
        account(email).merged = true;
    }

    public synchronized void setMigratedToFastnet(String email, boolean migrated) {
        account(email).migratedToFastnet = migrated;
    }

    /** Sets a string value of the config, e.g. mobile:fastnet_migration_percentage. */
    public synchronized void setConfig(String key, String value) {
        mConfigOverrides.addProperty(key, value);
    }

    /** Sets a JSON value of the config, e.g. info:app_upgrade. */
    public synchronized void setConfigJson(String key, String json) {
        mConfigOverrides.add(key, new JsonParser().parse(json));
    }

    public synchronized void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Registers a watch to the account.
     *
     * @return its token and secret.
     */
    public synchronized String[] addDevice(String email, String deviceId) {
        Device device = newDevice(deviceId);
        device.owner = account(email);
        return new String[] {device.token, device.secret};
    }

    /** Adds a file for the watches' manifests; one that is not ready is announced for polling first. */
    public synchronized void addManifestFile(boolean golf, int identifier, byte[] data, boolean ready) {
        ManifestFile file = new ManifestFile();
        file.golf = golf;
        file.data = data;
        file.ready = ready;
        mManifestFiles.put(identifier, file);
    }

    /** Withdraws a manifest file; watches that got it are told to delete it. */
    public synchronized void removeManifestFile(int identifier) {
        mManifestFiles.remove(identifier);
    }

    /** Publishes a firmware version ("major.minor.build") of a product with its files in order. */
    public synchronized void setFirmware(String productId, String version, Map<String, byte[]> files) {
        Firmware firmware = new Firmware();
        firmware.version = version;
        firmware.files = new LinkedHashMap<>(files);
        mFirmware.put(productId, firmware);
    }

    /** Edits the watch's settings on the web (serialized SettingsV1 fields), applied at the next sync. */
    public synchronized void editWebSettings(String muid, byte[] settingsV1) {
        Settings settings = settingsOf(muid);
        settings.webEdits = settings.webEdits == null ? settingsV1 : Bytes.concat(settings.webEdits, settingsV1);
    }

    /** The watch's settings as last synced (serialized SettingsV1), or null. */
    public synchronized byte[] settings(String muid) {
        return mSettings.containsKey(muid) ? mSettings.get(muid).stored : null;
    }

    /** Requests received so far whose path starts with the given prefix. */
    public synchronized List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received received : mReceived) {
            if (received.path.startsWith(pathPrefix)) {
                result.add(received);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Reply reply;
            synchronized (this) {
                mReceived.add(new Received(method, path, query, body));
                reply = route(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (reply.type != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            }
            boolean empty = reply.body == null || reply.body.length == 0;
            exchange.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
            if (!empty) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body, String authorization) {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (get && CONFIG_PATH.equals(path)) {
            return json(200, config());
        } else if (get && path.startsWith("/webapp/")) {
            // Every /webapp/ page is the same placeholder, which only echoes the requested path as
            // its title and its text, whatever the query asks for.
            String page = "<html><head><title>" + path + "</title></head><body><p>" + path + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(UTF8));
        } else if (post && "/service/auth/user".equals(path)) {
            return login(parse(body));
        } else if (post && "/service/user/create".equals(path)) {
            return createUser(parse(body));
        } else if (post && "/service/user/password_reset".equals(path)) {
            return passwordReset(parse(body));
        } else if (get && EPHEMERIS.matcher(path).matches()) {
            Matcher matcher = EPHEMERIS.matcher(path);
            matcher.matches();
            return new Reply(200, "application/octet-stream", ephemeris(Integer.parseInt(matcher.group(1))));
        } else if (get && FIRMWARE.matcher(path).matches()) {
            Matcher matcher = FIRMWARE.matcher(path);
            matcher.matches();
            return firmware(matcher.group(1), matcher.group(2));
        }

        // Everything below belongs to a signed in user.
        Account account = authorization != null && authorization.startsWith("Bearer ")
                ? mTokens.get(authorization.substring("Bearer ".length())) : null;
        if (account != null && account.merged) {
            return error(401, "MAE400400").header(MERGE_HEADER, "true");
        }
        if (mUnauthorized || account == null) {
            return error(401, "MAE400000");
        }

        Matcher activity = ACTIVITY.matcher(path);
        Matcher upload = UPLOAD.matcher(path);
        Matcher manifest = MANIFEST.matcher(path);
        Matcher settings = SETTINGS.matcher(path);
        if (get && "/service/user/self".equals(path)) {
            JsonObject user = account.user.deepCopy();
            JsonObject flags = new JsonObject();
            flags.addProperty("mobile_app_migrated_to_fastnet", account.migratedToFastnet);
            user.add("display_flags", flags);
            return json(200, user);
        } else if ("/service/user/prefs".equals(path)) {
            JsonObject prefs = account.user.getAsJsonObject("user_prefs");
            JsonObject change = get ? new JsonObject() : parse(body);
            if (change == null) {
                return error(400, "MAE400000");
            }
            for (Map.Entry<String, JsonElement> entry : change.entrySet()) {
                prefs.add(entry.getKey(), entry.getValue());
            }
            return json(200, prefs);
        } else if (get && "/service/goals".equals(path)) {
            JsonArray goals = new JsonArray();
            for (JsonObject goal : account.goals) {
                JsonObject fullType = goal.getAsJsonObject("full_type");
                boolean web = fullType != null && fullType.has("source") && "web".equals(fullType.get("source").getAsString());
                if (!web || "true".equals(query.get("includeWebGoals"))) {
                    goals.add(goal);
                }
            }
            JsonObject result = new JsonObject();
            result.add("goals", goals);
            return json(200, result);
        } else if (get && "/service/activity".equals(path)) {
            return workoutPage(account, query);
        } else if (activity.matches()) {
            return activity(account, method, Integer.parseInt(activity.group(1)), activity.group(2) != null, query);
        } else if (post && "/service/upload/activity".equals(path)) {
            return upload(account, query, body);
        } else if (get && upload.matches()) {
            Upload done = mUploads.get(upload.group(1));
            if (done == null || done.owner != account) {
                return error(404, "MAE400000");
            }
            JsonObject state = new JsonObject();
            // An upload is reported finished and successful as soon as it exists, and its body is
            // never read beyond checking that it is not empty.
            state.addProperty("activityProcessingState", "FINISHED");
            state.addProperty("activityProcessingStatus", "SUCCESS");
            if (done.workout != null) {
                state.addProperty("activityId", done.workout.id);
            }
            return json(200, state);
        } else if (manifest.matches()) {
            return manifest(account, method, manifest, body);
        } else if (post && "/service/device/token".equals(path)) {
            JsonObject request = parse(body);
            if (request == null || !request.has("device_id")) {
                return error(400, "MAE400100");
            }
            Device device = newDevice(request.get("device_id").getAsString());
            JsonObject result = new JsonObject();
            result.addProperty("token", device.token);
            result.addProperty("secret", device.secret);
            result.addProperty("auth", authCode(device));
            return json(200, result);
        } else if (post && "/service/device/register".equals(path)) {
            return registerDevice(account, parse(body));
        } else if (post && "/service/auth/scope".equals(path)) {
            return scope(account, parse(body));
        } else if (settings.matches()) {
            return settings(method, settings.group(1), body);
        }
        return error(404, "MAE400000");
    }

    // ------------------------------------------------------------------------------------------
    // Accounts
    // ------------------------------------------------------------------------------------------

    private JsonObject config() {
        JsonObject config = new JsonObject();
        config.addProperty("self", configUrl());
        config.addProperty("env", "standin");
        for (String[] path : PATHS) {
            config.addProperty(path[0], mBase + path[1]);
        }
        config.addProperty("mobile:fastnet_migration_percentage", "0");
        config.addProperty("mobile:fastnet_golfer_migration_percentage", "0");
        config.addProperty("mobile:fastnet_app_store_url", "com.obsatro.Sports");
        for (Map.Entry<String, JsonElement> entry : mConfigOverrides.entrySet()) {
            config.add(entry.getKey(), entry.getValue());
        }
        return config;
    }

    private Reply login(JsonObject request) {
        String email = string(request, "email");
        String password = string(request, "password");
        if (email == null || password == null) {
            return error(400, "MAE400100");
        }
        Account account = mAccounts.get(email.toLowerCase(Locale.US));
        if (account != null && account.merged) {
            return error(403, "MAE400200").header(MERGE_HEADER, "true");
        }
        if (account == null || !account.password.equals(password)) {
            return error(403, "MAE400200");
        }
        String token = randomHex(16);
        mTokens.put(token, account);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("token_type", "Bearer");
        return json(200, result);
    }

    private Reply createUser(JsonObject request) {
        JsonObject user = request != null && request.has("user") && request.get("user").isJsonObject()
                ? request.getAsJsonObject("user") : null;
        String email = string(user, "email");
        String password = string(request, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return error(400, "MAE400100");
        }
        if (mAccounts.containsKey(email.toLowerCase(Locale.US))) {
            return error(403, "MAE400300");
        }
        return json(201, createAccount(user, password).user);
    }

    private Account createAccount(JsonObject user, String password) {
        // Preferences sent as "defaults" are kept as "default", with the units the site defaults to.
        JsonObject prefs = user.has("user_prefs") && user.get("user_prefs").isJsonObject()
                ? user.getAsJsonObject("user_prefs") : new JsonObject();
        JsonElement defaults = prefs.has("default") ? prefs.get("default") : prefs.remove("defaults");
        JsonObject units = defaults != null && defaults.isJsonObject() ? defaults.getAsJsonObject() : new JsonObject();
        if (!units.has("distance")) {
            units.addProperty("distance", "km");
        }
        if (!units.has("energy")) {
            units.addProperty("energy", "kcal");
        }
        prefs.add("default", units);
        if (!prefs.has("week_start_day")) {
            prefs.addProperty("week_start_day", "sunday");
        }
        user.add("user_prefs", prefs);
        Account account = new Account();
        account.email = user.get("email").getAsString();
        account.password = password;
        account.user = user;
        mAccounts.put(account.email.toLowerCase(Locale.US), account);
        return account;
    }

    private Reply passwordReset(JsonObject request) {
        String email = string(request, "email");
        if (email == null) {
            return error(400, "MAE400100");
        }
        if (!mAccounts.containsKey(email.toLowerCase(Locale.US))) {
            return error(404, "MAE400000");
        }
        // Only checks that the account exists: nothing is sent, and the stored password stays the
        // same.
        return new Reply(204, null, null);
    }

    private Account account(String email) {
        Account account = mAccounts.get(email.toLowerCase(Locale.US));
        if (account == null) {
            throw new IllegalArgumentException("No account " + email);
        }
        return account;
    }

    // ------------------------------------------------------------------------------------------
    // Workouts and uploads
    // ------------------------------------------------------------------------------------------

    private Workout newWorkout(Account owner, JsonObject json, byte[] raw) {
        Workout workout = new Workout();
        workout.id = mNextId++;
        workout.owner = owner;
        workout.json = json;
        workout.raw = raw;
        mWorkouts.put(workout.id, workout);
        return workout;
    }

    /** The account's workouts, newest first. */
    private List<Workout> workoutsOf(Account account, boolean tracking) {
        List<Workout> workouts = new ArrayList<>();
        for (Workout workout : mWorkouts.values()) {
            boolean isTracking = workout.json.has("activity_type_id_tt")
                    && workout.json.get("activity_type_id_tt").getAsInt() == ACTIVITY_TYPE_TRACKING;
            if (workout.owner == account && (tracking || !isTracking)) {
                workouts.add(workout);
            }
        }
        final Map<Workout, Long> starts = new HashMap<>();
        for (Workout workout : workouts) {
            starts.put(workout, parseDate(string(workout.json, "start_datetime")));
        }
        Collections.sort(workouts, (a, b) -> Long.compare(starts.get(b), starts.get(a)));
        return workouts;
    }

    private Reply workoutPage(Account account, Map<String, String> query) {
        List<Workout> workouts = workoutsOf(account, "true".equals(query.get("tracking")));
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
        int from = Math.min(page * mPageSize, workouts.size());
        int to = Math.min(from + mPageSize, workouts.size());
        JsonArray array = new JsonArray();
        for (Workout workout : workouts.subList(from, to)) {
            array.add(workoutJson(workout));
        }
        JsonObject links = new JsonObject();
        if (to < workouts.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("page", String.valueOf(page + 1));
            links.addProperty("next", "/service/activity?" + formatQuery(next));
        }
        JsonObject result = new JsonObject();
        result.add("workouts", array);
        result.add("links", links);
        return json(200, result);
    }

    private JsonObject workoutJson(Workout workout) {
        JsonObject json = workout.json.deepCopy();
        json.remove("track");
        json.addProperty("id", workout.id);
        JsonObject links = new JsonObject();
        links.addProperty("self", "/service/activity/" + workout.id + "?dv=1.3");
        links.addProperty("webview", "/webapp/activity/" + workout.id + "?token_type={TOKEN_TYPE}&token={TOKEN}");
        links.addProperty("image", "/service/activity/" + workout.id + "/image?dv=1.3");
        json.add("links", links);
        return json;
    }

    private Reply activity(Account account, String method, int id, boolean image, Map<String, String> query) {
        Workout workout = mWorkouts.get(id);
        if (workout == null || workout.owner != account) {
            return error(404, "MAE400000");
        }
        if ("DELETE".equals(method) && !image) {
            mWorkouts.remove(id);
            return new Reply(204, null, null);
        } else if (!"GET".equals(method)) {
            return error(405, "MAE400000");
        } else if (image) {
            return new Reply(200, "image/png", overlay(workout, query));
        } else if ("unique.ttbin".equals(query.get("format"))) {
            return workout.raw == null ? error(404, "MAE400000")
                    : new Reply(200, "application/octet-stream", workout.raw);
        }
        return json(200, workoutJson(workout));
    }

    private Reply upload(Account account, Map<String, String> query, byte[] body) {
        int type;
        try {
            type = Integer.parseInt(query.get("type"));
        } catch (NumberFormatException e) {
            type = -1;
        }
        if (body.length == 0 || (type != TYPE_WORKOUT && type != TYPE_STEP_BUCKET && type != TYPE_GOLF)) {
            return error(400, "MAE400000");
        }
        Upload upload = new Upload();
        upload.owner = account;
        if (type == TYPE_WORKOUT) {
            // The file format is the watch's own; the list shows the workout at its upload time.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            if (query.containsKey("timezone")) {
                format.setTimeZone(TimeZone.getTimeZone(query.get("timezone")));
            }
            JsonObject json = new JsonObject();
            json.addProperty("activity_type_id_tt", 0);
            json.addProperty("start_datetime", format.format(new Date()));
            JsonObject aggregates = new JsonObject();
            aggregates.addProperty("distance_total", 0);
            aggregates.addProperty("active_time_total", 0);
            json.add("aggregates", aggregates);
            upload.workout = newWorkout(account, json, body);
        }
        String id = "u" + (mNextId++);
        mUploads.put(id, upload);
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return json(201, result).header("Location", mBase + "/service/upload/activity/" + id);
    }

    // ------------------------------------------------------------------------------------------
    // Manifests, watches, settings, files
    // ------------------------------------------------------------------------------------------

    private Reply manifest(Account account, String method, Matcher manifest, byte[] body) {
        String kind = manifest.group(1);
        if ("POST".equals(method) && ("sports".equals(kind) || "golf".equals(kind))) {
            if (body.length == 0) {
                return error(400, "MAE400000");
            }
            ManifestUpload upload = new ManifestUpload();
            upload.owner = account;
            upload.golf = "golf".equals(kind);
            Set<Integer> delivered = upload.golf ? account.deliveredGolf : account.deliveredSports;
            JsonArray files = new JsonArray();
            for (Map.Entry<Integer, ManifestFile> entry : mManifestFiles.entrySet()) {
                ManifestFile file = entry.getValue();
                if (file.golf != upload.golf) {
                    continue;
                }
                if (!file.ready) {
                    // Prepared while the watch waits: ready when it polls.
                    files.add(manifestEntry(entry.getKey(), "POLL"));
                    upload.pending.add(entry.getKey());
                    file.ready = true;
                } else if (delivered.add(entry.getKey())) {
                    files.add(manifestEntry(entry.getKey(), "DOWNLOAD"));
                } else {
                    files.add(manifestEntry(entry.getKey(), "RETAIN"));
                }
            }
            for (Iterator<Integer> it = delivered.iterator(); it.hasNext(); ) {
                Integer identifier = it.next();
                if (!mManifestFiles.containsKey(identifier)) {
                    files.add(manifestEntry(identifier, "DELETE"));
                    it.remove();
                }
            }
            String id = "m" + (mNextId++);
            mManifestUploads.put(id, upload);
            JsonObject result = new JsonObject();
            result.add("files", files);
            return json(200, result).header("Location", mBase + "/service/manifest/" + id);
        } else if (!"GET".equals(method)) {
            return error(405, "MAE400000");
        } else if (manifest.group(2) != null) {
            ManifestFile file = mManifestFiles.get(Integer.parseInt(manifest.group(2)));
            return file == null ? error(404, "MAE400000") : new Reply(200, "application/octet-stream", file.data);
        }
        ManifestUpload upload = mManifestUploads.get(manifest.group(3));
        if (upload == null || upload.owner != account) {
            return error(404, "MAE400000");
        }
        JsonArray files = new JsonArray();
        for (Integer identifier : upload.pending) {
            if (mManifestFiles.containsKey(identifier)) {
                files.add(manifestEntry(identifier, "DOWNLOAD"));
                (upload.golf ? account.deliveredGolf : account.deliveredSports).add(identifier);
            }
        }
        upload.pending.clear();
        JsonObject result = new JsonObject();
        result.add("files", files);
        return json(200, result);
    }

    private JsonObject manifestEntry(int identifier, String action) {
        JsonObject entry = new JsonObject();
        entry.addProperty("fileIdentifier", identifier);
        entry.addProperty("action", action);
        if ("DOWNLOAD".equals(action)) {
            entry.addProperty("url", mBase + "/service/manifest/file/" + identifier);
        }
        return entry;
    }

    private Device newDevice(String deviceId) {
        // Kept to 8 characters: the app encrypts them with a key as long as the watch serial.
        Device device = new Device();
        device.deviceId = deviceId;
        device.token = randomHex(4);
        device.secret = randomHex(4);
        mDevices.put(device.token, device);
        return device;
    }

    private String authCode(Device device) {
        String auth = randomHex(8);
        mPendingAuth.put(auth, device);
        return auth;
    }

    private Reply registerDevice(Account account, JsonObject request) {
        Device device = mPendingAuth.get(string(request, "auth"));
        JsonObject result = new JsonObject();
        if (device == null || !device.deviceId.equals(string(request, "device_id"))) {
            result.addProperty("status", "ERROR");
            result.addProperty("error", "invalid auth");
            return json(403, result);
        }
        mPendingAuth.remove(string(request, "auth"));
        device.owner = account;
        result.addProperty("access_token", device.token);
        result.addProperty("access_secret", device.secret);
        result.addProperty("status", "REGISTERED");
        result.addProperty("device_id", device.deviceId);
        return json(200, result);
    }

    /** Answers the scope of a watch credential (base64 of "D:token:secret") of the user's watches. */
    private Reply scope(Account account, JsonObject request) {
        String credential = string(request, "credential");
        String[] parts = new String[0];
        if (credential != null) {
            try {
                parts = new String(Base64.getDecoder().decode(credential), UTF8).split(":", -1);
            } catch (IllegalArgumentException e) {
                parts = new String[0];
            }
        }
        Device device = parts.length == 3 && "D".equals(parts[0]) ? mDevices.get(parts[1]) : null;
        if (device == null || !device.secret.equals(parts[2]) || device.owner != account) {
            return error(403, "MAE400000");
        }
        JsonObject result = new JsonObject();
        result.addProperty("principal", account.email);
        result.addProperty("token_type", string(request, "scheme"));
        JsonArray scope = new JsonArray();
        scope.add("activity_upload");
        scope.add("manifest");
        scope.add("setting_sync");
        result.add("scope", scope);
        return json(200, result);
    }

    /**
     * Syncs a watch's settings: with no web edits the upload is stored (204); with web edits the
     * watch gets them as a patch (200) when it did not change since the last sync, or else the
     * merged settings, web edits winning, as a full replacement (409).
     */
    private Reply settings(String method, String muid, byte[] body) {
        Settings settings = settingsOf(muid);
        if ("GET".equals(method)) {
            return settings.stored == null ? error(404, "MAE400000") : protobuf(200, settings.stored);
        } else if (!"POST".equals(method)) {
            return error(405, "MAE400000");
        }
        byte[] uploaded;
        try {
            Basicmessage.BasicMessage message = Basicmessage.BasicMessage.parseFrom(body);
            uploaded = message.wrapper.length == 2 && message.wrapper[1].getPacket() != null
                    ? message.wrapper[1].getPacket().contents : null;
        } catch (IOException e) {
            uploaded = null;
        }
        if (uploaded == null) {
            return error(400, "MAE400000");
        }
        byte[] edits = settings.webEdits;
        settings.webEdits = null;
        if (edits == null) {
            settings.stored = uploaded;
            return new Reply(204, null, null);
        }
        boolean watchUnchanged = settings.stored == null || Arrays.equals(settings.stored, uploaded);
        // Serialized messages merge when concatenated, later fields winning.
        settings.stored = Bytes.concat(uploaded, edits);
        return watchUnchanged ? protobuf(200, edits) : protobuf(409, settings.stored);
    }

    private Settings settingsOf(String muid) {
        Settings settings = mSettings.get(muid);
        if (settings == null) {
            settings = new Settings();
            mSettings.put(muid, settings);
        }
        return settings;
    }

    private Reply protobuf(int code, byte[] settingsV1) {
        Basicmessage.BasicMessage message = new Basicmessage.BasicMessage();
        Basicmessage.BasicMessage.ReSyncPacket reSync = new Basicmessage.BasicMessage.ReSyncPacket();
        reSync.reSyncWord = 0x1234DAEB;
        reSync.messageTypeVersion = (2 << 16) + (1 << 8);
        Basicmessage.BasicMessage.Packet packet = new Basicmessage.BasicMessage.Packet();
        packet.contents = settingsV1;
        message.wrapper = new Basicmessage.BasicMessage.PacketWrapper[] {
            new Basicmessage.BasicMessage.PacketWrapper(), new Basicmessage.BasicMessage.PacketWrapper()};
        message.wrapper[0].setReSyncPacket(reSync);
        message.wrapper[1].setPacket(packet);
        return new Reply(code, "application/x-protobuf", MessageNano.toByteArray(message));
    }

    private Reply firmware(String productId, String name) {
        Firmware firmware = mFirmware.get(productId);
        if (firmware == null) {
            return error(404, "MAE400000");
        }
        if ("latest.xml".equals(name)) {
            String[] version = firmware.version.split("\\.");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FirmwareVersion>")
                    .append("<latestVersion><Major>").append(version[0]).append("</Major><Minor>").append(version[1])
                    .append("</Minor><Build>").append(version[2]).append("</Build></latestVersion>");
            for (String file : firmware.files.keySet()) {
                xml.append("<URL>").append(file).append("</URL>");
            }
            xml.append("</FirmwareVersion>");
            return new Reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(UTF8));
        }
        byte[] file = firmware.files.get(name);
        return file == null ? error(404, "MAE400000") : new Reply(200, "application/octet-stream", file);
    }

    /**
     * An ephemeris file starting at the current hour (UTC): a 20 byte header with the days (byte
     * 2), the date (bytes 6 to 9) and the seconds of the day (bytes 10 to 13), then the prediction
     * data.
     */
    private static byte[] ephemeris(int days) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        byte[] data = new byte[20 + 512 * days];
        // The bytes after the header are pseudo-random, seeded by the start of the hour plus the
        // day count, so they hold no satellite prediction data. Only the date, the time and the
        // day count in the header carry meaning, and two requests in the same hour for the same
        // days get the same file.
        new Random(start.getTimeInMillis() + days).nextBytes(data);
        Arrays.fill(data, 0, 20, (byte) 0);
        int year = start.get(Calendar.YEAR);
        int seconds = start.get(Calendar.HOUR_OF_DAY) * 3600;
        data[2] = (byte) (days & 0x0F);
        data[6] = (byte) (year >> 8);
        data[7] = (byte) year;
        data[8] = (byte) (start.get(Calendar.MONTH) + 1);
        data[9] = (byte) start.get(Calendar.DAY_OF_MONTH);
        data[10] = (byte) (seconds >> 24);
        data[11] = (byte) (seconds >> 16);
        data[12] = (byte) (seconds >> 8);
        data[13] = (byte) seconds;
        return data;
    }

    /** The workout's GPS track drawn as a PNG of the asked size, colour and line thickness. */
    private static byte[] overlay(Workout workout, Map<String, String> query) {
        int width = clamp(query.get("width"), 256);
        int height = clamp(query.get("height"), 256);
        int thickness = clamp(query.get("thickness"), 4);
        int colour = query.containsKey("colour") ? Integer.parseInt(query.get("colour"), 16) : 0xFFFFFF;
        byte[] pixels = new byte[height * (1 + width * 4)];
        JsonArray track = workout.json.has("track") ? workout.json.getAsJsonArray("track") : new JsonArray();
        if (track.size() > 0) {
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            for (JsonElement point : track) {
                double lat = point.getAsJsonArray().get(0).getAsDouble();
                double lon = point.getAsJsonArray().get(1).getAsDouble();
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
            }
            int margin = thickness;
            double scale = Math.min((width - 2 * margin) / Math.max(maxLon - minLon, 1e-9),
                    (height - 2 * margin) / Math.max(maxLat - minLat, 1e-9));
            double lastX = -1, lastY = -1;
            for (JsonElement point : track) {
                double x = margin + (point.getAsJsonArray().get(1).getAsDouble() - minLon) * scale;
                double y = margin + (maxLat - point.getAsJsonArray().get(0).getAsDouble()) * scale;
                if (lastX < 0) {
                    lastX = x;
                    lastY = y;
                }
                int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(x - lastX), Math.abs(y - lastY))));
                for (int step = 0; step <= steps; step++) {
                    dot(pixels, width, height, lastX + (x - lastX) * step / steps, lastY + (y - lastY) * step / steps,
                            thickness / 2.0, colour);
                }
                lastX = x;
                lastY = y;
            }
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[] {8, 6, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
            deflater.write(pixels);
            deflater.close();
            chunk(png, "IDAT", compressed.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void dot(byte[] pixels, int width, int height, double cx, double cy, double radius, int colour) {
        double r = Math.max(radius, 0.5);
        for (int y = (int) Math.floor(cy - r); y <= (int) Math.ceil(cy + r); y++) {
            for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++) {
                if (x >= 0 && y >= 0 && x < width && y < height && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                    int offset = y * (1 + width * 4) + 1 + x * 4;
                    pixels[offset] = (byte) (colour >> 16);
                    pixels[offset + 1] = (byte) (colour >> 8);
                    pixels[offset + 2] = (byte) colour;
                    pixels[offset + 3] = (byte) 0xFF;
                }
            }
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        writeInt(png, data.length);
        byte[] typeBytes = type.getBytes(UTF8);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static Reply json(int code, JsonElement json) {
        return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
    }

    private static Reply error(int code, String errorCode) {
        JsonObject error = new JsonObject();
        error.addProperty("code", errorCode);
        return json(code, error);
    }

    private static JsonObject parse(byte[] body) {
        try {
            JsonElement json = new JsonParser().parse(new String(body, UTF8));
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    private static long parseDate(String date) {
        try {
            return date == null ? 0 : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static int clamp(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(1, Math.min(2048, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String formatQuery(Map<String, String> query) {
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                result.append(result.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    /**
     * The server's TLS context, with a certificate for 127.0.0.1 made once per JVM by keytool, and
     * the client socket factory trusting it that start() makes the OkHttp default.
     */
    private static synchronized SSLContext serverContext() throws IOException {
        if (sServerContext != null) {
            return sServerContext;
        }
        try {
            String path = System.getProperty(KEYSTORE_PROPERTY);
            if (path == null || !new File(path).isFile()) {
                File directory = Files.createTempDirectory("standin").toFile();
                File file = new File(directory, "standin.p12");
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                        "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                        "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                        .redirectErrorStream(true).start();
                String output = new String(ByteStreams.toByteArray(keytool.getInputStream()), UTF8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                file.deleteOnExit();
                directory.deleteOnExit();
                path = file.getPath();
                System.setProperty(KEYSTORE_PROPERTY, path);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            // Default providers: under Robolectric the TLS provider is Conscrypt, unless switched off.
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD.toCharArray());
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(keys.getKeyManagers(), null, null);

            KeyStore trustStore = KeyStore.getInstance("PKCS12", "SUN");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("standin", (X509Certificate) keyStore.getCertificate("standin"));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trustStore);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);
            sClientFactory = client.getSocketFactory();
            sServerContext = server;
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
