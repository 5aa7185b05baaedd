/*
 * Shows a grid of device photos or videos from MediaStore and lets the user toggle items in a
 * shared selection. onCreate reads the title argument, picks a delegate, builds the adapter and
 * starts one CursorLoader. The title "All Videos" loads every video, "All Photos" loads every
 * image, and any other title loads the images whose bucket name equals it. onLoadFinished hands
 * the cursor to the adapter, redraws the grid and swaps in a zero-state image when no assets have
 * been counted. Clicks change the selection through the PhotoSelectionDelegate, then each
 * registered adjacent fragment redraws so its check marks match.
 */
package com.calrato.android.photopicker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrato.android.dgv.DraggableGridView;

import java.util.ArrayList;

public class PhotoPickerFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	public final static int STANDARD_MAX_IMAGES = 30;

	public final static int RESULT_UPGRADE = 7331;

	/**
	 * Loader ids that onCreateLoader and onLoadFinished branch on, so the two values must stay
	 * distinct.
	 */
	private final static int GRID_PHOTO_LOADER = 500;
	private final static int GRID_VIDEO_LOADER = 501;

	public final static String EXTRA_PICKER_FRAGMENT_TITLE = "EXTRA_PICKER_FRAGMENT_TITLE";
	
	protected DraggableGridView gridView = null;

	protected DgvPhotoPickerAdapter gridAdapter;
	
	protected String headingTitle = null;
		
	/**
	 * Fragments redrawn after every click; each non-null entry is cast to PhotoPickerFragment.
	 */
	private ArrayList<Fragment> adjacentFragments = null;

	protected int maxImages = STANDARD_MAX_IMAGES;

	protected boolean displayUpgrade = true;

	/**
	 * Owner of the selection; if none is set before onCreate, the hosting activity is used when it
	 * implements the interface.
	 */
	protected PhotoSelectionDelegate mSelectionDelegate = null;

	private static final String[] imageProjection = new String[] {
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATE_ADDED,
		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
	};	

	private static final String[] videoProjection = new String[] {
		MediaStore.Video.VideoColumns.DATA,
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.DATE_ADDED,
		MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
		MediaStore.Video.VideoColumns.DURATION,
	 };

	/**
	 * Where clause for the image loader; it stays null, meaning no filter, for "All Photos" and
	 * for videos.
	 */
	private String imageQueryClause = null;

	public int selectedCount;
	/**
	 * Sum of the counts returned by every onLoadFinished call; a total of zero shows the
	 * zero-state image.
	 */
	public int totalAssetCount;
	public boolean hasSelectedPhotos;
	
	private ImageView zeroStateView;
	private LinearLayout layoutView;
	
	public PhotoPickerFragment() {
		this.adjacentFragments = new ArrayList<Fragment>();
	}

	public void setSelectionDelegate(final PhotoSelectionDelegate del) {
		this.mSelectionDelegate = del;
	}

	public String getHeadingTitle() {
		return this.headingTitle;
	}

	protected void setHeadingTitle(String newTitle) {
		// A null title is stored as "Unknown", so the photo loader then filters on a bucket with
		// that name.
		if (null == newTitle) {
			this.headingTitle = "Unknown";
		}
		else {
			this.headingTitle = newTitle;
		}
	}

	@Override
 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (this.getArguments() != null) {
			setHeadingTitle(this.getArguments().getString(EXTRA_PICKER_FRAGMENT_TITLE));
		}
		
        // Must follow the title setup, because initPhoneImageGrid chooses the loader and its
        // filter from headingTitle.
        this.initPhoneImageGrid();
	}
	
	/**
	 * onCreate reads the title back from this Bundle under EXTRA_PICKER_FRAGMENT_TITLE.
	 */
	public static final PhotoPickerFragment newInstance(final String title) {
		final PhotoPickerFragment f = new PhotoPickerFragment();
		final Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_PICKER_FRAGMENT_TITLE, title);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.photo_picker_fragment_activity_layout, container, false);
		this.gridView = (DraggableGridView) view.findViewById(R.id.picker_image_grid);
		this.zeroStateView = (ImageView) view.findViewById(R.id.picker_zero_state_view);
		this.layoutView = (LinearLayout) view.findViewById(R.id.photo_picker_fragment_layout);
		
		this.gridView.setOnItemClickListener(this);
		// gridAdapter is already built here, since onCreate runs before onCreateView.
		this.gridView.setAdapter(this.gridAdapter);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		this.tearDownGrid();
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Clears adapter data, unlinks the adapter's loader and its delegate, and empties the grid;
	 * the null checks let a second call skip both steps.
	 */
	protected void tearDownGrid() {
		if (this.gridAdapter != null) {
			this.gridAdapter.clearData();
			// mLoader is read before it is nulled on the next line, so these two steps cannot be
			// swapped.
			this.gridAdapter.mLoader.mDelegate = null;
			this.gridAdapter.mLoader = null;
		}

		if (this.gridView != null) {
			this.gridView.removeOnItemClickListener();
			this.gridView.removeOnRearrangeListener();
			this.gridView.emptyGridView();
			this.gridView = null;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void initPhoneImageGrid() {
		// If we don't have a defined delegate. make sure we get one.
		if (null == this.mSelectionDelegate && this.getActivity() instanceof PhotoSelectionDelegate) {
			this.setSelectionDelegate((PhotoSelectionDelegate)this.getActivity());
		}
		
		// The adapter gets the delegate chosen above, so that lookup has to come first.
		this.gridAdapter = new DgvPhotoPickerAdapter(this.getActivity().getBaseContext(), this.mSelectionDelegate);

		if(this.headingTitle.equals("All Videos")) {		
			this.getLoaderManager().initLoader(GRID_VIDEO_LOADER, null, this);
		}
		else {		
			if(!this.headingTitle.equals("All Photos")) {
				// Single quotes are doubled for SQL, so a title of Bob's gives BUCKET_DISPLAY_NAME
				// = 'Bob''s'.
				this.imageQueryClause = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME+" = '"+this.headingTitle.replace("'", "''")+"'";
			}
			this.getLoaderManager().initLoader(GRID_PHOTO_LOADER, null, this);
		}	
	}
	
	/**
	 * true hides the grid, sets the vignette background and shows the zero-state image; false only
	 * swaps visibility back and leaves the background.
	 */
	private void displayZeroStateImage(boolean show){
		if(show) {
			this.gridView.setVisibility(View.GONE);
			this.layoutView.setBackgroundResource(R.drawable.vignette_bg);
			this.layoutView.getBackground().setDither(true);
			this.getActivity().getWindow().getDecorView().getBackground().setDither(true);
			this.zeroStateView.setVisibility(View.VISIBLE);
		}
		else {
			this.gridView.setVisibility(View.VISIBLE);
			this.zeroStateView.setVisibility(View.GONE);

		}
	}
	
	public void refreshGridView() {
		if (null != this.gridView) {
			this.gridView.refreshGrid();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The clicked view is assumed to be a MediaPickerCell so its check mark can be toggled.
		MediaPickerCell photoPickerCell = (MediaPickerCell) view;
		
		
		if (null != this.mSelectionDelegate) {
			UserMediaInfo clickedItem =(UserMediaInfo)this.gridAdapter.getItem(position);
			// Selections are looked up by file path, not by id.
			UserMediaInfo alreadySelectedItem = this.mSelectionDelegate.getSelectionByUri(clickedItem.getPath());
			
			if (null == alreadySelectedItem) {
				boolean added = this.mSelectionDelegate.addToSelection(clickedItem);

				// The check stays hidden only when the add failed and the item is still absent, so
				// a failed add of an item already present shows the check.
				if (!added && null == this.mSelectionDelegate.getSelectionByUri(clickedItem.getPath())) {
					photoPickerCell.mCellCheck.setVisibility(View.INVISIBLE);
				}
				else {
					photoPickerCell.mCellCheck.setVisibility(View.VISIBLE);
				}
			}
			else {
				// The check is hidden whatever removeFromSelection returns.
				boolean removed = this.mSelectionDelegate.removeFromSelection(clickedItem);

				if (!removed && null != this.mSelectionDelegate.getSelectionByUri(clickedItem.getPath())) {
					photoPickerCell.mCellCheck.setVisibility(View.INVISIBLE);
				}
				else {
					photoPickerCell.mCellCheck.setVisibility(View.INVISIBLE);
				}
			}
						
			this.updateAdjacentFragments();			
		}		
	}	
	
	private void updateAdjacentFragments() {
		for (Fragment fragment : this.adjacentFragments) {
			// Each registered fragment is cast to PhotoPickerFragment and is skipped without a gridView.
			if (fragment != null) {				
				((PhotoPickerFragment) fragment).refreshGridView();
			}
		}
	}
	
	public void addAdjacentFragment(Fragment fragment) {
	    this.adjacentFragments.add(fragment);
	}
	
	public DgvPhotoPickerAdapter getGridAdapter(){
		return this.gridAdapter;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Ids other than the two loader ids return null.
		if (id == GRID_VIDEO_LOADER)
    	{    	
			// Videos are sorted newest first and are never filtered by bucket.
			return new CursorLoader(this.getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
    	}
    	else if (id == GRID_PHOTO_LOADER)
    	{
    		return new CursorLoader(this.getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, this.imageQueryClause, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    	}
    	else {
    		return null;
    	}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int assetCount = 0;
		switch (loader.getId()) {
        	case GRID_VIDEO_LOADER:
        		assetCount = this.gridAdapter.swapVideoList(cursor);
        		break;
        	case GRID_PHOTO_LOADER:
				assetCount = this.gridAdapter.swapPhotoList(cursor);
        		break;
        	default:
				assetCount = 0;
        		break;					
		}
		
		this.gridView.refreshGrid();
		totalAssetCount += assetCount;
		// totalAssetCount is not reset anywhere in this class, so once any load counts assets the
		// grid stays visible.
		displayZeroStateImage(totalAssetCount == 0 ? true : false);
		
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
