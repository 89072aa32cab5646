/*
 * Serves as the base screen for the app's activities that carry the custom action bar. onCreate
 * inflates the layout from getLayoutId. When that layout holds the action bar, initActionBar trims
 * the application menu to the connected device type read from the event bus and routes each menu
 * pick to a hook that subclasses implement. The class also tracks ImageViews whose bitmaps are
 * released in onDestroy. Between onStart and onStop it reacts to a login-screen event by
 * restarting at the sign-in screen, and it announces pause and resume on the event bus.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.fitui.view.WatchStatusIcon;
import com.obsatro.fitui.view.actionbar.FitActionBar;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.ActivityPausedEvent;
import com.obsatro.mysports.view.MySportsFitActionBar;
import com.obsatro.mysports.web.mysports.LoginScreenEvent;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.ImageViewReferenceHandler;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity implements ImageViewReferenceHandler {
    private static final String TAG = "BaseActivity";
    /**
     * Created lazily by addImageViewReference; it stays null when no view is registered, which
     * makes clearImageViewsBitmaps do nothing.
     */
    private ArrayList<ImageView> mImageViewRefernces;

    /**
     * Null when the layout has no view with the actionbar id; the menu setup is then skipped and
     * only logged.
     */
    protected MySportsFitActionBar mActionBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        mActionBar = (MySportsFitActionBar) findViewById(R.id.actionbar);
        if (mActionBar != null) {
            initActionBar();
        } else {
            Logger.info(TAG, "ActionBar not on layout");
        }
    }

    /**
     * Subclasses override this to supply their own layout; the menu appears only if that layout
     * contains the actionbar view.
     */
    protected int getLayoutId() {
        return R.layout.activity_basic;
    }

    /**
     * Reads the last sticky WatchDeviceType from the default bus. When none has been posted, no
     * menu or icon type is set, yet the item listener below is still installed. For a known type,
     * the full application menu is loaded and the items that do not apply are removed. For
     * example, a band keeps activities, goals, progress and device settings but loses watch status
     * and the golf items.
     */
    protected void initActionBar() {
        final WatchDevice.WatchDeviceType watchDeviceType = EventBus.getDefault().getStickyEvent(WatchDevice.WatchDeviceType.class);
        if (watchDeviceType != null) {
            mActionBar.setMenu(R.menu.application_menu);

            switch (watchDeviceType) {
                // The first golf model keeps score history, course updates and watch status but
                // loses the activity, round, stroke, goal and progress screens.
                case GOLF_WATCH:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.WATCH);
                    mActionBar.removeMenuItem(R.id.application_menu_activities);
                    mActionBar.removeMenuItem(R.id.application_menu_rounds);
                    mActionBar.removeMenuItem(R.id.application_menu_stroke_analysis);
                    mActionBar.removeMenuItem(R.id.application_menu_ultimate_round);
                    mActionBar.removeMenuItem(R.id.application_menu_device_settings);
                    mActionBar.removeMenuItem(R.id.application_menu_goals);
                    mActionBar.removeMenuItem(R.id.application_menu_progress);
                    break;
                // Later golf models keep rounds, stroke analysis, ultimate round and course
                // updates, and lose score history.
                case GOLF_WATCH_2:
                case GOLF_WATCH_3:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.WATCH);
                    mActionBar.removeMenuItem(R.id.application_menu_score_history);
                    mActionBar.removeMenuItem(R.id.application_menu_activities);
                    mActionBar.removeMenuItem(R.id.application_menu_device_settings);
                    mActionBar.removeMenuItem(R.id.application_menu_goals);
                    mActionBar.removeMenuItem(R.id.application_menu_progress);
                    break;
                case SPORTS_WATCH:
                case SPORTS_WATCH_2:
                case SPORTS_WATCH_3:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.WATCH);
                    // Only sports watches and bands get a clickable status icon; sports watches
                    // open the watch status screen, and bands open the device status screen.
                    mActionBar.setWatchStatusIconClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onMenuWatchStatus();
                        }
                    });

                    mActionBar.removeMenuItem(R.id.application_menu_course_updates);
                    mActionBar.removeMenuItem(R.id.application_menu_score_history);
                    mActionBar.removeMenuItem(R.id.application_menu_device_settings);
                    mActionBar.removeMenuItem(R.id.application_menu_rounds);
                    mActionBar.removeMenuItem(R.id.application_menu_stroke_analysis);
                    mActionBar.removeMenuItem(R.id.application_menu_ultimate_round);
                    mActionBar.removeMenuItem(R.id.application_menu_goals);
                    break;

                case ACTIVITY_BAND:
                case ACTIVITY_BAND_2:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.BAND);
                    mActionBar.setWatchStatusIconClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onMenuDeviceStatus();
                        }
                    });

                    mActionBar.removeMenuItem(R.id.application_menu_rounds);
                    mActionBar.removeMenuItem(R.id.application_menu_course_updates);
                    mActionBar.removeMenuItem(R.id.application_menu_score_history);
                    mActionBar.removeMenuItem(R.id.application_menu_stroke_analysis);
                    mActionBar.removeMenuItem(R.id.application_menu_watch_status);
                    mActionBar.removeMenuItem(R.id.application_menu_ultimate_round);
                    break;

                // Unlisted types get the unknown icon and keep the full menu.
                default:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.UNKNOWN);
                    Logger.error(TAG, "Unknown watch device type: " + watchDeviceType);
                    break;
            }
        }

        // Maps menu ids to hooks: rounds and score history both lead to onMenuScoreHistory, device
        // settings leads to onMenuDeviceStatus, and ids without a case are ignored.
        mActionBar.setOnMenuItemClickListener(new FitActionBar.OnMenuItemClickListener() {

            @Override
            public void onMenuItemSelected(int itemId) {

                switch (itemId) {
                    case R.id.application_menu_activities:
                        onMenuActivities();
                        break;
                    case R.id.application_menu_rounds:
                    case R.id.application_menu_score_history:
                        onMenuScoreHistory();
                        break;
                    case R.id.application_menu_stroke_analysis:
                        onMenuStrokeAnalysis();
                        break;
                    case R.id.application_menu_ultimate_round:
                        onMenuUltimateRound();
                        break;
                    case R.id.application_menu_progress:
                        onMenuProgress();
                        break;
                    case R.id.application_menu_watch_status:
                        onMenuWatchStatus();
                        break;
                    case R.id.application_menu_goals:
                        onMenuGoals();
                        break;
                    case R.id.application_menu_preferences:
                        onMenuPreferences();
                        break;
                    case R.id.application_menu_data_settings:
                        onMenuDataSettings();
                        break;
                    case R.id.application_menu_account:
                        onMenuAccount();
                        break;
                    case R.id.application_menu_device_settings:
                        onMenuDeviceStatus();
                        break;
                    case R.id.application_menu_course_updates:
                        onMenuCourseUpdates();
                        break;
                    case R.id.application_menu_about:
                        onMenuAbout();
                        break;
                }
            }
        });
    }

    /**
     * Empty by default, unlike the abstract hooks, so only subclasses that offer stroke analysis
     * need to override it.
     */
    protected void onMenuStrokeAnalysis() {
    }

    /**
     * Empty by default, so subclasses without this screen can ignore the menu entry.
     */
    protected void onMenuUltimateRound() {
    }

    /**
     * Phones are set back to portrait whenever the configuration changes, while tablets keep the
     * orientation they report.
     */
    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        if ( !DeviceUtil.isTabletDevice( this ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }

    public MySportsFitActionBar getMySportsActionBar() {
        return mActionBar;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the bitmaps of every view registered through addImageViewReference once the screen
        // is destroyed.
        clearImageViewsBitmaps();
    }

    protected abstract void onMenuActivities();

    protected abstract void onMenuScoreHistory();

    protected abstract void onMenuWatchStatus();

    protected abstract void onMenuDeviceStatus();

    protected abstract void onMenuProgress();

    protected abstract void onMenuGoals();

    protected abstract void onMenuPreferences();

    protected abstract void onMenuDataSettings();

    protected abstract void onMenuAccount();

    protected abstract void onMenuCourseUpdates();

    protected abstract void onMenuAbout();

    /**
     * Registers a view whose bitmap should be dropped when the screen is destroyed; a view already
     * in the list is not added twice.
     */
    @Override
    public void addImageViewReference(ImageView imageView) {
        if (mImageViewRefernces == null) {
            mImageViewRefernces = new ArrayList<ImageView>();
        }
        if (!mImageViewRefernces.contains(imageView)) {
            mImageViewRefernces.add(imageView);
        }
    }

    /**
     * Sets each registered view's bitmap to null and then asks the runtime to collect garbage; the
     * list itself is kept, so the views stay registered.
     */
    @Override
    public void clearImageViewsBitmaps() {
        if (mImageViewRefernces != null) {
            for (ImageView view : mImageViewRefernces) {
                view.setImageBitmap(null);
            }
            System.gc();
        }
    }

    /**
     * Puts a back arrow on the left of the action bar that finishes this activity; the action bar
     * must exist, because mActionBar is used without a null check.
     */
    public void showBackButton() {
        SquareImageView imageView = getBackButtonView();
        mActionBar.setLeftIcon(imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a new square back icon on each call, padded by padding_regular on all four sides.
     */
    public SquareImageView getBackButtonView() {
        SquareImageView imageView = new SquareImageView(this);
        imageView.setImageResource(R.drawable.ic_back);
        imageView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_regular));
        return imageView;
    }

    /**
     * Kept as an object separate from the activity, so registering it does not subscribe the
     * activity itself; subclasses can register themselves on their own.
     */
    private Object mEventBusCallbacks = new EventBusCallbacks();

    public class EventBusCallbacks {
        @SuppressWarnings("unused")
        public void onEventMainThread(final LoginScreenEvent message) {
            Logger.info(TAG, "debugLog: LoginScreenEvent");
            // stop the service before showing the login screen
            sendBroadcast(new Intent("com.obsatro.mysports.kill_service"));
            startLoginActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a login event is acted on while the
        // screen is started, including while it is paused.
        EventBusHelper.registerStickySafe(mEventBusCallbacks);
    }

    @Override
    protected void onStop() {
        EventBusHelper.unregisterSafe(mEventBusCallbacks);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Posted before super.onPause, while onResume posts false after super.onResume, so
        // listeners see the flag change around each foreground period.
        EventBus.getDefault().post(new ActivityPausedEvent(true));
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().post(new ActivityPausedEvent(false));
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the current task so that the sign-in screen becomes
     * its only activity, and this activity is finished too.
     */
    private void startLoginActivity() {
        Logger.info(TAG, "debugLog: startLoginActivity");
        Intent intent = new Intent(this, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
