/*
 * Wraps one song for display, built either from a MediaStore audio cursor row or from a
 * LibrarySong, and remembers which of the two kinds it came from in mUnderlyingType. The cursor
 * constructor keeps the row's projected columns as a map so that toUserSong can later pass them to
 * the user-song DAO on an AsyncTask. The library constructor keeps the id and okey so that
 * toLibrarySong and isDefault can query the library DAO. Each resolve method calls back with null
 * at once when the wrapped kind does not match, and equals and hashCode both key on the kind plus
 * the sample URL.
 */
package com.calrato.android.videoslideshow.usersongs;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ToolBelt;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.usersongs.lib.AudioCursorsLoader;

import java.util.HashMap;

public class UISong {
  
  private String mArtist;
  
  private String mTitle;
  
  // all
  private String mSampleUrl;
  
  /**
   * Store underlying row data for putting into a user song
   */
  protected HashMap<String, Object> mMediaStoreRowData;
  
  
  /**
   * Set only by the LibrarySong constructor; for cursor-built songs these stay null and 0.
   */
  protected String mLibrarySongOkey;
  protected int mLibrarySongId;
  private UnderlyingType mUnderlyingType = UnderlyingType.USER_SONG;
  
  public enum UnderlyingType {
    LIBRARY_SONG,
    USER_SONG
  }
  
  public static interface ResolveCallback<T> { 
    public void onResolve(T resolution);
  }
  
  /**
   * The cursor must already be positioned on a row. Missing or blank columns come back as null
   * from getStringFromCursor, and the DATA column (the media file path) becomes the sample URL.
   */
  public UISong(Cursor audioCursor) {
    mUnderlyingType = UnderlyingType.USER_SONG;
    mArtist = getStringFromCursor(audioCursor, MediaStore.Audio.Media.ARTIST);
    mTitle = getStringFromCursor(audioCursor, MediaStore.Audio.Media.TITLE);
    mSampleUrl = getStringFromCursor(audioCursor, MediaStore.Audio.Media.DATA);
    ToolBelt t = new ToolBelt();
    mMediaStoreRowData = t.hashMapFromCursor(audioCursor, AudioCursorsLoader.SONGS_PROJECTION, AudioCursorsLoader.SONGS_PROJECTION_TYPES);
  }
  
  public UISong(LibrarySong librarySong) {
    mUnderlyingType = UnderlyingType.LIBRARY_SONG;
    mArtist = librarySong.artist;
    mTitle = librarySong.title;
    mSampleUrl = librarySong.getSampleUrl();
    mLibrarySongId = librarySong.id;
    mLibrarySongOkey = librarySong.okey;
  }
  
  /**
   * For cursor-built songs, the DAO turns the stored row map into a UserSong off the UI thread.
   * Back on the UI thread, a song with no asset URL makes this broadcast an upload request
   * carrying the song id, which happens only when lbm is given, and then the callback runs.
   * Library songs get a synchronous null.
   */
  public void toUserSong(final LocalBroadcastManager lbm, ResolveCallback<UserSong> resolveCallback) {
    
    if (mUnderlyingType == UnderlyingType.USER_SONG) {
      AsyncTask<ResolveCallback<UserSong>, Void, UserSong> resolve = new AsyncTask<ResolveCallback<UserSong>, Void, UserSong>() {
        private ResolveCallback<UserSong> callback;

        @Override
        protected UserSong doInBackground(ResolveCallback<UserSong>... params) {

          // The callback arrives as the execute argument and is kept in a field so that
          // onPostExecute, which receives only the result, can reach it.
          callback = params[0];
          
          return ORMHelper.userSongDao.userSongFromHashMapData(mMediaStoreRowData);
        }
        
        @Override
        protected void onPostExecute(UserSong us) {
          
          if (lbm != null && us.getAssetUrl() == null) {
            Intent uploadUserSongIntent = new Intent("com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_REQUEST");
            uploadUserSongIntent.putExtra("com.calrato.android.videoslideshow.songselector.util.kUSER_SONG_ID", us.id);
            lbm.sendBroadcast(uploadUserSongIntent);
          }
          
          if (callback != null)
            callback.onResolve(us);
        }
        
      };
      
      resolve.execute(resolveCallback);
    } else {
      resolveCallback.onResolve(null);
    }
  }
  
