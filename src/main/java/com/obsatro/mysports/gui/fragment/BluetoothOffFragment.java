/*
 * Shows a screen with a title, a message and a button, used when Bluetooth is off; the button
 * opens the system Bluetooth settings screen.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.mysports.R;

public class BluetoothOffFragment extends BaseFragment {
    private static final String TAG = "BluetoothOffFragment";
    private TextView mTitle;
    private TextView mMessage;
    private PrimaryButton mEnableBlueToothButton;

    public static BluetoothOffFragment newInstance() {
        BluetoothOffFragment bof = new BluetoothOffFragment();
        return bof;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the layout root's own layout attributes are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_bluetooth_off, null);
        mTitle = (TextView) view.findViewById(R.id.bluetooth_off_title);
        mTitle.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM_BOLD));
        mMessage = (TextView) view.findViewById(R.id.bluetooth_off_message);
        mMessage.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM));
        mEnableBlueToothButton = (PrimaryButton) view.findViewById(R.id.bluetooth_enable_button);
        mEnableBlueToothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                // Started through the activity with request code 1234, so any result goes to the
                // activity's onActivityResult and not to this fragment.
                getActivity().startActivityForResult(intentBluetooth, 1234);
            }
        });
        return view;
    }
}
