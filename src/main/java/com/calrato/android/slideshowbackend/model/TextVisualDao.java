/*
 * Reads and writes text slides in the database through ORMLite and keeps slide positions in a
 * project contiguous. A new slide gets the project's current visual count as its position. An edit
 * rewrites only the heading and subheading of the row with a given id. Deleting a slide shifts
 * every later image, text and footage visual of the same project down by one. Most writes run
 * inside a transaction on the default ORMHelper connection source, and failures are logged or
 * printed rather than thrown, so callers see results such as null or -1 instead of exceptions.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for TextVisuals
 */
public class TextVisualDao extends BaseDaoImpl<TextVisual, Integer> {

    /**
     * ORMLite needs the connection source and the entity class to map TextVisual to its table.
     */
    public TextVisualDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TextVisual.class);
    }

    /**
     * Returns the text slide at the given position in the project, or null when no row matches,
     * more than one row matches, or the query throws an SQLException. The query runs through the
     * shared ORMHelper.textVisualDao rather than through this instance.
     */
    public TextVisual getTextVisualByPosition(Project project, int position) {
        TextVisual visual = null;
        final ArrayList<TextVisual> visuals = new ArrayList<TextVisual>();
        QueryBuilder<TextVisual, Integer> qb = queryBuilder();
        try {
            final Where<TextVisual, Integer> where = qb.where();
            where.eq("position", position);
            where.and();
            where.eq("projectId", project.id);
            final PreparedQuery<TextVisual> visualsQuery = qb.prepare();

            final List<TextVisual> visualResults = ORMHelper.textVisualDao.query(visualsQuery);
            visuals.addAll(visualResults);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (visuals.size() == 1) {
            visual = visuals.get(0);
        } // should never result in more than 1 visual...


        return visual;
    }

    /////////////////////////////////////////////////////////////////////
    // add/modify text visual on project
    /////////////////////////////////////////////////////////////////////

    public void addOrEditTextVisual(Project project, String heading, String subhead, int visualId) {

        // A visualId of -1 means there is no existing slide. For example, addOrEditTextVisual(p,
        // "Title", "Sub", -1) creates a new slide, while an id of 7 updates the slide whose id is
        // 7. The row count from the update is not passed back to the caller.
        if (visualId == -1) {
            addTextVisualToProject(project, heading, subhead);
        } else {
            updateTextVisual(project, heading, subhead, visualId);
        }

    }

    private void addTextVisualToProject(Project project, String heading, String subhead) {
        final TextVisual textVisual = new TextVisual(project, heading, subhead);
        try {
            final ORMHelper h = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Counting and creating inside one transaction puts the new slide at the end:
                    // a project with 3 visuals gives the new slide position 3.
                    textVisual.position = ORMHelper.visualDao.countVisuals(project);
                    ORMHelper.textVisualDao.create(textVisual) ;
                    return null;
                }
            });
        } catch (java.sql.SQLException e) {
            // Errors are logged and not rethrown, so the caller gets no sign that nothing was
            // created.
            ANLog.err("Failed to create text visual: " + e.getMessage());
        }

    }

    /**
     * Returns the number of rows changed, 0 when project is null, or -1 if the transaction throws
     * an SQLException. project is only checked for null; the row is matched by visualId alone.
     */
    private int updateTextVisual(Project project, String heading, String subhead, int visualId) {

        int result = -1;
        final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();

        // set the columns we want to update
        UpdateBuilder<TextVisual, Integer> updateBuilder = ORMHelper.textVisualDao.updateBuilder();
        try {
            result = TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Integer>() {

                int rowsUpdated = 0;

                @Override
                public Integer call() throws Exception {
                    if (project != null) {
                        // Manual Execute - specify columns to be updated w/ update builder then update 'em
                        final SelectArg headingArg = new SelectArg();
                        final SelectArg subheadingArg = new SelectArg();

                        // The SelectArg placeholders are bound after prepare(), so the heading and
                        // subheading values reach the statement as parameters rather than as SQL
                        // text.
                        updateBuilder.updateColumnValue("heading", headingArg);
                        updateBuilder.updateColumnValue("subheading", subheadingArg);

                        updateBuilder.where().eq("id", visualId);
                        final PreparedUpdate<TextVisual> preparedUpdate = updateBuilder.prepare();

                        headingArg.setValue(heading);
                        subheadingArg.setValue(subhead);

                        // Runs through this DAO's update(PreparedUpdate), which returns the count
                        // of rows whose id equals visualId.
                        rowsUpdated = update(preparedUpdate);

                    }
                    return rowsUpdated;
                }
            });
        } catch (SQLException sqE) {
            ANLog.err("SQLException in updateTextVisual(): " + sqE.getStackTrace());
        }

        return result;
    }

    /**
     * Copies the slide with id visualId through the copy constructor and stores the copy as a new
     * row. Nothing is created unless exactly one row has that id.
     */
    public int duplicateTextVisual(int visualId) {
        int result = -1;
        final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();

        {
            final ArrayList<TextVisual> visuals = new ArrayList<TextVisual>();
            final QueryBuilder<TextVisual, Integer> qb = queryBuilder();
            try {
                TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        qb.where().eq("id", visualId);
                        final PreparedQuery<TextVisual> visualsQuery = qb.prepare();

                        final List<TextVisual> visualResults = ORMHelper.textVisualDao.query(visualsQuery);
                        visuals.addAll(visualResults);

                        int visualCount = visuals.size();
                        if (visualCount == 1) {
                            final TextVisual originalVisual = visuals.get(0);

                            // duplicate textVisual
                            final TextVisual textVisual = new TextVisual(originalVisual);

                            // do create
                            ORMHelper.textVisualDao.create(textVisual);
                        }
                        return null;
                    }
                });
            } catch (SQLException sqE) {
                ANLog.err("SQLException in updateTextVisual(): " + sqE.getStackTrace());
            }
        }


        return result;
    }

    @Override
    public int delete(final TextVisual textVisual) {
        int result = -1;
        final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();

        try {
            result = TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Integer>() {

                DeleteBuilder<TextVisual, Integer> deleteBuilder = ORMHelper.textVisualDao.deleteBuilder();
                QueryBuilder<ImageVisual, Integer> imageVisualQueryBuilder = ORMHelper.imageVisualDao.queryBuilder();
                QueryBuilder<TextVisual, Integer> textVisualQueryBuilder = ORMHelper.textVisualDao.queryBuilder();
                QueryBuilder<FootageVisual, Integer> footageVisualQueryBuilder = ORMHelper.footageVisualDao.queryBuilder();
                // projectId and position are captured when the Callable is built, before the row
                // is removed, so the shift uses the deleted slide's values.
                final int projectId = textVisual.projectId;
                final int deletedPosition = textVisual.position;
                final ArrayList<Visual> visualsAfterDeletedItem = new ArrayList<Visual>();

                @Override
                public Integer call() throws Exception {
                    // delete the record from textVisual table
                    deleteBuilder.where().eq("id", textVisual.id);
                    final PreparedDelete<TextVisual> preparedDelete = deleteBuilder.prepare();
                    int deleted = delete(preparedDelete);


                    // then decrement the position of any records in all visual tables with a position (in same project) > textVisual.position
                    // get imageVisuals
                    final SelectArg projectSelectArg = new SelectArg();
                    final SelectArg positionSelectArg = new SelectArg();

                    imageVisualQueryBuilder.where()
                            .eq("projectId", projectSelectArg)
                            .and()
                            .gt("position", positionSelectArg);
                    final PreparedQuery<ImageVisual> imageVisualQuery = imageVisualQueryBuilder.prepare();

                    projectSelectArg.setValue(projectId);
                    positionSelectArg.setValue(deletedPosition);

                    final List<ImageVisual> imageVisualResults = ORMHelper.imageVisualDao.query(imageVisualQuery);
                    visualsAfterDeletedItem.addAll(imageVisualResults);

                    // Each shifted visual is saved through visualDao, one update per row.
                    for (Visual v : visualsAfterDeletedItem) {
                        v.position--;
                        ORMHelper.visualDao.update(v);
                    }
                    // The list is cleared between tables so that visuals already shifted are not
                    // decremented a second time in the next pass.
                    visualsAfterDeletedItem.clear();

                    // get textVisuals
                    final SelectArg projectSelectArgForTextVis = new SelectArg();
                    final SelectArg positionSelectArgForTextVis = new SelectArg();

                    textVisualQueryBuilder.where()
                            .eq("projectId", projectSelectArgForTextVis)
                            .and()
                            .gt("position", positionSelectArgForTextVis);
                    final PreparedQuery<TextVisual> textVisualQuery = textVisualQueryBuilder.prepare();

                    projectSelectArgForTextVis.setValue(projectId);
                    positionSelectArgForTextVis.setValue(deletedPosition);

                    final List<TextVisual> textVisualResults = ORMHelper.textVisualDao.query(textVisualQuery);
                    visualsAfterDeletedItem.addAll(textVisualResults);

                    for (Visual v : visualsAfterDeletedItem) {
                        v.position--;
                        ORMHelper.visualDao.update(v);
                    }
                    visualsAfterDeletedItem.clear();

                    // get videoVisuals
                    final SelectArg projectSelectArgForVideoVis = new SelectArg();
                    final SelectArg positionSelectArgForVideoVis = new SelectArg();

                    footageVisualQueryBuilder.where()
                            .eq("projectId", projectSelectArgForVideoVis)
                            .and()
                            .gt("position", positionSelectArgForVideoVis);
                    final PreparedQuery<FootageVisual> videoVisualQuery = footageVisualQueryBuilder.prepare();

                    projectSelectArgForVideoVis.setValue(projectId);
                    positionSelectArgForVideoVis.setValue(deletedPosition);

                    final List<FootageVisual> videoVisualResults = ORMHelper.footageVisualDao.query(videoVisualQuery);
                    visualsAfterDeletedItem.addAll(videoVisualResults);

                    for (Visual v : visualsAfterDeletedItem) {
                        v.position--;
                        ORMHelper.visualDao.update(v);
                    }



                    return deleted;
                }
            });

            // delete through the base DAO as well
            result += super.delete(textVisual);

        } catch (SQLException sqE) {
            ANLog.err("SQLException in deleteTextVisual(): " + sqE.getStackTrace());
        }

        return result;

    }
    /**
     * Get Count of TextVisuals belonging to project.
     */
    public int countTextVisualsForProject (Project project) {
        // Returns the number of TextVisual rows whose projectId equals project.id, or -1 when the
        // query throws an SQLException.
        int result = -1;
        final QueryBuilder<TextVisual, Integer> qb = queryBuilder();
        SelectArg projectSelectArg = new SelectArg();

        try {
            qb.where().eq("projectId", projectSelectArg);

            // ORMLite's countOf(PreparedQuery) needs a query prepared with setCountOf(true), which
            // turns it into a COUNT(*) select.
            qb.setCountOf(true);
            final PreparedQuery<TextVisual> textVisualsQuery = qb.prepare();
            projectSelectArg.setValue(project.id);

            result = (int) countOf(textVisualsQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
