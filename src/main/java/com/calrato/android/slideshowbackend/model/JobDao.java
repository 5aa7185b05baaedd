package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for Job rows. create and update stamp the timestamps themselves and catch SQLException,
 * returning -1 instead of throwing.
 */
public class JobDao extends BaseDaoImpl<Job, Integer>
{

   public JobDao(final ConnectionSource connectionSource) throws SQLException
   {
      super(connectionSource, Job.class);
   }

   // ************ OVERRIDDEN OPERATIONS ********************* //

   @Override
   public int create(final Job jobData)
   {
      // Returns the row count from the insert, or -1 when the insert throws. createNewJob treats
      // anything other than 1 as failure.
      int rowsUpdated = -1;

      try
      {
         jobData.created = new Date();
         // Uses the same Date instance as created, so a freshly created job has created equal to
         // lastModified.
         jobData.lastModified = jobData.created;
         rowsUpdated = super.create(jobData);
      } catch (final SQLException e)
      {
         ANLog.err("SQLException in create(): " + e.getStackTrace());
      }

      return (rowsUpdated);
   }

   /**
    * Refreshes lastModified before every update. queryForLatestCompletedPreviewJob orders by this
    * column. Returns -1 on SQLException.
    */
   @Override
   public int update(final Job jobData)
   {
      int rowsUpdated = -1;

      try
      {
         jobData.lastModified = new Date();
         rowsUpdated = super.update(jobData);
      } catch (final SQLException e)
      {
         ANLog.err("SQLException in update(): " + e.getStackTrace());
      }

      return (rowsUpdated);
   }

   // ******************** CUSTOM QUERY OPERATIONS ********************* //

   /**
    * Look up all jobs belonging to a given project that are not yet completed
    * 
    * @param p the Project whose jobs are being queried
    * @return a list of all the not yet completed jobs belonging to this Project
    */
   public List<Job> queryForProduceJobs(final Project p)
   {
      // The result is never null. It is an empty list when p is null or the query fails.
      final ArrayList<Job> jobs = new ArrayList<Job>();
      final QueryBuilder<Job, Integer> qBuilder = ORMHelper.jobDao.queryBuilder();

      if (p == null)
      {
         ANLog.warn("in JobDao.queryForProduceJobs() got a null project");
      } else
      {
         try
         {
            // Matches jobs of every type and leaves out only the completed state.
            final Where<Job, Integer> where = qBuilder.where();
            where.eq("project_id", p.id);
            where.and();
            where.ne("state", "com.calrato.android.JOB_STATE_COMPLETED");
            final PreparedQuery<Job> jobQuery = qBuilder.prepare();
            jobs.addAll(ORMHelper.jobDao.query(jobQuery));
         }

         catch (final SQLException e)
         {
            e.printStackTrace();
         }
      }

      return (jobs);
   }

   /**
    * Look up all in-progress produce jobs for a given project, and return the one with the newest
    * created date
    * 
    * @param p the Project whose jobs are being queried
    * @return a single Job that represents the newest in-progress produce job belonging to this Project
    */
   public Job queryForPendingProduceJob(final Project p)
   {
      final ArrayList<Job> jobs = new ArrayList<Job>();
      Job pendingJob = null;
      final QueryBuilder<Job, Integer> qBuilder = ORMHelper.jobDao.queryBuilder();

      if (p == null)
      {
         ANLog.warn("in JobDao.queryForProduceJobs() got a null project");
      } else
      {
         try
         {
            final Where<Job, Integer> where = qBuilder.where();
            where.eq("project_id", p.id);
            where.and();
            where.eq("type", "produce_final");
            where.and();
            where.eq("state", "com.calrato.android.JOB_STATE_INPROGRESS");
            final PreparedQuery<Job> jobQuery = qBuilder.prepare();
            jobs.addAll(ORMHelper.jobDao.query(jobQuery));
         }

         catch (final SQLException e)
         {
            ANLog.warn("Got the following exception while querying for pending produce jobs: " + e.getLocalizedMessage());
         }

         // Keeps the job with the newest created date. On a tie the earlier row stays. A candidate
         // with a null created date never replaces a pick that has a date, but a pick with a null
         // date is replaced by the next row. Example: rows created at 10:00, null and 10:05 give
         // the 10:05 job.
         for (final Job j : jobs)
         {
            if (pendingJob == null)
            {
               pendingJob = j;
            } else if (pendingJob.created != null && (j.created == null || pendingJob.created.compareTo(j.created) >= 0))
            {
               //keep the existing pendingJob
            } else
            {
               pendingJob = j;
            }
         }
      }

      return (pendingJob);
   }

