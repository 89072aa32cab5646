/*
 * Runs a five-page swipeable tutorial in which each page shows a caption and a still frame, while
 * one shared VideoView plays the clip for the current page. The pager adapter builds pages on
 * demand and tags each page with its index, so playVideo, stopCurrentVideo and the two frame
 * helpers can find the current page's still through findViewWithTag. Playback follows the pager's
 * scroll state and the activity lifecycle. Dragging or pausing stops the clip and restores the
 * still. Going idle or resuming starts the clip and schedules the still to be hidden half a second
 * later on a main-thread handler.
 */
package com.obsatro.mysports.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.fragment.AlertFullScreenDialogFragment;
import com.obsatro.mysports.view.MySportsFitActionBar;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

public class BiaTutorialActivity extends FragmentActivity
{
    private static final String TAG = "BiaTutorialActivity";

    /**
     * Must match the lengths of mVideoPaths, mMessageStringIds and the indicator id array, because
     * the adapter and the page listener index those arrays directly by page position 0 to 4.
     */
    private static final int NUMBER_OF_TUTORIAL_PAGES = 5;

    /**
     * Delay between starting a clip and hiding the page's still image, so the still stays on top
     * while the clip begins.
     */
    private static final int VIDEO_COVER_DISMISS_DELAY_MILLIS = 500;
    /**
     * Time in microseconds, as MediaMetadataRetriever.getFrameAtTime expects, so 1000 asks for the
     * frame near one millisecond into each clip.
     */
    private static final int FRAME_POSITION_USEC = 1000;

