package com.obsatro.mysports.gui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.mysports.R;
import com.obsatro.util.Logger;

/**
 * Base dialog with a fixed frame layout. Subclasses choose the title, buttons and content inside
 * initDialogFragment. A title, button or content area is shown only when its id or view has been
 * set.
 */
public abstract class AbstractDialogFragment extends DialogFragment {

    public static final String TAG = "AbstractDialogFragment";
    private static final String KEY_TITLE_VALUE = "titleValue";

    private int mPositiveTextId;
    private int mNeutralTextId;
    private int mNegativeTextId;
    private int mTitleId;
    protected OnClickListener mPositiveListener;
    protected OnClickListener mNeutralListener;
    protected OnClickListener mNegativeListener;
    private View mContentView;
    private TextView mDownloadTopTitle;

    public AbstractDialogFragment() {
        // Set in the constructor so the style is already in place when the dialog is created.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, and here the dialog has no
        // content yet.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches never dismiss the dialog, so subclasses must dismiss it
        // through a button or code.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The title is saved because updateTitle can change it after creation, while mTitleId
        // itself is not saved.
        super.onSaveInstanceState(outState);
        // save the title as it can be changed after creation
        outState.putString(KEY_TITLE_VALUE, mDownloadTopTitle.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.info(TAG, "ON CREATE VIEW");
        View view = inflater.inflate(R.layout.fragment_dialog_base, container, false);
        final ViewGroup contentViewContainer = (ViewGroup) view
                .findViewById(R.id.dialogfragment_content_container);

        mDownloadTopTitle = (TextView) view.findViewById(R.id.dialogfragment_title);
        // set the title value if a savedInstance is available
        if (savedInstanceState != null) {
            mDownloadTopTitle.setText(savedInstanceState.getString(KEY_TITLE_VALUE));
            mDownloadTopTitle.setVisibility(View.VISIBLE);
        }
        // Must run before the checks below, because this call fills the title id, button ids,
        // listeners and content view.
        initDialogFragment(inflater, contentViewContainer);
        if (mTitleId != 0 && savedInstanceState == null) {
            mDownloadTopTitle.setText(mTitleId);
            mDownloadTopTitle.setVisibility(View.VISIBLE);
        }
        ViewGroup buttonContainer = (ViewGroup) view
                .findViewById(R.id.dialogfragment_buttons_container);

        // A text id of 0 means no button. The button container becomes visible as soon as any one
        // button is set.
        if (mPositiveTextId != 0) {
            final Button btnPositive = (Button) view
                    .findViewById(R.id.dialogfragment_positive_button);
            btnPositive.setText(mPositiveTextId);
            // The listener is read only at this point. Changing it through
            // setPositiveButtonOnClickListener after the view exists does not affect the visible
            // button.
            btnPositive.setOnClickListener(mPositiveListener);
            btnPositive.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
        }
        if (mNeutralTextId != 0) {
            final Button btnNeutral = (Button) view
                    .findViewById(R.id.dialogfragment_neutral_button);
            btnNeutral.setText(mNeutralTextId);
            btnNeutral.setOnClickListener(mNeutralListener);
            btnNeutral.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
        }
        if (mNegativeTextId != 0) {
            final Button btnNegative = (Button) view
                    .findViewById(R.id.dialogfragment_negative_button);
            btnNegative.setText(mNegativeTextId);
            btnNegative.setOnClickListener(mNegativeListener);
            btnNegative.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
        }
        if (mContentView != null) {
            // addView throws if the view already has a parent, so initDialogFragment must supply a
            // newly inflated view on every view creation.
            contentViewContainer.addView(mContentView);
            contentViewContainer.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Implement this method to use this dialog.
     *
     * @param inflater
     * @param container
     * @see #setPositiveButton(int, android.view.View.OnClickListener)
     * @see #setNeutralButton(int, android.view.View.OnClickListener)
     * @see #setNegativeButton(int, android.view.View.OnClickListener)
     * @see #setTitle(int)
     * @see #setContentView(android.view.View)
     */
    abstract void initDialogFragment(LayoutInflater inflater, ViewGroup container);

    /**
     * Set the text and listener for a positive button
     *
     * @param textId
     * @param clickListener
     */
    protected void setPositiveButton(final int textId, final OnClickListener clickListener) {
        mPositiveTextId = textId;
        mPositiveListener = clickListener;
    }

    /**
     * Set the text and listener for a Neutral button
     *
     * @param textId
     * @param clickListener
     */
    protected void setNeutralButton(final int textId, final OnClickListener clickListener) {
        mNeutralTextId = textId;
        mNeutralListener = clickListener;
    }

    /**
     * Set the text and listener for a Negative button
     *
     * @param textId
     * @param clickListener
     */
    protected void setNegativeButton(final int textId, final OnClickListener clickListener) {
        mNegativeTextId = textId;
        mNegativeListener = clickListener;
    }

    public void setPositiveButtonOnClickListener(final OnClickListener listener) {
        mPositiveListener = listener;
    }

    public void setNegativeButtonOnClickListener(final OnClickListener listener) {
        mNegativeListener = listener;
    }

    public void setNeutralButtonOnClickListener(final OnClickListener listener) {
        mNeutralListener = listener;
    }

    public void setTitle(final int textId) {
        mTitleId = textId;
    }

    /**
     * Updates the stored id for later view creations and the live title when a view already
     * exists.
     */
    public void updateTitle(final int textId) {
        setTitle(textId);
        if (mDownloadTopTitle != null) { // may be null before the view is created
            mDownloadTopTitle.setText(textId);
        }
    }

    /**
     * Set the content view to be added in the place holder contained in the
     * base layout R.layout.fragment_dialog_base
     * <p/>
     * This has to be called in the {@link #initDialogFragment(android.view.LayoutInflater, android.view.ViewGroup)}
     * method.
     *
     * @param view
     */
    protected void setContentView(final View view) {
        mContentView = view;
    }

}
