/*
 * Shows a list of reconnection tips with pictures, choosing band or watch wording from the device
 * type published as a sticky EventBus event. onCreate first sets mIsBand and builds mTipItems,
 * whose last tip embeds a support address chosen by the phone's country. initViews then sets the
 * title, adds a footer OK button that closes the screen, and attaches a TipsAdapter. The band list
 * has ten tips and the watch list eleven, shown in the order they are added. The menu callbacks
 * inherited from SlideInOutActivity are all empty.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.Typefaces.Font;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.TipsAdapter;
import com.obsatro.mysports.model.tips.TipModel;
import com.obsatro.util.LocaleUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class ReconnectTipsActivity extends SlideInOutActivity
{

    private TextView mTitle;
    private ListView mTipsList;
    /**
     * Set once in onCreate before initViews, which reads it to pick the title text.
     */
    private boolean mIsBand;
    /**
     * Built in onCreate and handed to the adapter; each entry pairs the tip text with a drawable.
     */
    private ArrayList<TipModel> mTipItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getStickyEvent returns the last posted event of that type, or null if none was posted,
        // in which case isDeviceBand receives null.
        WatchDevice.WatchDeviceType deviceType = EventBus.getDefault().getStickyEvent(WatchDevice.WatchDeviceType.class);
        mIsBand = WatchDevice.isDeviceBand(deviceType);

        // The support address is the url_support string followed by a locale code: the country's
        // own code when LocaleUtil supports it, otherwise its default code. It is used only in the
        // last tip of either list.
        StringBuilder url = new StringBuilder(getString(R.string.url_support));
        String localeCountry = Locale.getDefault().getCountry();
        if (LocaleUtil.isLocaleSupported(localeCountry))
        {
            url.append(LocaleUtil.getCode(localeCountry));
        }
        else
        {
            url.append(LocaleUtil.getDefaultCode());
        }

        if (mIsBand)
        {
            mTipItems = new ArrayList<>();
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_1_band),
                    R.drawable.graphic_reconnect_tracker_2_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_2_band),
                    R.drawable.graphic_reconnect_tracker_4_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_3_band),
                    R.drawable.graphic_reconnect_tracker_3_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_4_band),
                    R.drawable.graphic_reconnect_tracker_1_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_5_band),
                    R.drawable.graphic_reconnect_tracker_5_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_6_band),
                    R.drawable.graphic_reconnect_tracker_6_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_7_band),
                    R.drawable.graphic_reconnect_tracker_7_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_8_band),
                    R.drawable.graphic_reconnect_tracker_8_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_9_band),
                    R.drawable.graphic_reconnect_tracker_9_whitebg));
            // The string resource has a format placeholder for the address, and Html.fromHtml
            // turns the formatted markup into styled text, so this tip holds rendered text rather
            // than a plain String.
            mTipItems.add(new TipModel(Html.fromHtml(String.format(getString(R.string.reconnecting_tips_step_10_band), url.toString())),
                    R.drawable.graphic_reconnect_tracker_10_whitebg));
        }
        else
        {
            mTipItems = new ArrayList<>();
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_1_watch),
                    R.drawable.graphic_reconnect_watch_2_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_2_watch),
                    R.drawable.graphic_reconnect_watch_4_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_3_watch),
                    R.drawable.graphic_reconnect_watch_5_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_4_watch),
                    R.drawable.graphic_reconnect_watch_2_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_5_watch),
                    R.drawable.graphic_reconnect_watch_8_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_6_watch),
                    R.drawable.graphic_reconnect_watch_1_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_7_watch),
                    R.drawable.graphic_reconnect_watch_3_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_8_watch),
                    R.drawable.graphic_reconnect_watch_7_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_9_watch),
                    R.drawable.graphic_reconnect_watch_8_whitebg));
            mTipItems.add(new TipModel(getString(R.string.reconnecting_tips_step_10_watch),
                    R.drawable.graphic_reconnect_watch_9_whitebg));
            mTipItems.add(new TipModel(Html.fromHtml(String.format(getString(R.string.reconnecting_tips_step_11_watch), url.toString())),
                R.drawable.graphic_reconnect_tracker_10_whitebg));
        }

        // Called last because it needs both mIsBand and mTipItems to be set.
        initViews();
    }

    private void initViews()
    {
        showBackButton();

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTypeface(Typefaces.get(this, Font.GOTHAM_SS_BOLD));
        // Dropping font padding removes the extra space above and below the glyphs, keeping the
        // bold title tight to its bounds.
        mTitle.setIncludeFontPadding(false);

        if (mIsBand)
        {
            mTitle.setText(R.string.reconnecting_tips_title_band);
        }
        else
        {
            mTitle.setText(R.string.reconnecting_tips_title_watch);
        }
        mTipsList = (ListView) findViewById(R.id.tips_list);

        // Inflated with no parent, so the button view is created detached and only joins the list
        // through addFooterView.
        View v = LayoutInflater.from(ReconnectTipsActivity.this)
            .inflate(R.layout.reconnect_ok_button, null);
        PrimaryButton okButton = (PrimaryButton) v
            .findViewById(R.id.reconnect_tips_ok_button);
        okButton.setText(R.string.activate_ok_button);
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Finishing returns the user to whichever screen started this one.
                finish();
            }
        });

        // The footer is added before setAdapter, because ListView before API 19 rejects footers
        // added after an adapter is set. It scrolls with the list, after the last tip.
        mTipsList.addFooterView(v);

        // simple_list_item_1 is passed as the row resource; how each tip row is actually drawn is
        // left to TipsAdapter.
        TipsAdapter reconnectTipsAdapter = new TipsAdapter(this,
            android.R.layout.simple_list_item_1, mTipItems);

        mTipsList.setAdapter(reconnectTipsAdapter);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_reconnect_tips;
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
