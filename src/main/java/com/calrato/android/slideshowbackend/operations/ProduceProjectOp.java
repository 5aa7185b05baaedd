package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.Job;
import com.calrato.android.slideshowbackend.model.Project;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * This operation saves the specified project (if required) and requests a final rendering of the project.
 * 
 * On completion (successful or unsuccessful), this operation sends a message to the designated handler. On success, the message contains the local id
 * of the project and the id of the produce job. On failure, it contains the local id of the project and the failure type.
 */
public class ProduceProjectOp extends AbstractControllableOp {
	
	/**
	 * Failure type codes; the handler receives one of these as arg2 of the ProduceProjectFailed
	 * message.
	 */
	public static final int PRODUCE_ERROR_PROJECT_SAVE = 1;
	public static final int PRODUCE_ERROR_PRODUCE_REQUEST = 2;
	public static final int PRODUCE_ERROR_PROJECT_STATE = 3;
	
	protected boolean saveBeforeProduce = true;
	protected String previewUrl;
	protected int projectId;
	
	// the handler that receives result messages from this operation
	protected Handler handler;
	
	// the context that this operation is executing within
	private Context context;
	
	/**
	 * @param aHandler
	 * @param aProjectId
	 * @param aPreviewUrl
	 * @param shouldSaveFirst
	 * @param c the context that this produce op is being used within
	 */
	public ProduceProjectOp(Handler aHandler, int aProjectId, String aPreviewUrl, boolean shouldSaveFirst, Context c) {
		projectId = aProjectId;
		handler = aHandler;
		previewUrl = aPreviewUrl;
		saveBeforeProduce = shouldSaveFirst;
		context = c;
	}

	@Override
	public void run() {
		// Cancellation is rechecked before each stage, so a cancel between steps stops the op
		// before the next save or network call. The message helpers check again, so a cancelled op
		// sends nothing.
		if (isCancelled() == false){
			
			// fetch the project from the local database
			Project p = null;
			try {
				p = ORMHelper.projectDao.queryForId(projectId);
			} catch (SQLException e) {
				ANLog.warn("Project couldn't be fetched in PreviewOp.run(): " + projectId + "\nHere is the exception: " + e.getLocalizedMessage());
			}
			
			// with a null project, we can't continue and must message to abort
			if (p == null){
				ANLog.warn("Could not save project in PreviewOp.run() ... was given a null or non-existent project. Here is the projectId: " + projectId);				
				// With p null, messageProduceFailed reports the requested projectId as arg1, so the
				// handler still receives a failure message on this path.
				messageProduceFailed(p, PRODUCE_ERROR_PROJECT_STATE);
				return;
			}
			
			// save the project if required
			if (isCancelled() == false){
				boolean successSaving = true;
				if (saveBeforeProduce == true){
					// The save op is not scheduled as its own op. Its saveProject is called
					// inline, and its boolean decides whether the produce request is sent.
					RemotelySaveProjectOp remoteSaveOp = new RemotelySaveProjectOp(null, -1, this.context);
					successSaving = remoteSaveOp.saveProject(p);
				}
				
				// if we couldn't save the project successfully, send the appropriate notification
				if (isCancelled() == false){
					if (successSaving == false){
						ANLog.warn("Could not save project in ProduceProjectOp.run() ... save operation did not succeed");
						messageProduceFailed(p, PRODUCE_ERROR_PROJECT_SAVE);
					} else if (isCancelled() == false) {
						
						// submit the produce request
						Job produceJob = null;
						try {
							// ProduceRequestException is unchecked and is caught here, so every
							// failure inside produceProject ends as PRODUCE_ERROR_PRODUCE_REQUEST.
							produceJob = this.produceProject(p, previewUrl);
						} catch (ProduceRequestException e) {
							ANLog.warn("Could not produce project ... got the following exception: " + e.getClass().toString() + "  --> " + e.getLocalizedMessage());
						}
						
						// if we were successful in submitting the produce request, send success message
						if (produceJob != null){
							messageProduceSucceeded(produceJob);
						} else {
							messageProduceFailed(p, PRODUCE_ERROR_PRODUCE_REQUEST);
						}
					}				
				}
			}
		}
	}
	
