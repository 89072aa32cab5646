/*
 * Shows three golf stroke analysis pages (tee, approach, putting) in a ViewPager, with a TabHost
 * above it that acts only as a tab header. Each tab's content is an empty view, and the real pages
 * are child fragments supplied by the adapter. Choosing a tab moves the pager and bolds that tab's
 * title, and scrolling the pager selects the matching tab. The order in which tabs are added, the
 * position constants and the adapter indices must all agree: 0 is tee, 1 is approach and 2 is
 * putting.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.util.Logger;

public class StrokeAnalysisFragment extends BaseFragment {

    /**
     * Tab tags, used both to build the tab specs and to choose each tab's title text and bold
     * state.
     */
    private static final String TAB_TEE_ID      = "TEE";
    private static final String TAB_APPROACH_ID = "APPROACH";
    private static final String TAB_PUTTING_ID  = "PUTTING";

    /**
     * These must equal the order in which initTabs adds the tabs and the indices handled by the
     * adapter's getItem.
     */
    private static final int FRAGMENT_TEE_POSITION = 0;
    private static final int FRAGMENT_APPROACH_POSITION = 1;
    private static final int FRAGMENT_PUTTING_POSITION = 2;

    private StrokeAnalysisPagerAdapter mStrokeAnalysisPagerAdapter;
    private ViewPager mViewPager;
    private TabHost mTabHost;

    public static StrokeAnalysisFragment newInstance() {
        return new StrokeAnalysisFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so the root's layout_* attributes are not
        // resolved against the container.
        final View view = inflater.inflate(R.layout.activity_stroke_analysis, null);
        // Tabs are built before the pager listener is attached, because that listener calls
        // mTabHost.
        initTabs(view);

        // The child fragment manager nests the page fragments inside this fragment's lifecycle.
        mStrokeAnalysisPagerAdapter = new StrokeAnalysisPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) view.findViewById(R.id.stroke_analysis_viewpager);
        mViewPager.setAdapter(mStrokeAnalysisPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Reads the pager's current item instead of the scrolled position, so the tab
                // follows the selected page. If this changes the tab, onTabChanged calls
                // setCurrentItem with that same page, which does not start a loop.
                int pos = mViewPager.getCurrentItem();
                mTabHost.setCurrentTab(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    private void initTabs(View view) {
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id in a layout.
        mTabHost.setup();

        // The tab content is a blank view, because the pager below displays the actual page.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(TAB_TEE_ID)
                .setIndicator(getTabView(TAB_TEE_ID))
                .setContent(new EmptyTabFactory(getActivity()));

        mTabHost.addTab(tabSpec);


        tabSpec = mTabHost.newTabSpec(TAB_APPROACH_ID)
                .setIndicator(getTabView(TAB_APPROACH_ID))
                .setContent(new EmptyTabFactory(getActivity()));

        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec(TAB_PUTTING_ID)
                .setIndicator(getTabView(TAB_PUTTING_ID))
                .setContent(new EmptyTabFactory(getActivity()));

        mTabHost.addTab(tabSpec);

        // On every tab change this visits all tabs, bolding the selected title and resetting the
        // others to book. For example, selecting APPROACH sets book on index 0, bold on index 1
        // plus pager item 1, and book on index 2.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
                    TextView tabTitle = (TextView) mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_tab_title);

                    // Index i is paired with the tag expected at that index, which depends on the
                    // order the tabs were added.
                    switch (i) {
                        case FRAGMENT_TEE_POSITION: {
                            if (tabId.equals(TAB_TEE_ID)) {
                                tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
                                mViewPager.setCurrentItem(FRAGMENT_TEE_POSITION);
                            } else {
                                tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
                            }
                        }
                        break;
                        case FRAGMENT_APPROACH_POSITION: {
                            if (tabId.equals(TAB_APPROACH_ID)) {
                                tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
                                mViewPager.setCurrentItem(FRAGMENT_APPROACH_POSITION);
                            } else {
                                tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
                            }
                        }
                        break;
                        case FRAGMENT_PUTTING_POSITION: {
                            if (tabId.equals(TAB_PUTTING_ID)) {
                                tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
                                mViewPager.setCurrentItem(FRAGMENT_PUTTING_POSITION);
                            } else {
                                tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    private View getTabView(String tabId) {
        // Titles start in the book font. Only TEE starts bold, because the first tab added is the
        // one selected at start.
        final View tabView = getLayoutInflater(null).inflate(R.layout.tab_layout, null);
        final TextView tabTitle = (TextView) tabView.findViewById(R.id.txt_tab_title);
        tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));

        if (tabId.equals(TAB_TEE_ID)) {
            tabTitle.setText(R.string.stroke_analysis_tab_tee_title);
            tabTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        } else if (tabId.equals(TAB_APPROACH_ID)) {
            tabTitle.setText(R.string.stroke_analysis_tab_approach_title);
        } else if (tabId.equals(TAB_PUTTING_ID)) {
            tabTitle.setText(R.string.stroke_analysis_tab_putting_title);
        } else {
            // An unknown id is logged, and the tab view is still returned with no title text.
            Logger.exception(new Throwable("Unknown tabId:" + tabId));
        }

        return tabView;
    }

    private class StrokeAnalysisPagerAdapter extends FragmentPagerAdapter {

        public StrokeAnalysisPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Indices 0 to 2 map to the three pages. Any other index gives null, but getCount keeps
         * requests within that range.
         */
        @Override
        public Fragment getItem(int index) {
            Fragment fragment = null;
            switch (index) {
                case 0: {
                    fragment = StrokeAnalysisTeeFragment.newInstance();
                }
                break;
                case 1:
                    fragment = StrokeAnalysisApproachFragment.newInstance();
                    break;
                case 2:
                    fragment = StrokeAnalysisPuttingFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This must match the three tabs added in initTabs.
            return 3;
        }
    }

    /**
     * TabHost needs content for every tab, so this supplies a blank view with zero minimum size.
     */
    private class EmptyTabFactory implements android.widget.TabHost.TabContentFactory {

        private final Context mContext;

        public EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
