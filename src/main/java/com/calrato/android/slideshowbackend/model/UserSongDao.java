/*
 * Finds or creates UserSong records keyed by the origin_url column, starting from a cursor row or
 * a map of column values. A lookup that finds no match builds a new UserSong through
 * createNewUserSong and stores it through addUserSong. Storing a UserSong also stores a companion
 * Song whose typeId points back to it, with both written in one transaction. Each found or new
 * song is then saved again through updateUserSongOnly.
 */
package com.calrato.android.slideshowbackend.model;

import android.database.Cursor;

import com.calrato.android.ANLog;
import com.calrato.android.ToolBelt;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.usersongs.lib.AudioCursorsLoader;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class UserSongDao extends BaseDaoImpl<UserSong, Integer> {
	public UserSongDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, UserSong.class);
	}
	
	@Override
	public int create(final UserSong userSongData) throws SQLException {
		int rowsUpdated = 0;
		Song songData = new Song("UserSong");
		ORMHelper.songDao.create(songData);
		userSongData.setInnerSong(songData);
		super.create(userSongData);
		songData.setTypeId(userSongData.id);
		ORMHelper.songDao.updateSongOnly(songData);
		rowsUpdated += 1;
		
		return rowsUpdated;
	}
	
	private boolean addUserSong(final UserSong song){
		boolean success = true;
		try{
			ORMHelper h = ORMHelper.getDefaultOrmHelper();
			// The transaction makes the Song and UserSong inserts in create succeed or roll back
			// together; any exception is logged and becomes false.
			TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>(){
				public Void call() throws Exception{
					UserSongDao.this.create(song);
					return null;
				}
			});
		}catch(Exception e){
			ANLog.warn("Could not add user song to database. \nGot the following exception: " + e.getLocalizedMessage());
			success = false;
		}
		return success;
	}
	
	/**
	 * Only non-empty strings and an _id other than -1 are copied, so missing or wrong-typed values
	 * leave the UserSong's defaults. Returns null when the insert fails.
	 */
	private UserSong createNewUserSong(HashMap<String, Object> data) {
		UserSong userSong = new UserSong();
		String mArtist = getStringOrNull(data, "artist");
		if(mArtist != null && mArtist.length() > 0){
			userSong.artist = mArtist;
		}

		String mTitle = getStringOrNull(data, "title");
		if(mTitle != null && mTitle.length() > 0){
			userSong.title = mTitle;
		}

		String mFileUrl = getStringOrNull(data, "_data");
		if(mFileUrl != null && mFileUrl.length() > 0){
			userSong.originUrl = mFileUrl;
		}

		String mMimeType = getStringOrNull(data, "mime_type");
		if(mMimeType != null && mMimeType.length() > 0){
			userSong.mimeType = mMimeType;
		}

		int mMediaStoreId = getIntOrDefault(data, "_id", -1);
		if(mMediaStoreId != -1){
			userSong.mediaStoreId = mMediaStoreId;
		}

		boolean success = addUserSong(userSong);
		if(!success){
			userSong = null;
		}
		return userSong;
	}
	
	
	public UserSong userSongFromCursor(Cursor cursor){
		ToolBelt t = new ToolBelt();
		
		return userSongFromHashMapData( t.hashMapFromCursor(cursor, AudioCursorsLoader.SONGS_PROJECTION, AudioCursorsLoader.SONGS_PROJECTION_TYPES) );		
	}
	
	public UserSong userSongFromHashMapData(HashMap<String, Object> data){
		UserSong u;
		// A missing or non-string _data value gives null, because the path is the lookup key.
		String dataUrl = getStringOrNull(data, "_data");
		if(dataUrl == null){
			ANLog.err("User song with title " + getStringOrNull(data, "title") + " has an invalid data url.");
			u = null;
		}else{
			QueryBuilder<UserSong, Integer> queryBuilder = queryBuilder();
			List<UserSong> result = null;
			try{
				SelectArg urlArg = new SelectArg(dataUrl);
				queryBuilder.where().eq("origin_url", urlArg);
				PreparedQuery<UserSong> preparedQuery = queryBuilder.prepare();
				// A failed query leaves result null, so the code falls through to creating a new
				// record.
				result = query(preparedQuery);
			}catch(SQLException e){
				ANLog.err("Could not query for existing UserSong with media store url " + dataUrl + " ... got error " + e.getLocalizedMessage());
			}
			if(result != null && result.size() > 0){
				//TODO dataintegrity - this could be a duplicate
				u = result.get(0);
			}else{
				u = createNewUserSong(data);
			}
			
			if(u != null){
				// without an application service url, the upload state is reset to none
				if(u.appServiceUrl == null){
					u.uploadState = UserSong.UploadState.NONE;
				}
				
				try {
					// Runs for found and new songs alike; a failure is only logged and the
					// in-memory song is still returned.
					updateUserSongOnly(u);
				} catch (SQLException e) {
					ANLog.warn("Could not update user song with id " + u.id + " ... got " + e.getLocalizedMessage());
				}
			}
			
		}
		return u;
	}
	
	public void updateUserSongOnly(final UserSong userSongData) throws SQLException {
		TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>(){
			public Void call() throws Exception{
				// Calls BaseDaoImpl's update on the enclosing dao; errors surface from
				// callInTransaction as SQLException.
				UserSongDao.super.update(userSongData);
				return null;
			}
		});
	}


	/**
	 * Only a String value is returned; a missing key or another type, such as an Integer 5, gives
	 * null.
	 */
	static public <K> String getStringOrNull(HashMap<K,Object> data, K key){
		Object o = data.get(key);
		if(o instanceof String){
			o = (String)o;
		}else{
			o = null;
		}
		return (String)o;
	}
	
	/**
	 * Only an Integer value counts: a missing key, or a Long 5L, returns defaultValue.
	 */
	static public <K> int getIntOrDefault(HashMap<K,Object> data, K key, int defaultValue){
		Object o = data.get(key);
		
		if(o instanceof Integer){
			o = (Integer)o;
		}else
		 {
			o = defaultValue;
		}
		return (Integer)o;
	}



}