    /**
     * Static and bound to the main looper, so the delayed hide runs on the UI thread. Because the
     * handler outlives the activity, pending hides are removed in stopCurrentVideo, which onPause
     * calls.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    private VideoView                     mVideoView;
    private ViewPager                     mVideoViewPager;
    private final int[]                   mVideoPaths      = new int[] {R.raw.bia_tutorial_step_1, R.raw.bia_tutorial_step_2, R.raw.bia_tutorial_step_3, R.raw.bia_tutorial_step_4, R.raw.bia_tutorial_step_5};
    private final int[]                   mMessageStringIds = new int[] {R.string.bia_tutorial_1, R.string.bia_tutorial_2, R.string.bia_tutorial_3, R.string.bia_tutorial_4, R.string.bia_tutorial_5};
    /**
     * One shared instance, so sHandler.removeCallbacks can cancel exactly the hide that playVideo
     * posted.
     */
    private                    Runnable   mHideVideoFrameRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideVideoFrame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bia_tutorial);

        final MySportsFitActionBar actionBar = (MySportsFitActionBar) findViewById(R.id.actionbar);

        TextView textView = (TextView) findViewById(R.id.bia_title);
        textView.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        TextView whatIs = (TextView) findViewById(R.id.bia_what_is);
        whatIs.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        // Underline text
        SpannableString spanString = new SpannableString(getString(R.string.bia_tutorial_support_link));
        // A range of 0 to the string's length with flag 0 underlines the whole link text.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        whatIs.setText( spanString );
        whatIs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertFullScreenDialogFragment alertDialogFragment = new AlertFullScreenDialogFragment();
                alertDialogFragment.setAlertTitle(R.string.bia_tutorial_more_info_title);
                // The three info paragraphs, each followed by a newline, are passed to
                // StringHelper.join in reading order.
                String message = StringHelper.join(
                        getString(R.string.bia_tutorial_more_info_para_1),
                        "\n",
                        getString(R.string.bia_tutorial_more_info_para_2),
                        "\n",
                        getString(R.string.bia_tutorial_more_info_para_3),
                        "\n");
                alertDialogFragment.setAlertMessage(message);
                alertDialogFragment.setPositiveButtonTextId(R.string.bia_tutorial_ok);
                alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
            }
        });

        mVideoView = (VideoView) findViewById(R.id.bia_video);
        // The white backing shows while no clip plays; playVideo clears it and stopCurrentVideo
        // sets it again.
        mVideoView.setBackgroundColor(Color.WHITE);

        actionBar.setRightText( getString(R.string.bia_skip),new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        } );
        actionBar.setBackgroundColor( getResources().getColor( R.color.invisible ));

        // Add slides to the pager
        mVideoViewPager = (ViewPager) findViewById(R.id.pager);
        mVideoViewPager.setAdapter( new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return NUMBER_OF_TUTORIAL_PAGES;
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                // instantiateItem returns the page layout itself as the key object, so an identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position )
            {
                // The layout below is inflated detached and then added to the container by hand,
                // and that same view is returned as the page key.
                Logger.info( TAG, "instantiateItem pos= " + position );
                // View pager invuls 3 slide items, current item is pushed left or right as needs to be
                ViewGroup layout = (ViewGroup) LayoutInflater.from(container.getContext())
                                                             .inflate(R.layout.item_bia_tutorial, container, false);

                // Tag view as current position
                layout.setTag( Integer.valueOf( position ));

                // set text and typeface
                TextView message = (TextView)layout.findViewById(R.id.bia_item_text);
                message.setTypeface( Typefaces.get( getApplicationContext(), Typefaces.Font.GOTHAM ));
                // Position stays within 0 to 4 because getCount returns NUMBER_OF_TUTORIAL_PAGES,
                // which keeps this array access in range.
                message.setText( getString( mMessageStringIds[position] ));

                // Set first frame as video background
                ImageView videoViewOverlay = (ImageView)layout.findViewById( R.id.bia_item_image );
                // Frame decoding runs on the UI thread while the page is built. If videoFrame
                // fails it returns null, and the page gets a drawable without a bitmap.
                Bitmap bmp = videoFrame( getVideoUri(position), FRAME_POSITION_USEC );
                videoViewOverlay.setBackground( new BitmapDrawable( bmp ));

                // Add OK button (only visible on 5th page)
                Button okButton = (Button)layout.findViewById( R.id.bia_ok );
                // Only the last page, position 4, gets a visible OK button wired to finish. Other
                // pages keep the visibility the item layout inflates with; pages are inflated
                // fresh each time rather than reused, so no state carries over.
                if( position == NUMBER_OF_TUTORIAL_PAGES - 1 )
                {
                    okButton.setVisibility( View.VISIBLE );
                    okButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            finish();
                        }
                    });
                }
                // Add the fully configured view to parent container
                container.addView(layout);
                return layout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Removing the page also removes its tag from the hierarchy, so findViewWithTag
                // then returns null for that index, and hideVideoFrame and showVideoFrame skip it.
                container.removeView( (View) object);
            }
        } );
        mVideoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Radio button ids for the dot indicators, indexed by page position.
            final int indicators[] = new int[] {
                    R.id.page_indicator_1,
                    R.id.page_indicator_2,
                    R.id.page_indicator_3,
                    R.id.page_indicator_4,
                    R.id.page_indicator_5 };

            @Override
            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             */
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            /**
             * This method will be invoked when a new page becomes selected.
             */
            public void onPageSelected(int position)
            {
                // Position 0 to 4 maps straight onto the five indicator ids.
                RadioButton button = (RadioButton)findViewById( indicators[position] );
                button.setChecked( true );
            }

            @Override
            /**
             * Called when the scroll state changes.
             * Useful for discovering when the user begins dragging, when the pager is automatically settling to the current page, or when it is fully stopped/idle.
             * state - The new scroll state.
             * Will be one of ViewPager.SCROLL_STATE_IDLE, ViewPager.SCROLL_STATE_DRAGGING or ViewPager.SCROLL_STATE_SETTLING.
             */
            public void onPageScrollStateChanged(int state)
            {
                // Idle is reached after every drag, including one that settles back on the same
                // page, so that page's clip restarts from the beginning. During settling the clip
                // stays stopped until idle.
                switch( state )
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // scroll went idle, play new video
                        Logger.debug( TAG, "Scroll went idle, current pos " + mVideoViewPager.getCurrentItem() );
                        playVideo( getVideoUri(mVideoViewPager.getCurrentItem()));

                        break;
                    // Stopping when a drag starts also puts the still back over the page being
                    // left.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // scroll went dragging, stop the current video
                        stopCurrentVideo();
                        Logger.debug( TAG, "Scroll went dragging, current pos " + mVideoViewPager.getCurrentItem() );
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // scroll went settling, do nothing
                        Logger.debug( TAG, "Scroll went settling, current pos " + mVideoViewPager.getCurrentItem() );
                        break;
                }
            }
        } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resuming restarts the current page's clip from the start, because stopCurrentVideo in
        // onPause stopped the earlier playback.
        playVideo( getVideoUri( mVideoViewPager.getCurrentItem() ) );
    }

    @Override
    protected void onPause()
    {
        // Stopping first also cancels any pending hide on the static handler before the activity
        // goes to the background.
        stopCurrentVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Detaching the listener keeps later scroll-state callbacks from reaching playVideo or
        // stopCurrentVideo once mVideoView is set to null.
        mVideoViewPager.clearOnPageChangeListeners();
        mVideoView = null;
        super.onDestroy();
    }

    /**
     * Stop playing the video and reset screen colour to white
     */
    private void stopCurrentVideo()
    {
        // Order matters: the pending hide is removed before the still is shown, otherwise a hide
        // posted by playVideo could fire afterwards and uncover a stopped video.
        mVideoView.setBackgroundColor(Color.WHITE);
        mVideoView.stopPlayback();
        sHandler.removeCallbacks( mHideVideoFrameRunnable );
        showVideoFrame();
    }

    /**
     * Start playing the video / remove cover and set a timeout to re-cover again
     * @param path Uri to video in resources
     */
    private void playVideo( Uri path )
    {
        // Clearing the white background lets the video show, while the current page's still stays
        // visible until the delayed hide runs.
        mVideoView.setBackground( null );
        mVideoView.setVideoURI( path );
        mVideoView.start();
        sHandler.postDelayed( mHideVideoFrameRunnable, VIDEO_COVER_DISMISS_DELAY_MILLIS );
    }

    /**
     * Hide the video still that covers the video
     */
    private void hideVideoFrame()
    {
        // Finds the current page through the Integer tag set in instantiateItem, because the
        // autoboxed index equals that tag. A null result, when that page is not instantiated, is
        // skipped.
        ViewGroup layout = (ViewGroup) mVideoViewPager.findViewWithTag( mVideoViewPager.getCurrentItem() );
        if( layout != null )
        {
            ImageView videoFrame = (ImageView) layout.findViewById( R.id.bia_item_image );
            videoFrame.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Make video cover visible again
     */
    private void showVideoFrame()
    {
        ViewGroup layout = (ViewGroup) mVideoViewPager.findViewWithTag( mVideoViewPager.getCurrentItem() );
        if( layout != null )
        {
            ImageView videoFrame = (ImageView) layout.findViewById( R.id.bia_item_image );
            videoFrame.setVisibility( View.VISIBLE );
        }
    }

    private Uri getVideoUri(@IntRange( from = 0, to = NUMBER_OF_TUTORIAL_PAGES ) int slideIndex )
    {
        return Uri.parse("android.resource://" + getPackageName() + "/" + mVideoPaths[slideIndex]);
    }

    /**
     * Reads one frame near position_usec from the clip. Any runtime failure while setting the
     * source or decoding is logged and yields null, and the retriever is released in finally in
     * every case.
     */
    private Bitmap videoFrame(Uri videoUri, long position_usec )
    {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try
        {
            mediaMetadataRetriever.setDataSource(getApplicationContext(), videoUri);
            return mediaMetadataRetriever.getFrameAtTime( position_usec );
        }
        catch( IllegalArgumentException e )
        {
            Logger.exception( e );
        }
        catch (RuntimeException e)
        {
            Logger.exception( e );
        }
        finally
        {
            try
            {
                // release is wrapped on its own so that a failure while freeing the retriever is
                // logged instead of escaping or overriding the frame being returned.
                mediaMetadataRetriever.release();
            }
            catch( Exception e )
            {
                Logger.exception( e );
            }
        }
        return null;
    }
}
