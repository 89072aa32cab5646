/*
 * Keeps the list of watches found by a BLE scan and renders each one as a row with a name, a
 * progress-bar state icon and a separator. Scan results are held in a set and copied into a list
 * sorted by name whenever the set changes. Positions, counts and rows are all read from that
 * sorted list. addWatch updates an existing entry only when its name or discovered flag differs.
 * The device type given at construction chooses band icons over the default watch ones.
 */
package com.obsatro.mysports.gui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.ComparisonChain;
import com.obsatro.ble.BleScanResult;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.view.WatchProgressBar;
import com.obsatro.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class WatchScanAdapter extends BaseAdapter {

    private static final String TAG = "WatchScanAdapter";

    private Context mContext;
    /**
     * Membership store used to detect repeats. mAdapterList is rebuilt from it after each change,
     * so the two are kept in step.
     */
    private HashSet<BleScanResult> mWatchesSet;
    private ArrayList<BleScanResult> mAdapterList;
    // watch type is needed to decide which icons should be used (for watches/bands)
    private WatchDevice.WatchDeviceType mDeviceType;

    private LayoutInflater mInflater;

    public WatchScanAdapter(Activity activity, WatchDevice.WatchDeviceType deviceType) {
        mDeviceType = deviceType;
        mWatchesSet = new HashSet<>();
        // Starts empty, so the sort below has nothing to order.
        mAdapterList = new ArrayList<>(mWatchesSet);
        if (null != activity) {
            mContext = activity.getApplicationContext();
        }

        sortList();
        mInflater = activity.getLayoutInflater();
    }

    public void addWatch(BleScanResult watch) {

        // contains relies on BleScanResult's own equality; the matching stored entry is then found
        // by address.
        if (mWatchesSet.contains(watch)) {
            ArrayList<BleScanResult> newList = new ArrayList<>(mWatchesSet);
            for (BleScanResult bsr : newList) {
                if (bsr.getAddress().equals(watch.getAddress())) {
                    // An unchanged name and discovered flag means the row would look the same, so
                    // no rebuild or notification happens.
                    if (bsr.getName().equals(watch.getName()) && bsr.isDiscovered() == watch.isDiscovered()) {
                        // no need to update the data so just exit the cycle
                        break;
                    }
                    // The stale entry is removed before adding, so the new result takes its place
                    // in the set. The list is then rebuilt and re-sorted.
                    mWatchesSet.remove(bsr);
                    mWatchesSet.add(watch);
                    mAdapterList = new ArrayList<>(mWatchesSet);
                    sortList();
                    notifyDataSetInvalidated();
                    break;
                }
            }
        } else {
            mWatchesSet.add(watch);
            mAdapterList = new ArrayList<>(mWatchesSet);
            sortList();
            notifyDataSetChanged();
        }
    }

    private void sortList() {
        Collections.sort(mAdapterList, new Comparator<BleScanResult>() {
            @Override
            public int compare(BleScanResult lhs, BleScanResult rhs) {
                ComparisonChain chain = ComparisonChain.start();
                // Names compare ignoring case first, with a case-sensitive comparison as
                // tie-breaker. "apex" and "Apex" tie at the first step, and "Apex" sorts first
                // because 'A' precedes 'a'.
                chain = chain.compare(lhs.getName(), rhs.getName(), String.CASE_INSENSITIVE_ORDER);
                chain = chain.compare(lhs.getName(), rhs.getName());
                return chain.result();
            }
        });
    }

    public BleScanResult getWatch(int position) {
        return mAdapterList.get(position);
    }

    public void clear(){
        mWatchesSet.clear();
        mAdapterList.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return mAdapterList.size();
    }

    @Override
    public Object getItem(int i) {
        return mAdapterList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id, so ids follow the current sort order rather than a
        // particular device.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A new row has its child views looked up once and cached in a ViewHolder tag; recycled
        // rows reuse that tag.
        if (null == view) {
            view = mInflater.inflate(R.layout.item_watch_scan, null);

            viewHolder = new ViewHolder();
            viewHolder.watchProgressBar = (WatchProgressBar) view.findViewById(R.id.watch_progress_bar);
            viewHolder.watchName = (TextView) view.findViewById(R.id.watch_name);
            viewHolder.watchName.setTypeface(Typefaces.get(viewGroup.getContext(), Typefaces.Font.GOTHAM_BOLD));
            viewHolder.separator = view.findViewById(R.id.item_separator);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BleScanResult bleDev = mAdapterList.get(i);
        // Null or empty names fall back to the default watch name string and log an error.
        String deviceName = bleDev.getName();

        // set text watch name
        if (null != deviceName && deviceName.length() > 0) {
            viewHolder.watchName.setText(deviceName);
        } else {
            Logger.error(TAG, "Can't get watch name.");
            viewHolder.watchName.setText(R.string.default_watch_name);
        }

        // Check if the newly registered device is a band so it uses band drawables otherwise fallback to watch
        if (WatchDevice.isDeviceBand(mDeviceType))
        {
            viewHolder.watchProgressBar.setIcon(mContext.getResources().getDrawable(R.drawable.selector_band_progress_icon));
        }

        // set state of connection for viewHolder
        if (bleDev.isDiscovered()) {
            Logger.info(TAG, "Discovered watch");
            viewHolder.watchProgressBar.setState(WatchProgressBar.WatchState.DISCOVERED);
        } else {
            Logger.info(TAG, "Paired watch out of reach");
            viewHolder.watchProgressBar.setState(WatchProgressBar.WatchState.NOT_DISCOVERED);
        }

        // hide separator for the last item
        if (i < mAdapterList.size() - 1) {
            // Shown for every row but the last: with three watches, rows 0 and 1 show a separator
            // and row 2 does not.
            viewHolder.separator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.separator.setVisibility(View.GONE);
        }

        return view;
    }

    private class ViewHolder {
        WatchProgressBar watchProgressBar;
        TextView watchName;
        View separator;
    }
}
