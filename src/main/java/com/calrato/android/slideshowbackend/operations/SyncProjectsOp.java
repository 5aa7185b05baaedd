/*
 * Synchronizes the logged-in user's slideshow projects between the local database and the app
 * service as a cancellable operation. run first pages through the remote project list, then
 * reconciles it with local rows, creating, updating or deleting projects, directed videos and
 * video renders. It then polls the render job of each finalized local project and fetches missing
 * cover images. Static helpers read Gson-produced HashMaps by key path and pick the newest final
 * video and the best-scoring final format. Results reach the caller only as Handler messages, and
 * the user id captured at construction guards each phase against a user switch.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.DirectedVideo;
import com.calrato.android.slideshowbackend.model.Job;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Equality and the op key are both derived from handler, syncType and initialUserId, so two ops
 * built for the same handler, sync type and user count as the same operation.
 */
public class SyncProjectsOp extends AbstractControllableOp {

	/**
	 * Selects which phases of run execute: remote runs only fetch and reconcile, local only the
	 * finalized-project polling, and all runs both in that order.
	 */
	public static final String SYNC_TYPE_REMOTE_PROJECTS = "remote_projects";
	public static final String SYNC_TYPE_LOCAL_PROJECTS = "local_projects";
	public static final String SYNC_TYPE_ALL_PROJECTS = "all_projects";
	
	/**
	 * The fetch loop stops once this many entries have been counted, so with pages of 50 it reads
	 * at most two full pages. For example, with 120 remote projects pages 1 and 2 give 100 entries
	 * and the last 20 are never requested.
	 */
	public static final int REMOTE_FETCH_INITIAL_LIMIT = 100;
	public static final int REMOTE_FETCH_PAGE_SIZE = 50;
	
	/**
	 * Passed to messageFailure whenever the remote fetch throws or yields no list.
	 */
	public static final String OP_FAILURE_FETCH = "OP_FAILURE_FETCH";
	
	
	/**
	 * Compared against the constants in run, so a value matching none of them makes run only send
	 * the remote-success message with no change.
	 */
	String syncType = SYNC_TYPE_ALL_PROJECTS;
	/**
	 * Receiver of all result messages; when null, the message methods send nothing.
	 */
	Handler handler = null;
	
	/**
	 * Id of the user logged in at construction, or -1 if there was none; run, equals and the op
	 * key all depend on it.
	 */
	int initialUserId = -1;
	
	/**
	 * Used only to build a FetchCoverImagesOp; when null, run skips cover image fetching.
	 */
	Context context = null;
	
	/**
	 * Captures the current user's id at once, so an op created before a logout or account switch
	 * won't sync on behalf of the next user.
	 */
	public SyncProjectsOp(Context aContext, Handler aHandler, String aSyncType) {
		super();
		this.handler = aHandler;
		this.syncType = aSyncType;
		this.context = aContext;
		User currUser = ORMHelper.userDao.getCurrentUser();
		if(currUser != null) {
			this.initialUserId = currUser.id;
		}
	}
	