   /**
    * Look up all in-progress preview jobs for a given project, and return the one with the newest
    * created date
    * 
    * @param p
        a Project whose jobs are being queried
    * @return a single Job that represents the newest in-progress preview job belonging to this Project
    */
   public Job queryForPendingPreviewJob(final Project p)
   {
      final ArrayList<Job> jobs = new ArrayList<Job>();
      Job pendingJob = null;
      final QueryBuilder<Job, Integer> qBuilder = ORMHelper.jobDao.queryBuilder();

      if (p == null)
      {
         ANLog.warn("in JobDao.queryForProduceJobs() got a null project");
      } else
      {
         try
         {
            final Where<Job, Integer> where = qBuilder.where();
            where.eq("project_id", p.id);
            where.and();
            where.eq("type", "preview");
            where.and();
            where.eq("state", "com.calrato.android.JOB_STATE_INPROGRESS");
            final PreparedQuery<Job> jobQuery = qBuilder.prepare();
            jobs.addAll(ORMHelper.jobDao.query(jobQuery));
         }

         catch (final SQLException e)
         {
            ANLog.warn("Got the following exception while querying for pending produce jobs: " + e.getLocalizedMessage());
         }

         // Uses the same selection as queryForPendingProduceJob. The newest created date wins,
         // ties keep the first row seen, and null dates lose to any dated job.
         for (final Job j : jobs)
         {
            if (pendingJob == null)
            {
               pendingJob = j;
            } else if (pendingJob.created != null && (j.created == null || pendingJob.created.compareTo(j.created) >= 0))
            {
               //keep the existing pendingJob
            } else
            {
               pendingJob = j;
            }
         }
      }

      return (pendingJob);
   }

   /**
    * Look up the most recently modified completed preview Job belonging to a project
    * 
    * @param p
        a Project whose jobs are being queried
    * @return a Job that represents the newest completed preview job for this project
    */
   public Job queryForLatestCompletedPreviewJob(final Project p)
   {
      Job completedJob = null;
      final ArrayList<Job> jobs = new ArrayList<Job>();
      final QueryBuilder<Job, Integer> qBuilder = ORMHelper.jobDao.queryBuilder();

      if (p == null)
      {
         ANLog.warn("in JobDao.queryForLatestCompletedPreviewJob() got a null project");
      } else
      {
         try
         {
            final Where<Job, Integer> where = qBuilder.where();
            where.eq("project_id", p.id);
            where.and();
            where.eq("type", "preview");
            where.and();
            where.eq("state", "com.calrato.android.JOB_STATE_COMPLETED");

            // Ascending order puts the most recently modified job last. The name must match the
            // stored lastModified column.
            qBuilder.orderBy("lastModified", true);

            final PreparedQuery<Job> jobQuery = qBuilder.prepare();
            jobs.addAll(ORMHelper.jobDao.query(jobQuery));
         }

         catch (final SQLException e)
         {
            ANLog.warn("Got the following exception while querying for pending produce jobs: " + e.getLocalizedMessage());
         }

         // An empty result yields null. This covers both no match and a caught SQLException.
         if (jobs.size() != 0)
         {
            completedJob = jobs.get(jobs.size() - 1); //we sorted it by ascending order so the latest job will be the last item in the list. 
         }
      }

      return (completedJob);
   }

   /**
    * Create and store a new Job
    * 
    * @param jobUrl the url to construct a new job from
    * @param type the type of job (produce, preview, etc.)
    * @param jobState the state of the job
    * @param data any other data that we should store in the job
    * @param p
        a Project whose jobs we are creating new jobs for
    * @return the new Job, or null if it could not be stored
    */
   public Job createNewJob(final String jobUrl, final String type, final String jobState, final String data, final Project p)
   {
      Job j = new Job(jobUrl, type, jobState, p);
      // The job is inserted first. data is applied through changeJobData only after the insert
      // reports exactly one row, so a failed insert returns null and never touches data.
      final int rowsUpdated = create(j);
      if (rowsUpdated == 1)
      {
         j.changeJobData(data, jobState);
      } else
      {
         j = null;
      }
      return j;
   }

}
