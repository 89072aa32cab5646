/*
 * Builds a card that shows muscle and body-fat percentages under a title and a measurement time
 * stamp, plus an empty state with a message and an underlined action label. Each constructor
 * inflates the layout into the card and then looks up and styles the child views, so every setter
 * depends on that lookup having run. Setting either percentage leaves the empty state first.
 * showEmptyCard and hideEmptyCard swap the empty layout against the time stamp and digit block and
 * toggle whether the card is clickable. Two optional listener interfaces let the host react to the
 * close button and to the empty-state action.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class BodyCompositionCardView extends RelativeLayout {

    /**
     * Empty-state views. The layout starts GONE in initContainer, and its visibility is the only
     * state isEmptyCardVisible reads.
     */
    private ViewGroup mEmptyCardLayout;
    private TextView mEmptyCardMessage;
    private TextView mEmptyCardActionLabel;

    /**
     * Holds both percentage components, so showEmptyCard and hideEmptyCard can hide or show them
     * as one block.
     */
    private ViewGroup mDigitsLayout;

    private TextView mLabelMuscle;
    private TextView mLabelBodyFat;
    private TextView mBodyCompositionTitle;
    private TextView mBodyCompositionMeasurementTimeStampMessage;
    private TextView mFatPercentValue;
    private TextView mMusclePercentValue;

    /**
     * Both listeners stay null until they are set. The click handlers check for null, so taps
     * still work when no listener is registered.
     */
    private OnCloseClickListener mOnCloseClickListener;
    private OnEmptyCardActionClickListener mOnEmptyCardActionClickListener;

    public BodyCompositionCardView(Context context) {
        super(context);

        initLayout();
    }

    public BodyCompositionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout();
    }

    public BodyCompositionCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initLayout();
    }

    /**
     * Inflating with this card as the root attaches the layout's views directly under it, which
     * lets initContainer find them with findViewById on the card.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.container_body_composition, this);
        initContainer();
    }

    private void initContainer() {
        mBodyCompositionTitle = (TextView) findViewById(R.id.body_composition_title);
        mBodyCompositionTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));

        mBodyCompositionMeasurementTimeStampMessage = (TextView) findViewById(R.id.body_composition_subtitle);
        mBodyCompositionMeasurementTimeStampMessage.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

        mDigitsLayout = (ViewGroup) findViewById(R.id.layout_digits);

        //inner view Muscle control
        ViewGroup componentMuscle = (ViewGroup) findViewById(R.id.component_muscle);

        // The muscle and fat components reuse the same child ids (digit_main, label_percentage,
        // label_bottom), so each lookup is scoped to its own component's ViewGroup rather than to
        // the whole card.
        mMusclePercentValue = (TextView) componentMuscle.findViewById(R.id.digit_main);
        mMusclePercentValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        TextView labelPercentageMuscle = (TextView) componentMuscle.findViewById(R.id.label_percentage);
        labelPercentageMuscle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        labelPercentageMuscle.setText("%");
        mLabelMuscle = (TextView) componentMuscle.findViewById(R.id.label_bottom);
        mLabelMuscle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));


        //inner view Fat control
        ViewGroup componentBodyFat = (ViewGroup) findViewById(R.id.component_fat);

        mFatPercentValue = (TextView) componentBodyFat.findViewById(R.id.digit_main);
        mFatPercentValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        TextView labelPercentageFat = (TextView) componentBodyFat.findViewById(R.id.label_percentage);
        labelPercentageFat.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        labelPercentageFat.setText("%");
        mLabelBodyFat = (TextView) componentBodyFat.findViewById(R.id.label_bottom);
        mLabelBodyFat.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));

        //set Listener for Close button.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCloseClickListener != null) {
                    mOnCloseClickListener.onClose();
                }

                // The card hides itself after notifying the listener, whether or not one is set.
                // GONE also frees its space in the parent.
                setVisibility(View.GONE);
            }
        });

        //*****Empty card******
        mEmptyCardLayout = (ViewGroup) findViewById(R.id.layout_empty_card);
        // A fresh card starts with the empty state hidden and the digit block showing, until
        // showEmptyCard is called.
        mEmptyCardLayout.setVisibility(View.GONE);

        mEmptyCardMessage = (TextView) findViewById(R.id.empty_card_message);
        mEmptyCardMessage.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

        mEmptyCardActionLabel = (TextView) findViewById(R.id.empty_card_action_label);
        mEmptyCardActionLabel.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mEmptyCardActionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEmptyCardActionClickListener != null) {
                    mOnEmptyCardActionClickListener.onClick();
                }
            }
        });

    }

    /**
     * Leaves the empty state first so the new value is visible. The number is shown through
     * String.valueOf with no rounding, so 23.5 shows "23.5" and 40.0 shows "40.0".
     */
    public void setMuscleValuePercent(double musclePercentage) {
        if (isEmptyCardVisible()) {
            hideEmptyCard();
        }

        mMusclePercentValue.setText(String.valueOf(musclePercentage));
    }

    /**
     * Same flow as the muscle setter: leave the empty state, then show the unrounded value.
     */
    public void setBodyFatValuePercent(double bodyFatPercentage) {
        if (isEmptyCardVisible()) {
            hideEmptyCard();
        }

        mFatPercentValue.setText(String.valueOf(bodyFatPercentage));
    }

    public void setTimeStampMessage(String timeStamp) {
        mBodyCompositionMeasurementTimeStampMessage.setText(timeStamp);
    }


    public void setTitle(String title) {
        mBodyCompositionTitle.setText(title);
    }

    public void setEmptyCardMessage(String message) {
        mEmptyCardMessage.setText(message);
    }

    public void setEmptyCardActionLabel(String label) {
        // The underline covers the whole label, from index 0 to its length. An empty label gives
        // an empty span range.
        SpannableString configureContent = new SpannableString(label);
        configureContent.setSpan(new UnderlineSpan(), 0, configureContent.length(), 0);
        mEmptyCardActionLabel.setText(configureContent);
    }

    public void showEmptyCard() {
        mEmptyCardLayout.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the time stamp and digits in their layout space while the
        // empty message covers the card.
        mBodyCompositionMeasurementTimeStampMessage.setVisibility(View.INVISIBLE);
        mDigitsLayout.setVisibility(View.INVISIBLE);
        //to prevent clicks on the card while empty card is present
        setClickable(false);
    }

    public void hideEmptyCard() {
        // Reverses showEmptyCard step by step. It also makes the card clickable when it was not
        // clickable before the empty state was shown.
        setClickable(true);
        mEmptyCardLayout.setVisibility(View.GONE);
        mBodyCompositionMeasurementTimeStampMessage.setVisibility(View.VISIBLE);
        mDigitsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only VISIBLE counts as showing; both GONE and INVISIBLE return false.
     */
    public boolean isEmptyCardVisible() {
        return mEmptyCardLayout.getVisibility() == View.VISIBLE;
    }

    public void setBodyFatLabel(String label) {
        mLabelBodyFat.setText(label);
    }

    public void setMuscleLabel(String label) {
        mLabelMuscle.setText(label);
    }

    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
        mOnCloseClickListener = onCloseClickListener;
    }

    public void setOnEmptyCardActionClickListener(OnEmptyCardActionClickListener onEmptyCardActionClickListener) {
        mOnEmptyCardActionClickListener = onEmptyCardActionClickListener;
    }

    /**
     * Called before the card sets itself to GONE after a tap on the close button.
     */
    public interface OnCloseClickListener {
        void onClose();
    }

    /**
     * Fired on each tap of the empty-state action label and carries no arguments.
     */
    public interface OnEmptyCardActionClickListener {
        void onClick();
    }
}
