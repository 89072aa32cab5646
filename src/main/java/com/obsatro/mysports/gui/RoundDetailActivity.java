/*
 * Displays one round taken from the launching Intent as a Google map above three pages (stats,
 * scorecard, shots) that a ViewPager holds and a TabHost mirrors. The stats and scorecard tabs
 * draw every hole's tee marker on the map. The shots tab draws the shots of one selected hole,
 * which the next/previous buttons or a scorecard row tap choose. The selected hole number and hole
 * are shared state read by the buttons, the shots page and the shots map. Pages report edits
 * through onRoundDataChanged, which refreshes all pages and stores the rounds list, and onPause
 * saves the round again while it is flagged as edited.
 */
package com.obsatro.mysports.gui;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.Typefaces.Font;
import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.fragment.BaseRoundsDataFragment;
import com.obsatro.mysports.gui.fragment.RoundScorecardFragment;
import com.obsatro.mysports.gui.fragment.RoundShotsFragment;
import com.obsatro.mysports.gui.fragment.RoundStatsFragment;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.LatLongUtil;
import com.obsatro.mysports.util.ShotUtil;
import com.obsatro.mysports.view.kalbarri.SquareBubbleBitmapBuilder;
import com.obsatro.mysports.view.kalbarri.TeeShotBitmapBuilder;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.protobuf.kalbarri.model.SwingEvent;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.Logger;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * {@link RoundDetailActivity} shows statistics, scorecard and shots of the selected round on a map and in three tabs
 * backed by a ViewPager.
 */
public class RoundDetailActivity extends SlideInOutActivity implements BaseRoundsDataFragment.OnRoundDataChangedListener {

    public static final String TAG = "RoundDetailActivity";

    /**
     * Round to show on screen.
     */
    public static final String ROUND_EXTRA = "com.obsatro.mysports.extras.ROUND";
    /**
     * Whether the round is an ultimate round.
     */
    public static final String IS_ULTIMATE_ROUND_EXTRA = "com.obsatro.mysports.extras.IS_ULTIMATE";

    /**
     * These indices serve both as ViewPager page positions and as TabHost tab indices, so they
     * must match the order in which initTabs adds the tabs.
     */
    private static final int FRAGMENT_STATS_POSITION = 0;
    private static final int FRAGMENT_SCORECARD_POSITION = 1;
    private static final int FRAGMENT_SHOTS_POSITION = 2;

    /**
     * Passed as the padding argument of CameraUpdateFactory.newLatLngBounds, in pixels, so the
     * larger shots value leaves a wider margin around the shot markers than the holes view does.
     */
    private static final int HOLES_MAP_ZOOM = 100;
    private static final int SHOTS_MAP_ZOOM = 150;

    /**
     * Tab tags, compared against the tabId given to onTabChanged and getTabView.
     */
    private static final String TAB_STATS_ID = "STATS";
    private static final String TAB_SCORECARD_ID = "SCORECARD";
    private static final String TAB_SHOTS_ID = "SHOTS";

    /**
     * Read from the Intent in onCreate and passed to the stats and scorecard pages; edits made
     * through the pages mark it edited and it is then persisted.
     */
    private Round mRound;
    /**
     * Controls whether the ultimate round image is shown.
     */
    private boolean mIsUltimateRound;
    /**
     * Hole number used as the key into the round's hole map, starting at 1; the next/previous
     * buttons are hidden at the ends so it stays between 1 and the hole map size.
     */
    private int mNumberOfSelectedHole;
    /**
     * Always looked up from the hole map with mNumberOfSelectedHole, so both fields must be
     * updated together.
     */
    private Hole mCurrentlySelectedHole;

    private RoundDetailsViewPagerAdapter mRoundDetailsPagerAdapter;
    private MapFragment mMapFragment;
    /**
     * Stays null until the asynchronous map callback fires, and both map update methods do nothing
     * while it is null.
     */
    private GoogleMap mGoogleMap;

    private View mMoveToNextHoleButton;
    private View mMoveToPreviousHoleButton;

    private RelativeLayout mHolesSliderLayout;
    private ViewPager mViewPager;
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ROUND_EXTRA is a precondition: the round is dereferenced a few lines below without a
        // null check.
        mRound = (Round) getIntent().getSerializableExtra(ROUND_EXTRA);
        mIsUltimateRound = getIntent().getBooleanExtra(IS_ULTIMATE_ROUND_EXTRA, false);
        // The screen always opens on the first hole.
        mNumberOfSelectedHole = 1;
        mCurrentlySelectedHole = mRound.getHoleMap().get(mNumberOfSelectedHole);

