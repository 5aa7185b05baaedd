package com.calrato.android.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calrato.android.featureconfig.FeatureConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class PhotoCategoryPagerAdapter extends FragmentPagerAdapter {

    private static final String [] imageProjection = new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    private static final String [] videoProjection = new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    protected ArrayList<Fragment> photoPickerFragments = null;
    protected ArrayList<String> photoPickerFragmentTitles = null;
    protected PhotoSelectionDelegate mSelectionDelegate = null;

    protected Context context;

    /**
     * PhotoCategoryPagerAdapter constructors
     * 
     *  @param fm - FragmentManager dependency, used by the parent class that we need to store around.
     *  @param c - context to query for picker fragment resource info
     *  @param selectionDelegate - PhotoSelectionDelegate used to retrieve selected media when processing the user's selections
     */
    public PhotoCategoryPagerAdapter(FragmentManager fm, Context c, PhotoSelectionDelegate selectionDelegate) {
        super(fm);

        context = c;
        photoPickerFragments = new ArrayList<Fragment>();
        photoPickerFragmentTitles = new ArrayList<String>();
        mSelectionDelegate = selectionDelegate;

        Cursor imgCur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, null);
        Cursor videoCur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
        try {

        // Pages are built only if at least one query returns a row. Otherwise there are no
        // fragments and getCount is 0.
        if ((imgCur != null && imgCur.moveToFirst()) || (videoCur != null && videoCur.moveToFirst())) {
            String bucketName;
            int imageBucketColumn = imgCur != null ? imgCur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) : -1;

            // keep track of the already-added items so we don't offer duplicate fragments
            Set<String> categories = new LinkedHashSet<String>();

            //if footage is enabled AND there are videos to show, load "All Videos" first
            if (FeatureConfig.isFootage_enabled() && (videoCur != null && videoCur.moveToFirst())) {
                categories.add("All Videos");
            }

            // add "All Photos" whenever there are photos to show
            if (imgCur != null && imgCur.moveToFirst()) {
                // "All Photos" and "All Videos" share the set with folder names, so a folder with
                // the same name yields one page, not two.
                categories.add("All Photos");

                // get all std folders
                do {
                    bucketName = imgCur.getString(imageBucketColumn);
                    if (! categories.contains(bucketName)) {
                        categories.add(bucketName);
                    }
                } while (imgCur.moveToNext());
            }

            // create each of the std fragments
            for (String category : categories) {

                // load photo picker fragment into the arraylist
                PhotoPickerFragment fragment = PhotoPickerFragment.newInstance(category);
                // Each page gets the same selection delegate, so a selection made on one page is
                // visible to all of them.
                fragment.setSelectionDelegate(mSelectionDelegate);
                this.addFragment(category, fragment);
            }

            // Each page is linked to its direct neighbours. With three pages, 0 links to 1, 1
            // links to 0 and 2, and 2 links to 1.
            for (int currentFragmentIndex = 0; currentFragmentIndex < photoPickerFragments.size(); currentFragmentIndex++){
                // This cast holds because the constructor adds only PhotoPickerFragment instances.
                PhotoPickerFragment currentFragment = (PhotoPickerFragment) photoPickerFragments.get(currentFragmentIndex);
                if (currentFragmentIndex - 1 >= 0){
                    currentFragment.addAdjacentFragment(photoPickerFragments.get(currentFragmentIndex - 1));
                }
                if (currentFragmentIndex + 1 < photoPickerFragments.size()){
                    currentFragment.addAdjacentFragment(photoPickerFragments.get(currentFragmentIndex + 1));
                }
            }
        }
        } finally {
            if (imgCur != null) {
                imgCur.close();
            }
            if (videoCur != null) {
                videoCur.close();
            }
        }
    }
    
    /**
     * Forces all the fragments to refresh their grid views so that updated data is displayed.
     */
    public void refreshAllFragments() {
        for (Fragment f : photoPickerFragments) {
            // Fragments of any other type are skipped.
            if (f instanceof PhotoPickerFragment) {
                ((PhotoPickerFragment) f).refreshGridView();
            }
        }
    }

    @Override
    public Fragment getItem(int index) {
        // There is no bounds check here, so the index must be below getCount().
        return photoPickerFragments.get(index);
    }


    @Override
    public int getCount() {
        return photoPickerFragments == null ? 0 : photoPickerFragments.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        // Any position without a title gets "Unknown".
        if (position >= 0 && photoPickerFragmentTitles != null && position < photoPickerFragmentTitles.size()) {
            return photoPickerFragmentTitles.get(position);
        }
        return "Unknown";
    }

    /**
     * Adds a fragment and its page title to the category pager
     * 
     * @param fragmentTitle - title of the page for the fragment
     * @param fragment - fragment to add
     */
    protected void addFragment(String fragmentTitle, Fragment fragment) {
        // The title and the fragment are added together or not at all, which keeps the two lists
        // index-aligned for getItem and getPageTitle.
        if (fragmentTitle != null &&
            fragment != null &&
            photoPickerFragmentTitles != null &&
            photoPickerFragments != null) {
                photoPickerFragmentTitles.add(fragmentTitle);
                photoPickerFragments.add(fragment);
            }
    }
}
