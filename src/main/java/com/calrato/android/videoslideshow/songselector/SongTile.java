package com.calrato.android.videoslideshow.songselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

/**
 * A list tile showing one song's title and artist, a play button and a selection overlay. Child
 * views are looked up by id, so the inflated layout must contain all of them. This class handles
 * only play-button clicks; tile clicks are set by the adapter.
 */
public class SongTile extends FrameLayout implements View.OnClickListener {
	public static final int SONG_PLAY_STATE_STOPPED = 0;
	public static final int SONG_PLAY_STATE_PLAYING = 1;
	public static final int SONG_PLAY_STATE_WAITING = 2;
	
	protected UISong song = null;
	protected boolean songSelected = false;
    /**
     * Public because the adapter's click listener reads it to decide whether tapping the tile
     * stops playback.
     */
    public int songPlayState = SONG_PLAY_STATE_STOPPED;

	
	/*
	 * Constructors
	 */

	public SongTile(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/*
	 * Public methods
	 */
	 public UISong getSong() {
		return song;
	}

	/**
	 * Any value other than the three constants is stored, but the button is left as it was.
	 */
	public void setSongPlayState(int state) {
		songPlayState = state;
		ImageButton playButton = (ImageButton) this.findViewById(R.id.play_song_button);
		
		if (songPlayState == SONG_PLAY_STATE_PLAYING) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.choose_song_stop_song);
			// The tile may have been WAITING before, and a recycled tile would otherwise keep
			// spinning.
			playButton.clearAnimation();
		}
		else if (songPlayState == SONG_PLAY_STATE_STOPPED) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.choose_song_play_song);
			playButton.clearAnimation();
		}
		else if (songPlayState == SONG_PLAY_STATE_WAITING) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.spinner_76_inner_holo);
			// Pivot 0.5/0.5 relative to self spins the spinner around its centre, one turn per
			// 1000 ms, repeating until cleared.
			Animation rotation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setRepeatCount(Animation.INFINITE);
			rotation.setDuration(1000);
			rotation.setInterpolator(new LinearInterpolator());
			playButton.startAnimation(rotation);
		}
		
		playButton.invalidate();
		this.invalidate();
	}

	public boolean isSongSelected() {
		return songSelected;
	}

	public void toggleSongSelected() {
		setSongSelected(!songSelected);
	}

	/**
	 * INVISIBLE rather than GONE keeps the overlay's space in the layout either way.
	 */
	public void setSongSelected(boolean isSelected) {
		songSelected = isSelected;

		if (isSelected) {
			((ImageView) this.findViewById(R.id.choose_song_selected_overlay)).setVisibility(View.VISIBLE);
		} 
		else {
			((ImageView) this.findViewById(R.id.choose_song_selected_overlay)).setVisibility(View.INVISIBLE);
		}
	}
	


	/*
	 * Callbacks
	 */

	public void setSong(UISong aSong, boolean selected) {
		song = aSong;

		// A null song changes nothing else: the views keep the previous song's text and state.
		if (song != null) {
			TextView songTitleView = (TextView) this.findViewById(R.id.song_tile_song_title);
			songTitleView.setText(song.getTitle());

			TextView songArtistView = (TextView) this.findViewById(R.id.song_tile_song_artist);
			songArtistView.setText(song.getArtist());

			ImageButton songPlayButton = (ImageButton) this.findViewById(R.id.play_song_button);
			songPlayButton.setOnClickListener(this);

			this.setSongSelected(selected);
			// Resets to STOPPED, so callers wanting WAITING or PLAYING must set it after setSong.
			this.setSongPlayState(SONG_PLAY_STATE_STOPPED);
		}

		
	}
	
	/**
	 * Acts only when the hosting context implements the listener and a song is set. Clicks while
	 * WAITING are ignored, so repeated taps cannot start a second play. Stopping leaves the state
	 * unchanged here; it changes only when setSongPlayState is called again.
	 */
	public void onClick(View v) {
		Context ctx = getContext();

		if (ctx instanceof SongInteractionListener && song != null) {
			//Play the clicked song
			if (v.getId() == R.id.play_song_button && songPlayState == SONG_PLAY_STATE_STOPPED) {
				//Show loading animation in place of play button
				setSongPlayState(SONG_PLAY_STATE_WAITING);
				
				((SongInteractionListener) ctx).playSong(song);
			} // else if
			//Stop the current playing song
			else if (v.getId() == R.id.play_song_button && songPlayState == SONG_PLAY_STATE_PLAYING) {
				((SongInteractionListener) ctx).stopPlayingSong();
			}
		}

		return;
	}

	/**
	 * A callback interface that this class utilizes to let the parent know when the user is interacting with this tile.
	 * A class wishing to be notified of the user's action must implement this interface and be attached to this object.
	 */
	public interface SongInteractionListener {
		/**
		 * Called when the user initiates a song play which is connected to this song object
		 */
		public void playSong(UISong song);
		
		/**
		 * Called when the user initiates a song stop which is connected to this song object
		 */
		public void stopPlayingSong();
		
		/**
		 * Called when the user selects a song which is connected to this tile.
		 */
		public void chooseSong(UISong song);

		/**
		 * Called when the user unselects the tile which is selected.
		 */
		public void clearChosenSong();
	}
}
