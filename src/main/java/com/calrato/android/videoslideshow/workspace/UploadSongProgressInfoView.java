/*
 * Compound view that inflates the upload_song_progress layout into itself and exposes an info text
 * and a progress bar. It starts hidden, with an empty message and an indeterminate bar; callers
 * make it visible and switch to percentage progress through setProgress.
 */
package com.calrato.android.videoslideshow.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrato.android.videoslideshow.R;

public class UploadSongProgressInfoView extends RelativeLayout {

	protected TextView infoView;
	protected ProgressBar progressBar;
	
	public UploadSongProgressInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.upload_song_progress, this);
        
        this.infoView = (TextView) this.findViewById(R.id.upload_song_info_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.upload_song_progress_bar);
        
        this.setIndeterminate();
        this.setInfoMessage("");
        
        // INVISIBLE rather than GONE keeps the view's layout space, so showing it later does not
        // shift the surrounding views.
        this.setVisibility(INVISIBLE);
        
	}

	public void setInfoMessage(String infoString)
	{
		this.infoView.setText(infoString);
	}
	
	public void setIndeterminate()
	{
		this.progressBar.setIndeterminate(true);
	}
	
	/**
	 * Leaves indeterminate mode before setting the value; calling setIndeterminate switches back
	 * to the indeterminate animation.
	 */
	public void setProgress(final int percentage)
	{
		this.progressBar.setIndeterminate(false);
		this.progressBar.setProgress(percentage);
	}
	
}
