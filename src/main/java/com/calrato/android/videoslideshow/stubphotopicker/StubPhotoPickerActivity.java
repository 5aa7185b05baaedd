/*
 * Lets the user pick device photos one at a time, each press of the pick button taking the next
 * image in the media store. On creation it queries external images ordered by _ID and leaves a
 * cursor on the first row. Each click reads the cursor's current row into a PhotoInfo (file path
 * plus id), appends it to photoInfoList and moves the cursor on. Pressing Up hands the whole list
 * back to the caller as a parcelable list under the "photos" extra with
 * PHOTO_PICKER_FINISHED_CODE.
 */
package com.calrato.android.videoslideshow.stubphotopicker;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.R;

import java.util.ArrayList;

/*
 * Permits the selection of photographs from the device's external storage,
 * one per button press, in media store order.
 */
public class StubPhotoPickerActivity
    extends SherlockActivity
    implements ActionBar.OnNavigationListener
{

    // holds photo metadata for selected photos
    ArrayList<PhotoInfo> photoInfoList = new ArrayList<PhotoInfo>();

    // used to traverse photo cursor
    private Cursor imageCursor;
    /**
     * True when the cursor has no current row, either because the query found nothing or because
     * moveToNext ran past the last row; the click handler checks it so it never reads a column
     * with no row under the cursor.
     */
    private boolean cursorReachedEnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.stub_photo_picker);

        // Set up ActionBar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] imageQueryProjection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Only the path and id columns are fetched, and sorting by _ID fixes the order in which
        // presses take photos; managedQuery ties the cursor's lifecycle to this activity.
        imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageQueryProjection, null, null, MediaStore.Images.Media._ID);
        // moveToFirst returns false on an empty result, so with no images every later click does
        // nothing.
        cursorReachedEnd = !imageCursor.moveToFirst();
        
        Button addPhotosButton = (Button)this.findViewById(R.id.pick_photos_button);
        addPhotosButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(imageCursor != null && !cursorReachedEnd)
                {
                    // The current row is read before the cursor moves; with three images, presses
                    // one to three add them in _ID order, the third press sets cursorReachedEnd,
                    // and a fourth press adds nothing.
                    String imageLocation = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    int imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    PhotoInfo info = new PhotoInfo(imageLocation, imageId);
                    photoInfoList.add(info);
                    cursorReachedEnd = !imageCursor.moveToNext();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        return true;
    }

    /**
     * Set photo Information the result of this Activity and finish
     */
    public void finishWithCurrentPhotos()
    {
        Intent intent = new Intent();
        // putParcelableArrayListExtra takes a list of Parcelable elements, so PhotoInfo must stay
        // Parcelable for this call to compile.
        intent.putParcelableArrayListExtra("photos", photoInfoList);
        // The result code is PHOTO_PICKER_FINISHED_CODE, not RESULT_OK, so the caller must test
        // for that value.
        setResult(AppConstants.PHOTO_PICKER_FINISHED_CODE, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
        // Navigation Up
        case android.R.id.home:
            // finishWithCurrentPhotos sets the same code again, this time with the photo intent
            // attached, and that later result is the one delivered.
            setResult( AppConstants.PHOTO_PICKER_FINISHED_CODE );
            finishWithCurrentPhotos();
            break;

        }

        // Returns true for every item, so no menu selection is passed on.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected( int itemPosition, long itemId )
    {
        return false;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }


}
