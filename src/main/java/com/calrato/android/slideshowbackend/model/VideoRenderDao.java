/*
 * Queries and creates VideoRender rows and ties each new render to a project through a directed
 * video. The two list lookups return empty lists instead of null when a query fails.
 * queryForBestFinalVideoRender builds on queryForVideoRendersWithDirectedVideo to pick the latest
 * final render across a project's directed videos. The three setup methods each run in one
 * transaction that stores the project link, then a new DirectedVideo, then the render, so the
 * render can reference the directed video's generated id. Any exception rolls all of it back and
 * yields null.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VideoRenderDao extends BaseDaoImpl<VideoRender,Integer> {

	public VideoRenderDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, VideoRender.class);
	}
	
	/**
	 * d must be non-null, since its id is read directly; the result is never null.
	 */
	public List<VideoRender> queryForVideoRendersWithDirectedVideo(DirectedVideo d){
		QueryBuilder<VideoRender, Integer> queryBuilder = queryBuilder();
		List<VideoRender> returnList = null;
		try{
			Where<VideoRender, Integer> where = queryBuilder.where();
			where.eq(VideoRender.COLNAME_DIRECTEDVIDEO_REF_ID, d.id);
			PreparedQuery<VideoRender> query = queryBuilder.prepare();
			returnList = query(query);
		}catch (SQLException e){
			ANLog.warn("queryForVideoRendersWithDirectedVideo(): Problems querying for video renders for directed video " + d + ", will return an empty list");
		}
		if(returnList == null){
			returnList = new ArrayList<VideoRender>();
		}
		return returnList;
	}
	
	/**
	 * Keeps the final-purpose render with the latest renderCreated over all renders of all the
	 * project's directed videos, or returns null if none qualifies. Example: finals dated day 1
	 * and day 3 plus a preview dated day 5 give the day-3 final. Because the comparison is strict,
	 * the first of two equal dates is kept. A best render with a null date is replaced by the next
	 * eligible one.
	 */
	public VideoRender queryForBestFinalVideoRender(Project p) {
		VideoRender bestVideoRender = null;
		
		// 1. Look up directed videos for this project
		List<DirectedVideo> directedVideos = ORMHelper.directedVideoDao.queryForAllDirectedVideos(p);
		
		// 2. For each directed video, find the most recent final VideoRender
		for (DirectedVideo d : directedVideos) {
			List<VideoRender> videoRenders = ORMHelper.videoRenderDao.queryForVideoRendersWithDirectedVideo(d);
			for (VideoRender currVr : videoRenders) {
				/*
				 *  Consider this video render eligible if it's not null and if it's purpose is Final
				 */
				boolean isEligible = ((currVr != null) && currVr.purpose.equals(VideoRender.PURPOSE_FINAL));
				
				/*
				 *  Consider this videoRender as the currently preferred VideoRender if it's:
				 *  - eligible
				 *  - and either there is no preferred one yet, its date is null, or its date is before that of this VideoRender
				 */
				boolean isPreferred = (
					isEligible &&
					(
						(bestVideoRender == null) ||
						(bestVideoRender.renderCreated == null) ||
						(bestVideoRender.renderCreated.compareTo(currVr.renderCreated) < 0)
					)
				);

				if (isEligible && isPreferred) {
					bestVideoRender = currVr;
				}
			}
		}
		
		// 3. Return the most recent.
		return bestVideoRender;
	}	
	
	public List<VideoRender> queryForVideoRendersForCoverImageDownload(){
		List<VideoRender> renders;
		QueryBuilder<VideoRender, Integer> queryBuilder = queryBuilder();
		try{
			Where<VideoRender, Integer> where = queryBuilder.where();
			where.isNull("thumbnailLocalUrl");
			where.and();
			where.isNotNull("thumbnailRemoteUrl");
			PreparedQuery<VideoRender> query = queryBuilder.prepare();
			renders = query(query);
		}catch (SQLException e){
			ANLog.warn("VideoRenderDao.queryForVideoRendersForCoverImageDownload(): Problems querying for video renders needing cover images, will return an empty list");
			renders = new ArrayList<VideoRender>();
		}
		return renders;
	}
	
	public VideoRender setupNewVideoRenderForExistingProject(final Project aProject, final DirectedVideo aDirectedVideo, final VideoRender vr){
		VideoRender render;
		// Any null argument returns null without touching the database.
		if(aProject == null || aDirectedVideo == null || vr == null){
			render = null;
		}else{
			try{
				final DirectedVideo directedVideo = aDirectedVideo;
				final Project project = aProject;
				ORMHelper h = ORMHelper.getDefaultOrmHelper();
				render = TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<VideoRender>(){
					public VideoRender call() throws Exception{
						// A project not found as exactly one row gives null, with nothing written.
						if(ORMHelper.projectDao.refresh(project) != 1){
							return null;
						}else{
							// The project's earlier directed videos are cleared before the new one
							// is linked.
							ORMHelper.directedVideoDao.clearDirectedVideos(project);
							directedVideo.setProject(project);
							ORMHelper.directedVideoDao.create(directedVideo);
							vr.setDirectedVideo(directedVideo);
							ORMHelper.videoRenderDao.create(vr);
							
							// Only a project not yet completed gets its state set and its pending
							// produce job marked completed, so repeating the call leaves project
							// and job alone.
							if(project.state == null || !project.state.equals("completed")){
								// Update project
								project.state = "completed";
								
								// Update job
								Job j = ORMHelper.jobDao.queryForPendingProduceJob(project);
								j.state = "com.calrato.android.JOB_STATE_COMPLETED";
								ORMHelper.jobDao.update(j);

								ORMHelper.projectDao.update(project);
							}
							
							return vr;
						}
					}
				});
			}catch(Exception e){
				ANLog.err("Could not create a new VideoRender and related object: " + e.getLocalizedMessage());
				render = null;
			}
		}
		return render;
	}
	
	public VideoRender setupNewPreviewForExistingProject(final Project aProject, final DirectedVideo aDirectedVideo, final VideoRender vr){
		VideoRender render;
		if(aProject == null || aDirectedVideo == null || vr == null){
			render = null;
		}else{
			try{
				final DirectedVideo directedVideo = aDirectedVideo;
				final Project project = aProject;
				ORMHelper h = ORMHelper.getDefaultOrmHelper();
				render = TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<VideoRender>(){
					public VideoRender call() throws Exception{
						if(ORMHelper.projectDao.refresh(project) != 1){
							return null;
						}else{
							ORMHelper.directedVideoDao.clearDirectedVideos(project);
							directedVideo.setProject(project);
							ORMHelper.directedVideoDao.create(directedVideo);
							vr.setDirectedVideo(directedVideo);
							ORMHelper.videoRenderDao.create(vr);
							// Update job
							Job j = ORMHelper.jobDao.queryForPendingPreviewJob(project);
							j.state = "com.calrato.android.JOB_STATE_COMPLETED";
							ORMHelper.jobDao.update(j);
							return vr;
						}
					}
				});
			}catch(Exception e){
				ANLog.err("Could not create a new VideoRender and related object: " + e.getLocalizedMessage());	
				e.printStackTrace();
				render = null;
			}
		}
		return render;
	}

	public VideoRender setupNewVideoRenderForNewProject(final Project aProject, final DirectedVideo aDirectedVideo, final VideoRender vr){
		VideoRender render;
		if(aProject == null || aDirectedVideo == null || vr == null){
			render = null;
		}else{
			try{
				final DirectedVideo directedVideo = aDirectedVideo;
				final Project project = aProject;
				ORMHelper h = ORMHelper.getDefaultOrmHelper();
				render = TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<VideoRender>(){
					public VideoRender call() throws Exception{
						// The project is inserted here rather than refreshed, which gives it the
						// id the directed video references. Nothing is cleared and no job is
						// touched.
						if(ORMHelper.projectDao.create(project) != 1){
							return null;
						}else{
							directedVideo.setProject(project);
							ORMHelper.directedVideoDao.create(directedVideo);
							vr.setDirectedVideo(directedVideo);
							ORMHelper.videoRenderDao.create(vr);
							return vr;
						}
					}
				});
			}catch(Exception e){
				ANLog.err("Could not create a new VideoRender and related object: " + e.getLocalizedMessage());	
				render = null;
			}
		}
		return render;
	}

}
