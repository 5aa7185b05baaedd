/*
 * Looks up, lists and deletes directed-video rows for a project by filtering on the foreign
 * project_id column. Deletion goes one video at a time and removes each video's renders before the
 * video itself; it can be wrapped in a single database transaction. Every method catches its
 * SQLException, logs it and returns a fallback (null, an empty list, 0 or false) instead of
 * throwing.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DirectedVideoDao extends BaseDaoImpl<DirectedVideo, Integer> {

    public DirectedVideoDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DirectedVideo.class);
    }

    public DirectedVideo queryForBestDirectedVideo(Project p) {

        DirectedVideo retVal = null;
        QueryBuilder<DirectedVideo, Integer> queryBuilder = queryBuilder();

        try {

            // Passing the Project itself lets ORMLite compare the project's id against the foreign
            // column.
            queryBuilder.where().eq("project_id", p);
            PreparedQuery<DirectedVideo> query = queryBuilder.prepare();
            List<DirectedVideo> directedVideos = query(query);

            // No ORDER BY is applied, so with several matches the row returned is whichever the
            // database lists first. Zero matches or a query failure give null.
            if (directedVideos.size() < 1) {
                retVal = null;
            } else {
                if (directedVideos.size() > 1) {
                    ANLog.warn("Got more than one directed video for project: " + p);
                }
                retVal = directedVideos.get(0);
            }

        } catch (SQLException e) {
            ANLog.warn("Got the following exception while trying to get dir`ected video for project "
                    + p.uri + ": "
                    + e.getLocalizedMessage());
        }

        return retVal;

    }

    public List<DirectedVideo> queryForAllDirectedVideos(Project p) {

        List<DirectedVideo> retVal = null;
        QueryBuilder<DirectedVideo, Integer> queryBuilder = queryBuilder();

        try {

            queryBuilder.where().eq("project_id", p);
            PreparedQuery<DirectedVideo> query = queryBuilder.prepare();
            retVal = query(query);

        } catch (SQLException e) {
            ANLog.warn("Got the following exception while trying to get directed video for project "
                    + p.uri + ": "
                    + e.getLocalizedMessage());
            //Return an empty list instead of null...
            retVal = new ArrayList<DirectedVideo>();
        }

        return retVal;

    }
    
    public int clearDirectedVideos(Project p) {
        
        int retVal = 0;
        
        try {
            // Reloading the project first confirms that it still exists. refresh returns the
            // number of rows found, and anything other than 1 is treated as an error that yields
            // 0.
            if (ORMHelper.projectDao.refresh(p) != 1) {
                throw new SQLException("Didn't find any projects to clear directed videos for");
            }
            
            DirectedVideo dv = ORMHelper.directedVideoDao.queryForBestDirectedVideo(p);
            // Each pass deletes one directed video, removing its renders first so no render row is
            // left pointing at a removed video. It then re-queries until none remain, and the
            // count is the number of videos deleted.
            while (dv != null) {
                List<VideoRender> vrList = ORMHelper.videoRenderDao.queryForVideoRendersWithDirectedVideo(dv);
                ORMHelper.videoRenderDao.delete(vrList);
                ORMHelper.directedVideoDao.delete(dv);
                dv = ORMHelper.directedVideoDao.queryForBestDirectedVideo(p);
                retVal++;
            }
            
        } catch (SQLException e) {
            ANLog.warn("Got the following exception in clearDirectedVideo(): "
                    + e.getLocalizedMessage());
            // A failure partway through still reports 0, even if earlier passes already deleted
            // rows.
            retVal = 0;
        }

        
        return retVal;
    }
    
    
    public boolean clearDirectedVideosForProjectWithTxn(final Project p) {
        boolean retVal = false;
        try {
            // The count from clearDirectedVideos is dropped. Because that method handles its own
            // SQLException, true means only that the transaction call itself completed.
            TransactionManager.callInTransaction(
                    ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            clearDirectedVideos(p);
                            return null;
                        }

                    }            
            );

            retVal = true;

        } catch (SQLException e) {
            ANLog.warn("Could not change title in Project.changeProjectTitle()."
                                + " Got the following exception: "
                                + e.getLocalizedMessage());
            
            retVal = false;

        }
        return retVal;
        
    }
    
}
