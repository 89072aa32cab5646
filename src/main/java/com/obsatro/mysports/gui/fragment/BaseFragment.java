package com.obsatro.mysports.gui.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.obsatro.mysports.gui.BaseActivity;
import com.obsatro.mysports.view.MySportsFitActionBar;

/**
 * Base of the pages shown in the home screen's pager (and of WebViewActivity's fragment). It gives
 * pages the hosting BaseActivity and its action bar, and the hooks the home screen calls: back
 * handling and the end of a watch transfer.
 */
public class BaseFragment extends Fragment {

    /**
     * The host's action bar, set on attach (before onCreateView); null when the host has none.
     */
    protected MySportsFitActionBar mMySportsActionBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mMySportsActionBar = ((BaseActivity) context).getMySportsActionBar();
        }
    }

    /**
     * The hosting activity, or null while the fragment is not attached to a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    /**
     * True once the page's view exists, so it can be shown and resumed by the pager.
     */
    public boolean isLayoutInitialised() {
        return getView() != null;
    }

    /**
     * Pages that move between their own screens on back return true; the host then calls
     * onBackPressed(Activity) instead of its own back handling.
     */
    public boolean isHandlingBack() {
        return false;
    }

    public void onBackPressed(Activity activity) {
    }

    /**
     * Called on the page in view when a transfer from the watch has finished.
     */
    public void onBleTransferFinished() {
    }
}
