/*
 * Builds a shareable picture from a workout or a golf round, lets the user swap its background for
 * a camera or gallery photo, and shares the blended result. onCreate reads the extras to choose
 * the mode. initViews then wires that mode's views and fills the metric widgets; for workouts it
 * also requests a GPS trace overlay image, passing this activity as the OkHttp callback. A picked
 * photo returns through onActivityResult, where it is downsized and rotated by its EXIF tag.
 * Sharing hands the path, rotation, visible overlays and metrics to SharingUtil, whose callback
 * saves the bitmap to mImageSharingPath and shares that file.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.fitui.checkbox.TTCheckBox;
import com.obsatro.fitui.roundbutton.RoundButton;
import com.obsatro.fitui.util.ViewUtil;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.SecondaryButton;
import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.KalbarriTextUtil;
import com.obsatro.mysports.util.SharingUtil;
import com.obsatro.mysports.view.TTWorkoutMetric;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.ImageUtils;
import com.obsatro.util.IntentHelper;
import com.obsatro.util.Logger;
import com.obsatro.util.ShareHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;
import com.obsatro.ws.MySportsWebService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Screen that composes and shares the image; it is also the OkHttp Callback for the trace overlay
 * download, so onFailure and onResponse belong to that request.
 */
public class ShareActivity extends SlideInOutActivity implements Callback {

    private static final String TAG = "ShareActivity";

    /**
     * File name of the blended picture handed to the share intent; onCreate joins it to the share
     * directory.
     */
    private static final String TMP_SHARE_IMAGE_NAME = "tmpShareImage.png";
    /**
     * File name for the background photo. The camera output, an http gallery download and the
     * saved golf default all use it, so each overwrites the last.
     */
    private static final String TMP_BACKGROUND_PHOTO_NAME = "tmpBackgroundImage.png";
    /**
     * Request code checked in onActivityResult to recognise the camera or gallery result.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final String CONTENT_SCHEME = "content://";
    private static final String HTTP_SCHEME = "http";

    /**
     * Pixel size and line thickness asked of the web service for the trace overlay, together with
     * mOverlayTrackColor.
     */
    private static final int OVERLAY_IMAGE_WIDTH = 256;
    private static final int OVERLAY_IMAGE_HEIGHT = 256;
    private static final int OVERLAY_IMAGE_COLOUR_WHITE = Color.WHITE;
    private static final int OVERLAY_IMAGE_THICKNESS = 6;

    /**
     * Extra keys. The presence of a workout under PARAM_WORKOUT selects workout mode; otherwise
     * the golf layout is used with the round under PARAM_ROUND.
     */
    public static final String PARAM_WORKOUT = "workoutParam";
    public static final String PARAM_ROUND = "roundParam";

    /**
     * Line limit enforced on the title text by setupEditTextProperties.
     */
    private static final int TOP_TITLE_MAX_LINES = 3;

    private EditText mTopText;
    private ImageView mPhotoView;
    private ImageView mOverlayView;
    private ImageView mTomtomLogo;
    private PrimaryButton mShareButton;
    private RelativeLayout mSharingLayout;
    private View mGradientOverlay;

    private RoundButton mOpenCameraButton;
    private RoundButton mLayersButton;

    private LinearLayout mCourseLayout;
    private TextView mCourseName;
    private ViewGroup mMetricLayout;

    private SecondaryButton mAddPhotoButton;

    private TTCheckBox mMetricsChk;
    private TTCheckBox mTraceChk;
    private TTCheckBox mCourseChk;

    /**
     * True while the overlay options are shown; the layers button, the back icon and onBackPressed
     * all read it to leave edit mode before closing.
     */
    private boolean mEditMode;
    /**
     * EXIF rotation in degrees (0, 90, 180 or 270) of the picked photo, passed to doOverlay with
     * mImagePathOriginal.
     */
    private int mImageRotation;
    private Uri mOutputFileUri;
    /**
     * Bitmap shown in the background view: the bundled default at first, then the downsized and
     * rotated photo.
     */
    private Bitmap mImageBitmap;
    private Bitmap mOverlayBitmap;
    /**
     * File path SharingUtil reads the background from. In golf mode it starts as the saved
     * default; in workout mode it stays null until a photo is picked.
     */
    private String mImagePathOriginal;

    private String mImageSharingPath;

