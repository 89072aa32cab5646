/*
 * Shows a frameless dialog that explains why pairing failed, using a title, up to three message
 * lines, a troubleshooting link, a primary button that dismisses it and a secondary button that
 * opens Bluetooth settings. The error type is put in the fragment arguments by newInstance, read
 * back in onCreate and applied in onCreateView through setScreen. setScreen sets the texts and
 * hides widgets for each type. Each action (link, either button) dismisses the dialog after
 * running.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.SecondaryButton;
import com.obsatro.mysports.R;
import com.obsatro.util.LocaleUtil;
import com.obsatro.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * DialogFragment showing info about pairing error.
 */
public class PairingErrorDialogFragment extends DialogFragment {

    /**
     * Error codes, one per dialog variant; the chosen value travels in the arguments bundle under
     * KEY_ERROR_TYPE.
     */
    public static final int NO_ERROR = 0;
    public static final int RANDOM_DISCONNECTED_ERR = 1;
    public static final int TIMEOUT_ERR = 2;
    public static final int SETUP_FAIL_ERR = 3;
    public static final int SECOND_TIME_ERR = 4;
    public static final int THIRD_TIME_ERR = 5;
    public static final int FOURTH_TIME_ERR = 6;
    public static final int FIFTH_TIME_ERR = 7;
    public static final int WRONG_WATCH_DISCONNECTED_ERR = 8;

	public static final String TAG = "PairingErrorDialogFragment";

	private static final String KEY_ERROR_TYPE = "com.obsatro.mysports.pairingErrorType";

    @IntDef({
            NO_ERROR,
            RANDOM_DISCONNECTED_ERR,
            TIMEOUT_ERR,
            SETUP_FAIL_ERR,
            SECOND_TIME_ERR,
            THIRD_TIME_ERR,
            FOURTH_TIME_ERR,
            FIFTH_TIME_ERR,
            WRONG_WATCH_DISCONNECTED_ERR
    })

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type{}

	private TextView mTitle;
	private TextView mMessageAbove;
	private TextView mMessageMiddle;
	private TextView mMessageBelow;
	private TextView mTroubleshootingLink;

	private PrimaryButton mGreenButton;
	private SecondaryButton mGrayButton;

	/**
	 * Starts as NO_ERROR from the constructor and is replaced in onCreate by the value from the
	 * arguments.
	 */
	private int mErrorType;

	public PairingErrorDialogFragment() {
        mErrorType = NO_ERROR;
		// STYLE_NO_FRAME draws no dialog frame, so the inflated layout supplies the whole look on
		// a Holo Light theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	/**
	 * The type goes into the arguments rather than a field because the framework recreates
	 * fragments through the no-arg constructor and restores only the arguments.
	 */
	public static PairingErrorDialogFragment newInstance(@Type int type) {
		PairingErrorDialogFragment dialog = new PairingErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_ERROR_TYPE, type);
		dialog.setArguments(args);
		return dialog;
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments to be set, as newInstance does; if the bundle lacks the key, the dialog
		// falls back to the random-disconnect variant.
		mErrorType = getArguments().getInt(KEY_ERROR_TYPE, RANDOM_DISCONNECTED_ERR);

	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_pairing_error, container);

