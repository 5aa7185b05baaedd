/*
 * Adapts a list of data items into list tile views, picking a tile layout from a Project's state
 * string ("completed", "finalized", "in progress" or "failed"). refresh() fills the item list from
 * the provider, and getCount and getView read that list rather than the ArrayAdapter's own
 * storage. Completed tiles share one bitmap cache and reuse a recycled view that is already a
 * completed tile. Each other state inflates a fresh tile on every call. One QuickAction per tile
 * kind is built lazily and shared by all tiles of that kind.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.util.ImageUtils;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.londatiga.android.QuickAction;

public class VideoTileAdapter extends ArrayAdapter<VideoRender>
{
	//private vars
	private static Random random = new Random();
	
	//protected vars
	protected QuickAction completedProjectQuickAction = null;
	protected QuickAction erroredProjectQuickAction = null;
		
	/**
	 * Bitmaps are held through soft references, so the collector may clear an entry's bitmap while
	 * its key stays in the cache.
	 */
	protected LruCache<String, SoftReference<Bitmap>> mImageCache = null;	
	VideoTileDataProvider provider = null;	
	protected LayoutInflater mLayoutInflater = null;
	/**
	 * The items the adapter actually shows, refilled by refresh(); an item that is not a Project
	 * with a non-null state gets no specialized tile.
	 */
	public List<Object> videoListDataItems = new ArrayList<Object>();
	
	protected Context mContext;
	
	/**
	 * Source of the items copied in by refresh(); the list may hold any type.
	 */
	public interface VideoTileDataProvider
	{
		public List<?> getDataItems();
	}
	
	public VideoTileAdapter(Context context, int textViewResourceId, VideoTileDataProvider aProvider)
	{
		super(context, textViewResourceId);
		provider = aProvider;
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No sizeOf override is given, so LruCache counts each entry as 1 and this caps the number
		// of entries; for example a 64 MB heap gives 67108864 / 10240 = 6553 entries.
		mImageCache = new LruCache<String, SoftReference<Bitmap>>((int) Runtime.getRuntime().maxMemory()/10240);
		blackCoverImage = null;
		mContext = context;
	}

	public LruCache<String, SoftReference<Bitmap>> getImageCache() 
	{
		return mImageCache;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// Throws if position is past the list's end, so the item list must not shrink between
		// getCount and getView.
		Object dataItem = videoListDataItems.get(position);
		
		// A Project with a null state skips every branch and falls through to the generic tile
		// below.
		if(dataItem instanceof Project && ((Project)dataItem).state != null)
		{
			Project tileProject = (Project)dataItem;
			if(tileProject.state.equals("completed"))
			{
				// Only a recycled completed tile is reused; any other recycled view is replaced by
				// a newly inflated completed tile.
				if(!(v instanceof CompletedVideoListTile))
				{
					v = (CompletedVideoListTile) mLayoutInflater.inflate(R.layout.completed_video_list_tile, null);
				}
				else
				{
					// reset the recycled tile's cover to a black image of the tile's size
					((CompletedVideoListTile)v).getCoverImageView().setImageBitmap(getBlackCoverImage(v.getWidth(),v.getHeight()));
				}
				((CompletedVideoListTile)v).setupTile(dataItem, mImageCache);
			}
			else if(tileProject.state.equals("finalized"))
			{
				// Finalized, in-progress and failed tiles always inflate a new view and ignore
				// convertView.
				v = (FinalizedVideoListTile) mLayoutInflater.inflate(R.layout.finalized_video_list_tile, null);
				((FinalizedVideoListTile)v).setupTile(dataItem);
			}
			else if(tileProject.state.equals("in progress"))
			{
				v = (InProgressVideoListTile) mLayoutInflater.inflate(R.layout.in_progress_video_list_tile, null);
				((InProgressVideoListTile)v).setupTile(dataItem);
				
				// The intent carries only the auto-continue flag set to true, so WorkspaceActivity
				// must work out which project to continue on its own.
				v.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent();
						intent.setClass(VideoTileAdapter.this.getContext(), WorkspaceActivity.class);
						Bundle extras = new Bundle();
						extras.putBoolean("com.calrato.android.should_auto_continue_key", true);
						intent.putExtras(extras);
						VideoTileAdapter.this.getContext().startActivity(intent);
					}
				});				
			}
			else if(tileProject.state.equals("failed"))
			{
				v = (ErroredVideoListTile) mLayoutInflater.inflate(R.layout.errored_video_list_tile, null);
				((ErroredVideoListTile)v).setupTile(dataItem);
			}			
		}
		
		// A new generic tile is inflated only when no view is at hand; an unmatched item with a
		// recycled view keeps that view as it is.
		if(v == null)v = (ListTile) mLayoutInflater.inflate(R.layout.video_list_tile, null);
		
		setQuickAction((ListTile)v);
		
		return v;
	}
	
	/**
	 * Only completed and errored tiles get a QuickAction. If building one throws, the field stays
	 * null and the next tile of that kind tries again.
	 */
	protected void setQuickAction(ListTile t) 
	{
		if(t != null)
		{
			if(t instanceof CompletedVideoListTile)
			{
				if(completedProjectQuickAction == null)
				{
					try 
					{
						completedProjectQuickAction = ListTile.quickActionForTileType(this.getContext(), t);
					}
					catch(ListTile.InvalidTileForQuickActionException e)
					{
						ANLog.warn("Could not create quickaction for completed tile ... got the following exception: " + e.getLocalizedMessage());
					}
				}
				
				if(completedProjectQuickAction != null)
				{
					t.setQuickAction(completedProjectQuickAction);
				}
			}
			else if(t instanceof ErroredVideoListTile)
			{
				if(erroredProjectQuickAction == null)
				{
					try 
					{
						erroredProjectQuickAction = ListTile.quickActionForTileType(this.getContext(), t);
					}
					catch(ListTile.InvalidTileForQuickActionException e)
					{
						ANLog.warn("Could not create quickaction for errored tile ... got the following exception: " + e.getLocalizedMessage());
					}
				}
				
				if(erroredProjectQuickAction != null)
				{
					t.setQuickAction(erroredProjectQuickAction);
				}
			}
		}
		
	}	
	
	@Override
	public int getCount() 
	{
		return videoListDataItems == null ? 0 : videoListDataItems.size();
	}
	
	/**
	 * Clears before adding, so repeated refreshes never duplicate items; with no provider the list
	 * ends up empty.
	 */
	public void refresh()
	{
		videoListDataItems.clear();

		if(provider != null)
		{
			videoListDataItems.addAll(provider.getDataItems());
		}
	}

	/**
	 * The cached bitmap is rebuilt only when it is missing or its height differs. A 200x100
	 * request followed by 300x100 returns the same 200x100 bitmap.
	 */
	public Bitmap getBlackCoverImage(int width, int height)
	{
		if(blackCoverImage == null || blackCoverImage.getHeight() != height)
		{
			blackCoverImage = ImageUtils.getResizedBitmap(ImageUtils.getBitmap(this.mContext.getResources().getDrawable(R.drawable.black_cover_image)), width, height);
		}
		return blackCoverImage;
	}

	private Bitmap blackCoverImage;
}
