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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.ffmpeg.android.MediaUtils;

/**
 * DAO for footage visuals. Deleting one also renumbers the later visuals in its project and
 * removes clip and thumbnail files that no remaining footage visual uses.
 */
public class FootageVisualDao extends BaseDaoImpl<FootageVisual, Integer>
{
    /**
     * Upon attempting to add a piece of local footage, if the video is shorter than the
     * minimum footage clip duration, this error string will be the value for the error key.
     */
    public static String ADD_FOOTAGE_ERROR_VIDEO_TOO_SHORT = "error: The video url points to a video that is shorter than the minimum footage clip duration";
    /**
     * Every url in the request gets this value when the project refresh in
     * addDeviceFootageToProject does not return exactly one row. In that case no clip is added.
     */
    public static String ADD_FOOTAGE_ERROR_DATABASE_REFRESH_FAILURE = "error: A database refresh of the project failed.";

    public FootageVisualDao(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, FootageVisual.class);
    }

    /**
     * When you delete a FootageVisual, in addition to deleting the row from the database, we
     * - need to alter the position of all visuals after the deleted visual in the project
     * - delete the clip and thumbnail files from disk if no other visual uses them
     *
     * The FootageVisual must not be null.
     *
     * @return returns 1 if successful, 0 if row doesn't exist in the database, other if error happens
     * @see com.j256.ormlite.dao.BaseDaoImpl#delete(java.lang.Object)
     */
    @Override
    public int delete(final FootageVisual footageVisual)
    {
        // Stays -1 if the transaction throws SQLException, so the caller gets neither 1 nor 0.
        int result = -1;
        // The urls are read before the row goes so the file cleanup after the transaction still
        // has them.
        String localClipUrlToDelete = footageVisual.localClipUrl;
        String localThumbnailUrlToDelete = footageVisual.localThumbnailUrl;
        ORMHelper h = ORMHelper.getDefaultOrmHelper();

        try
        {
            // The delete and every position shift run in one transaction. If any update throws,
            // none of them apply and the SQLException is caught below.
            result = TransactionManager.callInTransaction(h.getConnectionSource(),
                    new Callable<Integer>()
                    {
                        DeleteBuilder<FootageVisual, Integer> deleteBuilder = ORMHelper.footageVisualDao.deleteBuilder();

                        QueryBuilder<ImageVisual, Integer> imageVisualQueryBuilder = ORMHelper.imageVisualDao.queryBuilder();
                        QueryBuilder<TextVisual, Integer> textVisualQueryBuilder = ORMHelper.textVisualDao.queryBuilder();
                        QueryBuilder<FootageVisual, Integer> footageVisualQueryBuilder = ORMHelper.footageVisualDao.queryBuilder();

                        int projectId = footageVisual.projectId;
                        int deletedPosition = footageVisual.position;
                        ArrayList<Visual> visualsAfterDeletedItem = new ArrayList<Visual>();

                        @Override
                        public Integer call() throws Exception
                        {
                            deleteBuilder.where().eq("id", footageVisual.id);
                            PreparedDelete<FootageVisual> preparedDelete = deleteBuilder.prepare();
                            int deleted = FootageVisualDao.this.delete(preparedDelete);

                            // shift every visual after the deleted one in that project back by one position

                            //image visuals
                            SelectArg projectSelectArg = new SelectArg();
                            SelectArg positionSelectArg = new SelectArg();
                            // gt is strict, so the deleted slot is not shifted. Deleting position
                            // 3 of 0..5 moves 4 and 5 to 3 and 4.
                            imageVisualQueryBuilder.where().eq("projectId", projectSelectArg).and().gt("position", positionSelectArg);
                            PreparedQuery<ImageVisual> imageVisualQuery = imageVisualQueryBuilder.prepare();
                            projectSelectArg.setValue(projectId);
                            positionSelectArg.setValue(deletedPosition);
                            visualsAfterDeletedItem.addAll(ORMHelper.imageVisualDao.query(imageVisualQuery));
                            // Image, text and footage visuals are queried through their own DAOs
                            // but updated through ORMHelper.visualDao.
                            for (Visual visual : visualsAfterDeletedItem)
                            {
                                visual.position--;
                                ORMHelper.visualDao.update((visual));
                            }
                            // The list is shared by all three passes. Clearing it keeps a visual
                            // from being decremented a second time in the next pass.
                            visualsAfterDeletedItem.clear();

                            //text visuals
                            SelectArg projectSelectArg1 = new SelectArg();
                            SelectArg positionSelectArg1 = new SelectArg();
                            textVisualQueryBuilder.where().eq("projectId", projectSelectArg1).and().gt("position", positionSelectArg1);
                            PreparedQuery<TextVisual> textVisualQuery = textVisualQueryBuilder.prepare();
                            projectSelectArg1.setValue(projectId);
                            positionSelectArg1.setValue(deletedPosition);
                            visualsAfterDeletedItem.addAll(ORMHelper.textVisualDao.query(textVisualQuery));
                            for (Visual visual : visualsAfterDeletedItem)
                            {
                                visual.position--;
                                ORMHelper.visualDao.update((visual));
                            }
                            visualsAfterDeletedItem.clear();

                            //footage visuals
                            SelectArg projectSelectArg2 = new SelectArg();
                            SelectArg positionSelectArg2 = new SelectArg();
                            footageVisualQueryBuilder.where().eq("projectId", projectSelectArg2).and().gt("position", positionSelectArg2);
                            PreparedQuery<FootageVisual> videoVisualQuery = footageVisualQueryBuilder.prepare();
                            projectSelectArg2.setValue(projectId);
                            positionSelectArg2.setValue(deletedPosition);
                            // This query runs after the delete, so the removed visual is not in
                            // this list and is not shifted.
                            visualsAfterDeletedItem.addAll(ORMHelper.footageVisualDao.query(videoVisualQuery));
                            for (Visual visual : visualsAfterDeletedItem)
                            {
                                visual.position--;
                                ORMHelper.visualDao.update((visual));
                            }

                            // Returns the deleted-row count only. The number of shifted visuals is
                            // not reported.
                            return deleted;
                        }
                    });
            // A count other than 1 is only logged here and not acted on.
            if (result != 1)
            {
                ANLog.warn("Unexpected number of rows deleted by VideoVisualDao delete(): " + result);
            }

            // then try to delete from the db
            result += super.delete(footageVisual);
        }
        catch (SQLException e)
        {
            ANLog.err("SQLException in deleteVideoVisual()");
            e.printStackTrace();
        }

        // then count how many other visuals use the same clip and thumbnail files
        long visualsUsingFullSizeFile = ORMHelper.footageVisualDao.getCountOfVisualsUsingFullSizeFile(localClipUrlToDelete);
        // Counting happens after the transaction, so zero means no remaining footage visual names
        // the file. If the transaction failed, the row still exists and counts itself, so its
        // files are kept.
        long visualsUsingThumbnailFile = ORMHelper.footageVisualDao.getCountOfVisualsUsingThumbnailFile(localThumbnailUrlToDelete);
        // A mismatch is only logged. Each file is kept or deleted on its own count.
        if (visualsUsingFullSizeFile != visualsUsingThumbnailFile)
        {
            ANLog.warn("Count of visuals using full-size file and thumbnail don't match: " + visualsUsingFullSizeFile
                + " visuals are using " + localClipUrlToDelete
                + " but " + visualsUsingThumbnailFile + " are using thumbnail."
            );
        }

        // if there are zero visuals using the file
        if (0 == visualsUsingFullSizeFile && null != localClipUrlToDelete)
        {
            // delete the file from disk
            File clipFile = new File(localClipUrlToDelete);
            // File.delete reports failure by returning false. A failure is logged and does not
            // change the returned result.
            boolean deleted = clipFile.delete();
            if (! deleted)
            {
                ANLog.err("Failed to delete " + localClipUrlToDelete);
            }
        }

        // A null url already yields a count of 0, so this null check is what stops new File(null)
        // from being built.
        if (0 == visualsUsingThumbnailFile && null != localThumbnailUrlToDelete)
        {
            boolean deleted = (new File(localThumbnailUrlToDelete)).delete();
            if (! deleted)
            {
                ANLog.err("Failed to delete " + localThumbnailUrlToDelete);
            }
        }
        // Reflects only the database outcome, not whether any files were removed.
        return result;
    }

    /**
     * Counts up the number of video visuals for a project.
     *
     * @param project the Project to look at.
     * @return count of video visuals or -1 if there was an error.
     */
    public int countFootageVisualsForProject(Project project)
    {
        // The project must be non-null. setCountOf turns the query into a row count, which is
        // narrowed to int. Returns -1 on SQLException.
        QueryBuilder<FootageVisual, Integer> queryBuilder = this.queryBuilder();
        SelectArg projectSelectArg = new SelectArg();
        int result = -1;

        try
        {
            queryBuilder.where().eq("projectId", projectSelectArg);
            queryBuilder.setCountOf(true);
            PreparedQuery<FootageVisual> footageVisualsQuery = queryBuilder.prepare();
            // SelectArg is read when the query executes, so the value can be bound after prepare.
            projectSelectArg.setValue(project.id);
            result = (int) this.countOf(footageVisualsQuery);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the footage visual at the given position in the project. Returns null when none
     * matches, when the query fails, or when more than one row shares that position.
     */
    public FootageVisual getFootageVisualByPosition(Project p, int position)
    {
        List<FootageVisual> footageVisuals = new ArrayList<FootageVisual>();
        QueryBuilder<FootageVisual, Integer> qBuilder = this.queryBuilder();
        try
        {
            Where<FootageVisual, Integer> where = qBuilder.where();
            where.eq("position", position);
            where.and();
            where.eq("projectId", p.id);

            PreparedQuery<FootageVisual> footageVisualPreparedQuery = qBuilder.prepare();
            footageVisuals.addAll(ORMHelper.footageVisualDao.query(footageVisualPreparedQuery));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        if (footageVisuals.size() == 1)
        {
            return footageVisuals.get(0);
        }

        return null;
    }

    /**
     * Find all the footage visuals for projects that are in the finalized or completed state.
     *
     * @return A list of FootageVisual for projects that are in the finalized or completed state
     */
    public List<FootageVisual> queryForFinalizedProjectFootageVisuals()
    {
        List<FootageVisual> footageVisualList;
        // The project query selects only the id column so it can serve as the subquery for IN
        // below.
        QueryBuilder<Project, Integer> finalizedProjectsQb = ORMHelper.projectDao.queryBuilder();
        try
        {
            // Only the literal states "finalized" and "completed" match.
            finalizedProjectsQb.where().eq("state", "finalized").or().eq("state", "completed");
            finalizedProjectsQb.selectColumns("id");

            QueryBuilder<FootageVisual, Integer> footageVisualQb = queryBuilder();
            footageVisualQb.where().in("projectId", finalizedProjectsQb);

            PreparedQuery<FootageVisual> footageVisualQuery = footageVisualQb.prepare();

            footageVisualList = query(footageVisualQuery);
        }
        catch (SQLException e)
        {
            ANLog.warn("Error querying for footage visuals belonging to finalized projects. " + e.getMessage());
            // On failure the caller gets an empty list, never null.
            footageVisualList = new ArrayList<FootageVisual>();
        }

        return footageVisualList;
    }

    /**
     * Count the number of footage visuals that use the given url as their
     * localClipUrl value.
     *
     * @param localFileUrl the file url to look for in the db.
     * @return the count of footage visuals in the locally stored for this user that use the given file.
     */
    public long getCountOfVisualsUsingFullSizeFile(String localFileUrl)
    {
        return getCountOfVisualsUsingFile("localClipUrl", localFileUrl);
    }

    /**
     * Count the number of footage visuals that use the given url as their
     * localThumbnailUrl value.
     *
     * @param localThumbnailUrl the file url to look for in the db.
     * @return the count of FootageVisuals in the locally stored for this user that use the given file.
     */
    public long getCountOfVisualsUsingThumbnailFile(String localThumbnailUrl)
    {
        return getCountOfVisualsUsingFile("localThumbnailUrl", localThumbnailUrl);
    }

    /**
     * Count the number of footage visuals that use the given url in one of the
     * url fields in the db for that user. Returns 0 if either argument is null
     * or the query fails.
     *
     * @param urlFieldColumnName the name of the url field in the database table. Should
     * be either localClipUrl or localThumbnailUrl, according to which url is being
     * searched for.
     * @param url the file url to look for in the db.
     * @return the count of footage visuals in the locally stored for this user that use the given file.
     */
    public long getCountOfVisualsUsingFile(String urlFieldColumnName, String url)
    {
        long count = 0;

        // A null column or url returns 0 without querying. delete relies on this for visuals that
        // have no file.
        if (null == urlFieldColumnName || null == url)
        {
            return count;
        }

        QueryBuilder<FootageVisual, Integer> queryBuilder = this.queryBuilder();
        SelectArg fileNameSelectArg = new SelectArg();

        try
        {
            // The column name goes in as an identifier, while the url is bound through a
            // SelectArg.
            queryBuilder.where().eq(urlFieldColumnName, fileNameSelectArg);
            queryBuilder.setCountOf(true);
            PreparedQuery<FootageVisual> visualsQuery = queryBuilder.prepare();
            fileNameSelectArg.setValue(url);
            count = ORMHelper.footageVisualDao.countOf(visualsQuery);
        }
        catch (SQLException e)
        {
            ANLog.err("Exception when counting visuals using files: " + e.getMessage());
            e.printStackTrace();
        }

        return count;
    }

    /**
     * The project must be non-null. An error gives an empty list rather than null.
     */
    public List<FootageVisual> queryForFootageVisuals(Project project)
    {
        ArrayList<FootageVisual> videos = new ArrayList<FootageVisual>();

        try
        {
            QueryBuilder<FootageVisual, Integer> qb = this.queryBuilder();
            qb.where().eq("projectId", project.id);
            PreparedQuery<FootageVisual> footageQuery = qb.prepare();
            videos.addAll(this.query(footageQuery));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return videos;
    }

    /**
     * Add locally stored footage to the project. Each clip's duration is the shorter of the
     * video's own duration and the current user's footage duration limit.
     *
     * @param videoUrls the urls of the videos to add.
     * @return a set of error messages, keyed on the url of the device footage that raised the error,
     *            and the values being a string that should be presented to the user eventually.
     */
    public HashMap<String, String> addDeviceFootageToProject(final Project project, final List<String> videoUrls)
    {
        // Keyed by url, so a url listed twice keeps only its last error.
        final HashMap<String, String> failedVideoUrls = new HashMap<String, String>();
        final User currUser = ORMHelper.userDao.getCurrentUser();
        // Falls back to the default limit when there is no current user.
        double footageClipMaxDuration = UserCapability.DEFAULT_LIMIT_FOOTAGE_LENGTH;
        if (currUser != null)
        {
            footageClipMaxDuration = currUser.getFootageDurationLimit();
        }
        else
        {
            ANLog.err("error retreving the current user");
        }
        // Copied into a final local so the anonymous Callable can read it.
        final double maxClipDuration = footageClipMaxDuration;

        try
        {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    // The refresh must return exactly one row. Otherwise every url is marked
                    // failed and nothing is created.
                    int refreshedRows = ORMHelper.projectDao.refresh(project);
                    // New clips are appended after the current visuals. With 4 visuals at 0..3,
                    // two added clips get positions 4 and 5.
                    int visualPosition = ORMHelper.visualDao.countVisuals(project);

                    if (refreshedRows != 1)
                    {
                        for (String aVidUrl : videoUrls)
                        {
                            failedVideoUrls.put(aVidUrl, ADD_FOOTAGE_ERROR_DATABASE_REFRESH_FAILURE);
                        }
                    }
                    else
                    {
                        for (String aVidUrl : videoUrls)
                        {
                            double videoDurationFromMetadata = MediaUtils.getVideoDuration(aVidUrl);
                            // minimum footage clip duration in seconds
                            if (videoDurationFromMetadata < FootageVisual.DEFAULT_MINIMUM_DURATION)
                            {
                                failedVideoUrls.put(aVidUrl, ADD_FOOTAGE_ERROR_VIDEO_TOO_SHORT);
                                continue;
                            }
                            double clipDuration;
                            // The clip length is the smaller of the limit and the video length.
                            // With a limit of 10, a 25.3 s video gives 10 and a 6 s video gives 6.
                            if (maxClipDuration <= videoDurationFromMetadata)
                            {
                                clipDuration = maxClipDuration;
                            }
                            else
                            {
                                clipDuration = videoDurationFromMetadata;
                            }
                            FootageVisual vid = new FootageVisual(project, "device", aVidUrl, clipDuration);
                            vid.position = visualPosition;
                            visualPosition++;
                            ORMHelper.footageVisualDao.create(vid);
                        }
                    }

                    return null;
                }
            });
        }
        catch (Exception e)
        {
            // An exception rolls back every clip created so far. Urls not yet reached get no
            // entry, so an empty map does not by itself mean success.
            ANLog.warn("Could not add video clips to project.\nGot the following exception: " + e.getLocalizedMessage());
        }

        return failedVideoUrls;
    }
}
