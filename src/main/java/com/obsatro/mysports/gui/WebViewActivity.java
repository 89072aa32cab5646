/*
 * Shows a web page in a WebViewFragment under an action bar with a back button, and adds a share
 * icon when the launching intent carries a Workout. onCreate reads the URL, loading state and
 * refresh flag from the intent extras. It then reuses the fragment the system restored under its
 * tag, or adds a new one. Tapping share compares the id segments of the page now shown and the
 * workout's own link. When they differ, it looks for a matching workout in MySportsWeb's grouped
 * workouts, then opens ShareActivity with the result. Back can refresh MySportsWeb before closing.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.fragment.BaseFragment;
import com.obsatro.mysports.gui.fragment.WebViewFragment;
import com.obsatro.mysports.view.LoadingProgressBar;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebViewActivity extends SlideInOutActivity {

    public static final String TAG = "WebViewActivity";

    /**
     * Intent extra keys a caller sets before starting this activity; onCreate calls into
     * getIntent().getExtras() directly, so the extras bundle must be present.
     */
    public static final String URL = "url";

    public static final String LOADING_STATE = "loadingState";

    public static final String PARAM_EXTRA_WORKOUT = "com.obsatro.mysports.extras.workout";

    public static final String PARAM_REFRESH_ON_BACK = "com.obsatro.mysports.extras.webview.refresh";

    /**
     * Workout to share. showShareButton loads it from the intent, each share tap reloads it, and
     * it may then be replaced by a workout matching the page the user navigated to.
     */
    private Workout mWorkout;

    /**
     * Tag the fragment is added under, so onCreate can find the instance the fragment manager
     * restores after recreation instead of adding a second one.
     */
    private static final String ACCOUNT_WEB_VIEW_FRAGMENT_TAG = "webview detail fragment";

    WebViewFragment mAccountWebViewFragment;

    /**
     * Read from PARAM_REFRESH_ON_BACK; stays false when the extra is absent, since getBoolean
     * defaults to false.
     */
    private boolean shouldRefreshOnBackPressed = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_workout_details;
    }

    /**
     * The base class's menu callbacks are left empty, so menu entries do nothing on this screen.
     */
    @Override
    protected void onMenuGoals() {
    }

    @Override
    protected void onMenuProgress() {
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
    protected void onMenuAbout() {
    }

    @Override
    protected void onMenuScoreHistory() {
    }

    @Override
    protected void onMenuDeviceStatus() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the action bar first; showShareButton reads the workout extra itself, apart from
        // the extras read below.
        initViews();

        Bundle bundleData = getIntent().getExtras();
        LoadingProgressBar.LoadingState state = (LoadingProgressBar.LoadingState) bundleData.getSerializable(LOADING_STATE);
        String url = bundleData.getString(URL);
        shouldRefreshOnBackPressed = bundleData.getBoolean(PARAM_REFRESH_ON_BACK);

        // On a fresh start the field is still null, so the tag lookup only runs when state is
        // being restored.
        if (savedInstanceState != null) {
            mAccountWebViewFragment =
                    (WebViewFragment) getSupportFragmentManager().findFragmentByTag(
                            ACCOUNT_WEB_VIEW_FRAGMENT_TAG);
        }

        Logger.debug(TAG, "debugLog: webview url = " + url);
        if (mAccountWebViewFragment == null) {
            mAccountWebViewFragment = WebViewFragment.newInstance(state, url, true);
            addFragment(mAccountWebViewFragment, ACCOUNT_WEB_VIEW_FRAGMENT_TAG);
        }

    }

    private void initViews() {
        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.workout_details_title));
        showShareButton();
    }

    /**
     * The share icon is attached only when the intent carries a workout; otherwise the action
     * bar's right icon is left unset.
     */
    private void showShareButton() {
        SquareImageView imageView = new SquareImageView(this);

        mWorkout = (Workout) getIntent().getExtras().getSerializable(PARAM_EXTRA_WORKOUT);

        if (mWorkout == null) {
            Logger.debug(TAG,
                    "Workout is null, not an activity screen, so not showing share button");
        } else {
            imageView.setImageResource(R.drawable.ic_share);
            imageView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_regular),
                    getResources().getDimensionPixelSize(R.dimen.padding_regular), getResources()
                            .getDimensionPixelSize(R.dimen.padding_regular), getResources()
                            .getDimensionPixelSize(R.dimen.padding_regular));

            final Activity activity = this;
            mActionBar.setRightIcon(imageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Re-reads the extra on each tap, so a workout found by an earlier tap's
                        // search is dropped and the comparison starts again from the launching
                        // workout. A failure here is only logged, and the share attempt below
                        // still runs.
                        mWorkout = (Workout) getIntent().getExtras().getSerializable(
                                PARAM_EXTRA_WORKOUT);

                        Logger.error(TAG,
                                "Workout init url: " + mWorkout.getWebviewLink().toString());

                    } catch (Exception e) {
                        Logger.exception(e);
                        e.printStackTrace();
                    }

                    // Any exception in this block is caught and logged, so a failed share leaves
                    // the screen as it was.
                    try {

                        // Both URLs are reduced to their id segments; if the ids match
                        // case-insensitively, the launching workout is shared as is.
                        String currentUrl = mAccountWebViewFragment.getCurrentUrl();
                        String workoutUrl = mWorkout.getWebviewLink().toString();
                        // The user may have navigated to another activity inside the web view
                        if (!compareActivityUrlIds(currentUrl, workoutUrl)) {
                            String urlId = getUrlId(currentUrl);
                            ConcurrentHashMap<Date, CopyOnWriteArrayList<Workout>> workoutsGroup = MySportsWeb
                                    .getInstance().getGroupedWorkoutsMap();
                            // Scans every group in the shared workouts map and takes the first
                            // workout whose web link contains the current page's id; the labelled
                            // break leaves both loops at once. With no match, mWorkout keeps the
                            // launching workout. ConcurrentHashMap gives no fixed value order, so
                            // if several links contain the id, which one wins is not fixed.
                            search:
                            for (CopyOnWriteArrayList<Workout> workoutSet : workoutsGroup.values()) {
                                for (Workout wrk : workoutSet) {
                                    if (wrk.getWebviewLink().toString().contains(urlId)) {
                                        mWorkout = wrk;
                                        break search;
                                    }
                                }
                            }
                        }

                        if (mWorkout == null) {
                            Logger.error(TAG,"Unable to share. Workout is not available.");
                        } else {
                            Intent intent = new Intent(activity, ShareActivity.class);
                            intent.putExtra("workoutParam", mWorkout);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        Logger.exception(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns false when either URL has no id segment, so two id-less URLs are never treated as
     * the same page.
     */
    private boolean compareActivityUrlIds(String url1, String url2) {
        String urlId1 = getUrlId(url1);
        String urlId2 = getUrlId(url2);
        if (urlId1 == null || urlId2 == null) {
            return false;
        } else {
            return urlId1.equalsIgnoreCase(urlId2);
        }
    }

    // Returns the first path or query segment that contains a digit
    private String getUrlId(String url) {
        String urlId = null;
        // Splits on runs of '/' and '?', putting scheme, host, path and query pieces in separate
        // segments; e.g. segments activities, 4711 and tab=map give 4711. A segment fails the \D+
        // match when it contains a digit or is empty, so null comes back only when every segment
        // is a non-empty run of non-digits.
        String[] parts = url.split("[/?]+");
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("\\D+")) {
                urlId = parts[i];
                break;
            }
        }
        return urlId;
    }

    /**
     * Adds the fragment under the given tag in one committed transaction; onCreate's
     * findFragmentByTag relies on that tag.
     */
    protected void addFragment(BaseFragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.FragmentContainer, fragment, tag).commit();
    }

    @Override
    public void onBackPressed() {
        // When the caller asked for it, MySportsWeb is refreshed before the default back handling
        // closes this activity.
        if(shouldRefreshOnBackPressed) {
            MySportsWeb.getInstance().refresh();
        }
        super.onBackPressed();
    }
}
