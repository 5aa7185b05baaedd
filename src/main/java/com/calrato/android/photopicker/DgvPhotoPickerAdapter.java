package com.calrato.android.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrato.android.dgv.DraggableGridViewAdapter;
import com.calrato.android.dgv.DraggableGridViewCell;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A special adapter class that backs a Draggable GridView with photo and footage picker cells.
 */
public class DgvPhotoPickerAdapter extends DraggableGridViewAdapter implements MediaLoader.MediaLoadDelegate {
    
    //adapter data members
    protected ArrayList<UserMediaInfo> mediaList = new ArrayList<UserMediaInfo>();
    protected MediaLoader mLoader;
    protected HashMap<String, ArrayList<MediaPickerCell>> mCellsLoadingMap;	// this maps from photo URI to the cells that are looking for it.
    protected PhotoSelectionDelegate mSelectionDelegate;

    /**
     * The key is just the decimal MediaStore id, so id 42 gives "42". The same key is used by
     * MediaLoader and mCellsLoadingMap.
     */
    public static String createUriFromMediaStoreId(int id) {
        return "" + id;
    }

    /**
     * This reverses createUriFromMediaStoreId. Integer.parseInt throws NumberFormatException for
     * anything but a plain int string.
     */
    public static int getMediaStoreIdFromUri(String uri) {
        return Integer.parseInt(uri);
    }

    /**
     * Constructs a DGV adapter, with a context and a photo selection delegate to use.
     * 
     * @param c - context for this grid view
     * @param del - delegate to use
     */
    public DgvPhotoPickerAdapter(Context c, PhotoSelectionDelegate del) {
        super(c);
        
        mLoader = new MediaLoader(c, this);
        mCellsLoadingMap = new HashMap<String, ArrayList<MediaPickerCell>>();
        mSelectionDelegate = del;
    }
    
    /**
     * @param photoCursor - cursor over the photos assets to be loaded.
     * 
     * @return the current count of the photo list
     */
    public int swapPhotoList(Cursor photoCursor) {
        // Clearing first means the cursor replaces the list instead of appending to it, so
        // positions restart at 0.
        clearData(); // "swap" is a bit misleading

        int idColIdx, dateAddedIdColIdx, pathColIdx;

        // get the column indexes only
        idColIdx = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
        pathColIdx = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        dateAddedIdColIdx = photoCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

        // The image media type constant is passed so that MediaLoader.getThumbnail picks the image
        // thumbnail branch.
        return loadMediaListFromCursor(photoCursor, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, idColIdx, dateAddedIdColIdx, pathColIdx, 0);
    }
    
    /**
     * @param videoCursor - cursor over the vidoes assets to be loaded.
     * 
     * @return the current count of the video list
     */
    public int swapVideoList(Cursor videoCursor) {
        clearData();

        int idColIdx, pathColIdx, dateAddedIdColIdx, durationColIdx;

        // get the column indexes only
        idColIdx = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
        pathColIdx = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
        durationColIdx = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        dateAddedIdColIdx = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

        // media type 2 = video
        return loadMediaListFromCursor(videoCursor, UserMediaInfo.VIDEO, idColIdx, dateAddedIdColIdx, pathColIdx, durationColIdx);
    }
    
    /**
     * Loads media (photos and videos) into the in-memory asset list.
     * 
     * @param cursor - cursor of asset to load
     * @param mediaTypeMnemonic - type of asset in cursor (1 = photo, 2 = video).
     * @param idIdx - id column index
     * @param dateAddedIdx - date added index
     * @param pathIdx - path index
     * @param durationIdx - index of duration, only read for video files
     * @return number of items loaded
     */
    private int loadMediaListFromCursor(Cursor cursor, int mediaTypeMnemonic,
                                            int idIdx, int dateAddedIdx, int pathIdx, int durationIdx) {
        // clearData, getCount and getView take the same lock, so they never see a half-filled
        // list.
        synchronized (mediaList){
            // After clearData this is 0, so the row at cursor index i gets position i.
            int alreadyLoadedSize = mediaList.size();  // this is just to position elements for positionInMediaList, which is not updated in this method
            int len = cursor.getCount();
            int loadedCount = 0;
            String path = "";
            int id = -1, duration = -1;
            long timeAdded = 0;
            UserMediaInfo info = null;
            
            // With an empty cursor len is 0 and the loop body never runs, so 0 is returned.
            cursor.moveToFirst();

            // run through and grab the image information
            for (int i = 0; i < len; i++) {
                try {
                    path = cursor.getString(pathIdx);
                    id = cursor.getInt(idIdx);
                    timeAdded = cursor.getLong(dateAddedIdx);
                    // The value is reset for every row so a photo never carries over the previous
                    // row's duration.
                    duration = -1;
                    
                    if (mediaTypeMnemonic == UserMediaInfo.VIDEO) {
                        duration = cursor.getInt(durationIdx);
                    }

                    // Each position is alreadyLoadedSize + i, which follows the cursor row index.
                    // It is not the index in mediaList.
                    info = new UserMediaInfo(id, path, timeAdded, alreadyLoadedSize + i, mediaTypeMnemonic, duration);
                    mediaList.add(info);

                    cursor.moveToNext();
                    loadedCount++;
                }
                catch (Exception ex) {
                    // skip rows that can't be read
                    cursor.moveToNext();
                }
            }

            // Only rows that were actually added are counted, so this can be less than
            // cursor.getCount().
            return loadedCount;
        }
    }
    
