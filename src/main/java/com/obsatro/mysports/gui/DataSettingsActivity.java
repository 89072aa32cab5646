/*
 * Sets up the data settings screen on top of SlideInOutActivity. After the base onCreate it shows
 * the back button, titles the action bar with the data settings string and, on tablets only,
 * reveals a golf background image. getLayoutId supplies activity_data_settings for the base class.
 * Each menu callback override is empty, so those entries do nothing from this screen.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.view.View;

import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.mysports.R;
import com.obsatro.util.DeviceUtil;

public class DataSettingsActivity extends SlideInOutActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initViews is called only after super.onCreate has returned, since it uses mActionBar and
        // findViewById on the inflated content.
        initViews();
    }

    private void initViews()
    {
        //menu
        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.application_menu_data_settings));

        // On phones the background image view is left as the layout defines it.
        if(DeviceUtil.isTabletDevice(this))
        {
            RecyclableImageView backgroundImage = (RecyclableImageView) findViewById(R.id.network_activity_background_image);
            backgroundImage.setImageResource(R.drawable.default_background_golf);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_data_settings;
    }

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
