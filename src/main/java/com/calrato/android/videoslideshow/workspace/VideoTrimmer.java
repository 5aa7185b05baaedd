package com.calrato.android.videoslideshow.workspace;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrato.android.customUI.ANRangeSeekBar;
import com.calrato.android.videoslideshow.R;

import java.util.Locale;

/**
 * LinearLayout containing TextViews and an ANRangeSeekBar. Allows the user to
 * select a portion of a video clip.
 *
 */
public class VideoTrimmer extends LinearLayout
{
    /**
     * Initial values are what configureTrimmer received, and trim values follow the user.
     * didRepositionTrimmer compares the two pairs.
     */
    private double mInitialStartSeconds, mInitialStopSeconds, mTrimStartSeconds, mTrimStopSeconds;
    private ANRangeSeekBar<Double> mSeekBar;
    private TextView trimDurationView, startSecondsView, endSecondsView;
    private VideoTrimmerListener trimListener;
    
  	private final int COLOR_FOR_TRIM_DURATION_LABEL = Color.parseColor("#FBD663");
  	public int trimDurationLabelTextColor;
  	
  	/**
  	 * Last shown values: the label text is redrawn only when the duration changes by more than 0.1
  	 * s, and the label moves only when its position shifts by more than 2 px.
  	 */
  	private double lastTrimDurationSeconds;
  	private int lastTrimDurationLabelPixel;
  	
	/**
	 * Create the trimmer and inflate its layout.
	 * @param context
	 * @param attrs
	 */
	public VideoTrimmer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
			