	/**
	 * Returns early with no message when the captured user row can't be loaded, the op is
	 * cancelled, or the current user no longer matches; a fetch problem sends only the failure
	 * message.
	 */
	@Override
	public void run() {
		boolean didChangeAnything = false;

		// Fetch the local user object at the time the Op was created ...
		User expectedUser = null;
		try {
			// A SQLException ends the run silently; a missing row, for instance for id -1, leaves
			// expectedUser null and the check below skips all work.
			expectedUser = ORMHelper.userDao.queryForId(this.initialUserId);
		} catch (SQLException e1) {
			ANLog.warn("Exception in SyncProjectsOp.run(). Returning without completing operation. Here is exception message: " + e1.getLocalizedMessage());
			return;
		}
		
		if(!isCancelled() && expectedUser != null) {
			if(this.syncType.equals(SYNC_TYPE_ALL_PROJECTS) || this.syncType.equals(SYNC_TYPE_REMOTE_PROJECTS)){
				// ... and only proceed with the operation if the user is the
				// same as the user that is now logged in.
				//
				User userBefore = ORMHelper.userDao.getCurrentUser();
				// A user must still be logged in, have a userUri, and be the same row as at
				// construction; otherwise no fetch is attempted and no message is sent.
				if(userBefore == null || userBefore.userUri == null || userBefore.id != this.initialUserId)
					return;
				
				List<HashMap> remoteProjectsForCurrentUser = null;
				try {
					// Network, status and parse errors all arrive as SyncProjectsException,
					// including the UnexpectedResponseStatusException subclass for a non-200 page.
					remoteProjectsForCurrentUser = fetchFinalizedRemoteProjects();
				} catch(SyncProjectsException e) {
					ANLog.warn("Exception in SyncProjectsOp.run(): " + e.getLocalizedMessage());
					messageFailure(OP_FAILURE_FETCH);
					return;
				}
				
				// The logged in user may have changed while fetching
				//
				User userAfter = ORMHelper.userDao.getCurrentUser();
				// Checked again after the network round trip, by userUri, so a sign-out or switch
				// during the fetch discards the list instead of merging it into another account's
				// rows.
				if(userAfter == null || !expectedUser.userUri.equals(userAfter.userUri))
					return;
				
				if(remoteProjectsForCurrentUser == null){
					ANLog.warn("remote projects list fetched from app service is unexpectedly null in SyncProjectsOp.run()");
					messageFailure(OP_FAILURE_FETCH);
					return;
				}
				
				didChangeAnything = reconcileRemoteProjects(remoteProjectsForCurrentUser, expectedUser);
			}
			
			// Sent on every pass that gets this far, including local-only syncs, where
			// didChangeAnything is still false.
			messagedDidSyncRemoteProjects(didChangeAnything);
			
			if(this.syncType.equals(SYNC_TYPE_ALL_PROJECTS) || this.syncType.equals(SYNC_TYPE_LOCAL_PROJECTS)){
				// Now sync all finalized local projects
				List<Project> finalizedProjects = ORMHelper.projectDao.queryForFinalizedProjects(expectedUser);
				// Reset so the local message reports only changes made in this phase.
				didChangeAnything = false;
				
				FetchCoverImagesOp coverImageOp = null;
				if(this.context != null) {
					// Used here only through its fetchAndSetCoverImage helper.
					coverImageOp = new FetchCoverImagesOp(null, this.context, null);
				}
				
				for(Project currProj : finalizedProjects){
					// Each call makes at least one HTTP request to the project's job URL; any
					// failure inside is logged and counts as no change, so one bad project doesn't
					// stop the loop.
					boolean didChangeCurrentProject = updateFinalizedProjectAndJob(currProj);
					// Sticky OR: once any project has changed, the flag stays true.
					if(didChangeAnything || didChangeCurrentProject){
						didChangeAnything = true;
					}
					
					if(coverImageOp != null) {
						// Fetch the cover image for a changed project whose final render has no local thumbnail yet
						VideoRender projectRender = ORMHelper.videoRenderDao.queryForBestFinalVideoRender(currProj);
						// The render is queried after updateFinalizedProjectAndJob, so it sees a
						// render just created from a completed job. A cover is fetched only for a
						// changed project whose best render has purpose final and no local
						// thumbnail yet.
						if(didChangeCurrentProject && projectRender != null && projectRender.purpose != null && projectRender.purpose.equals("final") && projectRender.thumbnailLocalUrl == null) {
							try {
								// Each cover fetch gets its own client; any exception is logged
								// and the loop moves on to the next project.
								HttpClient client = AbstractControllableOp.getThreadSafeClient();
								coverImageOp.fetchAndSetCoverImage(client, projectRender);
								client.getConnectionManager().shutdown();
							} catch (Exception e) {
								ANLog.warn("Could not set cover image for video render ... got the following exception: " + e.getLocalizedMessage());
							}
						}
					}
				}
				messageDidSyncLocalProjects(didChangeAnything);
			}
		}
	}
	
	
	
