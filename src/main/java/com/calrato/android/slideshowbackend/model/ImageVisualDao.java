/*
 * An ORMLite DAO for ImageVisual rows that adds project-level operations on top of the basic CRUD
 * calls. delete removes the row in a transaction and shifts later image, text and footage visuals
 * of the same project down by one position, keeping positions contiguous. It then removes the
 * local full-size and thumbnail files once no remaining image row references them. duplicate and
 * addDeviceImagesToProject append rows at the end of a project, using the project's visual count
 * as the next position. The query helpers catch SQLException and return an empty list, null, -1 or
 * 0 rather than throwing. Other DAOs are reached through the static fields of ORMHelper.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ImageVisualDao extends BaseDaoImpl<ImageVisual, Integer> {

    public ImageVisualDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ImageVisual.class);
    }

    @Override
    public int delete(ImageVisual imageVisual) {
        // Stays -1 when the transaction throws before a row count is assigned.
        int result = -1;

        // Captured before the row is removed so the file reference counts can be checked
        // afterwards.
        final String fullSizeFileUrl = imageVisual.localFullSizeUrl;
        final String thumbnailFileUrl = imageVisual.localThumbnailUrl;

        ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
        try {

            final ImageVisual imageVisual1 = imageVisual;
            result = TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Integer>() {

                // These builders and values are fields of the anonymous Callable, initialised when
                // it is created and before call runs.
                DeleteBuilder<ImageVisual, Integer> deleteBuilder = ORMHelper.imageVisualDao.deleteBuilder();
                QueryBuilder<ImageVisual, Integer> imageVisualQueryBuilder = ORMHelper.imageVisualDao.queryBuilder();
                QueryBuilder<TextVisual, Integer> textVisualQueryBuilder = ORMHelper.textVisualDao.queryBuilder();
                QueryBuilder<FootageVisual, Integer> footageVisualQueryBuilder = ORMHelper.footageVisualDao.queryBuilder();
                int projectId = imageVisual1.projectId;
                // Example: deleting position 2 from a project with positions 0 to 4 turns
                // positions 3 and 4 into 2 and 3.
                int deletedPosition = imageVisual1.position;
                ArrayList<Visual> visualsAfterDeletedItem = new ArrayList<Visual>();

                @Override
                public Integer call() throws Exception {

                    // Delete the image in the project
                    deleteBuilder.where().eq("id", imageVisual1.id);
                    PreparedDelete<ImageVisual> preparedDelete = deleteBuilder.prepare();

                    // The argument is a PreparedDelete, so this resolves to the BaseDaoImpl
                    // overload, not to this delete(ImageVisual) override.
                    int deleted = ImageVisualDao.this.delete(preparedDelete);

                    // Update positions of image visuals after it
                    SelectArg projectSelectArg = new SelectArg();
                    SelectArg positionSelectArg = new SelectArg();
                    imageVisualQueryBuilder.where().eq("projectId", projectSelectArg).and().gt("position", positionSelectArg);
                    PreparedQuery<ImageVisual> imageVisualQuery = imageVisualQueryBuilder.prepare();

                    projectSelectArg.setValue(projectId);
                    positionSelectArg.setValue(deletedPosition);
                    visualsAfterDeletedItem.addAll(ORMHelper.imageVisualDao.query(imageVisualQuery));

                    for (Visual visual: visualsAfterDeletedItem) {
                        visual.position--;
                        // Each shifted row is saved through ORMHelper.visualDao, whatever its
                        // concrete type.
                        ORMHelper.visualDao.update(visual);
                    }
                    // The list is reused for all three passes; clearing it keeps the text pass
                    // from decrementing image rows a second time.
                    visualsAfterDeletedItem.clear();

                    // Update positions of text visuals after it
                    SelectArg projectSelectArg1 = new SelectArg();
                    SelectArg positionSelectArg1 = new SelectArg();
                    textVisualQueryBuilder.where().eq("projectId", projectSelectArg1).and().gt("position", positionSelectArg1);
                    PreparedQuery<TextVisual> textVisualQuery = textVisualQueryBuilder.prepare();

                    projectSelectArg1.setValue(projectId);
                    positionSelectArg1.setValue(deletedPosition);
                    visualsAfterDeletedItem.addAll(ORMHelper.textVisualDao.query(textVisualQuery));

                    for (Visual visual: visualsAfterDeletedItem) {
                        visual.position--;
                        ORMHelper.visualDao.update(visual);
                    }
                    visualsAfterDeletedItem.clear();

                    // Update positions of footage visuals after it
                    SelectArg projectSelectArg2 = new SelectArg();
                    SelectArg positionSelectArg2 = new SelectArg();
                    footageVisualQueryBuilder.where().eq("projectId", projectSelectArg2).and().gt("position", positionSelectArg2);
                    PreparedQuery<FootageVisual> videoVisualQuery = footageVisualQueryBuilder.prepare();

                    projectSelectArg2.setValue(projectId);
                    positionSelectArg2.setValue(deletedPosition);
                    visualsAfterDeletedItem.addAll(ORMHelper.footageVisualDao.query(videoVisualQuery));

                    for (Visual visual: visualsAfterDeletedItem) {
                        visual.position--;
                        ORMHelper.visualDao.update(visual);
                    }

                    return deleted;
                }
            });

            // Exactly one row is expected for the id; any other count is only logged.
            if (result != 1) {
                ANLog.warn("Unexpected number of rows deleted by ImageVisualDao delete(): " + result);
            }

            result += super.delete(imageVisual);
        } catch (SQLException e) {
            ANLog.err("SQLException in deleteImageVisual()");
            e.printStackTrace();
        }

        // Counted after the row is gone, so 0 means no other image row points at the file, for
        // example a copy made by duplicate. A null path also yields 0, which is why the deletions
        // below check for null.
        long visualsUsingFullSizeFile = ORMHelper.imageVisualDao.getCountOfVisualsUsingFullSizeFile(fullSizeFileUrl);
        long visualsUsingThumbnailFile = ORMHelper.imageVisualDao.getCountOfVisualsUsingThumbnailFile(thumbnailFileUrl);

        // A mismatch is only logged; each file is still judged on its own count below.
        if (visualsUsingFullSizeFile != visualsUsingThumbnailFile) {
            ANLog.warn("Count of visuals using full-size file and thumbnail don't match: "
                    + visualsUsingFullSizeFile
                    + " visuals are using " + fullSizeFileUrl
                    + " but " + visualsUsingThumbnailFile + " are using thumbnail.");
        }

        // Delete the file on the phone if no visuals are referencing it
        if (visualsUsingFullSizeFile == 0 && fullSizeFileUrl != null) {
            // File.delete reports failure by returning false instead of throwing.
            boolean deleted = (new File(fullSizeFileUrl)).delete();
            if (!deleted) { ANLog.err("Failed to delete " + fullSizeFileUrl); }
        }

        // Delete the thumbnail on the phone if no visuals are referencing it
        if (visualsUsingThumbnailFile == 0 && thumbnailFileUrl != null) {
            boolean deleted = (new File(thumbnailFileUrl)).delete();
            if (!deleted) { ANLog.err("Failed to delete " + thumbnailFileUrl); }
        }

        return result;
    }

    /**
     * Copies the content fields but not id or position, and forces isCover to false. The copy
     * shares the original's local file paths, so delete keeps those files until the last row using
     * them is removed.
     */
    public ImageVisual duplicate(ImageVisual image) {
        ImageVisual duplicate = new ImageVisual();
        duplicate.appServiceUrl = image.appServiceUrl;
        duplicate.isCover = false;
        duplicate.localFullSizeUrl = image.localFullSizeUrl;
        duplicate.localThumbnailUrl = image.localThumbnailUrl;
        duplicate.origin = image.origin;
        duplicate.originUrl = image.originUrl;
        duplicate.projectId = image.projectId;
        duplicate.rotationDegrees = image.rotationDegrees;
        duplicate.shouldDelete = image.shouldDelete;
        duplicate.spotlight = image.spotlight;
        duplicate.caption = image.caption;

        ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
        try {
            final ImageVisual duplicate1 = duplicate;
            TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Computed in the same transaction as the create: with positions 0 to n-1 the
                    // count n is the next free slot.
                    duplicate1.position = ORMHelper.visualDao.countVisuals(duplicate1.projectId);
                    ImageVisualDao.this.create(duplicate1);
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            // A null return tells the caller the copy was not stored.
            duplicate = null;
        }
        return duplicate;
    }

    /**
     * Returns -1 on SQLException, which callers can tell apart from a project with 0 images; the
     * long count is cast to int.
     */
    public int countImageVisualsForProject(Project project) {
        QueryBuilder<ImageVisual , Integer> queryBuilder = queryBuilder();
        SelectArg projectSelectArg = new SelectArg();
        int count;
        try {
            queryBuilder.where().eq("projectId", projectSelectArg);
            queryBuilder.setCountOf(true);
            PreparedQuery<ImageVisual> imgVisualsQuery = queryBuilder.prepare();

            projectSelectArg.setValue(project.id);

            long visualsForProject =  countOf(imgVisualsQuery);
            count = (int)visualsForProject;
        } catch (SQLException e) {
            e.printStackTrace();
            count = -1;
        }
        return count;
    }

    /**
     * Returns null when no row matches, when more than one matches, or when the query fails.
     */
    public ImageVisual getImageVisualByPosition(Project p, int position) {
        ArrayList<ImageVisual> visuals = new ArrayList<ImageVisual>();
        QueryBuilder<ImageVisual, Integer> qBuilder = queryBuilder();
        try {
            Where<ImageVisual, Integer> where = qBuilder.where();
            where.eq("position", position);
            where.and();
            where.eq("projectId", p.id);
            PreparedQuery<ImageVisual> visualsQuery = qBuilder.prepare();
            visuals.addAll(ORMHelper.imageVisualDao.query(visualsQuery));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(visuals.size() == 1) {
            return visuals.get(0);
        }
        return null;
    }

    /**
     * The limit caps the number of rows returned; a failure yields an empty list.
     */
    public List<ImageVisual> queryForInitialImages(Project project, int limit) {
        ArrayList<ImageVisual> images = new ArrayList<ImageVisual>();
        try {
            QueryBuilder<ImageVisual, Integer> qb = queryBuilder();
            // Both conditions on one Where, since each where() call starts a new clause
            qb.where().eq("projectId", project.id).and().isNull("appSandboxUri");
            qb.limit(limit);
            PreparedQuery<ImageVisual> imageQuery = qb.prepare();
            images.addAll(query(imageQuery));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return images;
    }

    /**
     * No ordering is requested, so rows come back in whatever order the database returns them; a
     * failure yields an empty list.
     */
    public List<ImageVisual> queryForImageVisuals(Project project) {
        ArrayList<ImageVisual> images = new ArrayList<ImageVisual>();
        try {
            QueryBuilder<ImageVisual, Integer> qb = queryBuilder();
            qb.where().eq("projectId", project.id);
            PreparedQuery<ImageVisual> imageQuery = qb.prepare();
            images.addAll(query(imageQuery));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return images;
    }

    public List<ImageVisual> queryForFinalizedProjectImageVisuals() {
        List<ImageVisual> list;

        // Subquery: Get projects in which state == "finalized" or state == "completed"
        QueryBuilder<Project, Integer> finalizedProjectsQb = ORMHelper.projectDao.queryBuilder();
        try {
            // The subquery selects only the id column so it can feed the IN clause below.
            finalizedProjectsQb.where().eq("state", "finalized").or().eq("state", "completed");
            finalizedProjectsQb.selectColumns("id");

            // Image query: Get image visuals in which projectId is in subquery list of projects
            QueryBuilder<ImageVisual, Integer> imgVisualQb = queryBuilder();
            imgVisualQb.where().in("projectId", finalizedProjectsQb);
            PreparedQuery<ImageVisual> imageVisualQuery = imgVisualQb.prepare();
            list = query(imageVisualQuery);
        } catch (SQLException e) {
            ANLog.warn("Error querying for image visuals belonging to finalized projects. "
                    + e.getMessage());
            list = new ArrayList<ImageVisual>();
        }

        return list;
    }


    /**
     * Thin wrappers that fix the column name for getCountOfVisualsUsingFile.
     */
    public long getCountOfVisualsUsingFullSizeFile(String url) {
        return getCountOfVisualsUsingFile("localFullSizeUrl", url);
    }

    public long getCountOfVisualsUsingThumbnailFile(String url) {
        return getCountOfVisualsUsingFile("localThumbnailUrl", url);
    }

    /**
     * Returns 0 when either argument is null and also after a logged SQLException; delete treats 0
     * as "no row references this file".
     */
    public long getCountOfVisualsUsingFile(String columnName, String url) {
        long visualsCount = 0;
        if (columnName != null && url != null) {
            QueryBuilder<ImageVisual, Integer> queryBuilder = queryBuilder();
            SelectArg fileNameSelectArg = new SelectArg();
            try {
                queryBuilder.where().eq(columnName, fileNameSelectArg);
                queryBuilder.setCountOf(true);
                PreparedQuery<ImageVisual> visualsQuery = queryBuilder.prepare();

                fileNameSelectArg.setValue(url);

                visualsCount = ORMHelper.imageVisualDao.countOf(visualsQuery);
            } catch (SQLException e) {
                ANLog.err("Exception when counting visuals using files: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return visualsCount;
    }

    /**
     * Each URL becomes a device-origin image whose originUrl is that URL. Example: a project with
     * 3 visuals and two URLs gets new positions 3 and 4. Everything runs in one transaction, and
     * an exception is logged rather than rethrown.
     */
    public void addDeviceImagesToProject(final Project p, final List<String> imageUrls) {
        try {
            final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int refreshedRows = ORMHelper.projectDao.refresh(p);
                    // The count is taken before the refresh result is checked, but it is used only
                    // when the project row exists.
                    int visualPosition = ORMHelper.visualDao.countVisuals(p);

                    // When the project row is missing, nothing is created and the transaction ends
                    // normally.
                    if (refreshedRows == 1) {
                        for (String imageUrl : imageUrls) {
                            ImageVisual i = new ImageVisual(p, ImageVisual.ORIGIN_DEVICE, imageUrl);
                            i.position = visualPosition;
                            visualPosition++;
                            ORMHelper.imageVisualDao.create(i);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
             ANLog.warn("Could not add image visuals for project.\n"
                + "Got the following exception: "
                + e.getLocalizedMessage());
        }
    }
}
