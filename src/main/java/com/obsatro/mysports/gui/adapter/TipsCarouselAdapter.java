/*
 * Supplies pager pages, one newly built ReconnectTipView per tip. instantiateItem creates the
 * view, adds it to the container and returns the view itself as the page key. destroyItem removes
 * that view again, and isViewFromObject relies on the key being the view. The page count follows
 * the list given at construction.
 */
package com.obsatro.mysports.gui.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mysports.gui.ReconnectTipsActivity;
import com.obsatro.mysports.model.tips.TipCarouselModel;
import com.obsatro.mysports.view.ReconnectTipView;

import java.util.ArrayList;

/**
 * Pages of reconnect tips: one ReconnectTipView (image and text) per tip. A tap on a tip opens
 * all reconnect steps.
 */
public class TipsCarouselAdapter extends PagerAdapter {

    /**
     * The adapter keeps the list it was given, so getCount reflects later changes made to it.
     */
    private final ArrayList<TipCarouselModel> mTips;

    public TipsCarouselAdapter(ArrayList<TipCarouselModel> tips) {
        mTips = tips;
    }

    @Override
    public int getCount() {
        return mTips.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TipCarouselModel tip = mTips.get(position);
        ReconnectTipView tipView = new ReconnectTipView(container.getContext());
        tipView.setTipImage(tip.getImageResource());
        tipView.setTipText(tip.getStringDescriptionResource());
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every page opens the same screen, whatever its position, using the tapped view's
                // context.
                v.getContext().startActivity(new Intent(v.getContext(), ReconnectTipsActivity.class));
            }
        });
        // The page is added before it is returned, so it is already in the container when the
        // pager checks it.
        container.addView(tipView);
        return tipView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
