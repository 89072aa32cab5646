/*
 * A vertical item that pairs a description label with a number, both in the semi-bold sans
 * typeface with font padding removed. Every constructor runs the same `init`, which inflates the
 * layout and caches the two text views that the setters write to.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class ApproachGirItem extends LinearLayout {

    TextView mDescription;

    TextView mNumber;

    public ApproachGirItem(Context context) {
        super(context);
        init();
    }

    public ApproachGirItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ApproachGirItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated into this view as root, so the lookups below search its freshly
        // attached children.
        LayoutInflater.from(getContext()).inflate(R.layout.approach_gir_item, this);

        setOrientation(VERTICAL);

        mDescription = (TextView) findViewById(R.id.txt_approach_gir_title);
        mDescription.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mDescription.setIncludeFontPadding(false);

        mNumber = (TextView) findViewById(R.id.txt_number);
        mNumber.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mNumber.setIncludeFontPadding(false);
    }

    public void setDescription(String text) {
        mDescription.setText(text);
    }
    /**
     * Takes a string resource id; the `TextView` resolves it in the current locale.
     */
    public void setDescription(int resString) {
        mDescription.setText(resString);
    }

    public void setNumber(String text) {
        mNumber.setText(text);
    }
}