    /**
     * Clears all asset lists.
     */
    public void clearData() {
        // The list and the loading map are cleared under one lock, so getView cannot register
        // cells against data that was just removed.
        synchronized (mediaList) {
            mediaList.clear();

            // we also need to clear the cells loading map
            mCellsLoadingMap.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (mediaList) {
            return mediaList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // This takes no lock of its own. getView calls it while it already holds the mediaList
        // lock.
        return mediaList.get(position);
    }


    @Override
    public long getItemId(int arg0) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaPickerCell cellView = null;
        UserMediaInfo info = null;

        synchronized (mediaList) {
            // we always want to recycle them, we just need to make sure we tell the images to start loading
            // "position" value should be within the range
            if (position >= 0 && position < getCount()) {
                info = (UserMediaInfo) getItem(position);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // TODO this convert type will need to take footage into account
                // check if we have a view we can convert to
                if (info.isPhoto()) {
                    // A recycled cell is reused when one exists; otherwise a new one is inflated.
                    // Both cell kinds share CONVERT_IDENTIFIER.
                    cellView = (PhotoPickerCell) getConvertibleCell(MediaPickerCell.CONVERT_IDENTIFIER);
                    if (cellView == null) {
                        cellView = (PhotoPickerCell) inflater.inflate(R.layout.photo_picker_cell, null);
                    }
                }
                else {
                    cellView = (FootagePickerCell) getConvertibleCell(MediaPickerCell.CONVERT_IDENTIFIER);
                    if (cellView == null) {
                        cellView = (FootagePickerCell) inflater.inflate(R.layout.footage_picker_cell, null);
                    }
                }

                // this triggers a reload with the new image registered
                cellView.changeDataForCell(info);

                // register us for the asset fetch
                String assetUri = DgvPhotoPickerAdapter.createUriFromMediaStoreId(info.getId());
                // The cell must be registered before the fetch. A cached thumbnail is delivered
                // synchronously inside fetchThumbnailFromMediaStore, and photoLoadedFromMediaStore
                // only reaches cells already in this map.
                registerCellLoadingPhoto(assetUri, cellView);

                // try to load the thumbnail
                mLoader.fetchThumbnailFromMediaStore(info);

                // Selection is looked up by file path, not by the id key used for loading.
                if (mSelectionDelegate != null && mSelectionDelegate.getSelectionByUri(info.getPath()) != null) {
                    cellView.mCellCheck.setVisibility(View.VISIBLE);
                }
                else {
                    cellView.mCellCheck.setVisibility(View.INVISIBLE);
                }
            }

            return cellView;
        }
    }

    
    /**
     * Several cells can wait on the same key, and each one is appended to that key's list.
     */
    protected void registerCellLoadingPhoto(String uri, MediaPickerCell cellView) {
        ArrayList<MediaPickerCell> cellsAlreadyLoadingPhoto = mCellsLoadingMap.get(uri);
        if (cellsAlreadyLoadingPhoto == null) {
            cellsAlreadyLoadingPhoto = new ArrayList<MediaPickerCell>();
            mCellsLoadingMap.put(uri, cellsAlreadyLoadingPhoto);
        }
        
        cellsAlreadyLoadingPhoto.add(cellView);
    }
    
    
    /**
     * This removes every entry that is this exact cell, compared by identity. Once no cells
     * remain, the pending fetch for the key is cancelled.
     */
    protected void unregisterCellLoadingPhoto(String uri, MediaPickerCell cell) {
        ArrayList<MediaPickerCell> cellsAlreadyLoadingPhoto = mCellsLoadingMap.get(uri);
        if (cellsAlreadyLoadingPhoto != null) {
            ArrayList<MediaPickerCell> cellsToRemove = new ArrayList<MediaPickerCell>();
            for (MediaPickerCell indCell : cellsAlreadyLoadingPhoto) {
                if (indCell == cell) {
                    cellsToRemove.add(cell);
                }
            }
            
            cellsAlreadyLoadingPhoto.removeAll(cellsToRemove);
            if (cellsAlreadyLoadingPhoto.size() < 1) {
                mLoader.stopFetchingFromMediaStore(uri);
            }
        }
    }
    
    /**
     * The list is emptied but its key stays in the map, so a later registration reuses that list.
     */
    protected void unregisterAllCellsForPhoto(String photoUri) {
        ArrayList<MediaPickerCell> cellsAlreadyLoadingPhoto = mCellsLoadingMap.get(photoUri);
        if (cellsAlreadyLoadingPhoto != null) {
            cellsAlreadyLoadingPhoto.clear();
        }
    }
    
    @Override
    public void recycleCell(DraggableGridViewCell cell) {
        // Only media cells that have data are unregistered. Any other cell goes straight to the
        // superclass.
        if (cell != null 
                && cell instanceof MediaPickerCell
                && ((MediaPickerCell) cell).getMediaInfo() != null) {
            String assetUri = DgvPhotoPickerAdapter.createUriFromMediaStoreId(((MediaPickerCell) cell).getMediaInfo().getId());
            unregisterCellLoadingPhoto(assetUri, (MediaPickerCell) cell);
        }
        
        super.recycleCell(cell);
    }
    
    @Override
    public void photoLoadedFromMediaStore(String photoUri, Bitmap photo) {
        // This runs either from MediaLoader's handler or synchronously on a cache hit. Every
        // waiting cell gets the bitmap, and then the list is emptied so that cells reused later
        // are not updated by a stale load.
        ArrayList<MediaPickerCell> cellsAlreadyLoadingPhoto = mCellsLoadingMap.get(photoUri);
        if (cellsAlreadyLoadingPhoto != null) {
            for (MediaPickerCell cell : cellsAlreadyLoadingPhoto) {
                cell.setThumbnailImage(photo);
            }
            
            // now unregister all of them
            unregisterAllCellsForPhoto(photoUri);
        }
    }
    
    @Override
    protected void finalize () throws Throwable 
    {
        super.finalize();
    }

}
