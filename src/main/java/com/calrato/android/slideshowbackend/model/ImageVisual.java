/*
 * ORMLite maps this image item of a project to the "Image" table, extending Visual with its
 * origin, local file paths, remote upload URL, cover and delete flags and an optional caption.
 * Each of setLoadedFiles, setAppServiceUrl and changeCaption reloads this row inside a
 * transaction, applies its change and writes the row back only when the reload found it, so
 * columns changed elsewhere are not overwritten with stale values. The Parcelable support writes
 * fields in a fixed sequence that the private Parcel constructor must read back in the same order.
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
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "Image")
public class ImageVisual extends Visual implements Parcelable {

    /**
     * Origin given by ImageVisualDao.addDeviceImagesToProject to images added from device file
     * URLs.
     */
    public static final String ORIGIN_DEVICE = "device";

    @DatabaseField
    public String origin;

    @DatabaseField
    public String originUrl;

    @DatabaseField
    public boolean isCover;

    /**
     * Indexed column that ImageVisualDao counts rows by, to decide whether the file on disk may be
     * removed after a delete.
     */
    @DatabaseField(index = true)
    public String localFullSizeUrl;

    /**
     * Indexed for the same reference count as the full-size path, using the thumbnail column.
     */
    @DatabaseField(index = true)
    public String localThumbnailUrl;

    /**
     * A non-null value is what makes isUploadedToRemote return true.
     */
    @DatabaseField
    public String appServiceUrl;

    @DatabaseField
    public boolean shouldDelete;

    /**
     * May be null; toString and the parcel format both handle the null case separately.
     */
    @DatabaseField(canBeNull = true)
    public String caption;

    /**
     * Android uses this to rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Creator<ImageVisual> CREATOR = new Creator<ImageVisual>() {
        public ImageVisual createFromParcel(Parcel in) {
            return new ImageVisual(in);
        }

        public ImageVisual[] newArray(int size) {
            return new ImageVisual[size];
        }
    };


    /**
     * Used by ORMLite to instantiate rows before filling the columns; both flags start false.
     */
    public ImageVisual() {
        super();
        this.isCover = false;
        this.shouldDelete = false;
    }

    /**
     * Position is left unset here, so callers must assign it, as addDeviceImagesToProject does
     * from the project's visual count.
     */
    public ImageVisual(Project project, String origin, String originUrl) {
        super(project);
        this.origin = origin;
        this.originUrl = originUrl;
        this.isCover = false;
        this.shouldDelete = false;
    }

    public String toString() {
        String imageString = new String("{ Image: {\n\t"
                + "id: " + id + "\n\t"
                + "position: " + position + "\n\t"
                + "origin: " + origin + "\n\t"
                + "originUrl: " + originUrl + "\n\t"
                + "localFullSizeUrl: " + localFullSizeUrl + "\n\t"
                + "localThumbnailUrl: " + localThumbnailUrl + "\n\t"
                + "appServiceUrl: " + appServiceUrl + "\n\t"
                + "project: " + projectId
        );
        if (caption != null) {
            imageString += "\n\tcaption: ";
            imageString += caption;
        }
        imageString += "\n}";
        return imageString;
    }


    /**
     * Both paths are required, so a row with only a thumbnail still counts as not loaded.
     */
    public boolean isLocalDataLoaded() {
        if (localFullSizeUrl == null || localThumbnailUrl == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isUploadedToRemote() {
        return appServiceUrl != null;
    }

    /**
     * If refresh does not return 1 the row is missing and neither the database nor these in-memory
     * fields change. Any exception is logged and swallowed, so the caller gets no failure signal.
     */
    public void setLoadedFiles(final String fullFileUrl, final String thumbnailUrl) {
        try {
            final ImageVisual visual = this;
            final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // update writes every column, so reloading first keeps values changed
                    // elsewhere from being overwritten by this object's old copy.
                    if (ORMHelper.imageVisualDao.refresh(visual) == 1) {
                        visual.localFullSizeUrl = fullFileUrl;
                        visual.localThumbnailUrl = thumbnailUrl;
                        ORMHelper.imageVisualDao.update(visual);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            ANLog.warn("Could not update image visual " + this.id + " with locally loaded files.\n"
                + "Got the following exception: " + e.getLocalizedMessage());
        }
    }

    public void setAppServiceUrl(final String url) {
        // A null URL is ignored entirely, so this method cannot clear an existing URL.
        if (url != null) {
            try {
                final ImageVisual visual = this;
                final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
                TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (ORMHelper.imageVisualDao.refresh(visual) == 1) {
                            visual.appServiceUrl = url;
                            ORMHelper.imageVisualDao.update(visual);
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike setAppServiceUrl, a null caption is accepted and clears the stored caption.
     */
    public void changeCaption(final String newCaption) {
        try {
            final ImageVisual visual = this;
            final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (ORMHelper.imageVisualDao.refresh(visual) == 1) {
                        visual.caption = newCaption;
                        ORMHelper.imageVisualDao.update(visual);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel is read sequentially, so this order must match the Parcel constructor slot for
        // slot; booleans travel as ints 0 or 1.
        out.writeInt(this.id);
        out.writeInt(this.projectId);
        out.writeInt(this.position);
        out.writeInt(this.spotlight ? 1 : 0);
        out.writeFloat(this.rotationDegrees);
        // This second id slot pairs with the second id read in the constructor; removing it from
        // only one side shifts every later field.
        out.writeInt(this.id);
        out.writeString(this.origin);
        out.writeString(this.originUrl);
        out.writeInt(this.isCover ? 1 : 0);
        out.writeString(this.localFullSizeUrl);
        out.writeString(this.localThumbnailUrl);
        out.writeString(this.appServiceUrl);
        out.writeInt(this.shouldDelete ? 1 : 0);
        // Presence flag written before the caption so the reader knows whether a string follows; a
        // null caption writes 0 and no string.
        out.writeInt(caption != null ? 1 : 0);
        if (caption != null) {
            out.writeString(this.caption);
        }
    }

    private ImageVisual(Parcel in) {
        this.id = in.readInt();
        this.projectId = in.readInt();
        this.position = in.readInt();
        this.spotlight = (in.readInt() != 0);
        this.rotationDegrees = in.readFloat();
        this.id = in.readInt();
        this.origin = in.readString();
        this.originUrl = in.readString();
        this.isCover = (in.readInt() != 0);
        this.localFullSizeUrl = in.readString();
        this.localThumbnailUrl = in.readString();
        this.appServiceUrl = in.readString();
        this.shouldDelete = (in.readInt() != 0);
        // Only a flag of 1 consumes a string; any other value leaves caption null, mirroring
        // writeToParcel.
        if (in.readInt() == 1) {
            this.caption = in.readString();
        } else {
            this.caption = null;
        }
    }

}
