package com.obsatro.ws;

import com.obsatro.ws.util.MySportsWebServiceSharedPreferences;

/**
 * URLProvider class.
 */
public class URLProvider {

    /** Production server config file. */
    public static final String CONFIG_URL_PROD = "https://cfg.example/service/config/config.json";
    /** Beta 1 config file. */
    public static final String CONFIG_URL_BETA_1 = "https://cfg.example/beta1/service/config/config.json";
    /** PreProd server config file. */
    public static final String CONFIG_URL_PRE_PROD = "https://cfg-staging.example/service/config/config.json";
    /** Test server config file. */
    public static final String CONFIG_URL_TEST = "https://cfg-qa.example/service/config/config.json";

    private static final String TAG = "MySportsURLProvider";

    /**
     * Enumeration containing the different possible server states (mapped
     * against their respective configuration files). The URLProvider.setServerState()
     * methods should be used to set the server/environment where configuration
     * files and data are read and synced to.
     */
    public enum ServerState {

        /**
         * The current environment is set to "CUSTOM". To use this state,
         * set the config url to a specific value using the setConfigUrl() method.
         */
        CUSTOM("defaultConfigUrlFilenameProd.json", CONFIG_URL_PROD) {
            @Override
            public void setConfigUrl(String serverLocation) {
                // Only CUSTOM overrides this. The URL is stored on the single shared constant, so
                // each call replaces it for every holder of CUSTOM.
                CUSTOM.mConfigUrl = serverLocation;
            }
        },
        /** The current environment is TEST. */
        TEST("defaultConfigUrlFilenameTest.json", CONFIG_URL_TEST),
        /** The current environment is set to "PREPROD". */
        PRE_PRODUCTION("defaultConfigUrlFilenamePreProd.json", CONFIG_URL_PRE_PROD),
        /** The current environment is set to "BETA". */
        BETA_1("defaultConfigUrlFilenameBeta1.json", CONFIG_URL_BETA_1),
        /** The current environment is set to "PROD". */
        PRODUCTION("defaultConfigUrlFilenameProd.json", CONFIG_URL_PROD);

        /**
         * Returns the name of the configuration asset file.
         *
         * @return the name of the configuration asset file.
         */
        public String getServerLocation() {
            return mServerLocation;
        }

        /**
         * Returns the configuration location URL.
         *
         * @return the configuration location URL.
         */
        public String getConfigUrl() {
            return mConfigUrl;
        }

        /**
         * Sets the configuration URL. Only supported by CUSTOM.
         */
        public void setConfigUrl(String serverLocation) {
            // Every constant except CUSTOM inherits this, so their config URLs stay as set by the
            // constructor.
            throw new UnsupportedOperationException("Only CUSTOM can set the server location.");
        }

        /**
         * These fields are not final because CUSTOM's URL is reassigned at runtime.
         */
        private String mServerLocation;
        private String mConfigUrl;

        /**
         * Constructs a new ServerState.
         *
         * @param aServerLocation the name of the configuration asset file.
         * @param aConfigUrl the configuration URL.
         */
        private ServerState(String aServerLocation, String aConfigUrl) {
            this.mServerLocation = aServerLocation;
            this.mConfigUrl = aConfigUrl;
        }

        /**
         * Returns the matching ServerState object from a config url.
         *
         * @param configUrl the configUrl
         * @return the ServerState object.
         */
        public static ServerState fromConfigUrl(String configUrl) {
            // Stays null for a null configUrl, so callers get null, not PRODUCTION.
            ServerState serverState = null;
            if (configUrl != null) {
                // A String switch matches with equals(), so only an exact match, including case,
                // selects a named state. CONFIG_URL_PROD selects PRODUCTION, never CUSTOM, even
                // though CUSTOM starts with that URL.
                switch (configUrl) {

                    case CONFIG_URL_PROD:
                        serverState = PRODUCTION;
                        break;
                    case CONFIG_URL_BETA_1:
                        serverState = BETA_1;
                        break;
                    case CONFIG_URL_PRE_PROD:
                        serverState = PRE_PRODUCTION;
                        break;
                    case CONFIG_URL_TEST:
                        serverState = TEST;
                        break;
                    default:
                        // This has a side effect: CUSTOM's URL is overwritten before CUSTOM is
                        // returned.
                        CUSTOM.setConfigUrl(configUrl);
                        serverState = CUSTOM;
                        break;
                }
            }

            return serverState;
        }
    }

    /**
     * Loaded once from preferences when the class initialises. Only setServerState(String) writes
     * it back.
     */
    private static ServerState sServerState;

    static {
        // Read the server state from the shared preferences
        sServerState = MySportsWebServiceSharedPreferences.getServerState();

        // Fall back to PRODUCTION when no server state is stored
        if (sServerState == null) {
            // Stored state wins. PRODUCTION is used only when nothing is stored.
            sServerState = ServerState.PRODUCTION;
        }
    }

    /**
     * Returns the current server state.
     *
     * @return the current server state.
     */
    public static ServerState getServerState() {
        return sServerState;
    }

    /**
     * Set the server state/environment.
     *
     * @param serverState
     *            The ServerState enum.
     */
    public static void setServerState(ServerState serverState) {
        // This changes the in-memory state only. Unlike the String overload it is not persisted,
        // so the stored state returns on the next launch.
        sServerState = serverState;
    }

    /**
     * Set the server state by config url.
     *
     * @param configUrl
     *            The config Url.
     */
    public static void setServerState(String configUrl) {
        // A null configUrl yields a null state, and that null is also persisted.
        sServerState = ServerState.fromConfigUrl(configUrl);
        MySportsWebServiceSharedPreferences.setServerState(sServerState);
    }

    /**
     * Gets the config url based on the current server state.
     *
     * @return the config url.
     */
    public static String getConfigURL() {
        String url;

        // Switching on a null enum throws NullPointerException, so this needs a non-null server
        // state.
        switch (URLProvider.getServerState()) {
            case PRODUCTION:
                url = CONFIG_URL_PROD;
                break;
            case BETA_1:
                url = CONFIG_URL_BETA_1;
                break;
            case PRE_PRODUCTION:
                url = CONFIG_URL_PRE_PROD;
                break;
            case TEST:
                url = CONFIG_URL_TEST;
                break;
            case CUSTOM:
                url = ServerState.CUSTOM.getConfigUrl();
                break;
            // All five constants are handled above. The default lets the compiler see that url is
            // always assigned.
            default:
                url = CONFIG_URL_PROD;
                break;
        }

        return url;
    }
}
