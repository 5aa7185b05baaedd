/*
 * Data access for Project rows, built on ORMLite's BaseDaoImpl. The create, update and delete
 * overrides return -1 instead of throwing. Update also rewrites the project's visuals, and delete
 * clears its directed videos first. Query helpers build filters through the shared
 * ORMHelper.projectDao instance. A null or anonymous user is matched to rows whose belongsToUser
 * is null, and rows with isDeleting set are left out of the listings. State-changing helpers
 * re-read the row with refresh inside a transaction, so a project with no stored row is silently
 * left alone.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Methods that change a row run inside TransactionManager.callInTransaction. A thrown exception
 * rolls back every change made in that call, and the method then reports false or -1.
 */
public class ProjectDao extends BaseDaoImpl<Project, Integer> {
    public ProjectDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Project.class);
    }

    /**
     * Returns the number of inserted rows, or -1 when the insert throws; createNewProject relies
     * on a result of 1 to mean success.
     */
    @Override
    public int create(Project p) {
        int result = -1;
        try {
            result = super.create(p);
        } catch (SQLException e) {
            ANLog.err("SQLException in create().");
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Project p) {
        // Stays -1 if the project's own update fails, even when its visuals were written
        // successfully.
        int result = -1;

        // Visuals are written before the project itself and outside any transaction, so a later
        // failure does not undo them.
        for (Visual v : ORMHelper.visualDao.queryForVisuals(p)) {
            ORMHelper.visualDao.update(v);
        }

        try {
            // lastModified is stamped on the in-memory object before the write, so it changes even
            // when the write fails.
            p.lastModified = new Date();
            result = super.update(p);
        } catch (SQLException e) {
            ANLog.err("SQLException in update(): " + e.getStackTrace());
        }

        return result;
    }

    @Override
    public int delete(final Project p) {
        // Directed videos are cleared in their own transaction and committed before the project
        // row is deleted. If that later delete fails, the videos stay cleared.
        int result = -1;
        try {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ORMHelper.directedVideoDao.clearDirectedVideos(p);
                    return null;
                }
            });

            result = super.delete(p);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns an empty list without querying when validStates is null or empty, and also when the
     * query throws.
     */
    public List<Project> queryForProjects(List<String> validStates, List<String> validCreatorClients, User u) {
        ArrayList<Project> projects = new ArrayList<Project>();
        if (validStates != null && validStates.size() != 0) {
            try {
                QueryBuilder<Project, Integer> qb = ORMHelper.projectDao.queryBuilder();
                Where<Project, Integer> where = qb.where();

                // Three conditions are combined with AND, then isDeleting = false is appended. A
                // null or anonymous user matches only unowned rows.
                if (u == null || u.isAnonymous) {
                    where.and(
                    		where.in("creatorClient", validCreatorClients),
                    		where.in("state", validStates),
                    		where.isNull("belongsToUser"))
                    		.and()
                    		.eq("isDeleting", false);
                } else {
                    where.and(
                    		where.in("creatorClient", validCreatorClients),
                    		where.in("state", validStates),
                    		where.eq("belongsToUser", u.userUri))
                    		.and()
                    		.eq("isDeleting", false);
                }

                // Sorts locally started in-progress projects first, then locally started finalized
                // ones, then everything else, each group newest first. For example, a remote
                // finalized project created today sorts after a local in-progress project created
                // last year.
                qb.orderByRaw("CASE WHEN startedLocally AND state = 'in progress' THEN 1 WHEN startedLocally AND state = 'finalized' THEN 2 ELSE 3 END, created DESC");

                List<Project> matchingProjects = ORMHelper.projectDao.query(qb.prepare());
                projects.addAll(matchingProjects);
            }
            catch (SQLException e) {
                ANLog.warn("Could not query for projects for user " + u + " and valid states: " + validStates +
                        ". Got the following exception: " + e.getLocalizedMessage());
            }
        }
        return projects;
    }
    
    /**
     * Expects a non-null user, since isAnonymous is read without a null check. Deleting projects
     * are not excluded here.
     */
    public List<Project> queryForFinalizedProjects(User user) {

        ArrayList<Project> projects = new ArrayList<Project>();
        
        QueryBuilder<Project, Integer> builder = ORMHelper.projectDao.queryBuilder();                
        try
        {
        	Where<Project, Integer> where = builder.where();
        	
        	if (user.isAnonymous)
        	{
        		where.isNull("belongsToUser");
        	}
        	else
        	{
        		where.eq("belongsToUser", user.userUri);
        	}
        	
        	where.and();
        	where.eq("state", "finalized");
        	
            PreparedQuery<Project> projectQuery = builder.prepare();
            projects.addAll(ORMHelper.projectDao.query(projectQuery));
        }
        catch (SQLException e)
        {
        	e.printStackTrace();
        }

        return projects;
    }
    
    /**
     * Returns projects flagged by markProjectForDeletion for the given owner, or unowned ones when
     * the user is null or anonymous.
     */
    public List<Project> queryForProjectMarkedForDeletion(User u) {
        ArrayList<Project> projects = new ArrayList<Project>();
        
        QueryBuilder<Project, Integer> builder = ORMHelper.projectDao.queryBuilder();
        try {
            Where<Project, Integer> where = builder.where();
                
                if (u == null || u.isAnonymous) {
                    where.isNull("belongsToUser");
                } else {
                    where.eq("belongsToUser", u.userUri);
                }
                
                where.and();
                where.eq("isDeleting", true);

                PreparedQuery<Project> projectQuery = builder.prepare();
                projects.addAll(ORMHelper.projectDao.query(projectQuery));
        }
        catch (SQLException e) {
            ANLog.warn("Could not query for projects marked for deletion. Got the following exception: " +
                    e.getLocalizedMessage());
        }
        
        return projects;
    }
    
    /**
     * No ordering is applied, so when several in-progress projects match, which one is returned is
     * up to the database. Returns null when none match or the query throws.
     */
    public Project queryForInProgressProjectOrNull(User user) {
        ArrayList<Project> projects = new ArrayList<Project>();
        
        QueryBuilder<Project, Integer> builder = ORMHelper.projectDao.queryBuilder();
        try
        {
        	Where<Project, Integer> where = builder.where();
        	
        	if (user == null || user.isAnonymous)
        	{
        		where.isNull("belongsToUser");
        	}
        	else
        	{
        		where.eq("belongsToUser", user.userUri);
        	}
        	
        	where.and();
        	where.eq("state", "in progress");
        	where.and();
        	where.eq("isDeleting", false);
        	
            PreparedQuery<Project> projectQuery = builder.prepare();
            projects.addAll(ORMHelper.projectDao.query(projectQuery));
            return (projects.size() > 0 ? projects.get(0) : null);
        }
        catch (SQLException e)
        {
        	e.printStackTrace();
            return null;
        }

    }
    
    /**
     * Matches every in-progress project for all users, including ones flagged for deletion.
     */
    public List<Project> queryForAllActiveProjects() {

        ArrayList<Project> projects = new ArrayList<Project>();

        QueryBuilder<Project, Integer> qBuilder = ORMHelper.projectDao.queryBuilder();
        try
        {
        	Where<Project, Integer> where = qBuilder.where();
        	where.eq("state", "in progress");

        	PreparedQuery<Project> projectQuery = qBuilder.prepare();
            projects.addAll(ORMHelper.projectDao.query(projectQuery));
        }
        catch (SQLException e)
        {
        	e.printStackTrace();
        }
        
        return projects;
    }
    
    /**
     * Unlike the other queryForProjects, there is no anonymous branch; the filter is always
     * belongsToUser = user.userUri.
     */
    public List<Project> queryForProjects(User user) {

        ArrayList<Project> projects = new ArrayList<Project>();

        QueryBuilder<Project, Integer> projectBuilder = ORMHelper.projectDao.queryBuilder();
        try {
            Where<Project, Integer> where = projectBuilder.where();                

            where.eq("belongsToUser", user.userUri).and().eq("isDeleting", false);

            projectBuilder.orderByRaw("CASE WHEN startedLocally AND state = 'in progress' THEN 1" +
                    " WHEN startedLocally AND state = 'finalized' THEN 2 ELSE 3 END, created DESC");
            
            PreparedQuery<Project> projectQuery = projectBuilder.prepare();
            projects.addAll(ORMHelper.projectDao.query(projectQuery));
        }
        catch (SQLException e) {
            ANLog.err("SQLException in queryForProjects(): " + e.getStackTrace());
        }

        return projects;
    }
    
    /**
     * Projects that have a remote uri but were not started on this device, newest first.
     */
    public List<Project> queryForNonLocalProjects(User u) {
        ArrayList<Project> projects = new ArrayList<Project>();
        
        QueryBuilder<Project, Integer> projectBuilder = ORMHelper.projectDao.queryBuilder();
        try
        {
            Where<Project, Integer> where = projectBuilder.where();
            where.eq("belongsToUser", u.userUri);
            where.and();
            where.isNotNull("uri");
            where.and();
            where.eq("startedLocally", new Boolean(false));
            
            projectBuilder.orderByRaw("created DESC");

            PreparedQuery<Project> projectQuery = projectBuilder.prepare();
            projects.addAll(ORMHelper.projectDao.query(projectQuery));
        }
        catch (SQLException e)
        {
            ANLog.err("SQLException in queryForProjects(): " + e.getStackTrace());
        }
        
        return projects;
    }
    
    /**
     * Mirror of queryForNonLocalProjects: started locally and already given a remote uri, newest
     * first.
     */
    public List<Project> queryForLocalProjectsSavedRemotely(User u) {
        ArrayList<Project> projects = new ArrayList<Project>();
        
        QueryBuilder<Project, Integer> projectBuilder = ORMHelper.projectDao.queryBuilder();
        try
        {
            Where<Project, Integer> where = projectBuilder.where();
            where.eq("belongsToUser", u.userUri);
            where.and();
            where.isNotNull("uri");
            where.and();
            where.eq("startedLocally", new Boolean(true));
            
            projectBuilder.orderByRaw("created DESC");

            PreparedQuery<Project> projectQuery = projectBuilder.prepare();
            projects.addAll(ORMHelper.projectDao.query(projectQuery));
        }
        catch (SQLException e)
        {
            ANLog.err("SQLException in queryForProjects(): " + e.getStackTrace());
        }
        
        return projects;
    }

    /**
     * refresh returns 1 only when the row still exists. A project already gone is skipped, and the
     * method still returns true.
     */
    public boolean purgeProjectLocally(final Project p) {
        boolean success = false;  
        
        try
        {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();

            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int refreshResult = ORMHelper.projectDao.refresh(p);
                    if (refreshResult == 1) {
                        // A negative count is turned into an exception so the transaction rolls
                        // back and the method returns false.
                        if (ORMHelper.projectDao.delete(p) < 0) {
                            throw new SQLException("Could not delete project (id = " + p.id + ").");
                        }
                    }
                    return null;
                }
            });
            
            success = true;
        } catch (Exception e) {
            ANLog.warn("Could not change project (id = " + p.id + ") after remote save.\nGot the following exception: " + e.getLocalizedMessage());
            success = false;
        }
        
        return success;
    }
    
    /**
     * All-or-nothing: one failed delete rolls back every delete in the list. An empty list returns
     * true.
     */
    public boolean purgeProjectsLocally(final List<Project> projectList) {
        boolean success = false;  
        
        try
        {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();

            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Project p : projectList)
                    {
                        int refreshResult = ORMHelper.projectDao.refresh(p);
                        if (refreshResult == 1)
                        {
                            if (ORMHelper.projectDao.delete(p) < 0)
                            {
                                throw new SQLException("Could not delete project (id = " + p.id + ").");
                            }
                        }
                    }

                    return null;
                }
            });
            
            success = true;
        }
        catch (Exception e) {
            ANLog.warn("Could not purge list of projects: " + projectList + "\nGot the following exception: " + e.getLocalizedMessage());
            success = false;
        }
        
        return success;
    }
    
    /**
     * Reloads the row first, so other fields take their stored values before uri and
     * editCountRemote are written. A null projectUri keeps the existing uri.
     */
    public boolean updateProjectAfterRemoteSave(final Project p, final int newEditNumber, final String projectUri) {
        boolean success = false;
        
        try
        {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int refreshResult = ORMHelper.projectDao.refresh(p);
                    if (refreshResult == 1)
                    {
                        if (projectUri != null)
                        {
                            p.uri = projectUri;
                        }
                        p.editCountRemote = newEditNumber;
                        if (ORMHelper.projectDao.update(p) < 0)
                        {
                            throw new SQLException("Could not update project (id = " + p.id + ").");
                        }
                    }
                    
                    //otherwise, no project being refreshed, shouldn't update anything
                    return null;
                }
            });
            
            success = true;
        } catch (Exception e) {
            ANLog.warn("Could not change project (id = " + p.id + ") after remote save.\nGot the following exception: " + e.getLocalizedMessage());
            success =  false;
        }
        
        return success;
    }
    
    /**
     * Only flags the row; queries filtering isDeleting = false stop returning it, and
     * queryForProjectMarkedForDeletion finds it.
     */
    public boolean markProjectForDeletion(final Project p) {
        boolean success = false;
        
        try
        {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int refreshResult = ORMHelper.projectDao.refresh(p);
                    if (refreshResult == 1) {
                        p.isDeleting = true;
                        if (ORMHelper.projectDao.update(p) < 0) {
                            throw new SQLException("Could not update project (id = " + p.id + ").");
                        }
                    }
                    return null;
                }
            });

            success = true;
        } catch (Exception e) {
            ANLog.warn("Could not mark project (id = " + p.id + "for deletion.\nGot the following exception: " + e.getLocalizedMessage());
            success = false;
        }
        
        return success;
    }
  
    /**
     * Collects the uri of every locally started project, so a null uri can end up in the set.
     * Returns null, not an empty set, when the transaction throws.
     */
    public HashSet<String> getLocalProjectHashSet() {
        
        HashSet<String> output = null;
        try {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            
            output = TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<HashSet<String>>() {
            	@Override
                public HashSet<String> call() throws Exception {
                    HashSet<String> output = new HashSet<String>();
                    QueryBuilder<Project, Integer> projectBuilder = ORMHelper.projectDao.queryBuilder();
                    projectBuilder.where().eq("startedLocally", true);
                    
                    List<Project> projects = query(projectBuilder.prepare());
                    for (Project p : projects) {
                        output.add(p.uri);
                    }
                    
                    return output;
                }
            });
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return output;
    }
    
    /**
     * Calls this class's delete for each project not started locally, so each one's directed
     * videos are cleared too. Errors from individual deletes come back as -1 and do not stop the
     * loop.
     */
    public void deleteRemoteProjects() {
        try {
            ORMHelper h = ORMHelper.getDefaultOrmHelper();
            TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Void>() {
            	int numDeleted = 0;
            	@Override
                public Void call() throws Exception {
                    List<Project> projects = queryForAll();
                    for (Project p : projects) {
                        if (! p.startedLocally)
                        {
                            delete(p);
                            numDeleted++;
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of rows updated, 0 for a null or anonymous user, and -1 when the
     * transaction throws.
     */
    public int assignUnclaimedProjects(final ArrayList<String> projects, final User user) {
    	int result = -1;
    	// Captured once, so every claimed project gets the same lastModified value.
    	final Date now = new Date();
    	
        try
        {
            ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            final UpdateBuilder<Project, Integer> updateBuilder = ORMHelper.projectDao.updateBuilder();

            result = TransactionManager.callInTransaction(ormHelper.getConnectionSource(), new Callable<Integer>() {
                int rowsUpdated = 0;
                	
                @Override
                public Integer call() throws Exception {
            	    if (user != null && !user.isAnonymous)
            		{
                        updateBuilder.updateColumnValue("belongsToUser", user.userUri);
                        updateBuilder.updateColumnValue("lastModified", now);
                        // Only rows whose uri is in the given list are reassigned; uris with no
                        // stored row are ignored.
                        updateBuilder.where().in("uri", projects);

                        PreparedUpdate<Project> preparedUpdate = updateBuilder.prepare();
                        
                        rowsUpdated = update(preparedUpdate);
            		}
                    
                    return new Integer(rowsUpdated);
                }
            });
        }
        catch (SQLException e)
        {
            ANLog.err("SQLException in assignUnclaimedProjects(): " + e.getStackTrace());
        }
        
        return result;
    }

    /**
     * Builds a locally started slideshow owned by the current user when there is one, and inserts
     * it. Returns null unless exactly one row was created, which includes the -1 returned by a
     * failed insert.
     */
    public Project createNewProject() {
        Project newProj = new Project();

        newProj.created = new Date();
        newProj.lastModified = newProj.created; // Project was just created - modification date = created date
        newProj.startedLocally = true;
        newProj.projectType = "video_slideshow";
        User currentUser = ORMHelper.userDao.getCurrentUser();

        if (newProj.startedLocally && newProj.belongsToUser == null && currentUser != null) {
            newProj.belongsToUser = currentUser.userUri;
        }

        if (newProj.creatorClient == null) {
            newProj.creatorClient = "android";
        }

        newProj.state = "in progress";
        
        int numProjectsCreated = ORMHelper.projectDao.create(newProj);
        if (numProjectsCreated != 1) {
            newProj = null;
        }

        return newProj;
    }
}
