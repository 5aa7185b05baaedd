/*
 * Uploads the full-size local file of one stored image visual to an asset service as a multipart
 * POST, and reports progress, success or failure to a Handler. run loads the visual by id, reads
 * the upload URL from config and calls uploadToAssetService. When that returns an asset URL, run
 * hands it to the visual and sends success; otherwise it sends failure. Errors are logged through
 * ANLog and stack traces. equals and getOpKey identify the op by handler, context and image id.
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
import com.calrato.android.slideshowbackend.model.ImageVisual;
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

public class UploadImageVisualOp extends AbstractControllableOp
{
    /**
     * Row id of the image visual to upload; -1 until the constructor sets it.
     */
    protected int imageVisualId = -1;
    protected Handler handler = null;
    protected Context context = null;
    
    public UploadImageVisualOp(Handler messageHandler, Context appContext, int imageVisualId)
    {
        this.handler = messageHandler;
        this.context = appContext;
        this.imageVisualId = imageVisualId;
    }
    
    @Override
    public void run()
    {
        ImageVisual vis = null;
        try
        {
            // queryForId yields null when no row has this id.
            vis = ORMHelper.imageVisualDao.queryForId(this.imageVisualId);
        }
        catch (java.sql.SQLException e)
        {
            ANLog.warn("Image Visual could not be fetched LoadLocalFilesForImgVisualOp.run(): " + imageVisualId + "\nHere is the exception: " + e.getLocalizedMessage());
            // A database error ends run after a warning, without sending any message to the
            // handler.
            return;
        }
        if (vis == null)
        {
            // A missing visual is only logged; no failure message is sent.
            ANLog.warn("Could not save project in RemotelySaveProjectOp.run() ... was given a null or non-existent project. Here is the projectId: " + imageVisualId);
        }
        else
        {
            // Get the URL to upload to
            String uploadUrl = SlideshowBackendConfig.getServiceUploadUrl();
            // With no upload URL, no request is made. messageFailure also clears the configured
            // upload URL.
            if (uploadUrl == null) {
                messageFailure();
            } else {
                // Upload the image visual
                String assetUrl = uploadToAssetService(vis, uploadUrl);
                // A null result covers every failed path in uploadToAssetService and is reported
                // as failure.
                if(assetUrl != null){
                    vis.setAppServiceUrl(assetUrl);
                    messageSuccess();
                } else {
                    messageFailure();
                }
            }
            
        }
    }
    
    /**
     * Returns the asset URL string from a 200 response, or null if the file is missing, the status
     * is not 200, no string is found at the key path, or a caught exception occurs.
     */
    protected String uploadToAssetService(ImageVisual vis, String uploadUrl)
    {
        String result = null;
        
        HttpClient httpclient = AbstractControllableOp.getThreadSafeClient();
        HttpPost httppost = new HttpPost(uploadUrl);
        // localFullSizeUrl is used directly as a filesystem path.
        File file = new File(vis.localFullSizeUrl);
        if(file.exists() == false)
        {
            ANLog.warn("File to upload does not exist: " + vis.localFullSizeUrl);
        }
        else
        {
            // Denominator for the progress percentage. For an empty file, 0f / 0 is NaN and the
            // int cast gives 0, so no progress is sent.
            final long fileSize = file.length();
            
            CustomMultipartEntity mpEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener(){
                int oldChunk = 0;
                int chunkSize = 10;
                @Override
                public void transferred(long num)
                {
                    // Example: fileSize 200,000 and num 130,000 give 65 percent and chunk 6. If
                    // oldChunk was 5, 65 is sent; later callbacks still in chunk 6 send nothing.
                    final int newPercent = (int)((float) num / fileSize * 100.0F);
                    final int newChunk = newPercent / chunkSize;
                    
                    // only report progress when a new chunk is reached
                    if(newChunk > oldChunk){
                        messageProgress((int)((float) num / fileSize * 100.0F));
                    }
                    
                    oldChunk = newChunk;
                }
            });
            
            ContentBody cbFile = new FileBody(file, "image/png"); // image is hardcoded to be a png -- may need to change.
            // The file is sent under the multipart field name "Filedata".
            mpEntity.addPart("Filedata", cbFile);

            httppost.setEntity(mpEntity);
            
            try
            {
                // Blocks for the whole transfer; the listener above sends progress messages while
                // it runs.
                HttpResponse uploadResponse = httpclient.execute(httppost);
                if(uploadResponse.getStatusLine().getStatusCode() == 200) {
                    // Parse the asset URL out of the response
                    HttpEntity uploadResponseEntity = uploadResponse.getEntity();
                    String uploadResponseBody = EntityUtils.toString(uploadResponseEntity);
                    
                    Gson gson = new Gson();
                    // Only the top-level "response" object is mapped. The asset URL is then looked
                    // up under the key sequence response, payload, asset, links, self.
                    UploadResponseContainer uploadResponseDict = gson.fromJson(uploadResponseBody, UploadResponseContainer.class);
                    Object assetUrl = SlideshowBackendUtil.getObjectForKeys(uploadResponseDict, "response", "payload", "asset", "links", "self");
                    
                    SlideshowBackendUtil.logRequestAndResponse("Upload Image visual request", httppost, cbFile.toString(),
                            uploadResponse, uploadResponseBody);
                    
                    // A missing or non-string value at that path leaves the result null.
                    if ((assetUrl == null) || (assetUrl instanceof String == false)){
                        result = null;
                    } else {
                        result = (String)assetUrl;
                    }
                } else {
                    // A 500 is broadcast as a network error
                    if(uploadResponse.getStatusLine().getStatusCode() == 500) {
                        // Only a 500 is broadcast locally as a network error; other non-200 codes
                        // are just logged.
                        Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                    }
                    ANLog.warn("There was a problem with uploading ... " + uploadResponse.getStatusLine().getStatusCode());
                }
            }
            catch (ClientProtocolException e)
            {
                // Each caught exception below is logged, and result stays null so run reports
                // failure.
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
            }
            catch (JsonParseException e)
            {
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                ANLog.warn("There was an exception: " + e.toString());
                e.printStackTrace();
            }
            
        }
        
        return result;
    }
    
    /**
     * Reads the visual again from the database and returns its appServiceUrl. Returns null if
     * there is no such row or the query throws.
     */
    protected String getImageFilePath() 
    {
        String appServiceUrl = null;
        try
        {
            ImageVisual imageVisual = ORMHelper.imageVisualDao.queryForId(imageVisualId);
            if (imageVisual != null)
            {
                appServiceUrl = imageVisual.appServiceUrl;
            }
        }
        catch (java.sql.SQLException e)
        {
            e.printStackTrace();
        }
        return appServiceUrl;
    }
    
    // ------------------------------------- response message methods -------------------------
    
    protected void messageFailure(){
        // Without a handler nothing is sent and the upload URL is not cleared.
        if (this.handler != null) {
            SlideshowBackendConfig.clearUploadUrl();
            Message m = handler.obtainMessage(SlideshowBackendUtil.AppServiceOpMessages.UploadImageVisualFailure.ordinal());
            m.arg1 = imageVisualId;
            handler.sendMessage(m);
        }
    }
    
    protected void messageProgress(int percent){
        if (this.handler != null)
        {
            Message m = handler.obtainMessage(SlideshowBackendUtil.AppServiceOpMessages.UploadImageVisualProgress.ordinal());
            m.arg1 = imageVisualId;
            // arg1 carries the image id and arg2 carries the percentage computed by the progress
            // listener.
            m.arg2 = percent;
            handler.sendMessage(m);
        }
    }

    protected void messageSuccess(){
        if (this.handler != null)
        {
            Message m = handler.obtainMessage(SlideshowBackendUtil.AppServiceOpMessages.UploadImageVisualSuccess.ordinal());
            m.arg1 = imageVisualId;
            handler.sendMessage(m);
        }
    }
    
    // ----------------------------------- inherited methods ---------------------
    
    @Override
    public String getOpKey(){
        // The seed holds the same handler, context and id that equals compares, so equal ops
        // produce the same key.
        final String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." +
                this.handler + "." + this.context + "." + this.imageVisualId;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals(Object o){
        boolean result = false;
        // Requires the exact same runtime class, so a subclass instance never equals this op.
        if(o != null && o.getClass().equals(this.getClass())){
            UploadImageVisualOp oCasted = (UploadImageVisualOp)o;
            
            if(safeEquals(this.handler , oCasted.handler)
                && safeEquals(this.context , oCasted.context)
                && this.imageVisualId == oCasted.imageVisualId)
            {
                result = true;
            }
        }
        return result;
    }
    
    // response containers -------------------------------------
    public class UploadResponseContainer
    {
        public HashMap<String, HashMap> response;
    }
    public class UploadUrlResponseContainer
    {
        public HashMap<String, HashMap> response;
        public HashMap<String, HashMap> status;
    }

}
