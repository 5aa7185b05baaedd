/*
 * Plays one fixed remote video in a VideoView and closes the activity when the player reports
 * completion. onCreate registers this activity as the completion listener before starting
 * playback, so the end of the video is always caught, then logs a play event. Orientation changes
 * resize the video surface from the current display size.
 */
package com.calrato.android.videoslideshow.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.widget.VideoView;

import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.analytics.Tracker;

/**
@file VideoPlaybackActivity.java

This file contains the video player activity, which plays a video in a VideoView and closes
once playback has completed.
**/

public class VideoPlaybackActivity extends Activity implements MediaPlayer.OnCompletionListener {

	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		mVideoView = (VideoView) findViewById(R.id.surfacevideoview);
		
		// Play the video and finish the activity when it ends
        mVideoView.setVideoURI(Uri.parse("http://static.videohost.example/Video/JqU2kNSg0DhrRGA07W642g/240p.mp4"));
        mVideoView.setOnCompletionListener(this);
        mVideoView.start();

		// Runs once per creation, while onResume's tracking repeats on every return to the
		// foreground.
		Tracker.getInstance().trackEvent("videos", "play_video", "button");
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker.getInstance().trackActivity(this);
	}

	public void onCompletion(MediaPlayer mp) {
		// Ends the activity as soon as playback finishes, so the player closes without user input.
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display display = this.getWindowManager().getDefaultDisplay(); 
		int videoWidth = display.getWidth();
		int videoHeight = display.getHeight();
		// In landscape the surface takes the whole display, for example 800x480; in other
		// orientations it keeps the full width but a height of 100, for example 480x100.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mVideoView.getHolder().setFixedSize(videoWidth, videoHeight);
		} else {
			mVideoView.getHolder().setFixedSize(videoWidth, 100);
		}
	}
}
