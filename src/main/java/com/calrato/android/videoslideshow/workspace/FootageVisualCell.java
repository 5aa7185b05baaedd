/*
 * Grid cell showing a FootageVisual: its thumbnail, mute mark and mm:ss duration, a dark overlay
 * while the visual has no service URL, and an optional progress bar. changeDataForCell binds the
 * item and, while the service URL or local thumbnail is missing, registers a broadcast receiver.
 * When a broadcast for the same visual id arrives, the cell reloads the visual from the database,
 * updates its views, and unregisters once both values are present. onFinishInflate must run before
 * binding because it looks up the child views. onCellRecycled unregisters the receiver, removes
 * the progress bar and recycles the thumbnail bitmap.
 */
package com.calrato.android.videoslideshow.workspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrato.android.ANLog;
import com.calrato.android.dgv.DraggableGridViewCell;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.util.ImageUtils;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

/*
 * View that shows the contents of a FootageVisual cell in a workspace grid
 */
public class FootageVisualCell extends FrameLayout implements DraggableGridViewCell 
{
	public static final String FOOTAGE_VISUAL_CELL_IDENTIFIER = "FOOTAGE_VISUAL_CELL_IDENTIFIER";
	
	/**
	 * Set by changeDataForCell; getPositionInData, getId and the receiver dereference it, so
	 * calling them before binding throws a NullPointerException.
	 */
	protected FootageVisual footageVisual = null;
	protected ImageView cellThumbnail = null;
	protected ImageView muteImage = null;
	protected TextView mediaDuration = null;
	protected ProgressBar cellProgress = null;
	protected FootageVisualCellReceiver receiver = null;
	protected View uploadingOverlayView = null;
	
	public FootageVisualCell(Context context, AttributeSet attr) 
	{
		super(context,attr);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		
		cellThumbnail = (ImageView)findViewById(R.id.footage_cell_image);
		uploadingOverlayView = findViewById(R.id.uploading_overlay);
		muteImage = (ImageView)findViewById(R.id.video_visual_mute_active);
		mediaDuration = (TextView)findViewById(R.id.media_duration);
		
	}
	
	@Override
	public boolean changeDataForCell(Object arg0) 
	{
		// A null or non-FootageVisual argument returns false and leaves the previous binding
		// untouched.
		if(arg0 == null || !(arg0 instanceof FootageVisual))return false;
		
		footageVisual = (FootageVisual)arg0;
		
		// .. set thumbnail, if possible
		if(cellThumbnail != null && footageVisual.localThumbnailUrl != null)
		{
			loadAndSetThumbnailFromFootage();
		}
		else if(cellThumbnail != null && footageVisual.localThumbnailUrl == null) 
		{ 
			// loading placeholder until the thumbnail is available
			cellThumbnail.setImageResource(R.drawable.image_visual_loading);
            cellThumbnail.invalidate();
		}
		
		if(footageVisual.appServiceUrl == null)
		{
			// ARGB semi-transparent black (alpha 0x96 = 150 of 255) dims the thumbnail while the
			// visual has no service URL.
			uploadingOverlayView.setBackgroundColor(0x96000000);
			uploadingOverlayView.invalidate();
		}
		else
		{
			uploadingOverlayView.setBackgroundColor(Color.TRANSPARENT);
			uploadingOverlayView.invalidate();
		}
		
		
		if(footageVisual.appServiceUrl == null || footageVisual.localThumbnailUrl == null)
		{
			// Registered with the app's broadcast permission, so only senders holding it reach
			// this cell; each call stores a new receiver in the field.
			receiver = new FootageVisualCellReceiver();
			getContext().registerReceiver(receiver, receiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null);
		}
	
		if (mediaDuration != null)
		{
			// Shows minutes within the hour and seconds, dropping whole hours: 3725 s gives 3725 %
			// 3600 / 60 = 2 and 3725 % 60 = 5, so "02:05".
			String timestamp = String.format(Locale.US, "%02d:%02d", ((int)footageVisual.duration % 3600) / 60, ((int)footageVisual.duration % 60));
			mediaDuration.setText(timestamp);
		}
		
		invalidate();
		
		return true;
	}

	@Override
	public String getConvertIdentifier() 
	{
		return FOOTAGE_VISUAL_CELL_IDENTIFIER;
	}

	@Override
	public int getPositionInData() throws CellDataNotSetException 
	{
		return footageVisual.position;
	}

	@Override
	public int getId() {
		return footageVisual.id;
	}	
	
	/**
	 * The bar is inflated into this cell on first use; reaching 100 removes it, and a later call
	 * inflates it again.
	 */
	public void setProgress(int progress)
	{
		if(cellProgress == null)
		{
			LayoutInflater.from(getContext()).inflate(R.layout.footage_visual_cell_progress_bar, this);
			cellProgress = (ProgressBar)findViewById(R.id.footage_cell_progress_bar);
		}
		
		cellProgress.setProgress(progress);
		
		if(progress == 100)
		{
			removeProgressBar();
		}
	}	
	
	protected void removeProgressBar()
	{
		if(cellProgress != null)
		{
			ViewParent progressParent = cellProgress.getParent();
			// The view is detached only when its parent can remove children, but the field is
			// cleared either way so the next setProgress inflates a new bar.
			if(progressParent instanceof ViewManager)
			{
				((ViewManager)progressParent).removeView(cellProgress);
			}
			cellProgress = null;
		} 
	}
	
