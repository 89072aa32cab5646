/*
 * Shows a screen with one switch that turns phone notifications on or off, reading and writing the
 * stored setting through MySportsSharedPreferences. onCreate builds the views, the switch starts
 * at the stored value, and each toggle is written straight back. Apart from the switch reference,
 * the screen keeps no state of its own. The menu callbacks inherited from SlideInOutActivity are
 * all left empty.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.Typefaces.Font;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;

public class NotificationPreferencesActivity extends SlideInOutActivity implements
        CompoundButton.OnCheckedChangeListener
{

    public final static String TAG = NotificationPreferencesActivity.class.getSimpleName();

    Switch mActivateNotificationsSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate because this class never sets a content view itself, so the
        // views looked up below and mActionBar only exist once the base setup has run.
        initViews();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_notification_preferences;
    }

    private void initViews()
    {
        showBackButton();

        mActionBar.setTitle(getResources().getString(R.string.phone_notifications_preferences_title));

        TextView notificationPreferencesTitle = (TextView) findViewById(R.id.notifications_preferences_title);
        notificationPreferencesTitle.setTypeface(Typefaces.get(this, Font.GOTHAM_BOLD));

        TextView notificationPreferencesDescription = (TextView) findViewById(R.id.notifications_preferences_description);
        notificationPreferencesDescription.setTypeface(Typefaces.get(this, Font.GOTHAM));

        mActivateNotificationsSwitch = (Switch) findViewById(R.id.preferences_notifications_switch_id);
        // If the layout has no such switch, the stored setting is neither shown nor changed on
        // this screen.
        if (mActivateNotificationsSwitch != null)
        {
            // The listener is attached before setChecked, so when the stored value is true the
            // initial setChecked fires onCheckedChanged and writes that same value back; the
            // stored setting ends up unchanged.
            mActivateNotificationsSwitch.setOnCheckedChangeListener(this);
            mActivateNotificationsSwitch.setChecked(arePhoneNotificationsEnabled());
        }
    }

    /**
     * This menu callback and the ones below do nothing, so these menu actions have no effect on
     * this screen.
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        setPhoneNotificationsEnabled(isChecked);
    }

    private void setPhoneNotificationsEnabled(boolean enabled)
    {
        MySportsSharedPreferences.setPhoneNotificationsEnabled(enabled);
    }

    private boolean arePhoneNotificationsEnabled()
    {
        return MySportsSharedPreferences.arePhoneNotificationsEnabled();
    }

}
