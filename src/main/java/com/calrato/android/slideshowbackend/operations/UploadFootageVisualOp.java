/*
 * Uploads the local clip file of one stored footage visual to an asset service as a multipart
 * POST, and reports progress, success or failure to a Handler. run loads the visual by id through
 * the shared DAO and reads the upload URL from config. It then calls uploadToAssetService, hands
 * any returned asset URL to the visual and sends success. Cancellation is checked before each
 * stage and again inside every message method, so once the op is cancelled it sends no further
 * messages. equals and getOpKey both identify the op by the same three values: handler, context
 * and visual id.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.CustomMultipartEntity;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

public class UploadFootageVisualOp extends AbstractControllableOp
{
    /**
     * Row id of the visual to upload; -1 until the constructor sets it.
     */
    protected int footageVisualId = -1;
    protected Handler handler = null;
    protected Context context = null;
    
    public UploadFootageVisualOp(Handler messageHandler, Context appContext, int footageVisualId)
    {
        this.handler = messageHandler;
        this.context = appContext;
        this.footageVisualId = footageVisualId;
    }
    
    @Override
    public void run()
    {
        if(this.isCancelled() == false){
            // fetch the footage visual, and handle errors
            FootageVisual vis = null;
            try {
                // queryForId yields null when no row has this id; that case is handled just below.
                vis = ORMHelper.footageVisualDao.queryForId(this.footageVisualId);
            } catch (java.sql.SQLException e) {
                ANLog.warn("Footage Visual could not be fetched UploadFootageVisualOp.run(): " + footageVisualId +
                        "\nHere is the exception: " + e.getLocalizedMessage());
                
                Crashlytics.log("Footage Visual could not be fetched in UploadFootageVisualOp.run(). footageVisualId: " + 
                        footageVisualId);
                Crashlytics.logException(e);
                // A database error or a missing visual ends the op after logging only, with no
                // failure message sent to the handler.
                return;
            }
            if (vis == null) {
                ANLog.warn("Footage Visual could not be fetched UploadFootageVisualOp.run() ... was given a null"+
                        " visual. Here is the footageVisualId: " + footageVisualId);
                
                Exception e = new Exception("Could not save project in UploadFootageVisualOp.run() ... was given a" +
                		" null or non-existent project. footageVisualId: " + footageVisualId);
                Crashlytics.logException(e);
                return;
            }
            
            if(this.isCancelled() == false){
                // Get the URL to upload to
                String uploadUrl = SlideshowBackendConfig.getServiceUploadUrl();
                // With no upload URL, no request is made. messageFailure also clears the
                // configured upload URL.
                if (uploadUrl == null) {
                    messageFailure();
                } else {
                    // Upload the footage visual
                    if(this.isCancelled() == false){
                        // Blocks for the whole HTTP transfer; progress messages are sent from the
                        // listener while it runs.
                        String assetUrl = uploadToAssetService(vis, uploadUrl);
                        
                        /**
                         * Check for cancellation again before reporting the result.
                         */
                        if(this.isCancelled() == false){
                            if(assetUrl != null){
                                // A null result means the upload failed for any reason, including
                                // cancellation, a missing file, a non-200 status or an unparsable
                                // body, and is reported as failure.
                                vis.setAppServiceUrl(assetUrl);
                                messageSuccess();
                            } else {
                                messageFailure();
                            }
                        }
                        
                    }
                }
                
            }
            
        }
    }
    
    /**
     * Returns the asset URL string found in a 200 response, or null in every other case:
     * cancelled, file missing, non-200 status, no string at the key path, or a caught exception.
     */
    protected String uploadToAssetService(FootageVisual vis, String uploadUrl)
    {
        String result = null;
        if(this.isCancelled() == false){
        HttpClient httpclient = AbstractControllableOp.getThreadSafeClient();
        HttpPost httppost = new HttpPost(uploadUrl);
        // localClipUrl is used directly as a filesystem path.
        File file = new File(vis.localClipUrl);
        if(file.exists() == false)
        {
            ANLog.warn("File to upload does not exist: " + vis.localClipUrl);
            
            Exception e = new Exception("File to upload does not exist: " + vis.localClipUrl);
            Crashlytics.logException(e);
        }
        else
        {
            // Denominator for the progress percentage. For an empty file, 0f / 0 is NaN and the
            // int cast gives 0, so no progress is sent.
            final long fileSize = file.length();
            
            CustomMultipartEntity mpEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener(){
                // Index of the last tenth of the file reached, so progress is sent at most once
                // per 10% step.
                int oldChunk = 0;
                int chunkSize = 10;
                @Override
                public void transferred(long num)
                {
                    // Example: fileSize 1,000,000 and num 250,000 give 25 percent and chunk 2. If
                    // oldChunk was 1, 25 is sent; further callbacks up to 299,999 bytes stay in
                    // chunk 2 and send nothing.
                    final int newPercent = (int)((float) num / fileSize * 100.0F);
                    final int newChunk = newPercent / chunkSize;
                    
                    // only report progress when a new chunk is reached
                    if(newChunk > oldChunk){
                        messageProgress((int)((float) num / fileSize * 100.0F));
                    }
                    
                    oldChunk = newChunk;
                }
            });
            
            ContentBody cbFile = new FileBody(file, "video/mp4");  // file is hardcoded to be an mp4 -- may need to change
            // The file is sent under the multipart field name "Filedata".
            mpEntity.addPart("Filedata", cbFile);

            httppost.setEntity(mpEntity);
            
            try
            {
                // Cancellation is checked both before the request and after the response. If
                // either check finds the op cancelled, the body is not read and result stays null.
                if(this.isCancelled() == false){
                    
                    HttpResponse uploadResponse = httpclient.execute(httppost);
                    if(this.isCancelled() == false){
                        
                        // Only status 200 is treated as success; every other code falls to the
                        // error branch.
                        if(uploadResponse.getStatusLine().getStatusCode() == 200) {
                            // Parse the asset URL out of the response
                            HttpEntity uploadResponseEntity = uploadResponse.getEntity();
                            String uploadResponseBody = EntityUtils.toString(uploadResponseEntity);
                            
                            Gson gson = new Gson();
                            // Only the top-level "response" object is mapped. The asset URL is
                            // then looked up under the key sequence response, payload, asset,
                            // links, self.
                            UploadResponseContainer uploadResponseDict = gson.fromJson(uploadResponseBody, UploadResponseContainer.class);
                            Object assetUrl = SlideshowBackendUtil.getObjectForKeys(uploadResponseDict, "response", "payload", "asset", "links", "self");
                            
                            SlideshowBackendUtil.logRequestAndResponse("Upload Footage visual request", httppost, cbFile.toString(),
                                    uploadResponse, uploadResponseBody);
                            
                            // instanceof is already false for null, so any non-string value at
                            // that path, or no value at all, leaves result null.
                            if ((assetUrl != null) && (assetUrl instanceof String)) {
                                result = (String)assetUrl;
                            } else {
                                Crashlytics.logException(new Exception("There was some problem parsing; Returning" +
                                		" an error null instead"));
                            }    
                        } else {
                            // A 500 is broadcast as a network error
                            if(uploadResponse.getStatusLine().getStatusCode() == 500) {
                                // Only a 500 is broadcast locally as a network error; all other
                                // non-200 codes are just logged.
                                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                            }
                            ANLog.warn("There was a problem with uploading ... " + uploadResponse.getStatusLine().getStatusCode());
                            
                            Exception e = new Exception("There was a problem with uploading ... " + uploadResponse.getStatusLine().getStatusCode());
                            Crashlytics.logException(e);
                            
                            result = null;
                        }
                    }
                }
            }
            catch (ClientProtocolException e)
            {
                // Each caught exception below is logged locally and to Crashlytics, and result
                // stays null so the caller reports failure.
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
                
                Crashlytics.log("Failed to upload to asset service");
                Crashlytics.logException(e);
            }
            catch (IOException e)
            {
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
                
                Crashlytics.log("Failed to upload to asset service");
                Crashlytics.logException(e);
            }
            catch (JsonParseException e)
            {
                // Thrown by Gson when the 200 body is not valid JSON for the container.
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
                
                Crashlytics.log("Failed to upload to asset service");
                Crashlytics.logException(e);
            }
            catch (IllegalStateException e)
            {
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
                
                Crashlytics.log("Failed to upload to asset service");
                Crashlytics.logException(e);
            }
            
        }
        }
        return result;
    }
    
    /**
     * Reads the visual again from the database and returns its appServiceUrl. Returns null if
     * there is no such row or the query throws.
     */
    protected String getFootageFilePath() 
    {
        String appServiceUrl = null;
        try
        {
            FootageVisual footageVisual = ORMHelper.footageVisualDao.queryForId(footageVisualId);
            if (footageVisual != null)
            {
                appServiceUrl = footageVisual.appServiceUrl;
            }
        }
        catch (java.sql.SQLException e)
        {
            e.printStackTrace();
            
            Crashlytics.log("Failed to get footage file path");
            Crashlytics.logException(e);
        }
        return appServiceUrl;
    }
    
    // ------------------------------------- response message methods -------------------------
    
    /**
     * Checks whether the task has been cancelled already, then sends a {@link SlideshowBackendUtil.AppServiceOpMessages#UploadFootageVisualFailure}
     */
    protected void messageFailure(){
        // Logs a failure exception whenever the op is not cancelled. The upload URL is cleared
        // only when a handler is present.
        if(this.isCancelled() == false){
            Exception e = new Exception("Failed to upload footage visual");
            Crashlytics.logException(e);
            if (this.handler != null) {
                SlideshowBackendConfig.clearUploadUrl();
                // The message's what is the enum ordinal and arg1 carries the visual id, so the
                // receiver can tell which upload failed.
                Message m = handler.obtainMessage(SlideshowBackendUtil.AppServiceOpMessages.UploadFootageVisualFailure.ordinal());
                m.arg1 = footageVisualId;
                handler.sendMessage(m);
            }
        }
    }
    
    /**
     * Checks whether the task has been cancelled already, then sends a {@link SlideshowBackendUtil.AppServiceOpMessages#UploadFootageVisualProgress}
     */
    protected void messageProgress(int percent){
        if(this.isCancelled() == false){
            if (this.handler != null)
            {
                Message m = handler.obtainMessage(SlideshowBackendUtil.AppServiceOpMessages.UploadFootageVisualProgress.ordinal());
                m.arg1 = footageVisualId;
                // arg2 carries the percentage, normally 0 to 100, worked out by the progress
                // listener.
                m.arg2 = percent;
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Checks whether the task has been cancelled already, then sends a {@link SlideshowBackendUtil.AppServiceOpMessages#UploadFootageVisualSuccess}
     */
    protected void messageSuccess(){
        if(this.isCancelled() == false){
            if (this.handler != null)
            {
                Message m = handler.obtainMessage(SlideshowBackendUtil.AppServiceOpMessages.UploadFootageVisualSuccess.ordinal());
                m.arg1 = footageVisualId;
                handler.sendMessage(m);
            }
        }
    }
    
    
    // ----------------------------------- inherited methods ---------------------
    
    @Override
    public String getOpKey()
    {
        // getClass().getName() already includes the package, so the package name appears twice in
        // the seed. The key is still built from the same handler, context and id that equals
        // compares.
        final String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." +
                this.handler + "." + this.context + "." + this.footageVisualId;
        return SlideshowBackendUtil.md5(seedString);
    }
    
    @Override
    public boolean equals(Object o){
        boolean result = false;
        // Requires the exact same runtime class, so a subclass instance never equals this op.
        if(o != null && o.getClass().equals(this.getClass())){
            UploadFootageVisualOp oCasted = (UploadFootageVisualOp)o;
            
            if(safeEquals(this.handler , oCasted.handler)
                && safeEquals(this.context , oCasted.context)
                && this.footageVisualId == oCasted.footageVisualId)
            {
                result = true;
            }
        }
        return result;
    }
    
    // response containers -----------------------------------------------------
    public class UploadResponseContainer
    {
        public HashMap<String, HashMap> response;
    }
    /**
     * Gson target shape holding both a response map and a status map.
     */
    public class UploadUrlResponseContainer
    {
        public HashMap<String, HashMap> response;
        public HashMap<String, HashMap> status;
    }

}
