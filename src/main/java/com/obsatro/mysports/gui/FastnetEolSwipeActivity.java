/*
 * Shows a four-page swipeable message in which each page pairs a left and right illustration with
 * its own subtitle, plus a download button and, unless launched as modal, a later button. onCreate
 * reads the IS_MODAL extra first, because that flag rewrites the first two subtitle ids and hides
 * the later button before any view is filled. The pager adapter inflates each page once into
 * mSwipeLayout and reuses it. The page-change listener keeps the radio indicators and the single
 * shared subtitle view in step with the current page. onResume and onPause call messageShow and
 * messageDismiss around the time the screen is visible, and in modal mode back moves the task to
 * the background instead of closing.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;

public class FastnetEolSwipeActivity extends FragmentActivity {

    private static final String TAG = "FastnetEolSwipeActivity";
    public static final String IS_MODAL = "is_modal";

    /**
     * Radio buttons used as page indicators. Their count sets PAGES_NUM, so the subtitle and both
     * image arrays must hold at least as many entries, or indexing by position goes out of bounds.
     */
    private static final int[] sIndicators = {
            R.id.page_ind_0,
            R.id.page_ind_1,
            R.id.page_ind_2,
            R.id.page_ind_3
    };
    private static final int PAGES_NUM = sIndicators.length;

    private TextView mTitle;
    private TextView mBottom;
    private TextView mSubtitle;
    private TextView mLater;
    private TextView mDownload;
    private ViewPager mViewPager;
    private boolean mIsModal = false;

    /**
     * Not static, because onCreate overwrites entries 0 and 1 in modal mode. The initializer
     * builds a fresh array for each instance, so the change never leaks into a later launch.
     */
    private final int[] mSubtitlesIds = {
            R.string.fastnet_mig_eol_subtitle_0,
            R.string.fastnet_mig_eol_subtitle_1,
            R.string.fastnet_mig_eol_subtitle_2,
            R.string.fastnet_mig_eol_subtitle_3,
    };

    /**
     * Entry 0 is 0 because page 0 hides its left image, so that entry is never visible.
     */
    private final int[] mLeftImageIds = {
            0,
            R.drawable.il_trends,
            R.drawable.il_carousel_trends,
            R.drawable.il_speed
    };

    private final int[] mRightImageIds = {
            R.drawable.il_present_confetti,
            R.drawable.il_carousel_01,
            R.drawable.il_carousel_02,
            R.drawable.il_carousel_03
    };

    /**
     * Page views cached by position. A page that destroyItem removes and the pager later asks for
     * again reuses the same inflated view.
     */
    private ViewGroup[] mSwipeLayout = new ViewGroup[PAGES_NUM];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the views are set up so that, in modal mode, the replaced subtitle ids are
        // already in place when page 0's subtitle is set below.
        mIsModal = getIntent().getBooleanExtra(IS_MODAL, false);
        if (mIsModal) {
            mSubtitlesIds[0] = R.string.fastnet_mig_eol_at_subtitle_0;
            mSubtitlesIds[1] = R.string.fastnet_mig_eol_at_subtitle_1;
        }

        setContentView(R.layout.activity_fastnet_eol_swipe);

        mTitle = (TextView) (findViewById(R.id.fastnet_eol_title));
        mTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
        mTitle.setText(R.string.fastnet_mig_eol_title);

        mSubtitle = (TextView) (findViewById(R.id.fastnet_eol_subtitle));
        mSubtitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOOK));
        // Page 0's subtitle is set here because the listener only updates the subtitle when the
        // page changes or a scroll settles.
        mSubtitle.setText(mSubtitlesIds[0]);

        mBottom = (TextView) (findViewById(R.id.fastnet_eol_bottom));
        mBottom.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOOK));
        mBottom.setText(R.string.fastnet_mig_eol_bottom);

        mLater = (TextView) (findViewById(R.id.fastnet_mig_nag_btn_later));
        if (!mIsModal) {
            mLater.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
            mLater.setText(R.string.fastnet_mig_nag_later);
            mLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons store the discard timestamp and bump the discard count before
                    // leaving, so choosing later or download each counts as one discard.
                    MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp();
                    MySportsSharedPreferences.incrementFastnetMessageDiscardedCount();

                    FastnetMigrationUtil.messageDismiss();
                    FastnetMigrationUtil.fabricFnMigrationNagCancelled();
                    finish();
                }
            });
        } else {
            // Modal mode offers no way to postpone, so the later button is removed from the layout
            // rather than just hidden.
            mLater.setVisibility(View.GONE);
        }

        mDownload = (TextView) (findViewById(R.id.fastnet_mig_nag_btn_download));
        mDownload.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
        mDownload.setText(R.string.fastnet_mig_nag_download);
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp();
                MySportsSharedPreferences.incrementFastnetMessageDiscardedCount();

                // The Play Store redirect comes before finish, so the store is opened while this
                // activity is still alive.
                MySportsWeb.getInstance().redirectToGooglePlayFastnet();
                FastnetMigrationUtil.messageDismiss();
                FastnetMigrationUtil.fabricFnMigrationNagRedirected();
                finish();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES_NUM;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Logger.debug(TAG, "Fn eol instantiateItem pos= " + position);
                final LayoutInflater inflater = LayoutInflater.from(container.getContext());
                // Inflated with attachToRoot false because addView below attaches it. A cached
                // view can be added again only because destroyItem removed it from the container
                // first.
                if (mSwipeLayout[position] == null) {
                    mSwipeLayout[position] =
                            (ViewGroup) inflater.inflate(R.layout.item_fastnet_eol, container, false);
                }
                // Runs for both new and reused views, so a page always gets its images for the
                // given position.
                setPageProperties(position);
                container.addView(mSwipeLayout[position]);
                return mSwipeLayout[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view. The cached copy in mSwipeLayout survives for the next
                // instantiateItem with the same position.
                container.removeView((View) object);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.debug(TAG, "Fn eol onSelected pos= " + position);
                showPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // When a drag settles, the indicator and subtitle are synced again from
                    // getCurrentItem, alongside onPageSelected; other scroll states are ignored.
                    case ViewPager.SCROLL_STATE_IDLE:
                        Logger.debug(TAG, "Fn eol Scroll went idle, current pos " + mViewPager.getCurrentItem());
                        showPage(mViewPager.getCurrentItem());
                        break;
                }
            }
        });

    }

    /**
     * Page 0 shows only the right image with its padding cleared, and other pages show both
     * images. Visibility is set on both branches because cached views are reused, and a null cache
     * entry is logged and skipped.
     */
    private void setPageProperties(int position) {
        if (mSwipeLayout[position] == null) {
            Logger.debug(TAG, "Fn eol setProp NULL");
            return;
        }

        final ImageView left =
                (ImageView) mSwipeLayout[position].findViewById(R.id.fastnet_swipe_img_left);
        final ImageView right =
                (ImageView) mSwipeLayout[position].findViewById(R.id.fastnet_swipe_img_right);

        if (position == 0) {
            left.setVisibility(View.GONE);
            right.setPadding(0, 0, 0, 0);
        } else {
            left.setVisibility(View.VISIBLE);
        }

        // position indexes both image arrays directly, so it must lie in 0..PAGES_NUM-1, which
        // getCount guarantees for adapter calls.
        left.setImageResource(mLeftImageIds[position]);
        right.setImageResource(mRightImageIds[position]);
    }

    /**
     * Checks the indicator for position and swaps the shared subtitle text. Page views are left
     * untouched, and position must be in 0..PAGES_NUM-1.
     */
    private void showPage(int position) {
        ((RadioButton) findViewById(sIndicators[position])).setChecked(true);
        mSubtitle.setText(mSubtitlesIds[position]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FastnetMigrationUtil.messageShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FastnetMigrationUtil.messageDismiss();
    }

    @Override
    public void onBackPressed() {
        // Discard back button press from the Activity Stack (in case of modal) inside SportsApp
        if (mIsModal) {
            Logger.debug(TAG, "Fastnet: Discarding back press.");
            // moveTaskToBack(true) sends the whole task to the background and keeps this activity
            // on top, so in modal mode back can neither close it nor reveal the screen beneath.
            moveTaskToBack(true);
            return;
        }

        // Default (pre-modal/nag) back button -> go back to previous Activity
        super.onBackPressed();
    }

}
