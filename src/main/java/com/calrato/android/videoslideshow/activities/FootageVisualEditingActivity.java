/*
 * Lets the user preview one stored video clip, mute or unmute it, turn it in 90-degree steps, trim
 * its start and stop with a VideoTrimmer, or delete it. onCreate loads the clip from the intent,
 * and the TextureView listener creates the Surface; setupMoviePlayer needs both, so whichever
 * arrives second calls it. The prepared callback seeks to the clip start, applies the stored
 * rotation and, once, configures the trimmer. While the clip plays, a self-posting Runnable
 * updates the counter and trim marker every 100 ms until cleanupMediaPlayer sets the stop flag.
 * Finishing the trim action mode after moving the trimmer stores the new bounds and then runs the
 * same save-and-exit path as the Done button.
 */
package com.calrato.android.videoslideshow.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.util.FfmpegUtil;
import com.calrato.android.util.MediaMetadataUtil;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.workspace.ImageToggleButton;
import com.calrato.android.videoslideshow.workspace.VideoTrimmer;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Turns off lint's NewApi check for the whole class; the only runtime API-level branch is the
 * rotation metadata lookup in setupMoviePlayer.
 */
@SuppressLint("NewApi")
public class FootageVisualEditingActivity extends SherlockActivity {

    /**
     * Clip being edited, taken from the "kFOOTAGE_VISUAL" intent extra; it stays null if the extra
     * is missing or of another type.
     */
    protected FootageVisual mFootageVisual = null;
    protected TextureView videoTextureView = null;
    /**
     * Created in setupMoviePlayer and set back to null in cleanupMediaPlayer; the tick Runnable
     * checks for null before using it.
     */
    protected MediaPlayer mMediaPlayer = null;
    private TextView footageDurationPlaybackTimeView = null;
    private ImageToggleButton mutedButton = null;
    private ImageToggleButton trimButton = null;
    private VideoTrimmer videoTrimmer = null;
    private ImageView playIcon;
    private TextView mChooseBestLabel;
    private TextView mUpgradeLabel;
    /**
     * Placeholder token in the choose-best label's text, which onClickedTrim replaces with the
     * whole-second duration limit.
     */
    private String CHOOSE_BEST_REPLACE_ME_TEXT = "X";

    
    /**
     * True from onCreateActionMode until cancelTrimming; while it is set, the back key cancels the
     * trim instead of leaving the activity.
     */
    private boolean trimModeActive;
    private boolean muted;
    /**
     * Can pass 360 between snaps; rotateFootage only wraps it when the view's current rotation is
     * a multiple of 360.
     */
    private float cumulativeRotation = 0; // all rotations are relative to 0, not the startin rotation which is baked into the footage
    /**
     * setupMoviePlayer subtracts it from the stored rotation for preview, and saveAndExit adds it
     * back, so the stored value includes it.
     */
    private float mSourceVideoBaseRotation;  // the base rotation of the source video embedded in metadata during encode on phone
    /**
     * Whole seconds, because the player's millisecond duration is divided as an int; 0 means the
     * clip is not yet prepared.
     */
    private int fullVideoDuration;
    private final int TICK_INTERVAL_MILLIS = 100;  // number of milliseconds that triggers each "tick" of the counter
    private boolean mStopOnTick;  // if true, the next tick will stop updating itself
    /**
     * Trimming action mode; it is non-null only while that mode is shown, and cancelTrimming
     * clears it.
     */
    private ActionMode mMode;
    /**
     * Per-user clip length limit, used as the trimmer's maximum selection and as the number in the
     * choose-best label.
     */
    private double mMaxVideoDurationAllowed;
    
    //current viewport rect
    protected float mInitialMovieViewportWidth;
    protected float mInitialMovieViewportHeight;
    
    /**
     * Fetched on first use in onClickedTrim.
     */
    protected User mCurrentUser;
    
    /**
     * Last trim start the player was seeked to; it starts at 0, and moves of the start handle
     * under 0.1 s cause no pause or seek.
     */
    private double mPreviousStartTime;
    
    // store the current video surface for media playback
    protected Surface mSurface;

