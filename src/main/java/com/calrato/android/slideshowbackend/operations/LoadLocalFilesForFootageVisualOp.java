/*
 * Trims a device-recorded video for one FootageVisual with ffmpeg, makes a thumbnail of the
 * trimmed clip and records both files on the visual. run loads the visual by id, creates a
 * FfmpegUtil, and calls loadFilesForFootageVisual up to MAX_ATTEMTPS times while holding that
 * FfmpegUtil's lock. It then posts a success or failure message carrying the visual id to the
 * handler. isCancelled is checked between steps: a cancel returns early, deletes the partial
 * trimmed file, and makes both message methods send nothing. Errors are logged through ANLog and
 * Crashlytics; a visual that cannot be found, or a FfmpegUtil that cannot be built, ends the run
 * with no message.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.util.FfmpegUtil;
import com.calrato.android.util.ImageUtils;
import com.calrato.android.util.MediaMetadataUtil;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.MediaUtils;
import org.ffmpeg.android.ShellUtils;

public class LoadLocalFilesForFootageVisualOp extends AbstractControllableOp {

    protected int footageVisualId;
    protected Handler handler;
    protected Context context;
    /**
     * Holds the ffmpeg exit code for the current attempt; it is reset to 0 before each trim and
     * set by the trim callback when the exit code is nonzero.
     */
    protected int errorCode;
    /**
     * Created once per run and reused by every retry and by the metadata lookups.
     */
    protected FfmpegUtil ffmpeg;


    /**
     * Attempts count from 1, so with 3 the load is tried at most three times.
     */
    protected final static int MAX_ATTEMTPS = 3;
    protected final static int DESIRED_THUMB_JPEG_QUALITY = 90;
    private final boolean DEBUG_WRITE_TRIMMED_FILE_TO_EXTERNAL_FOLDER = false;

    public LoadLocalFilesForFootageVisualOp(Handler aHandler, Context context, int aFootageVisualId){
        handler = aHandler;
        footageVisualId = aFootageVisualId;
        this.context = context;
    }

    @Override
    public void run() {
        // An op cancelled before it starts skips the database read entirely.
        if(isCancelled()){
            return;
        }
        //fetch the visual from local storage
        FootageVisual vis = null;
        try {
            vis = ORMHelper.footageVisualDao.queryForId(footageVisualId);
        } catch (SQLException e) {
            ANLog.warn("Footage Visual could not be fetched LoadLocalFilesForFootageVisualOp.run(): " + footageVisualId
                    + "\nHere is the exception: " + e.getLocalizedMessage());
            Crashlytics.log("Footage Visual could not be fetched in LoadLocalFilesForFootageVisualOp.run(). footageVisualId: " + footageVisualId);
            Crashlytics.logException(e);
        }

        // A missing visual is only logged; the handler gets no message, so a caller waiting on a
        // success or failure message for this id will not get one.
        if (vis == null) {
            ANLog.warn("Could not save project in RemotelySaveProjectOp.run() ... was given a null or non-existent project. Here is the projectId: "
                    + footageVisualId);
            Exception e = new Exception("Could not save project in RemotelySaveProjectOp.run() ... was given a null or non-existent project. footageVisualId: "
                    + footageVisualId);
            Crashlytics.logException(e);
        } else {
            if(isCancelled()){
                return;
            }
            //Create FfmpegUtil
            try{
                // A FfmpegUtil that cannot be built also ends the run with no handler message.
                ffmpeg = new FfmpegUtil(context);
            } catch (IOException e){
                //warn and return
                ANLog.warn("Failed to create FfmpegUtil in LoadLocalFilesForFootageVisualOp. The exception: " + e.getLocalizedMessage());
                Crashlytics.log("Failed to create FfmpegUtil in LoadLocalFilesForFootageVisualOp");
                Crashlytics.logException(e);
                return;
            }
            
            boolean didLoadFiles = false;
            int currentAttempt = 1;
            
            // The FfmpegUtil monitor is held for every attempt, so the trims and metadata reads in
            // the loop run inside one synchronized block.
            synchronized (ffmpeg) {
                //Attempt loading the files a few times
                while(!didLoadFiles && currentAttempt <= MAX_ATTEMTPS){
                    if(isCancelled()){
                        return;
                    }
                    didLoadFiles = loadFilesForFootageVisual(vis);
                    ++currentAttempt;
                }
            }
            // With this flag set, failure is reported even after a load that succeeded.
            if(FeatureConfig.getSimulate_footage_preload_failure())
            {
                messageFailure(vis);
                return;
            }
            //Message the result
            if (didLoadFiles) {
                messageSuccess(vis);
            } else {
                messageFailure(vis);
            }
        }
    }

    /**
     * Returns true only when the visual's origin is "device", the trim succeeded, a thumbnail was
     * written and no cancel was seen; every other path returns false, deleting the trimmed file
     * where one was made.
     */
    public boolean loadFilesForFootageVisual(FootageVisual vis){

        boolean loadSuccess = false;

        File trimedFootageFile = null;

        if ((vis != null)
                && (vis.origin.equals ("device"))){
            try{

                // If either directory is unavailable the attempt fails before any file is created.
                File footageClipsDir = FootageVisual.getFootageCipsDirectory();
                if (footageClipsDir == null) {
                    return loadSuccess;
                }

                //set the thumbnail file and directory
                File footageThumbnailDir = FootageVisual.getFoootageThumbnailsDirectory();
                if (footageThumbnailDir == null) {
                	return loadSuccess;
                }

                // trimmed footage output
                MediaDesc mediaOutputDesc = new MediaDesc();

                // Name the trimmed file after the footage visual id plus the current timestamp, so each run gets its own file
                String seedString = vis.id + " -- " + DateFormat.getDateTimeInstance().format(new Date());
                String videoAndAudioTrimmedFileNamePrefix = SlideshowBackendUtil.md5(seedString);
                trimedFootageFile = new File(footageClipsDir, videoAndAudioTrimmedFileNamePrefix + "_trimmed.mp4");

                // ffmpeg is given the canonical path of the output file.
                mediaOutputDesc.path = trimedFootageFile.getCanonicalPath();

                try {
					// Creates the output file, empty, before ffmpeg writes into it; an IOException
					// here fails only this attempt.
					trimedFootageFile.createNewFile();
				} catch (IOException e) {
					Crashlytics.log("Error while executing trimmedFile.createNewFile()");
					Crashlytics.logException(e);
					e.printStackTrace();
					loadSuccess = false;
					return loadSuccess;
				}

                if(isCancelled()){
                    return loadSuccess;
                }

                mediaOutputDesc.startTime = Double.toString(vis.startTime);

                // Clamp the duration when the requested range runs past the end of the clip
                double videoDuration = MediaUtils.getVideoDuration(vis.originUrl);
                // Example: startTime 5, duration 10 and a 12-second source give 5 + 10 = 15 > 12,
                // so validDuration is 12 - 5 = 7.
                double validDuration = (vis.startTime + vis.duration <= videoDuration) ? vis.duration : videoDuration - vis.startTime ;
                mediaOutputDesc.duration = Double.toString(validDuration);

                MediaDesc mediaInputDesc = new MediaDesc();
                mediaInputDesc.path = vis.originUrl;
                // The input description carries the same start and clamped duration, and that is
                // what trim receives.
                mediaInputDesc.startTime = mediaOutputDesc.startTime;
                mediaInputDesc.duration = mediaOutputDesc.duration;

                //Check if cancelled
                errorCode = 0;
                if(isCancelled()){
                    return loadSuccess;
                }
                // The callback only logs output and records a nonzero exit code; success or
                // failure is decided afterwards from errorCode.
                ffmpeg.trim(mediaInputDesc, mediaOutputDesc.path, new ShellUtils.ShellCallback() {
                    public void shellOut(String msg) {
                        ANLog.info("Shell output:" + msg);
                    }

                    public void processComplete(int exitValue) {
                        if(exitValue == 0) {
                            ANLog.info("ffmpeg exited cleanly.");
                        } else {
                            ANLog.warn("ffmpeg exited with error code:" + exitValue);
                            errorCode = exitValue;
                            Exception e = new Exception("ffmpeg exited with error code: " + exitValue);
                            Crashlytics.logException(e);
                        }
                    }
                });

                //debug print out the output file size
                double filesizeMB = trimedFootageFile.length() / 1048576.0;
                filesizeMB = Math.round(filesizeMB * 100);
                filesizeMB = filesizeMB / 100;

                ANLog.info("Output file size: " + filesizeMB + " MB");

                //If all went well, get the thumbnail and save files
                if ((errorCode != 0)
                        && trimedFootageFile != null) {
                    trimedFootageFile.delete();
                } else if(isCancelled()){
                    if (trimedFootageFile.exists()) {
                        trimedFootageFile.delete();
                    }
                } else {
                    String trimedFilePath = trimedFootageFile.getAbsolutePath();
                    // The thumbnail is taken from the trimmed clip, not from the source.
                    Bitmap thumbnail = ANThumbnailUtils.fetchVideoThumbnail(trimedFilePath, MediaStore.Images.Thumbnails.MICRO_KIND);

                    //rotate the thumbnail if the rotation was not applied during trimming
                    float mediaInputRotation = 0;
                    float mediaOutputRotation = 0;
                    // Below API 17 the rotation of both files is read from ffmpeg metadata; from
                    // API 17 on it comes from MediaMetadataUtil.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        FfmpegUtil.ANAudioVideoMetadata origin = ffmpeg.getMetaDataForAudioVideo(mediaInputDesc.path);
                        mediaInputRotation   = origin.rotation;

                        FfmpegUtil.ANAudioVideoMetadata trimmed = ffmpeg.getMetaDataForAudioVideo(trimedFilePath);
                        mediaOutputRotation     = trimmed.rotation;
                    } else {
                        mediaInputRotation = MediaMetadataUtil.getFootageRotationInDegree(mediaInputDesc.path);
                        mediaOutputRotation= MediaMetadataUtil.getFootageRotationInDegree(trimedFilePath);
                    }

                    // Example: input 90 and output 0 call rotate with 90 here and then with -90
                    // below; input 90 and output 90 make only the -90 call; input 0 makes no call.
                    if (mediaInputRotation != mediaOutputRotation ) {
                        thumbnail = ImageUtils.rotate(thumbnail, mediaInputRotation);
                    }

                    if ( mediaInputRotation != 0) {
                        // video need to rotate(need to rotate back in player )
                        thumbnail = ImageUtils.rotate(thumbnail, -1*mediaInputRotation);
                    }

                    if(thumbnail != null){
                        // The thumbnail name uses seedString.hashCode, not the MD5 prefix, so it
                        // does not share the trimmed file's name.
                        File thumbnailFile = new File(footageThumbnailDir, seedString.hashCode() + "_thumb.jpg");
                        FileOutputStream thumbnailOutputStream = new FileOutputStream(thumbnailFile);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, DESIRED_THUMB_JPEG_QUALITY, thumbnailOutputStream);
                        thumbnailOutputStream.flush();
                        thumbnailOutputStream.close();
                        thumbnail.recycle();

                        //Success, yay!
                        if(isCancelled()) {
                            if (trimedFootageFile.exists()) {
                                trimedFootageFile.delete();
                            }
                        } else {
                            // Stores the paths of both files, the source rotation and the clamped
                            // duration rather than the duration that was asked for.
                            vis.setLoadedFiles(trimedFootageFile.getAbsolutePath(),
                                    thumbnailFile.getAbsolutePath(),
                                    mediaInputRotation,
                                    validDuration);
                            loadSuccess = true;
                        }
                    } else {
                        // A null thumbnail fails the attempt and removes the trimmed video, so the
                        // next attempt starts with a new file.
                        trimedFootageFile.delete();
                    }
                }
            } catch (Exception e){
                //Failed - we'll take this error and notify the listener after we delete the trimmed file.
                ANLog.info("Failed to load local files for footage visual: " + vis.toString() + "\nGot the following exception: " + e);
                Crashlytics.log("Failed to load local files for footage visual: " + vis.toString());
                Crashlytics.logException(e);
                // Any exception in the attempt, including a failed thumbnail write, removes the
                // trimmed file if it was created and returns false.
                if (trimedFootageFile != null
                        && trimedFootageFile.exists()) {
                    trimedFootageFile.delete();
                }
            }
        }

        return loadSuccess;
    }


    protected void messageSuccess(FootageVisual vis){
        if(isCancelled()){
            return;
        }
        if(handler != null){
            // The visual id goes in arg1, with -1 as an unused arg2, so the receiver can find the
            // visual again.
            Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.FootageVisualLocalFilesLoadSuccess.ordinal(), vis.id, -1);
            handler.sendMessage(msg);
        }
    }

    protected void messageFailure(FootageVisual vis){
        if(isCancelled()){
            return;
        }
        // A failure is also sent to Crashlytics as a new exception carrying the id, whether or not
        // a handler is set.
        Crashlytics.log("Failed to load local files for footage visual: " + vis.toString());
        Exception e = new Exception("Failed to load local files for footage visual; id: " + vis.id);
        Crashlytics.logException(e);
        if(handler != null){
            Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.FootageVisualLocalFilesLoadFailure.ordinal(), vis.id, -1);
            handler.sendMessage(msg);
        }
    }

    @Override
    public String getOpKey() {
        // Unlike FetchWebPageOp's key, this one also includes the context, matching the fields
        // compared in equals.
        String seedString = this.getClass().getPackage().getName()
                + "." + this.getClass().getName()
                + "." + this.handler
                + "." + this.context
                + "." + this.footageVisualId;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (   (o != null)
                && (o.getClass().equals(this.getClass()))) {
            LoadLocalFilesForFootageVisualOp oCasted = (LoadLocalFilesForFootageVisualOp)o;

            if ( safeEquals(handler, oCasted.handler)
                    && safeEquals(context, oCasted.context)
                    && footageVisualId == oCasted.footageVisualId) {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * A non-static inner exception, so creating one needs an enclosing op instance.
     */
    public class LoadLocalFootageException extends RuntimeException {
        public LoadLocalFootageException(String msg) {
            super(msg);
        }
    }

}
