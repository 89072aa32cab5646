/*
 * Base for fragments that show round data. Subclasses implement refreshRoundData and call
 * triggerRoundDataChanged to notify the single registered listener. That call does nothing when no
 * listener is set, and setting a new listener replaces the old one.
 */
package com.obsatro.mysports.gui.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseRoundsDataFragment extends Fragment {

    private OnRoundDataChangedListener mOnRoundDataChangedListener;

    public void setOnRoundDataChangedListener(OnRoundDataChangedListener onRoundDataChangedListener) {
        this.mOnRoundDataChangedListener = onRoundDataChangedListener;
    }

    public void triggerRoundDataChanged() {
        if (mOnRoundDataChangedListener != null) {
            mOnRoundDataChangedListener.onRoundDataChanged();
        }
    }

    public abstract void refreshRoundData();


    public interface OnRoundDataChangedListener {
        void onRoundDataChanged();
    }

}
