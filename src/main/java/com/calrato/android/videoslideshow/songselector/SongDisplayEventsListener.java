/*
 * Callbacks a song list receives when a song starts or stops loading or playing, and when its
 * selection must be cleared.
 */
package com.calrato.android.videoslideshow.songselector;

import com.calrato.android.videoslideshow.usersongs.UISong;

public interface SongDisplayEventsListener {
	public void startedWaitingSong(UISong song);
	public void stoppedWaitingSong();
	public void startedPlayingSong(UISong song);
	public void stoppedPlayingSong();
	public void clearSelectedSong();
}
