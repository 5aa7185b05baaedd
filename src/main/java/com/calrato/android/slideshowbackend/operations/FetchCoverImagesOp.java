/*
 * Downloads thumbnail images for video renders into a cover_images folder under the app files
 * directory and passes each saved file's path to its render. run takes the renders from the video
 * render DAO, shares one HTTP client across every download done by fetchAndSetCoverImage, counts
 * the successes, reports the count to the handler and then shuts the client's connection manager
 * down. A failed render is logged and skipped rather than stopping the batch. Files are named by
 * the md5 of the remote URL, so the same URL gives the same file, and the render's
 * thumbnailLocalUrl decides whether an existing file is replaced or the render is rejected.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.VideoRender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FetchCoverImagesOp extends AbstractControllableOp
{
    /**
     * Part of the op's identity together with the handler in equals and getOpKey; run queries the
     * DAO only when this is null.
     */
    List<Project> projects = null;
    Handler handler = null;
    Context context = null;

    public FetchCoverImagesOp(Handler aHandler, Context c, List<Project> aProjects)
    {
        this.handler = aHandler;
        this.projects = aProjects;
        this.context = c;
    }

    @Override
    public void run()
    {
        // One client serves every download in the loop and is shut down after it, so
        // fetchAndSetCoverImage must not close it.
        HttpClient client = getThreadSafeClient();

        List<VideoRender> eligibleVideoRenders = null;

        if (this.projects == null)
        {
            eligibleVideoRenders = ORMHelper.videoRenderDao.queryForVideoRendersForCoverImageDownload();
        }
        else
        {
            ANLog.err("FetchCoverImagesOp.run() ... path not implemented yet for querying other than all video renders");
        }

        // Guarantees the loop a list: a null result from the DAO, or no query at all, becomes an
        // empty list and a count of zero.
        if (eligibleVideoRenders == null)
        {
            eligibleVideoRenders = new ArrayList<VideoRender>();
        }

        int fetchedCoverImages = 0;

        // Only FetchCoverImageException is caught, so a failing render is logged and the loop
        // moves on; the count rises only when the call returns normally.
        for (VideoRender v : eligibleVideoRenders)
        {
            try
            {
                fetchAndSetCoverImage(client, v);
                fetchedCoverImages++;
            }
            catch (FetchCoverImageException e)
            {
                ANLog.warn("Could not set cover image for video render ... got the following exception: " + e.getLocalizedMessage());
            }
        }

        // The count is posted even when zero, and before the client is shut down.
        messageSuccess(fetchedCoverImages);

        client.getConnectionManager().shutdown();
    }

    /**
     * Prepares a file named by the md5 of the thumbnail URL, streams the response into it, and on
     * a 200 passes its absolute path to setLocalCoverImageUrl; every failure path here throws
     * FetchCoverImageException.
     */
    public void fetchAndSetCoverImage(HttpClient client, VideoRender v) throws FetchCoverImageException
    {
        // A render without a remote URL is logged with its project and rejected before any file
        // work.
        if (v.thumbnailRemoteUrl == null)
        {
            ANLog.warn("NO COVER IMAGE URL FOUND: " + v.getDirectedVideo().getProject());
            throw new FetchCoverImageException("Null thumbnailRemoteUrl for video render object in fetchAndSetCoverImage()");
        }

        HttpGet fileDownloadReq = new HttpGet(v.thumbnailRemoteUrl);
        HttpEntity downloadEntity = null;
        FileOutputStream fos = null;

        File coverImagesDir = new File(this.context.getFilesDir(), "/cover_images");
        // mkdirs returns false when the folder already exists, so existence is tested afterwards
        // instead of the return value.
        coverImagesDir.mkdirs();

        if (!coverImagesDir.exists())
        {
            throw new FetchCoverImageException("Could not create directory where cover images get stored.");
        }

        // Two renders with the same thumbnail URL resolve to one file.
        String coverImageFilename = SlideshowBackendUtil.md5(v.thumbnailRemoteUrl);
        File coverImageFile = new File(coverImagesDir,coverImageFilename);
        if (!coverImageFile.exists())
        {
            try
            {
                coverImageFile.createNewFile();
            }
            catch (IOException e)
            {
                ANLog.warn("Could not create file: " + coverImageFile.getAbsolutePath());
                throw new FetchCoverImageException("Could not create file to save cover image to. ");
            }
        }
        else
        {
            // The file exists here, so thumbnailLocalUrl decides: null means no path was recorded
            // and the old file is replaced; a recorded path rejects the render, so it is not
            // counted.
            if (coverImageFile.exists() && v.thumbnailLocalUrl == null)
            {
                coverImageFile.delete();
                try
                {
                    coverImageFile.createNewFile();
                }
                catch (IOException e)
                {
                    ANLog.warn("Could not create file: " + coverImageFile.getAbsolutePath());
                    throw new FetchCoverImageException("Could not create file to save cover image to. ");
                }
            }
            else
            {
                ANLog.warn("File already exists on filesystem: " + coverImageFile.getAbsolutePath());
                throw new FetchCoverImageException("Could not create file to save cover image to. ");
            }
        }

        try
        {
            // Opened before the request so writeTo can stream the body straight to disk.
            fos = new FileOutputStream(coverImageFile);
        }
        catch (FileNotFoundException e)
        {
            throw new FetchCoverImageException("Error creating file output stream for file: " + coverImageFile.getAbsolutePath());
        }

        try
        {
            HttpResponse downloadResp = client.execute(fileDownloadReq);
            downloadEntity = downloadResp.getEntity();

            // A 500 broadcasts the network-error intent and then falls to the non-200 branch
            // below, which throws.
            if (downloadResp.getStatusLine().getStatusCode() == 500) {
                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            if (downloadResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                downloadEntity = downloadResp.getEntity();
                downloadEntity.writeTo(fos);
                // Rebuilding the path from folder and hashed name gives the same file as
                // coverImageFile.
                v.setLocalCoverImageUrl(new File(coverImagesDir, coverImageFilename).getAbsolutePath());
            }
            else
            {
                throw new FetchCoverImageException("Could not download cover image. Got following status: " + downloadResp.getStatusLine());
            }
        }

        catch (ClientProtocolException e)
        {
            // Transport errors delete the partly written file before rethrowing as the op's own
            // exception.
            cleanupFileOnError(coverImageFile);
            throw new FetchCoverImageException("Could not download cover image. Error processing http request or response:  " + e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            cleanupFileOnError(coverImageFile);
            throw new FetchCoverImageException("Could not download cover image. Error processing http request or response:  " + e.getLocalizedMessage());
        }
        finally
        {
            // Runs on success and failure: the stream is flushed and closed and unread entity
            // content is consumed, releasing the shared client's connection for the next download.
            try
            {
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }
                if (downloadEntity != null)
                {
                    downloadEntity.consumeContent();
                }
            }
            catch (IOException e)
            {
                throw new FetchCoverImageException("Could not close output stream or entity after download:  " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Unchecked, and caught per render by the loop in run.
     */
    public class FetchCoverImageException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public FetchCoverImageException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Deletes the file when present so no partial image is left under the hashed name.
     */
    public void cleanupFileOnError(File coverImageFile)
    {
        if (coverImageFile.exists())
        {
            coverImageFile.delete();
        }
    }

    @Override
    public String getOpKey()
    {
        // Adds the project list's string form to the seed, so the same handler with a different
        // list gives a different key.
        String seedString = this.getClass().getPackage().getName()  + "." + this.getClass().getName() + "." + handler + "." + projects ;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean isEqual = false;

        // Equal only for the same class with matching handler and project list, the same fields
        // getOpKey uses.
        if (o != null && o.getClass().equals(getClass()))
        {
            FetchCoverImagesOp oCasted = (FetchCoverImagesOp) o;
            if (safeEquals(this.handler,oCasted.handler) && safeEquals(this.projects,oCasted.projects))
            {
                isEqual = true;
            }
        }

        return isEqual;
    }

    /**
     * Sends the FetchCoverImagesSucceeded ordinal with the count in arg1 and -1 in arg2; nothing
     * is sent once cancelled or without a handler.
     */
    public void messageSuccess(int numImagesDownloaded)
    {
        if (!isCancelled() && handler != null)
        {
            Message msg = Message.obtain(handler,SlideshowBackendUtil.AppServiceOpMessages.FetchCoverImagesSucceeded.ordinal(), numImagesDownloaded, -1);
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends the FetchCoverImagesFailed ordinal under the same conditions.
     */
    public void messageFailure()
    {
        if (!isCancelled() && handler != null)
        {
            Message msg = Message.obtain(handler,SlideshowBackendUtil.AppServiceOpMessages.FetchCoverImagesFailed.ordinal());
            handler.sendMessage(msg);
        }
    }

}
