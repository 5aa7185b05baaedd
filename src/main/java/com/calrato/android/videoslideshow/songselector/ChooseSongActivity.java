/*
 * Lets the user browse song categories in a paged view, preview songs through one reusable
 * MediaPlayer, pick one, and return its id as the activity result. Song tiles call playSong,
 * stopPlayingSong, chooseSong and clearChosenSong. Those methods drive the player and an action
 * mode, and report waiting and playing state back to the fragment of the visible page. A preview
 * moves from waitingSong, set in playSong, to playingSong, set in onPrepared once audio focus is
 * granted. A local preview also arms a timer that reports an error if preparation stalls. When the
 * action mode closes with a song still selected, the song is resolved asynchronously to a library
 * or user song and the activity finishes with its id.
 */
package com.calrato.android.videoslideshow.songselector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.ToolBelt;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.calrato.android.videoslideshow.songselector.util.AcceptedFormatsInformer;
import com.calrato.android.videoslideshow.songselector.util.SubmissionTermsEnforcer;
import com.calrato.android.videoslideshow.usersongs.UISong;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the listener for the player, pager, page indicator, audio focus and song
 * tiles, so all of these callbacks share the fields below.
 */
public class ChooseSongActivity extends SherlockFragmentActivity 
                                implements ActionBar.OnNavigationListener, 
                                           MediaPlayer.OnCompletionListener, 
                                           SongTile.SongInteractionListener,
                                           MediaPlayer.OnPreparedListener, 
                                           ViewPager.OnPageChangeListener, 
                                           MediaPlayer.OnErrorListener, 
                                           MediaPlayer.OnInfoListener,
                                           AudioManager.OnAudioFocusChangeListener {
    /**
     * Non-null exactly while an action mode started by setActionMode is showing; setActionMode
     * checks it so that a second mode is never started.
     */
    private ActionMode songActionMode;

    /**
     * Action and extra key of the result intent built in setSelectedSongIntent; the extra holds
     * the chosen song's int id.
     */
    public static final String CHOOSE_SONG_COMPLETE = "com.calrato.android.styleselection.CHOOSE_SONG_COMPLETE";
    public static final String KEY_CHOSEN_SONG_ID   = "com.calrato.android.styleselection.CHOSEN_SONG_ID";

    // minimum API level to play https song URLs
    protected static final int MIN_API_FOR_HTTPS_SONG_PREVIEWS = 12; 

    /**
     * If a local song is still the waiting song this many milliseconds after playSong,
     * startTimeoutWatch clears the waiting state and shows PLAYBACK_ERROR_MESSAGE.
     */
    public static final long   PLAYBACK_LOCAL_TIMEOUT_MS  = 2000L;
    public static final String PLAYBACK_ERROR_MESSAGE     = "Could not play the requested song.";

    protected ViewPager songCategoryPager;

    /**
     * Created lazily in playSong, reused for every later preview, and released and set to null in
     * onPause.
     */
    protected MediaPlayer songPlayer = null;
    protected AudioManager audioManager = null;

    protected SubmissionTermsEnforcer termsEnforcer = null;
    protected AcceptedFormatsInformer formatsInformer = null;

    /**
     * selectedSong drives the action mode, playingSong is the song whose preparation finished, and
     * waitingSong is the song handed to prepareAsync but not yet prepared.
     */
    protected UISong selectedSong = null;
    protected UISong playingSong  = null;
    /**
     * The timeout watch compares this field by object identity, so a newer play request or a
     * completed preparation disarms an older timer.
     */
    protected UISong waitingSong  = null;
    
    // Used for playing local songs
    protected FileInputStream localSongFis;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_song);
        final ActionBar actionBar = getSupportActionBar();
        
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        // actionBar doesn't have simple set image. uses this drawable
        actionBar.setIcon(getResources().getDrawable(R.drawable.home_image_clear));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Displays an UP symbol next to the icon in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        songCategoryPager = (ViewPager)findViewById(R.id.song_category_pager);

        // Page titles come from this adapter, and onPageSelected compares them against
        // UserSongsFragment.getTitle().
        SongCategoryPagerAdapter adapter = new SongCategoryPagerAdapter(getSupportFragmentManager());
        songCategoryPager.setAdapter(adapter);
        
        TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
        titleIndicator.setViewPager(songCategoryPager);
        // Page events are forwarded to this activity, where any scroll-state change clears the
        // selection and stops the preview.
        titleIndicator.setOnPageChangeListener(this);

        // The pager opens on the fourth page, index 3, rather than the first.
        songCategoryPager.setCurrentItem(3);

        // Accepting the terms goes straight on to the formats prompt. Cancelling moves the pager
        // one page back without animation, so the user leaves the page that raised the prompt.
        termsEnforcer = new SubmissionTermsEnforcer(this, new SubmissionTermsEnforcer.EnforcerListener() {
            @Override
            public void onAccept() {
                formatsInformer.promptIfNecessary();
            }

            @Override
            public void onCancel() {
                songCategoryPager.setCurrentItem(songCategoryPager.getCurrentItem() - 1, false);
            }
        });
        
        // Acknowledging the formats notice needs no follow-up action, so onOK is empty.
        formatsInformer = new AcceptedFormatsInformer(this, new AcceptedFormatsInformer.InformerListener() {
            @Override
            public void onOK() {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes any stream still open from the last local preview.
        if (localSongFis != null) {
            clearFileInputStream();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the player whenever the activity leaves the foreground, so no preview keeps
        // playing. The next playSong call builds a fresh player because the field is set to null.
        if (songPlayer != null) {
            songPlayer.reset();
            songPlayer.release();
            songPlayer.setOnCompletionListener(null);
            songPlayer.setOnErrorListener(null);
            songPlayer.setOnInfoListener(null);
            songPlayer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.getInstance().trackActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The home icon returns CANCELLED_RESULT_CODE and the done item returns SUCCESS_RESULT_CODE.
     * Both finish without a song-id intent, and every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // handles a tap on the action bar icon
                setResult(AppConstants.CANCELLED_RESULT_CODE);
                finish();
                break;
            case R.id.choose_song_done_menu_item:
                setResult(AppConstants.SUCCESS_RESULT_CODE);
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // List navigation is not used, so no selection is ever consumed.
        return false;
    }

    @Override
    public void playSong(UISong song) {
        ANLog.info("Play song in Choose Song Activity: " + song);
        
        // A null song or a null sample URL is ignored silently, before any player or fragment
        // state changes.
        if (song == null || song.getSampleUrl() == null) {
            return;
        }
        
        ToolBelt t = new ToolBelt();
        // ToolBelt classifies the URL as LOCAL, REMOTE or OTHER. OTHER is rejected, REMOTE needs a
        // network, and LOCAL is opened from a file below.
        ToolBelt.UrlType urlType = t.getUrlType(song.getSampleUrl());
        if(urlType == ToolBelt.UrlType.OTHER) {
            /*
             * Song URL didn't match any of our scheme patterns
             */
            ANLog.warn("Could not play back song with url " + song.getSampleUrl() + "; Did not match any supported local or remote schemes.");
            return;
        } else if (urlType == ToolBelt.UrlType.REMOTE) {
            // ensuring net connection
            boolean isNetworkAvailable = SlideshowBackendUtil.isNetworkAvailable(this.getBaseContext());
            // Without a connection the user is alerted and the visible page is told playback
            // stopped, so its tile leaves the playing state.
            if (!isNetworkAvailable) {
                Alert.alert(this, "No Internet Connection", "You need an Internet connection to preview songs.");
                Fragment fragment;

                // TODO: stop hard coding the tag
                fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());

                if (fragment instanceof SongDisplayEventsListener) {
                    ((SongDisplayEventsListener)fragment).stoppedPlayingSong();
                }
                return;
            }
        }
        // Keeps the URL as given for the log messages below, because previewUrl may be rewritten.
        String playableUrl = song.getSampleUrl();
        
        if (songPlayer == null) {
            songPlayer = new MediaPlayer();
            songPlayer.setOnCompletionListener(this);
            songPlayer.setOnErrorListener(this);
            songPlayer.setOnInfoListener(this);
        }

        try {
            // order matters here, first tell multimedia UI it's waiting
            // then clear old stuff and then try to load a new song

            // set waitingSong here because songPlayer is async so onPrepared may be called before waitingSong is set
            // also set it before stoppedPlayingSong as stoppedPlayingSong will call the fragment gets the current waitingSong (which may be null)
            waitingSong = song;
            // waitingSong is already set, so a fragment that reads it while handling
            // stoppedPlayingSong sees the new song.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());

            if (fragment instanceof SongDisplayEventsListener) {
              ((SongDisplayEventsListener)fragment).stoppedPlayingSong();
              ((SongDisplayEventsListener)fragment).startedWaitingSong(song);
            }           
            // reset returns the player to its idle state, dropping any song that is playing or
            // preparing. setDataSource is only accepted in that state.
            songPlayer.reset();

            /*
             * Resolve if need to convert the https URL to http. From API
             * level 12 on, https song playback works. On earlier devices
             * it only works via http.
             */
            String previewUrl = song.getSampleUrl();
            // Example: on API level 11 a URL starting with "https:" is played with "http:"
            // instead; on level 12 or later it is left unchanged.
            if (previewUrl.contains("https:") && 
                    Build.VERSION.SDK_INT < MIN_API_FOR_HTTPS_SONG_PREVIEWS) {
                previewUrl = previewUrl.replace("https:", "http:");
            }
            // The watch is armed before the file is opened, so it runs whatever happens in the
            // following steps.
            if(urlType == ToolBelt.UrlType.LOCAL) {
                /*
                 * Asynchronously call back to onPrepared.
                 * 
                 * TODO: tap out to thread
                 */
                
                /*
                 * If the song is still waiting after PLAYBACK_LOCAL_TIMEOUT_MS,
                 * stop the waiting indicator and show an error message.
                 */
                startTimeoutWatch(song);
                
                // Closes any earlier stream and opens the file at previewUrl into localSongFis. If
                // the file is missing, the field is left null.
                setFileInputStream(previewUrl);
                // getFileDescriptor yields null when the stream is null or its descriptor cannot
                // be read.
                songPlayer.setDataSource(getFileDescriptor(localSongFis));
            } else {
                songPlayer.setDataSource(previewUrl);
            }
            songPlayer.setOnPreparedListener(this);
            songPlayer.setOnErrorListener(this);
            songPlayer.setOnInfoListener(this);
            songPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; the player later calls onPrepared, or onError if it fails.
            songPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
           // Each failure is only logged. waitingSong still names the song, so for local files the
           // timeout watch later reports the error.
           ANLog.warn("Could not play back song with url " + playableUrl + "; Got the following exception: " + e.getLocalizedMessage());
        } catch (SecurityException e) {
            ANLog.warn("Could not play back song with url " + playableUrl + "; Got the following exception: " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            ANLog.warn("Could not play back song with url " + playableUrl + "; Got the following exception: " + e.getLocalizedMessage());
        } catch (IOException e) {
            ANLog.warn("Could not play back song with url " + playableUrl + "; Got the following exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void stopPlayingSong() {
        ANLog.info("Select song in Choose Song Activity");

        // reset stops any audio and returns the player to idle, and the page is told playback
        // stopped. Audio focus is not given up here.
        playingSong = null;
        if (songPlayer != null) songPlayer.reset();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());
        if (fragment instanceof SongDisplayEventsListener) {
            ((SongDisplayEventsListener)fragment).stoppedPlayingSong();
        }
    }

    @Override
    public void chooseSong(UISong song) {
        // Starts the action mode if one is not already showing; if one is, it keeps showing for
        // the new song.
        selectedSong = song;
        setActionMode();
    }

    @Override
    public void clearChosenSong() {
        // selectedSong is cleared before setActionMode finishes the mode, so onDestroyActionMode
        // sees no selection and does not return a result.
        selectedSong = null;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());
        if (fragment instanceof SongDisplayEventsListener) {
            ((SongDisplayEventsListener)fragment).clearSelectedSong();
        }

        setActionMode();
    }

    /**
     * Keeps the action mode in step with selectedSong: a selection with no mode starts one, and no
     * selection with a mode finishes it. The other two combinations change nothing.
     */
    public void setActionMode() {
        if (selectedSong != null && songActionMode == null) {
            songActionMode = startActionMode(new SelectedSongMode());
            songActionMode.setTitle("Choose Song");
         } else if (selectedSong == null && songActionMode != null) {
             songActionMode.finish();
             songActionMode = null;
         }
    }
    
    /*
     * Returns the selected song as the activity result. Pass in its ID and
     * whether it's a library song or a user song.
     */
    private void setSelectedSongIntent(int songId, boolean isUserSong) {
        // Whichever song type was chosen, the result is RESULT_OK carrying only the id, and the
        // activity finishes at once.
        Intent intent = new Intent(CHOOSE_SONG_COMPLETE);
        intent.putExtra(KEY_CHOSEN_SONG_ID, songId);

        setResult(RESULT_OK, intent);
        finish();        
    }

    private void deselectSongAndSongTile() {
        // Clears the activity's selection and finishes the action mode before resetting the
        // user-songs list.
        clearChosenSong();

        // TODO: stop hard coding adapter.
        UserSongsAdapter adapter = ((SongCategoryPagerAdapter)songCategoryPager.getAdapter()).userSongsFragment.adapter;

        // The adapter is reached through the pager adapter's userSongsFragment field and may be
        // null if that fragment has not built it yet.
        if (adapter != null) {
            // UNSELECTED_INDEX is passed as both arguments, leaving the user-songs adapter with no
            // selected item.
            adapter.setSelectedItem(UserSongsAdapter.UNSELECTED_INDEX, UserSongsAdapter.UNSELECTED_INDEX);

            // then unselect the last selected tile
            if (adapter.lastSelectedSongTile != null) {
                adapter.lastSelectedSongTile.setSongSelected(false);
            }
            adapter.lastSelectedSongTile = null;
        }
    }

    /**
     * Called once prepareAsync finishes. The song waiting at that moment becomes the playing song,
     * even if playSong was called again after the first request. Playback starts only once audio
     * focus is granted for the music stream.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // May have been waiting when play called don't care about orig waiting song, want to start the one most recently called onPrepared because that's what's playing     
        playingSong = waitingSong;
        // reset waiting song
        waitingSong = null;      
       
        // will need it so init it if haven't already
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        // If focus is refused, the preview is stopped and the page is told so, instead of playing
        // over other audio.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // could not get the audio focus
            stopPlayingSong();
            return;
        }
 
        // songPlayer is null if onPause released it while preparation was under way.
        if (songPlayer != null) {
            songPlayer.start();

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());
            if (fragment instanceof SongDisplayEventsListener) {
                // don't care what fragment call says, we know we are now playing playingSong and not waiting
                // and it may have changed since play call, so pass it up
                if (playingSong != null) {
                    ((SongDisplayEventsListener)fragment).stoppedWaitingSong();
                    ((SongDisplayEventsListener)fragment).startedPlayingSong(playingSong);
                }
            }
        }
    }

    /**
     * Fires for every scroll-state change, including the start of a drag, so no selection or
     * preview carries over from one page to another.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        clearChosenSong();
        stopPlayingSong();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        ANLog.info("Just selected page: " + position);

        if (songCategoryPager != null) {
            // Hides the keyboard that a field on the previous page may have opened.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(songCategoryPager.getWindowToken(), 0);
            
            CharSequence titleCharSequence = ((SongCategoryPagerAdapter)songCategoryPager.getAdapter()).getPageTitle(position);
            String title = titleCharSequence.toString();
            // On the user-songs page the terms prompt comes first. The formats prompt is shown
            // here only if no terms prompt appeared; otherwise the enforcer's onAccept shows it.
            if (title.equals(UserSongsFragment.getTitle())) {
                boolean alerted = termsEnforcer.promptIfNecessary();
                if (! alerted) {
                    formatsInformer.promptIfNecessary();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clears the page's playing state and gives up audio focus. playingSong itself is left as
        // it was.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());
        if (fragment instanceof SongDisplayEventsListener) {
            ((SongDisplayEventsListener)fragment).stoppedPlayingSong();
        }
        
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }
    
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        ANLog.info("MediaPlayerInfo " + what + " " + extra);
        // Returning false marks the info event as not handled; it is only logged.
        return false;
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ANLog.warn("MediaPlayerError " + what + " " + extra);
        // Stops the preview and shows the error dialog. Because false is returned, the player also
        // calls onCompletion, which notifies the page again and abandons audio focus.
        stopPlayingSong();
        showPlaybackError();
        
        return false;
    }
    
    /**
     * Returns null either when no stream is given or when reading its descriptor throws.
     */
    protected FileDescriptor getFileDescriptor(FileInputStream fis) {
        FileDescriptor fd = null;
        
        if(fis != null) {
            try {
                fd = fis.getFD();
            } catch (IOException e) {
                ANLog.warn("Could not get file descriptor for file input stream " + fis.toString() + " ... got " + e.getLocalizedMessage());
            }
        }
        
        return fd;
    }
    
    /**
     * Only one local stream is held at a time: the previous one is closed before the new file is
     * opened.
     */
    protected void setFileInputStream(String localFileUrl) {
        // close existing input stream
        clearFileInputStream();
        
        // create file object
        File file = new File(localFileUrl);
        
        // open it
        try {
            localSongFis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            ANLog.warn("Could not open stream for file " + localFileUrl + " ... it was not found");
            localSongFis = null;
        }
    }
    
    // TODO: make generic
    protected void clearFileInputStream() {
        // close old input stream
        if (localSongFis != null) {
            // A failed close is only logged, and the field is still set to null afterwards.
            try {
                localSongFis.close();
            } catch (IOException e) {
                ANLog.warn("Could not close input stream " + localSongFis.toString() + " ... got " + e.getLocalizedMessage());
            }
        }      
        localSongFis = null;
    }
    
    protected void startTimeoutWatch(final UISong song) {
        // Each call creates its own Timer, which fires once after PLAYBACK_LOCAL_TIMEOUT_MS.
        Timer timeout = new Timer();
        
        timeout.schedule(new TimerTask() {
            @Override
            public void run() {
                
                // The check runs on the UI thread, where waitingSong is written and where
                // fragments and dialogs must be touched. Example: if A is prepared after 300 ms,
                // waitingSong is null at 2000 ms and nothing happens. If B is requested after A,
                // A's timer finds B waiting and does nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // only do this if song that was waiting has not changed
                        if (song == waitingSong) {
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.song_category_pager + ":" + songCategoryPager.getCurrentItem());
                 
                            if (fragment instanceof SongDisplayEventsListener) {
                                
                               ((SongDisplayEventsListener)fragment).stoppedWaitingSong();                        
                            }
                            
                            showPlaybackError();
                        }
                    }
                });
            }
            
        }, PLAYBACK_LOCAL_TIMEOUT_MS);
    }
    
    protected void showPlaybackError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is cancelable and has a single OK button that just dismisses it.
        builder.setTitle("Playback Error")
               .setMessage(PLAYBACK_ERROR_MESSAGE)
               .setCancelable(true)
               .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                  }
               });   
        AlertDialog alert = builder.create();   
        alert.show();
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both transient and permanent focus loss stop the preview. Other focus changes, such as a
        // loss that allows ducking, are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // have lost focus but expect to get it back almost immediately
            // TODO: reduce volume instead
            stopPlayingSong();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // lost audio focus completely
            stopPlayingSong();
        }
    }

    /**
     * Callbacks of the action mode shown while a song is selected. The Cancel item drops the
     * selection, while closing the mode any other way with the selection still set counts as
     * confirming it.
     */
    private final class SelectedSongMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            for (int i = 0; i < menu.size(); i++) {
                // Only logs whatever items the mode menu already holds before Cancel is added.
                ANLog.info(menu.getItem(i).toString());
            }

            // The Cancel item has no id; onActionItemClicked recognises it by this title, so the
            // two strings must stay equal.
            menu.add("Cancel").setIcon(R.drawable.ic_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getTitle().equals("Cancel")) {
                ANLog.info("Canceling out of action mode ... ");

                deselectSongAndSongTile();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A selection still set here means the mode was closed without Cancel, so the song is
            // confirmed. If resolution yields null, nothing is returned and the activity stays
            // open.
            if (selectedSong != null) {
                ANLog.info("Now about to exit activity with action mode accept ...");

                // Starts the tracker if needed, so the trackEvent calls in the callbacks below
                // have a running tracker.
                if(!Tracker.isStarted()) {
                    Tracker.getInstance().start(ChooseSongActivity.this);
                }
                
                // Copied to a final local so that the callbacks resolve the song chosen when the
                // mode closed, even if selectedSong changes later.
                final UISong uiSong = selectedSong;

                if (uiSong.getUnderlyingType() == UISong.UnderlyingType.LIBRARY_SONG) {
                    uiSong.toLibrarySong(new UISong.ResolveCallback<LibrarySong>() {
                        @Override
                        public void onResolve(LibrarySong ls) {
                            if (ls != null) {
                                Tracker.getInstance().trackEvent("create_video", "song_change", "song_library_song");
                                setSelectedSongIntent(ls.getSongId(), false);
                            }  
                        }
                    });
                } else if (uiSong.getUnderlyingType() == UISong.UnderlyingType.USER_SONG) {
                    // Resolving a user song goes through the backend and needs a network. Without
                    // one, the user is alerted and the selection and highlighted tile are cleared.
                    if (!SlideshowBackendUtil.isNetworkAvailable(ChooseSongActivity.this)) {
                        Alert.alert(ChooseSongActivity.this, "No Internet Connection", "Please connect to the internet before uploading your custom song.");
                        deselectSongAndSongTile();
                    } else {
         
                        VideoSlideshowApplication app = (VideoSlideshowApplication)getApplication();

                        // TODO: don't worry about async stuff because this is a discardable activity.
                        uiSong.toUserSong(app.getBackend().getBackendServiceProvider().getLocalBroadcastManager(),
                                new UISong.ResolveCallback<UserSong>() {    
                                    @Override
                                    public void onResolve(UserSong us) {                                        
                                        if (us != null) {
                                            Tracker.getInstance().trackEvent("create_video", "song_change", "song_user_song");

                                            setSelectedSongIntent(us.getSongId(), true);
                                        }                                       
                                    }
                        });
                    }
                }  
            }
        }
    }
}
