/*
 * Holds a picked photo's path and media store id, and makes it Parcelable so it can travel in
 * intents or bundles between components.
 */
package com.calrato.android.videoslideshow.stubphotopicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo picked in StubPhotoPickerActivity: its file path and media store id.
 */
public class PhotoInfo implements Parcelable {

    public String path;
    public int mediaStoreId;

    public PhotoInfo(String path, int mediaStoreId) {
        this.path = path;
        this.mediaStoreId = mediaStoreId;
    }

    /**
     * Used only by CREATOR. Changing the field order here without changing writeToParcel to match
     * would mix up the two fields.
     */
    private PhotoInfo(Parcel in) {
        // Read in the order writeToParcel writes.
        this.path = in.readString();
        this.mediaStoreId = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeInt(mediaStoreId);
    }

    /**
     * The platform looks up this field by the name CREATOR to rebuild instances; it must stay
     * public, static and named exactly this.
     */
    public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {

        public PhotoInfo createFromParcel(Parcel in) {
            return new PhotoInfo(in);
        }

        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
