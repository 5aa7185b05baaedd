package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.DirectedVideo;
import com.calrato.android.slideshowbackend.model.Job;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 *  PreviewOp offers several mechanisms to generate preview videos and retrieve status on the state of preview video requests.
 */
public class PreviewOp extends AbstractControllableOp {

    /**
     * Default framerate for preview videos
     */
    protected static final int DEFAULT_PREVIEW_FRAMERATE = 15;

    /**
     * Maximum number of times to check the status of a preview video request
     */
    protected static final int MAX_PREVIEW_STATUS_CHECKS = 10;

    /**
     * The value of the state field in the job status response for preview video requests when the request fails. 
     */
    protected static final String PREVIEW_FAILED_STATE = "failed";

    /**
     * Default interval between attempts to check for preview video completion.
     */
    protected static final int STATUS_CHECK_INTERVAL_MILLISECONDS = 5000;

    /**
     * The default CONFIG ID for the profile to be used in generating previews.
     */
    private static final int PREVIEW_RESOLUTION_CONFIG = 1;

    /**
     * Which project are we processing
     */
    protected int projectId = -1;

    /**
     * Handler response successes and failures get messaged to
     */
    protected Handler handler = null;

    /**
     * Context handler came from
     */
    protected Context context = null;

    /**
     * Constructor for PreviewOp that sets all of the passed in params as member 
     * variables for future use. 
     * 
     * @param aHandler The handler to pass messages back to the caller with
     * @param aContext The context from which the request was made
     * @param aProjectId The projectId of the project we're attempting to preview
     */
    public PreviewOp(Handler aHandler, Context aContext, int aProjectId) {
        this.handler = aHandler;
        this.context = aContext;
        this.projectId = aProjectId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Pull project from ORM and try to save it
        Project p = null;
        try {
            p = ORMHelper.projectDao.queryForId(projectId);
        }
        catch (SQLException e) {
            ANLog.warn("Project couldn't be fetched in PreviewOp.run(): " + projectId + 
                       "\nHere is the exception: " + e.getLocalizedMessage());
        }

        if (p != null) {
            // Save the project remotely
            RemotelySaveProjectOp remoteSaveOp = new RemotelySaveProjectOp(null, -1, context);
            boolean saveSuccess = remoteSaveOp.saveProject(p);

            // Check save success, bail out if it didn't work
            if (!saveSuccess) {
                // With no remote save, no preview is requested.
                ANLog.warn("Could not save project remotely prior to previewing ... failing in PreviewOp.run()");
                messagePreviewFailed(p);
            }
            else if (!isCancelled()) {
                // Request a preview
                Job previewJob = requestPreview(p);

                // A null job covers a missing access token, a non-200/201 reply, a reply without a
                // job link, and a failed local insert.
                if (previewJob == null) {
                    messagePreviewFailed(p);
                }
                else {
                    // Check for completion every so often for a maximum number of total checks. If we've found it, break. 
                    int checks = 0;
                    VideoRender previewRender = null;
                    while (checks < MAX_PREVIEW_STATUS_CHECKS && !isCancelled()) {
                        checks++;
                        ANLog.info("Checking for preview: try " + checks);

                        // Reset on every pass so a value from an earlier check can never count as
                        // success.
                        previewRender = null;

                        try {
                            previewRender = checkPreviewStatus(previewJob);
                            if (previewRender != null) {
                                break;
                            }
                        }
                        catch (PreviewFailedException e) {
                            // PreviewFailedException is unchecked, so it is raised only when the
                            // job's state is exactly "failed". It ends polling at once with
                            // previewRender still null, which leads to the failure message below.
                            break;
                        }

                        // put thread to sleep appropriately 
                        try {
                            // The wait follows every unsuccessful check, including the last one.
                            // Ten checks at 5000 ms can therefore spend up to about 50 seconds
                            // asleep, plus request time.
                            Thread.sleep(STATUS_CHECK_INTERVAL_MILLISECONDS);
                        }
                        catch (InterruptedException e) {
                            // An interrupt only cuts this wait short. Polling goes on until
                            // cancellation, a result, a failure or the check limit.
                            ANLog.warn("Could not put thread to sleep appropriately in PreviewOp.run()!");
                        }
                    }

                    // send messages appropriately
                    if (!isCancelled()) {
                        if (previewRender != null) {
                            messagePreviewCompletedSuccessfully(p, previewRender);
                        }
                        else {
                            messagePreviewFailed(p);
                        }
                    }
                }
            }
        }
        else {
            // This branch is also reached when the query threw SQLException. The failure message
            // reports the requested projectId as arg1.
            ANLog.warn("Could not save project in PreviewOp.run() ... was given a null or non-existent project. Here is the projectId: " + projectId);
            messagePreviewFailed(p);
        }
    }

