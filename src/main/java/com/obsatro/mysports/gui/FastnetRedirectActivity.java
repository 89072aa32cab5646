/*
 * Shows a redirect screen whose link starts the Fastnet app when it is installed, or opens its
 * Google Play page when it is not. When the FASTNET_REDIRECT_LINK_GOLF extra is true,
 * initRedirectGolf also adjusts margins and link text and wires a second link to golf pairing.
 * initRedirectGolf must run after initRedirect, which assigns mImage, mSubtitle and mLink. Back,
 * reached from the cancel button too, clears the golf-selected rollout preference and then either
 * finishes the affine activities (golf mode) or returns to the previous screen. The menu callbacks
 * inherited from SlideInOutActivity do nothing here.
 */
package com.obsatro.mysports.gui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;

public class FastnetRedirectActivity extends SlideInOutActivity {

    public static final String TAG = "FastnetRedirectActivity";
    public static final String FASTNET_REDIRECT_LINK_GOLF = "fastnet_redirect_link_golf";

    private TextView mSubtitle;
    private ImageView mImage;
    private TextView mLink;
    private TextView mTitle;
    private TextView mLinkGolf;
    private TextView mCancel;

    /**
     * Taken from the intent in onCreate. It decides both whether the golf link is set up and how
     * back exits.
     */
    private boolean mRedirectLinkGolfEnabled = false;

    private ViewGroup mGroupRedirect;
    private ViewGroup mGroupRedirectGolf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fastnet_redirect);

        mRedirectLinkGolfEnabled = getIntent().getBooleanExtra(FASTNET_REDIRECT_LINK_GOLF, false);

        mGroupRedirect = (ViewGroup) findViewById(R.id.container_fastnet_redirect);
        mGroupRedirectGolf = (ViewGroup) mGroupRedirect.findViewById(R.id.layout_link_connect_golf);

        mCancel = (TextView) (findViewById(R.id.cancel));
        mCancel.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes cancel through onBackPressed, so it gets the same preference reset and
                // the same golf-dependent exit.
                onBackPressed();
            }
        });

        mTitle = (TextView) (findViewById(R.id.title));
        mTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));

        // Must come before initRedirectGolf, which reads the mImage, mSubtitle and mLink fields
        // set in initRedirect.
        initRedirect();

        if (mRedirectLinkGolfEnabled) {
            Logger.debug(TAG, "Fastnet: Link Redirect Golf Enabled");
            initRedirectGolf();
        }

    }


    private void initRedirect() {

        mGroupRedirect.setVisibility(View.VISIBLE);

        mTitle.setText(getString(R.string.fastnet_mig_eol_title));

        mSubtitle = (TextView) mGroupRedirect.findViewById(R.id.subtitle);
        mSubtitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOOK));

        mImage = (ImageView) mGroupRedirect.findViewById(R.id.image);
        mImage.setImageResource(R.drawable.il_splash_characters);

        mLink = (TextView) mGroupRedirect.findViewById(R.id.take_me_there);
        mLink.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the app is installed, this activity finishes after starting it. On the Play
                // Store path it stays open and the nag-redirected event is recorded instead.
                if (MySportsWeb.getInstance().isFastnetApplicationInstalled()) {
                    FastnetMigrationUtil.startFastnetApp(FastnetRedirectActivity.this);
                    FastnetRedirectActivity.this.finish();
                } else { // open Fastnet Google Play page
                    Logger.debug(TAG, "Fastnet: Redirecting to Google Play");
                    MySportsWeb.getInstance().redirectToGooglePlayFastnet();
                    FastnetMigrationUtil.fabricFnMigrationNagRedirected();
                }
            }
        });
    }

    private void initRedirectGolf() {

        // With the app installed, the image gets a bottom margin, the golf link group's margins
        // are zeroed and the main link switches to its open text. Otherwise the image is removed
        // and the subtitle is pushed down.
        if (MySportsWeb.getInstance().isFastnetApplicationInstalled()) {

            final ViewGroup groupLink = (ViewGroup) findViewById(R.id.layout_link_connect_golf);

            final ViewGroup.MarginLayoutParams paramsImg = (ViewGroup.MarginLayoutParams) mImage.getLayoutParams();
            // getDimension returns pixels as a float, and the int cast truncates any fraction.
            paramsImg.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.fastnet_redirect_image_bottom_margin));

            final ViewGroup.MarginLayoutParams paramsLink = (ViewGroup.MarginLayoutParams) groupLink.getLayoutParams();
            paramsLink.setMargins(0, 0, 0, 0);

            mLink.setText(R.string.fastnet_mig_redirect_open);

        } else {
            mImage.setVisibility(View.GONE);
            // The subtitle's top margin becomes three times the dimension, and its other margins
            // become 0; for example, a 16px dimension gives 48px.
            final float multiplier = 3.0f;
            final float newTopMargin =
                    getResources().getDimension(R.dimen.fastnet_welcome_subtitle_top_margin) * multiplier;
            final ViewGroup.MarginLayoutParams params
                    = (ViewGroup.MarginLayoutParams) mSubtitle.getLayoutParams();
            params.setMargins(0, (int) newTopMargin, 0, 0);
        }

        mLinkGolf = (TextView) mGroupRedirect.findViewById(R.id.link_connect_golf);
        mLinkGolf.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
        mLinkGolf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "Fastnet: Redirecting to Home Screen => Connect to Golf Watch");
                // The golf link stays available on both branches above, handing off to golf
                // pairing with this activity as context.
                FastnetMigrationUtil.showGolfPairing(FastnetRedirectActivity.this);
            }
        });

    }

    /**
     * Converts dp to pixels with the display metrics and truncates the result; for example, 10dp
     * at density 1.5 gives 15.
     */
    private int dpToPx(final float dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                getResources().getDisplayMetrics());
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {

        // Cleared on every back path, including cancel, before choosing how to leave.
        MySportsSharedPreferences.setFastnetMigrationRolloutGolfSelected(false);

        if (mRedirectLinkGolfEnabled) {
            Logger.debug(TAG, "Fastnet: BACK: exiting app.");
            // finishAffinity finishes this activity and the activities below it in the task that
            // share its affinity, rather than returning to a previous screen.
            finishAffinity();
        }
        else {
            Logger.debug(TAG, "Fastnet: BACK: going back to picker.");
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Menu hooks that SlideInOutActivity requires; this screen leaves each one empty.
     */
    @Override
    protected void onMenuScoreHistory() {
    }

    @Override
    protected void onMenuAbout() {
    }

    @Override
    protected void onMenuDataSettings() {
    }

    @Override
    protected void onMenuActivities() {
    }

    @Override
    protected void onMenuProgress() {
    }

    @Override
    protected void onMenuGoals() {
    }

    @Override
    protected void onMenuWatchStatus() {
    }

    @Override
    protected void onMenuDeviceStatus() {
    }

    @Override
    protected void onMenuCourseUpdates() {
    }

    @Override
    protected void onMenuAccount() {
    }

    @Override
    protected void onMenuPreferences() {
    }

}
