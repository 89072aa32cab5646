/*
 * Full-screen, non-cancelable dialog announcing a firmware update, with an OK button and a
 * what's-new button whose click listeners the caller supplies. The body joins two string resources
 * after replacing placeholder tokens: one with the device kind (watch, or band when the stored
 * device information says so) and the other with a fixed link. Set the listeners before the view
 * is created, because onCreateView copies the current field values onto the buttons.
 */
package com.obsatro.mysports.gui.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;

public class FirmwareInfoFullScreenDialogFragment extends DialogFragment {
	public static final String TAG = "FirmwareInfoFullScreenDialogFragment";
	/**
	 * Placeholder token in the full-screen dialog text that is replaced with LINK; String.replace
	 * swaps every occurrence and leaves the text unchanged when the token is absent.
	 */
	public static final String LINK_ANCHOR = "$tomtom_link#";
	private static final String LINK = "vendor.example/123";
	public static final String DEVICE_TYPE_ANCHOR = "$device_type#";
	
	protected OnClickListener mPositiveListener;
	protected OnClickListener mNeutralListener;
	
	public FirmwareInfoFullScreenDialogFragment() {
		super();
		// Setting the style in the constructor makes it take effect before onCreateDialog builds
		// the dialog, giving a frameless light theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to run before content is added to the window, which is why it is
		// called here before the view exists.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,         
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white_ninetyfive_percent)));
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches do not dismiss the dialog; only the button listeners
		// can close it.
		this.setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_firmware_info, container, false);
		TextView firmwareInfoTitle = (TextView) view.findViewById(R.id.firmware_available_info_title);
		firmwareInfoTitle.setText(getString(R.string.firmware_update_full_screen_dialog_title));
		firmwareInfoTitle.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM_BOLD));
		
		TextView firmwareInfoText = (TextView) view.findViewById(R.id.firmware_available_info_text);
		String deviceTypeString = getString(R.string.firmware_update_device_type_watch);
		// When no device information is stored, the text keeps the generic watch wording.
		DeviceInformationObject deviceInfo = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if (deviceInfo != null) {
            if (WatchDevice.isDeviceBand(deviceInfo.getWatchDeviceType())) {
                deviceTypeString = getString(R.string.firmware_update_device_type_band);
            }
        }
		String firstPart = getString(R.string.firmware_update_small_panel_text).replace(DEVICE_TYPE_ANCHOR, deviceTypeString);
		firmwareInfoText.setText(firstPart +
			" " + getString(R.string.firmware_update_full_screen_dialog_text).replace(LINK_ANCHOR, LINK));
		
		Button buttonOk = (Button)view.findViewById(R.id.dialogfragment_positive_button);
		buttonOk.setText(getString(R.string.alert_positive_button));
		// Attaches the field as it is at this moment, so a listener set after the view is created
		// never reaches the button.
		buttonOk.setOnClickListener(mPositiveListener);
		
		Button buttonWhatsNew = (Button)view.findViewById(R.id.dialogfragment_neutral_button);
		buttonWhatsNew.setText(getString(R.string.firmware_update_whats_new));
		buttonWhatsNew.setOnClickListener(mNeutralListener);
		return view;
	}

	public void setPositiveButtonOnClickListener(OnClickListener listener){
		mPositiveListener = listener;
	}
	
	public void setNeutralButtonOnClickListener(OnClickListener listener) {
		mNeutralListener = listener;
	}
}
