package com.obsatro.mysports.gui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter with a grey hint ("Country", "Gender"...) kept at the position just past the
 * data. getCount() leaves the hint out, so it never shows in the open list, but
 * spinner.setSelection(adapter.getCount()) shows it until the user picks an entry. The hint entry
 * has a null id.
 */
public class DropdownAdapterWithHint<T> extends ArrayAdapter<DropdownAdapterData> {

    private static final int HINT_COLOR = 0xFF9E9E9E;

    public DropdownAdapterWithHint(Context context, int resource, ArrayList<DropdownAdapterData> data, String hint) {
        super(context, resource, withHint(data, hint));
    }

    private static List<DropdownAdapterData> withHint(ArrayList<DropdownAdapterData> data, String hint) {
        List<DropdownAdapterData> items = new ArrayList<DropdownAdapterData>(data);
        items.add(new DropdownAdapterData<Object>(null, hint));
        return items;
    }

    @Override
    public int getCount() {
        return super.getCount() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (position == getCount()) {
                text.setTextColor(HINT_COLOR);
            } else {
                text.setTextColor(getContext().getResources().getColor(android.R.color.black));
            }
        }
        return view;
    }
}