	/**
	 * Blocks until the server answers. A Job is returned only when the server replies 201, the job
	 * URL parses and the project is finalized locally; every other outcome throws
	 * ProduceRequestException.
	 */
	public Job produceProject(Project p , String preview) throws ProduceRequestException {
		if (SlideshowBackendUtil.ensureAccessTokenExists() == false){
			throw new ProduceRequestException("Could not set up proper access token");
		}
		
		// build the JSON post data
		String requestBody = buildProduceRequest(p, preview);
		
		// get the client used to send the POST request, which will block until it gets a response
		HttpClient client = getThreadSafeClient();
		
		// buid a post request for the rendering endpoint
		HttpPost produceRequest = new HttpPost(SlideshowBackendConfig.getRenderingEndpoint());
		SlideshowBackendUtil.addStandardHeaders(produceRequest);
		try {
			// set entity to be the request body
			produceRequest.setEntity(new StringEntity(requestBody));
			
			// send the request to the server and grab the response
			HttpResponse produceResponse=client.execute(produceRequest);
			// The body is read once here, before logging and status checks, because the entity
			// stream can only be consumed once.
			String produceResponseBody = EntityUtils.toString(produceResponse.getEntity());
			SlideshowBackendUtil.logRequestAndResponse("Produce Request", produceRequest, requestBody, produceResponse, produceResponseBody);
			
			// A 500 broadcasts a network error to local receivers and then still falls through to
			// the unexpected-status exception below.
			if (produceResponse.getStatusLine().getStatusCode() == 500) {
				Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			
			// check for success - app service gives back 201 = created
			if (produceResponse.getStatusLine().getStatusCode() == 201 || produceResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
				Gson gson = new Gson();				
				ProduceJobResponseContainer respObj = gson.fromJson(produceResponseBody, ProduceJobResponseContainer.class);
				String jobUrl = getJobUrlFromProduceResponse(respObj);
				if (jobUrl != null){
					// create a new job using this job url
					Job produceJob = new Job(jobUrl, "produce_final", "com.calrato.android.JOB_STATE_INPROGRESS", produceResponseBody, p);
					
					// finalize the project with the new job
					ANLog.info("Now finalizing project: \n\t" + p + "\nWith the following job: \n\t" + produceJob);
					// The server-side job already exists at this point. If the local finalize
					// fails, the caller still sees a failed produce request.
					boolean finalizeSuccess = p.finalizeProject(produceJob);
					
					// check for a successful finalize
					if (finalizeSuccess == true){
						return produceJob;						
					} else {
						throw new ProduceRequestException("Could not finalize project in local data store.");
					}
				} else {
					throw new ProduceRequestException("Could not parse out job url after requesting produce. ");
				}
			} else {
				throw new ProduceRequestException("Got back unexpected response status when requesting produce: " + produceResponse.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			throw new ProduceRequestException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new ProduceRequestException(e.getLocalizedMessage());
		} catch (JsonParseException e) {
			throw new ProduceRequestException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Unchecked, so it can leave produceProject without catch clauses in between.
	 */
	public class ProduceRequestException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public ProduceRequestException(String msg){
			super(msg);
		}
	}

	@Override
	public String getOpKey() {
		// Built from the same fields equals() compares, so two equal ops yield the same key. Keep
		// both in step when fields change.
		String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." + handler + "." + this.previewUrl + "." + this.projectId + "." + this.saveBeforeProduce;		
		return SlideshowBackendUtil.md5(seedString);
	}

	@Override
	public boolean equals(Object o) {
		boolean retVal = false;
		
		if ((o != null) && (o.getClass().equals(this.getClass()))){
			ProduceProjectOp oCasted =(ProduceProjectOp)o;
			if (safeEquals(handler, oCasted.handler) && 
					safeEquals(previewUrl, oCasted.previewUrl) &&
					(projectId == oCasted.projectId) &&
					(saveBeforeProduce == oCasted.saveBeforeProduce)){
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	protected void messageProduceFailed(Project p, final int failureType) {
		if (isCancelled() == false){
			if (handler != null){
	        	// what is the enum ordinal, so reordering AppServiceOpMessages changes the value
	        	// receivers see. arg1 is the project's local id and arg2 the failure type.
	        	Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.ProduceProjectFailed.ordinal(), (p != null) ? p.id : projectId, failureType);
	        	handler.sendMessage(msg);
			} else {
				ANLog.warn("Cannot message success for preview. Handler is: " + handler + "\nArguments are: project = " + p + "; failureType = " + failureType);
			}
		}
	}
	
	protected void messageProduceSucceeded(Job produceJob) {
		if (isCancelled() == false){
			if ((handler != null) && (produceJob != null) && (produceJob.getProject() != null)){
	        	// arg1 is the project's local id and arg2 the produce job's id.
	        	Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.ProduceProjectSucceeded.ordinal(), produceJob.getProject().id, produceJob.id);
	        	handler.sendMessage(msg);
			} else {
				ANLog.warn("Cannot message success for preview. Handler is: " + handler + "\nArguments are: project = " + produceJob.getProject() + "; previewJob = " + produceJob);
			}
		}
	}
	
	public String getJobUrlFromProduceResponse(ProduceJobResponseContainer resp){
		// using the response container, parse out the job self link/uri
		Object jobUrl = SlideshowBackendUtil.getObjectForKeys(resp, "response", "payload", "rendering_job", "links", "self");
		
		// instanceof is false for null, so anything missing or not a String yields null.
		if ((jobUrl != null) && (jobUrl instanceof String)){
			jobUrl = (String)jobUrl;
		} else {
			jobUrl = null;
		}
		
		return (String)jobUrl;
	}
	
	public class ProduceJobResponseContainer {
    	// frequently accessed response containers
    	public HashMap<String, HashMap> response;
	}
	
	/*** BEGIN SUPPORT CLASSES USED FOR CREATING A JSON POST REQUEST FOR A PRODUCE RENDER ***/	
	protected class ProducePostRequestBody {
		/**
		 * Gson uses these field names as JSON keys, so renaming any of them changes the request
		 * body the server receives.
		 */
		StubRenderingManifest rendering_manifest;
	}
	
	protected class StubRenderingManifest {
		StubRenderingParameters rendering_parameters;
		String project;
		/**
		 * Gson skips null fields by default, so a null preview leaves the "preview" key out of the
		 * JSON.
		 */
		String preview = null;
	}
	
	protected class StubRenderingParameters {
		String resolution;
		String format;
		int framerate;
	}
	
	/**
	 * Overridable hooks. The defaults ignore p and give 15 fps, "360p" and "h264", which serialize
	 * as {"resolution":"360p","format":"h264","framerate":15}.
	 */
	protected int getProduceFramerate(Project p){
		return 15;
	}
	
	protected String getProduceResolution(Project p){
		return "360p";
	}
	
	protected String getProduceFormat(Project p){
		return "h264";
	}
	
	/**
	 * 'private' helper method to build the JSON POST body for initiating a produce for the specified project.
	 * 
	 * @param p the project to create a produce JSON POST body for
	 * @return the produce JSON POST body for the specified project
	 */
	protected String buildProduceRequest(Project p, String previewUrl){
		// run() never calls this with a null project, because it returns early on a null project.
		if (p == null) {
			return null;
		}
		
		// build the container objects whose snake case field names match the JSON keys
		StubRenderingParameters renderingParameters = new StubRenderingParameters();
		renderingParameters.resolution = getProduceResolution(p);
		renderingParameters.format = getProduceFormat(p);
		renderingParameters.framerate = getProduceFramerate(p);
		
		// build a rendering manifest entry for the project
		StubRenderingManifest renderingManifest = new StubRenderingManifest();
		renderingManifest.rendering_parameters = renderingParameters;
		renderingManifest.project = p.uri;
		
		// build the container POST object
		ProducePostRequestBody requestBody = new ProducePostRequestBody();
		requestBody.rendering_manifest = renderingManifest;
		
		// include the preview only when one was given
		if ((previewUrl != null) && (previewUrl.trim().equals("") == false)) {			
			renderingManifest.preview = previewUrl;
		}
		
		// return the JSON representation of this new POST body
		Gson gson = new Gson();	
		return gson.toJson(requestBody);
	}
	/*** END SUPPORT CLASSES USED FOR CREATING A JSON POST REQUEST FOR A PRODUCE RENDER ***/


}
