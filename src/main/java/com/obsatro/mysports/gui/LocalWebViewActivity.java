/*
 * Loads an HTML file from the app's assets under html/ and shows it in a WebView with JavaScript
 * enabled, under a title taken from the intent. onCreate reads the FILE_PATH and WEB_VIEW_TITLE
 * extras, then initViews sets up the view and action bar. loadLocalPage then reads the whole file
 * into memory and gives it to the WebView, with a base URL at the same asset folder. The layout id
 * comes from getLayoutId, and the menu callbacks inherited from SlideInOutActivity do nothing.
 */
package com.obsatro.mysports.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.common.io.ByteStreams;
import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.mysports.R;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;

public class LocalWebViewActivity extends SlideInOutActivity {

    protected static final String TAG = "LocalWebViewActivity";

    public static final String FILE_PATH = "filePath";
    public static final String WEB_VIEW_TITLE = "webViewTitle";

    protected static final String ENCODING = "UTF-8";
    protected static final String MIME_TYPE = "text/html";
    protected static final String PREFIX_FILE_PATH = "html/";

    String mFilePath;
    String mTitle;
    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras, so callers must pass at least
        // these extras or the next line throws.
        final Bundle bundleData = getIntent().getExtras();
        mFilePath = bundleData.getString(FILE_PATH);
        mTitle = bundleData.getString(WEB_VIEW_TITLE);

        // Must precede loadLocalPage, which uses the mWebView set in initViews.
        initViews();

        loadLocalPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        mWebView = (WebView) findViewById(R.id.about_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        showBackButton();
        mActionBar.setTitle(mTitle);
        // init background
        if (DeviceUtil.isTabletDevice(this)) {
            RecyclableImageView backgroundImage =
                    (RecyclableImageView) findViewById(R.id.about_activity_background_image);
            backgroundImage.setImageResource(R.drawable.default_background_golf);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    protected void loadLocalPage() {
        final String fullFilePath = StringHelper.join(PREFIX_FILE_PATH, mFilePath);
        byte[] buffer = null;

        InputStream is = null;

        try {
            is = getAssets().open(fullFilePath);
            // The buffer size comes from available(), which here is relied on to report the whole
            // remaining asset length. readFully then fills exactly that many bytes, or throws an
            // IOException caught below.
            buffer = new byte[is.available()];
            ByteStreams.readFully(is, buffer);
        } catch (IOException e) {
            // buffer stays null only when open or available fails, in which case nothing is
            // loaded. If readFully fails, the already allocated buffer is still passed on below.
            Logger.error(TAG, "Error loading local page : " + e.getMessage());
        } finally {
            // Closing is done in finally so the asset stream is released on both the success and
            // failure paths, and a close error is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        if (buffer != null) {
            // The base URL is the same asset folder, so relative links, scripts and images in the
            // page resolve next to the HTML file under html/.
            mWebView.loadDataWithBaseURL("file:///android_asset/" + PREFIX_FILE_PATH,
                    new String(buffer), MIME_TYPE, ENCODING, null);
        }
    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout that holds about_web_view and the tablet background image looked up
        // in initViews.
        return R.layout.activity_about_web_view;
    }

    /**
     * Menu hooks that SlideInOutActivity requires; this screen leaves each one empty.
     */
    @Override
    protected void onMenuAbout() {
        // not implemented
    }

    @Override
    protected void onMenuAccount() {
        // not implemented
    }

    @Override
    protected void onMenuWatchStatus() {
        // not implemented
    }

    @Override
    protected void onMenuDataSettings() {
        // not implemented
    }

    @Override
    protected void onMenuActivities() {
        // not implemented
    }

    @Override
    protected void onMenuPreferences() {
        // not implemented
    }

    @Override
    protected void onMenuCourseUpdates() {
        // not implemented
    }

    @Override
    protected void onMenuScoreHistory() {
        // not implemented
    }

    @Override
    protected void onMenuDeviceStatus() {
        // not implemented
    }

    @Override
    protected void onMenuGoals() {
        // not implemented
    }

    @Override
    protected void onMenuProgress() {
        // not implemented
    }
}