    /**
     * Crop bounds; blendImagesAndShare sets right and bottom to the photo view's size.
     */
    private int mCropTop = 0;
    private int mCropLeft = 0;
    private int mCropRight = 0;
    private int mCropBottom = 0;

    /**
     * Scale computed from the original file and mMaxEdgeSizePx just before blending; it defaults
     * to 1.
     */
    private int mScaleToDraw = 1;
    /**
     * Longest edge in pixels used by ImageUtils.getScaleToDraw when sizing the blended output.
     */
    private int mMaxEdgeSizePx = 2048;

    /**
     * Track colour requested for the overlay, chosen by the flag in sendGetOverlayRequest.
     */
    private int mOverlayTrackColor;

    // Workout metrics
    private TTWorkoutMetric mDistanceMetric;
    /**
     * Workout widgets. The speed or pace slot shows pace or speed depending on the workout type.
     */
    private TTWorkoutMetric mSpeedPaceMetric;
    private TTWorkoutMetric mDurationMetric;

    /**
     * Mode flag set in onCreate from the presence of the workout extra; it selects the layout, the
     * views that exist and the metrics blended.
     */
    private boolean mIsWorkoutSharing;
    private Workout mWorkout;

    // Golf metrics
    private TTWorkoutMetric mMetricGolfGir;
    private TTWorkoutMetric mMetricGolfLongestTee;
    private TTWorkoutMetric mMetricGolfPar;
    private TTWorkoutMetric mMetricGolfTotal;
    /**
     * Golf round from the extras; initMetricsGolf skips all golf metrics when it or its course is
     * null.
     */
    private Round mRound;

    /**
     * Picks the layout from mIsWorkoutSharing, so the flag must be set before the layout is
     * requested.
     */
    @Override
    protected int getLayoutId() {
        return mIsWorkoutSharing ? R.layout.activity_share : R.layout.activity_share_golf;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are read before super.onCreate so that mIsWorkoutSharing is already set
        // whenever the base class asks getLayoutId for the layout. With no extras the flag stays
        // false and golf mode is used.
        Bundle bundle =  getIntent().getExtras();
        if (null != bundle){
            mIsWorkoutSharing = bundle.getSerializable(PARAM_WORKOUT) != null;
            mWorkout = (Workout) bundle.getSerializable(PARAM_WORKOUT);
            mRound = (Round) bundle.getSerializable(PARAM_ROUND);
        }

        // Views can only be looked up after the base onCreate, so initViews follows it.
        super.onCreate(savedInstanceState);
        initViews(bundle);

        // If external storage is missing, the bare file name is used as a relative path instead of
        // failing.
        try {
            mImageSharingPath = PathUtil.getSharePath() + File.separator + TMP_SHARE_IMAGE_NAME;
        } catch (ExternalStorageNotAvailableException e) {
            Logger.warning(TAG, "Unable to create sharing image path. Using default.");
            mImageSharingPath = TMP_SHARE_IMAGE_NAME;
        }
    }

