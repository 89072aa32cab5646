/*
 * Backs a RecyclerView whose rows are a goals header card, month headers and swipeable workout
 * rows, all read from a snapshot of the MySportsWeb row list taken in refreshData(). Each row's
 * type field picks the view holder. Holders turn clicks into WebViewActivity or ShareActivity
 * intents that carry the user's authorization scheme and token. The goals header shows or hides
 * its sub-cards depending on the device type, taken from a sticky EventBus event or BLE
 * preferences, and on dismissal times kept in shared preferences. mCurrentSportGoalActivityId is
 * written while the header is bound and read when the web goal is tapped.
 * setOnMultipleClickListener must be called before the goals header holder is created.
 */
package com.obsatro.mysports.gui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.BiaTutorialActivity;
import com.obsatro.mysports.gui.ShareActivity;
import com.obsatro.mysports.gui.WebViewActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.view.BodyCompositionCardView;
import com.obsatro.mysports.view.BodyGoalView;
import com.obsatro.mysports.view.LoadingProgressBar.LoadingState;
import com.obsatro.mysports.view.TTActiveGoalsContainer;
import com.obsatro.mysports.view.TTSportGoalsContainer;
import com.obsatro.mysports.view.item.TTWorkoutItem;
import com.obsatro.mysports.web.dogger.DoggerUpload;
import com.obsatro.mysports.web.model.BodyCompositionGoal;
import com.obsatro.mysports.web.model.GoalToWorkoutTypeMap;
import com.obsatro.mysports.web.model.GoalTrackingProgress;
import com.obsatro.mysports.web.model.GoalWebProgress;
import com.obsatro.mysports.web.model.Measurements;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.mysports.web.model.WorkoutTracking;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.DateHelper;
import com.obsatro.util.Logger;
import com.obsatro.util.MeasurementsConverter;
import com.obsatro.util.MultipleClickUtil;
import com.obsatro.util.StringHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.UrlProvider2;
import com.obsatro.ws.model.GoalFullType;
import com.obsatro.ws.model.MySportsGoalResponse;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Workout list adapter class. Holds the logic for showing the workout cards
 * which include the goals as first item, the month header and the workout list.
 */