    /**
     * Each run posts itself again on the duration view, so it repeats every TICK_INTERVAL_MILLIS
     * until the guard below returns early.
     */
    private Runnable onTick = new Runnable() {
        @Override
        public void run() {
            // The loop ends here for good once cleanupMediaPlayer sets mStopOnTick, because
            // returning skips the postDelayed at the end.
            if (videoTextureView == null || footageDurationPlaybackTimeView == null || mStopOnTick || mMediaPlayer == null) {
                return;
            }

            // Player position comes in milliseconds; for example, 5400 becomes 5.4 s.
            double currPlayPositionSeconds = mMediaPlayer.getCurrentPosition() / 1000.0;

            // Length of the trimmed selection, cut to whole seconds; for example, start 3.0 and
            // stop 7.6 give 4.
            int durationSeconds = (int)(videoTrimmer.getTrimStopSeconds() - videoTrimmer.getTrimStartSeconds());

            // if we've reached the (trimmed) end of the movie
            if ((Math.abs(currPlayPositionSeconds - videoTrimmer.getTrimStopSeconds()) <= 0.1) || (currPlayPositionSeconds >= fullVideoDuration)) {
                // The end counts as reached within one tick (0.1 s) of the trim stop, or past the
                // full length; for example, stop 7.6 and position 7.55 differ by 0.05. The player
                // then pauses, returns to the trim start, resets the counter and shows the play
                // icon.
                mMediaPlayer.pause();

                double startSecs = videoTrimmer.getTrimStartSeconds();
                int newStartMillis = (int)(startSecs * 1000);
                mMediaPlayer.seekTo(newStartMillis);

                updateFootageTicker(0.0, durationSeconds);

                // and do other UI stuff too
                animatePlayButtonVisible();
                
            } else if (footageDurationPlaybackTimeView != null) {
                // Elapsed time is measured from the trim start; for example, start 3.0 and
                // position 5.4 show 2.4, printed as "02".
                double relativeCurrPlayPositionSecs = currPlayPositionSeconds - videoTrimmer.getTrimStartSeconds();

                updateFootageTicker(relativeCurrPlayPositionSecs, durationSeconds);
            } 

            // persistently update the position of the trimmer's playback
            videoTrimmer.setPlayMarkerPosition(((double)mMediaPlayer.getCurrentPosition()) / 1000);
            
            // The marker is shown only while playing, so a paused player leaves it hidden.
            if (mMediaPlayer.isPlaying()) {
                videoTrimmer.setPlayMarkerVisible(true);
            } else {
                videoTrimmer.setPlayMarkerVisible(false);
            }
            
            // The tick is posted on a view so it runs on the UI thread, where the views and player
            // are touched.
            footageDurationPlaybackTimeView.postDelayed(onTick, TICK_INTERVAL_MILLIS);
        }
    };

    /**
     * Binds the views, hides the trim labels, reads the user's limit and loads the clip; the
     * player is built later, once both the clip and a surface exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.footage_visual_editor);

        videoTextureView = (TextureView)findViewById(R.id.footage_visual_movie_view);

        // Only the availability callback does work. Returning false from onSurfaceTextureDestroyed
        // tells the TextureView not to release the SurfaceTexture itself.
        videoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The view size is taken before any scale or rotation is applied, and
                // rotateFootage uses it as the fixed reference for its scale factors.
                mInitialMovieViewportHeight = videoTextureView.getHeight();
                mInitialMovieViewportWidth = videoTextureView.getWidth();
                mSurface = new Surface(surface);  // the surface available to us is valid for the Activity lifetime, so hold onto it for media playback
                // The player is set up only when the clip has a source URL to play.
                if (mFootageVisual.originUrl != null) {
                    setupMoviePlayer();
                }
            }
        });

        mutedButton = (ImageToggleButton)findViewById(R.id.muted_button);

        trimButton = (ImageToggleButton)findViewById(R.id.trim_button);

        footageDurationPlaybackTimeView = (TextView)findViewById(R.id.footage_duration);

        videoTrimmer = (VideoTrimmer)findViewById(R.id.video_trimmer);
        
        playIcon = (ImageView)findViewById(R.id.play_icon);
        
        mChooseBestLabel = (TextView)findViewById(R.id.footage_choose_best_seconds_label);
        mUpgradeLabel = (TextView)findViewById(R.id.footage_upgrade_for_longer_vids);
        
        mChooseBestLabel.setVisibility(View.GONE);
        mUpgradeLabel.setVisibility(View.GONE);
        
        // The limit is read once here; onClickedTrim looks up the user again for the upgrade
        // label.
        mMaxVideoDurationAllowed = User.getFootageDurationLimitForUser(ORMHelper.userDao.getCurrentUser());
        
        Intent intent = getIntent();

        if (intent != null) {
            // Only a FootageVisual instance is accepted; anything else leaves mFootageVisual null.
            Parcelable footageVisualObject = intent.getParcelableExtra("kFOOTAGE_VISUAL");

            if (footageVisualObject instanceof FootageVisual) {
                mFootageVisual = (FootageVisual)footageVisualObject;

                try {
                    // Reloads the clip's columns from the database so later comparisons use stored
                    // values; on failure the error is logged and the parcel's values are kept.
                    ORMHelper.footageVisualDao.refresh(mFootageVisual);
                } catch (Exception e) {
                    ANLog.err("Failed to refresh footage: " + e.getMessage());
                }

                // Covers the case where the surface already exists; otherwise the surface callback
                // starts the player.
                if (mSurface != null) {
                    setupMoviePlayer();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.getInstance().trackActivity(this);
    }

    /**
     * Positive view rotation is clockwise, so each press turns the preview a quarter turn
     * clockwise with animation.
     */
    public void onClickedRotate(View view) {
        rotateFootage(90, true);
    }

