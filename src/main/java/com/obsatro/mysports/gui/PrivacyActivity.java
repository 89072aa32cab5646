/*
 * Shows the privacy screen: a switch for the crash-log sending preference and a message ending in
 * a tappable link to a bundled privacy policy page in the device's language. The switch is filled
 * from MySportsSharedPreferences and every toggle is written back at once. The link is built by
 * appending link text to the layout's message and preparing an intent for LocalWebViewActivity
 * aimed at a language-specific HTML file. StringHelper then ties the appended part to that intent.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.Typefaces.Font;
import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.StringHelper;

import java.util.Locale;

public class PrivacyActivity extends SlideInOutActivity implements
        CompoundButton.OnCheckedChangeListener
{

    public final static String TAG = PrivacyActivity.class.getSimpleName();

    Switch mSendLogSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_privacy;
    }

    private void initViews()
    {
        showBackButton();

        mActionBar.setTitle(getResources().getString(R.string.preferences_privacy_title));

        TextView sendLogTitle = (TextView) findViewById(R.id.send_crashes_log_title);
        sendLogTitle.setTypeface(Typefaces.get(this, Font.GOTHAM_BOLD));

        TextView sendLogMessage = (TextView) findViewById(R.id.send_crashes_log_message);
        sendLogMessage.setTypeface(Typefaces.get(this, Font.GOTHAM));

        // The message's current text, a space, then the link text; only the appended link part is
        // meant to be tapped.
        String readMoreText = StringHelper.join(sendLogMessage.getText().toString(), " ",
                getResources().getString(R.string.preferences_privacy_send_crash_logs_link));

        // Only the language code is used, not the country, so any English locale gives
        // "privacypolicy.en.html" whatever the region.
        String locale = Locale.getDefault().getLanguage();
        String localePath = StringHelper.join("privacypolicy", ".", locale, ".html");

        Intent localWebViewIntent = new Intent(this, LocalWebViewActivity.class);
        localWebViewIntent.putExtra("filePath", localePath);
        localWebViewIntent.putExtra("webViewTitle", getResources().getString(R.string.privacy_about_item_title));

        // Start index of the link text: the original message length plus one for the joining
        // space. For a 20-character message, characters 0 to 19 are the message, 20 is the space
        // and the link begins at 21.
        int startSpan = sendLogMessage.getText().length() + 1;
        sendLogMessage.setText(StringHelper.setActivityForLinkedText(this, localWebViewIntent, readMoreText.toString(), startSpan));

        // Without LinkMovementMethod the TextView does not pass taps to clickable spans, so the
        // link would not open.
        sendLogMessage.setMovementMethod(LinkMovementMethod.getInstance());

        // The golf background is set and made visible only on tablets; on phones the view keeps
        // whatever the layout gives it.
        if (DeviceUtil.isTabletDevice(this))
        {
            RecyclableImageView networkActivityBackgroundImage = (RecyclableImageView) findViewById(R.id.network_activity_background_image);
            networkActivityBackgroundImage.setImageResource(R.drawable.default_background_golf);
            networkActivityBackgroundImage.setVisibility(View.VISIBLE);
        }

        mSendLogSwitch = (Switch) findViewById(R.id.preferences_privacy_switch_id);
        if (mSendLogSwitch != null)
        {
            // The listener is set before setChecked, so a stored true fires onCheckedChanged once
            // and rewrites the same value.
            mSendLogSwitch.setOnCheckedChangeListener(this);
            mSendLogSwitch
                    .setChecked(isCrashlyticsEnabled());
        }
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        setCrashlyticsEnabled(isChecked);
    }

    private void setCrashlyticsEnabled(boolean send)
    {
        MySportsSharedPreferences.setCrashlyticsEnabled(send);
    }

    private boolean isCrashlyticsEnabled()
    {
        return MySportsSharedPreferences.isCrashlyticsEnabled();
    }
}
