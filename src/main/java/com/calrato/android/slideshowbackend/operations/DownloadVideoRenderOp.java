package com.calrato.android.slideshowbackend.operations;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.VideoRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;

/**
 * Asynchronous operation that downloads a video rendering and places it in the 
 * public Calrato directory in external storage.
 * 
 * If there are connection timeouts or other IOExceptions, a maximum of 2 attempts are made.
 *
 */
public class DownloadVideoRenderOp extends AbstractControllableOp {
    
    private static final int DOWNLOAD_PROGRESS_INTERVAL = 2;

    /** ID of the VideoRender object to download */
    protected int videoRenderId = -1;
    
    /** Handler used to message upon completion of op */
    protected Handler handler;
    
    /** Should be an Application context */
    protected Context context;
    
    
    /**
     * CTOR
     * @param aHandler Handler to message upon completion of download
     * @param aVidRenderId ID of the VideoRender object to download
     * @param aContext Should be an Application context
     */
    public DownloadVideoRenderOp(Handler aHandler, int aVidRenderId, Context aContext) {
        videoRenderId = aVidRenderId;
        handler = aHandler;
        context = aContext;
    }

    @Override
    public void run() {
        
        // Cancellation is checked only here, so a download already in progress runs to the end.
        if (isCancelled()) {
            return;
        }
        VideoRender vr = null;
        try {
            vr = ORMHelper.videoRenderDao.queryForId(videoRenderId);
        } catch (SQLException e) {
            // A failed lookup leaves vr null, which ends in failure code -1 below.
            ANLog.warn("Video could not be downloaded in DownloadVideoRender.run(): " + videoRenderId + "\nHere is the exception: " + e.getLocalizedMessage());
        }
        
        // Download the video rendering and save it to the external Calrato
        // folder on the device, or report an error
        if (vr != null && vr.fileUrl != null) {

            String downloadUrl = vr.fileUrl;
            
            // Set the name of the video file to the name of the project.
            // This is meaningful for the user when they browse the 
            // device's file system and look at the intent or chooser dialog
            // for a media related app
            Date currDate = new Date();
            // default name
            String videoName = "Calrato Video Downloaded " + currDate.toString();
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            
            try {
                // A null link anywhere in the render, directed video and project chain keeps the
                // dated default name. A null title is not caught here and leads to failure code 2
                // when the file name is built.
                videoName = vr.getDirectedVideo().getProject().title;
            } catch (NullPointerException ex) {
                ANLog.warn("Got NPE while trying to get project title from video render ... will use default video title for downloaded video");
            }
            
            values.put(MediaStore.Video.Media.TITLE, videoName);

            File outputFile;
            try {
                // Each character in the class, including the space, becomes an underscore. For
                // example, "My Trip: 2/3" becomes "My_Trip__2_3".
                String reservedChars = "[?:\\*|/'~`+$%#{}<>\" ]";
                String downloadFileName = videoName.replaceAll(reservedChars, "_");
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),

                        "Calrato");
                // The result is ignored. An existing directory is fine, and one that cannot be
                // created surfaces as an IOException when the stream is opened.
                directory.mkdirs();
                // The file name comes only from the title, so two videos with the same title map
                // to the same file.
                outputFile = new File(directory,downloadFileName);
            } catch (Exception ex) {
                // Code 2 means the output path could not be built.
                messageDownloadFailed(2);
                return;
            }
            HttpClient client = getThreadSafeClient();
            