        // Children inflated here are dropped by removeAllViews in configureTrimmer.
        inflater.inflate(R.layout.video_trimmer, this);

			
	}
	
	/**
	 * Configure the video trimmer. Instantiate UI elements, and store references
	 * to elements that need to be updated as the user moves the slider on
	 * the ANRangeSeekBar.
	 * 
	 * @param totalDuration the length of the video.
	 * @param clipStartTime the initial / saved start time for the range in the video.
	 * @param clipStopTime the initial / saved end time for the range in the video.
	 * @param minClipLength the minimum allowed trim length, in seconds.
	 * @param maxClipLength the maximum allowed trim length, in seconds.
	 * @param changeListener the VideoTrimmerListener that should receive notifications
	 * when the user moves the dragger on the ANRangeSeekBar.
	 */
	public void configureTrimmer(double totalDuration, final double clipStartTime, final double clipStopTime, final double minClipLength, final double maxClipLength, final VideoTrimmerListener changeListener)
	{
		
		// Repeated calls rebuild the children instead of stacking them.
		this.removeAllViews();
		
		final Context ctx = this.getContext();
		
        this.trimDurationView = new TextView(ctx);
        this.trimDurationView.setGravity(Gravity.TOP);
        this.trimDurationView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.trimDurationLabelTextColor = COLOR_FOR_TRIM_DURATION_LABEL;
        this.trimDurationView.setTextColor(trimDurationLabelTextColor);
        this.addView(this.trimDurationView);

        // The range starts at 0, which the label midpoint maths in updateTrimDurationView relies
        // on.
        mSeekBar = new ANRangeSeekBar<Double>(0d, totalDuration, minClipLength, maxClipLength, this.getContext());
        mSeekBar.padding = 20;
        mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        
        this.addView(mSeekBar);
        
        mSeekBar.setSelectedMinValue(clipStartTime);
        mSeekBar.setSelectedMaxValue(clipStartTime+clipStopTime);

        // Recorded before updateUIOnTrimmerSelectionChanged copies the same values into the trim
        // fields, so didRepositionTrimmer is false until the user drags.
        mInitialStartSeconds = clipStartTime;
        mInitialStopSeconds = clipStopTime;
        
        updateUIOnTrimmerSelectionChanged(clipStartTime, clipStopTime);
        
        // Set the start and stop time TextViews on the trimmer at the appropriate position
        this.startSecondsView = new TextView(ctx);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        this.startSecondsView.setLayoutParams(params);
        this.endSecondsView = new TextView(ctx);
        RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        endParams.addRule(RelativeLayout.RIGHT_OF, startSecondsView.getId());
        endParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        this.endSecondsView.setLayoutParams(endParams);
        RelativeLayout rLayout = new RelativeLayout(ctx);
        rLayout.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        rLayout.addView(this.startSecondsView);
        rLayout.addView(this.endSecondsView);
        this.addView(rLayout);

        this.trimListener = changeListener;

        // Reports values while dragging, so the duration label and listener follow the thumb
        // continuously.
        mSeekBar.setNotifyWhileDragging(true);
        mSeekBar.setOnRangeSeekBarChangeListener(new ANRangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(final ANRangeSeekBar<?> bar, final Double minValue, final Double maxValue) {
                    	
                    	mTrimStartSeconds = minValue;
                    	mTrimStopSeconds = maxValue;

                    	updateTrimDurationView(mTrimStopSeconds-mTrimStartSeconds);
                    	
                    	if (trimListener != null)
                    		trimListener.onTrimmerSelectionChanged(minValue, maxValue);
                    	
                    }
                });
        
        // Set the start and stop times to 0:00, and totalDuration, respectively, formatted with Locale.US
        String timestampStart = String.format(Locale.US, "%01d:%02d", 0, 0);
        // Formats as m:ss with hours dropped, e.g. 125.7 s becomes 125, giving 2 min and 5 s,
        // "2:05"; 3725 s also shows "2:05".
        String timestampStop = String.format(Locale.US, "%01d:%02d", (((int) totalDuration) % 3600) / 60, ((int) totalDuration) % 60);    

        this.startSecondsView.setText(timestampStart);
        this.endSecondsView.setText(timestampStop);
	}
	
	/**
	 * Update the UI for all VideoTrimmer UI elements.
	 * Should be called if the start and/or end times of the video are altered
	 * outside of the user dragging the trimmer.
	 * 
	 */
	public void updateUIOnTrimmerSelectionChanged(double newStartSeconds, double newStopSeconds) {

        mTrimStartSeconds = newStartSeconds;
        mTrimStopSeconds = newStopSeconds;
        if (mSeekBar != null) {
        	mSeekBar.setSelectedMinValue(newStartSeconds);
        	mSeekBar.setSelectedMaxValue(newStopSeconds);
        }

		if (trimDurationView != null)
        	this.updateTrimDurationView(mTrimStopSeconds-mTrimStartSeconds);
		
	}

	/**
	 * Update the currently-visible trim duration numeric TextLabel, display the
	 * updated timestamp info, and change the position of the label on the trimmer.
	 * 
	 * @param seconds the new duration to display on the trimmer
	 */
	private void updateTrimDurationView(double seconds)
	{
		
		// lastTrimDurationSeconds starts at 0, so a first duration of 0.1 s or less leaves the
		// text unset.
		if (Math.abs(this.lastTrimDurationSeconds-seconds) > 0.1d) {
			this.lastTrimDurationSeconds = seconds;
			
			// Example: 83.4 s gives (83 % 3600) / 60 = 1 and round(23.4) = 23, so "1:23".
			String timestamp = String.format(Locale.US, "%01d:%02d", 
					(((int) seconds) % 3600) / 60, 
					Math.round(seconds % 60));

			this.trimDurationView.setText(timestamp);
			
		}
		
		// Set the position of the duration label
		
		if (mSeekBar != null) {

			// Use the parameters to predict the center-point of the thumb
			final double percentageMidPoint = (mTrimStartSeconds + mTrimStopSeconds) / ((mSeekBar.getAbsoluteMaxValue() - mSeekBar.getAbsoluteMinValue()) * 2);

			// Example: width 400 and padding 20 give (400 - 40) * 0.333 = 120 px, so the midpoint
			// is 140 px from the left.
			final int pixelMidpointInSeekbar = (int) ((mSeekBar.getWidth() - (2 * mSeekBar.padding)) * percentageMidPoint);
			final int pixelMidpointInSupervew = (int) mSeekBar.padding + pixelMidpointInSeekbar;

			// Adjust the TrimDurationView's left bounds (not the center) relative to the predicted width of the TextView in pixels,
			// so that the center is where we want it
			final int pixelPosition = pixelMidpointInSupervew - (int) (this.trimDurationView.getWidth() / 2.0d);

			if (Math.abs(this.lastTrimDurationLabelPixel-pixelPosition) > 2) {
				this.trimDurationView.setX(pixelPosition);
				this.lastTrimDurationLabelPixel = pixelPosition;
			}

		}
	}
	
	/**
	 * @return boolean true if the user edited the start or end position of
	 * the video trimmer
	 */
	public boolean didRepositionTrimmer()
	{
		// Exact double comparison: any drag that changes a value counts as repositioning.
		return (mTrimStartSeconds != mInitialStartSeconds  || mTrimStopSeconds != mInitialStopSeconds);
	}
	
	public double getInitialStartSeconds()
	{
		return this.mInitialStartSeconds;
	}
	public double getInitialStopSeconds()
	{
		return this.mInitialStopSeconds;
	}
	public double getTrimStartSeconds()
	{
		return this.mTrimStartSeconds;
	}
	public double getTrimStopSeconds()
	{
		return this.mTrimStopSeconds;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// VISIBLE is 0 and INVISIBLE and GONE are larger, so this branch runs only for VISIBLE.
		if (this.getVisibility() < VISIBLE + 1) {
			// The fade-in has two stages: 50 ms to alpha 0.1, then the label is repositioned, then
			// 100 ms to full opacity.
			Animation fadeInAnimation = new AlphaAnimation(0.0f, 0.1f);
			fadeInAnimation.setDuration(50);
			this.setAnimation(fadeInAnimation);
			fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {}
				public void	onAnimationRepeat(Animation animation) {}

				public void	onAnimationEnd(Animation animation) {

		        	// Recomputed here because the seek bar and label widths are known once the
		        	// view is shown.
		        	VideoTrimmer.this.updateTrimDurationView(mTrimStopSeconds-mTrimStartSeconds);

					Animation fadeInFinishAnimation = new AlphaAnimation(0.1f, 1.f);
					fadeInFinishAnimation.setDuration(100);
					VideoTrimmer.this.startAnimation(fadeInFinishAnimation);
				}

			});
			this.startAnimation(fadeInAnimation);
		}
		else {
			Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(150);
			this.startAnimation(fadeOutAnimation);
		}
	}

	/**
	 * Set the position of the play marker on this video trimmer. Position is
	 * expressed in seconds within this video's total duration.
	 * 
	 * @param newPosition the position of the play marker, in seconds
	 */
	public void setPlayMarkerPosition(final double newPosition)
	{
		// mSeekBar exists only after configureTrimmer has run.
		mSeekBar.setCustomMarkerPosition(newPosition);
	}

	/**
	 * Set the visibility of the play marker on this video trimmer.
	 * 
	 * @param showPlayMarker if true, draw the play marker on the trimmer
	 */
	public void setPlayMarkerVisible(final boolean showPlayMarker)
	{		
		// Same precondition as setPlayMarkerPosition: configureTrimmer must have run first.
		mSeekBar.customMarkerVisible = showPlayMarker;
	}

    public interface VideoTrimmerListener {

        void onTrimmerSelectionChanged(double startSeconds, double stopSeconds);
    }
	
}
