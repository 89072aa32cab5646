/*
 * Builds a horizontal, centred tip row holding an image and a text from an inflated layout, styled
 * with a box background, side padding and a fixed typeface. Every constructor runs the same init.
 * After that, the setters only forward an image or a text to the two child views.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class ReconnectTipView extends LinearLayout {

    private ImageView mTipImage;
    private TextView mTipText;

    public ReconnectTipView(final Context context) {
        super(context);
        init(context);
    }

    public ReconnectTipView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReconnectTipView(final Context context, final AttributeSet attrs,
                            final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        setBackgroundResource(R.drawable.box_background);
        // Inflating with this as the root adds the layout's views directly into this row, which
        // must happen before the findViewById calls below.
        LayoutInflater.from(context).inflate(R.layout.reconnect_tip_item_carousel,
                this);

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        final int padding = getResources().getDimensionPixelSize(R.dimen.reconnect_tip_padding);
        setPadding(padding, 0, padding, 0);

        mTipImage = (ImageView) findViewById(R.id.img_tip);
        mTipText = (TextView) findViewById(R.id.txt_tip);
        mTipText.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOOK));
        // Drops the font's extra top and bottom padding from the text's measured height.
        mTipText.setIncludeFontPadding(false);
    }

    /**
     * Either overload replaces whatever image the other one set.
     */
    public void setTipImage(final Bitmap bitmap) {
        mTipImage.setImageBitmap(bitmap);
    }

    public void setTipImage(final int resId) {
        mTipImage.setImageResource(resId);
    }

    public void setTipText(final String text) {
        mTipText.setText(text);
    }

    public void setTipText(final int textResource) {
        mTipText.setText(textResource);
    }

}
