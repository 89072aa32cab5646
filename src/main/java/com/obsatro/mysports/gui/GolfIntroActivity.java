/*
 * Plays a bundled intro video and then opens SignInActivity and finishes, either when the video
 * completes or when the action bar's skip text is tapped. Playback starts in onResume and stops in
 * onPause, so coming back to the screen plays the video again from the start. The video view is
 * white while stopped and has no background while playing.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.VideoView;

import com.obsatro.mysports.R;
import com.obsatro.mysports.view.MySportsFitActionBar;

public class GolfIntroActivity extends FragmentActivity {
    private final static int VIDEO_FILE_RESOURCE = R.raw.golf_intro_video;
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_golf_intro);
        MySportsFitActionBar actionBar = (MySportsFitActionBar) findViewById(R.id.actionbar);

        mVideoView = (VideoView) findViewById(R.id.intro_video);
        mVideoView.setBackgroundColor(Color.WHITE);

        // Skip stops playback before opening sign-in. The completion path needs no stop because
        // the video has already ended.
        actionBar.setRightText(getString(R.string.bia_skip), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                startSignIn();
                finish();
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                startSignIn();
                finish();
            }
        });

        // Hides the action bar's container background so only the skip text shows over the video.
        actionBar.setContainerBackgroundColor(getResources().getColor(R.color.invisible));
    }

    @Override
    protected void onResume() {
        super.onResume();
        playVideo(getVideoUri());
    }

    @Override
    protected void onPause() {
        // Every pause stops playback, and onResume sets the URI again, which restarts the video
        // from the beginning.
        stopCurrentVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After this the other private methods must not run, since each dereferences mVideoView.
        mVideoView = null;
        super.onDestroy();
    }

    private void stopCurrentVideo() {
        mVideoView.setBackgroundColor(Color.WHITE);
        mVideoView.stopPlayback();
    }

    private void playVideo(Uri path){
        // Removes the white background that onCreate and stopCurrentVideo set, before the video
        // starts.
        mVideoView.setBackground(null);
        mVideoView.setVideoURI(path);
        mVideoView.start();
    }

    private Uri getVideoUri(){
        return Uri.parse("android.resource://" + getPackageName() + "/" + VIDEO_FILE_RESOURCE);
    }

    private void startSignIn() {
        final Intent signIn = new Intent(this, SignInActivity.class);
        startActivity(signIn);
    }
}
