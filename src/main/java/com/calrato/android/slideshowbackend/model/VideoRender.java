/*
 * Persists one rendered output of a directed video in the VideoRender table, with its resolution,
 * purpose, file location and thumbnail locations. The directed video is a foreign reference stored
 * in the directed_video_id column and loaded on demand by getDirectedVideo. setFileUrl and
 * setLocalCoverImageUrl each reload the row and write one changed field inside a transaction.
 * Parceling carries only the id, and the receiving side reloads the row from the database.
 */
package com.calrato.android.slideshowbackend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "VideoRender")
public class VideoRender implements Parcelable {

	public static final String RESOLUTION_1080P = "1080p";
	public static final String RESOLUTION_720P = "720p";
	public static final String RESOLUTION_480P = "480p";
	public static final String RESOLUTION_360P = "360p";
	public static final String RESOLUTION_270P = "270p";
	public static final String RESOLUTION_180P = "180p";
	public static final String PURPOSE_PREVIEW = "preview";
	public static final String PURPOSE_FINAL = "final";
	public static final String COLNAME_DIRECTEDVIDEO_REF_ID = "directed_video_id";
	
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public Date renderCreated;
	@DatabaseField(defaultValue = "360p")
	public String resolution;
	@DatabaseField
	public int framerate;
	@DatabaseField
	public String format;
	@DatabaseField
	public String purpose;
	@DatabaseField
	public String fileUrl;
	@DatabaseField
	public String thumbnailRemoteUrl;
	@DatabaseField
	public String thumbnailLocalUrl;
	@DatabaseField
	public String streamUrl;
	/**
	 * As an ORMLite foreign field without auto refresh, it holds only the referenced id until
	 * refreshed.
	 */
	@DatabaseField(columnName = VideoRender.COLNAME_DIRECTEDVIDEO_REF_ID, foreign = true)
	private DirectedVideo directedVideo;
	
	public VideoRender() {
		// No-arg constructor used by ORMLite
	}
	
	public VideoRender(Date aRenderCreated, String aResolution, int aFramerate, String aFormat, String aPurpose, String aRemoteUrl, String aCoverImageRemoteUrl) {
		super();
		this.renderCreated = aRenderCreated;
		this.resolution = aResolution;
		this.framerate = aFramerate;
		this.format = aFormat;
		this.purpose = aPurpose;
		this.fileUrl = aRemoteUrl;
		this.thumbnailRemoteUrl = aCoverImageRemoteUrl;
	}

	public DirectedVideo getDirectedVideo(){
		// A null playPageUrl is taken as the sign that only the id has been loaded, so the object
		// is refreshed from the database. On failure the partly loaded object is still returned.
		if(this.directedVideo == null || this.directedVideo.playPageUrl == null){
			try {
				ORMHelper.directedVideoDao.refresh(this.directedVideo);
			} catch (SQLException e) {
				ANLog.err("VideoRender's directed video could not be determined");
			}
		}
		return this.directedVideo;
	}
	
	public void setDirectedVideo(DirectedVideo directedVideo) {
		this.directedVideo = directedVideo;
	}
	
	/**
	 * Synchronized on this object, so the two setters cannot interleave their reload and write.
	 * Returns true once the row is updated, false on SQLException.
	 */
	public synchronized boolean setFileUrl(final String newUrl){
		boolean success = false;
		try{
			final VideoRender render = this;
			TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>(){
				public Void call() throws Exception {
					// Refreshing first replaces every field with the stored values, so unsaved
					// in-memory changes are dropped and only the new URL is written. A count other
					// than 1 throws and rolls the transaction back.
					if(ORMHelper.videoRenderDao.refresh(render) != 1){
						throw new  SQLException("Didn't find exactly 1 video render to update");
					}else{
						render.fileUrl = newUrl;
						ORMHelper.videoRenderDao.update(render);
						return null;
					}
				}			
			});
			success = true;
		}catch(SQLException e){}
		return success;
	}
	public synchronized boolean setLocalCoverImageUrl(final String url){
		boolean success = false;
		try{
			final VideoRender render = this;
			TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>(){
				public Void call() throws Exception {
					// Same reload-then-write sequence as setFileUrl, applied to the local
					// thumbnail path.
					if(ORMHelper.videoRenderDao.refresh(render) != 1){
						throw new  SQLException("Didn't find exactly 1 video render to update");
					}else{
						render.thumbnailLocalUrl = url;
						ORMHelper.videoRenderDao.update(render);
						return null;
					}
				}			
			});
			success = true;
		}catch(SQLException e){}
		return success;
	}
	
	public static class VideoRenderDatabaseException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public VideoRenderDatabaseException(String msg){
			super(msg);
		}
	}

	@Override
	public String toString() {
		// simple multi-line format
		String returnString = "VideoRender: {\n";

		returnString += "\tid: " + this.id + ",\n";
		// A render with no directed video prints <unknown> rather than failing on the id.
		returnString += "\tdirected_video_id: " + (this.directedVideo != null ? this.directedVideo.id : "<unknown>") + ",\n";
		returnString += "\tfileUrl: " + this.fileUrl + ",\n";
		returnString += "\tformat: " + this.format + ",\n";
		returnString += "\tthumbnailRemoteUrl: " + this.thumbnailRemoteUrl + ",\n";
		returnString += "\tthumbnailLocalUrl: " + this.thumbnailLocalUrl + ",\n";
		returnString += "\tpurpose: " + this.purpose + ",\n";
		returnString += "\trenderCreated: " + this.renderCreated + ",\n";
		returnString += "\tresolution: " + this.resolution + ",\n";
		returnString += "\tstreamUrl: " + this.streamUrl + ",\n";
		returnString += "\tframerate: " + this.framerate + "\n";

		returnString += "\n}\n";

		return returnString;
	}
	
	// only the id is parceled; the remaining fields are reloaded from the database
	public VideoRender(Parcel p){
		this.id = p.readInt();
		
		try {
			// If the refresh fails, the object keeps only its id and default field values.
			ORMHelper.videoRenderDao.refresh(this);
		} catch (SQLException e) {
			ANLog.warn("There was an error unparceling videoRender object. ");
		}
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, only the int id.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
	}
	
	/**
	 * Android needs this static CREATOR to rebuild instances; createFromParcel goes through the
	 * Parcel constructor.
	 */
	public static final Creator<VideoRender> CREATOR = new Creator<VideoRender>() {  
	   public VideoRender createFromParcel(Parcel in) {  
	       return new VideoRender(in);  
	   }  
	     
	   public VideoRender[] newArray(int size) {  
	       return new VideoRender[size];  
	   }  
	}; 
}
