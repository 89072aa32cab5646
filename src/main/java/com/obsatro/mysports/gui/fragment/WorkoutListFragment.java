/*
 * Shows the workout list in a swipe-to-refresh RecyclerView, with a stripe above it that tracks
 * two phases: transfer of workout and step files from the watch, then their upload to the server.
 * Progress comes from EventBus events sent by the BLE layer and from two local broadcast
 * receivers, one for MySportsWeb reload results and one for upload item changes. Both sources
 * update the shared mCurrentProgress value and the stripe state. Receivers and the EventBus
 * subscription are registered in onResume and removed in onPause, so events only reach the
 * fragment while it is resumed. Each show method makes one of four content views (list, error,
 * loading or invalid credentials) visible and hides the others; rows can be swiped left to slide
 * their front view aside.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.event.preferences.NoCredentialsEvent;
import com.obsatro.ble.device.event.workout.StepBucketListEvent;
import com.obsatro.ble.device.event.workout.StepBucketRetrievedEvent;
import com.obsatro.ble.device.event.workout.WorkoutListEvent;
import com.obsatro.ble.device.event.workout.WorkoutProgressEvent;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.BaseHomeActivity;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.adapter.WorkoutListAdapter;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.util.ProductionTestUtil;
import com.obsatro.mysports.view.item.TTWorkoutUploadItemStripe;
import com.obsatro.mysports.web.dogger.DoggerUpload;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.mysports.web.mysports.MySportsWebBroadcastCallback;
import com.obsatro.mysports.web.mysports.MySportsWebBroadcastReceiver;
import com.obsatro.util.Logger;
import com.obsatro.util.MultipleClickUtil;
import com.obsatro.util.StringHelper;
import com.obsatro.util.connectivity.NetworkSettingsChangedEvent;
import com.obsatro.util.connectivity.NetworkState;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.UrlProvider2;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalTime;

/**
 * This class is responsible for showing workout list view including it fill
 * with data
 */
public class WorkoutListFragment extends BaseFragment {

    /**
     * Days the firmware banner stays hidden after the user dismisses it for the same device
     * serial; shouldShowFirmwareUpdateAvailable converts this to milliseconds (10 days is
     * 864,000,000 ms).
     */
    private static final int NUMBER_OF_DAYS_TO_HIDE_FIRMWARE_UPDATE_AVAILABLE = 10;
    private static final String TAG = "WorkoutListFragment";
    /**
     * Wraps the list; its pull gesture calls refreshIfPossible, and stopRefreshing is the only
     * place here that turns its spinner off.
     */
    SwipeRefreshLayout mSwipeToRefreshContainer;
    RecyclerView mWorkoutListView;
    /**
     * Created once per view in initView but set on the list again in every onResume; refreshData
     * on it reloads the rows.
     */
    WorkoutListAdapter mWorkoutListAdapter;
    /**
     * This and the next two fields are three of the four content views that the show methods near
     * the end of the class swap with the list.
     */
    ViewGroup mErrorContainer;
    View mLoadingActivitiesContainer;
    View mInvalidCredentialsContainer;
    private LinearLayoutManager mWorkoutRecyclerViewLayoutManager;
    /**
     * Touch-down coordinates recorded in onInterceptTouchEvent; later move, touch and release
     * handlers measure displacement from here and look up the row under this point, not under the
     * current finger position.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Farthest a row's front view may slide left, in pixels; set in onCreateView to twice the
     * swipe_delete_width dimension. Releasing a swipe past half of it leaves the row open.
     */
    private float mMaxDisplacement;
    /**
     * True while a refresh started by this fragment is running; refreshIfPossible treats a second
     * trigger during it as a request to stop the spinner, and stopRefreshing clears it.
     */
    private boolean mIsRefreshing = false;
    /**
     * Set once a horizontal swipe has been claimed and cleared on ACTION_UP or ACTION_CANCEL by
     * the list's touch listener; while it is set, onInterceptTouchEvent does no gesture detection.
     */
    private boolean mIsScrolling = false;
    /**
     * True from ACTION_DOWN until the finger moves vertically past the touch slop or the gesture
     * ends; once false, the remaining moves of that gesture are left to normal vertical scrolling.
     */
    private boolean mDetectingHorizontalScroll = false;

    /**
     * Row most recently swiped; a touch-down on any other row or on empty space closes it, so the
     * swipe logic keeps at most one such row open.
     */
    private WorkoutListAdapter.WorkoutViewHolder mSelectedRow;

    private MySportsWebBroadcastReceiver mMySportsWebBroadcastReceiver;
    private DoggerBroadcastReceiver mDoggerBroadcastReceiver;
    private TTWorkoutUploadItemStripe mWorkoutUploadItemStripe;
    /**
     * Combined progress on a 0 to 100 scale: up to 49 for the watch transfer, 50 to 100 for the
     * server upload. calculateFileProgress and showUploadingProgress only raise it,
     * WorkoutProgressEvent overwrites it, and it is reset to 0 after ALL_DONE.
     */
    private int mCurrentProgress;
    /**
     * Milliseconds the ALL_DONE stripe stays visible before it is hidden.
     */
    private static final int UPLOAD_ACTIVITIES_ALL_DONE_DELAY = 1000;

    //Values for progress calculations: the transfer from the watch fills the first half,
    //the upload to the server the second half.
    private static final int TRANSFER_FROM_WATCH_MAXIMUM_PROGRESS = 49;
    private static final int TRANSFER_TO_SERVER_MAXIMUM_PROGRESS = 100;
    /**
     * refreshUploadingProgress treats exactly this value as the start of the upload phase and
     * checks there whether uploading is allowed on the current connection.
     */
    private static final int TRANSFER_TO_SERVER_STARTING_PROGRESS = 50;
    private ViewGroup mFirmwareUpdateAvailableContainer;
    private ViewGroup mFastnetMigrationNagger;

    /**
     * Labels handed to the stripe as one array, in the order built in initView.
     */
    private String[] mStripeStateStrings;
    /**
     * Looked up in onResume rather than initView, so the sync message methods, which check for
     * null, do nothing before the first resume.
     */
    private TextView mSyncText;

    /**
     * Returns a plain fragment with no arguments bundle; all state is built in onCreateView and
     * onResume.
     */
    public static WorkoutListFragment newInstance() {
        WorkoutListFragment workoutListFragment = new WorkoutListFragment();
        return workoutListFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the container plays no part in inflating the root view.
        View view = inflater.inflate(R.layout.fragment_workout_list, null);
        initView(view);
        // Maximum slide is two swipe_delete_width units, e.g. a 80px dimension gives 160px.
        mMaxDisplacement = container.getResources().getDimensionPixelSize(R.dimen.swipe_delete_width) * 2;
        return view;
    }

