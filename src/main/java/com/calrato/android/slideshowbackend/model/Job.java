/*
 * ORMLite maps a server-side job for a project, of type preview or final production, to the "Job"
 * table, with its state, URL, optional data and timestamps. The constructors set both timestamps
 * to the construction time. changeJobData reloads the row in a transaction and writes the new data
 * and state, returning false when the row is missing or SQL fails. getProject reloads the foreign
 * project when its title has not been loaded.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "Job")
public class Job {

    public static final String JOB_STATE_INPROGRESS = "com.calrato.android.JOB_STATE_INPROGRESS";
    public static final String JOB_STATE_COMPLETED = "com.calrato.android.JOB_STATE_COMPLETED";
    public static final String JOB_STATE_ERROR = "com.calrato.android.JOB_STATE_INPROGRESS";

    public static final String TYPE_PREVIEW = "preview";
    public static final String TYPE_PRODUCEFINAL = "produce_final";

    /**
     * Assigned by the database when the row is created.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, index = true)
    public String type;

    @DatabaseField(canBeNull = false, index = true)
    public String state;

    /**
     * Stored as the project's id column; ORMLite fills only the id of a foreign object unless it
     * is refreshed, which is what getProject does.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Project project;

    @DatabaseField(canBeNull = false)
    public String url;

    @DatabaseField
    public String data;

    @DatabaseField(canBeNull = false)
    public Date created;

    @DatabaseField(canBeNull = false)
    public Date lastModified;

    /**
     * No-arg constructor used by ORMLite to instantiate rows.
     */
    public Job() {

    }

    public Job(String jobUrl, String jobType, String jobState, Project proj) {
        type = jobType;
        state = jobState;
        project = proj;
        url = jobUrl;
        // Both timestamps get the construction time; changeJobData does not update lastModified.
        created = new Date();
        lastModified = new Date();
    }

    public Job(String jobUrl, String jobType, String jobState, String jobData, Project p) {
        this(jobUrl, jobType, jobState, p);
        data = jobData;
    }

    /**
     * Updates the job data and state in a transaction.
     * Failures are logged and return false.
     *
     * @param newJobData
     * @param newJobState
     * @return true if the job was updated
     */
    public synchronized boolean changeJobData(final String newJobData, final String newJobState) {
        try {
            final Job job = this;
            final String jobData = newJobData;
            final String jobState = newJobState;
            // The method is synchronized, so concurrent calls on the same Job run one after
            // another.
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (ORMHelper.jobDao.refresh(job) == 1) {
                        job.data = jobData;
                        job.state = jobState;
                        ORMHelper.jobDao.update(job);
                    } else {
                        // A missing row is turned into an SQLException so the transaction rolls
                        // back and the method returns false.
                        throw new SQLException("Didn't find any jobs to update");
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String toString() {
        return "Job: {\n\t"
                + "id: " + id + "\n\t"
                + "project.id: " + ((project == null) ? -1 : project.id) + "\n\t"
                + "url: " + url + "\n\t"
                + "data: " + data
                + "\n}";
    }

    public Project getProject() {
        // A null title is taken as a sign that only the id is loaded; refresh fills in the other
        // columns. An error is only logged, and the partly loaded object is returned.
        if ((project == null) || (project.title == null)) {
            try {
                ORMHelper.projectDao.refresh(project);
            } catch(SQLException e) {
                ANLog.err("Job's project could not be determined");
            }
        }
        return project;
    }
}