    /**
     * Adds the amount to cumulativeRotation, works out scale factors that keep the rotated frame's
     * aspect ratio inside the viewport captured at surface time, and then applies them at once or
     * over 200 ms. Called with 90 from the rotate button and with stored-minus-base rotation from
     * onPrepared.
     */
    private void rotateFootage(float amountToRotate, boolean shouldAnimate) {
        // if we've at 360 of any rotation, reset it to 0 (but don't reset the cumulative rotation since we need that absolute value)
        if (videoTextureView.getRotation() % 360 == 0) {
            // A view rotation of 0 or any multiple of 360 snaps to 0 and cumulativeRotation wraps;
            // after four presses (360), the fifth press animates 0 to 90 instead of 360 to 450.
            videoTextureView.setRotation(0);

            // restrict the cumulative rotation value to follow the same constraints (but don't reset the value to 0 if it happens to be such)
            cumulativeRotation %= 360;
        }

        cumulativeRotation += amountToRotate;

        float targetScaleX = 1.0f;
        float targetScaleY = 1.0f;

        // Without a player there are no video dimensions, so both scales stay 1.
        if (mMediaPlayer != null) {

            int vidHeight = mMediaPlayer.getVideoHeight();
            int vidWidth = mMediaPlayer.getVideoWidth();

            boolean isSidewaysOrientation = false;
            // Java's % keeps the sign, so the abs makes -90 and 90 both sideways; -270 becomes
            // 270.
            int currRot = Math.abs(((int)cumulativeRotation) % 360);
            if (currRot == 270 || currRot == 90) {
                isSidewaysOrientation = true;
            }

            // if we have a portrait video that isn't sideways, scale it to fit the width of the viewport as well
            if(!isSidewaysOrientation && vidHeight > vidWidth) {
                // The TextureView stretches video to fill the view. For a 720x1280 video in a
                // 1080x600 view, 0.5625*600/1080 = 0.3125 gives 337.5x600, which is 0.5625 again.
                targetScaleX = ((float)vidWidth / vidHeight) * mInitialMovieViewportHeight / mInitialMovieViewportWidth;

            // or any other video that isn't sideways, scale it to fit width
            } else if (!isSidewaysOrientation && vidWidth >= vidHeight) {
                // For a 1920x1080 video in a 1080x600 view, 0.5625*1080/600 = 1.0125 gives
                // 1080x607.5, which is 16:9 again.
                targetScaleY = ((float)vidHeight / vidWidth) * mInitialMovieViewportWidth / mInitialMovieViewportHeight;
            }

            // if the current rotation will cause the video to appear sideways and it is naturally landscape, scale it to fit the rotated height
            if (isSidewaysOrientation && vidWidth > vidHeight) {
                // After a quarter turn the view's width runs vertically. For a 1920x1080 video in
                // a 1080x600 view, scaleX 0.556 makes that axis 600 tall and scaleY 0.5625 makes
                // it 337.5 wide.
                targetScaleX = (mInitialMovieViewportHeight / mInitialMovieViewportWidth) * 1.0f;
                targetScaleY = ((float)vidHeight / vidWidth);
            // or if the video has portrait aspect ratio, scale it to fit the height
            } else if (isSidewaysOrientation && vidHeight >= vidWidth) {
                // For a 720x1280 video in a 1080x600 view, scaleX 0.5625 gives 607.5 along the
                // vertical axis and scaleY 1.8 gives 1080 across, which is 16:9 after the turn.
                targetScaleX = ((float)vidWidth / vidHeight);
                targetScaleY = (mInitialMovieViewportWidth / mInitialMovieViewportHeight) * 1.0f;
            }
        }
        
        // The animation targets the absolute cumulativeRotation, not a delta, which is why the
        // snap above matters.
        if (shouldAnimate) {

            videoTextureView.animate().rotation(cumulativeRotation)
                               .scaleX(targetScaleX)
                               .scaleY(targetScaleY)
                               .setDuration(200);
        } else {
            videoTextureView.setRotation(cumulativeRotation);
            videoTextureView.setScaleX(targetScaleX);
            videoTextureView.setScaleY(targetScaleY);
        }
    }

