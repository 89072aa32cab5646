/*
 * Shows a dialog where the user enters an email address to request a password reset. A tap on the
 * button validates the address, opens a progress dialog and sends the request through the web
 * service singleton, together with a ResetPasswordEvent that carries the response. The response
 * arrives on the event bus at onEventMainThread, which only receives it while the fragment is
 * registered between onResume and onPause. It closes the progress dialog and shows an alert.
 * setEmail must be called before the view is created for the field to be prefilled.
 */
package com.obsatro.mysports.gui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.mysports.R;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.model.User;
import com.obsatro.ws.mysports.event.ResetPasswordEvent;

/**
 * Fragment which handles logic related with {@code Reset password} command sent by user.
 */
public class ResetPasswordDialogFragment extends DialogFragment {

    public static final String TAG = "ResetPasswordDialogFragment";

    private ProgressDialog mPrgDialog;
    private TTInputField mEmailInputField;
    private PrimaryButton mResetPasswordButton;

    /**
     * Holds user email used to prefill the email input field
     */
    private String mEmail;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window title and makes the window background transparent so only the inflated
        // layout is visible; requestFeature must happen before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_reset_password, container, false);

        mResetPasswordButton = (PrimaryButton) view.findViewById(R.id.reset_password_button);
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless validation passes; on failure the validator has already
                // warned the user.
                if (areValidInputFields()) {
                    resetPassword();
                }
            }
        });

        mEmailInputField = (TTInputField) view.findViewById(R.id.txt_email);
        // Prefills only if setEmail ran before this view was created; a later setEmail does not
        // touch the field.
        if( mEmail != null ) {
            mEmailInputField.setText(mEmail);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration spans onResume to onPause, so the response handler is wired only while the
        // dialog is in the foreground.
        EventBusHelper.registerSafe(this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregisterSafe(this);
        super.onPause();
    }

    public void setEmail(String email){
        mEmail = email;
    }

    private void resetPassword() {

        // Kept in a field so the event handler can close it; the same string is used for title and
        // message.
        mPrgDialog = ProgressDialog.show(getActivity(),
                getResources().getString(R.string.sign_in_pop_up_button_reset_password),
                getResources().getString(R.string.sign_in_pop_up_button_reset_password));

        // The field text is sent exactly as typed, with no trimming.
        User user = new User(mEmailInputField.getText().toString());
        MySportsWebService.getInstance().requestPasswordChange(user,
                new ResetPasswordEvent());
    }

    /**
     * Returns true if the email input field holds a valid email address.
     * Otherwise marks the field and shows an alert, then returns false.
     */
    private boolean areValidInputFields() {

        boolean isValid = false;

        if( TextUtils.isEmpty( mEmailInputField.getText() ) ||
                !Patterns.EMAIL_ADDRESS.matcher( mEmailInputField.getText().toString() ).matches() ) {
            mEmailInputField.requestFocus();
            mEmailInputField.setMode( TTInputFieldInterface.InputFieldMode.WARN );
            showAlert(R.string.pop_up_title, getResources().getString(R.string.sign_up_invalid_email_message));
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void showAlert(final int titleId, final String messageText) {
        AlertFullScreenDialogFragment alertDialogFragment = new AlertFullScreenDialogFragment();
        alertDialogFragment.setAlertTitle(titleId);
        alertDialogFragment.setAlertMessage(messageText);
        alertDialogFragment.show(getFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Named by the event-bus convention for main-thread delivery, so UI calls here are on the main
     * thread. Each branch first closes the progress dialog if it is still showing.
     */
    public void onEventMainThread(ResetPasswordEvent resetPasswordEvent) {
        switch (resetPasswordEvent.getResponseState()) {
            case SUCCESS:
                Logger.debug(TAG, "Password reset request successfully sent");
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }

                // The alert goes to this fragment's fragment manager, so it stays up after this
                // dialog dismisses itself just below.
                showAlert(R.string.forgot_password_reset_success_title,
                        getResources().getString(R.string.forgot_password_reset_success_message));

                dismiss();
                break;
            // ERROR and FAILED look the same to the user and differ only in the log line; the
            // dialog stays open with the field flagged so the address can be corrected.
            case ERROR:
                Logger.debug(TAG, "Error resetting password: " + resetPasswordEvent.getResponseCode() + " " + resetPasswordEvent.getResponseMessage());
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                mEmailInputField.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                showAlert(R.string.pop_up_title, getResources().getString(R.string.forgot_password_invalid_email_message));

                break;
            case FAILED:
                //error occured, for instance no network or no response from server...
                Logger.debug(TAG, "Failure, possible no network or wrong data");
                if (mPrgDialog != null && mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                mEmailInputField.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                showAlert(R.string.pop_up_title, getResources().getString(R.string.forgot_password_invalid_email_message));

                break;
        }
    }

}