        mActionBar.setTitle(mRound.getCourse().getCourseName());
        mActionBar.setTitleTypeface(Typefaces.get(this, Font.GOTHAM_SS_MEDIUM));
        initTabs();

        mRoundDetailsPagerAdapter = new RoundDetailsViewPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.round_viewpager);
        mViewPager.setAdapter(mRoundDetailsPagerAdapter);
        // Keeps the tab strip on the pager's current page while the user swipes; the tab change
        // listener then redraws the map for that page.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int pos = mViewPager.getCurrentItem();
                mTabHost.setCurrentTab(pos);
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        mHolesSliderLayout = findViewById(R.id.layout_slider);
        mMoveToNextHoleButton = findViewById(R.id.button_right);
        mMoveToPreviousHoleButton = findViewById(R.id.button_left);

        // Sets the initial button state: with hole 1 selected the previous button is hidden, and
        // the next button is also hidden when the round has only one hole.
        toggleNextPreviousHoleButton();

        mMoveToNextHoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pre-increments before the lookup so the number and the hole stay in step; the
                // shots page and the map redraw below both read mCurrentlySelectedHole, so it must
                // be set first.
                mCurrentlySelectedHole = mRound.getHoleMap().get(++mNumberOfSelectedHole);
                toggleNextPreviousHoleButton();
                ((RoundShotsFragment) getViewPagerFragment(FRAGMENT_SHOTS_POSITION)).setShotsScreenValues(mCurrentlySelectedHole);
                updateShotsPerHoleMap();
            }
        });

        mMoveToPreviousHoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the next button; it is hidden at hole 1, so the decrement never goes
                // below 1 through this path.
                mCurrentlySelectedHole = mRound.getHoleMap().get(--mNumberOfSelectedHole);
                toggleNextPreviousHoleButton();
                ((RoundShotsFragment) getViewPagerFragment(FRAGMENT_SHOTS_POSITION)).setShotsScreenValues(mCurrentlySelectedHole);
                updateShotsPerHoleMap();
            }
        });

        showBackButton();

        // The map lives in the platform fragment manager, not the support manager that holds the
        // pager fragments.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.round_map);
        // The map arrives asynchronously; once ready it draws the holes overview whichever tab is
        // showing.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                updateRoundMap();
            }
        });

        if (mIsUltimateRound) {
            findViewById(R.id.img_ultimate_round).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.img_ultimate_round).setVisibility(View.GONE);
        }

        if (DeviceUtil.isTabletDevice(this)) {
            RecyclableImageView backgroundImage = findViewById(R.id.scorecard_activity_background_image);
            backgroundImage.setImageResource(R.drawable.default_background_golf);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists edits once per pause; clearing the flag stops later pauses from saving again
        // unless a page reports another change.
        if (mRound.isRoundEdited()) {
            GolfRoundsData.getInstance().saveRoundToProtobuff(mRound);
            mRound.setRoundEdited(false);
        }
        // The migration container is hidden while paused and shown and set up again in onResume.
        FastnetMigrationUtil.setContainerVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FastnetMigrationUtil.setContainerVisible(true);
        FastnetMigrationUtil.setupFastnetMigrationAction(this);
    }

    /**
     * Updates the map drawn in "STATS" tab of {@link RoundDetailActivity}.
     */
    private void updateRoundMap() {
        // Before onMapReady nothing is drawn; the callback calls this method once the map exists.
        if (mGoogleMap != null) {
            // The hole slider is only for the per-hole shots view, so it is hidden for the
            // overview.
            mHolesSliderLayout.setVisibility(View.GONE);
            mGoogleMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Holes without a location get no marker and do not widen the bounds.
            for (Hole hole : mRound.getHoleMap().values()) {
                Location holeLocation = hole.getLocation();
                if (holeLocation != null) {
                    LatLng teeShotLocation = new LatLng(holeLocation.getLatitude(), holeLocation.getLongitude());
                    mGoogleMap.addMarker(new MarkerOptions().position(teeShotLocation).icon(BitmapDescriptorFactory
                            .fromBitmap(new TeeShotBitmapBuilder(RoundDetailActivity.this).setHoleNumberText(String.valueOf(hole.getHoleNumber())).create())));
                    builder.include(teeShotLocation);
                }
            }

            // Including the round location guarantees the bounds builder has at least one point,
            // because LatLngBounds.Builder.build throws IllegalStateException when empty; the
            // round location must therefore be non-null.
            LatLng roundLocation = new LatLng(mRound.getLocation().getLatitude(), mRound.getLocation().getLongitude());

            builder.include(roundLocation);

            // Passing an explicit width and height to newLatLngBounds lets the camera be set even
            // if the map view has not been laid out yet.
            int mapWidth = getResources().getDisplayMetrics().widthPixels;
            int mapHeight = getResources().getDimensionPixelSize(R.dimen.round_detail_map_dim_y);

            LatLngBounds bounds = builder.build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, HOLES_MAP_ZOOM));
        }
    }

    /**
     * Updates the map drawn in "SHOTS" tab of {@link RoundDetailActivity}. Map is refreshed while opening "SHOTS" tab and while changing holes.
     */
    private void updateShotsPerHoleMap() {
        if (mGoogleMap != null) {
            // Shows the next/previous hole controls above the shots map.
            mHolesSliderLayout.setVisibility(View.VISIBLE);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            mGoogleMap.clear();
            // A TreeMap iterates in ascending key order, so the shots are joined in the order of
            // their keys.
            TreeMap<Integer, SwingEvent> swingsList = mCurrentlySelectedHole.getSwingEventMap();
            // Each segment is labelled with the distance of the swing it starts from. Example:
            // swings at A (220), B (150) and C give A–B labelled 220 and B–C labelled 150, and the
            // last swing's distance is never shown.
            double prevDistance = 0.0;
            LatLng prevSwingLocation = null;
            for (SwingEvent swingEvent : swingsList.values()) {
                // Swings without a location are skipped entirely, so the line joins the
                // neighbouring located swings and keeps the last located swing's distance as the
                // label.
                if (swingEvent.getLocation() != null) {
                    LatLng swingLocation = new LatLng(swingEvent.getLocation().getLatitude(), swingEvent.getLocation().getLongitude());
                    mGoogleMap.addMarker(new MarkerOptions().position(swingLocation).icon(
                            BitmapDescriptorFactory.fromResource(ShotUtil.getMapIconResource(swingEvent.getShot(), swingEvent.getSwingNumber()))));
                    builder.include(swingLocation);
                    if (prevSwingLocation != null) {
                        // The curve points from LatLongUtil.bezier are drawn as a 10-pixel
                        // geodesic polyline.
                        ArrayList<LatLng> bezierCurve = LatLongUtil.bezier(prevSwingLocation, swingLocation, 0.0, true);
                        int swingLineColor;
                        // Shot value 9 gets the forest green line; every other shot value uses
                        // medium sea green.
                        if (swingEvent.getShot() == 9) {
                            swingLineColor = getResources().getColor(R.color.forest_green);
                        } else {
                            swingLineColor = getResources().getColor(R.color.medium_seagreen);
                        }
                        mGoogleMap.addPolyline(new PolylineOptions().addAll(bezierCurve).width(10).color(swingLineColor).geodesic(true));

                        // The label sits at the plain average of the two coordinates; for example,
                        // latitudes 10.0 and 10.2 give 10.1.
                        LatLng middlePoint = new LatLng(prevSwingLocation.latitude + (swingLocation.latitude - prevSwingLocation.latitude) / 2,
                                prevSwingLocation.longitude + (swingLocation.longitude - prevSwingLocation.longitude) / 2);

                        // When the next swing lies further north, the bubble's triangle goes at
                        // the bottom; equal or lower latitude puts it on top.
                        int i = prevSwingLocation.latitude < swingLocation.latitude ? SquareBubbleBitmapBuilder.TRIANGLE_BOTTOM : SquareBubbleBitmapBuilder.TRIANGLE_TOP;
                        mGoogleMap.addMarker(new MarkerOptions().position(middlePoint).icon(BitmapDescriptorFactory
                                .fromBitmap(new SquareBubbleBitmapBuilder(RoundDetailActivity.this).setText(ShotUtil.getDistanceFormatted(prevDistance, getApplicationContext()))
                                        .setTrianglePosition(i).create())));
                    }
                    // Updated only after drawing, so the segment above always runs from the
                    // previous located swing to this one.
                    prevSwingLocation = swingLocation;
                    prevDistance = swingEvent.getSwingDistance();
                }
            }

            // When no swing of the hole has a location, the map is left cleared and the camera is not moved.
            if (prevSwingLocation != null) {
                // Reaching here means at least one swing was included, so build() has a point and
                // cannot throw.
                LatLngBounds bounds = builder.build();
                int mapWidth = getResources().getDisplayMetrics().widthPixels;
                int mapHeight = getResources().getDimensionPixelSize(R.dimen.round_detail_map_dim_y);
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, SHOTS_MAP_ZOOM));
            }
        }
    }

    private void toggleNextPreviousHoleButton() {
        // For example, with 18 holes the next button hides on hole 18 and the previous button
        // hides on hole 1.
        mMoveToNextHoleButton.setVisibility(mNumberOfSelectedHole == mRound.getHoleMap().size() ? View.GONE : View.VISIBLE);
        mMoveToPreviousHoleButton.setVisibility(mNumberOfSelectedHole == 1 ? View.GONE : View.VISIBLE);
    }

    private void initTabs() {
        mTabHost = findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs when the TabHost is found by id rather than
        // hosted by a TabActivity.
        mTabHost.setup();
        TabHost.TabSpec spec;

        // Tabs are added in the order of the FRAGMENT_*_POSITION indices, which the listener below
        // relies on.
        spec = mTabHost.newTabSpec(TAB_STATS_ID).setIndicator(getTabView(TAB_STATS_ID)).setContent(new EmptyTabFactory(this));
        mTabHost.addTab(spec);
        spec = mTabHost.newTabSpec(TAB_SCORECARD_ID).setIndicator(getTabView(TAB_SCORECARD_ID)).setContent(new EmptyTabFactory(this));
        mTabHost.addTab(spec);
        spec = mTabHost.newTabSpec(TAB_SHOTS_ID).setIndicator(getTabView(TAB_SHOTS_ID)).setContent(new EmptyTabFactory(this));
        mTabHost.addTab(spec);
        // The listener is attached after the tabs are added, so adding them does not trigger map
        // redraws or page changes.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Visits every tab: the selected tab's title turns bold and the others use the
                // book font. Selecting stats or scorecard draws the holes overview, while
                // selecting shots draws the selected hole's shots and passes that hole to the
                // shots page.
                for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
                    TextView tabTitle = mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_tab_title);
                    switch (i) {
                        case FRAGMENT_STATS_POSITION:
                            if (tabId.equals(TAB_STATS_ID)) {
                                tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOLD));
                                updateRoundMap();
                                mViewPager.setCurrentItem(FRAGMENT_STATS_POSITION);
                            } else {
                                tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOOK));
                            }
                            break;
                        case FRAGMENT_SCORECARD_POSITION:
                            if (tabId.equals(TAB_SCORECARD_ID)) {
                                tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOLD));
                                updateRoundMap();
                                mViewPager.setCurrentItem(FRAGMENT_SCORECARD_POSITION);
                            } else {
                                tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOOK));
                            }
                            break;
                        case FRAGMENT_SHOTS_POSITION:
                            if (tabId.equals(TAB_SHOTS_ID)) {
                                tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOLD));
                                updateShotsPerHoleMap();
                                mViewPager.setCurrentItem(FRAGMENT_SHOTS_POSITION);
                                ((RoundShotsFragment) getViewPagerFragment(FRAGMENT_SHOTS_POSITION)).setShotsScreenValues(mCurrentlySelectedHole);
                            } else {
                                tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOOK));
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Returns pretty tab view with title of the tab.
     *
     * @param tabId String Id of the tab
     * @return View to provide to tab.
     */
    private View getTabView(String tabId) {
        // Every title starts in the book font; the stats tab is then made bold because it is the
        // first tab and starts selected.
        View tabView = getLayoutInflater().inflate(R.layout.tab_layout, null);
        TextView tabTitle = tabView.findViewById(R.id.txt_tab_title);
        tabTitle.setTypeface(Typefaces.get(this, Font.GOTHAM_SS_BOOK));

        if (tabId.equals(TAB_STATS_ID)) {
            tabTitle.setText(R.string.round_tab_stats_title);
            tabTitle.setTypeface(Typefaces.get(RoundDetailActivity.this, Font.GOTHAM_SS_BOLD));
        } else if (tabId.equals(TAB_SCORECARD_ID)) {
            tabTitle.setText(R.string.round_tab_scorecard_title);
        } else if (tabId.equals(TAB_SHOTS_ID)) {
            tabTitle.setText(R.string.round_tab_shots_title);
        } else {
            // An unknown id is logged and the tab view is returned without a title.
            Logger.exception(new Throwable("Unknown tabId:" + tabId));
        }

        return tabView;
    }

    private BaseRoundsDataFragment getViewPagerFragment(int position) {
        // Relies on the tag FragmentPagerAdapter gives its pages, "android:switcher:" followed by
        // the pager id and the position; the result is null when that page has not been created
        // yet.
        return (BaseRoundsDataFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_round_detail;
    }

    /**
     * The menu callbacks required by the base activity do nothing on this screen.
     */
    @Override
    protected void onMenuAbout() {
    }

    @Override
    protected void onMenuAccount() {
    }

    @Override
    protected void onMenuWatchStatus() {
    }

    @Override
    protected void onMenuDataSettings() {
    }

    @Override
    protected void onMenuActivities() {
    }

    @Override
    protected void onMenuPreferences() {
    }

    @Override
    protected void onMenuCourseUpdates() {
    }

    @Override
    protected void onMenuScoreHistory() {
    }

    @Override
    protected void onMenuDeviceStatus() {
    }

    @Override
    protected void onMenuStrokeAnalysis() {
    }

    @Override
    protected void onMenuGoals() {
    }

    @Override
    protected void onMenuProgress() {
    }

    @Override
    public void onRoundDataChanged() {
        // Drops derived values so the refreshed pages recompute them, and sets the edited flag so
        // onPause saves the round.
        mRound.clearCachedData();
        mRound.setRoundEdited(true);
        getViewPagerFragment(FRAGMENT_STATS_POSITION).refreshRoundData();
        getViewPagerFragment(FRAGMENT_SCORECARD_POSITION).refreshRoundData();
        getViewPagerFragment(FRAGMENT_SHOTS_POSITION).refreshRoundData();

        ArrayList<Round> storedRounds = GolfRoundsData.getInstance().getRounds();
        // The stored copy is matched by id and an equal start date and replaced by the in-memory
        // round; only the first match is replaced, and the list is left unchanged when none
        // matches.
        for (int i = 0; i < storedRounds.size(); i++) {
            Round storedRound = storedRounds.get(i);
            if (storedRound.getRoundId() == mRound.getRoundId() && (storedRound.getStartRoundDate().compareTo(mRound.getStartRoundDate())) == 0) {
                storedRounds.set(i, mRound);
                break;
            }
        }
        // The ultimate rounds list is rebuilt from the updated rounds before they are stored.
        GolfRoundsData.getInstance().createUltimateRoundsList();
        GolfRoundsData.getInstance().storeRounds();
    }

    /**
     * Provides three modular Fragments to the {@link ViewPager}.
     */
    private class RoundDetailsViewPagerAdapter extends FragmentPagerAdapter {

        public RoundDetailsViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // An index outside the three positions returns null; getCount keeps the pager within 0
            // to 2.
            BaseRoundsDataFragment fragment = null;
            switch (index) {
                case FRAGMENT_STATS_POSITION:
                    // The stats and scorecard pages receive the round itself; the shots page
                    // receives only the flag and gets its hole through setShotsScreenValues.
                    fragment = RoundStatsFragment.newInstance(mRound, mIsUltimateRound);
                    ((RoundStatsFragment) fragment).setOnRoundDataChangedListener(RoundDetailActivity.this);
                    break;
                case FRAGMENT_SCORECARD_POSITION:
                    fragment = RoundScorecardFragment.newInstance(mRound, mIsUltimateRound);
                    ((RoundScorecardFragment) fragment).setOnRoundDataChangedListener(RoundDetailActivity.this);
                    ((RoundScorecardFragment) fragment).setOnScorecardRowItemClickListener(new RoundScorecardFragment.OnScorecardRowItemClickListener() {
                        @Override
                        public void onScorecardRowClicked(Hole hole) {

                            // The hole is set before switching tabs because the tab change
                            // listener redraws the shots map and fills the shots page from
                            // mCurrentlySelectedHole.
                            mNumberOfSelectedHole = hole.getHoleNumber();
                            mCurrentlySelectedHole = mRound.getHoleMap().get(mNumberOfSelectedHole);
                            mViewPager.setCurrentItem(FRAGMENT_SHOTS_POSITION);
                            mTabHost.setCurrentTab(FRAGMENT_SHOTS_POSITION);
                            // The button visibility must follow the newly chosen hole, since a row
                            // tap can jump straight to the first or last hole.
                            toggleNextPreviousHoleButton();
                        }
                    });
                    break;
                case FRAGMENT_SHOTS_POSITION:
                    fragment = RoundShotsFragment.newInstance(mIsUltimateRound);
                    ((RoundShotsFragment) fragment).setOnRoundDataChangedListener(RoundDetailActivity.this);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * {@link TabHost.TabContentFactory} provides empty {@link View} to {@link TabHost}, it is used since it is obligatory to pass any.
     * This view will not be displayed anywhere.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A blank view with zero minimum size, so the TabHost content area takes no room.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }
}