    /**
     * Reads the toggle, sets the player's volume and shows a toast; the muted flag is written to
     * the database right away when it differs from the stored value.
     */
    public void onClickedMuted(View view) {
        muted = mutedButton.isChecked();

        // turn on muted mode for the Media
        if (muted && mMediaPlayer != null) {
            mMediaPlayer.setVolume(0, 0);

        // or turn on unmuted mode
        } else if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(1, 1);
        }

        Toast.makeText(getApplicationContext(), muted ? "Clip muted" : "Clip unmuted", Toast.LENGTH_SHORT).show();

        // if it's different, force a write to the DB
        if (muted != mFootageVisual.muted) {
            try {
                // Refreshing first means only the muted column changes from what is stored; the
                // rest of the row is not overwritten by this activity's copy.
                ORMHelper.footageVisualDao.refresh(mFootageVisual);
                mFootageVisual.muted = muted;
                ORMHelper.footageVisualDao.update(mFootageVisual);                
            } catch (SQLException se) {
                ANLog.err("Failed to update video clip: "+se.getMessage());
                se.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides the trimmer in place of the counter, together with its two labels. Hiding
     * also cancels any trim in progress.
     */
    public void onClickedTrim(View view) {
        if (videoTrimmer.getVisibility() == View.GONE) {
            footageDurationPlaybackTimeView.setVisibility(View.GONE);
            videoTrimmer.setVisibility(View.VISIBLE);
            
            String chooseBestString = mChooseBestLabel.getText().toString();
            // After the first replacement the placeholder is gone, so later toggles leave the
            // label text as it is.
            chooseBestString = chooseBestString.replace(CHOOSE_BEST_REPLACE_ME_TEXT, String.valueOf((int) mMaxVideoDurationAllowed));
            mChooseBestLabel.setText(chooseBestString);
            
            mChooseBestLabel.setVisibility(View.VISIBLE);
            
            mUpgradeLabel.setVisibility(View.VISIBLE);
            
            
            if ( mCurrentUser == null ) {
                mCurrentUser = ORMHelper.userDao.getCurrentUser();
            }
            
            // The upgrade label is visible only for users on the default limit; for others it
            // stays laid out but fully transparent.
            if (User.getFootageDurationLimitForUser(mCurrentUser) == User.getDefaultFootageDurationLimit()) {
                mUpgradeLabel.setAlpha(1.0f);
            } else {
                mUpgradeLabel.setAlpha(0.0f);
            }
            
        } else {
            footageDurationPlaybackTimeView.setVisibility(View.VISIBLE);
            videoTrimmer.setVisibility(View.GONE);
            
            mChooseBestLabel.setVisibility(View.GONE);
            mUpgradeLabel.setVisibility(View.GONE);
            
            cancelTrimming();
        }
    }

    /**
     * Releases the player, asks BackendManager to cancel the clip's upload, deletes its row and
     * closes. cleanupMediaPlayer sets mStopOnTick first, so a pending tick returns before it
     * reaches the nulled trimmer.
     */
    public void onClickedDelete(View view) {
        cleanupMediaPlayer();

        videoTrimmer = null;

        deleteFootageVisual(mFootageVisual);

        finish();
    }

    @Override
    public void onBackPressed() {

        // Resets the trimmer and player to the stored bounds, so any unconfirmed trim is dropped
        // when leaving by back.
        if (trimModeActive) {
            cancelTrimming();
        }

        cleanupMediaPlayer();

        videoTrimmer = null;

        super.onBackPressed();
    }

    /**
     * While trimming, only the back key's key-up is taken here to cancel trimming, and true is
     * returned so the activity stays; other events go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = true;

        if (trimModeActive && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            cancelTrimming();
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    public void onClickedDone(View view) {
        saveAndExit();
    }

    /**
     * Called from the texture view's touch listener for each touch event it gets; it switches
     * between play and pause.
     */
    public void onClickedMovieView() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();

            animatePlayButtonVisible();
        } else {
            mMediaPlayer.start();

            // Each start posts the tick again so the counter and marker resume.
            footageDurationPlaybackTimeView.postDelayed(onTick, TICK_INTERVAL_MILLIS);

            animatePlayButtonGone();
        }
    }

