/*
 * Presents a device-type picker with golf, band and other-watch tiles, plus a footnote link that
 * opens a website URL taken from string resources through ACTION_VIEW. The golf tile hands control
 * to FastnetMigrationUtil.showGolfPairing, while the band and other tiles both call
 * showRedirectActivity. Each time the screen resumes with a stored authorization token and scheme,
 * it may skip the picker. A golf device or a stored golf selection leads to SplashscreenActivity,
 * and otherwise an installed Fastnet app leads to the redirect activity.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;

/**
 * The users can choose from one of the three tiles:
 *
 * - Golf
 * - Band
 * - Other activity watches
 *
 * The Golf tile starts the golf pairing flow, the other two tiles show the redirect activity.
 */
public class FastnetDeviceTypePickerActivity extends BaseActivity
{
    private static final String TAG = "FastnetDeviceTypePickerActivity";

    private ViewGroup mTileGolf;
    private ViewGroup mTileBand;
    private ViewGroup mTileOther;

    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mFootnote;

    private boolean mIsFastnetAppInstalled;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type_picker);

        mIsFastnetAppInstalled = MySportsWeb.getInstance().isFastnetApplicationInstalled();

        mTitle = (TextView) findViewById( R.id.title );
        mTitle.setText( getString( R.string.fastnet_mig_after_title ) );
        mTitle.setTypeface(Typefaces.get( this, Typefaces.Font.GOTHAM_SS_BOLD ));

        mSubtitle = (TextView) findViewById( R.id.subtitle );
        mSubtitle.setText( getString( R.string.fastnet_mig_after_subtitle ) );
        mSubtitle.setTypeface(Typefaces.get( this, Typefaces.Font.GOTHAM_SS_BOOK));

        mFootnote = (TextView) findViewById( R.id.footnote );
        mFootnote.setText( getString( R.string.tap_to_connect_link ));
        mFootnote.setTypeface(Typefaces.get( this, Typefaces.Font.GOTHAM_SS_MEDIUM ));

        // Any app that handles ACTION_VIEW for the URL's scheme can receive this intent.
        mFootnote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSportsSite = new Intent(Intent.ACTION_VIEW);
                openSportsSite.setData( Uri.parse( getString( R.string.url_sports_site ) ) );
                startActivity(openSportsSite);
            }
        } );

        //here we setup the Golf tile:
        mTileGolf = (ViewGroup) findViewById(R.id.tile_golf);
        // Every tile reuses the same child ids, item_device_type_image and item_device_type_text,
        // so each lookup is scoped to that tile's own ViewGroup rather than to the activity.
        mTileGolf.setBackgroundColor( getResources().getColor( R.color.olive_green_light ) );

        ImageView golf = (ImageView) mTileGolf.findViewById(R.id.item_device_type_image);
        golf.setImageResource(R.drawable.ic_small_watch_seagreen);

        TextView tvGolf = (TextView) mTileGolf.findViewById(R.id.item_device_type_text);
        tvGolf.setText( getString( R.string.fastnet_mig_after_golf ) );
        tvGolf.setTextColor ( Color.WHITE );
        tvGolf.setTypeface(Typefaces.get( this, Typefaces.Font.GOTHAM_SS_BOOK));

        mTileGolf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FastnetMigrationUtil.showGolfPairing( FastnetDeviceTypePickerActivity.this );
            }
        });

        //here we setup the Other (activity watches) tile:
        mTileOther = (ViewGroup) findViewById(R.id.tile_other);
        mTileOther.setBackgroundColor( getResources().getColor( R.color.marine_blue ) );

        ImageView other = (ImageView) mTileOther.findViewById(R.id.item_device_type_image);
        other.setImageResource(R.drawable.ic_small_watch_blue);

        TextView tvOther = (TextView) mTileOther.findViewById(R.id.item_device_type_text);
        tvOther.setText( getString( R.string.fastnet_mig_after_other ) );
        tvOther.setTextColor ( Color.WHITE );
        tvOther.setTypeface( Typefaces .get( this, Typefaces.Font.GOTHAM_SS_BOOK ));

        mTileOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FastnetMigrationUtil.showRedirectActivity( FastnetDeviceTypePickerActivity.this );
            }
        });

        //here we setup the Band tile:
        mTileBand = (ViewGroup) findViewById(R.id.tile_band);
        mTileBand.setBackgroundColor( getResources().getColor( R.color.orange_light ) );

        ImageView band = (ImageView) mTileBand.findViewById(R.id.item_device_type_image);
        band.setImageResource(R.drawable.ic_small_tracker_orange);

        TextView tvBand = (TextView) mTileBand.findViewById(R.id.item_device_type_text);
        tvBand.setText(getString(R.string.fastnet_mig_after_band));
        tvBand.setTextColor ( Color.WHITE );
        tvBand.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOOK));

        // The band and other tiles share the same destination, so they differ only in colour, icon
        // and label.
        mTileBand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FastnetMigrationUtil.showRedirectActivity(FastnetDeviceTypePickerActivity.this);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Auto-forwarding applies only when both the token and the scheme are stored; without
        // either one, the picker stays on screen and waits for a tile tap.
        if(MySportsSharedPreferences.getUserAuthorizationToken() != null && MySportsSharedPreferences.getUserAuthorizationScheme() != null)
        {
            //if the user has a related shared pref set or if the currently paired device is a golf device we move forward to the golf flow immediately:
            WatchDevice.WatchDeviceType deviceType = WatchDevice.WatchDeviceType.NONE;

            // NONE is kept when no device information is stored, so it matches none of the golf
            // types and only the stored golf selection or the Fastnet check can apply.
            if(BleSharedPreferences.getCurrentWatchDeviceInformation() != null)
            {
                deviceType = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType();
            }

            // Example: a paired GOLF_WATCH_3 forwards to the golf flow even if the golf selection
            // was never stored, while any non-golf type needs that stored flag.
            if( deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH ||
                    deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_2 ||
                    deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_3 ||
                    MySportsSharedPreferences.getFastnetMigrationRolloutGolfSelected()
            )
            {
                Logger.debug(TAG, "Fastnet: onResume, golf rollout already selected once, so moving to the Golf Lundy");
                Intent golfIntent = new Intent( this, SplashscreenActivity.class);
                // The picker is finished, so Back from the golf flow does not return to it and
                // forward again.
                startActivity( golfIntent );
                finish();
            }
            else if( MySportsWeb.getInstance().isFastnetApplicationInstalled() )
            {
                // This branch runs on every resume that reaches it, so returning to the picker
                // from the redirect activity opens the redirect again while the Fastnet app stays
                // installed.
                Logger.debug(TAG, "Fastnet: onResume, fastnet IS installed on the device");
                FastnetMigrationUtil.showRedirectActivity( this );
            }
        }
    }

    /**
     * All menu callbacks here are empty overrides, so none of those menu entries act on this
     * screen.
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
    protected void onMenuGoals() {

    }

    @Override
    protected void onMenuProgress() {

    }


}