    /**
     * Looks up and wires the views for the current mode. Workout-only and golf-only fields stay
     * null in the other mode, so later code guards on mIsWorkoutSharing or on controls that exist
     * only in one layout.
     */
    private void initViews(Bundle savedInstanceState) {

        mTopText = (EditText) findViewById(R.id.top_text);
        mSharingLayout = (RelativeLayout) findViewById(R.id.share_image_layout);

        // Tapping the picture area closes the soft keyboard left open by the title field.
        mSharingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSharingLayout.getWindowToken(), 0);
            }
        });
        
        setupEditTextProperties(TOP_TITLE_MAX_LINES);
        mOverlayView = (ImageView) findViewById(R.id.overlay_image);
        mTomtomLogo = (ImageView) findViewById(R.id.tomtom_logo);

        // Workout branch: default background, trace checkbox, camera and layers buttons, the
        // overlay request, then the three workout metrics.
        if (mIsWorkoutSharing) {
            // Activity sharing
            mActionBar.setTitle(getResources().getString(R.string.share_title));
            mImageBitmap = BitmapFactory.decodeResource(
                    getApplicationContext().getResources(),
                    R.drawable.sharing_background);

            // Held as a ViewGroup because the workout layout uses a LinearLayout here and the golf
            // layout a RelativeLayout.
            mMetricLayout = (LinearLayout) findViewById(R.id.metric_layout);
            mTraceChk = (TTCheckBox) findViewById(R.id.chk_trace); // trace checkbox
            mTraceChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleTrace(isChecked);
                }
            });

            // Workout metrics
            mDistanceMetric = (TTWorkoutMetric) findViewById(R.id.metric_distance);
            mDurationMetric = (TTWorkoutMetric) findViewById(R.id.metric_duration);
            mSpeedPaceMetric = (TTWorkoutMetric) findViewById(R.id.metric_speed);

            mOpenCameraButton = (RoundButton) findViewById(R.id.open_camera_button);
            mOpenCameraButton.setImage(getResources().getDrawable(R.drawable.bt_camera_add));
            mOpenCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCamera();
                }
            });

            mLayersButton = (RoundButton) findViewById(R.id.layers_button);
            mLayersButton.setImage(getResources().getDrawable(R.drawable.bt_layers));
            mLayersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEditMode) {
                        showShareMode();
                    }
                    else {
                        showEditMode();
                    }
                }
            });

            // GPS trace overlay image
            sendGetOverlayRequest(false);
            // The overlay request above is only sent from this branch, since only workouts have a
            // trace image link.
            initMetricsWorkout();

        } else {
            // Golf score sharing
            mActionBar.setTitle(getResources().getString(R.string.share_golf_title));
            // Golf branch: the background is the bundled golf picture, also written to disk so
            // that blending has an original file path even if no photo is picked.
            mMetricLayout = (RelativeLayout) findViewById(R.id.metric_layout);
            // background image
            mImageBitmap = BitmapFactory.decodeResource(
                    getApplicationContext().getResources(),
                    R.drawable.golf);
            try {
                // Save the background image
                mImagePathOriginal = PathUtil.getSharePath() + File.separator + TMP_BACKGROUND_PHOTO_NAME;
                // On missing storage the exception is logged and mImagePathOriginal keeps the path
                // string, though nothing was written.
                ImageUtils.saveImage(mImageBitmap, mImagePathOriginal, false);
                
            } catch (final ExternalStorageNotAvailableException e) {
                Logger.error(TAG, "No external storage to save sharing");
            }


            // The course checkbox shows or hides the course-name block that is later blended only
            // when visible.
            mCourseChk = (TTCheckBox) findViewById(R.id.chk_course);
            mCourseChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleCourse(isChecked);
                }
            });

            mCourseLayout = (LinearLayout) findViewById(R.id.course_layout);
            mCourseName = (TextView) findViewById(R.id.txt_course_name);
            mMetricGolfPar = (TTWorkoutMetric) findViewById(R.id.metric_par);
            mMetricGolfTotal = (TTWorkoutMetric) findViewById(R.id.metric_total);
            mMetricGolfLongestTee = (TTWorkoutMetric) findViewById(R.id.metric_longest_tee);
            mMetricGolfGir = (TTWorkoutMetric) findViewById(R.id.metric_gir);

            // add photo button
            mAddPhotoButton = (SecondaryButton) findViewById(R.id.btn_add_photo);
            mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCamera();
                }
            });

            // Golf mode shows the white logo variant over the photo.
            mTomtomLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_sport_logo_white));

            initMetricsGolf();
            
        }

        // The background view gets whichever default bitmap the branch above decoded.
        mPhotoView = (ImageView) findViewById(R.id.background_image);
        mPhotoView.setImageBitmap(mImageBitmap);

        // Shared by both modes: the metrics checkbox hides the whole metric block, which then
        // stays out of the blend.
        mMetricsChk = (TTCheckBox) findViewById(R.id.chk_metrics);
        mMetricsChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleMetrics(isChecked);
            }
        });

        mShareButton = (PrimaryButton) findViewById(R.id.btn_social_share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blendImagesAndShare();
            }
        });

        // Forces the picture area to be square before it is first measured for blending.
        setImageLayoutToBeSquare();
        mGradientOverlay = findViewById(R.id.gradient_overlay);
        mGradientOverlay.setBackground(
                getResources().getDrawable(R.drawable.gradient_top_bottom));
        showBackButton();
        mOverlayTrackColor = getResources().getColor(R.color.tomtom_green);

    }

    /**
     * Fills distance, duration and speed or pace from mWorkout, with units from the user's metric
     * setting. Run, treadmill, trail running, hike and unlisted types show pace; velo, freestyle,
     * cycle, skiing, swim and snowboarding show speed; gym hides both speed and distance.
     */
    private void initMetricsWorkout() {
        String dstUnit;
        if (MySportsWeb.getInstance().isMetric()) {
            dstUnit = getApplicationContext().getResources()
                    .getString(R.string.unit_label_kilometers);
        } else {
            dstUnit = getApplicationContext().getResources()
                    .getString(R.string.unit_label_miles);
        }

        String paceUnit;
        if (MySportsWeb.getInstance().isMetric()) {
            paceUnit = getApplicationContext().getResources().getString(
                    R.string.unit_label_pace_metric);
        } else {
            paceUnit = getApplicationContext().getResources().getString(
                    R.string.unit_label_pace_imperial);
        }

        String speedUnit;
        if (MySportsWeb.getInstance().isMetric()) {
            speedUnit = getApplicationContext().getResources().getString(
                    R.string.unit_label_speed_metric);
        } else {
            speedUnit = getApplicationContext().getResources().getString(
                    R.string.unit_label_speed_imperial);
        }

        // Distance is converted by the workout itself for the chosen unit system; only the label
        // is picked here.
        mDistanceMetric.setDecimalMetric(mWorkout.getDistanceConverted(MySportsWeb.getInstance()
                .isMetric()));

        mDistanceMetric.setUnit(dstUnit);
        mDurationMetric.setTimeMetric(mWorkout.getDuration());
        mDurationMetric.setUnit(getResources().getString(R.string.hrs_text));

        boolean isMetricUnit = MySportsWeb.getInstance().isMetric();
        switch (mWorkout.getWorkoutType()) {
            case MYSPORTS_WORKOUT_TYPE_RUN:
                mSpeedPaceMetric.setStringMetric(mWorkout.getPace(isMetricUnit));
                mSpeedPaceMetric.setUnit(paceUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_TREADMILL:
                mSpeedPaceMetric.setStringMetric(mWorkout.getPace(isMetricUnit));
                mSpeedPaceMetric.setUnit(paceUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_VELO:
                mSpeedPaceMetric.setDecimalMetric(mWorkout.getSpeed(isMetricUnit));
                mSpeedPaceMetric.setUnit(speedUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_TRAIL_RUNNING:
                mSpeedPaceMetric.setStringMetric(mWorkout.getPace(isMetricUnit));
                mSpeedPaceMetric.setUnit(paceUnit);
                break;
            // Gym workouts have no distance-based values, so both widgets are removed from the
            // layout instead of shown empty.
            case MYSPORTS_WORKOUT_TYPE_GYM:
                mSpeedPaceMetric.setVisibility(View.GONE);
                mDistanceMetric.setVisibility(View.GONE);
                break;
            case MYSPORTS_WORKOUT_TYPE_FREESTYLE:
                mSpeedPaceMetric.setDecimalMetric(mWorkout.getSpeed(isMetricUnit));
                mSpeedPaceMetric.setUnit(speedUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_CYCLE:
                mSpeedPaceMetric.setDecimalMetric(mWorkout.getSpeed(isMetricUnit));
                mSpeedPaceMetric.setUnit(speedUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_SKIING:
                mSpeedPaceMetric.setDecimalMetric(mWorkout.getSpeed(isMetricUnit));
                mSpeedPaceMetric.setUnit(speedUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_HIKE:
                mSpeedPaceMetric.setStringMetric(mWorkout.getPace(isMetricUnit));
                mSpeedPaceMetric.setUnit(paceUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_SWIM:
                mSpeedPaceMetric.setDecimalMetric(mWorkout.getSpeed(isMetricUnit));
                mSpeedPaceMetric.setUnit(speedUnit);
                break;
            case MYSPORTS_WORKOUT_TYPE_SNOWBOARDING:
                mSpeedPaceMetric.setDecimalMetric(mWorkout.getSpeed(isMetricUnit));
                mSpeedPaceMetric.setUnit(speedUnit);
                break;
            // Any type not listed falls back to pace.
            default:
                mSpeedPaceMetric.setStringMetric(mWorkout.getPace(isMetricUnit));
                mSpeedPaceMetric.setUnit(paceUnit);
                break;
        }
    }

    /**
     * Fills the golf widgets from mRound: course name, par result, total score, longest shot and
     * greens in regulation.
     */
    private void initMetricsGolf() {
        if (mRound != null && mRound.getCourse() != null) {
            mCourseName.setText(mRound.getCourse().getCourseName());

            String par = KalbarriTextUtil.getParDisplayValue(mRound.getParResult());
            mMetricGolfPar.setStringMetric(par);
            mMetricGolfPar.setUnit(getResources().getString(R.string.share_golf_unit_par));

            mMetricGolfTotal.setStringMetric(String.valueOf(mRound.getRoundScore()));
            mMetricGolfTotal.setUnit(getResources().getString(R.string.share_golf_unit_total));

            // A longest-shot value of -1 is treated as no shot and becomes 0, which later shows as
            // "-".
            float longestDistance = mRound.getLongestShotDistance();
            if (longestDistance == -1.0f) {
                longestDistance = 0.0f;
            }

            String unit = getResources().getString(R.string.round_tab_shots_meter);
            if (!MySportsWeb.getInstance().isMetric()) {
                unit = getResources().getString(R.string.round_tab_shots_yards);
                // Metres to yards by 1.0936 for non-metric users: 200 m gives 218.72, rounded to
                // 219.
                longestDistance = longestDistance * 1.0936f;
            }
            // Math.round returns an int that is stored back in the float, so the int cast below
            // drops nothing.
            longestDistance = Math.round(longestDistance);

            // Only a positive distance gets a number and the unit prefix; 0 shows "-" with the
            // label alone.
            if (longestDistance > 0) {
                mMetricGolfLongestTee.setStringMetric(String.valueOf((int)longestDistance));
                mMetricGolfLongestTee.setUnit(unit + " " + getResources().getString(R.string.share_golf_unit_longest_tee));
                mMetricGolfLongestTee.removeUnitLeftMargin();
            } else {
                mMetricGolfLongestTee.setStringMetric("-");
                mMetricGolfLongestTee.setUnit(getResources().getString(R.string.share_golf_unit_longest_tee));
            }

            // Shows greens in regulation against the course's hole count, for example 12/18.
            mMetricGolfGir.setStringMetric(
                            String.format(Locale.getDefault(),
                            "%d/%d",
                            mRound.getGirHolesCount(),
                            mRound.getCourse().getNumberOfHoles()));
            mMetricGolfGir.setUnit(getResources().getString(R.string.share_golf_unit_gir));

        }
    }

    /**
     * Asks the web service for the trace image at the fixed size and thickness. The flag picks the
     * theme green when true or white when false; the chosen colour is stored in mOverlayTrackColor
     * before the request.
     */
    private void sendGetOverlayRequest(boolean start) {
        if (start) {
            mOverlayTrackColor = getResources().getColor(R.color.tomtom_green);
        } else {
            mOverlayTrackColor = OVERLAY_IMAGE_COLOUR_WHITE;
        }

        MySportsWebService.getInstance().getActivityGpsTraceOverlayImage(
                mWorkout.getImageLink(),
                OVERLAY_IMAGE_WIDTH,
                OVERLAY_IMAGE_HEIGHT,
                mOverlayTrackColor,
                OVERLAY_IMAGE_THICKNESS,
                this);
    }

    /**
     * A failed download is only logged; the overlay view keeps its previous image.
     */
    @Override
    public void onFailure(Request request, IOException e) {
        Logger.warning(TAG, "Get image overlay request failed!");
        Logger.exception(e);
    }

    /**
     * Runs on OkHttp's callback thread, so the stream is decoded here and only the setImageBitmap
     * call is posted to the UI thread.
     */
    @Override
    public void onResponse(Response response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {

            // The stream is closed in finally even if decoding throws, and the exception then
            // propagates to OkHttp.
            BufferedInputStream bufferedInputStream =
                    new BufferedInputStream(response.body().byteStream());
            try {
                mOverlayBitmap = BitmapFactory.decodeStream(bufferedInputStream);
            } finally {
                bufferedInputStream.close();
            }

            // Views may only be touched on the UI thread, hence the post.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOverlayView.setImageBitmap(mOverlayBitmap);
                }
            });
        } else {
            Logger.warning(TAG, "Get image overlay Failure" + response);
        }
    }

    /**
     * Makes the share area square by copying its width into its height. The drawing cache is
     * enabled on it at the same time.
     */
    private void setImageLayoutToBeSquare() {
        mSharingLayout.setDrawingCacheEnabled(true);
        // The listener runs after every layout pass. Setting new params starts one more pass,
        // after which width equals height and the check stops the loop.
        mSharingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams mParams =
                                (RelativeLayout.LayoutParams) mSharingLayout.getLayoutParams();
                        if (mSharingLayout.getWidth() != mSharingLayout.getHeight()) {
                            mParams.height = mSharingLayout.getWidth();
                            mParams.width = mSharingLayout.getWidth();
                            mSharingLayout.setLayoutParams(mParams);
                            mSharingLayout.postInvalidate();
                        }
                    }
                });
    }

    /**
     * Builds the camera output URI in the share directory and launches a chooser offering both
     * camera and gallery. With no external storage the URI stays null and the intent is still
     * launched.
     */
    private void startCamera() {
        // Cleared first so a failed lookup cannot leave the URI of a previous launch.
        mOutputFileUri = null;
        try {
            File file = new File(PathUtil.getSharePath(), TMP_BACKGROUND_PHOTO_NAME);
            mOutputFileUri = Uri.fromFile(file);
            
        } catch (final ExternalStorageNotAvailableException e) {
            Logger.error(TAG, "No external storage to save sharing");
            
        }

        Intent intent = IntentHelper.getCameraAndGalleryIntent(
                mOutputFileUri,
                getResources().getString(R.string.complete_action_text),
                getApplicationContext());

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Edit mode shows the metrics and trace checkboxes. mTraceChk exists only in workout mode, and
     * edit mode is reached only through the workout layers button.
     */
    private void toggleOverlayOptions(boolean enable) {
        mMetricsChk.setVisibility(enable ? View.VISIBLE : View.GONE);
        mTraceChk.setVisibility(!enable ? View.GONE : View.VISIBLE);
    }

    private void toggleShareButton(boolean enable) {
        mShareButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides or shows the metric block. In golf mode it also moves the course name block, using a
     * different bottom margin for each state.
     */
    private void toggleMetrics(boolean isChecked) {
        mMetricLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if(!mIsWorkoutSharing){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCourseLayout.getLayoutParams();
            float margin = isChecked ? getResources().getDimension(R.dimen.margin_bottom_sharing_golf_course_metrics_on) : getResources().getDimension(R.dimen.margin_bottom_sharing_golf_course_metrics_off);
            // The margin resource in pixels is divided by the density to get dp, cast down to a
            // whole dp, then turned back into pixels: 50 px at density 3 gives 16 dp.
            margin = margin / getResources().getDisplayMetrics().density;
            params.bottomMargin = ViewUtil.dpToPx(this, (int) margin);
            mCourseLayout.setLayoutParams(params);
        }
    }

    private void toggleCourse(boolean isChecked) {
        mCourseLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a visible overlay view is passed to the blend, so hiding the trace here also removes it
     * from the shared image.
     */
    private void toggleTrace(boolean isChecked) {
        mOverlayView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }


    /**
     * Only successful results for REQUEST_IMAGE are handled; a cancelled pick leaves the current
     * background and path untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK){
            // The Handler is created on the UI thread, so the posted work runs there after
            // onActivityResult returns.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String selectedImagePath = null;
                    // A camera result is read from the file whose URI startCamera passed; a
                    // gallery result is resolved from the returned data URI.
                    if (IntentHelper.isCameraIntent(data)) {
                        // The camera result path comes from the URI built in startCamera. It
                        // stays null when external storage was unavailable.
                        selectedImagePath = mOutputFileUri != null ? mOutputFileUri.getPath() : null;
                    } else {
                        selectedImagePath = getImagePathFromGallery(data);
                    }

                    // This is stored even when it is null, such as when external storage is
                    // unavailable. Blending then receives a null original path.
                    mImagePathOriginal = selectedImagePath;
                    // Replaces mImageBitmap with the downsized, EXIF-rotated photo when the path
                    // is not null.
                    processImageFromCamera(selectedImagePath);

                    // Shows the new bitmap and, in workout mode, requests the trace overlay again
                    // with the white track colour.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // change the overlay color on image selection
                            if(mIsWorkoutSharing) {
                                sendGetOverlayRequest(false);
                            }

                            mPhotoView.setImageBitmap(mImageBitmap);
                        }
                    });
                }
            });
        }
    }

    private String getImagePathFromGallery(final Intent data) {
        String path;
        if (data.getDataString().startsWith(CONTENT_SCHEME)){
            path = ImageUtils.getImagePathFromCursosUri(data.getData(), getApplicationContext());
        } else if (data.getDataString().startsWith(HTTP_SCHEME)) {
            try {
                path = PathUtil.getSharePath() + File.separator + TMP_BACKGROUND_PHOTO_NAME;
                DiskUtils.getFileFromHttpRequest(data.getDataString(), path);
            } catch (ExternalStorageNotAvailableException e){
                path = null;
                Logger.error(TAG, e.getMessage());
            }
        }else{
            path = data.getData().getPath();
        }
        return path;
    }

    /**
     * Only a non-null path reaches rotateImage.
     */
    private void processImageFromCamera(String outputFilePath) {
        if (outputFilePath != null) {
            rotateImage(outputFilePath);
        }
    }

    /**
     * Loads the photo at the share area's size, then rotates it by the EXIF orientation tag.
     */
    private void rotateImage(String outputFilePath) {

        // When the path is null, the image is skipped, and mImageBitmap keeps the previous
        // background.
        if (outputFilePath == null){
            Logger.error(TAG, "outputFilePath is NULL");
            
        } else {
            // Downsizing to the share area's size bounds memory use for the on-screen bitmap;
            // full-size blending reads the file again via mImagePathOriginal.
            mImageBitmap = ImageUtils.getDownsizedBitmap(outputFilePath,
                                                         mSharingLayout.getWidth(),
                                                         mSharingLayout.getHeight(),
                                                         false);
            ExifInterface exif;
            try {
                exif = new ExifInterface(outputFilePath);
                int orientationData = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // This is reset after the EXIF header is read. If ExifInterface throws, the catch
                // resets it to 0, and the new bitmap is left downsized but unrotated.
                mImageRotation = 0;

                // Only the three plain rotations are applied. Other orientation values, including
                // mirrored ones, leave the bitmap as loaded with rotation 0.
                switch (orientationData) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mImageRotation = 90;
                        mImageBitmap = ImageUtils.rotateImage(mImageBitmap, mImageRotation);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mImageRotation = 180;
                        mImageBitmap = ImageUtils.rotateImage(mImageBitmap, mImageRotation);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        mImageRotation = 270;
                        mImageBitmap = ImageUtils.rotateImage(mImageBitmap, mImageRotation);
                        break;
                    default:
                        break;
                }

            } catch (IOException e) {
                mImageRotation = 0;
                e.printStackTrace();
            }
        }
    }

    /**
     * Enters edit mode: shows the overlay checkboxes, hides the share button and changes the
     * title. The right action-bar text is set empty with a listener that does nothing.
     */
    private void showEditMode() {
        mEditMode = true;
        toggleOverlayOptions(true);
        toggleShareButton(false);
        mActionBar.setTitle(getResources().getString(R.string.overlay_title));
        mActionBar.setRightText("",
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Leaves edit mode, reversing each change made by showEditMode.
     */
    private void showShareMode() {
        mEditMode = false;
        toggleOverlayOptions(false);
        toggleShareButton(true); 
        mActionBar.setTitle(getResources().getString(R.string.share_title));
        mActionBar.setRightText("",
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Shares the file at mImageSharingPath rather than the bitmap itself, so onPostBlending must
     * save it first. A null result shares nothing.
     */
    private void share(Bitmap image) {
        if (image != null) {
            ShareHelper.shareFromPublicPath(this, mImageSharingPath);
        }
    }
    
    /**
     * The base activity's menu callbacks are left empty on this screen.
     */
    @Override
    protected void onMenuWatchStatus() { }

    @Override
    protected void onMenuActivities() { }

    @Override
    protected void onMenuProgress() { }

    @Override
    protected void onMenuGoals() { }

    @Override
    protected void onMenuAccount() { }

    @Override
    protected void onMenuDataSettings() { }

    @Override
    protected void onMenuPreferences() { }

    @Override
    protected void onMenuAbout() { }

    @Override
    protected void onMenuScoreHistory() { }

    @Override
    protected void onMenuCourseUpdates() { }
    
    @Override
    protected void onMenuDeviceStatus() { }

    /**
     * The back icon first leaves edit mode and only closes the screen from share mode, matching
     * onBackPressed.
     */
    @Override
    public void showBackButton() {
        SquareImageView backButtonView = getBackButtonView();
        mActionBar.setLeftIcon(backButtonView,
                new View.OnClickListener() { @Override public void onClick(final View view) {
                    if (mEditMode) {
                        showShareMode();
                    }
                    else {
                        finish();
                    }     }
        });
    }

    @Override
    public void onBackPressed() {
        if (mEditMode) {
            showShareMode();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Caps the title at maxNumberOfLines. A text change that wraps past the limit is undone by
     * restoring the text saved before the change, and key events are swallowed while the field is
     * over the limit.
     */
    private void setupEditTextProperties(final int maxNumberOfLines) {
        mTopText.setLines(maxNumberOfLines);
        mTopText.setMaxLines(maxNumberOfLines);

        mTopText.addTextChangedListener(new TextWatcher() {
            // Text as it was just before the latest change, used to undo an edit that adds a line.
            private String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Line count is checked after the change so wrapped lines count as well as
                // explicit newlines. For example, typing a fourth line with a limit of 3 restores
                // the earlier text.
                int currentNumberOfLines = mTopText.getLineCount();
                if (currentNumberOfLines > maxNumberOfLines) {
                    mTopText.setText(text);
                    // setText re-enters beforeTextChanged, which overwrites text, so the field's
                    // own length puts the cursor after the last restored character.
                    mTopText.setSelection(mTopText.length());
                }
            }
        });
        
        // Blocks key events once the line limit is exceeded (e.g. with a physical keyboard)
        mTopText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText editText = (EditText) v;
                int currentNumberOfLines = editText.getLineCount();
                
                // Returning true consumes the key so it never reaches the field.
                if (currentNumberOfLines > maxNumberOfLines) {
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Gathers what is visible and blends it off the click handler. The scale is taken from the
     * original file against 2048 px, the overlay view is passed only if shown, and the metric
     * widgets only if their block is shown. Blending runs in a posted Runnable, and the callback
     * leads to save and share.
     */
    private void blendImagesAndShare() {

        // Stores the photo view's current size as the right and bottom crop bounds.
        mCropRight = mPhotoView.getWidth();
        mCropBottom = mPhotoView.getHeight();

        mScaleToDraw = ImageUtils.getScaleToDraw(mImagePathOriginal, mMaxEdgeSizePx);

        final ImageView overlayView = (mOverlayView.getVisibility() == View.VISIBLE) ? mOverlayView
                : null;
        
        // The array order sets the order of metrics handed to the blender: distance, duration,
        // speed for workouts; total, par, longest tee, greens in regulation for golf.
        TTWorkoutMetric[] metrics = null;
        if (mMetricLayout.getVisibility() == View.VISIBLE) {
            if (mIsWorkoutSharing){
                metrics = new TTWorkoutMetric[] {mDistanceMetric, mDurationMetric, mSpeedPaceMetric};
            }else{
                metrics = new TTWorkoutMetric[] {mMetricGolfTotal,mMetricGolfPar, mMetricGolfLongestTee, mMetricGolfGir} ;
            }
        }

        final Rect cropRect =  null;
        
        // Copied to a final local so the anonymous Runnable can capture it.
        final TTWorkoutMetric[] metricsTmp = metrics;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    SharingUtil overlay = new SharingUtil(getApplicationContext(), mIsWorkoutSharing);
                    // The course name is blended only for golf and only while its block is
                    // visible; null tells SharingUtil to leave it out.
                    if(!mIsWorkoutSharing && mCourseLayout.getVisibility() == View.VISIBLE ) {
                        overlay.setGolfCourseName(mCourseName);
                    } else {
                        overlay.setGolfCourseName(null);
                    }
                    // SharingUtil receives the layout, original path, title, optional overlay,
                    // logo, metrics, scale and rotation. The crop rectangle passed is null.
                    overlay.doOverlay(mSharingLayout,
                            mImagePathOriginal, mTopText, overlayView, mTomtomLogo, metricsTmp,
                            mScaleToDraw, mImageRotation, cropRect, new SharingUtil.IImageBlendingListener() {
                                @Override
                                public void onBlendingDone(final Bitmap result) {
                                    onPostBlending(result);
                                }
                            });
                } catch (Exception e) {
                    // Any blending error is only logged, so nothing is shared and the screen stays
                    // as it was.
                    Logger.exception(e);
                }
            }
        });
    }

    /**
     * The blend callback may arrive off the UI thread, so save and share are posted to it. Saving
     * comes first because share reads the file from mImageSharingPath.
     */
    private void onPostBlending(final Bitmap result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageUtils.saveImage(result, mImageSharingPath, false);
                share(result);
            }
        });
    }

}
