/*
 * Holds one media item: its MediaStore id, file path, date-added timestamp, position in its album,
 * a type of PHOTO or VIDEO, and a duration for videos. isPhoto and isVideo compare the type
 * against the two constants.
 */
package com.calrato.android.photopicker;

public class UserMediaInfo {

	protected int mId;
	protected String mPath;
	protected long mDateAdded;
	protected int mPositionInAlbum;
	protected int mMediaType;
	protected int duration;

	public static final int PHOTO = 1;
	public static final int VIDEO = 2;

	public UserMediaInfo(int id, String path, long dateAdded, int positionInAlbum, int mediaType, int dur) {
		this.mId = id;
		this.mPath = path;
		this.mDateAdded = dateAdded;
		this.mPositionInAlbum = positionInAlbum;
		this.mMediaType = mediaType;
		// Duration is stored only for VIDEO; for any other type it stays 0, whatever dur is
		// passed.
		if (this.mMediaType == VIDEO) {
			this.duration = dur;
		}
	}

	public String getPath() {
		return this.mPath;
	}

	public int getId() {
		return this.mId;
	}

	public int getPositionInAlbum() {
		return this.mPositionInAlbum;
	}

	public boolean isPhoto() {
		return PHOTO == this.mMediaType;
	}

	public boolean isVideo() {
		return VIDEO == this.mMediaType;
	}

	public int getMediaType(){
		return this.mMediaType;
	}

	public int getDuration() {
		return this.duration;
	}

	public long getDateAddedTimestamp() {
		return this.mDateAdded;
	}

	@Override
	public String toString() {
		// Only path, media type and date appear in the text; id, position and duration are left
		// out.
		String photoInfo = "{\"<UserMediaInfo>\": {\n" +
				"\t\"mPath\": \"" + this.mPath + "\",\n" +
				"\t\"mMediaType\": " + this.mMediaType + ",\n" +
				"\t\"mDateAdded\": " + this.mDateAdded + ",\n}}";

		return photoInfo;
	}
}