    /**
     * Wires everything once per created view: the refresh listener, adapter, swipe handling, both
     * broadcast receivers, fonts, the upload stripe and the two banners. The receivers are only
     * built here; onResume registers them.
     */
    private void initView(final View view) {
        mSwipeToRefreshContainer = (SwipeRefreshLayout) view.findViewById(R.id.workout_list_container);
        mSwipeToRefreshContainer.setColorSchemeResources(R.color.tomtom_green, R.color.white_color, R.color.tomtom_green, R.color.white_color);
        mSwipeToRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshIfPossible();
            }
        });

        mWorkoutListView = (RecyclerView) view.findViewById(R.id.workout_list);
        mWorkoutListAdapter = new WorkoutListAdapter(getActivity());

        mWorkoutListView.setAdapter(mWorkoutListAdapter);
        // Rows report repeated taps through the adapter; only the triple double click does
        // anything.
        mWorkoutListAdapter.setOnMultipleClickListener(new MultipleClickUtil.OnMultipleClickListener() {
            @Override
            public void onDoubleClick() {
                // double clicks are ignored
            }

            @Override
            public void onTripleDoubleClick() {
                // The cast to HomeActivity means the production test only works when the host
                // activity is a HomeActivity.
                Logger.debug(TAG, "PerformTest: Triple double click detected.");
                ProductionTestUtil ptu = new ProductionTestUtil(view.getContext(), (HomeActivity) getBaseActivity());
                ptu.performTest();
            }
        });

        // Vertical, not reversed: rows run top to bottom in adapter order.
        mWorkoutRecyclerViewLayoutManager = new LinearLayoutManager(view.getContext(),
                LinearLayoutManager.VERTICAL, false);

        mWorkoutListView.setLayoutManager(mWorkoutRecyclerViewLayoutManager);

        // Swipe handling in two parts: this item listener detects a horizontal gesture and then
        // drags the touched row's front view, while the plain OnTouchListener further down snaps
        // the row open or closed on release.
        mWorkoutListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
 
            private static final String TAG = "RecyclerView.OnItemTouchListener(): ";
            // System touch slop in pixels, the minimum movement before a move counts as a drag; it
            // is used for both axes.
            private int mTouchSlop = ViewConfiguration.get(mWorkoutListView.getContext()).getScaledTouchSlop();

            @Override
            public boolean onInterceptTouchEvent(final RecyclerView view,
                                                 final MotionEvent event) {

                // True only for the one move event that starts a horizontal swipe; returning true
                // makes RecyclerView send the rest of that gesture to onTouchEvent instead of
                // scrolling.
                boolean start = false;

                if (mIsScrolling == false) {
                    final int action = MotionEventCompat.getActionMasked(event);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            mStartX = event.getX();
                            mStartY = event.getY();
                            // Start detecting horizontal scroll
                            mDetectingHorizontalScroll = true;
                            // A touch-down on a different row, or on empty space where the lookup
                            // returns null, closes the open row; a touch-down on the same row
                            // leaves it open so it can be dragged again.
                            if(null != mSelectedRow && mSelectedRow != findWorkoutViewHolder(event.getX(), event.getY())) {
                                mSelectedRow.close();
                                mSelectedRow = null;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Once vertical movement has won, later moves of the gesture are not
                            // examined.
                            if (!mDetectingHorizontalScroll) return false; // has scrolled vertically earlier, ignore

                            float diffX = event.getX() - mStartX;
                            if (diffX < 0) {
                                diffX = diffX * (-1.0f);
                            }
                            float diffY = event.getY() - mStartY;
                            if (diffY < 0) {
                                diffY = diffY * (-1.0f);
                            }
                            // Horizontal wins only while vertical movement is still within slop;
                            // with a slop of 16px, a move of dx 20, dy 5 starts a swipe, dx 20, dy
                            // 18 matches neither branch, and dy 20 ends detection.
                            if (diffX > mTouchSlop &&
                                    diffY < mTouchSlop) {
                                    // STARTS horizontal scrolling
                                    Logger.error(TAG,
                                        "onInterceptTouchEvent:view:" + view.getClass().getSimpleName()
                                                + ":mIsScrolling:STARTING STARTING STARTING STARTING!!!");
                                mIsScrolling = true;
                                start = true;

                                // The row is looked up at the down point, so the swipe stays bound
                                // to the row where the finger landed even if it drifts over
                                // another.
                                WorkoutListAdapter.WorkoutViewHolder foundWorkoutViewHolder =
                                        findWorkoutViewHolder(mStartX, mStartY);
                                if (null != foundWorkoutViewHolder) {
                                    mSelectedRow = foundWorkoutViewHolder;
                                }
                            } else if (diffY > mTouchSlop) {
                                // Horizontal detection ends here; the flag is set again only by
                                // the next ACTION_DOWN.
                                mDetectingHorizontalScroll = false; // switch to vertical scrolling
                                Logger.error(TAG,
                                        "onInterceptTouchEvent:view:" + view.getClass().getSimpleName()
                                                + ":mIsScrolling:STOP DETECTING!!!");
                            }
                            break;
                    }
                }
                return start;
            }

            // Returns the WorkoutViewHolder whose view lies under the given point, or null for
            // empty space or a holder of another type.
            private WorkoutListAdapter.WorkoutViewHolder findWorkoutViewHolder(
                    float x,
                    float y
            )
            {
                WorkoutListAdapter.WorkoutViewHolder holder = null;
                final View viewHolderView = mWorkoutListView.findChildViewUnder(
                        x,
                        y);
                if (null != viewHolderView) {
                    final RecyclerView.ViewHolder wvh = mWorkoutListView
                            .getChildViewHolder(viewHolderView);
                    if (wvh instanceof WorkoutListAdapter.WorkoutViewHolder) {
                        holder = (WorkoutListAdapter.WorkoutViewHolder) wvh;
                    }
                }
                return holder;
            }

            @Override
            public void onTouchEvent(
                    final RecyclerView view,
                    final MotionEvent event
            ) {

                // Runs for each event after the gesture was claimed; it moves the front view of
                // the row under the down point so it follows the finger, clamped by
                // calculateDisplacement.
                final View viewHolderView = mWorkoutListView.findChildViewUnder(mStartX, mStartY);
                if (null != viewHolderView) {
                    final RecyclerView.ViewHolder viewHolder = mWorkoutListView
                            .getChildViewHolder(viewHolderView);
                    if (viewHolder instanceof WorkoutListAdapter.WorkoutViewHolder) {
                        final WorkoutListAdapter.WorkoutViewHolder workoutViewHolder = (WorkoutListAdapter.WorkoutViewHolder) viewHolder;
                        float displacement = calculateDisplacement(event.getX() - mStartX);
                        workoutViewHolder.front.setX(displacement);
                    }
                }
            }

            // Clamps the horizontal offset to the range from -mMaxDisplacement to 0, so rows only
            // slide left; with a limit of 160, +30 becomes 0, -50 stays -50 and -200 becomes -160.
            private float calculateDisplacement(float diffX) {
                if (diffX > 0) {
                    diffX = 0;
                }
                if (diffX < -mMaxDisplacement) {
                    diffX = -mMaxDisplacement;
                }
                return diffX;
            }

            // Left empty: a child's request not to be intercepted does not change swipe detection.
            @Override
            public void onRequestDisallowInterceptTouchEvent(
                    final boolean disallowIntercept) {

            }
        });

        // Handles the end of every gesture, swiped or not: on ACTION_UP or ACTION_CANCEL it snaps
        // a swiped row and resets both flags. Returning false lets RecyclerView still process the
        // event.
        mWorkoutListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(
                    final View view,
                    final MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    Logger.debug(TAG,
                            "onTouch:view:" + view.getClass().getSimpleName() + ":mIsScrolling:STOPPING " + mIsScrolling);
                    // The row is again found at the down point, matching the row that was dragged.
                    View viewHolderView = mWorkoutListView.findChildViewUnder(mStartX, mStartY);
                    if (null != viewHolderView) {
                        final RecyclerView.ViewHolder viewHolder;
                        if (null == mWorkoutListView) {
                            viewHolder = null;
                        } else {
                            viewHolder = mWorkoutListView
                                    .getChildViewHolder(viewHolderView);
                        }

                        // Snapping only happens when a horizontal swipe actually started; a tap or
                        // vertical scroll leaves rows as they are.
                        if (mIsScrolling == true && null != viewHolder &&
                                viewHolder instanceof WorkoutListAdapter.WorkoutViewHolder) {
                            final WorkoutListAdapter.WorkoutViewHolder workoutViewHolder = (WorkoutListAdapter.WorkoutViewHolder) viewHolder;
                            float displacement = event.getX() - mStartX;
                            // The threshold is half the maximum slide and uses the raw, unclamped
                            // distance; with a limit of 160, releasing at -70 closes the row (-70
                            // > -80) and releasing at -100 opens it.
                            if (displacement > -mMaxDisplacement / 2) {
                                Logger.debug(TAG, "back:enabled:false");
                                workoutViewHolder.close();
                            } else {
                                Logger.debug(TAG, "back:enabled:true");
                                workoutViewHolder.open();
                            }
                        }
                    }
                    // Reset on every release or cancel, even when no row was under the down point,
                    // so the next gesture starts detection afresh.
                    mIsScrolling = false;
                    mDetectingHorizontalScroll = false;
                }
                return false;
            }
        });

        // Reactions to MySportsWeb reload results; when refreshing goes through the BLE transfer,
        // the spinner is left running here and onBleTransferFinished stops it instead.
        mMySportsWebBroadcastReceiver = new MySportsWebBroadcastReceiver(new MySportsWebBroadcastCallback() {
            @Override
            public void onWorkoutReloadFailed() {
                if (!refreshStartsBleTransfer()) {
                    stopRefreshing();
                }
                // With no cached workouts there is nothing to list, so the error view replaces it;
                // with a cache the list stays visible and the stripe asks the user to check the
                // connection, along with the no-connection alert.
                if (!MySportsWeb.getInstance().areWorkoutsSavedInCache()) {
                    showErrorContainer();
                } else {
                    showAlertDialog();
                    updateWorkoutUploadingState(TTWorkoutUploadItemStripe.WorkoutUploadingState.CHECK_CONNECTION);
                    showWorkoutListView();
                }
            }

            @Override
            public void onInvalidCredentials() {
                showInvalidCredentialsView();
            }

            @Override
            public void onWorkoutReloadCompleted() {
                if (refreshStartsBleTransfer() == false) {
                    stopRefreshing();
                }
                showWorkoutListView();
                // Order after a successful reload: reveal the list, reload its rows, then
                // re-evaluate the firmware banner against the newly loaded version info.
                reloadWorkoutList();
                checkShouldShowFirmwareUpdateAvailable();
            }
        });
        // Reactions to upload item broadcasts; DoggerBroadcastReceiver decides which method to
        // call from the presence of an item id.
        mDoggerBroadcastReceiver = new DoggerBroadcastReceiver(new DoggerBroadcastCallback() {

            @Override
            public void onItemStateChanged() {
                reloadWorkoutList();

            }

            @Override
            public void onItemUploadFinished() {
                Logger.info(TAG, "debugLog: calling MySportsWeb.refresh from onItemUploadFinished");
                // When the whole upload is complete, the stripe shows 100 and ALL_DONE; both
                // updates are posted to the UI thread in this order, so ALL_DONE is applied after
                // the UPLOADING state set by refreshUploadingProgress. After 1000 ms the stripe
                // hides and progress returns to 0.
                if (SportsWatchData.isTransferToServerComplete()) {
                    mCurrentProgress = TRANSFER_TO_SERVER_MAXIMUM_PROGRESS;
                    refreshUploadingProgress();
                    updateWorkoutUploadingState(TTWorkoutUploadItemStripe.WorkoutUploadingState.ALL_DONE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWorkoutUploadItemStripe.setVisibility(View.GONE);
                            mCurrentProgress = 0;
                        }
                    }, UPLOAD_ACTIVITIES_ALL_DONE_DELAY);
                }
                // MySportsWeb is refreshed after every finished upload, whether or not the whole
                // upload is complete.
                MySportsWeb.getInstance().refresh();
            }
        });
        TextView title = (TextView) view.findViewById(R.id.workout_list_error_title);
        TextView message = (TextView) view.findViewById(R.id.workout_list_error_message);
        // Fonts are applied in code to the static texts of each container.
        title.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM_BOLD));
        message.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM));

        mErrorContainer = (ViewGroup) view.findViewById(R.id.workout_list_error_container);
        mLoadingActivitiesContainer = view.findViewById(R.id.workout_list_getting_activities_container);
        TextView loadingContainerTitle = (TextView) mLoadingActivitiesContainer.findViewById(R.id.workout_loading_activities_title);
        loadingContainerTitle.setTypeface(Typefaces.get(mLoadingActivitiesContainer.getContext(), Typefaces.Font.GOTHAM_BOLD));

        mInvalidCredentialsContainer = view.findViewById(R.id.workout_list_invalid_credentials_container);
        TextView invalidCredentialsTitle = (TextView) mInvalidCredentialsContainer.findViewById(R.id.invalid_credentials_title);
        invalidCredentialsTitle.setTypeface(Typefaces.get(mLoadingActivitiesContainer.getContext(), Typefaces.Font.GOTHAM_BOLD));

        mWorkoutUploadItemStripe = (TTWorkoutUploadItemStripe) view.findViewById(R.id.workout_upload_item_strip);
        // Labels read from resources once per created view, in this fixed order.
        mStripeStateStrings = new String[]{
                getResources().getString(R.string.ttworkout_upload_item_strip_uptodate),
                getResources().getString(R.string.ttworkout_upload_item_strip_uploading),
                getResources().getString(R.string.ttworkout_upload_item_strip_err_check_connection),
                getResources().getString(R.string.ttworkout_upload_item_strip_err_sync_again),
                getResources().getString(R.string.ttworkout_upload_item_strip_err_try_again),
                getResources().getString(R.string.ttworkout_upload_item_strip_err_try_again_tap)};
        mWorkoutUploadItemStripe.initStateStrings(mStripeStateStrings);
        // Tapping the stripe restarts the upload queue through mStripeClickListener.
        mWorkoutUploadItemStripe.setOnClickListener(mStripeClickListener);
        initFirmwareUpdateAvailableContainer(view);
        initFastnetMigrationNagger(view);

    }

    /**
     * Receivers are registered before the state checks and refresh calls below, so broadcasts
     * caused by those calls reach this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMySportsWebBroadcastReceiver, MySportsWebBroadcastReceiver.getIntentFilter());
        // Uses this class's own filter, which matches only the upload item state changed action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDoggerBroadcastReceiver, getIntentFilter());

        // Chooses the initial content view from the MySportsWeb state and may start a refresh; the
        // following calls restore stripe progress and rows.
        checkMySportsWebState();
        showUploadingProgress();
        reloadWorkoutList();
        showWorkoutListView();
        mWorkoutListView.setAdapter(mWorkoutListAdapter);

        // Subscribes the onEvent and onEventMainThread methods below; the list event handlers
        // remove the sticky events they consume.
        EventBusHelper.registerStickySafe(this);

        // refresh workouts on resume
        if (((BaseHomeActivity) getBaseActivity()).isActivityResumedGetAndReset()) {
            // isActivityResumedGetAndReset on the home activity decides whether resuming also
            // starts a refresh.
            Logger.debug(TAG, "onResume: refresh");
            refreshIfPossible();
        }

        // Looked up here, after getView() is available, and used by the three sync message
        // methods.
        mSyncText = (TextView) getView().findViewById(R.id.syncing_message);
        mSyncText.setTypeface(Typefaces.get(getView().getContext(), Typefaces.Font.GOTHAM));

        // Reads the last sticky connection state so the message is right at once: DISCONNECTED or
        // DISCONNECTING shows the last-synced text, COMMUNICATING shows the syncing text, and any
        // other state or no event hides it.
        BleDevice.BleDeviceConnectionStateChanged eventState =
                EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        if (eventState != null && (eventState.newState == BleDevice.BleDeviceConnectionState.DISCONNECTED
                || eventState.newState == BleDevice.BleDeviceConnectionState.DISCONNECTING)) {
            showLastSyncedMessage();
        } else
        if (eventState!=null && eventState.newState == BleDevice.BleDeviceConnectionState.COMMUNICATING) {
            // Currently transferring data.
            showSyncingMessage();
        } else {
            hideSyncMessage();
        }

        // If uploading is not allowed, show the stripe asking to check the connection.
        if(!isDownloadAllowed()) {
            // Shown even with no transfer running, so the user sees that uploads are blocked by
            // the current connection settings.
            mWorkoutUploadItemStripe.setVisibility(View.VISIBLE);
            mWorkoutUploadItemStripe.setState(TTWorkoutUploadItemStripe.WorkoutUploadingState.CHECK_CONNECTION);
        }

        // Banner state is re-evaluated on every resume because a dismissal period may have ended
        // while the fragment was paused.
        checkShouldShowFirmwareUpdateAvailable();
        FastnetMigrationUtil.setupFastnetMigrationAction(getBaseActivity());
        FastnetMigrationUtil.setContainerVisible(true);
    }

    /**
     * Uses the tracker wording unless device info is stored and the device is not a band, so an
     * unknown device gets the tracker text.
     */
    public void showSyncingMessage() {
        if(mSyncText != null) {
            mSyncText.setVisibility(View.VISIBLE);
            String message = getString(R.string.syncing_tracker_message);
            DeviceInformationObject deviceInfo = BleSharedPreferences.getCurrentWatchDeviceInformation();
            if(deviceInfo != null && !WatchDevice.isDeviceBand(deviceInfo.getWatchDeviceType())) {
                message = getString(R.string.syncing_watch_message);
            }
            mSyncText.setText(message);
        }
    }

    public void hideSyncMessage() {
        if(mSyncText != null) {
            mSyncText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts whole calendar days between the midnight of the last sync date and today's midnight,
     * not elapsed time. A sync at 23:50 yesterday seen at 00:10 today gives 1 ("yesterday"); a
     * sync at 08:05 today gives 0 and the time 08:05.
     */
    public void showLastSyncedMessage() {
        if(mSyncText != null) {
            mSyncText.setVisibility(View.VISIBLE);
            // Same device rule as showSyncingMessage: tracker wording unless a known non-band
            // device is stored.
            String message = getString(R.string.searching_tracker_message);
            DeviceInformationObject deviceInfo = BleSharedPreferences.getCurrentWatchDeviceInformation();
            if(deviceInfo != null && !WatchDevice.isDeviceBand(deviceInfo.getWatchDeviceType())) {
                message = getString(R.string.searching_watch_message);
            }

            DateTime today = new DateTime(System.currentTimeMillis());
            DateTime lastSyncedTime = new DateTime(BleSharedPreferences.getLastSyncedTime());

            Interval interval = new Interval(lastSyncedTime.toLocalDate().toDateTime(new LocalTime(0,0)),
                    today.toLocalDate().toDateTime(new LocalTime(0,0)));

            long days = interval.toDuration().getStandardDays();
            if(days == 0) {
                String lastSyncedText = getString(R.string.last_synced_message_today);
                // %02d pads both fields, so 8 hours 5 minutes prints as 08:05.
                mSyncText.setText(String.format(Locale.getDefault(),"%s\n%s %02d:%02d",
                        message, lastSyncedText, lastSyncedTime.getHourOfDay(),
                        lastSyncedTime.getMinuteOfHour()));
            } else if(days == 1) {
                String lastSyncedText = getString(R.string.last_synced_message_yesterday);
                mSyncText.setText(StringHelper.join(message,"\n", lastSyncedText));
            } else if(days >= 2 && days <= 6) {
                String lastSyncedText = getString(R.string.last_synced_message_x_days_ago);
                // The resource text is a format string that receives the day count, 2 to 6 here.
                lastSyncedText = String.format(Locale.getDefault(),lastSyncedText,days);
                mSyncText.setText(StringHelper.join(message,"\n", lastSyncedText));
            } else if(days == 7) {
                String lastSyncedText = getString(R.string.last_synced_message_week_ago);
                mSyncText.setText(StringHelper.join(message,"\n", lastSyncedText));
            } else {
                // Eight or more days falls through to the more-than-a-week text.
                String lastSyncedText = getString(R.string.last_synced_message_more_than_week_ago);
                mSyncText.setText(StringHelper.join(message,"\n", lastSyncedText));
            }
        }
    }

    /**
     * Builds the banner text by replacing the literal placeholder $device_type# with the watch or
     * band word; band is chosen only for a stored device that is a band. The close icon only
     * dismisses, while tapping the banner dismisses and then opens the more-info dialog.
     */
    private void initFirmwareUpdateAvailableContainer(final View view) {
        mFirmwareUpdateAvailableContainer = (ViewGroup) view.findViewById(R.id.firmware_available_container);
        TextView firmwareUpdateText = (TextView) mFirmwareUpdateAvailableContainer.findViewById(R.id.firmware_available_text);
        String deviceTypeString = getString(R.string.firmware_update_device_type_watch);
        DeviceInformationObject deviceInfo = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if(deviceInfo != null && WatchDevice.isDeviceBand(deviceInfo.getWatchDeviceType())) {
            deviceTypeString = getString(R.string.firmware_update_device_type_band);
        }
        firmwareUpdateText.setText(
                getString(R.string.firmware_update_small_panel_text).replace("$device_type#",deviceTypeString)
            );
        TextView firmwareUpdateShowMoreText = (TextView) mFirmwareUpdateAvailableContainer.findViewById(R.id.more_info_text);
        firmwareUpdateShowMoreText.setText(getString(R.string.firmware_update_small_panel_button));

        ImageView closeButtonImage = (ImageView) mFirmwareUpdateAvailableContainer.findViewById(R.id.close_reminder_image);
        closeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissUpdateAvailableBanner();
            }
        });

        mFirmwareUpdateAvailableContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissUpdateAvailableBanner();
                showFirmwareAvailableMoreInfoDialog();
            }
        });
    }

    /**
     * The positive button only closes the dialog; the neutral one opens release notes through
     * MySportsWeb and then closes it.
     */
    private void showFirmwareAvailableMoreInfoDialog() {
        final FirmwareInfoFullScreenDialogFragment firmwareInfoFullScreenDialogFragment = new FirmwareInfoFullScreenDialogFragment();
        firmwareInfoFullScreenDialogFragment.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmwareInfoFullScreenDialogFragment.dismiss();
            }
        });
        firmwareInfoFullScreenDialogFragment.setNeutralButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MySportsWeb.getInstance().openReleaseNotes();
                firmwareInfoFullScreenDialogFragment.dismiss();
            }
        });
        firmwareInfoFullScreenDialogFragment.show(getFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Stores the dismissal time and, when device info exists, its serial; with no device the
     * stored serial is left as it was. The home activity is also told that no update is being
     * offered.
     */
    private void dismissUpdateAvailableBanner() {
        DeviceInformationObject deviceInfo = BleSharedPreferences.getCurrentWatchDeviceInformation();
        MySportsSharedPreferences.setHideFirmwareUpdateAvailableNow();
        if(deviceInfo != null) {
            MySportsSharedPreferences.setHiddenFirmwareUpdateAvailableDeviceSn(deviceInfo.getSerialNumber());
        }
        mFirmwareUpdateAvailableContainer.setVisibility(View.GONE);
        ((BaseHomeActivity) getBaseActivity()).setIsFirmwareUpdateAvailable(false);
    }




    /**
     * The banner shows only when device info exists, latest version info is known, the version
     * strings differ and no recent dismissal for this serial applies. Versions are compared by
     * plain string equality, so any difference counts. With no device info the banner and the
     * activity flag are left unchanged.
     */
    private void checkShouldShowFirmwareUpdateAvailable() {
        DeviceInformationObject deviceInformationObject = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if(deviceInformationObject!=null) {
            MySportsWeb.LatestVersionInfo latestVersionInfo = MySportsWeb.getInstance().getLatestVersionInfo();
            String currentVersion = deviceInformationObject.getSoftwareRevision();

            if (latestVersionInfo != null && versionIsDifferent(latestVersionInfo.latestVersion, currentVersion) &&
                    shouldShowFirmwareUpdateAvailable(deviceInformationObject.getSerialNumber())) {
                    Logger.debug(TAG, "Firmware: new version available");
                    mFirmwareUpdateAvailableContainer.setVisibility(View.VISIBLE);
                    ((BaseHomeActivity) getBaseActivity()).setIsFirmwareUpdateAvailable(true);
            } else {
                mFirmwareUpdateAvailableContainer.setVisibility(View.GONE);
                ((BaseHomeActivity) getBaseActivity()).setIsFirmwareUpdateAvailable(false);
            }
        }
    }

    /**
     * Hidden only when a dismissal time is stored (not -1), a serial is stored and equals the
     * current one, and at most 10 days have passed. Dismissed 5 days ago for this device gives
     * false, 11 days ago gives true, and a dismissal for another device gives true.
     */
    private boolean shouldShowFirmwareUpdateAvailable(String currentDeviceSerialNumber) {
        long dismissedDate = MySportsSharedPreferences.getHiddenFirmwareUpdateAvailableTime();
        String dismissedDeviceSerialNumber = MySportsSharedPreferences.getHiddenFirmwareUpdateAvailableDeviceSn();
        boolean shouldShow = true;
        if(dismissedDate != -1 && !TextUtils.isEmpty(dismissedDeviceSerialNumber) &&
                dismissedDeviceSerialNumber.equals(currentDeviceSerialNumber)) {
            final long timeDifferenceToHideFirwareUpdateAvailable = TimeUnit.MILLISECONDS.convert(
                    NUMBER_OF_DAYS_TO_HIDE_FIRMWARE_UPDATE_AVAILABLE, TimeUnit.DAYS);
            if(System.currentTimeMillis() - dismissedDate <= timeDifferenceToHideFirwareUpdateAvailable) {
                shouldShow = false;
            }
        }
        return shouldShow;
    }

    /**
     * Offline, it stops any spinner and shows the no-connection alert. Online and idle, it starts
     * the watch handler for BLE devices, or otherwise calls MySportsWeb.refresh, whose reload
     * callbacks stop the spinner later. A trigger during a running refresh only stops the spinner;
     * it does not cancel the work.
     */
    private void refreshIfPossible() {
        if (!NetworkUtil.checkConnectivity(mWorkoutListView.getContext())) {
            if (mIsRefreshing || mSwipeToRefreshContainer.isRefreshing()) {
                stopRefreshing();
            }
            showAlertDialog();
        } else if (!mIsRefreshing) {
            if (refreshStartsBleTransfer()) {
                // startWatchHandler returning false means no transfer started, so the spinner is
                // stopped at once.
                if (((HomeActivity) getBaseActivity()).startWatchHandler()) {
                    mIsRefreshing = true;
                } else {
                    stopRefreshing();
                }
            } else {
                Logger.info(TAG, "debugLog: calling MySportsWeb.refresh from WorkoutListFragment swipe to refresh");
                MySportsWeb.getInstance().refresh();

                mIsRefreshing = true;
            }
        } else {
            stopRefreshing();
        }
    }

    /**
     * True only when device info is stored and DeviceCapabilitiesUtil.supportsRestAPI accepts its
     * hardware and software revisions. This result decides throughout the class whether the reload
     * callbacks or onBleTransferFinished stop the spinner.
     */
    private boolean refreshStartsBleTransfer() {
        DeviceInformationObject currentWatchDeviceInformation = BleSharedPreferences.getCurrentWatchDeviceInformation();
        boolean refreshStartsBleTransfer = false;
        if (currentWatchDeviceInformation != null) {
            refreshStartsBleTransfer = DeviceCapabilitiesUtil.supportsRestAPI(currentWatchDeviceInformation.getHardwareRevision(), new VersionInfo(currentWatchDeviceInformation.getSoftwareRevision()));
        }
        return refreshStartsBleTransfer;
    }

    /**
     * Posted to the UI thread so it can be called from the background onEvent handlers; the state
     * is only set when it differs, so repeating the current state does not call setState again.
     */
    private void updateWorkoutUploadingState(final TTWorkoutUploadItemStripe.WorkoutUploadingState workoutUploadingState) {
        if (null != getBaseActivity()) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWorkoutUploadItemStripe.getWorkoutUploadingState() != workoutUploadingState) {
                        mWorkoutUploadItemStripe.setState(workoutUploadingState);
                    }
                }
            });
        }
    }

    private void stopRefreshing() {
        mSwipeToRefreshContainer.setRefreshing(false);
        mIsRefreshing = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException raised in this block is logged and not propagated.
        try {
            EventBusHelper.unregisterSafe(this);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMySportsWebBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDoggerBroadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Logger.info(TAG, "Unregistering already unregistered receiver...");
        }
        FastnetMigrationUtil.setContainerVisible(false);
    }

    /**
     * Posts the adapter reload to the UI thread, so background event handlers can call it; the
     * spinner is stopped unless refreshing goes through the BLE transfer.
     */
    private void reloadWorkoutList() {
        if (null != getBaseActivity()) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWorkoutListAdapter.refreshData();
                    if (refreshStartsBleTransfer() == false) {
                        stopRefreshing();
                    }
                }
            });
        }
    }

    /**
     * On disconnect the stripe is hidden only while still in the watch phase (progress at most 50)
     * and uploading is allowed; otherwise it stays to show upload progress or the check-connection
     * state.
     */
    public void onEventMainThread(BleDevice.BleDeviceConnectionStateChanged eventState) {
        if(eventState.newState == BleDevice.BleDeviceConnectionState.DISCONNECTED
                || eventState.newState == BleDevice.BleDeviceConnectionState.DISCONNECTING) {
            if (mWorkoutUploadItemStripe.getVisibility() == View.VISIBLE) {
                if (mCurrentProgress <= TRANSFER_TO_SERVER_STARTING_PROGRESS && isDownloadAllowed()) {
                    mWorkoutUploadItemStripe.setVisibility(View.GONE);
                }
            }
            showLastSyncedMessage();
        } else if(eventState.newState == BleDevice.BleDeviceConnectionState.COMMUNICATING){
            showSyncingMessage();
        } else {
            hideSyncMessage();
        }
    }

    public void onEventMainThread(NoCredentialsEvent noCredsEvent) {
        showInvalidCredentialsView();
    }

    /**
     * Runs on the posting thread. Only devices without tracking count progress against the workout
     * list alone; tracking devices wait for the step bucket list, whose handler adds both counts.
     * The sticky event is removed so re-registering in onResume does not deliver it again.
     */
    public void onEvent(WorkoutListEvent workoutListEvent) {
        if (!isWatchSupportsTracking()) {
            calculateFileProgress(SportsWatchData.getWorkoutListInitialCount());
        }
        EventBus.getDefault().removeStickyEvent(workoutListEvent);
    }

    /**
     * The total covers workouts and step buckets, e.g. 4 workouts and 2 buckets give 6 files.
     */
    public void onEvent(StepBucketListEvent stepBucketListEvent) {
        calculateFileProgress(SportsWatchData.getWorkoutListInitialCount() + SportsWatchData.getStepBucketListInitialCount());
        EventBus.getDefault().removeStickyEvent(stepBucketListEvent);
    }

    /**
     * Only failures are handled here: the stripe switches to TRY_AGAIN on the UI thread.
     * Successful workouts advance progress through WorkoutProgressEvent.
     */
    public void onEvent(WorkoutRetrievedEvent workoutRetrievedEvent) {
        if (workoutRetrievedEvent.getFileTransferObject().isTransferFailed() && null != getBaseActivity()) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWorkoutUploadItemStripe.setState(TTWorkoutUploadItemStripe.WorkoutUploadingState.TRY_AGAIN);
                }
            });
        }
    }

    /**
     * A failed step bucket sets TRY_AGAIN; a successful one recomputes progress against the
     * combined file count.
     */
    public void onEvent(StepBucketRetrievedEvent stepBucketRetrievedEvent) {
        if (stepBucketRetrievedEvent.getFileTransferObject().isTransferFailed()) {
            if (null != getBaseActivity()) {
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWorkoutUploadItemStripe.setState(TTWorkoutUploadItemStripe.WorkoutUploadingState.TRY_AGAIN);
                    }
                });
            }
        } else {
            calculateFileProgress(SportsWatchData.getWorkoutListInitialCount() + SportsWatchData.getStepBucketListInitialCount());
        }
    }

    /**
     * New device information can change the version or serial, so the banner is re-evaluated.
     */
    public void onEventMainThread(DeviceInformationObject deviceInformationObject) {
        checkShouldShowFirmwareUpdateAvailable();
    }

    /**
     * Returns false when either version is null, so missing version info never shows the banner.
     */
    private boolean versionIsDifferent(String newVersion, String currentVersion) {
        return currentVersion != null &&
                newVersion != null &&
                !currentVersion.equals(newVersion);
    }

    /**
     * Maps files taken from the watch onto 0 to 50 and only ever raises progress. Example: 3 of 6
     * files gives 3 / 6 * 100 / 2 = 25. A count of 0 is skipped, which also avoids dividing by
     * zero.
     */
    private void calculateFileProgress(int fileCount) {
        if (fileCount > 0) {
            int progress = Math.round((float) SportsWatchData.getCurrentTransferFromWatch() / fileCount * 100 / 2);
            if (progress > mCurrentProgress) {
                mCurrentProgress = progress;
                refreshUploadingProgress();
            }
        }
    }

    /**
     * Exactly at 50 with no allowed connection the stripe switches to CHECK_CONNECTION; otherwise
     * it is put into UPLOADING if not already there. The current progress value is always pushed
     * to the stripe afterwards.
     */
    private void refreshUploadingProgress() {
        if (null != getBaseActivity()) {
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentProgress == TRANSFER_TO_SERVER_STARTING_PROGRESS && !isDownloadAllowed()) {
                        updateWorkoutUploadingState(TTWorkoutUploadItemStripe.WorkoutUploadingState.CHECK_CONNECTION);
                    } else if (mWorkoutUploadItemStripe.getWorkoutUploadingState() != TTWorkoutUploadItemStripe.WorkoutUploadingState.UPLOADING) {
                        mWorkoutUploadItemStripe.setState(TTWorkoutUploadItemStripe.WorkoutUploadingState.UPLOADING);
                    }
                    mWorkoutUploadItemStripe.setUploadingProgress(mCurrentProgress);
                }
            });
        }
    }

    /**
     * WiFi or mobile connectivity retries the MySportsWeb refresh. If the watch transfer is done
     * but the upload is not, the stripe asks the user to check the connection when the settings
     * disallow uploading.
     */
    public void onEvent(NetworkState state) {
        if(state == NetworkState.WIFI || state == NetworkState.MOBILE) {
            // Try to restart uploading.
            MySportsWeb.getInstance().refresh();
        }
        if(SportsWatchData.isTransferFromWatchComplete() && !SportsWatchData.isTransferToServerComplete()) {
            if(!isDownloadAllowed()) {
                updateWorkoutUploadingState(TTWorkoutUploadItemStripe.WorkoutUploadingState.CHECK_CONNECTION);
            }
        }
    }

    public void onEvent(NetworkSettingsChangedEvent networkSettingsChangedEvent) {

        // Applies only while files are off the watch but not yet uploaded; the stripe then flips
        // between CHECK_CONNECTION and UPLOADING to match the new settings.
        if(SportsWatchData.isTransferFromWatchComplete() && !SportsWatchData.isTransferToServerComplete()) {
            if (null != getBaseActivity()) {
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isDownloadAllowed()) {
                            updateWorkoutUploadingState(TTWorkoutUploadItemStripe.WorkoutUploadingState.CHECK_CONNECTION);
                        } else {
                            mWorkoutUploadItemStripe.setState(TTWorkoutUploadItemStripe.WorkoutUploadingState.UPLOADING);
                        }
                    }
                });
            }
        }
    }

    /**
     * Finished workouts fill 0 to 49 with integer math (2 of 4 gives 2 * 49 / 4 = 24), plus the
     * current file's progress divided by the workout count and scaled by 0.49. The value
     * overwrites mCurrentProgress rather than keeping the maximum. The stripe becomes visible once
     * progress is above 0.
     */
    public void onEventMainThread(WorkoutProgressEvent progressEvent) {

        // Skipping a zero workout count avoids dividing by it; rows are still reloaded.
        if (SportsWatchData.getWorkoutListInitialCount() != 0) {
            int alreadyFinishedWorkoutsProgress = SportsWatchData.getCurrentWorkoutCountFromWatch() * TRANSFER_FROM_WATCH_MAXIMUM_PROGRESS / SportsWatchData.getWorkoutListInitialCount();
            int currentEstimatedProgress = alreadyFinishedWorkoutsProgress +
                    (int) Math.round((progressEvent.getProgressObject().getProgress() / SportsWatchData.getWorkoutListInitialCount()) * 0.49);
            mCurrentProgress = currentEstimatedProgress;
            if (mCurrentProgress > 0 && mWorkoutUploadItemStripe.getVisibility() != View.VISIBLE) {
                mWorkoutUploadItemStripe.setVisibility(View.VISIBLE);
            }
            refreshUploadingProgress();
        }
        reloadWorkoutList();
    }

    /**
     * Counterpart of the reload callbacks: when refreshing goes through the BLE transfer, the
     * spinner stops here.
     */
    @Override
    public void onBleTransferFinished() {
        // If we transfer data directly from BLE
        if (refreshStartsBleTransfer()) {
            stopRefreshing();
        }
    }

    /**
     * Reads the user's preferred upload network type and asks NetworkUtil whether the current
     * connection satisfies it; it needs a non-null base activity.
     */
    private boolean isDownloadAllowed() {
        int preferedConnectionType = MySportsSharedPreferences.getUploadActivitiesNetworkSettings();
        final boolean isDownloadAllowed = NetworkUtil.isUsableConnection(getBaseActivity().getApplicationContext(), preferedConnectionType);
        return isDownloadAllowed;
    }

    /**
     * With no stored watch preferences, the invalid credentials view is shown. While MySportsWeb
     * is starting up or fetching, or after an error or invalid credentials, and UrlProvider2 is
     * initialised, the loading view is shown and a refresh is started. In any other case nothing
     * is refreshed: cached workouts go straight to the list, and otherwise the loading view is
     * shown.
     */
    private void checkMySportsWebState() {
        MySportsWeb.MySportsState currentState = MySportsWeb.getInstance().getState();
        if (BleSharedPreferences.getCurrentWatchPreferences() == null) {
            showInvalidCredentialsView();
        } else if ((currentState == MySportsWeb.MySportsState.STARTING_UP ||
                currentState == MySportsWeb.MySportsState.GETTING_USER ||
                currentState == MySportsWeb.MySportsState.GETTING_GOALS ||
                currentState == MySportsWeb.MySportsState.GETTING_WORKOUTS) &&
                UrlProvider2.isInitialised()) {
                showLoadingActivitesContainer();
                Logger.info(TAG, "debugLog: calling MySportsWeb.refresh from WorkListFragment.checkMySportsWebState currentState = " + currentState.name());
                MySportsWeb.getInstance().refresh();
        } else if ((currentState == MySportsWeb.MySportsState.ERROR ||
                currentState == MySportsWeb.MySportsState.INVALID_CREDENTIALS) &&
                UrlProvider2.isInitialised()) {
                showLoadingActivitesContainer();
                Logger.info(TAG, "debugLog: calling MySportsWeb.refresh from WorkListFragment.checkMySportsWebState currentState = " + currentState.name());
                MySportsWeb.getInstance().refresh();
        } else {
            if (!MySportsWeb.getInstance().areWorkoutsSavedInCache()) {
                showLoadingActivitesContainer();
            } else {
                showWorkoutListView();
            }
        }
    }

    /**
     * Each show method is guarded by the target view's visibility, so repeated calls leave the
     * views untouched.
     */
    private void showErrorContainer() {
        if (mErrorContainer.getVisibility() != View.VISIBLE) {
            mErrorContainer.setVisibility(View.VISIBLE);
            mInvalidCredentialsContainer.setVisibility(View.GONE);
            mLoadingActivitiesContainer.setVisibility(View.GONE);
            mWorkoutListView.setVisibility(View.GONE);
        }
    }

    private void showLoadingActivitesContainer() {
        if (mLoadingActivitiesContainer.getVisibility() != View.VISIBLE) {
            mErrorContainer.setVisibility(View.GONE);
            mInvalidCredentialsContainer.setVisibility(View.GONE);
            mLoadingActivitiesContainer.setVisibility(View.VISIBLE);
            mWorkoutListView.setVisibility(View.GONE);
        }
    }

    private void showWorkoutListView() {
        if (mWorkoutListView.getVisibility() != View.VISIBLE) {
            mWorkoutListView.setVisibility(View.VISIBLE);
            mInvalidCredentialsContainer.setVisibility(View.GONE);
            mLoadingActivitiesContainer.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    private void showInvalidCredentialsView() {
        if (mInvalidCredentialsContainer.getVisibility() != View.VISIBLE) {
            mInvalidCredentialsContainer.setVisibility(View.VISIBLE);
            mErrorContainer.setVisibility(View.GONE);
            mLoadingActivitiesContainer.setVisibility(View.GONE);
            mWorkoutListView.setVisibility(View.GONE);
        }
    }

    /**
     * Splits upload broadcasts by the item id extra: a non-empty id means one item changed, while
     * a missing or empty id is treated as the upload finishing.
     */
    private class DoggerBroadcastReceiver extends BroadcastReceiver {
        private DoggerBroadcastCallback mDoggerBroadcastCallback;

        public DoggerBroadcastReceiver(DoggerBroadcastCallback doggerBroadcastCallback) {
            mDoggerBroadcastCallback = doggerBroadcastCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obsatro.mysports.web.UPLOAD_ITEM_STATE_CHANGED")) {
                String itemId = intent.getStringExtra("com.obsatro.mysports.web.EXTRA_UPLOAD_ITEM_ID");
                if (itemId != null && !itemId.isEmpty()) {
                    mDoggerBroadcastCallback.onItemStateChanged();
                    // Progress is refreshed after each item change so the stripe keeps showing
                    // UPLOADING.
                    refreshUploadingProgress();
                } else {
                    mDoggerBroadcastCallback.onItemUploadFinished();
                    // Skipped once the upload is complete, because onItemUploadFinished has
                    // already set 100 and ALL_DONE.
                    if (!SportsWatchData.isTransferToServerComplete()) {
                        refreshUploadingProgress();
                    }
                }
            }
        }
    }

    /**
     * Lets the receiver hand decisions back to the handlers built in initView.
     */
    private interface DoggerBroadcastCallback {
        void onItemStateChanged();

        void onItemUploadFinished();
    }

    /**
     * Returns false when no device information is stored.
     */
    private boolean isWatchSupportsTracking() {
        boolean supportsTracking;
        if (BleSharedPreferences.getCurrentWatchDeviceInformation() == null) {
            supportsTracking = false;
        } else {
            WatchDevice.WatchDeviceType watchDeviceType = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType();
            supportsTracking = watchDeviceType.supportsTracking();
        }

        return supportsTracking;
    }

    /**
     * Static filter registered for the upload receiver in onResume.
     */
    public static IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obsatro.mysports.web.UPLOAD_ITEM_STATE_CHANGED");
        return intentFilter;
    }

    private View.OnClickListener mStripeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restarts the upload queue with a null argument on every stripe tap, whatever state
            // the stripe shows.
            DoggerUpload.getInstance().restart(null);
        }
    };

    private void showAlertDialog() {
        // Only raised while attached and visible to the user, so a fragment that is not on screen
        // does not show the dialog.
        if (getActivity() != null && getUserVisibleHint()) {
            ((BaseHomeActivity) getBaseActivity()).showNoConnectionAlertDialog();
        }
    }

    /**
     * Restores upload-phase progress, for example after a resume: 2 uploaded of 4 files gives 2 /
     * 4 * 50 + 50 = 75. Step buckets count toward the total only for tracking devices, and
     * progress is only raised. If the upload is already complete, progress is reset at once,
     * ALL_DONE is shown and the stripe hides after 1000 ms.
     */
    private void showUploadingProgress() {
        int transferToServerCount = SportsWatchData.getCurrentTransferToServer();
        if (transferToServerCount > 0) {
            int totalCount;
            if (isWatchSupportsTracking()) {
                totalCount = SportsWatchData.getWorkoutListInitialCount() + SportsWatchData.getStepBucketListInitialCount();
            } else {
                totalCount = SportsWatchData.getWorkoutListInitialCount();
            }
            if (totalCount > 0) {
                int progress = Math.round(((float) SportsWatchData.getCurrentTransferToServer() / totalCount * 50) + 50);
                if (progress > mCurrentProgress) {
                    mCurrentProgress = progress;
                    refreshUploadingProgress();
                }
            }
        }

        if(SportsWatchData.isTransferToServerComplete()) {
            mCurrentProgress = 0;
            updateWorkoutUploadingState(TTWorkoutUploadItemStripe.WorkoutUploadingState.ALL_DONE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWorkoutUploadItemStripe.setVisibility(View.GONE);
                }
            },UPLOAD_ACTIVITIES_ALL_DONE_DELAY);
        }
    }

    /**
     * Sets up the migration prompt. Both buttons record the discard time, increment the discard
     * count, hide the prompt and notify FastnetMigrationUtil; the download button also calls
     * redirectToGooglePlayFastnet.
     */
    private void initFastnetMigrationNagger(final View view) {
        mFastnetMigrationNagger = (ViewGroup) view.findViewById(R.id.fastnet_available_container);
        final TextView tvFastnetAvailableText = (TextView) mFastnetMigrationNagger.findViewById(R.id.fastnet_available_text);
        tvFastnetAvailableText.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        String fastnetAvailableText = getString(R.string.fastnet_mig_nag_available_text);
        tvFastnetAvailableText.setText(fastnetAvailableText);
        final TextView tvLater = (TextView) mFastnetMigrationNagger.findViewById(R.id.fastnet_mig_nag_btn_later);
        tvLater.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        String fastnetLaterText = getString(R.string.fastnet_mig_nag_later);
        tvLater.setText(fastnetLaterText);
        tvLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discard time and count are stored before hiding, the same as for the download
                // button.
                MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp();
                MySportsSharedPreferences.incrementFastnetMessageDiscardedCount();
                mFastnetMigrationNagger.setVisibility(View.GONE);

                FastnetMigrationUtil.messageDismiss();
                FastnetMigrationUtil.fabricFnMigrationNagCancelled();
            }
        });
        final TextView tvLDownload = (TextView) mFastnetMigrationNagger.findViewById(R.id.fastnet_mig_nag_btn_download);
        tvLDownload.setTypeface(Typefaces.get(view.getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        String fastnetDownloadText = getString(R.string.fastnet_mig_nag_download);
        tvLDownload.setText(fastnetDownloadText);
        tvLDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp();
                MySportsSharedPreferences.incrementFastnetMessageDiscardedCount();
                // The redirect happens before the prompt is hidden and the dismissal is reported.
                MySportsWeb.getInstance().redirectToGooglePlayFastnet();
                mFastnetMigrationNagger.setVisibility(View.GONE);
                FastnetMigrationUtil.messageDismiss();
                FastnetMigrationUtil.fabricFnMigrationNagRedirected();
            }
        });
    }
}
