package com.calrato.android.photopicker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PhotoPickerActivity extends SherlockFragmentActivity implements
		View.OnClickListener, PhotoSelectionDelegate, ViewPager.OnPageChangeListener {

	public static final String ACTION_SEND_PHOTOS = "com.calrato.android.photopicker.ACTION_SEND_PHOTOS";
	public static final String EXTRAS_KEY_PHOTO_LIST = "com.calrato.android.photopicker.EXTRAS_KEY_PHOTO_LIST";
	public static final int STANDARD_MAX_IMAGES = 30;
	
	/**
	 * Extras key for the maximum number of items that can be added.
	 */
	public static final String EXTRAS_PHOTO_PICKER_MAX_ADD_VALUE = "com.calrato.android.photopicker.EXTRAS_PHOTO_PICKER_MAX_ADD_KEY";
	public static final String EXTRAS_PHOTO_PICKER_DISPLAY_UPGRADE = "com.calrato.android.photopicker.EXTRAS_PHOTO_PICKER_DISPLAY_UPGRADE_KEY";
	public static final double MINIMUM_FOOTAGE_DURATION_MILLISECONDS = 2050; // 2 seconds and a fudge factor
	protected HashMap<String, UserMediaInfo> mSelectedPhotos;
	protected HashMap<String, UserMediaInfo> mSelectedVideos;
	public ActionMode mMode;
	private static final int CAMERA_REQUEST = 1888;
	// Indicate the images/video max limit
	protected int mMaxImages = STANDARD_MAX_IMAGES;
	protected boolean displayUpgrade = false;
	public static final int RESULT_UPGRADE=7331;
	public Uri mImageUri;

	/**
	 * The index of the currently selected sort header
	 */
	public int currentSortTab;

	public ViewPager photoPickerCategoryPager;
	protected PhotoCategoryPagerAdapter adapter;

	public boolean hasSelectedPhotos;
	protected static final String SAVEDINSTANCE_IMAGEURI_KEY = "mImageUri";
	
	
	@SuppressLint("ParserError")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_picker);

		Bundle extras = this.getIntent().getExtras();
		// Only the camera output URI survives recreation, so onActivityResult can still read the
		// path the camera wrote to. Selections are not saved and start empty again below.
		if(savedInstanceState != null && savedInstanceState.containsKey(SAVEDINSTANCE_IMAGEURI_KEY)) {
			if(savedInstanceState.getString(SAVEDINSTANCE_IMAGEURI_KEY) != null) {
				mImageUri = Uri.parse(savedInstanceState.getString(SAVEDINSTANCE_IMAGEURI_KEY));
			}
		}
		// Get max images value from extras
		int tMaxImg = extras != null ? extras.getInt(EXTRAS_PHOTO_PICKER_MAX_ADD_VALUE) : 0;
		if (tMaxImg > 0) {
			mMaxImages = tMaxImg;
		}
		mSelectedPhotos = new HashMap<String, UserMediaInfo>();
		mSelectedVideos = new HashMap<String, UserMediaInfo>();


		currentSortTab = 1;
		hasSelectedPhotos = false;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.action_bar));
		actionBar.setIcon(getResources().getDrawable(
				R.drawable.home_image_clear));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		photoPickerCategoryPager = (ViewPager) findViewById(R.id.photo_category_pager);
		adapter = new PhotoCategoryPagerAdapter(getSupportFragmentManager(), this.getApplicationContext(), this);
		photoPickerCategoryPager.setAdapter(adapter);
		CustomViewPagerListener pageListener = new CustomViewPagerListener();
		photoPickerCategoryPager.setOnPageChangeListener(pageListener);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.photo_titles);
		titleIndicator.setViewPager(photoPickerCategoryPager);
		// Page 1 matches currentSortTab = 1 set above.
		photoPickerCategoryPager.setCurrentItem(1);
		// Shows the empty-state image instead of the pager when the adapter has no categories.
		setPhotoPickerZeroState();

		
		
	}
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(mImageUri != null) {
			savedInstanceState.putString(SAVEDINSTANCE_IMAGEURI_KEY, mImageUri.toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		setActionMode();
		setPhotoPickerZeroState();
		Bundle extras = this.getIntent().getExtras();
		// The flag only changes when the key is present, so it keeps its previous value otherwise.
		if (extras != null && extras.containsKey(EXTRAS_PHOTO_PICKER_DISPLAY_UPGRADE)) {
			displayUpgrade = extras.getBoolean(EXTRAS_PHOTO_PICKER_DISPLAY_UPGRADE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
	// For the Zero State
	private void setPhotoPickerZeroState() {
		if (adapter.getCount() == 0) {
			findViewById(R.id.photo_picker_layout).setBackgroundResource(
					R.drawable.vignette_bg);
			findViewById(R.id.photo_titles).setVisibility(View.GONE);
			photoPickerCategoryPager.setVisibility(View.GONE);
			findViewById(R.id.no_photos_image_view).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.photo_picker_layout).setBackgroundResource(
					R.color.abs__background_holo_dark);
			findViewById(R.id.photo_titles).setVisibility(View.VISIBLE);
			photoPickerCategoryPager.setVisibility(View.VISIBLE);
			findViewById(R.id.no_photos_image_view).setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.photo_picker_camera_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Ends the photo picker activity and sends the selected photos as
	 * the activity result.
	 */
	public void finishAndAddSelectedPhotos() {

		// Create using paths to send to editor activity
		ArrayList<String> output = new ArrayList<String>();
		List<UserMediaInfo> mediaList = this.getAllSelections();
		for (UserMediaInfo mediaInfo : mediaList) {
			output.add(mediaInfo.getPath());
		}
		Intent intent = new Intent(ACTION_SEND_PHOTOS);
		intent.putExtra(EXTRAS_KEY_PHOTO_LIST, output);
		setResult(RESULT_OK, intent);
		this.finish();
	}


	@Override
	public void onBackPressed() {

		// Remove all currently-selected items
		this.clearSelections();
		mMode = null;
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.photo_picker_camera_button) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photo;
			try {
				
				// createTempFile reserves a unique name by creating an empty file. Deleting it
				// leaves only the path, which the camera then writes to.
				photo = createImageFile("picture", ".jpg");
				photo.delete();
				
			} catch (Exception e) {
				Toast.makeText(this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
				// On failure mImageUri is left unchanged and no camera intent is started.
				return false;
			}
			mImageUri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, CAMERA_REQUEST);

		}
		return handled;
	}

	@SuppressLint("ParserError")
	private File createImageFile(String part, String ext) throws Exception
	{
		File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/DCIM/Camera/");
        if(!tempDir.exists())
        {
          // mkdir creates only the last directory level.
          tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {

				// From Ice Cream Sandwich on, the captured file is added to the media store here.
				// Its bucket id is derived from the same DCIM/Camera path the file was created in.
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					String cameraImageBucketName = Environment.getExternalStorageDirectory().toString()
							+ "/DCIM/Camera";
					String cameraImageBucketId = getBucketId(cameraImageBucketName);

					// Register the captured image with the media store
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "Image");
					values.put(MediaStore.Images.Media.BUCKET_ID, cameraImageBucketId);
					values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
					values.put(MediaStore.Images.Media.DATA, mImageUri.getPath());
					this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}

				// Finishes with only the camera photo, without any items already selected.
				finishAndSelectCameraPhotoAtPath(mImageUri.getPath());
				setActionMode();
			}
		}
	}

	private void finishAndSelectCameraPhotoAtPath(String path) {

		// Create using paths to send to editor activity
		ArrayList<String> output = new ArrayList<String>();
		if (path != null && path.length() > 0) {
			output.add(path);
			Intent intent = new Intent(ACTION_SEND_PHOTOS);
			intent.putExtra(EXTRAS_KEY_PHOTO_LIST, output);
			setResult(RESULT_OK, intent);
			this.finish();
		}
		return;
	}

	/** Bucket id of a media directory: hash of its lower-cased path. */
	public static String getBucketId(String path) {
	        return String.valueOf(path.toLowerCase().hashCode());    
	}
	/**
	 * Promt the user what to do when the maximum adds is achieved. 
	 */
	public void displayUpgradeNotification() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Upgrade to Plus");
		alert.setMessage(getUpgradeForAssestLimitIncreaseMessage());
		alert.setPositiveButton("Upgrade",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showUpgrade();

					}
				});
		alert.setCancelable(true);
		alert.setNegativeButton("No, Thanks",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						declineUpgrade();

					}
				});
		alert.show();

	}
	
	public String getUpgradeForAssestLimitIncreaseMessage()
	{
		return "Upgrade to Calrato Plus to add more items";
	}

	/**
	 * Promt the user what to do when the maximum adds is achieved. 
	 */
	public void displayNoUpgradeNotification() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Maximum Items Reached");
		alert.setMessage("You have reached the maximum number of items allowed in the video.");
		alert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.setCancelable(true);
		alert.show();

	}
	/**
	 * If the user wants to receive more Image add
	 */
	public void showUpgrade() {
		
	}

	/**
	 * If the user declines the upgrade
	 */
	public void declineUpgrade() {
		
	}


	/**
	 * Starts, updates or finishes the action mode according to the
	 * current number of selected photos and videos.
	 */
	public void setActionMode() {
		// Type 1 is photos and type 2 is videos, as in addToSelection.
		int currentSelectedImageCount = this.countSelections(UserMediaInfo.PHOTO);
		int currentSelectedFootageCount = this.countSelections(UserMediaInfo.VIDEO);
		int currentSelectedCount = this.countSelections();
		// The singular title holds because the mode starts when the first item is added, and
		// setActionMode runs after every add.
		if (currentSelectedCount > 0 && mMode == null) {
			// If there is at least one image selected and the action mode
			// isnt'
			// up, set the action mode up.
			mMode = startActionMode(new SelectingMediaMode());
			if (currentSelectedImageCount > 0) {
				mMode.setTitle("Add 1 Photo");
			} else if (currentSelectedFootageCount > 0) {
				mMode.setTitle("Add 1 Video");
			}

		} else if (currentSelectedCount < 1 && mMode != null) {
			// If there are no selected items and the action mode
			// is up, end the action mode.
			mMode.finish();
			mMode = null;
			
		} else if (currentSelectedCount > 0) {
			// If there are selected photos and the action mode is up, and the
			// number of selected photos may have changed, update the label.
			if (currentSelectedImageCount == 0) {
				if (currentSelectedFootageCount == 1) {
					mMode.setTitle("Add 1 Video");
				} else {
					mMode.setTitle("Add " + currentSelectedFootageCount
							+ " Videos");
				}
			} else if (currentSelectedFootageCount == 0) {
				if (currentSelectedImageCount == 1) {
					mMode.setTitle("Add 1 Photo");
				} else {
					mMode.setTitle("Add " + currentSelectedImageCount
							+ " Photos");
				}
			} else {
				mMode.setTitle("Add " + currentSelectedCount
						+ " Photos and Videos");
			}
		}
	}
	 

	protected void setDisplayUpgrade(boolean displayUpgrade)
	{
		this.displayUpgrade = displayUpgrade;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Closing the mode while items are selected finishes the activity with them. Cancel clears the
	 * items first, so closing then sends nothing.
	 */
	private final class SelectingMediaMode implements ActionMode.Callback {
		
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			menu
					.add("Cancel")
					.setIcon(R.drawable.ic_cancel)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mode.setTitle("Title");
			return true;
		}
		
		// Here you can perform updates to the CAB due to an invalidate() request
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The match is on the literal title given in onCreateActionMode. Both strings must
			// change together.
			if (item.getTitle().equals("Cancel")) {
				clearSelections();
				// With the count now zero, this finishes the mode and clears mMode.
				setActionMode();
			} else {
				hasSelectedPhotos = true;
			}

			return true;
		}
		
		// Called when the user exits the action mode
		public void onDestroyActionMode(ActionMode mode) {
			if (countSelections() > 0) {
				finishAndAddSelectedPhotos();
			}
		}
	}
	@Override public void onPageScrollStateChanged(int arg0) {}
	@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
	/**
	 * The pager reports to CustomViewPagerListener, set in onCreate, not to these.
	 */
	@Override public void onPageSelected(int arg0) {}

	public class CustomViewPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

			// Keeps the action mode title in step with the selections after a page change.
			setActionMode();
		}
	}

	ArrayList<String> categories;
	
	/**
	 * Shows a dialog notifying the user that the selection limit
	 * has been reached.
	 * 
	 */
	public void promptUserOfSelectionLimit() {

		// A custom limit below 30 gets the upgrade or plain notice, chosen by displayUpgrade.
		// Reaching 30 gets the string-resource alert. A custom limit above 30 still stops at 30.
		if (this.countSelections() >= mMaxImages && this.countSelections() < STANDARD_MAX_IMAGES) {
			if (displayUpgrade) {
				displayUpgradeNotification();
			} else {
				displayNoUpgradeNotification();
			}
		} else if (this.countSelections() >= STANDARD_MAX_IMAGES){
			String title = this
				.getString(R.string.maximum_images_alert_title);
			String message = String
				.format(this
						.getString(R.string.maximum_images_alert_message_format,
								STANDARD_MAX_IMAGES));
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
					// Do nothing
				}
			});
		alert.show();
		}
	}
	
	/**
	 * Places a toast on the screen notifying the user of the duration 
	 * constraint and does nothing.
	 * 
	 */
	public void promptUserOfMinimumFootageDuration() {
		
		String alertString = getResources().getString(R.string.minimum_footage_length_alert_message);
		alertString.replace("X", Integer.valueOf(2).toString());
		// Uses 2 seconds, the whole-second part of the 2050 ms minimum.
		String message = String
				.format(this
						.getString(R.string.minimum_footage_length_alert_message,
								Integer.valueOf(2)));
		
		Toast alert = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		alert.setGravity(Gravity.CENTER, 0, 0);
		alert.show();
	}
	
	
	/**
	 * Adds photo to a local collection of photos that the user has selected to
	 * add to their timeline. Entire collection of selected photos is retrieved
	 * with another call.
	 * 
	 * @param item
	 *            full UserMediaInfo detailing the photo.
	 */
	@Override
	public boolean addToSelection(UserMediaInfo item) {
		boolean added = false;
		if (item != null) {
			// The effective limit is the smaller of mMaxImages and 30. With extras 10 the limit is
			// 10, and with extras 50 it is 30. The check runs before the path lookup, so re-adding
			// an already selected item at the limit still prompts.
			if(this.countSelections() < mMaxImages && this.countSelections() < STANDARD_MAX_IMAGES) {
				if (item.getMediaType() == UserMediaInfo.PHOTO
						&& mSelectedPhotos != null) {
					// Keyed by path, so re-adding the same path replaces the entry instead of
					// counting twice.
					mSelectedPhotos.put(item.getPath(), item);
				} else if (item.getMediaType() == UserMediaInfo.VIDEO
					&& mSelectedVideos != null) {
					
					// Duration is in milliseconds. A 2000 ms clip is rejected, and a 2050 ms clip
					// is accepted.
					if (item.getDuration() >= MINIMUM_FOOTAGE_DURATION_MILLISECONDS) {
						mSelectedVideos.put(item.getPath(), item);
					} else {
						promptUserOfMinimumFootageDuration();
						// A rejected clip returns before setActionMode, so the title stays
						// unchanged.
						return added;
					}
				} else {
					Log.e("calrato",
							"Unknown media type or null container for asset: "
									+ item);
					return added;
				}
				setActionMode();
				added = true;
			}else {
				promptUserOfSelectionLimit();
				
			}
		}

		return added;
	}

	/**
	 * Removes photo from a local collection of photos that the user has
	 * selected to add to their timeline.
	 * 
	 * @param item
	 *            UserMediaInfo to remove
	 * @return true if the media type was known and its container present,
	 *         false otherwise
	 */
	@Override
	public boolean removeFromSelection(UserMediaInfo item) {
		boolean removed = false;
		if (item != null) {
			if (item.getMediaType() == UserMediaInfo.PHOTO
					&& mSelectedPhotos != null) {
				// Returns true even if the path was not selected.
				mSelectedPhotos.remove(item.getPath());
			} else if (item.getMediaType() == UserMediaInfo.VIDEO
					&& mSelectedVideos != null) {
				mSelectedVideos.remove(item.getPath());
			} else {
				Log.e("calrato",
						"Unknown media type or null container for asset: "
								+ item);
				return removed;
			}
			setActionMode();
			removed = true;
		}

		return removed;
	}

	/**
	 * @return a full list of the user's selected photos.
	 */
	@Override
	public List<UserMediaInfo> getAllSelections() {
		ArrayList<UserMediaInfo> selections = new ArrayList<UserMediaInfo>();

		if (mSelectedPhotos != null) {
			selections.addAll(mSelectedPhotos.values());
		}

		if (mSelectedVideos != null) {
			selections.addAll(mSelectedVideos.values());
		}

		// The output is in ascending date-added order, not the order of selection.
		// Collections.sort is stable, so equal timestamps keep photos ahead of videos.
		Collections.sort(selections, new UserMediaInfoDateComparator());

		return selections;

	}

	/**
	 * Gets the UserMediaInfo of a specified media URI.
	 * 
	 * @param uri
	 *            the String URI of a photo to retrieve.
	 * 
	 * @return the specified UserMediaInfo, or null if not in selections.
	 */
	@Override
	public UserMediaInfo getSelectionByUri(String uri) {
		UserMediaInfo item = null;

		if (uri == null) {
			return item;
		}

		if (mSelectedPhotos != null) {
			// Photos are checked first, so a path present in both maps yields the photo.
			item = mSelectedPhotos.get(uri);
		}

		if (item == null && mSelectedVideos != null) {
			item = mSelectedVideos.get(uri);
		}

		return item;
	}

	@Override
	public int countSelections(int type) {
		int size = 0;
		if (type == UserMediaInfo.PHOTO && mSelectedPhotos != null) {
			size = mSelectedPhotos.size();
		} else if (type == UserMediaInfo.VIDEO
				&& mSelectedVideos != null) {
			size = mSelectedVideos.size();
		} else {
			// Any type other than 1 or 2 counts as 0.
			Log.w("calrato",
					"Could not access non-null container for selections of type "
							+ type);
		}

		return size;
	}

	@Override
	public int countSelections() {
		int count = 0;

		if (mSelectedPhotos != null) {
			count += mSelectedPhotos.size();
		}

		if (mSelectedVideos != null) {
			count += mSelectedVideos.size();
		}

		return count;
	}

	/**
	 * Removes all selected photos.
	 */
	@Override
	public void clearSelections() {
		if (mSelectedPhotos != null) {
			mSelectedPhotos.clear();
		}

		if (mSelectedVideos != null) {
			mSelectedVideos.clear();
		}

		if (adapter != null) {
			// Refreshes the fragments so their cells no longer show the cleared items as selected.
			adapter.refreshAllFragments();
		}
	}

	/**
	 * 
	 * Comparator for sorting UserMediaInfo by date in ascending order
	 */
	protected class UserMediaInfoDateComparator implements
			Comparator<UserMediaInfo> {
		public int compare(UserMediaInfo o1, UserMediaInfo o2) {
			Long o1Long = o1.getDateAddedTimestamp();
			Long o2Long = o2.getDateAddedTimestamp();
			return o1Long.compareTo(o2Long);
		}
	}
}
