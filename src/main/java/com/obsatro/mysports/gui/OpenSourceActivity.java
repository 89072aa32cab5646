/*
 * Lists two open-source notice entries and opens a web view for whichever one is tapped. The app
 * entry loads a bundled HTML page through LocalWebViewActivity, passing its file name and the same
 * title shown on the entry. The device entry loads a remote address from UrlProvider2 in
 * WebViewActivity. Both are plain startActivity launches with string extras, and all inherited
 * menu callbacks are empty.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.mysports.R;
import com.obsatro.ws.UrlProvider2;

public class OpenSourceActivity extends SlideInOutActivity
{

    /**
     * File name of the bundled page for the app entry, sent as the "filePath" extra.
     */
    private static final String OPEN_SOURCE_PAGE_NAME = "open_source.html";

    private TTAboutItem mOpenSourceApp;
    private TTAboutItem mOpenSourceDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews()
    {
        showBackButton();

        mActionBar.setTitle(getResources().getString(R.string.open_source_about_item_title));

        mOpenSourceApp = (TTAboutItem) findViewById(R.id.open_source_app_item);
        mOpenSourceApp.setTitle(getResources().getString(R.string.open_source_app_item_title));
        // Reusing the entry's title string keeps the web view heading the same as the item the
        // reader tapped.
        mOpenSourceApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openLocalWebView(OPEN_SOURCE_PAGE_NAME, getResources().getString(R.string.open_source_app_item_title));
            }
        });

        mOpenSourceDevice = (TTAboutItem) findViewById(R.id.open_source_device_item);
        mOpenSourceDevice.setTitle(getResources().getString(R.string.open_source_device_item_title));
        mOpenSourceDevice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The address is fetched from UrlProvider2 at tap time, not when the screen is
                // built.
                openWebView(UrlProvider2.getLicenceAttributionsUrl());
            }
        });
    }

    private void openLocalWebView(String localPath, String title)
    {
        // Uses the same "filePath" and "webViewTitle" extra keys that PrivacyActivity sets for
        // LocalWebViewActivity.
        Intent intent = new Intent(this, LocalWebViewActivity.class);
        intent.putExtra("filePath", localPath);
        intent.putExtra("webViewTitle", title);
        startActivity(intent);
    }

    private void openWebView(String path)
    {
        // Only the "url" extra is set; no title is passed for the remote page.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", path);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_open_source;
    }

    /**
     * Menu callbacks here and below are empty, so those menu actions do nothing on this screen.
     */
    @Override
    protected void onMenuAbout()
    {
    }

    @Override
    protected void onMenuAccount()
    {
    }

    @Override
    protected void onMenuWatchStatus()
    {
    }

    @Override
    protected void onMenuDataSettings()
    {
    }

    @Override
    protected void onMenuActivities()
    {
    }

    @Override
    protected void onMenuPreferences()
    {
    }

    @Override
    protected void onMenuCourseUpdates()
    {
    }

    @Override
    protected void onMenuScoreHistory()
    {
    }

    @Override
    protected void onMenuDeviceStatus()
    {
    }

    @Override
    protected void onMenuGoals()
    {
    }

    @Override
    protected void onMenuProgress()
    {
    }
}
