/*
 * Persists one piece of imported video footage as a Visual row. The row records where the footage
 * came from, the local clip and thumbnail files made from it, its uploaded remote URL, its trim
 * start and duration, and several flags. Each mutator reloads the row inside a transaction and
 * writes only when the row still exists, so the update starts from the stored values rather than
 * stale in-memory ones. Retrimming asks the backend to cancel pending preload and upload work,
 * deletes the local files and clears the derived URLs so the clip has to be produced and uploaded
 * again. Static helpers create the folders under the app's files directory and remove files there
 * that no row references; instances can also travel between components as a Parcelable.
 */
package com.calrato.android.slideshowbackend.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.util.SandboxFileUtils;
import com.calrato.android.videoslideshow.BackendManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "Footage")
public class FootageVisual extends Visual implements Parcelable {

    // Parcelable implementation
    public static final Parcelable.Creator<FootageVisual> CREATOR = new Parcelable.Creator<FootageVisual>() {
        public FootageVisual createFromParcel(Parcel in) {
            return new FootageVisual(in);
        }

        public FootageVisual[] newArray(int size) {
            return new FootageVisual[size];
        }
    };

    /**
     * Clips and thumbnails live in the video_clips and thumbnails subfolders of footage_visuals,
     * inside the app's files directory.
     */
    protected static final String FOOTAGE_BASE_DIRECTORY_NAME = "footage_visuals";

    protected static final String FOOTAGE_VIDEO_CLIP_DIRECTORY_NAME = "video_clips";

    protected static final String FOOTAGE_THUMBNAIL_DIRECTORY_NAME = "thumbnails";

    @DatabaseField
    public String originUrl;

    @DatabaseField
    public String origin;

    /**
     * Path of the locally prepared clip. deleteOrphanedFootageFiles compares it character for
     * character with absolute file paths.
     */
    @DatabaseField(index = true)
    public String localClipUrl;

    @DatabaseField
    public boolean shouldDelete;

    @DatabaseField(index = true)
    public String localThumbnailUrl;

    @DatabaseField
    public boolean isCover;

    // video-specific option
    @DatabaseField
    public boolean muted;

    @DatabaseField
    public double startTime;

    @DatabaseField
    public double duration;

    /**
     * Remote URL set after upload. isUploadedToRemote tests only whether it is present, and
     * retrimFootage resets it to null.
     */
    @DatabaseField
    public String appServiceUrl;

    public static final String ORIGIN_DEVICE = "device";

    public static final double DEFAULT_MINIMUM_DURATION = 2.05;

    protected static final double DEFAULT_MINIMUM_DURATION_BUFFER = 0.05;

    public static final int DEFAULT_START_SECONDS = 0;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads. The flags start
     * false, and the other fields are filled in from the database.
     */
    public FootageVisual() {
        // empty constructor for Ormlite
        super();
        this.isCover = false;
        this.shouldDelete = false;
        this.muted = false;
    }

    /**
     * New footage starts untrimmed at DEFAULT_START_SECONDS with the given duration. The local
     * paths and remote URL stay null until they are loaded or uploaded.
     */
    public FootageVisual(Project project, String anOrigin, String anOriginUrl, double aDuration) {
        super(project);

        this.origin = anOrigin;
        this.originUrl = anOriginUrl;
        this.shouldDelete = false;

        this.muted = false;
        this.isCover = false;

        this.startTime = DEFAULT_START_SECONDS;
        this.duration = aDuration;

    }

    /**
     * Checks only that both paths are recorded, not that the files exist on disk.
     */
    public boolean isLocalDataLoaded() {
        return this.localClipUrl != null && this.localThumbnailUrl != null;
    }

    public boolean isUploadedToRemote() {
        return this.appServiceUrl != null;
    }