	public void onCellRecycled() 
	{
		if(receiver != null)
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged here; the receiver field is kept.
			try
        	{
        		getContext().unregisterReceiver(receiver);
        	}
        	catch(IllegalArgumentException e)
        	{
        		ANLog.warn("onCellRecycled unregistering a receiver that is already unregistered");
        	}
		}
		
		removeProgressBar();
					
		// Only file-loaded bitmaps are recycled. setImageResource(0) then clears the view so it
		// never draws the recycled bitmap.
		if(cellThumbnail != null && footageVisual.localThumbnailUrl != null)
		{
			Drawable drawable = cellThumbnail.getDrawable();
			if (drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap oldBitmap = bitmapDrawable.getBitmap();
				if(oldBitmap != null && !oldBitmap.isRecycled())
				{
					oldBitmap.recycle();
				}
				cellThumbnail.setImageResource(0);
			}	
		}
	}	
	
	public void unregisterSelfAsReceiver()
	{
		try
    	{
    		getContext().unregisterReceiver(receiver);
    	}
    	catch(IllegalArgumentException e){ ANLog.warn("Unregistering a receiver that is already unregistered");}
	}
	
	public void onFootageVisualStateChanged()
	{
		// refresh reloads the bound object's fields from the database in place, so the checks
		// below see the updated URLs.
		FootageVisual footageVisual = this.footageVisual;
		try
		{
			
			if(footageVisual != null)
			{
				ORMHelper.footageVisualDao.refresh(footageVisual);
				if(cellThumbnail != null && this.footageVisual.localThumbnailUrl != null)
				{
					loadAndSetThumbnailFromFootage();
					invalidate();
				}
				if(this.footageVisual.appServiceUrl != null)
				{
					uploadingOverlayView.setBackgroundColor(Color.TRANSPARENT);

					removeProgressBar();
					uploadingOverlayView.invalidate();
				}

				// The receiver is dropped only once both the thumbnail and the service URL exist,
				// and it is nulled so later calls skip the unregister.
				if(this.footageVisual.localThumbnailUrl != null && this.footageVisual.appServiceUrl != null && receiver != null)
				{
					try
					{
						getContext().unregisterReceiver(receiver);
					}
					catch(IllegalArgumentException e){ ANLog.warn("onFootageVisualStateChanged() nregistering a receiver that is already unregistered");}

					receiver = null;
				}
			}
		} catch(SQLException e) {
			ANLog.warn("Got the following exception while trying to refresh footage visual cell state when underlying visual changed: " + e.getLocalizedMessage());
		}
	}	
	
	
	protected void loadAndSetThumbnailFromFootage()
	{
		Bitmap thumbnailBitmap;
		File thumbnailFile = new File(footageVisual.localThumbnailUrl);
		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		bfOptions.inDither=false;                     //Disable Dithering mode
		bfOptions.inScaled = true;
		bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		// A 32 KB scratch buffer the decoder uses while reading the file.
		bfOptions.inTempStorage=new byte[32 * 1024];

		// decodeFile returns null when the file is missing or cannot be decoded.
		thumbnailBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), bfOptions);
		
		if (footageVisual.rotationDegrees == 0)
		{
			cellThumbnail.setImageBitmap(null);
			cellThumbnail.setImageBitmap(thumbnailBitmap);
		}
		else
		{
			// A nonzero rotation shows a rotated copy made by ImageUtils in place of the decoded
			// bitmap.
			cellThumbnail.setImageBitmap(ImageUtils.rotate(thumbnailBitmap, footageVisual.rotationDegrees));
		}
		
		if (footageVisual.muted)
		{
			muteImage.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the mute icon's space, so the layout does not shift when the mute
			// state toggles.
			muteImage.setVisibility(View.INVISIBLE);
		}
			
	}
	
	/**
	 * Listens for two actions: thumbnail files loaded and upload finished.
	 */
	protected class FootageVisualCellReceiver extends BroadcastReceiver
	{
		public IntentFilter getIntentFilter()
		{
			IntentFilter intentFilter = new IntentFilter("com.calrato.android.appservicelib.AppServiceManager.REPORT_LOADED_FILES_FOR_FOOTAGE_VISUAL");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FINISHED_UPLOADING_FOOTAGE_VISUAL");
			return intentFilter;
		}
		
		@Override
		public void onReceive(Context c, Intent i) 
		{
			String receivedAction = i.getAction();
			// Defaults to -1 when the extra is missing, so a broadcast without an id matches only
			// a visual whose id is -1.
			int intentFootageVisualId = i.getIntExtra("kFOOTAGE_VISUAL_ID", -1);
			int cellFootageVisualId = footageVisual.id;
			
			// Both actions lead to the same refresh; broadcasts for other visuals are ignored.
			if(cellFootageVisualId == intentFootageVisualId)
			{
				if(receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_LOADED_FILES_FOR_FOOTAGE_VISUAL"))
				{
					onFootageVisualStateChanged();
				}
				else if(receivedAction.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FINISHED_UPLOADING_FOOTAGE_VISUAL"))
				{
					onFootageVisualStateChanged();
				}
			}			
		}
	}
}