  public void toLibrarySong(ResolveCallback<LibrarySong> resolveCallback) {
    if (mUnderlyingType == UnderlyingType.LIBRARY_SONG) {      
      AsyncTask<ResolveCallback<LibrarySong>, Void, LibrarySong> resolve = new AsyncTask<ResolveCallback<LibrarySong>, Void, LibrarySong>() {
        private ResolveCallback<LibrarySong> callback;

        @Override
        protected LibrarySong doInBackground(ResolveCallback<LibrarySong>... params) {
          callback = params[0];
          return ORMHelper.librarySongDao.librarySongForId(mLibrarySongId);
       }
        
       @Override
       protected void onPostExecute(LibrarySong ls) {
         if (callback != null) 
           callback.onResolve(ls);
       }
       
     };
     
     resolve.execute(resolveCallback);
    } else {
      resolveCallback.onResolve(null);
    }
  }
  
  public String getTitle()     { return mTitle; }
  public String getArtist()    { return mArtist; }
  public String getSampleUrl() { return mSampleUrl; }
  
  /**
   * Only library songs can be default. The stored default Song is resolved to a LibrarySong and
   * its okey is compared, so when there is no default defaultOkey stays null and the result is
   * false. This queries the DAO on the calling thread.
   */
  public boolean isDefault() {
    boolean retval = false;
    LibrarySong s = null;
    String defaultOkey = null;
    
    if (mUnderlyingType == UnderlyingType.LIBRARY_SONG) {
      Song defaultSong = ORMHelper.librarySongDao.getDefaultSong();
      if (defaultSong != null)
        s = defaultSong.resolveToLibrarySong();
      if (s != null)
        defaultOkey = s.okey;
      retval = this.mLibrarySongOkey.equals(defaultOkey);
    }
    return retval;
  }
  
  public UnderlyingType getUnderlyingType() {
    return mUnderlyingType;
  }
  
  /**
   * Songs of different kinds are never equal. Library songs must match on both id and sample URL,
   * while user songs match on sample URL alone, which keeps this consistent with hashCode.
   */
  @Override
  public boolean equals(Object o) {
    boolean retval = false;
    if (o != null && o instanceof UISong) {
      UISong other = (UISong)o;
      if (other.getUnderlyingType() == this.mUnderlyingType) {
        if (this.mUnderlyingType == UnderlyingType.LIBRARY_SONG) {
          retval = other.mLibrarySongId == this.mLibrarySongId && this.mSampleUrl.equals(other.mSampleUrl);
        } else if (this.mUnderlyingType == UnderlyingType.USER_SONG) {
          retval = other.mSampleUrl.equals(this.mSampleUrl);
        }
      }
    }
    return retval;
  }
  
  @Override
  public int hashCode() {
    // Hashes a string such as "USER_SONG:/sdcard/a.mp3", so equal songs, which share kind and URL,
    // get equal hashes.
    return (mUnderlyingType.toString() + ":" + mSampleUrl).hashCode();
  }
  
  /**
   * Returns null when the column is absent, null, or only whitespace; a read exception is turned
   * into "" and so also ends up null.
   */
  private static String getStringFromCursor(Cursor cursor, String columnName) {
    String value = null;
    final int columnIndex = cursor.getColumnIndex(columnName);
    if(columnIndex == -1) {
      return value;
    }
    try {
      value = cursor.getString(columnIndex);
    } catch (Exception e) {
      value="";
    }
    if(value == null || value.trim().isEmpty()) {
      value = null;
    }
    return value;
  }

}