public class WorkoutListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag used for logging.
     */
    private static final String TAG = "WorkoutListAdapter";

    /**
     * Constant to define the month header item.
     */
    public static final int RECYCLER_TYPE_HEADER = 0;
    /**
     * Constant to define the workout item.
     */
    public static final int RECYCLER_TYPE_WORKOUT = 1;
    /**
     * Constant to define the workout goals item.
     */
    public static final int RECYCLER_TYPE_HEADER_GOALS = 3;
    /**
     * 15 * 60 * 1000 = 900,000 ms. getBodyCompositionCardTimeStampSubtitle checks this before the
     * day difference, so a measurement younger than this always reads as "moment ago", even if it
     * was taken before midnight.
     */
    private static final long FIFTEEN_MINUTES_IN_MILISECONDS = 15 * 60 * 1000;
    /**
     * shouldShowGoalCard converts this to 14 * 86,400,000 = 1,209,600,000 ms. A dismissed no-goal
     * card or empty body composition card stays hidden for that long after its dismissal time.
     */
    private static final int NUMBER_OF_DAYS_TO_HIDE_NO_GOALS_CARD = 14;

    /**
     * Activity id of the currently shown web sport goal.
     */
    private int mCurrentSportGoalActivityId = -1;

    /**
     * Custom view holder for the workout items.
     */
    public class WorkoutViewHolder extends RecyclerView.ViewHolder {

        /**
         * Tag used for logging.
         */
        private static final String TAG = "WorkoutViewHolder: WorkoutViewHolder:";

        /**
         * This members describe horizontal size of [Delete] button.<br />
         * If layout changes, simply calculate new width and set ID to delete_width.
         *
         */
        private final float openSize;

        /**
         * Item visible on default. Its position is animated during swipe.
         */
        public final TTWorkoutItem front;
        /**
         * Item visible on swipe on default, containing delete button.
         */
        public final View back;
        /**
         * Delete Button.
         */
        public final ImageButton deleteButton;
        /**
         * Share Button.
         */
        public final ImageButton shareButton;

        /**
         * Listeners are attached once per holder, not per bind. Because RecyclerView recycles
         * holders, each listener looks up getAdapterPosition() at click time instead of keeping
         * the row that was bound.
         */
        public WorkoutViewHolder(View itemView) {
            super(itemView);


            Resources resources = itemView.getResources();
            // The width is doubled to match the two buttons, delete and share, that the back view
            // holds. open() slides the front view left by exactly this many pixels to uncover
            // both.
            openSize = resources.getDimensionPixelSize(R.dimen.swipe_delete_width) * 2;

            ViewGroup group = (ViewGroup) itemView;
            front = (TTWorkoutItem) group.findViewById(R.id.front);
            front.setOnClickListener(onDetailClickListener);

            back = group.findViewById(R.id.back);

            // A layout without a back view leaves both buttons null. open(), close() and the
            // workout branch of onBindViewHolder use back and the buttons without checks, so they
            // rely on the workout layout providing them.
            if (back != null) {
                deleteButton = (ImageButton) back.findViewById(R.id.delete_button);
                deleteButton.setOnClickListener(onDeleteClickListener);
                // Both buttons start disabled. open() enables them only when the front has slid
                // away, and close() disables them again, so the covered back view does not react
                // to taps.
                deleteButton.setEnabled(false);

                shareButton = (ImageButton) back.findViewById(R.id.share_button);
                shareButton.setOnClickListener(onShareClickListener);
                shareButton.setEnabled(false);
            } else {
                deleteButton = null;
                shareButton = null;
            }
        }

        /**
         * Deletes optimistically: the row leaves the list and the RecyclerView at once, and the
         * network reply decides whether it is put back.
         */
        private OnClickListener onDeleteClickListener = new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // NO_POSITION means the holder's row was removed or the layout is pending. The
                // click is then ignored instead of indexing the list with -1.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final MySportsWeb.RecyclerViewData data = mRecyclerViewData.get(position);
                if (data instanceof MySportsWeb.RecyclerViewWorkout) {
                    final MySportsWeb.RecyclerViewWorkout workoutData = (MySportsWeb.RecyclerViewWorkout)data;
                    // The removal and notifyItemRemoved happen before the request is sent, so the
                    // row vanishes without waiting for the server. sendDeleteRequest gets the old
                    // position so it can undo the removal.
                    mRecyclerViewData.remove(position);
                    notifyItemRemoved(position);
                    sendDeleteRequest(workoutData.workout, position);
                }
            }

            // Handles both failure paths the same way: a transport error (onFailure) and a non-2xx
            // status (onResponse). Each builds a new row wrapper around the same Workout,
            // reinserts it and shows an error dialog. Only a successful response touches the
            // cache.
            private void sendDeleteRequest(final Workout workout, final int position) {
                final MySportsWebService mws = MySportsWebService.getInstance();
                mws.deleteActivity(workout.getSelfLink(), new Callback() {
                    @Override
                    public void onFailure(final Request request, final IOException ex) {
                        // OkHttp runs these callbacks on a worker thread. Changes to
                        // mRecyclerViewData and the notify calls are therefore posted to the main
                        // looper, where the RecyclerView expects them.
                        Logger.warning(TAG, "Delete activity request failed!");
                        Logger.exception(ex);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                final MySportsWeb.RecyclerViewWorkout workoutData =
                                        new MySportsWeb.RecyclerViewWorkout(workout);
                                // The list may have shrunk while the request was in flight.
                                // Clamping keeps the index valid: a row removed at position 5 from
                                // a list that now holds 3 items goes back at index 3, the end,
                                // instead of throwing.
                                final int insertAt = Math.min(position, mRecyclerViewData.size());
                                mRecyclerViewData.add(insertAt, workoutData);
                                notifyItemInserted(insertAt);
                                showDeleteErrorDialog();
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Response response) throws IOException {
                        // The body is closed before the status is checked so the connection is
                        // released on both branches. Only isSuccessful() is used; the body content
                        // is never read.
                        response.body().close();
                        if (!response.isSuccessful()) {
                            Logger.warning(TAG, "Delete Activity Failure" + response);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    final MySportsWeb.RecyclerViewWorkout workoutData =
                                            new MySportsWeb.RecyclerViewWorkout(workout);
                                    final int insertAt = Math.min(position, mRecyclerViewData.size());
                                    mRecyclerViewData.add(insertAt, workoutData);
                                    notifyItemInserted(insertAt);
                                    showDeleteErrorDialog();
                                }
                            });
                        } else {
                            // On success the row is already gone from the adapter. Only the shared
                            // cache is updated, so a later refreshData() snapshot does not bring
                            // the workout back.
                            MySportsWeb.getInstance().deleteFromCache(workout);
                        }
                    }
                });
            }

            // Shows a cancelable dialog whose single button only dismisses it. It does nothing
            // while the activity is finishing, so no dialog is attached to a window that is going
            // away.
            private void showDeleteErrorDialog() {
                // The cast requires mContext to be an Activity. The null check must come first so
                // the cast is never evaluated on null.
                if (mContext == null || ((Activity) mContext).isFinishing()) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(R.string.delete_activity_network_error_title);
                        dialog.setMessage(R.string.delete_activity_network_error_message);
                        dialog.setCancelable(true);
                        dialog.setNegativeButton(R.string.delete_activity_network_error_ok_button,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        };

        /**
         * Opens ShareActivity with the row's Workout under the "workoutParam" extra. Clicks on a
         * stale or non-workout position do nothing.
         */
        private OnClickListener onShareClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final MySportsWeb.RecyclerViewData data = mRecyclerViewData.get(position);
                if (data instanceof MySportsWeb.RecyclerViewWorkout) {
                    final MySportsWeb.RecyclerViewWorkout workoutData = (MySportsWeb.RecyclerViewWorkout)data;
                    Intent share = new Intent(mContext, ShareActivity.class);
                    share.putExtra("workoutParam", workoutData.workout);
                    mContext.startActivity(share);
                }
            }
        };

        /**
         * Tapping the front view opens the workout's web detail page. Header rows are skipped by
         * the instanceof check.
         */
        private OnClickListener onDetailClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();

                // The size check guards against the list shrinking after the last layout, for
                // example right after an optimistic delete, when the reported position can point
                // past the end.
                if (position != RecyclerView.NO_POSITION &&
                    position < mRecyclerViewData.size()) {
                    final MySportsWeb.RecyclerViewData data = mRecyclerViewData.get(position);

                    if (data instanceof MySportsWeb.RecyclerViewWorkout) {
                        final MySportsWeb.RecyclerViewWorkout workoutData =
                                (MySportsWeb.RecyclerViewWorkout) data;
                        showWorkoutDetail(workoutData.workout);
                    }
                }
            }
        };

        /**
         * Slides the front view left to uncover the back buttons and enables them. It requires a
         * back view, because it uses the buttons without a null check.
         */
        public void open() {
            deleteButton.setEnabled(true);
            shareButton.setEnabled(true);
            // x() animates to an absolute position, so repeated open() calls settle at the same
            // place. onBindViewHolder resets translationX to 0 when a holder is reused.
            front.animate().x(-openSize).start();
        }

        public void close() {
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
            front.animate().x(0).start();
        }

        /**
         * Picks a loading animation state from the workout type, then starts WebViewActivity on
         * the workout's web link with the user's credentials appended.
         */
        public void showWorkoutDetail(final Workout workout) {
            // ACTIVITY_RUN is the starting value, so any workout type not matched in the switch
            // uses the running state.
            LoadingState state = LoadingState.ACTIVITY_RUN;
            switch (workout.getWorkoutType()) {
                case MYSPORTS_WORKOUT_TYPE_RUN:
                    state = LoadingState.ACTIVITY_RUN;
                    break;
                case MYSPORTS_WORKOUT_TYPE_CYCLE:
                    state = LoadingState.ACTIVITY_CYCLE;
                    break;
                case MYSPORTS_WORKOUT_TYPE_SWIM:
                    state = LoadingState.ACTIVITY_SWIM;
                    break;
                case MYSPORTS_WORKOUT_TYPE_TREADMILL:
                    state = LoadingState.ACTIVITY_TREADMILL;
                    break;
                case MYSPORTS_WORKOUT_TYPE_FREESTYLE:
                    state = LoadingState.ACTIVITY_FREESTYLE;
                    break;
                case MYSPORTS_WORKOUT_TYPE_VELO:
                    state = LoadingState.ACTIVITY_VELO;
                    break;
                case MYSPORTS_WORKOUT_TYPE_GYM:
                    state = LoadingState.ACTIVITY_GYM;
                    break;
                case MYSPORTS_WORKOUT_TYPE_TRAIL_RUNNING:
                    state = LoadingState.ACTIVITY_TRAIL_RUNNING;
                    break;
                case MYSPORTS_WORKOUT_TYPE_SKIING:
                    state = LoadingState.ACTIVITY_SKIING;
                    break;
                case MYSPORTS_WORKOUT_TYPE_SNOWBOARDING:
                    state = LoadingState.ACTIVITY_SNOWBOARDING;
                    break;
                case MYSPORTS_WORKOUT_TYPE_HIKE:
                    state = LoadingState.ACTIVITY_HIKE;
                    break;
                default:
                    break;
            }

            Intent intent = new Intent(mContext, WebViewActivity.class);

            // The stored authorization scheme and token are appended to the web link. Changing how
            // credentials reach the page means changing UrlProvider2, not this call.
            final String url = UrlProvider2.appendTokenTypeAndToken(workout.getWebviewLink().toString(),
                    MySportsSharedPreferences.getUserAuthorizationScheme(),
                    MySportsSharedPreferences.getUserAuthorizationToken());

            intent.putExtra("url", url);
            intent.putExtra("loadingState", state);
            // WebViewActivity reads these extras under the literal keys "url", "loadingState" and
            // this workout key. Renaming any key on one side only breaks the link.
            intent.putExtra("com.obsatro.mysports.extras.workout", workout);
            mContext.startActivity(intent);
        }
    }

    /**
     * Custom view holder for the month header items.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Month header.
         */
        public final TextView textView;

        /**
         * Holds only the month label; onBindViewHolder sets its text from the row's text field.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.workout_item_header_text);
        }
    }

    /**
     * Custom view holder for the goals header.
     */
    public class HeaderGoalsViewHolder extends RecyclerView.ViewHolder {

        /**
         * These containers stay null when the device does not support tracking, because
         * initHeptagonContainer only fills them on the tracking branch. reloadDashboardGoals calls
         * initHeptagonContainer again if tracking support appears later.
         */
        private TTSportGoalsContainer mWebGoalsContainer;

        private TTActiveGoalsContainer mTrackingGoalsContainer;

        private BodyCompositionCardView mBodyCompositionCardView;

        private LinearLayout mBodyGoalContainer;

        private ViewGroup mNoBodyGoalContainer;

        private ViewGroup mNoSportsGoalContainer;

        private ViewGroup mEmptyHeptagonsContainer;

        /**
         * Built from the adapter's listener when the container is initialized, then handed to the
         * tracking goals container.
         */
        private MultipleClickUtil mMultipleClickUtil;

        /**
         * The header's sub-views are looked up and wired once here. Their visibility is decided on
         * every bind by reloadDashboardGoals.
         */
        public HeaderGoalsViewHolder(View itemView) {
            super(itemView);
            initHeptagonContainer(itemView);
        }

        /**
         * Wires the goals header. Without tracking support it only makes the scroller visible and
         * leaves every field null. With tracking support it finds all sub-containers, sets their
         * texts and click handlers, and, only for a body-goal device, sets up the body composition
         * card.
         */
        private void initHeptagonContainer(final View view) {
            // getWatchDeviceType may return null before the device is known; watchSupportsTracking
            // treats null as no tracking, so this branch is taken then.
            if (!watchSupportsTracking()) {
                final View scrollerView = view.findViewById(R.id.view_scroller);
                scrollerView.setVisibility(View.VISIBLE);
            } else {
                mEmptyHeptagonsContainer = (ViewGroup) view.findViewById(R.id.container_empty_heptagon_views);
                final TextView noSportGoalMessageTextview = ((TextView) mEmptyHeptagonsContainer.findViewById(R.id.empty_goals_message));
                noSportGoalMessageTextview.setText(mContext.getString(R.string.dashboard_empty_card_message));

                mTrackingGoalsContainer = (TTActiveGoalsContainer) view.findViewById(R.id.heptagon_container);
                mBodyGoalContainer = (LinearLayout) view.findViewById(R.id.body_goals_container);

                // Tapping the body goal opens the weekly progress page for the current body
                // composition goal, falling back to FAT when the goal type has no workout type
                // mapping. Nothing happens when no goal is cached.
                mBodyGoalContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BodyCompositionGoal bodyCompositionGoal = MySportsWeb.getInstance().getCurrentBodyCompositionGoal();
                        if (bodyCompositionGoal != null) {
                            WorkoutTracking.Type type = GoalToWorkoutTypeMap.getWorkoutType(bodyCompositionGoal.getType());
                            if (type == null) {
                                type = WorkoutTracking.Type.FAT;
                            }
                            showProgressScreen(GoalFullType.Period.WEEKLY, type, -3);
                        }
                    }
                });

                mNoBodyGoalContainer = (ViewGroup) view.findViewById(R.id.container_no_body_goal_views);
                final TextView noBodyGoalMessageTextview = ((TextView) mNoBodyGoalContainer.findViewById(R.id.no_body_goal_message));
                noBodyGoalMessageTextview.setText(mContext.getString(R.string.no_body_goal_message));

                final TextView laterButton = ((TextView) mNoBodyGoalContainer.findViewById(R.id.no_body_goal_later));
                laterButton.setText(mContext.getString(R.string.no_body_goal_postpone));

                final TextView noBodyGoalConfigureTextview = ((TextView) mNoBodyGoalContainer.findViewById(R.id.no_body_goal_configure));
                noBodyGoalConfigureTextview.setText(mContext.getString(R.string.no_sport_goal_create));

                mNoSportsGoalContainer = (ViewGroup) view.findViewById(R.id.container_no_sport_goal_views);
                final TextView noSportGoalMessage = ((TextView) mNoSportsGoalContainer.findViewById(R.id.no_sport_goal_message));
                noSportGoalMessage.setText(mContext.getString(R.string.no_sport_goal_message));

                final TextView laterSportGoalButton = ((TextView) mNoSportsGoalContainer.findViewById(R.id.no_sport_goal_later));
                laterSportGoalButton.setText(mContext.getString(R.string.no_sport_goal_postpone));

                final TextView noSportGoalConfigureTextview = ((TextView) mNoSportsGoalContainer.findViewById(R.id.no_sport_goal_configure));
                noSportGoalConfigureTextview.setText(mContext.getString(R.string.no_sport_goal_create));

                mWebGoalsContainer = (TTSportGoalsContainer) view.findViewById(R.id.web_goal_container);
                // Finds the web goal active at the current time and opens its progress page. The
                // goal's period is used, the type falls back to ACITVITIES_COUNT when unmapped,
                // and the activity id is mCurrentSportGoalActivityId, which getSportGoalTitle set
                // during the last bind.
                mWebGoalsContainer.setOnHeptagonViewClickListener(new TTSportGoalsContainer.OnHeptagonViewClickListener() {
                    @Override
                    public void onHeptagonClick() {
                        MySportsGoalResponse goal =
                                MySportsWeb.getInstance().getGoals().getActiveWebGoalForDate(
                                        new Timestamp(System.currentTimeMillis()));
                        if (goal != null) {
                            final GoalFullType goalFullType = goal.getFullType();
                            WorkoutTracking.Type type = GoalToWorkoutTypeMap
                                    .getWorkoutType(goal.getType());
                            if (type == null) {
                                type = WorkoutTracking.Type.ACITVITIES_COUNT;
                            }
                            showProgressScreen(
                                    goalFullType.getPeriod(),
                                    type,
                                    mCurrentSportGoalActivityId);
                        }
                    }
                });

                mTrackingGoalsContainer.setCircleGoalTitle(mContext.getString(R.string.dashboard_daily_goals_title));
                mTrackingGoalsContainer.setHeptagonGoalTitle(mContext.getString(R.string.dashboard_weekly_goals_title));

                mTrackingGoalsContainer.setOnHeptagonViewClickListener(new TTActiveGoalsContainer.OnHeptagonViewClickListener() {
                    @Override
                    public void onDailyHeptagonClick() {
                        // Opens the daily progress page for the cached tracking goal. The goal
                        // type, the DAY period, today's date, credentials and the current watch
                        // serial number are passed to UrlProvider2. Nothing opens when no tracking
                        // progress is cached.
                        final GoalTrackingProgress goal = MySportsWeb.getInstance().getGoalTrackingProgress();
                        if (goal != null) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);

                            intent.putExtra("url",
                                    UrlProvider2.getProgressWebPageUrl(
                                            100,
                                            goal.getType().getWebserviceName(),
                                            WorkoutTracking.PeriodType.DAY.getWebserviceName(),
                                            DateHelper.getFormatedTodaysDate(),
                                            MySportsSharedPreferences.getUserAuthorizationScheme(),
                                            MySportsSharedPreferences.getUserAuthorizationToken(),
                                            BleSharedPreferences.getCurrentWatchSerialNumber()));
                            intent.putExtra("loadingState", LoadingState.GOAL_SETTINGS);
                            mContext.startActivity(intent);
                        }
                    }

                    // Same as the daily click but with the WEEK period, so both shapes open one
                    // progress page at different periods.
                    @Override
                    public void onWeeklyHeptagonClick() {
                        final GoalTrackingProgress goal = MySportsWeb.getInstance().getGoalTrackingProgress();
                        if (goal != null) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);

                            intent.putExtra("url",
                                    UrlProvider2.getProgressWebPageUrl(
                                            100,
                                            goal.getType().getWebserviceName(),
                                            WorkoutTracking.PeriodType.WEEK.getWebserviceName(),
                                            DateHelper.getFormatedTodaysDate(),
                                            MySportsSharedPreferences.getUserAuthorizationScheme(),
                                            MySportsSharedPreferences.getUserAuthorizationToken(),
                                            BleSharedPreferences.getCurrentWatchSerialNumber()));
                            intent.putExtra("loadingState", LoadingState.GOAL_SETTINGS);
                            mContext.startActivity(intent);
                        }
                    }
                });

                // The listener reference is read now, so setOnMultipleClickListener must have been
                // called before this holder is created. Reassigning the adapter field afterwards
                // does not reach holders that already exist.
                mMultipleClickUtil = new MultipleClickUtil(mOnMultipleClickListener);
                mTrackingGoalsContainer.setMultipleClickUtil(mMultipleClickUtil);

                // The body composition card is only set up for body-goal devices. On other devices
                // mBodyCompositionCardView stays null, which reloadDashboardGoals checks before
                // using it.
                if (watchSupportsBodyGoals()) {
                    initBodyCompositionCardView(view);
                }
                // These three methods repeat the device-support checks and only apply fonts,
                // underlines and click handlers to views found above. They must run after those
                // fields are assigned.
                initHeptagonEmptyContainer();
                initNoBodyGoalsContainer();
                initNoSportsGoalContainer();
            }
        }

        /**
         * Sets the card's texts and three handlers: the empty card's action opens
         * BiaTutorialActivity, close records a dismissal, and tapping the card opens the weekly
         * body progress page.
         */
        private void initBodyCompositionCardView(final View view) {
            mBodyCompositionCardView = (BodyCompositionCardView) view.findViewById(R.id.body_composition_card_view);
            mBodyCompositionCardView.setTitle(view.getContext().getString(R.string.dashboard_body_composition_title));
            mBodyCompositionCardView.setBodyFatLabel(view.getContext().getString(R.string.dashboard_body_composition_fat));
            mBodyCompositionCardView.setMuscleLabel(view.getContext().getString(R.string.dashboard_body_composition_muscle));
            mBodyCompositionCardView.setEmptyCardMessage(view.getContext().getString(R.string.dashboard_body_composition_start_message));
            mBodyCompositionCardView.setEmptyCardActionLabel(view.getContext().getString(R.string.dashboard_body_composition_start_message_link));

            mBodyCompositionCardView.setOnEmptyCardActionClickListener(new BodyCompositionCardView.OnEmptyCardActionClickListener() {
                @Override
                public void onClick() {
                    Intent i = new Intent(mContext, BiaTutorialActivity.class);
                    mContext.startActivity(i);
                }
            });

            // With a measurement, closing stores that measurement's timestamp.
            // reloadDashboardGoals shows the card again only for a measurement with a later
            // timestamp. Without one, setHideEmptyBodyCompositionCardNow is called, and the empty
            // card is later judged by shouldShowGoalCard against
            // getHiddenEmptyBodyCompositionCardTime.
            mBodyCompositionCardView.setOnCloseClickListener(new BodyCompositionCardView.OnCloseClickListener() {
                @Override
                public void onClose() {
                    Measurements.BodyComposition lastBodyComposition = MySportsWeb.getInstance().getLastBodyComposition();
                    if (lastBodyComposition != null) {
                        MySportsSharedPreferences.saveDismissedBodyCompositionCardTimeStamp(lastBodyComposition.getTimeStampInMilis());
                    } else {
                        MySportsSharedPreferences.setHideEmptyBodyCompositionCardNow();
                    }
                }
            });

            mBodyCompositionCardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BodyCompositionGoal bodyCompositionGoal = MySportsWeb.getInstance().getCurrentBodyCompositionGoal();
                    WorkoutTracking.Type type = null;

                    if (bodyCompositionGoal != null) {
                        type = GoalToWorkoutTypeMap.getWorkoutType(bodyCompositionGoal.getType());
                    }

                    // Unlike the body goal container click, WEIGHT is also replaced by FAT here,
                    // so the card always opens a fat or muscle type page and never a weight one.
                    if (type == null || type == WorkoutTracking.Type.WEIGHT) {
                        type = WorkoutTracking.Type.FAT;
                    }

                    showProgressScreen(GoalFullType.Period.WEEKLY, type, -3);
                }
            });
        }

        /**
         * These accessors serve reloadDashboardGoals. Each returns null when initHeptagonContainer
         * took the non-tracking branch, and the body composition card also stays null on devices
         * without body goals.
         */
        public TTSportGoalsContainer getWebGoalsContainer() {
            return mWebGoalsContainer;
        }

        public TTActiveGoalsContainer getTrackingGoalsContainer() {
            return mTrackingGoalsContainer;
        }

        public BodyCompositionCardView getBodyCompositionCardView() {
            return mBodyCompositionCardView;
        }

        public LinearLayout getBodyGoalContainer() {
            return mBodyGoalContainer;
        }

        public ViewGroup getNoBodyGoalContainer() {
            return mNoBodyGoalContainer;
        }

        public ViewGroup getNoSportsGoalContainer() {
            return mNoSportsGoalContainer;
        }

        public ViewGroup getEmptyHeptagonsContainer() {
            return mEmptyHeptagonsContainer;
        }

        public MultipleClickUtil getmMultipleClickUtil() {
            return mMultipleClickUtil;
        }

        /**
         * The "got it" handler hides the empty-goals view for this holder only and saves nothing.
         * The next reload that finds no tracking progress sets it visible again.
         */
        private void initHeptagonEmptyContainer() {
            if (watchSupportsTracking()) {

                final TextView noSportGoalMessageTextview = ((TextView) mEmptyHeptagonsContainer.findViewById(R.id.empty_goals_message));
                noSportGoalMessageTextview.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));
                final TextView gotItButton = ((TextView) mEmptyHeptagonsContainer.findViewById(R.id.empty_goals_got_it));

                gotItButton.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));
                // The underline span covers the whole text, from 0 to its length, so the label
                // reads as a link. The same pattern is repeated for every text button below.
                SpannableString spanText = new SpannableString(mContext.getString(R.string.dashboard_empty_card_button));
                spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
                gotItButton.setText(spanText);
                gotItButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mEmptyHeptagonsContainer.setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * The "later" handler hides the no-body-goal card and records the time through
         * setHideNoBodyGoalNow. On reload, shouldShowGoalCard keeps the card hidden until 14 days
         * after getHiddenNoBodyGoalTime. The configure handler opens the goal settings page.
         */
        private void initNoBodyGoalsContainer() {
            if (watchSupportsBodyGoals()) {
                final TextView noGoalMessageTextview = ((TextView) mNoBodyGoalContainer.findViewById(R.id.no_body_goal_message));
                noGoalMessageTextview.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));


                TextView laterButton = (TextView) mNoBodyGoalContainer.findViewById(R.id.no_body_goal_later);
                laterButton.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));
                SpannableString spanText = new SpannableString(mContext.getString(R.string.no_body_goal_postpone));
                spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
                laterButton.setText(spanText);
                laterButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mNoBodyGoalContainer.setVisibility(View.GONE);
                        MySportsSharedPreferences.setHideNoBodyGoalNow();
                    }
                });

                TextView configureSportGoalButton = (TextView) mNoBodyGoalContainer.findViewById(R.id.no_body_goal_configure);

                configureSportGoalButton.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));
                SpannableString spanConfigureText = new SpannableString(mContext.getString(R.string.no_body_goal_create));
                spanConfigureText.setSpan(new UnderlineSpan(), 0, spanConfigureText.length(), 0);
                configureSportGoalButton.setText(spanConfigureText);
                configureSportGoalButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openWebViewToEditGoals();
                    }
                });
            }
        }

        /**
         * Opens the goal settings page with the user's credentials in the URL and the
         * GOAL_SETTINGS loading state. Both no-goal cards use this same entry point.
         */
        private void openWebViewToEditGoals() {
            Intent intent = new Intent(mContext, WebViewActivity.class);


            intent.putExtra("url",
                    UrlProvider2.getGoalSettingsUrl(
                            MySportsSharedPreferences.getUserAuthorizationScheme(),
                            MySportsSharedPreferences.getUserAuthorizationToken()));
            intent.putExtra("loadingState", LoadingState.GOAL_SETTINGS);
            // Ask the web view to refresh.
            intent.putExtra("com.obsatro.mysports.extras.webview.refresh", true);
            mContext.startActivity(intent);
        }

        /**
         * Same pattern as the body goal card, for sport goals: "later" hides the card and records
         * the time through setHideNoSportGoalNow, which showNoSportGoalUI then reads through
         * getHiddenNoSportGoalTime. Configure opens the goal settings page.
         */
        private void initNoSportsGoalContainer() {
            if (watchSupportsTracking()) {
                final TextView noGoalMessageTextview = ((TextView) mNoSportsGoalContainer.findViewById(R.id.no_sport_goal_message));
                noGoalMessageTextview.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));

                TextView laterButton = (TextView) mNoSportsGoalContainer.findViewById(R.id.no_sport_goal_later);
                laterButton.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));
                SpannableString spanText = new SpannableString(mContext.getString(R.string.no_sport_goal_postpone));
                spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
                laterButton.setText(spanText);
                laterButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mNoSportsGoalContainer.setVisibility(View.GONE);
                        MySportsSharedPreferences.setHideNoSportGoalNow();
                    }
                });

                TextView configureSportGoalButton = (TextView) mNoSportsGoalContainer.findViewById(R.id.no_sport_goal_configure);

                configureSportGoalButton.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM));
                SpannableString spanConfigureText = new SpannableString(mContext.getString(R.string.no_sport_goal_create));
                spanConfigureText.setSpan(new UnderlineSpan(), 0, spanConfigureText.length(), 0);
                configureSportGoalButton.setText(spanConfigureText);
                configureSportGoalButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openWebViewToEditGoals();
                    }
                });

            }
        }
    }

    /**
     * Main context.
     */
    private Context mContext;

    /**
     * List of items to show in the list.
     */
    CopyOnWriteArrayList<MySportsWeb.RecyclerViewData> mRecyclerViewData;

    /**
     * Multiple click listener.
     */
    private MultipleClickUtil.OnMultipleClickListener mOnMultipleClickListener;

    /**
     * mContext must be assigned before refreshData(), because initialiseDogger may start a
     * background task that uses it.
     */
    public WorkoutListAdapter(Context context) {
        mContext = context;
        refreshData();
    }

    /**
     * Refresh data in the adapter.
     */
    public void refreshData() {
        // Each call takes a new snapshot of the cached rows. Later changes to the cache only show
        // after another refreshData(), while deletes here change only this adapter's copy.
        mRecyclerViewData = new CopyOnWriteArrayList<>(MySportsWeb.getInstance().getRecyclerViewData());
        // When DoggerUpload is already initialized, the change is announced at once. Otherwise the
        // announcement waits until initialiseDogger finishes in the background.
        if (DoggerUpload.isInitialized()) {
            notifyDataSetChanged();
        } else {
            initialiseDogger();
        }
    }

    /**
     * Runs DoggerUpload.init with the application context on an AsyncTask worker thread.
     * onPostExecute runs on the main thread, where notifyDataSetChanged must be called.
     */
    private void initialiseDogger() {
        final AsyncTask<Void, Void, Void> doggerInitTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DoggerUpload.init(mContext.getApplicationContext());
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                notifyDataSetChanged();
                super.onPostExecute(aVoid);
            }
        };
        doggerInitTask.execute();
    }

    /**
     * Returns the row's type field unchanged. It must be one of RECYCLER_TYPE_HEADER (0),
     * RECYCLER_TYPE_WORKOUT (1) or RECYCLER_TYPE_HEADER_GOALS (3); any other value makes
     * onCreateViewHolder and onBindViewHolder throw.
     */
    @Override
    public int getItemViewType(int position) {
        return mRecyclerViewData.get(position).type;
    }

    /**
     * Inflates one layout per row type and wraps it in the matching holder. The cast in
     * onBindViewHolder relies on this pairing: header with HeaderViewHolder, workout with
     * WorkoutViewHolder, goals with HeaderGoalsViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;

        switch (viewType) {

            case RECYCLER_TYPE_HEADER:
                view = inflater.inflate(R.layout.workout_item_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;

            case RECYCLER_TYPE_WORKOUT:
                view = inflater.inflate(R.layout.workout_item, parent, false);
                viewHolder = new WorkoutViewHolder(view);
                break;

            case RECYCLER_TYPE_HEADER_GOALS:
                view = inflater.inflate(R.layout.workout_goals_header, parent, false);
                viewHolder = new HeaderGoalsViewHolder(view);
                break;

            default:
                throw new IllegalStateException("Unknown view holder type:" + viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The switch uses the row's own type field. It must agree with getItemViewType so the
        // holder cast in each case matches the holder created for that type.
        final MySportsWeb.RecyclerViewData data = mRecyclerViewData.get(position);
        switch (data.type) {

            case RECYCLER_TYPE_HEADER: {
                final MySportsWeb.RecyclerViewHeader dataHeader = (MySportsWeb.RecyclerViewHeader)data;
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                headerViewHolder.textView.setText(dataHeader.text);
                break;
            }

            case RECYCLER_TYPE_WORKOUT: {
                final MySportsWeb.RecyclerViewWorkout dataWorkout = (MySportsWeb.RecyclerViewWorkout)data;
                final WorkoutViewHolder workoutViewHolder = (WorkoutViewHolder)holder;

                final Workout dataWorkoutActual = dataWorkout.workout;
                final TTWorkoutItem frontViewHolder = workoutViewHolder.front;

                // Maps the web workout type to the row icon type. For a workout type not listed
                // here, setWorkoutType is not called during this bind.
                switch (dataWorkoutActual.getWorkoutType()) {
                    case MYSPORTS_WORKOUT_TYPE_RUN:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_RUN);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_CYCLE:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_CYCLE);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_SWIM:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_SWIM);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_TREADMILL:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_TREADMILL);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_FREESTYLE:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_FREESTYLE);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_VELO:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_VELO);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_GYM:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_GYM);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_TRAIL_RUNNING:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_TRAIL_RUNNING);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_SKIING:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_SKIING);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_SNOWBOARDING:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_SNOWBOARDING);
                        break;
                    case MYSPORTS_WORKOUT_TYPE_HIKE:
                        frontViewHolder.setWorkoutType(TTWorkoutItem.WorkoutType.WORKOUT_TYPE_HIKE);
                        break;
                }

                frontViewHolder.setDate(dataWorkoutActual.getDate());
                frontViewHolder.setDayName(dataWorkoutActual.getDayName());
                frontViewHolder.setDuration(dataWorkoutActual.getDuration());

                // A non-GPS workout shows energy in kcal or kJ, as the user setting says. Any
                // other workout shows distance in kilometers or miles, as isMetric() says.
                if (dataWorkoutActual.isNonGpsWorkout()) {
                    final boolean isCalorieUnits = MySportsWeb.getInstance().isEnergyUnitCalories();

                    // Non-GPS workouts always show calories
                    final long calory = dataWorkoutActual.getEnergyConverted(isCalorieUnits);
                    final String calorieUnit = isCalorieUnits?
                            mContext.getResources().getString(R.string.dashboard_goal_unit_kcals):
                            mContext.getResources().getString(R.string.dashboard_goal_unit_kjouls);

                    frontViewHolder.setCalories(calory);
                    frontViewHolder.setCalorieUnit(calorieUnit);
                } else {
                    final boolean isMetricUnits = MySportsWeb.getInstance().isMetric();

                    double distance = dataWorkoutActual.getDistanceConverted(isMetricUnits);
                    String distanceUnit = isMetricUnits?
                            mContext.getResources().getString(R.string.unit_label_kilometers):
                            mContext.getResources().getString(R.string.unit_label_miles);
                    frontViewHolder.setDistance(distance);
                    frontViewHolder.setDistanceUnit(distanceUnit);
                }
                frontViewHolder.setWorkoutDurationUnitText(mContext.getResources().getString(R.string.unit_label_duration));
                // Clears any swipe offset a recycled holder kept from open(), so a reused row
                // starts closed.
                frontViewHolder.setTranslationX(0);

                final View backViewHolder = workoutViewHolder.back;
                // The back view copies the front's layout params so both layers have the same
                // size.
                backViewHolder.setLayoutParams(frontViewHolder.getLayoutParams());

                final TextView shareLabel = (TextView) backViewHolder.findViewById(R.id.share_button_label);
                final TextView deleteLabel = (TextView) backViewHolder.findViewById(R.id.delete_button_label);

                shareLabel.setText(mContext.getResources().getString(R.string.button_share));
                deleteLabel.setText(mContext.getResources().getString(R.string.button_delete));
                break;
                }
            case RECYCLER_TYPE_HEADER_GOALS:
                // All header content is rebuilt on every bind, because goal data and dismissal
                // state can change between binds.
                reloadDashboardGoals((HeaderGoalsViewHolder) holder);
                break;

            default:
                throw new IllegalStateException("Unknown view holder type:" + data.type);
        }
    }

    /**
     * Only DURATION counts as a time goal. The goal containers use this flag to format values as
     * time.
     */
    private boolean isTimeGoal(WorkoutTracking.Type type) {
        return type == WorkoutTracking.Type.DURATION;
    }

    /**
     * The daily and weekly labels differ only in their prefix string and in whether the daily or
     * weekly maximum is shown.
     */
    private String createDailyGoalsLabel(GoalTrackingProgress currentGoals) {
        return createGoalsLabel(mContext.getString(R.string.dashboard_daily_goals_value_label), currentGoals, true);
    }

    private String createWeeklyGoalsLabel(GoalTrackingProgress currentGoals) {
        return createGoalsLabel(mContext.getString(R.string.dashboard_weekly_goals_value_label), currentGoals, false);
    }

    /**
     * The web goal label uses the scaled maximum value. Distance and time formatting follow from
     * the goal's metric type, and the unit comes from getWebGoalUnit for that value.
     */
    private String createWebGoalsLabel(GoalWebProgress currentGoals) {
        Float currentGoal = currentGoals.getScaledMaxValue();
        return createGoalsLabel(mContext.getString(R.string.dashboard_goals_value_label),
                currentGoals.getMySportsGoalResponse().getType() == MySportsGoalResponse.MySportsGoalMetricType.ACTIVITIES_DISTANCE,
                currentGoals.getMySportsGoalResponse().getType() == MySportsGoalResponse.MySportsGoalMetricType.ACTIVITIES_TIME,
                currentGoal,
                getWebGoalUnit(currentGoals.getMySportsGoalResponse().getType(), currentGoal));

    }

    /**
     * Builds "prefix value unit". By default the value is truncated to an int: 7.9 steps gives
     * "7". A distance with a fractional part keeps two decimals. A time goal, given in seconds, is
     * turned into hours and minutes, and unitForDisplay is ignored for it.
     */
    private String createGoalsLabel(String labelPrefix, boolean isDistanceGoal, boolean isTimeGoal, float valueToDisplay, String unitForDisplay) {
        String goalLabel = String.format(StringHelper.join(labelPrefix," %1$d %2$s"), (int) valueToDisplay, unitForDisplay);

        // A whole-number distance keeps the integer form: 10.0 km gives "10 km", while 5.5 km
        // gives "5.50 km".
        if (isDistanceGoal && valueToDisplay != (int) valueToDisplay) {
            goalLabel = String.format(StringHelper.join(labelPrefix," %1$.2f %2$s"), valueToDisplay, unitForDisplay);
        } else if (isTimeGoal) {
            // The value is rounded to the nearest minute: 5430 s / 60 = 90.5, which rounds to 91
            // minutes.
            float valueInMinutes = Math.round(valueToDisplay / 60.0f);

            // From 60 minutes up the value is split: 91 minutes gives 1 hour and 31 minutes, shown
            // with the short hours unit and the minutes unit. 60 minutes gives 1 and 0, so only
            // the hours part is printed.
            if (valueInMinutes >= 60) {
                int hours = (int) (valueInMinutes / 60.0f);
                int minutes = (int) valueInMinutes % 60;
                if (minutes == 0) {
                    goalLabel = String.format(StringHelper.join(labelPrefix, " %1$d %2$s"), hours, mContext.getString(
                            R.string.dashboard_goal_unit_hours_short));
                } else {
                    goalLabel = String.format(StringHelper.join(labelPrefix, " %1$d %2$s %3$d %4$s"), hours, mContext.getString(
                            R.string.dashboard_goal_unit_hours_short), minutes, mContext.getString(R.string.dashboard_goal_unit_minutes));
                }
            } else {
                goalLabel = String.format(StringHelper.join(labelPrefix, " %1$d %2$s"), ((int) valueInMinutes), mContext.getString(R.string.dashboard_goal_unit_minutes));
            }
        }
        return goalLabel;
    }


    /**
     * Picks the daily or the weekly maximum, then uses the goal type to decide between distance
     * formatting, time formatting and the plain integer form.
     */
    private String createGoalsLabel(String labelPrefix, GoalTrackingProgress currentGoals, boolean isDailyGoal) {
        WorkoutTracking.Type goalType = currentGoals.getType();
        float valueToDisplay = currentGoals.getMaxWeeklyValue();
        if (isDailyGoal) {
            valueToDisplay = currentGoals.getMaxDailyValue();
        }


        // This unit is looked up with a value of 0, so a DURATION goal would get minutes. For time
        // goals the shared createGoalsLabel ignores it and builds its own units.
        String unitForDisplay = getGoalsUnit(goalType);
        return createGoalsLabel(labelPrefix, goalType == WorkoutTracking.Type.DISTANCE, goalType == WorkoutTracking.Type.DURATION, valueToDisplay, unitForDisplay);
    }

    private String getGoalsUnit(WorkoutTracking.Type goalType) {
        return getGoalsUnit(goalType, 0);
    }

    /**
     * CALORIES follows the energy setting, DISTANCE the metric setting, and DURATION the size of
     * the value. Every other tracking type is labelled in steps.
     */
    private String getGoalsUnit(WorkoutTracking.Type goalType, float valueToDisplay) {
        String unitForDisplay;
        switch (goalType) {
            case CALORIES:
                if (!MySportsWeb.getInstance().isEnergyUnitCalories()) {
                    unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_kjouls);
                } else {
                    unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_kcals);
                }
                break;
            case DISTANCE:
                unitForDisplay = getDistanceUnit();
                break;
            case DURATION:
                unitForDisplay = getDurationUnit(valueToDisplay);
                break;
            default:
                unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_steps);
        }
        return unitForDisplay;
    }

    /**
     * Any web metric type other than time or distance is labelled as a count of activities.
     */
    private String getWebGoalUnit(MySportsGoalResponse.MySportsGoalMetricType goalType, float valueToDisplay) {
        String unitForDisplay;
        switch (goalType) {
            case ACTIVITIES_TIME:
                unitForDisplay = getDurationUnit(valueToDisplay);
                break;
            case ACTIVITIES_DISTANCE:
                unitForDisplay = getDistanceUnit();
                break;
            default:
                unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_activities);
        }
        return unitForDisplay;
    }

    @NonNull
    private String getDistanceUnit() {
        String unitForDisplay;
        if (!MySportsWeb.getInstance().isMetric()) {
            unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_miles);
        } else {
            unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_kilometers);
        }
        return unitForDisplay;
    }

    @NonNull
    private String getDurationUnit(float valueToDisplay) {
        String unitForDisplay;
        // The comparison is strict: 3600 s gives minutes and 3601 s gives hours. The value is
        // assumed to be in seconds.
        if (valueToDisplay > TimeUnit.HOURS.toSeconds(1)) {
            unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_hours);
        } else {
            unitForDisplay = mContext.getString(R.string.dashboard_goal_unit_minutes);
        }
        return unitForDisplay;
    }

    /**
     * Runs only for tracking devices, and on each bind rebuilds three parts: tracking goals
     * (progress or empty view), body goal and body composition card (body-goal devices only), and
     * the web sport goal or its no-goal card.
     */
    private void reloadDashboardGoals(HeaderGoalsViewHolder topViewHolder) {
        if (watchSupportsTracking()) {
            // A holder created while the device type was unknown took the non-tracking branch and
            // has null containers. Initializing here wires it before the getters below are used.
            if (topViewHolder.getTrackingGoalsContainer() == null) {
                topViewHolder.initHeptagonContainer(topViewHolder.itemView);
            }
            GoalTrackingProgress currentGoals = MySportsWeb.getInstance().getGoalTrackingProgress();
            if (currentGoals != null) {
                // A new progress object is built from the cached one, so recalculateValues() below
                // runs on this object and not on the instance the click handlers read.
                GoalTrackingProgress currentGoalsRecalculated = new GoalTrackingProgress(currentGoals);

                //make sure user sees the heptagons
                topViewHolder.getEmptyHeptagonsContainer().setVisibility(View.GONE);
                topViewHolder.getTrackingGoalsContainer().setVisibility(View.VISIBLE);
                // Recalculation happens before any value is read, so the current and maximum
                // values below reflect it.
                currentGoalsRecalculated.recalculateValues();

                WorkoutTracking.Type type = currentGoalsRecalculated.getType();
                float currentDailyGoal = currentGoalsRecalculated.getCurrentDailyValue();
                float currentWeeklyGoal = currentGoalsRecalculated.getCurrentWeeklyValue();
                float maxDailyGoal = currentGoalsRecalculated.getMaxDailyValue();
                float maxWeeklyGoal = currentGoalsRecalculated.getMaxWeeklyValue();

                // getDashBoardTitle looks up the title by the ordinal of the goal type.
                topViewHolder.getTrackingGoalsContainer().setActiveGoalsTitle(getDashBoardTitle(currentGoalsRecalculated.getType()));
                // The unit for each ring is chosen from the value that ring shows, so a daily and
                // a weekly duration can show different units, for example minutes for 1800 s and
                // hours for 7200 s.
                topViewHolder.getTrackingGoalsContainer().setGoalsToCircle(currentDailyGoal, maxDailyGoal, getGoalsUnit(type, currentDailyGoal), isTimeGoal(type));
                topViewHolder.getTrackingGoalsContainer().setCircleGoalsLabel(createDailyGoalsLabel(currentGoalsRecalculated));
                topViewHolder.getTrackingGoalsContainer().setGoalsToHeptagon(currentWeeklyGoal, maxWeeklyGoal, getGoalsUnit(type, currentWeeklyGoal), isTimeGoal(type));
                topViewHolder.getTrackingGoalsContainer().setHeptagonGoalsLabel(createWeeklyGoalsLabel(currentGoalsRecalculated));
            } else {
                // With no tracking progress cached, the empty view is shown again, even if the
                // user pressed "got it" earlier.
                topViewHolder.getEmptyHeptagonsContainer().setVisibility(View.VISIBLE);
                topViewHolder.getTrackingGoalsContainer().setVisibility(View.GONE);
            }

            if (watchSupportsBodyGoals()) {
                BodyCompositionGoal bodyCompositionGoal = MySportsWeb.getInstance().getCurrentBodyCompositionGoal();
                if (bodyCompositionGoal != null) {
                    // The goal view and header are styled on every bind, so a recycled header
                    // always gets the footer label and bold font.
                    final BodyGoalView mUserGoalsView = (BodyGoalView) topViewHolder.getBodyGoalContainer().findViewById(R.id.body_goals);
                    mUserGoalsView.setGoalLabel(mContext.getString(R.string.body_goal_footer));
                    mUserGoalsView.setVisibility(View.VISIBLE);

                    TextView goalHeader = ((TextView) topViewHolder.getBodyGoalContainer().findViewById(R.id.body_goal_header));
                    goalHeader.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_SS_BOLD));
                    goalHeader.setIncludeFontPadding(false);
                    topViewHolder.getBodyGoalContainer().setVisibility(View.VISIBLE);
                    // The values are narrowed to float for BodyGoalView. For weight they are in
                    // kilograms until converted below.
                    float startingValue = (float) bodyCompositionGoal.getInitial();
                    float targetValue = (float) bodyCompositionGoal.getGoal();
                    float currentValue = (float) bodyCompositionGoal.getCurrent();

                    switch (bodyCompositionGoal.getType()) {
                        case BODY_FAT:
                            mUserGoalsView.setUnitText("%");
                            goalHeader.setText(mContext.getString(R.string.body_goal_fat));
                            break;
                        case BODY_MUSCLE:
                            mUserGoalsView.setUnitText("%");
                            goalHeader.setText(mContext.getString(R.string.body_goal_muscle));
                            break;
                        // The unit label is the user's weight preference string. Only the exact
                        // value "lbs" triggers conversion of all three values from kilograms to
                        // pounds, so the bar and its unit agree.
                        case BODY_WEIGHT:
                            mUserGoalsView.setUnitText(MySportsSharedPreferences
                                    .getUser().getUserPreferences().getWeight());
                            if (MySportsSharedPreferences.getUser().getUserPreferences()
                                    .getWeight().equals("lbs")) {
                                startingValue = (float) MeasurementsConverter.convertKgsToPounds(startingValue);
                                targetValue = (float) MeasurementsConverter.convertKgsToPounds(targetValue);
                                currentValue = (float) MeasurementsConverter.convertKgsToPounds(currentValue);
                            }
                            goalHeader.setText(mContext.getString(R.string.body_goal_weight));
                            break;
                        // An unknown goal type hides the container, but setData below still
                        // receives the unconverted values.
                        default:
                            topViewHolder.getBodyGoalContainer().setVisibility(View.GONE);
                            break;
                    }
                    mUserGoalsView.setData(startingValue, targetValue, currentValue);
                    topViewHolder.getBodyGoalContainer().invalidate();
                    topViewHolder.getBodyGoalContainer().requestLayout();
                    // A goal exists, so the no-body-goal prompt is hidden whatever dismissal time
                    // was saved.
                    topViewHolder.getNoBodyGoalContainer().setVisibility(View.GONE);
                } else {
                    // Show no-goal UI
                    topViewHolder.getBodyGoalContainer().setVisibility(View.GONE);

                    // The no-goal card is shown if it was never dismissed (-1) or was dismissed
                    // more than 14 days ago.
                    if (shouldShowGoalCard(MySportsSharedPreferences.getHiddenNoBodyGoalTime())) {
                        topViewHolder.getNoBodyGoalContainer().setVisibility(View.VISIBLE);
                    } else {
                        topViewHolder.getNoBodyGoalContainer().setVisibility(View.GONE);
                    }
                }

                // Show body composition card view
                BodyCompositionCardView bodyCompositionCardView = topViewHolder.getBodyCompositionCardView();
                // The card view is null on devices where initBodyCompositionCardView did not run,
                // so it is only touched after the null check.
                Measurements.BodyComposition lastBodyComposition = MySportsWeb.getInstance().getLastBodyComposition();

                if (bodyCompositionCardView != null) {
                    if (lastBodyComposition != null) {
                        long dismissedBodyCompositionCardTimeStamp =
                                MySportsSharedPreferences.getDismissedBodyCompositionCardTimeStamp();
                        // The card reappears only for a measurement with a later timestamp than
                        // the one stored when it was last closed. Closing it again stores this
                        // measurement's time and hides it until the next one.
                        if (lastBodyComposition.getTimeStampInMilis() > dismissedBodyCompositionCardTimeStamp) {
                            bodyCompositionCardView.setMuscleValuePercent(lastBodyComposition.getMuscle());
                            bodyCompositionCardView.setBodyFatValuePercent(lastBodyComposition.getBodyFat());
                            bodyCompositionCardView.setTimeStampMessage(getBodyCompositionCardTimeStampSubtitle(
                                    lastBodyComposition.getTimeStampInMilis(),
                                    System.currentTimeMillis()
                            ));
                            bodyCompositionCardView.setVisibility(View.VISIBLE);
                        } else {
                            bodyCompositionCardView.setVisibility(View.GONE);
                        }
                    } else {
                        // No last body composition show empty card
                        if (shouldShowGoalCard(MySportsSharedPreferences.getHiddenEmptyBodyCompositionCardTime())) {
                            // Switches the card to its empty state, which points the user to the
                            // tutorial through the empty-card action.
                            bodyCompositionCardView.showEmptyCard();
                            bodyCompositionCardView.setVisibility(View.VISIBLE);
                        } else {
                            bodyCompositionCardView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // getGoals() may be null before goals load. Both that case and a missing active goal
            // or progress lead to the same no-sport-goal UI.
            if (MySportsWeb.getInstance().getGoals() != null) {
                MySportsGoalResponse goal = MySportsWeb.getInstance().getGoals().getActiveWebGoalForDate(new Timestamp(System.currentTimeMillis()));
                GoalWebProgress goalResponse = MySportsWeb.getInstance().getWebGoalTrackingProgress();
                // Both the active goal definition and its progress are needed; if either is null
                // the ring cannot be drawn.
                if (goal != null && goalResponse != null) {
                    final Float currentValue = goalResponse.getScaledCurrentValue();

                    topViewHolder.getNoSportsGoalContainer().setVisibility(View.GONE);
                    topViewHolder.getWebGoalsContainer().setVisibility(View.VISIBLE);

                    // getSportGoalTitle also stores the goal's activity id in
                    // mCurrentSportGoalActivityId, which the web goal click handler later passes
                    // to the progress page.
                    topViewHolder.getWebGoalsContainer().setActiveGoalsTitle(getSportGoalTitle(goal.getFullType().getActivity()));
                    topViewHolder.getWebGoalsContainer().setGoalsToCircle(
                            currentValue,
                            goalResponse.getScaledMaxValue(),
                            getWebGoalUnit(goal.getType(), currentValue),
                            isTimeGoal(GoalToWorkoutTypeMap.getWorkoutType(goal.getType())));
                    topViewHolder.getWebGoalsContainer().setCircleGoalsLabel(createWebGoalsLabel(goalResponse));
                    // The ring title comes from the goal's period; an unlisted period leaves it
                    // empty.
                    String circleGoalTitle = createWebGoalsTitle(goal);
                    topViewHolder.getWebGoalsContainer().setCircleGoalTitle(circleGoalTitle);
                } else {
                    // show no-sport-goal UI
                    showNoSportGoalUI(topViewHolder);
                }
            } else {
                // Show no-sport-goal UI
                showNoSportGoalUI(topViewHolder);
            }
        }
    }

    /**
     * Chooses a relative-time subtitle for the last measurement from two measures: the raw
     * millisecond difference, for "moment ago", and the calendar-day difference of the
     * date-truncated times, for everything else.
     */
    private String getBodyCompositionCardTimeStampSubtitle(long bodyCompositionTimeStamp, long currentTimeInMilis) {
        String subtitle = null;
        // Example: a measurement 10 minutes old gives diff = 600,000 < 900,000, so the result is
        // "moment ago" before days are looked at.
        long diff = currentTimeInMilis - bodyCompositionTimeStamp;
        // Both times are truncated to their dates first, so 23:50 yesterday against 00:10 today
        // counts as 1 day even though only 20 minutes passed. The 15-minute check above still
        // catches that case as "moment ago".
        int timeDifferenceInDays = DateHelper.getTimeDifferenceInDays(
                DateHelper.truncateToDate(new Date(bodyCompositionTimeStamp)),
                DateHelper.truncateToDate(new Date(currentTimeInMilis)));

        Logger.info(TAG, "getTimeDifferenceInDays : timeDifferenceInDays = " + timeDifferenceInDays + " diff= " + diff);

        // If diff < 15 minutes.
        if (diff < FIFTEEN_MINUTES_IN_MILISECONDS) {
            subtitle = mContext.getResources().getString(R.string.dashboard_body_composition_last_measurement_moment_ago);
        } else if (timeDifferenceInDays == 0) {
            // Same day.
            subtitle = mContext.getResources().getString(R.string.dashboard_body_composition_last_measurement_today);
        } else if (timeDifferenceInDays == 1) {
            // Previous day.
            subtitle = mContext.getResources().getString(R.string.dashboard_body_composition_last_measurement_yesterday);
        } else if (timeDifferenceInDays > 1 && timeDifferenceInDays < 7) {
            // Less than a week.
            String subtitleToFormat = mContext.getResources().getString(R.string.dashboard_body_composition_last_measurement_days_ago);
            // For 2 to 6 days the day count fills the format string with the default locale: a
            // measurement 3 calendar days old gives the days-ago text with 3.
            subtitle = String.format(Locale.getDefault(), subtitleToFormat, timeDifferenceInDays);
        } else if (timeDifferenceInDays >= 7 && timeDifferenceInDays < 14) {
            // Between one and two weeks.
            subtitle = mContext.getResources().getString(R.string.dashboard_body_composition_last_measurement_one_week_ago);
        } else {
            // Two weeks or more.
            subtitle = mContext.getResources().getString(R.string.dashboard_body_composition_last_measurement_weeks_ago);
        }

        return subtitle;
    }

    /**
     * Hides the web goal ring. The no-sport-goal prompt appears only when shouldShowGoalCard
     * allows it for the saved "later" time.
     */
    private void showNoSportGoalUI(HeaderGoalsViewHolder topViewHolder) {
        topViewHolder.getWebGoalsContainer().setVisibility(View.GONE);
        if (shouldShowGoalCard(MySportsSharedPreferences.getHiddenNoSportGoalTime())) {
            topViewHolder.getNoSportsGoalContainer().setVisibility(View.VISIBLE);
        } else {
            topViewHolder.getNoSportsGoalContainer().setVisibility(View.GONE);
        }
    }

    /**
     * -1 means the card was never dismissed. Otherwise the card shows only when more than 14 days
     * have passed: dismissed 10 days ago gives false, 15 days ago gives true.
     */
    private boolean shouldShowGoalCard(long dismissedDate) {
        if (dismissedDate == -1) {
            // The goal card was not dismissed.
            return true;
        }

        final long timeDifferenceToHideNoGoalsCard = TimeUnit.MILLISECONDS.convert(NUMBER_OF_DAYS_TO_HIDE_NO_GOALS_CARD,
                TimeUnit.DAYS);
        // The comparison is strict, so exactly 1,209,600,000 ms after dismissal the card is still
        // hidden.
        return System.currentTimeMillis() - dismissedDate > timeDifferenceToHideNoGoalsCard;
    }

    @NonNull
    private String createWebGoalsTitle(MySportsGoalResponse goal) {
        // Maps the goal's period to a localized ring title. An unlisted period keeps the empty
        // string.
        final GoalFullType.Period goalFullTypePeriod = goal.getFullType().getPeriod();
        String circleGoalTitle = "";
        switch (goalFullTypePeriod) {
            case DAILY:
                circleGoalTitle = mContext.getString(R.string.dashboard_daily_goals_title);
                break;
            case WEEKLY:
                circleGoalTitle = mContext.getString(R.string.dashboard_weekly_goals_title);
                break;
            case MONTHLY:
                circleGoalTitle = mContext.getString(R.string.dashboard_monthly_goals_title);
                break;
            case YEARLY:
                circleGoalTitle = mContext.getString(R.string.dashboard_yearly_goals_title);
                break;
            case ALL:
                circleGoalTitle = mContext.getString(R.string.dashboard_all_goals_title);
                break;
        }
        return circleGoalTitle;
    }

    private String getDashBoardTitle(WorkoutTracking.Type goalType) {
        final String[] trackingGoalsTitles = mContext.getResources()
                .getStringArray(R.array.dashboard_titles);
        // The array is indexed by the enum ordinal, so R.array.dashboard_titles must list one
        // title per WorkoutTracking.Type in declaration order. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        return trackingGoalsTitles[goalType.ordinal()];
    }

    /**
     * "all" gives the all-sports title and leaves mCurrentSportGoalActivityId unchanged. Any other
     * value is parsed as an integer activity id that picks a sport-specific title.
     */
    private String getSportGoalTitle(String activity) {
        String sportGoalTitle;
        if (activity.equals("all")) {
            sportGoalTitle = mContext.getResources()
                    .getString(R.string.all_sports_goal);
        } else {
            // The id is reset first, so an activity string that cannot be parsed ends with -1 and
            // falls to the generic sports title.
            mCurrentSportGoalActivityId = -1; //reset activity index
            try {
                mCurrentSportGoalActivityId = Integer.parseInt(activity);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "activity Id " + activity + " in goals from web is not an integer " + e.getMessage());
                //mCurrentSportGoalActivityId keeps its reset value
            }

            // Each listed id picks its own sport goal title; any other id, including -1, uses the
            // generic sports goal string.
            switch (mCurrentSportGoalActivityId) {
                case 0:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.running_goal);
                    break;
                case 1:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.cycling_goal);
                    break;
                case 2:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.swimming_goal);
                    break;
                case 11:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.indoor_cycling_goal);
                    break;
                case 10:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.hiking_goal);
                    break;
                case 7:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.treadmill_goal);
                    break;
                case 8:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.freestyle_goal);
                    break;
                case 9:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.gym_goal);
                    break;
                case 14:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.trail_run_goal);
                    break;
                case 15:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.skiing_goal);
                    break;
                case 16:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.snowboarding_goal);
                    break;
                default:
                    sportGoalTitle = mContext.getResources()
                            .getString(R.string.sports_goal);
                    break;

            }
        }
        return sportGoalTitle;
    }

    @Override
    public int getItemCount() {
        return mRecyclerViewData.size();
    }

    /**
     * Shared by the body goal and body composition clicks and by the web goal click. Builds the
     * progress page URL from activity id, tracking type, period, today's date, credentials and the
     * current watch serial number.
     */
    private void showProgressScreen(GoalFullType.Period goalFullTypePeriod, WorkoutTracking.Type type, int activityType) {
        Intent intent = new Intent(mContext, WebViewActivity.class);

        intent.putExtra("url",
                UrlProvider2.getProgressWebPageUrl(
                        activityType,
                        type.getWebserviceName(),
                        goalFullTypePeriod.getNameForWebProgress(),
                        DateHelper.getFormatedTodaysDate(),
                        MySportsSharedPreferences.getUserAuthorizationScheme(),
                        MySportsSharedPreferences.getUserAuthorizationToken(),
                        BleSharedPreferences.getCurrentWatchSerialNumber()));
        intent.putExtra("loadingState", LoadingState.GOAL_SETTINGS);
        mContext.startActivity(intent);
    }

    /**
     * Prefers the sticky EventBus event for the device type and falls back to the stored device
     * information. It returns null when neither is available, which both support checks handle.
     */
    private WatchDevice.WatchDeviceType getWatchDeviceType() {
        WatchDevice.WatchDeviceType type = EventBus.getDefault().getStickyEvent(WatchDevice.WatchDeviceType.class);
        if (type == null) {
            DeviceInformationObject deviceInformationObject = BleSharedPreferences.getCurrentWatchDeviceInformation();
            if (deviceInformationObject != null) {
                type = deviceInformationObject.getWatchDeviceType();
            }
        }
        return type;
    }

    /**
     * Body goals are tied to the ACTIVITY_BAND type only; a null type compares unequal and gives
     * false.
     */
    private boolean watchSupportsBodyGoals() {
        return getWatchDeviceType() == WatchDevice.WatchDeviceType.ACTIVITY_BAND;
    }

    /**
     * A null type counts as no tracking support, so the goals header stays in its non-tracking
     * layout until the type becomes known.
     */
    private boolean watchSupportsTracking() {
        WatchDevice.WatchDeviceType type = getWatchDeviceType();
        return type == null ? false : type.supportsTracking();
    }

    /**
     * Must be called before the goals header holder is created, because initHeptagonContainer
     * builds its MultipleClickUtil from this field at that time.
     */
    public void setOnMultipleClickListener(MultipleClickUtil.OnMultipleClickListener onMultipleClickListener) {
        mOnMultipleClickListener = onMultipleClickListener;
    }
}
