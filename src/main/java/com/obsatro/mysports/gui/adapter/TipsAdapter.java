/*
 * Binds a list of TipModel items to rows inflated from the tip_item layout, reusing a recycled row
 * when the list view supplies one. Each row shows a one-based number, an optional image and a
 * description whose links can be tapped. An image resource of -1 hides both the number and the
 * image.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.model.tips.TipModel;

import java.util.List;

public class TipsAdapter extends ArrayAdapter<TipModel> {

    /**
     * This is the same list handed to the superclass. getView and getCount read from it directly,
     * so its size and order define the rows.
     */
    private List<TipModel> mItems;

    public TipsAdapter(Context context, int resource, List<TipModel> items) {
        super(context, resource, items);
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.tip_item, null);
        }

        TextView tvBullet = ((TextView) v.findViewById(R.id.bullet));
        tvBullet.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        tvBullet.setIncludeFontPadding(false);

        // Numbering is one-based: the row at position 0 shows "1".
        tvBullet.setText(String.valueOf(position+1));
        ImageView tipImage = ((ImageView) v.findViewById(R.id.tip_image));

        int imageResourceId = mItems.get(position).getImageResource();
        // -1 marks a tip with no image. Both branches set visibility explicitly because a recycled
        // row may still carry the previous tip's state.
        if (imageResourceId == -1)
        {
            tvBullet.setVisibility(View.GONE);
            tipImage.setVisibility(View.GONE);
        }
        else
        {
            tvBullet.setVisibility(View.VISIBLE);
            tipImage.setVisibility(View.VISIBLE);
            tipImage.setImageResource(imageResourceId);
        }

        TextView tvDescription = ((TextView) v.findViewById(R.id.tip_description));
        tvDescription.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        tvDescription.setIncludeFontPadding(false);

        tvDescription.setText(mItems.get(position).getDescription());

        // make HTML link clickable
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