    /**
     * Grows the icon to 1.2 and then shrinks it to 0.1, 100 ms each; it then hides the icon and
     * resets its scale to 1 so the next show starts from a known size.
     */
    protected void animatePlayButtonGone() {
        playIcon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            
            @Override
            public void onAnimationEnd(Animator animation) {
                playIcon.animate().scaleX(0.1f).scaleY(0.1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                                                                                
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        playIcon.setVisibility(View.GONE);
                        
                        playIcon.setScaleX(1.0f);
                        playIcon.setScaleY(1.0f);
                    }
                });
            }
        });
    }

    /**
     * Starts from 0.1, grows to 1.2 and settles at 1.0, 100 ms each.
     */
    protected void animatePlayButtonVisible() {
        playIcon.setScaleX(0.1f);
        playIcon.setScaleY(0.1f);
        playIcon.setVisibility(View.VISIBLE);
        
        playIcon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            
            @Override
            public void onAnimationEnd(Animator animation) {
                playIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100);                
            }
        });
    }

    /**
     * delete a particular footage.
     * Will queue up a cancel footage upload intent.
     */
    private void deleteFootageVisual(FootageVisual footageVisual){

        // The cancel request carries the clip id and is sent before the row is deleted.
        Intent cancelUploadIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);

        cancelUploadIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_UPLOAD");
        cancelUploadIntent.putExtra("kFOOTAGE_VISUAL_ID", footageVisual.id);

        getBaseContext().getApplicationContext().startService(cancelUploadIntent);

        ORMHelper.footageVisualDao.delete(footageVisual);

    }

    /**
     * Releases the player, reloads the clip and compares the muted flag and rotation with the
     * stored values. If either differs it writes the row and, for clips not yet uploaded, sends
     * them back to BackendManager for processing; it then finishes the activity in every case.
     */
    private void saveAndExit() {
        cleanupMediaPlayer();

        // some settings may have been applied after initialization, so refresh before continuing
        try {
            ORMHelper.footageVisualDao.refresh(mFootageVisual);
        } catch (SQLException se) {
            ANLog.err("Failed to refresh video clip: "+se.getMessage());
            se.printStackTrace();
        }

        videoTrimmer = null;
        boolean changed = false;

        // detect if anything changed, and if so, persist it to the DB
        if (muted != mFootageVisual.muted) {
            mFootageVisual.muted = muted;
            changed = true;
        }

        // now account for the fact that the source video might have a baked-in rotation when the clip was created and add it to the new video rotation
        cumulativeRotation += mSourceVideoBaseRotation;
        // For example, with base 90 and stored 90, onPrepared rotates by 0; one press gives 90,
        // and 90+90 = 180 differs from 90, so 180 is saved.
        if (cumulativeRotation != mFootageVisual.rotationDegrees) {
            mFootageVisual.setRotation((int)cumulativeRotation);
            changed = true;
        }

        if (changed) {
            try {
                ORMHelper.footageVisualDao.update(mFootageVisual);

                // only reprocess this clip if it hasn't been uploaded yet
                if (!mFootageVisual.isUploadedToRemote()) {
                    Intent processFootageIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);

                    processFootageIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_PROCESS_IMAGE_AND_FOOTAGE_VISUALS");
                    processFootageIntent.putExtra("kFOOTAGE_VISUAL", mFootageVisual);

                    getBaseContext().getApplicationContext().startService(processFootageIntent);
                }

            } catch (SQLException se) {
                ANLog.err("Failed to update video clip: "+se.getMessage());
                se.printStackTrace();
            }
        }

        finish();
    }

    /**
     * On each selection change, a start moved by at least 0.1 s pauses the player and seeks to the
     * new start; for example, from 0 to 0.05 does nothing. The action mode is updated every time.
     */
    private VideoTrimmer.VideoTrimmerListener getTrimmerListener() {
        return new VideoTrimmer.VideoTrimmerListener() {
            @Override
            public void onTrimmerSelectionChanged(double startSeconds, double stopSeconds) {
                if (Math.abs(startSeconds - mPreviousStartTime) >= 0.10) {
                    //pause video
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        animatePlayButtonVisible();
                    }
                    
                    //save to previous time
                    mPreviousStartTime = startSeconds; 
                    
                    // Seeking to the new start previews the chosen first frame.
                    mMediaPlayer.seekTo((int) (startSeconds * 1000));
                }
                
                               
                // Decides whether to show or update the trimming bar, or to cancel trimming.
                setActionMode();
            }
        };
    }

    /**
     * Prints both values as seconds within the minute, rounded; for example, elapsed 2.4 and
     * duration 75 give "02 | 15". Math.round returns long, which matches %d.
     */
    private void updateFootageTicker(double elapsedSeconds, double duration) {
        String timestamp = String.format(Locale.US, "%02d | %02d", Math.round(elapsedSeconds % 60), Math.round(duration % 60));

        footageDurationPlaybackTimeView.setText(timestamp);
    }

    /**
     * Puts the trimmer, counter and player back to the clip's stored start and length, and then
     * closes the action mode.
     */
    private void cancelTrimming() {

        // reset the UI widget's values back to the original FootageVisual's values
        if (videoTrimmer != null && mFootageVisual != null) {
            videoTrimmer.updateUIOnTrimmerSelectionChanged(mFootageVisual.startTime, mFootageVisual.startTime + mFootageVisual.duration);
            updateFootageTicker(0, mFootageVisual.duration);
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo((int)(mFootageVisual.startTime * 1000));
        }

        // Cleared before mMode.finish(), because onDestroyActionMode saves only while this flag is
        // set; a cancel therefore never stores the trim.
        trimModeActive = false;

        if (mMode != null) {
            mMode.finish();
            mMode = null;
        }

    }

    /**
     * With the trimmer moved, it shows the bar if needed and titles it with the rounded selection;
     * for example, 3.2 to 8.9 gives 5.7, which rounds to "6 seconds selected", and exactly 1 reads
     * "1 second selected". With the trimmer not moved, it cancels trimming.
     */
    private void setActionMode() {

        if (videoTrimmer.didRepositionTrimmer())  {

            // if we haven't trimmed yet, kick off the trimming action mode
            if (mMode == null) {
                mMode = startActionMode(new TrimmingModeBar());
            }

            long trimDuration = Math.round(videoTrimmer.getTrimStopSeconds() - videoTrimmer.getTrimStartSeconds());

            mMode.setTitle(trimDuration + " second" + (trimDuration == 1 ? " selected" : "s selected"));

        } else {

            cancelTrimming();

        }
    }

    /**
     * Requires both a source URL and a surface. It reads the source's base rotation, syncs the
     * mute state, and builds and prepares a MediaPlayer; the rest of the setup happens in
     * onPrepared. Any exception is only logged.
     */
    protected synchronized void setupMoviePlayer() {
        try {
            // If we have a URL and a surface, set up the movie player
            if (mFootageVisual.originUrl != null && mSurface != null) {
                
                // Below API 17 the rotation comes from FfmpegUtil metadata, otherwise from
                // MediaMetadataUtil.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    FfmpegUtil ffmpegUtil = new FfmpegUtil(getApplicationContext());
                    FfmpegUtil.ANAudioVideoMetadata originalVideoMetadata = ffmpegUtil.getMetaDataForAudioVideo(mFootageVisual.originUrl);
                    mSourceVideoBaseRotation = originalVideoMetadata.rotation;
                } else {
                    mSourceVideoBaseRotation = MediaMetadataUtil.getFootageRotationInDegree(mFootageVisual.originUrl);
                }
                
                // After onPrepared's rotateFootage call this becomes stored minus base; for
                // example, stored 180 and base 90 give 90.
                cumulativeRotation = 0; // will be set to its "real" rotation during rotateFootage()
                muted = mFootageVisual.muted;

                if (muted) {
                    mutedButton.setChecked(true);
                }

                // The listener is set before prepareAsync so the prepared callback cannot be
                // missed.
                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        try {

                            mp.seekTo((int)(mFootageVisual.startTime * 1000));

                            // No animation here, so the preview opens already turned.
                            rotateFootage(mFootageVisual.rotationDegrees - mSourceVideoBaseRotation, false);

                            // A zero duration marks the first prepare, so the trimmer and touch
                            // handling are configured only once.
                            if (fullVideoDuration == 0) {
                                fullVideoDuration = mp.getDuration() / 1000;
                                updateUIForLoadedFootage();
                            }

                            // explicitly set whether the video is muted or not (just in case we re-initialized this)
                            if (muted) {
                                mp.setVolume(0, 0);
                            }

                            mp.setLooping(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                mMediaPlayer.setDataSource(mFootageVisual.originUrl);

                mMediaPlayer.setSurface(mSurface);

                // Preparation is asynchronous; playback setup continues in onPrepared once the
                // source is ready.
                mMediaPlayer.prepareAsync();
            }

        } catch (Exception ex) {
            // Don't make a big deal out of it, but let's make sure we can troubleshoot it
            ANLog.info("exception hit when setting up movie player: " + ex.toString());
        }

    }

    
    /**
     * Sets the counter to 0 against the clip length and configures the trimmer with the full
     * length, the current bounds, the minimum and maximum durations and the listener. Touches
     * start or pause playback only after this point.
     */
    private void updateUIForLoadedFootage() {
        updateFootageTicker(0, mFootageVisual.duration);

        videoTrimmer.configureTrimmer(fullVideoDuration, mFootageVisual.startTime, mFootageVisual.startTime + mFootageVisual.duration, FootageVisual.DEFAULT_MINIMUM_DURATION,
                                      mMaxVideoDurationAllowed, getTrimmerListener());
        
        // here we track how the movie touches are done
        videoTextureView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false does not consume the event.
                onClickedMovieView();
                return false;
            }
        });
    }

    /**
     * Sets the stop flag first so a pending tick exits; then it stops the player, nulls the field
     * and only then releases the player.
     */
    private void cleanupMediaPlayer() {

        mStopOnTick = true;

        if (mMediaPlayer != null) {

            mMediaPlayer.stop();

            MediaPlayer tempPlayer = mMediaPlayer;

            mMediaPlayer = null;

            tempPlayer.release();
        }
        
    }

    /**
     * Callback for the trimming action mode. Creating it adds a Cancel item and sets
     * trimModeActive; destroying it while that flag is still set and the trimmer has moved saves
     * the trim and exits.
     */
    private final class TrimmingModeBar implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add("Cancel").setIcon(R.drawable.ic_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mode.setTitle("Trim video");
            trimModeActive = true;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Matches the "Cancel" title added in onCreateActionMode.
            if (item.getTitle().equals("Cancel")) {
                cancelTrimming();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // If we got here as a result of the "Done" button press, then save changes to DB, otherwise, discard them
            if (trimModeActive && videoTrimmer.didRepositionTrimmer()) {
                // force the player to completely stop now while we reset underlying values
                mMediaPlayer.stop();

                // set and write changes to the DB
                mFootageVisual.retrimFootage(videoTrimmer.getTrimStartSeconds(), videoTrimmer.getTrimStopSeconds() - videoTrimmer.getTrimStartSeconds());

                // The clip is given the new start and length (stop minus start), then refreshed,
                // and saveAndExit writes any muted or rotation change and finishes the activity.
                try {
                    ORMHelper.footageVisualDao.refresh(mFootageVisual);
                    saveAndExit();
                } catch (SQLException se) {
                    ANLog.warn("Failed to refresh FootageVisual after changing bounds in FootageVisualEditingActivity");
                }
            }
        }
    }
}