            // Try to make an HTTP GET request and stream the video to disk
            // Make up to 2 attempts if there is an IOException
            for(int i = 0; i < 2; i++) {
                HttpGet downloadFile = new HttpGet(downloadUrl);
                        
                try {
                    HttpResponse response = client.execute(downloadFile);
                    HttpEntity entity = response.getEntity();
                    
                    SlideshowBackendUtil.logRequestAndResponse("VideoRenderDownload", downloadFile, "", response, "");
                    
                    Header[] clHeaders = response.getHeaders(HTTP.CONTENT_LEN);
                    
                    // A 500 triggers the broadcast, then fails below like any other non-2xx status.
                    if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
                        Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    
                    // A non-2xx status carries no video, so give up without saving the body.
                    int statusCode = response.getStatusLine().getStatusCode();
                    if(statusCode < 200 || statusCode >= 300) {
                        messageDownloadFailed(-1);
                        return;
                    }
                    
                    // If there is no Content Length headers on the http response, 
                    // something is amuck on the server side, so give up.
                    if(clHeaders == null || clHeaders.length == 0) {
                        // Code -1 is sent without a retry.
                        messageDownloadFailed(-1);
                        return;
                    }
                    // Check external storage to make sure there is room to download the file
                    // If not, stop trying to download the file.
                    long totalSize = Integer.parseInt(clHeaders[0].getValue());
                    long externalStorageAvailable = bytesAvailableInExternalStorage();
                    if(totalSize > externalStorageAvailable) {
                        // Code 1 means there is not enough free space, and no retry is made.
                        messageDownloadFailed(1);
                        return;
                    }
                    
                    // With no entity or a zero length, nothing is written, but the scan below
                    // still runs and success is reported.
                    if (entity != null && totalSize > 0) {
                        InputStream inputStream = entity.getContent();
                        
                        // Download the video and save it to the external storage
                        
                        byte[] buf = new byte[4096];
                        int numBytesRead = 0;
                        FileOutputStream outStream = (FileOutputStream)context.getContentResolver().openOutputStream(Uri.fromFile(outputFile));
                        for (int len = 0; (len = inputStream.read(buf)) != -1;) {
                            numBytesRead += len;
                            outStream.write(buf, 0, len);
                        }
                        outStream.flush();
                        outStream.close();
                        inputStream.close();
                    }
                    
                    // Scan the file so it shows up in the media store, then report success.
                    MediaScannerConnection.scanFile(context, new String[] { outputFile.getAbsolutePath() }, new String[] { "video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            ANLog.info("ExternalStorage Scanned " + path + ":");
                            ANLog.info("ExternalStorage -> uri=" + uri);
                            messageDownloadSucceeded(uri);
                        }
                    });
                    
                    // Download finished, so stop retrying
                    return;
                } catch (ClientProtocolException e) {
                    ANLog.warn("Exception: " + e.getLocalizedMessage());
                } catch (IOException e) {
                    ANLog.warn("Exception: " + e.getLocalizedMessage());
                }
            }
            
            // Both attempts failed, so a partly written file is removed.
            if(outputFile.exists()) {
                // may be incomplete video -- delete it.
                outputFile.delete();
            }
            messageDownloadFailed(-1);
        } else {
            messageDownloadFailed(-1);
        }
    }
    
    /**
     * Checks the amount of available external storage and returns it.
     * @return Amount of available external storage in bytes
     */
    public static long bytesAvailableInExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened before multiplying to avoid int overflow. For example,
        // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is above
        // Integer.MAX_VALUE.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    /**
     * Hook for reporting download progress; currently does nothing.
     */
    protected void messageDownloadProgress() {
        
    }
    
    /**
     * Sends a message to the Handler that the video download has failed.
     * @param reason Code describing why the download failed
     */
    protected void messageDownloadFailed(int reason) {
        if (handler != null) {
            // arg1 is the render id and arg2 is the reason: 1 for no space, 2 for a bad path, -1
            // for anything else.
            Message msg = Message.obtain(handler, AppServiceOpMessages.DownloadVideoRenderFailed.ordinal(), videoRenderId, reason);
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends a message to the Handler that the video download was successful
     * @param outputUri Uri of the scanned video on the external storage
     */
    protected void messageDownloadSucceeded(Uri outputUri) {
        if (handler != null) {
            // arg2 is -1 and carries nothing. obj is the media store uri from the scan.
            Message msg = Message.obtain(handler, AppServiceOpMessages.DownloadVideoRenderSucceeded.ordinal(), videoRenderId, -1, outputUri);
            handler.sendMessage(msg);
        }
    }
    
    @Override
    public String getOpKey() {
        // Built from the same fields that equals compares: handler, context and render id.
        String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." + handler + "." + context  + "." + videoRenderId;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals (Object o) {
        boolean result = false;
        
        if ( o != null){
            if(o.getClass().equals(getClass())){
                DownloadVideoRenderOp oCasted = (DownloadVideoRenderOp)o;
                if ( safeEquals(this.handler, oCasted.handler) &&
                     safeEquals(this.context, oCasted.context) &&
                     this.videoRenderId == oCasted.videoRenderId)
                    result = true;
            }
        }
        
        return result;
    }
}