		mTitle = (TextView) view.findViewById(R.id.pairing_error_title);
		mTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));

		mMessageAbove = (TextView) view.findViewById(R.id.pairing_error_message_1);
		mMessageAbove.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

		mMessageMiddle = (TextView) view.findViewById(R.id.pairing_error_message_2);
		mMessageMiddle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

		mMessageBelow = (TextView) view.findViewById(R.id.pairing_error_message_3);
		mMessageBelow.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

        mTroubleshootingLink = (TextView) view.findViewById(R.id.pairing_error_link);
        // The link always gets its label here; setScreen later removes it for most types.
        mTroubleshootingLink.setText(R.string.button_label_troubleshooting_tips);
        mTroubleshootingLink.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));
        mTroubleshootingLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the support address as the url_support string followed by a locale code.
                // The code comes from the device's default country when LocaleUtil supports it and
                // from LocaleUtil's default code otherwise.
                Intent openTroubleShootingLink = new Intent(Intent.ACTION_VIEW);
                String country = Locale.getDefault().getCountry();
                StringBuilder builder = new StringBuilder(PairingErrorDialogFragment.this.getActivity().getString(R.string.url_support));
                if (LocaleUtil.isLocaleSupported(country)) {
                    builder.append(LocaleUtil.getCode(country));
                } else {
                    builder.append(LocaleUtil.getDefaultCode());
                }
                openTroubleShootingLink.setData(Uri.parse(builder.toString()));
                startActivity(openTroubleShootingLink);
                dismiss();
            }
        });

		// Plain dismiss; only FIFTH_TIME_ERR changes this button's label.
		mGreenButton = (PrimaryButton) view.findViewById(R.id.green_button);
		mGreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Opens the system Bluetooth settings screen, then closes the dialog.
		mGrayButton = (SecondaryButton) view.findViewById(R.id.gray_button);
		mGrayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentBluetooth);
                dismiss();
            }
        });

		// Must run after every view above has been looked up, since setScreen writes to all of
		// them.
		setScreen(mErrorType);

		return view;
	}

    /**
     * Four types (random disconnect, timeout, setup fail, wrong watch) show a title and two
     * messages and drop the gray button and link. SECOND_TIME_ERR shows three messages and the
     * gray button but no link. THIRD_TIME_ERR and FOURTH_TIME_ERR show three messages and the link
     * but no gray button. FIFTH_TIME_ERR shows two messages, drops both extras and relabels the
     * green button.
     */
    private void setScreen(@Type int type) {
		Logger.debug(TAG, "Golf: error type: " + type);
        switch (type) {
            case NO_ERROR:
                break;

            case RANDOM_DISCONNECTED_ERR:
                mTitle.setText(R.string.pairing_error_random_disconnected_title);
                mMessageAbove.setText(R.string.pairing_error_random_disconnected_message);
                mMessageMiddle.setText(R.string.pairing_error_try_again_message);
                // INVISIBLE keeps the third message's space in the layout, while GONE on the
                // button and link removes theirs entirely.
                mMessageBelow.setVisibility(View.INVISIBLE);
                mGrayButton.setVisibility(View.GONE);
                mTroubleshootingLink.setVisibility(View.GONE);
                break;

            case TIMEOUT_ERR:
                mTitle.setText(R.string.pairing_error_timeout_title);
                mMessageAbove.setText(R.string.pairing_error_timeout_message);
                mMessageMiddle.setText(R.string.pairing_error_try_again_message);
                mMessageBelow.setVisibility(View.INVISIBLE);
                mGrayButton.setVisibility(View.GONE);
                mTroubleshootingLink.setVisibility(View.GONE);
                break;

            case SETUP_FAIL_ERR:
                mTitle.setText(R.string.pairing_error_setup_fail_title);
                mMessageAbove.setText(R.string.pairing_error_setup_fail_message);
                mMessageMiddle.setText(R.string.pairing_error_try_again_message);
                mMessageBelow.setVisibility(View.INVISIBLE);
                mGrayButton.setVisibility(View.GONE);
                mTroubleshootingLink.setVisibility(View.GONE);
                break;

            case SECOND_TIME_ERR:
                mTitle.setText(R.string.pairing_error_second_time_title);
                mMessageAbove.setText(R.string.pairing_error_second_time_first_message);
                mMessageMiddle.setText(R.string.pairing_error_second_time_second_message);
                mMessageBelow.setText(R.string.pairing_error_second_time_third_message);
                mTroubleshootingLink.setVisibility(View.GONE);
                break;

            case THIRD_TIME_ERR:
                mTitle.setText(R.string.pairing_error_third_time_title);
                mMessageAbove.setText(R.string.pairing_error_third_time_first_message);
                mMessageMiddle.setText(R.string.pairing_error_third_time_second_message);
                mMessageBelow.setText(R.string.pairing_error_third_time_third_message);
                mGrayButton.setVisibility(View.GONE);
                break;

            case FOURTH_TIME_ERR:
                mTitle.setText(R.string.pairing_error_fourth_time_title);
                mMessageAbove.setText(R.string.pairing_error_fourth_time_first_message);
                mMessageMiddle.setText(R.string.pairing_error_fourth_time_second_message);
                mMessageBelow.setText(R.string.pairing_error_fourth_time_third_message);
                mGrayButton.setVisibility(View.GONE);
                break;

            case FIFTH_TIME_ERR:
                mTitle.setText(R.string.pairing_error_fifth_time_title);
                mMessageAbove.setText(R.string.pairing_error_fifth_time_first_message);
                mMessageMiddle.setText(R.string.pairing_error_fifth_time_second_message);
                mMessageBelow.setVisibility(View.INVISIBLE);
                mGrayButton.setVisibility(View.GONE);
                mTroubleshootingLink.setVisibility(View.GONE);
                mGreenButton.setText(R.string.button_label_no_i_will_try_again);
                break;
            case WRONG_WATCH_DISCONNECTED_ERR:
                // Reuses the random-disconnect title but shows wrong-watch messages.
                mTitle.setText(R.string.pairing_error_random_disconnected_title);
                mMessageAbove.setText(R.string.pairing_error_wrong_watch_main_message);
                mMessageMiddle.setText(R.string.pairing_error_wrong_watch_get_app_message);
                mMessageBelow.setVisibility(View.INVISIBLE);
                mGrayButton.setVisibility(View.GONE);
                mTroubleshootingLink.setVisibility(View.GONE);
                break;
        }
	}
}
