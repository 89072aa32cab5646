/*
 * Shows a local HTML asset in the parent's web view, after filling in a build label and the stored
 * environment config.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;

import com.google.common.io.ByteStreams;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.util.AppConfig;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends LocalWebViewActivity {

    private static final String BUILD_PLACEHOLDER = "Local build";

    private static final String ENVIRONMENT = "Environment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadLocalPage() {
        // The page path comes from the parent's `mFilePath`, relative to the assets "html/"
        // folder.
        String fullFilePath = StringHelper.join("html/", super.mFilePath);

        byte[] buffer = null;
        // The buffer is sized from `available()` and then filled completely.
        try (InputStream is = getAssets().open(fullFilePath)) {
            buffer = new byte[is.available()];
            ByteStreams.readFully(is, buffer);
        } catch (IOException e) {
            Logger.error("AboutActivity","Error loading local page : "+e.getMessage());
        }

        // If the asset cannot be opened, the buffer stays null and the web view is left unloaded.
        if (buffer != null) {

            // The bytes are decoded with the platform default charset.
            String file = new String(buffer);

            // The internal release check comes before the debug check, and every occurrence of
            // "Local build" is replaced. For example, a debug build whose version name is "2.1"
            // shows "Build: 2.1 debug".
            if (AppConfig.isInternalRelease(this)) {
                file = file.replace(BUILD_PLACEHOLDER, StringHelper.join("Build: ", AppConfig.getVersionName(this)," internal release"));
            } else if (AppConfig.isDebug(this)) {
                file = file.replace(BUILD_PLACEHOLDER, StringHelper.join("Build: ", AppConfig.getVersionName(this)," debug"));
            } else {
                file = file.replace(BUILD_PLACEHOLDER, StringHelper.join("Build: ", AppConfig.getVersionName(this)));
            }

            // Every occurrence of "Environment" is replaced with the stored config URL JSON, or
            // removed when none is stored.
            if (file.contains(ENVIRONMENT))
            {
                String env = BleSharedPreferences.getCurrentWatchConfigUrlJson();
                if (env == null)
                {
                    env = "";
                }
                file = file.replace(ENVIRONMENT, env);
            }

            // Begin loading
            super.mWebView.loadDataWithBaseURL("file:///android_asset/html/", file, "text/html", "UTF-8", null);
        }
    }

}