    /**
     * isValidPreviewVideoUrl() checks for a valid preview url.
     *
     * Checks are made for non-null, non-empty, and 200 returned by HTTP HEAD. 
     * 
     * @param url  the preview video url to validate
     * @return boolean indicating whether url is valid 
     */
    public boolean isValidPreviewVideoUrl(String url) {
        boolean isValid = false;

        if (url == null || url.trim().equals("")) {
            isValid = false;
        }
        else {
            HttpClient client = getThreadSafeClient();
            HttpHead getPreviewFileReq = new HttpHead(url);

            try {
                HttpResponse getPreviewResp = client.execute(getPreviewFileReq);
                // Only an exact 200 counts. Redirects and other 2xx codes give false, and an I/O
                // error leaves false as well.
                isValid = getPreviewResp.getStatusLine().getStatusCode() == 200;

                // If there was an HTTP entity, close it
                if (getPreviewResp.getEntity() != null) {
                    // Consuming the entity releases the connection back to the client.
                    getPreviewResp.getEntity().consumeContent();
                }
                if (getPreviewResp.getStatusLine().getStatusCode() == 500) {
                    Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isValid;
    }

    /**
     * isValidPreviewJobUrl() checks for a valid preview url.
     *
     * Checks are made for non-null, and non-empty. 
     * 
     * @param url  the preview job url to validate
     * @return boolean indicating whether url is valid 
     */
    public boolean isValidPreviewJobUrl(String url) {
        boolean isValid = false;

        if (url == null || url.trim().equals("")) {
            isValid = false;
        }
        else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * checkPreviewStatus() says whether the preview is ready for download and inserts it into the DB if so. 
     * 
     * If the preview job's state was found to be "failed", this throws a PreviewFailedException. 
     * If the preview failed for other reasons, or could be in any other state, it returns null. 
     * Otherwise, it returns the new preview's VideoRender object. 
     *  
     * @param previewJob the preview job for which to check the status
     * @return a VideoRender object for the preview, or null. 
     * @throws PreviewFailedException
     */
    public VideoRender checkPreviewStatus(Job previewJob) throws PreviewFailedException {
        // Null is returned for a missing token, a null job, an empty job url, a non-200 status, an
        // I/O error, or a job that is not ready yet.
        VideoRender previewRender = null;

        if (SlideshowBackendUtil.ensureAccessTokenExists() && previewJob != null) {
            if (isValidPreviewJobUrl(previewJob.url)) {

                HttpClient client = getThreadSafeClient();
                HttpGet previewStatusRequest = new HttpGet(previewJob.url);
                SlideshowBackendUtil.addStandardHeaders(previewStatusRequest);
                try {
                    HttpResponse previewStatusResponse = client.execute(previewStatusRequest);
                    String previewStatusResponseBody = EntityUtils.toString(previewStatusResponse.getEntity());
                    SlideshowBackendUtil.logRequestAndResponse("checkPreviewStatus(\"" + previewJob.url
                            + "\")", previewStatusRequest, "", previewStatusResponse,
                            previewStatusResponseBody);

                    if (previewStatusResponse.getStatusLine().getStatusCode() == 200) {
                        Gson gson = new Gson();
                        PreviewJobResponseContainer respObj = gson.fromJson(
                                previewStatusResponseBody, PreviewJobResponseContainer.class);

                        // Returns null unless both the resolution and the video link are present
                        // as strings. A database failure also gives null, and then only an
                        // explicit "failed" state stops polling.
                        previewRender = addNewPreview(previewJob, respObj);
                        if (previewRender != null) {
                            // Update the local Job data to say that the job is completed
                            previewJob.changeJobData("{preview_render: \"" + previewRender.id
                                    + "\"}", "com.calrato.android.JOB_STATE_COMPLETED");
                        }
                        else {
                            // Check the job json to see if it failed
                            if (didPreviewFail(respObj)) {
                                // Being unchecked, this passes the IOException handler below and
                                // reaches the caller. Any other state with no usable render just
                                // returns null, so the caller keeps polling.
                                throw new PreviewFailedException("Preview failed!");
                            }
                        }
                    }
                    else if (previewStatusResponse.getStatusLine().getStatusCode() == 500) {
                        // A 500 is reported app-wide through a local broadcast, and the result
                        // stays null.
                        Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                catch (IOException e) {
                    ANLog.warn("Exception while trying to parse GET on preview job: "
                            + e.getLocalizedMessage());
                }
                catch (JsonParseException e) {
                    ANLog.warn("Exception while trying to parse GET on preview job: "
                            + e.getLocalizedMessage());
                }
            }
            else {
                ANLog.warn("Got an invalid preview url in PreviewOp.checkPreviewStatus(): "
                        + previewJob.url);
            }
        }

        return previewRender;
    }

    /**
     * addNewPreview() saves a preview if it's available. 
     * 
     * If it is available, it creates a DirectedVideo and a VideoRender to hold the preview video  
     * and stores them for the existing project. Finally, returns the new VideoRender object. 
     * 
     * @param j  The preview job that was processed to see if we can make a preview
     * @param previewInfo the JSON-parsed structure that represents the preview job response
     * @return the new VideoRender object, if the preview request succeeded, or null
     */
    public VideoRender addNewPreview(Job j, PreviewJobResponseContainer previewInfo) {
        // Generate the preview DirectedVideo and VideoRender objects as appropriate
        Project previewProject = j.getProject();
        VideoRender newRenderObj = null;

        // Load rendering response info
        Object oResolution = SlideshowBackendUtil.getObjectForKeys(previewInfo, "response",
                "payload", "rendering_job", "resolution");
        // Anything other than a string, including a missing key, leaves the resolution null and so
        // prevents a preview.
        if (oResolution != null && oResolution instanceof String) {
            oResolution = (String) oResolution;
        }
        else {
            oResolution = null;
        }

        Object oPreviewUrl = SlideshowBackendUtil.getObjectForKeys(previewInfo, "response",
                "payload", "rendering_job", "links", "video");
        if (oPreviewUrl != null && oPreviewUrl instanceof String) {
            oPreviewUrl = (String) oPreviewUrl;
        }
        else {
            oPreviewUrl = null;
        }

        // Create preview DirectedVideo and VideoRender objects
        if (oPreviewUrl != null && oResolution != null) {
            try {
                DirectedVideo previewDv = new DirectedVideo(previewProject, null, null);
                VideoRender vr = new VideoRender(null, (String) oResolution,
                        DEFAULT_PREVIEW_FRAMERATE, getAppropriatePreviewFormat(),
                        "preview", (String) oPreviewUrl, null);
                newRenderObj = ORMHelper.videoRenderDao.setupNewPreviewForExistingProject(
                        previewProject, previewDv, vr);
            }
            catch (VideoRender.VideoRenderDatabaseException e) {
                ANLog.warn("Could not set up render for preview ... got a database exception: "
                        + e.getLocalizedMessage());
            }
            catch (RuntimeException e) {
                ANLog.warn("Encountered unexpected exception while creating preview in database: "
                        + e.getLocalizedMessage());
            }
        }

        return newRenderObj;
    }

    protected boolean didPreviewFail(PreviewJobResponseContainer previewInfo) {
        boolean previewFailed = false;

        Object oState = SlideshowBackendUtil.getObjectForKeys(previewInfo, "response", "payload",
                "rendering_job", "state");
        // A missing or non-string state is never treated as failure.
        if (oState != null && oState instanceof String) {
            if (((String) oState).equals(PREVIEW_FAILED_STATE)) {
                previewFailed = true;
            }
        }

        return previewFailed;
    }

    protected String getAppropriatePreviewFormat() {
        // The format rule (13 or lower gives "h264", otherwise "http_live_streaming") must stay in
        // step with the duration rule in buildPreviewPostRequest().
        if (Build.VERSION.SDK_INT <= 13) {
            return "h264";
        }
        else {
            return "http_live_streaming";
        }
    }

    /**
     * requestPreview creates a preview render job on the backend
     * @param p The project to generate a preview for
     */
    public Job requestPreview(Project p) {
        Job previewJob = null;

        if (!SlideshowBackendUtil.ensureAccessTokenExists()) {
            return null;
        }
        else {
            String reqBody = buildPreviewPostRequest(p);

            HttpClient client = getThreadSafeClient();
            HttpPost postPreviewReq = new HttpPost(SlideshowBackendConfig.getProjectPreviewsEndpoint());
            SlideshowBackendUtil.addStandardHeaders(postPreviewReq);
            try {
                postPreviewReq.setEntity(new StringEntity(reqBody));

                HttpResponse postPreviewResp = client.execute(postPreviewReq);
                String previewResponseBody = EntityUtils.toString(postPreviewResp.getEntity());
                SlideshowBackendUtil.logRequestAndResponse("requestPreview()", postPreviewReq,
                        reqBody, postPreviewResp, previewResponseBody);

                // Both 200 and 201 are accepted as a created job.
                if (postPreviewResp.getStatusLine().getStatusCode() != 200
                        && postPreviewResp.getStatusLine().getStatusCode() != 201) {
                    // The request failed, do nothing, previewJob stays null
                    if (postPreviewResp.getStatusLine().getStatusCode() == 500) {
                        Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                else {
                    Gson gson = new Gson();
                    PreviewJobResponseContainer respObj = gson.fromJson(previewResponseBody,
                            PreviewJobResponseContainer.class);
                    // The job url is read from response.payload.rendering_job.links.self.
                    String previewJobUrl = getJobUrlFromPreviewResponse(respObj);
                    if (previewJobUrl != null) {
                        previewJob = new Job(previewJobUrl, "preview",
                                "com.calrato.android.JOB_STATE_INPROGRESS", p);

                        // Create the job locally
                        int jobCreateResult = ORMHelper.jobDao.create(previewJob);
                        previewJob.changeJobData(null, "com.calrato.android.JOB_STATE_INPROGRESS");

                        // Set return values
                        if (jobCreateResult <= 0) {
                            previewJob = null;
                        }
                    }
                    else {
                        ANLog.warn("Error trying to parse POST response on /jobs/previews in PreviewOp.requestPreview()");
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                ANLog.warn("Could not post a new preview job. Got the following exception: "
                        + e.getLocalizedMessage());
            }
            catch (IOException e) {
                ANLog.warn("Could not post a new preview job. Got the following exception: "
                        + e.getLocalizedMessage());
            }
            catch (JsonParseException e) {
                ANLog.warn("Could not post a new preview job. Got the following exception: "
                        + e.getLocalizedMessage());
            }
        }

        return previewJob;
    }

    /**
     * getJobUrlFromPreviewResponse() returns the url of the preview job from the preview creation response
     * @param  resp  The preview create response object deserialized from JSON
     * @return  The url of the preview job, if it was parsed
     */
    public String getJobUrlFromPreviewResponse(PreviewJobResponseContainer resp) {
        String jobUrl = null;
        Object oJobUrl = SlideshowBackendUtil.getObjectForKeys(resp, "response", "payload",
                "rendering_job", "links", "self");
        if (oJobUrl != null && oJobUrl instanceof String) {
            jobUrl = (String) oJobUrl;
        }

        return jobUrl;
    }

    /**
     * getVideoUrlFromPreviewResponse() returns the url of the preview video from the preview creation response
     * @param  resp  The preview create response object deserialized from JSON
     * @return  The url of the preview video, if it was parsed
     */
    public String getVideoUrlFromPreviewResponse(PreviewJobResponseContainer resp) {
        String videoUrl = null;
        Object oVideoUrl = SlideshowBackendUtil.getObjectForKeys(resp, "response", "payload",
                "rendering_job", "links", "video");
        if (oVideoUrl != null && oVideoUrl instanceof String) {
            videoUrl = (String) oVideoUrl;
        }

        return videoUrl;
    }

    /**
     * getJobStateFromPreviewResponse() is a convenience method that finds the state of a job in a preview request
     * 
     * @param resp The preview creation response object deserialized from JSON
     * @return The local JobState string version of the state string deserialized from JSON
     */
    public String getJobStateFromPreviewResponse(PreviewJobResponseContainer resp) {
        String jobState = null;

        Object stateObj = SlideshowBackendUtil.getObjectForKeys(resp, "response", "payload",
                "rendering_job", "state");
        // Only "rendering", "completed" and PREVIEW_FAILED_STATE are mapped. Any other state, or a
        // non-string value, yields null.
        if (stateObj != null && stateObj instanceof String) {
            String stateString = (String) stateObj;
            if (stateString.equals("rendering")) {
                jobState = "com.calrato.android.JOB_STATE_INPROGRESS";
            }
            else if (stateString.equals("completed")) {
                jobState = "com.calrato.android.JOB_STATE_COMPLETED";
            }
            else if (stateString.equals(PREVIEW_FAILED_STATE)) {
                jobState = "com.calrato.android.JOB_STATE_INPROGRESS";
            }
        }

        return jobState;
    }

    /**
     * buildPreviewPostRequest() builds the post request contents to be encoded as JSON and sent to the back end
     * @param p The project to generate a preview for
     */
    protected String buildPreviewPostRequest(Project p) {
        // Check network type to set the appropriate profile
        String resolution;
        ConnectivityManager cMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null on a device without Wi-Fi, which falls through to the
        // 180p profile.
        NetworkInfo mWifi = cMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnected()) {
            resolution = "360p";
        }
        else {
            resolution = "180p";
        }

        // Create the POST request object
        HashMap<String, Object> renderingParameters = new HashMap<String, Object>();
        renderingParameters.put("resolution", resolution);
        renderingParameters.put("framerate", new Integer(DEFAULT_PREVIEW_FRAMERATE));
        renderingParameters.put("format", getAppropriatePreviewFormat());
        // The same SDK threshold as getAppropriatePreviewFormat(). Only those devices send a 30
        // duration.
        if (Build.VERSION.SDK_INT <= 13) {
            renderingParameters.put("duration", new Integer(30));
        }

        // Gson names JSON keys after these fields. With Wi-Fi on a newer device the body becomes
        // {"rendering_manifest":{"project":<p.uri>,"rendering_parameters":{"resolution":"360p","framerate":15,"format":"http_live_streaming"}}}.
        // Key order inside the map is not fixed.
        StubRenderingManifest renderingManifest = new StubRenderingManifest();
        renderingManifest.rendering_parameters = renderingParameters;
        // p must be non-null here. A null uri is left out of the JSON by Gson's default settings.
        renderingManifest.project = p.uri;

        PreviewPostRequestBody requestBody = new PreviewPostRequestBody();
        requestBody.rendering_manifest = renderingManifest;

        Gson gson = new Gson();
        return gson.toJson(requestBody);
    }

    /**
     * messagePreviewCompletedSuccessfully() sends a msg to the op's handler indicating success.
     * 
     * @param p  The project that finished previewing
     * @param previewRender The render that resulted from the successful preview operation
     */
    protected void messagePreviewCompletedSuccessfully(Project p, VideoRender previewRender) {
        if (!isCancelled()) {
            if (handler != null && p != null && previewRender != null) {
                // arg1 carries the project id and arg2 the render id. The what code is the enum
                // ordinal, so reordering that enum changes the code the handler sees.
                Message msg = Message.obtain(handler,
                        SlideshowBackendUtil.AppServiceOpMessages.PreviewProjectSucceeded.ordinal(), p.id,
                        previewRender.id);
                handler.sendMessage(msg);
            }
            else {
                ANLog.warn("Cannot message success for preview. Handler is: " + handler
                        + "\nArguments are: project = " + p + "; previewJob = " + previewRender);
            }
        }
    }

    /**
     * messagePreviewFailed() sends a msg to the op's handler indicating that the preview failed
     *  @param p  The project that failed previewing
     */
    protected void messagePreviewFailed(Project p) {
        if (!isCancelled()) {
            if (handler != null) {
                Message msg = Message.obtain(handler,
                        SlideshowBackendUtil.AppServiceOpMessages.PreviewProjectFailed.ordinal(), (p != null) ? p.id : projectId, -1);
                handler.sendMessage(msg);
            }
            else {
                ANLog.warn("Cannot message success for preview. Handler is: " + handler
                        + "\nArguments are: project = " + p);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        // Exact class match, so a subclass instance never equals a PreviewOp.
        if (o != null && o.getClass().equals(this.getClass())) {
            PreviewOp oCasted = (PreviewOp) o;

            if (safeEquals(this.handler, oCasted.handler)
                    && safeEquals(this.context, oCasted.context)
                    && this.projectId == oCasted.projectId) {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * Build an op key by taking a String representation of the op class, the op's handler, the op's context, and the op's projectId. 
     * 
     * {@inheritDoc}
     */
    @Override
    public String getOpKey() {
        // Built from the same handler, context and projectId that equals() compares, so equal ops
        // get the same key. For projectId 7 the seed ends in ".7" before hashing.
        String seedString = this.getClass().getPackage().getName() + "."
                + this.getClass().getName() + "." + this.handler + "." + this.context + "."
                + this.projectId;
        return SlideshowBackendUtil.md5(seedString);
    }

    /**
     * Unchecked, so the throws clause on checkPreviewStatus() is not enforced on callers.
     */
    protected class PreviewFailedException extends RuntimeException {

        public PreviewFailedException(String msg) {
            super(msg);
        }
    }

    /**
     * The field name becomes the top-level JSON key of the POST body.
     */
    protected class PreviewPostRequestBody {
        StubRenderingManifest rendering_manifest;
    }

    protected class StubRenderingManifest {
        String project;
        HashMap<String, Object> rendering_parameters;
    }

    /**
     * The inner maps are raw, so nested values are whatever Gson produced for the JSON. Lookups go
     * through SlideshowBackendUtil.getObjectForKeys along response.payload.rendering_job.
     */
    public class PreviewJobResponseContainer {
        public HashMap<String, HashMap> response;
    }
}
