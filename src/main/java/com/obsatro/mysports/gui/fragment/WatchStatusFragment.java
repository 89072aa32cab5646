/*
 * Shows the paired watch's name, QuickGPS state, serial number and software revision, plus a
 * carousel of reconnection tips. When the view is built, each item takes its first value from
 * sticky EventBus events or from BleSharedPreferences. After that, the onEventMainThread handlers
 * keep the items current. Handlers are registered through EventBusHelper in onResume and
 * unregistered in onPause, so updates arrive only while the fragment is resumed. onResume also
 * decides whether the tips are shown, using the sticky connection state and the saved disconnect
 * date.
 */
package com.obsatro.mysports.gui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.event.ephemeris.EphemerisProgressEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievedEvent;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.PreferencesObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTTwoLineItem;
import com.obsatro.fitui.view.item.TTTwoLineItemQuickGPS;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.adapter.TipsCarouselAdapter;
import com.obsatro.mysports.model.tips.TipCarouselModel;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WatchStatusFragment extends BaseFragment {

    private static final String TAG = "WatchStatusFragment";

    /**
     * 6 * 60 gives 360 minutes, which is six hours.
     */
    private static final int DISCONNECTED_PERIOD_IN_MINUTES_TO_SHOW_TIPS = 6 * 60;

    /**
     * 60 * 1000 gives 60000 milliseconds per minute.
     */
    private static final int MILLIS_IN_MINUTE = 60 * 1000;

    LinearLayout mRoot;

    TTTwoLineItem mWatchNameItem;

    TTTwoLineItemQuickGPS mQuickGpsItem;

    TTTwoLineItem mProductIdItem;

    TTTwoLineItem mWatchSoftwareItem;

    PrimaryButton mPairAnotherWatchButton;

    private LinearLayout mTipsContainer;

    private TextView mTipsTitle;

    private TextView mTipsDescription;

    private TextView mTipsPagerHeader;

    private ViewPager mViewPagerTips;

    /**
     * Takes no arguments, so every piece of state is read from sticky events and preferences
     * rather than from a Bundle.
     */
    public static WatchStatusFragment newInstance() {
        WatchStatusFragment fragment = new WatchStatusFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates with a null parent, so the layout's root layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_watch_status, null);
        initView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both sources are read on every resume, so the tips reflect any disconnect that happened
        // while the fragment was paused.
        Date lastDisconnectedDate = BleSharedPreferences.getDisconnectedDate();
        BleDevice.BleDeviceConnectionStateChanged eventState =
                EventBus.getDefault().getStickyEvent(
                        BleDevice.BleDeviceConnectionStateChanged.class);
        
        // Tips are hidden when a sticky connection event exists with any state other than
        // DISCONNECTED, or when no disconnect date was saved. If no connection event was ever
        // posted but a date exists, the tips are shown.
        if ((eventState != null && eventState.newState != BleDevice.BleDeviceConnectionState.DISCONNECTED)
                || lastDisconnectedDate == null) {
            mTipsContainer.setVisibility(View.GONE);
        } else {
            // The date is rendered as abbreviated month, day and 24-hour time in the default
            // locale, and inserted into the localized description template.
            mTipsDescription
                    .setText(String.format(getString(R.string.reconnecting_tips_description_watch),
                            (new SimpleDateFormat("MMM dd, HH:mm")).format(lastDisconnectedDate)));

            mTipsContainer.setVisibility(View.VISIBLE);
        }

        // Registration comes after the tips visibility is set. Any handler invoked from here
        // therefore finds every view already initialised by onCreateView.
        EventBusHelper.registerStickySafe(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.info(TAG, "onPause()");
        // Mirrors the registration in onResume, so no handler touches the views while the fragment
        // is paused.
        EventBusHelper.unregisterSafe(this);
    }

    /**
     * Must run before onResume, because onResume and the event handlers dereference the views
     * assigned here, such as mTipsContainer and mQuickGpsItem.
     */
    private void initView(View view) {
        mRoot = (LinearLayout) view.findViewById(R.id.watch_status_fragment_root);

        initWatchNameItem(view);
        initQuickGpsItem(view);
        initProductIdItem(view);
        initWatchSoftwareItem(view);
        initReconnectingTipsContainer(view);

        mPairAnotherWatchButton = (PrimaryButton) view.findViewById(R.id.pair_another_watch_button);
        mPairAnotherWatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).pairAnotherWatch();
            }
        });
    }

    private void initWatchNameItem(View view) {
        mWatchNameItem = (TTTwoLineItem) view.findViewById(R.id.watch_status_watch_name_item);
        mWatchNameItem.setTitle(view.getContext().getString(R.string.watch_status_watch_name_item_title));
        updateWatchName();
    }

    /**
     * Refreshes the name whenever new preferences arrive, so a rename on the watch shows without
     * rebuilding the view.
     */
    public void onEventMainThread(PreferencesRetrievedEvent event) {
        updateWatchName();
    }

    /**
     * Needs an attached activity for getActivity(). Resolves the name in two steps: a missing
     * preferences object gives the default name, and a null or empty stored name also falls back
     * to the default.
     */
    private void updateWatchName() {
        PreferencesObject preferencesObject = BleSharedPreferences
                .getCurrentWatchPreferencesObject(getActivity().getApplicationContext());
        final String watchName;
        if (preferencesObject != null) {
            watchName = preferencesObject.getWatchName();
        } else {
            watchName = getString(R.string.default_watch_name);
        }

        mWatchNameItem.setSubTitle(watchName == null || watchName.isEmpty() ?
                getString(R.string.default_watch_name) : watchName);
    }

    private void initQuickGpsItem(View view) {
        mQuickGpsItem = (TTTwoLineItemQuickGPS) view.findViewById(R.id.watch_status_quick_gps_item);
        mQuickGpsItem.setTitle(view.getContext().getString(R.string.watch_status_quickgps_item_title));
        mQuickGpsItem.setSubTitle(view.getContext().getString(R.string.watch_status_quickgps_item_updating));

        // With no sticky ephemeris state, the item starts as DISCONNECTED, which setQuickGpsState
        // maps to FAILED.
        if (EventBus.getDefault().getStickyEvent(WatchDevice.WatchEphemerisState.class) != null) {
            setQuickGpsState(EventBus.getDefault().getStickyEvent(WatchDevice.WatchEphemerisState.class));
        } else {
            setQuickGpsState(WatchDevice.WatchEphemerisState.DISCONNECTED);
        }
    }

    /**
     * Callers must pass a non-null state, because switching on a null enum throws
     * NullPointerException. initQuickGpsItem substitutes DISCONNECTED when no sticky state exists.
     */
    private void setQuickGpsState(WatchDevice.WatchEphemerisState ephemerisState) {
        // Collapses the ephemeris states into three statuses. SENDING_TO_WATCH and UPDATING become
        // IN_PROGRESS, WATCH_UP_TO_DATE becomes SUCCESS, and DISCONNECTED or any other value
        // becomes FAILED.
        switch (ephemerisState) {
            case SENDING_TO_WATCH:
            case UPDATING:
                mQuickGpsItem.setQuickGPSUpdatingStatus(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.IN_PROGRESS);
                break;
            case WATCH_UP_TO_DATE:
                mQuickGpsItem.setQuickGPSUpdatingStatus(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.SUCCESS);
                break;
            case DISCONNECTED:
            default:
                mQuickGpsItem.setQuickGPSUpdatingStatus(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.FAILED);
                break;
        }
    }

    private void initProductIdItem(View view) {
        mProductIdItem = (TTTwoLineItem) view.findViewById(R.id.watch_status_product_id_item);
        mProductIdItem.setTitle(view.getContext().getString(R.string.watch_status_product_id_item_title));

        // Uses the sticky device information, and a single space when none has been posted.
        // onEventMainThread(DeviceInformationObject) later overwrites this subtitle.
        DeviceInformationObject devInfObject = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
        if(devInfObject != null) {
            mProductIdItem.setSubTitle(devInfObject.getSerialNumber());
        } else {
            mProductIdItem.setSubTitle(" ");
        }
    }

    private void initWatchSoftwareItem(View view) {
        mWatchSoftwareItem = (TTTwoLineItem) view.findViewById(R.id.watch_status_software_revision_item);
        mWatchSoftwareItem.setTitle(view.getContext().getString(R.string.watch_status_watch_software_item_title));

        DeviceInformationObject devInfObject = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
        if(devInfObject != null) {
            mWatchSoftwareItem.setSubTitle(devInfObject.getSoftwareRevision());
        } else {
            mWatchSoftwareItem.setSubTitle(" ");
        }
    }

    /**
     * Builds the tips carousel once per view. Its page list is fixed here and is not rebuilt when
     * device information changes later.
     */
    private void initReconnectingTipsContainer(View view) {
        mTipsContainer = (LinearLayout) view.findViewById(R.id.tips_container);
        mViewPagerTips = (ViewPager) view.findViewById(R.id.view_pager_tips);

        // Disabling clipToPadding and adding side padding lets the neighbouring tip pages show in
        // the padded edges, separated by the page margin.
        mViewPagerTips.setClipToPadding(false);
        mViewPagerTips.setPadding(
                getResources().getDimensionPixelSize(R.dimen.padding_medium),
                0,
                getResources().getDimensionPixelSize(R.dimen.padding_medium),
                0);
        mViewPagerTips.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_small));

        // Yields two or three pages. Step 1 and step 3 are always present. Step 2 is added only
        // when saved device information exists and its hardware and software revisions report
        // notification support.
        ArrayList<TipCarouselModel> tips = new ArrayList<>();
        tips.add(new TipCarouselModel(R.drawable.graphic_reconnect_watch_2_whitebg, R.string.tips_step_1_watch));
        // Reads the stored device information from BleSharedPreferences, not the sticky event used
        // by the product and software items.
        DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if (dio != null && DeviceCapabilitiesUtil.supportsNotifications(
                        dio.getHardwareRevision(), new VersionInfo(dio.getSoftwareRevision()))) {
            tips.add(new TipCarouselModel(R.drawable.graphic_reconnect_phone_notifications,
                    R.string.tips_step_2_watch));
        }
        tips.add(new TipCarouselModel(R.drawable.graphic_reconnect_watch_4_whitebg,
                R.string.tips_step_3_watch));
        mViewPagerTips.setAdapter(new TipsCarouselAdapter(tips));

        mTipsTitle = (TextView) view.findViewById(R.id.tips_title);
        mTipsTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTipsTitle.setIncludeFontPadding(false);

        mTipsDescription = (TextView) view.findViewById(R.id.tips_descritpion);
        mTipsDescription.setTypeface(Typefaces.get(getActivity(),
                Typefaces.Font.GOTHAM_SS_BOOK));
        mTipsDescription.setIncludeFontPadding(false);

        mTipsPagerHeader = (TextView) view.findViewById(R.id.tip_pager_header);
        mTipsPagerHeader.setTypeface(Typefaces.get(getActivity(),
                Typefaces.Font.GOTHAM_SS_BOOK));
        mTipsPagerHeader.setIncludeFontPadding(false);
    }
    
    /**
     * A disconnect only marks QuickGPS as FAILED and does not reveal the tips, which only onResume
     * can show. Any other state hides the tips.
     */
    public void onEventMainThread(BleDevice.BleDeviceConnectionStateChanged connectionStateChanged) {
        if (connectionStateChanged.newState == BleDevice.BleDeviceConnectionState.DISCONNECTED) {
            setQuickGpsState(WatchDevice.WatchEphemerisState.DISCONNECTED);
        } else {
            mTipsContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Unlike the init methods, this writes the serial number and software revision directly, with
     * no single-space fallback.
     */
    public void onEventMainThread(DeviceInformationObject devInfoObject) {
        mProductIdItem.setSubTitle(devInfoObject.getSerialNumber());
        mWatchSoftwareItem.setSubTitle(devInfoObject.getSoftwareRevision());
    }
    
    public void onEventMainThread(WatchDevice.WatchEphemerisState ephemerisState) {
        setQuickGpsState(ephemerisState);
    }
    
    /**
     * Progress is applied only while the sticky ephemeris state is UPDATING or SENDING_TO_WATCH;
     * otherwise the event is ignored.
     */
    public void onEventMainThread(EphemerisProgressEvent ephemerisProgressEvent) {
        WatchDevice.WatchEphemerisState currentState = EventBus.getDefault()
                .getStickyEvent(WatchDevice.WatchEphemerisState.class);
        if (currentState != null && 
                (currentState == WatchDevice.WatchEphemerisState.UPDATING 
                || currentState == WatchDevice.WatchEphemerisState.SENDING_TO_WATCH)) {

            Logger.info(TAG, "Ephemeris progress set to " + ephemerisProgressEvent.getProgress());
            // Forces the IN_PROGRESS status first, in case the item shows SUCCESS or FAILED when
            // progress arrives, then sets the progress value.
            if (mQuickGpsItem.getQuickGPSUpdatingStatus() != TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.IN_PROGRESS) {
                mQuickGpsItem.setQuickGPSUpdatingStatus(TTTwoLineItemQuickGPS.QuickGPSUpdatingStatus.IN_PROGRESS);
            }

            mQuickGpsItem.setUpdatingProgress(ephemerisProgressEvent.getProgress());
        }
    }
}