	/**
	 * Polls the pending produce job of one finalized project and applies its outcome: completed
	 * pulls the project resource and updates its video, failed removes the job and marks the
	 * project failed, any other state changes nothing. Returns true only when the completed branch
	 * changed the project. Precondition failures, HTTP errors and parse errors are logged and
	 * yield false.
	 */
	public static boolean updateFinalizedProjectAndJob(Project p){
		boolean result = false;
		
		HttpClient httpClient = AbstractControllableOp.getThreadSafeClient();
		
		try{
			// The checks below throw UnexpectedStateException, which the first catch logs. The job
			// must exist, have a URL, and be in the in-progress state.
			if(p == null || p.uri == null)
				throw new UnexpectedStateException("Unusable project for checking finalized project status ... ");
			
			Job pendingJob = ORMHelper.jobDao.queryForPendingProduceJob(p);
			if(pendingJob == null || pendingJob.url == null || !pendingJob.state.equals("com.calrato.android.JOB_STATE_INPROGRESS"))
				throw new UnexpectedStateException("Unusuable job state for checking finalized project: " + pendingJob);
			
			// No request is made without a usable access token.
			if(!SlideshowBackendUtil.ensureAccessTokenExists())
				throw new UnexpectedStateException("Can't get job status because we don't have a good access token to use");
			
			HttpGet jobStatusReq = new HttpGet(pendingJob.url);
			SlideshowBackendUtil.addStandardHeaders(jobStatusReq);
			HttpResponse jobStatusResp = httpClient.execute(jobStatusReq);
			
			if(jobStatusResp == null || jobStatusResp.getStatusLine().getStatusCode() != 200){
				throw new UnexpectedStateException("Got the following unexpected response when querying for job status: " + jobStatusResp.getStatusLine().getStatusCode());
			}
			
			String jobStatusRespBody = EntityUtils.toString(jobStatusResp.getEntity());
			Gson gson = new Gson();
			
			SlideshowBackendUtil.logRequestAndResponse("projectInfoIfFinalizedProjectCompleted() -- job status query", jobStatusReq, "<n/a>", jobStatusResp, jobStatusRespBody);
			
			HashMap jobStatusResponse = gson.fromJson(jobStatusRespBody, HashMap.class);
			// Reads response.payload.rendering_job.state; a missing level or a non-string value
			// gives null and aborts the method.
			String jobState = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(jobStatusResponse, "response", "payload", "rendering_job", "state"));
			if(jobState == null) {
				throw new UnexpectedStateException("Could not parse out usable job state from response for job query");
			} 
			
			// Releases the body after it has been read so the shared client can reuse the
			// connection for the next request.
			if(jobStatusResp != null && jobStatusResp.getEntity() != null){
				jobStatusResp.getEntity().consumeContent();
			}
			
			// Now, based on job state ...
			//
			if(jobState.equals("completed")) {
				
				// Go get the completed project
				HttpGet projectInfoReq = new HttpGet(p.uri);
				SlideshowBackendUtil.addStandardHeaders(projectInfoReq);
				HttpResponse projectInfoResp = httpClient.execute(projectInfoReq);
				if(projectInfoResp == null || projectInfoResp.getStatusLine().getStatusCode() != 200){
					throw new UnexpectedStateException("Got the following unexpected response when querying for project info: " + projectInfoResp.getStatusLine().getStatusCode());
				}
				String projectInfoRespBody = EntityUtils.toString(projectInfoResp.getEntity());
				SlideshowBackendUtil.logRequestAndResponse("projectInfoIfFinalizedProjectCompleted() -- project info query", projectInfoReq, "<n/a>", projectInfoResp, projectInfoRespBody);
				
				HashMap projectInfoRespMap = gson.fromJson(projectInfoRespBody, HashMap.class);
				// The map comes from response.payload.project; if it is absent,
				// updateIndividualCompletedProject gets null and returns false.
				HashMap projectInfo = SlideshowBackendUtil.safeConvertObjectOrNull(HashMap.class, SlideshowBackendUtil.getObjectForKeys(projectInfoRespMap, "response", "payload", "project"));
				
				if(projectInfoResp != null && projectInfoResp.getEntity() != null){
					projectInfoResp.getEntity().consumeContent();
				}
				
				// Now, parse and update the project
				//
				result = updateIndividualCompletedProject(p, projectInfo);				
			} else if(jobState.equals("failed")){
				// This branch deletes the job and saves the project as failed but does not set
				// result, so the method still returns false; a SQLException here is only printed.
				try{
					// go get job from db and delete
					//
					Job dbJobToDelete = ORMHelper.jobDao.queryForPendingProduceJob(p);
					ORMHelper.jobDao.delete(dbJobToDelete);
					
					// Also change project state to failed
					//
					p.state = "failed";
					ORMHelper.projectDao.update(p);
				} catch(SQLException sqle){
					sqle.printStackTrace();
				}

			} else{
				ANLog.warn("Got the following state for jobState: " + jobState + " ... doing nothing.");
			}
			
		} catch(UnexpectedStateException e){
			ANLog.warn("UnexpectedStateException in SyncProjectsOp.projectInfoIfFinalizedProjectCompleted(): " + e.getLocalizedMessage());
		} catch(RuntimeException e){
			ANLog.warn("RuntimeException in SyncProjectsOp.projectInfoIfFinalizedProjectCompleted(): " + e.getLocalizedMessage());
		} catch(ClientProtocolException e){
			ANLog.warn("ClientProtocolException in SyncProjectsOp.projectInfoIfFinalizedProjectCompleted(): " + e.getLocalizedMessage());
		} catch(IOException e){
			ANLog.warn("IOException in SyncProjectsOp.projectInfoIfFinalizedProjectCompleted(): " + e.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * Pages through the projects endpoint for slideshow and builder types and returns each entry
	 * that isValidFinalizedProjectInfo accepts. Transport, status and JSON failures are rethrown
	 * as SyncProjectsException, so callers get either the whole list or an exception, never a
	 * partial list.
	 */
	public static List<HashMap> fetchFinalizedRemoteProjects() throws SyncProjectsException {

		HttpClient httpClient = AbstractControllableOp.getThreadSafeClient();
		
		List<HashMap> finalizedRemoteProjects = new ArrayList<HashMap>();
		
		// First fetching projects from first page up to certain limit
		int totalFetched = 0;
		int currentPage = 1;
		int numberToFetch = REMOTE_FETCH_PAGE_SIZE;
		boolean fetchedToEnd = false;
		List<HashMap> currentProjectsInfo = null;
		
		// With 70 remote projects, page 1 gives 50 and page 2 gives 20, for 70 in total; page 3
		// comes back empty and ends the loop.
		while(totalFetched < REMOTE_FETCH_INITIAL_LIMIT && !fetchedToEnd){
		
			HttpEntity projectListEntity = null;
			try{
				// Page numbers start at 1, and page_size is always REMOTE_FETCH_PAGE_SIZE.
				HttpGet fetchProjectsReq = new HttpGet(SlideshowBackendConfig.getProjectsEndpoint() + "/?page_size=" + numberToFetch + "&page_number=" + currentPage + "&project_types[]=slideshow&project_types[]=builder");
				SlideshowBackendUtil.addStandardHeaders(fetchProjectsReq);
				HttpResponse fetchProjectsResp = httpClient.execute(fetchProjectsReq);
				projectListEntity = fetchProjectsResp.getEntity();
				int responseStatus = fetchProjectsResp.getStatusLine().getStatusCode();
				// Thrown before the body is read; the finally block still consumes the entity.
				if(responseStatus != 200){
					throw new UnexpectedResponseStatusException("Unexpected response status when querying /projects: " + responseStatus, responseStatus);
				}
				
				if(projectListEntity == null){
					throw new SyncProjectsException("Got null entity when querying /projects: \n" + SlideshowBackendUtil.printableRequestAndResponse("fetchFinalizedRemoteProjects()", fetchProjectsReq, "", fetchProjectsResp, ""));
				}
				
				String projectsResponseAsString = EntityUtils.toString(projectListEntity);
				Gson gson = new Gson();
				HashMap projectsResponseAsHashmap = gson.fromJson(projectsResponseAsString, java.util.HashMap.class);
				// The list sits at response.payload.projects; a null result is treated below as
				// the end of the listing.
				Object currentProjectsInfoObj = SlideshowBackendUtil.getObjectForKeys(projectsResponseAsHashmap, "response", "payload", "projects");
				try{
					// Wrap a ClassCastException in our own exception to make life easier
					@SuppressWarnings("unchecked")
					List<HashMap> tmpCurrentProjectsInfo = (List<HashMap>)(currentProjectsInfoObj);
					currentProjectsInfo = tmpCurrentProjectsInfo;
				} catch(java.lang.ClassCastException e){
					throw new SyncProjectsException("Could not parse /projects response in to List<HashMap>: " + e.getLocalizedMessage());
				}
				
				if(currentProjectsInfo != null){
					for(HashMap currentProj : currentProjectsInfo){
						if(isValidFinalizedProjectInfo(currentProj))
							finalizedRemoteProjects.add(currentProj);
					}
				}
				
				// An empty page means there are no more projects
				if(currentProjectsInfo == null || currentProjectsInfo.size() == 0)
					fetchedToEnd = true;
				
				currentPage++;
				numberToFetch = REMOTE_FETCH_PAGE_SIZE;
			} catch(ClientProtocolException e) {
				throw new SyncProjectsException("Could not fetch projects from service. Got the following ClientProtocolException: " + e.getLocalizedMessage());
			} catch (IOException e) {
				throw new SyncProjectsException("Could not fetch projects from service. Got the following IOException: " + e.getLocalizedMessage());
			} catch (JsonParseException e) {
				throw new SyncProjectsException("Could not parse /projects response. Got the following JsonParseException: " + e.getLocalizedMessage());
			} finally {
				// Runs on success and on every throw, releasing the connection; a failure here is
				// logged and doesn't replace an exception already in flight.
				if(projectListEntity != null){
					try {
						projectListEntity.consumeContent();
					} catch (IOException e) {
						ANLog.err("Could not consume entity contents after request to /projects. Got the following IOException: " + e.getLocalizedMessage());
					}
				}
			}
			
			// Counts every entry returned, valid or not, so the limit caps the number of requests
			// rather than the size of the result.
			if(currentProjectsInfo != null)
				totalFetched += currentProjectsInfo.size();
		}
		return finalizedRemoteProjects;
	}
	
	/**
	 * Merges one fetched remote listing into the user's local rows, matching them by project URI.
	 * Returns true if anything was created, updated or deleted.
	 */
	public static boolean reconcileRemoteProjects(List<HashMap> remoteProjectsList, User u){
		
		boolean obtainedChange = false;
		
		// Load all non local projects for user 
		//
		List<Project> dbRemoteProjectsList = ORMHelper.projectDao.queryForNonLocalProjects(u);
		HashMap<String, Project> dbRemoteProjectsMap = new HashMap<String, Project>();
		for(Project p : dbRemoteProjectsList){
			dbRemoteProjectsMap.put(p.uri, p);
		}
		
		// Also load all local projects that HAVE been saved remotely
		//
		List<Project> dbLocalProjectsList = ORMHelper.projectDao.queryForLocalProjectsSavedRemotely(u);
		HashMap<String, Project> dbLocalProjectsMap = new HashMap<String, Project>();
		for(Project p : dbLocalProjectsList){
			dbLocalProjectsMap.put(p.uri, p);
		}
		
		for(HashMap<String, Object> remoteProjectInfo : remoteProjectsList){
			try{
				
				String remoteProjectUrl = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(remoteProjectInfo, "links", "self"));
				Project correspondingRemoteProj = dbRemoteProjectsMap.get(remoteProjectUrl);
				Project correspondingLocalProj = dbLocalProjectsMap.get(remoteProjectUrl);
				// Removing the URI from both maps before any parsing means an entry whose
				// processing throws still counts as seen, so its local row is kept and not checked
				// for deletion. After the loop, each map holds only rows missing from the listing.
				dbRemoteProjectsMap.remove(remoteProjectUrl);
				dbLocalProjectsMap.remove(remoteProjectUrl);
				
				// An unknown URI becomes a new project. It needs a final video and a best final
				// format, and the project, directed video and render are all validated before
				// setupNewVideoRenderForNewProject stores them together.
				if(correspondingRemoteProj == null && correspondingLocalProj == null ){
					// We need to add
					//
					ANLog.info("Found new project with url: " + remoteProjectUrl);
					SlideshowBackendUtil.getObjectForKeys(remoteProjectInfo, "videos");
					@SuppressWarnings("unchecked")
					List<HashMap> projectInfoVideos = SlideshowBackendUtil.safeConvertObjectOrNull(List.class, SlideshowBackendUtil.getObjectForKeys(remoteProjectInfo, "videos"));
					
					// Find the latest final video
					//
					HashMap<String, Object> latestVideoInfo = getLatestFinalVideo(projectInfoVideos);
					if(latestVideoInfo == null)
						throw new ProjectParseException("Could not parse out video for project in reconcileRemoteProjects()");
					
					@SuppressWarnings("unchecked")
					List<HashMap> latestVideoFormats =  SlideshowBackendUtil.safeConvertObjectOrNull(List.class, SlideshowBackendUtil.getObjectForKeys(latestVideoInfo, "video_formats"));
					HashMap<String, Object> bestFormat = getBestFinalVideoFormat(latestVideoFormats);
					if(bestFormat == null)
						throw new ProjectParseException("Could not parse out best video format for project in reconcileRemoteProjects()");
					
					Project newProject = completedProjectInfoToNewProject(remoteProjectInfo, u);
					DirectedVideo newDv = directedVideoFromInfo(latestVideoInfo);
					VideoRender newVr = videoRenderFromInfo(latestVideoInfo, bestFormat);
					
					// Rejects a blank URI or a missing creator_client, as well as any object a
					// builder returned as null; the exception is caught below and the entry is
					// skipped.
					if(newProject == null || newDv == null || newVr == null || newProject.uri == null || newProject.uri.trim().equals("") || newProject.creatorClient == null){
						throw new UnexpectedStateException("Validation of project, directed video and video render failed before creating in db");
					}
					
					ORMHelper.videoRenderDao.setupNewVideoRenderForNewProject(newProject, newDv, newVr);
					obtainedChange = true;
				} else if(correspondingRemoteProj != null){
					boolean changedCurrentProject = updateIndividualCompletedProject(correspondingRemoteProj, remoteProjectInfo);
					if(obtainedChange || changedCurrentProject){
						obtainedChange = true;
					}
				} else if(correspondingLocalProj != null){
					// if the project is "completed" then check if should be updated
					//
					if(correspondingLocalProj.state.equals("completed")){
						boolean changedCurrentProject = updateIndividualCompletedProject(correspondingLocalProj, remoteProjectInfo);
						if(obtainedChange || changedCurrentProject){
							obtainedChange = true;
						}
					}
				}
				
			} catch(RuntimeException e){
				// ProjectParseException and UnexpectedStateException are RuntimeExceptions too, so
				// every per-entry failure lands here and the loop continues with the next entry.
				ANLog.warn("Runtime exception while parsing " + remoteProjectInfo + "\n\n ... Will skip over this project ... here is the exception: " + e.getLocalizedMessage());
			}
		}
		
		// Now, any local (saved remotely) or remote projects that we didn't find here
		// we delete locally if the app service reports them as deleted
		for(Project currP : dbLocalProjectsMap.values()){
			// Each leftover row costs one request. Only a 404 or 410 deletes it, so rows that are
			// merely beyond the fetch limit, or unreachable during a network error, are kept.
			if(projectDeletedOnAppService(currP)){
				ORMHelper.projectDao.delete(currP);
				obtainedChange = true;
			}
		}
		for(Project currP : dbRemoteProjectsMap.values()){
			if(projectDeletedOnAppService(currP)){
				ORMHelper.projectDao.delete(currP);
				obtainedChange = true;
			}
		}
		return obtainedChange;
	}
	
	/**
	 * Builds an unsaved completed project owned by u from a listing entry. The title defaults to
	 * empty, uri comes from links.self, and created is null if created_at is missing or
	 * unparseable.
	 */
	public static Project completedProjectInfoToNewProject(HashMap info, User u){
		Project p = new Project();
		
		p.title = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(info, "metadata", "title"));
		if(p.title == null)
			p.title = "";
		p.state = "completed";
		p.creatorClient = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(info, "metadata", "creator_client"));
		p.belongsToUser = u.userUri;
		p.startedLocally = false;
		p.uri = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(info, "links", "self"));
		p.isDeleting = false;
		p.created = convertTextToDate(SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(info, "metadata", "created_at")));
		p.projectType = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(info, "metadata", "project_type"));
		return p;
	}
	
	
	/**
	 * Returns null unless the info has both links.self and links.play_page; callers treat null as
	 * a parse failure.
	 */
	public static DirectedVideo directedVideoFromInfo(HashMap<String, Object> videoInfo){
		DirectedVideo dv = null;
		String videoUrl = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoInfo, "links", "self"));
		String videoPlayPage = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoInfo, "links", "play_page"));
		
		if(videoUrl != null && videoPlayPage != null){
			dv = new DirectedVideo(null, videoUrl, videoPlayPage);
		}
		return dv;
	}
	
	
	/**
	 * Null input, or text that doesn't match the pattern, yields null; a mismatch is also logged.
	 */
	public static Date convertTextToDate(String dateText){
		
		if(dateText == null)
			return null;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The trailing Z in the pattern is a literal, so the zone is set explicitly to read the
		// time as UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
		Date result = null;
		try {
			result = dateFormat.parse(dateText);
		} catch (ParseException e) {
			ANLog.err("Could not parse created at date for video format!");
		}
		
		return result;
	}
	
	
	/**
	 * Takes a video info (representing a directed video) and its best video format sub-info,
	 * and returns a VideoRender object.
	 */
	public static VideoRender videoRenderFromInfo(HashMap<String, Object> videoInfo, HashMap<String, Object> videoFormatInfo){
		VideoRender render = null;
		
		String resolution = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoFormatInfo, "resolution"));
		String format = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoFormatInfo, "format"));
		String createdDateAsString = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoFormatInfo, "created_at"));
		Date vidFormatCreated = convertTextToDate(createdDateAsString);
		// Gson reads untyped JSON numbers as Double, so framerate arrives that way and intValue
		// truncates it, e.g. 29.97 becomes 29.
		Double framerateAsDouble = SlideshowBackendUtil.safeConvertObjectOrNull(Double.class, SlideshowBackendUtil.getObjectForKeys(videoFormatInfo, "framerate"));
		// -1 marks a missing framerate and fails the check below.
		int framerate = -1;
		if(framerateAsDouble == null){
			framerate = -1;
		}else{
			framerate = framerateAsDouble.intValue();
		}
		String purpose = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoFormatInfo, "purpose"));
		
		String coverImageRemoteUrl = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoInfo, "links", "cover_image"));
		String fileRemoteUrl = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(videoFormatInfo, "links", "file"));
		
		// The cover image URL is the only optional field; any other missing value returns null and
		// logs a warning.
		if(framerate >= 0 && resolution != null && format != null && vidFormatCreated != null && purpose != null && fileRemoteUrl != null){
			render = new VideoRender(vidFormatCreated, resolution, framerate, format, purpose, fileRemoteUrl, coverImageRemoteUrl);
		} else{
			ANLog.warn("Failed validation after parsing video format info ... ");
		}
		
		return render;
	}
	
	/**
	 * Brings one stored completed project in line with its remote info. It updates the title,
	 * rewrites the file URL of the current best final render if it differs, and replaces the
	 * directed video and render when the newest final video has a different URL. Returns true only
	 * for a title change or a new render, so a file URL change alone returns false. Runtime
	 * failures are logged and return false.
	 */
	public static boolean updateIndividualCompletedProject(Project p, HashMap info){
		
		if(p == null || info == null)
			return false;
		
		boolean result = false;
		
		try{
			// First, if title has changed, then change it
			//
			String titleFromAppService = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(info, "metadata", "title"));
			// Slightly twisted conditional. If null, we should change the title. If title has changed and neither
			// are null, we change the title.
			//
			if( (p.title == null) || ((titleFromAppService != null) && (!(titleFromAppService.equals(p.title)))) ) {
				boolean obtainedTitleChange = p.changeProjectTitle(titleFromAppService);
				if(obtainedTitleChange)
					result = true;			
			}
			
			@SuppressWarnings("unchecked")
			List<HashMap> vidInfoList = SlideshowBackendUtil.safeConvertObjectOrNull(List.class, SlideshowBackendUtil.getObjectForKeys(info, "videos"));
			if(vidInfoList == null)
				throw new UnexpectedStateException("vidInfoList is null when parsing from project info ... cannot continue in SyncProjectsOp.updateIndividualCompletedProject()");
			
			// Picks the video whose final format has the newest created_at, then its best-scoring
			// format. bestFormat may be null, which later makes
			// clearAndSetDirectedVideoAndRenderForProject return false.
			HashMap<String, Object> latestVideoInfo = getLatestFinalVideo(vidInfoList);
			@SuppressWarnings("unchecked")
			List<HashMap> latestVidFormats = SlideshowBackendUtil.safeConvertObjectOrNull(List.class, SlideshowBackendUtil.getObjectForKeys(latestVideoInfo, "video_formats"));
			HashMap<String, Object> bestFormat = SyncProjectsOp.getBestFinalVideoFormat(latestVidFormats);
			
			if(latestVideoInfo == null)
				throw new UnexpectedStateException("latestVideoInfo is null when parsing from project info ... cannot continue in SyncProjectsOp.updateIndividualCompletedProject()");
			
			// Retrieve currently saved directed video and best video render for the project
			//
			DirectedVideo dv = ORMHelper.directedVideoDao.queryForBestDirectedVideo(p);
			String latestVideoUrl = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(latestVideoInfo, "links", "self"));
			if(latestVideoUrl == null)
				throw new UnexpectedStateException("latestVideoUrl is null when parsing from project info ... cannot continue in SyncProjectsOp.updateIndividualCompletedProject()");
			
			VideoRender currentBestRender = ORMHelper.videoRenderDao.queryForBestFinalVideoRender(p);
			String bestFormatUrlFromInfo = SlideshowBackendUtil.safeConvertObjectOrNull(String.class, SlideshowBackendUtil.getObjectForKeys(bestFormat, "links", "file"));

			// Only an existing render with a file URL is touched; setFileUrl is called whenever
			// the URLs differ, with whatever URL the best format carries.
			if(currentBestRender != null && currentBestRender.fileUrl != null){
				boolean formatsMatch = currentBestRender.fileUrl.equals(bestFormatUrlFromInfo);
				if(!formatsMatch){
					currentBestRender.setFileUrl(bestFormatUrlFromInfo);
				}
			}
			
			
			// In order to actually set up a new directed video / render, we need to have a valid:
			//
			// 1. new directed video
			// 2. new video render that is connected to the new directed video
			// 3. current project / db project to setup new directed video and render
			//
			
			if(dv == null || dv.directedVideoUrl == null || (!dv.directedVideoUrl.equals(latestVideoUrl)) ){
				result = clearAndSetDirectedVideoAndRenderForProject(p, latestVideoInfo, bestFormat);
			}
		} catch(RuntimeException e){
			ANLog.warn("SyncProjectsOp.updateIndividualCompletedProject() Exception: " + e.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * Just a helper method for clearing directed videos / video renders from an existing project and linking up the given video's data
	 * to create a new directed video / video render.
	 */
	protected static boolean clearAndSetDirectedVideoAndRenderForProject(Project p, HashMap<String, Object> videoInfo, HashMap<String, Object> videoFormatInfo){
		boolean result = false;
		
		// All three inputs must be non-null and the directed video must parse. The render may
		// still be null when passed on, and success depends only on
		// setupNewVideoRenderForExistingProject returning a render.
		if(p != null && videoInfo != null && videoFormatInfo != null) {
			DirectedVideo dv = directedVideoFromInfo(videoInfo);
			if(dv != null){
				VideoRender vr = videoRenderFromInfo(videoInfo, videoFormatInfo);
				
				VideoRender vrCreated = ORMHelper.videoRenderDao.setupNewVideoRenderForExistingProject(p, dv, vr);
				if(vrCreated != null){
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Takes a completed projects list of video info and returns the info of the latest finished render
	 */
	protected static HashMap<String, Object> getLatestFinalVideo(List<HashMap> videoInfoList){
		HashMap<String, Object> latestVideo = null;
		if(videoInfoList == null)
			return latestVideo;
		
		Date latestVideoDate = null;
		// Each video is judged by the newest of its final formats; non-final formats, and final
		// formats whose created_at fails to parse, are ignored.
		for(HashMap<String, Object> vidInfo : videoInfoList){
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> vidFormatsInfoList = (List<HashMap<String, Object>>)(SlideshowBackendUtil.getObjectForKeys(vidInfo, "video_formats"));
			
			// Find the latest final vid format
			//
			for(HashMap<String, Object> vidFormat : vidFormatsInfoList){
				if(((String)(SlideshowBackendUtil.getObjectForKeys(vidFormat, "purpose"))).equals("final")){
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
					dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
					Date vidFormatCreated = null;
					try {
						vidFormatCreated = dateFormat.parse((String)(SlideshowBackendUtil.getObjectForKeys(vidFormat, "created_at")));
					} catch (ParseException e) {
						ANLog.err("Could not parse created at date for video format!");
						continue;
					}
					// Only a strictly newer timestamp wins, so on a tie the first video found
					// stays. For example, video A with finals at 10:00 and 12:00 beats video B
					// whose only final is at 11:00.
					if(vidFormatCreated != null && (latestVideoDate == null || vidFormatCreated.compareTo(latestVideoDate) > 0)){
						latestVideo = vidInfo;
						latestVideoDate = vidFormatCreated;
					}
				}
			}
		}
		
		return latestVideo;
	}
	
	/**
	 * Takes a list of JSON-type HashMap video format info, evaluates their values, and
	 * returns the best HashMap info of the format using set criteria. Mostly the format based on our
	 * naive evaluation of relevancy as defined in evaluateFormatScore(). According to that,
	 * for example, formats of type "final" that exist at 360p resolution will be deemed most acceptable.
	 */
	protected static HashMap<String, Object> getBestFinalVideoFormat(List<HashMap> videoFormatsInfoList){
		HashMap<String, Object> bestFormat = null;
		
		if(videoFormatsInfoList == null)
			return bestFormat;
		
		// Starting at Integer.MIN_VALUE with a strict comparison means a non-final format, scored
		// MIN_VALUE, can never be chosen, so a list with no final formats returns null. Ties keep
		// the earlier format: for final 480p, 360p and 270p scoring 15, 20 and 15, the 360p one
		// wins.
		int bestEval = Integer.MIN_VALUE;
		for(HashMap<String, Object> vidFormat : videoFormatsInfoList){
			int eval = evaluateFormatScore(vidFormat);
			if(eval > bestEval){
				bestFormat = vidFormat;
				bestEval = eval;
			}
		}
		return bestFormat;
	}
	
	/**
	 * Takes a video format info HashMap and returns an integer evaluated score using naive requirements. 
	 * 
	 * @param videoInfo - info of a video format
	 */
	protected static int evaluateFormatScore(HashMap<String, Object> videoInfo){
		int eval = 0;
		String purpose = null;
		Object oPurpose = SlideshowBackendUtil.getObjectForKeys(videoInfo, "purpose");
		if(oPurpose != null && oPurpose instanceof String)
			purpose = (String)(oPurpose);
		// Final formats start at 0 and get a resolution bonus peaking at 360p (20), then 270p and
		// 480p (15), 180p and 720p (10), and 1080p (-5). A resolution not listed scores 0 and so
		// still beats 1080p.
		if(purpose != null && purpose.equals("final")){
			String resolution = null;
			Object oResolution = SlideshowBackendUtil.getObjectForKeys(videoInfo, "resolution");
			if(oResolution != null && oResolution instanceof String)
				resolution = (String)(oResolution);
			if(resolution.equals("180p")){
				eval += 10;
			} else if(resolution.equals("270p")){
				eval += 15;
			} else if(resolution.equals("360p")){
				eval += 20;
			} else if(resolution.equals("480p")){
				eval += 15;
			} else if(resolution.equals("720p")){
				eval += 10;
			} else if(resolution.equals("1080p")){
				eval -= 5;
			}
		} else{
			// Marks non-final formats as unusable rather than merely low-ranked.
			eval = Integer.MIN_VALUE;
		}
		
		return eval;
	}
	
	/**
	 * Returns true only when the project URI answers 404 or 410. Any other status, including 200,
	 * becomes an IOException that is logged and caught, as are transport errors, so uncertain
	 * cases keep the local project.
	 */
	public static boolean projectDeletedOnAppService(Project p) {
		
		boolean deleted = false; 
		
		HttpClient httpClient = AbstractControllableOp.getThreadSafeClient();
		
		try {
			// Request the project from the app service
			HttpGet projectRequest = new HttpGet(p.uri);
			SlideshowBackendUtil.addStandardHeaders(projectRequest);
			HttpResponse projectResponse = httpClient.execute(projectRequest);
			StatusLine statusLine = projectResponse.getStatusLine();
			
			// Logs only the request; the response is passed as null and its body as empty.
			SlideshowBackendUtil.logRequestAndResponse("Fetch project request", projectRequest, "", null, "");
			
			HttpEntity entity = projectResponse.getEntity();
			
			//Getting the response body.
			String responseBody = EntityUtils.toString(entity);
			if(statusLine.getStatusCode() == 404 || statusLine.getStatusCode() == 410){ // file not found or gone

				deleted = true;
				ANLog.info("Project has been deleted remotely! RESPONSE: " + responseBody);
			} else {
				ANLog.info("Got some error state from app service: " + projectResponse.getStatusLine().getStatusCode() + "\r\n" + responseBody);
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch(ClientProtocolException e){
			ANLog.info("There was an exception: " + e.toString());
		} catch(IOException e){
			ANLog.info("There was an exception: " + e.toString());
		}
		
		return deleted;
	}

	
	public static boolean isValidFinalizedProjectInfo(HashMap projectInfo){
		// TODO: Implement validation
		return true;
	}
	
	
	
	/**
	 * Unchecked, so the throws clause of fetchFinalizedRemoteProjects is informational, and the
	 * RuntimeException catches in this class also catch every subclass below.
	 */
	public static class SyncProjectsException extends RuntimeException {
		public SyncProjectsException(String msg){
			super(msg);
		}
	}
	
	/**
	 * Raised for a non-200 page in fetchFinalizedRemoteProjects; callers can read the status from
	 * it, while run treats it like any other fetch failure.
	 */
	public static class UnexpectedResponseStatusException extends SyncProjectsException {

		/** 
		 * Holds the actual response status
		 */
		int responseStatus = -1;
		
		public UnexpectedResponseStatusException(String msg, int aResponseStatus) {
			super(msg);
			this.responseStatus = aResponseStatus;
		}
		
		public int getResponseStatus(){
			return responseStatus;
		}
	}
	
	/**
	 * Signals a precondition or parse problem; in this class it is always caught and logged within
	 * the method that throws it.
	 */
	public static class UnexpectedStateException extends SyncProjectsException {
		public UnexpectedStateException(String msg){
			super(msg);
		}
	}
	
	/**
	 * Thrown only in reconcileRemoteProjects when a new project lacks a usable final video or
	 * format, where it causes that entry to be skipped.
	 */
	public static class ProjectParseException extends SyncProjectsException {
		public ProjectParseException(String msg){
			super(msg);
		}
	}

	/**
	 * Hashes the class name with the handler's string form, syncType and initialUserId, the same
	 * inputs equals compares.
	 */
	@Override
	public String getOpKey() {
		String seedString = getClass().getPackage().getName() + "." + getClass().getName() + "." + handler + "." + syncType + "." + initialUserId;
		return SlideshowBackendUtil.md5(seedString);
	}

	/**
	 * Requires exactly the same class, not a subclass, and compares handler with safeEquals, then
	 * syncType and initialUserId.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		
		if(o == null || !(o.getClass().equals(this.getClass())))
			return false;
	
		SyncProjectsOp oCasted = (SyncProjectsOp)o;
	
		if(safeEquals(handler, oCasted.handler) &&
				safeEquals(this.syncType, oCasted.syncType) &&
				this.initialUserId == oCasted.initialUserId)
			equal = true;
	
		return equal;
	}

	/**
	 * Sends FetchRemoteProjectsFailure as an empty message; nothing is sent once the op is
	 * cancelled or when there is no handler.
	 */
	protected void messageFailure(String failureType) {
		if(!this.isCancelled() && this.handler != null) {
			handler.sendEmptyMessage(SlideshowBackendUtil.AppServiceOpMessages.FetchRemoteProjectsFailure.ordinal());
		}
	}
	
	/**
	 * arg1 is 1 if reconciliation changed anything and 0 otherwise; arg2 is always -1.
	 */
	protected void messagedDidSyncRemoteProjects(boolean didChangeAnything){
		if(!this.isCancelled() && this.handler != null) {
			Message msg = Message.obtain(this.handler, SlideshowBackendUtil.AppServiceOpMessages.FetchRemoteProjectsSuccess.ordinal(), (didChangeAnything ? 1 : 0), -1);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Uses the same encoding as the remote message and is sent after every finalized local project
	 * has been polled.
	 */
	protected void messageDidSyncLocalProjects(boolean didChangeAnything) {
		if(!this.isCancelled() && this.handler != null) {
			Message msg = Message.obtain(this.handler, SlideshowBackendUtil.AppServiceOpMessages.SyncLocalProjectsCompleted.ordinal(), (didChangeAnything ? 1 : 0), -1);
			handler.sendMessage(msg);
		}
	}

	
}