    public void setLoadedFiles(final String fullFileUrl,
                              final String thumbnailUrl,
                              final float rotation,
                              final double duration) {

        try {

            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            final FootageVisual visual = this;

            TransactionManager.callInTransaction(
                    h.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            // refresh copies the stored row into this object and returns 1 when
                            // the row is found. Otherwise the update is skipped and nothing is
                            // written.
                            if (ORMHelper.footageVisualDao.refresh(visual) == 1) {
                                visual.localClipUrl = fullFileUrl;
                                visual.localThumbnailUrl = thumbnailUrl;
                                visual.rotationDegrees = rotation;
                                visual.duration = duration;
                                ORMHelper.footageVisualDao.update(visual);
                            }

                            return null;
                        }
                    }
            );

        } catch (Exception e) {

            // Any exception from the transaction, not only SQLException, ends here and is only
            // logged, so the caller gets no sign of failure.
            ANLog.warn("Could not update video visual " + this.id
                    + " with locally loaded files.\nGot the following exception: "
                    + e.getLocalizedMessage());

        }

    }

    public void setAppServiceUrl(final String url) {

        ORMHelper h;

        // A null URL makes this a no-op; only retrimFootage clears the remote URL.
        if (url != null) {

            try {

                h = ORMHelper.getDefaultOrmHelper();
                final FootageVisual visual = this;

                TransactionManager.callInTransaction(
                        h.getConnectionSource(),
                        new Callable<Void>() {

                            public Void call() throws Exception {
                                if (ORMHelper.footageVisualDao.refresh(visual) == 1) {
                                    visual.appServiceUrl = url;
                                    ORMHelper.footageVisualDao.update(visual);
                                }

                                return null;
                            }
                        }
                );

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same reload-then-update pattern as setLoadedFiles, but an SQLException is only
     * printed.
     */
    public void setRotationDegrees(final float rotationDegrees) {

        try {

            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            final FootageVisual visual = this;

            TransactionManager.callInTransaction(
                    h.getConnectionSource(),
                    new Callable<Void>() {

                        public Void call() throws Exception {
                            if (ORMHelper.footageVisualDao.refresh(visual) == 1) {
                                visual.rotationDegrees = rotationDegrees;
                                ORMHelper.footageVisualDao.update(visual);
                            }

                            return null;
                        }
                    }
            );

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void retrimFootage(final double startTime,
                              final double duration) {

        try {

            Context ctx = ORMHelper.getDefaultOrmHelper().getContextForApp();

            // Requests cancellation of any pending preload and upload of this footage through
            // BackendManager before the files are deleted. The service receives the footage id
            // under kFOOTAGE_VISUAL_ID.
            Intent cancelPreloadIntent = new Intent(ctx, BackendManager.class);
            cancelPreloadIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_PRELOAD");
            cancelPreloadIntent.putExtra("kFOOTAGE_VISUAL_ID", this.id);
            ctx.startService(cancelPreloadIntent);

            Intent cancelUploadIntent = new Intent(ctx, BackendManager.class);
            cancelUploadIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_UPLOAD");
            cancelUploadIntent.putExtra("kFOOTAGE_VISUAL_ID", this.id);
            ctx.startService(cancelUploadIntent);

            boolean deleted;

            // Deletion uses the in-memory paths, before the row is reloaded. A failed delete is
            // logged and the retrim carries on.
            if (this.localClipUrl != null) {
                deleted = new File(this.localClipUrl).delete();
                if (!deleted) {
                    ANLog.err(this.getClass().getName() + " Failed to delete " + this.localClipUrl);
                }
            }

            if (this.localThumbnailUrl != null) {
                deleted = new File(this.localThumbnailUrl).delete();
                if (!deleted) {
                    ANLog.err(this.getClass().getName()
                            + " Failed to delete " + this.localThumbnailUrl);
                }
            }

            final FootageVisual visual = this;

            ORMHelper h = ORMHelper.getDefaultOrmHelper();

            TransactionManager.callInTransaction(
                    h.getConnectionSource(),
                    new Callable<Void>() {

                        public Void call() throws Exception {

                            if (ORMHelper.footageVisualDao.refresh(visual) == 1) {
                                visual.startTime = startTime;
                                visual.duration = duration;
                                // Clearing the remote URL and both local paths makes
                                // isUploadedToRemote and isLocalDataLoaded return false for the
                                // new trim, so the old clip is no longer referenced.
                                visual.appServiceUrl = null;
                                visual.localClipUrl = null;
                                visual.localThumbnailUrl = null;

                                ORMHelper.footageVisualDao.update(visual);

                            }
                            return null;
                        }
                    }
            );

        } catch (SQLException e) {
            // An SQLException from the transaction is only printed. By then the files may already
            // be gone while the row still holds the old trim and paths.
            e.printStackTrace();
        }

    }

    // Parcelable implementation
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor must read back exactly, including
     * id written a second time after rotationDegrees. Booleans travel as 1 or 0, and muted is not
     * carried.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeInt(this.projectId);
        out.writeInt(this.position);

        out.writeFloat(this.rotationDegrees);

        out.writeInt(this.id);

        out.writeString(this.origin);
        out.writeString(this.originUrl);
        out.writeString(this.localClipUrl);
        out.writeString(this.localThumbnailUrl);

        out.writeDouble(this.startTime);
        out.writeDouble(this.duration);

        out.writeString(this.appServiceUrl);

        out.writeInt((this.isCover ? 1 : 0));
        out.writeInt((this.shouldDelete ? 1 : 0));
    }

    /**
     * Reads in exactly writeToParcel's order. A field added on one side must go in at the same
     * spot on the other, or every later value shifts.
     */
    private FootageVisual(Parcel in) {
        this.id = in.readInt();
        this.projectId = in.readInt();
        this.position = in.readInt();
        this.rotationDegrees = in.readFloat();

        this.id = in.readInt();
        this.origin = in.readString();
        this.originUrl = in.readString();
        this.localClipUrl = in.readString();
        this.localThumbnailUrl = in.readString();

        this.startTime = in.readDouble();
        this.duration = in.readDouble();

        this.appServiceUrl = in.readString();

        this.isCover = (in.readInt() == 0 ? false : true);
        this.shouldDelete = (in.readInt() == 0 ? false : true);
    }

    public String toString() {
        String videoString = "{ Video: {\n\tid: " + this.id + "\n\tposition: " + this.position
                + "\n\torigin: " + this.origin + "\n\toriginUrl: " + this.originUrl
                + "\n\tlocalClipUrl: " + this.localClipUrl + "\n\tlocalThumbnailUrl: "
                + this.localThumbnailUrl + "\n\tappServiceUrl: " + this.appServiceUrl
                + "\n\tstartTime: " + this.startTime + "\n\tduration: " + this.duration
                + "\n\tproject: " + this.projectId + "\n\tmuted: " + this.muted
                + "\n\trotation: " + this.rotationDegrees + "\n}";

        return videoString;
    }

    public static File getFootageCipsDirectory() {
        // The subfolder is created on first use with mkdir, which makes only one level, so it
        // relies on footage_visuals having just been created by getFootageDirectory.
        File footageDir = getFootageDirectory();
        File vidClipsDir;

        if (footageDir == null) {
            vidClipsDir = null;
        } else {
            vidClipsDir = new File(footageDir, FootageVisual.FOOTAGE_VIDEO_CLIP_DIRECTORY_NAME);
            if (!vidClipsDir.exists()) {
                vidClipsDir.mkdir();
            }
        }

        return vidClipsDir;
    }

    public static File getFoootageThumbnailsDirectory() {
        File footageDir = getFootageDirectory();
        File footageThumbDir;

        if (footageDir == null) {
            footageThumbDir = null;
        } else {
            footageThumbDir = new File(footageDir,
                    FootageVisual.FOOTAGE_THUMBNAIL_DIRECTORY_NAME);
            if (!footageThumbDir.exists()) {
                footageThumbDir.mkdir();
            }
        }

        return footageThumbDir;
    }

    public static File getFootageDirectory() {
        // Resolved against the app's private files directory, taken from the ORM helper's context,
        // and created on the first call.
        File footageDir = new File(ORMHelper.getDefaultOrmHelper().getContextForApp()
                .getFilesDir(), FootageVisual.FOOTAGE_BASE_DIRECTORY_NAME);
        if (!footageDir.exists()) {
            footageDir.mkdir();
        }
        return footageDir;
    }

    public static int deleteOrphanedFootageFiles() {

        int filesDeletedCount = 0;

        try {
            // Files from the thumbnails folder and the clips folder are pooled into one list of
            // candidates for deletion.
            ArrayList<File> allFiles = SandboxFileUtils.getFilesInDirectory(
                    FootageVisual.getFoootageThumbnailsDirectory().getAbsolutePath());
            ArrayList<File> footFiles = SandboxFileUtils.getFilesInDirectory(
                    FootageVisual.getFootageCipsDirectory().getAbsolutePath());
            allFiles.addAll(footFiles);

            QueryBuilder<FootageVisual, Integer> qb = ORMHelper.footageVisualDao.queryBuilder();
            List<FootageVisual> footageVisuals = ORMHelper.footageVisualDao.query(qb.prepare());

            // Every clip and thumbnail path recorded by any footage row, in any project, is kept.
            HashSet<String> referencedFiles = new HashSet<String>();
            for (FootageVisual aRow : footageVisuals) {
                if (aRow.localClipUrl != null) {
                    referencedFiles.add(aRow.localClipUrl);
                }
                if (aRow.localThumbnailUrl != null) {
                    referencedFiles.add(aRow.localThumbnailUrl);
                }
            }

            for (File aFile : allFiles) {
                // Matching is an exact string comparison of absolute paths. A row storing
                // "/x/footage_visuals/video_clips/a.mp4" keeps that file, while b.mp4 in the same
                // folder with no row is deleted. A file whose path has not yet been saved in a row
                // is removed too, and the count rises whether or not delete succeeds.
                if (!referencedFiles.contains(aFile.getAbsolutePath())) {
                    ANLog.info("Deleting file: " + aFile.getAbsolutePath());
                    aFile.delete();
                    filesDeletedCount++;
                }
            }

        } catch (SQLException e) {
            // A failed row query happens before any file is deleted, so the method returns 0.
            e.printStackTrace();
        }

        return filesDeletedCount;
    }
}
