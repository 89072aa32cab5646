/*
 * Shows a full-screen, non-cancelable alert with a message and a positive button, built on the
 * base dialog's title, button and content placeholders. Callers set the title, message, button
 * label and optionally a listener before the dialog is shown. The base onCreateView then calls
 * initDialogFragment, which inflates the message view and registers the positive button, with
 * dismiss as the default action. Because fields are not kept when a fragment is recreated, the
 * shown message is saved in onSaveInstanceState and put back after the base view is rebuilt.
 */
package com.obsatro.mysports.gui.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;

/**
 * This dialog fragment creates a full screen alert.
 */
public class AlertFullScreenDialogFragment extends AbstractDialogFragment {

    public static final String TAG = "AlertDialogFragment";

    private static final String KEY_MESSAGE_VALUE = "messageValue";
    private TextView mMessageTextView;
    private String mMessageText;
    /**
     * Set to the default alert label in the constructor; setPositiveButtonTextId overrides it
     * before the view is built.
     */
    private int mPositiveButtonTextId;

    public AlertFullScreenDialogFragment() {
        mPositiveButtonTextId = R.string.alert_positive_button;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Stretches the dialog window to fill the screen and hides the status bar, on top of the
        // frameless, title-less window set up by the base class.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.white_ninetyfive_percent)));
        return dialog;
    }

    @Override
    void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_dialog_alert, container, false);

        mMessageTextView = (TextView) view.findViewById(R.id.alert_message);
        mMessageTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        mMessageTextView.setText(mMessageText);
        // A default is filled in only when no listener was registered earlier through
        // setPositiveButton or setPositiveButtonOnClickListener, so a caller's listener takes
        // precedence.
        if (mPositiveListener == null) {
            mPositiveListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // default behavior will dismiss dialog
                    AlertFullScreenDialogFragment.this.dismiss();

                }
            };
        }
        // This has to happen inside initDialogFragment, because the base onCreateView reads the
        // button text id right after this call and shows the button only when that id is non-zero.
        setPositiveButton(mPositiveButtonTextId, mPositiveListener);
        setContentView(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation mMessageText is null, so initDialogFragment showed no message; the
            // saved text is restored here.
            mMessageTextView.setText(savedInstanceState.getString(KEY_MESSAGE_VALUE));
        }
        return view;
    }

    /**
     * Use this method to set the alert title. Should be called after
     * construction.
     *
     * @param textId
     */
    public void setAlertTitle(int textId) {
        setTitle(textId);
    }

    /**
     * Use this method to set the alert message. Should be called after
     * construction.
     *
     * @param message
     */
    public void setAlertMessage(String message) {
        // Read only when the view is built, so calling this after the dialog is showing does not
        // change the displayed text.
        this.mMessageText = message;
    }

    public void setPositiveButtonTextId(int resourceId) {
        this.mPositiveButtonTextId = resourceId;
    }

    /**
     * Widened to public so that outside callers can set buttons. The text id passed here is
     * replaced by mPositiveButtonTextId when initDialogFragment runs, but the listener is kept.
     */
    @Override
    public void setPositiveButton(int textId, OnClickListener clickListener) {
        super.setPositiveButton(textId, clickListener);
    }

    @Override
    public void setNegativeButton(int textId, OnClickListener clickListener) {
        super.setNegativeButton(textId, clickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the message
        outState.putString(KEY_MESSAGE_VALUE, mMessageTextView.getText().toString());
    }
}
