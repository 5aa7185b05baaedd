/*
 * Downloads cover images for styles that have none yet but do have a remote image URL, saving each
 * in the style cover image folder under the app files directory. run loads all styles from the
 * style DAO, calls fetchAndSetCoverImage for each qualifying style, counts the true results and
 * posts the count. fetchAndSetCoverImage builds the file name from the style's baked-in name, a
 * suffix and the URL's extension, and skips the download when that file exists. After a download
 * it sets imageFileName, checks that the image loads and only then updates the style row. A
 * failure for one style is logged and the others still run.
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
import com.calrato.android.slideshowbackend.model.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FetchStyleCoverImagesOp extends AbstractControllableOp
{
    /**
     * Target for result messages; when null no message is sent but the success count is still
     * logged.
     */
    Handler handler = null;
    /**
     * Used for the files directory, the local broadcast and loading the saved image for the check.
     */
    Context context = null;

    public FetchStyleCoverImagesOp(Handler aHandler, Context c)
    {
        this.handler = aHandler;
        this.context = c;
    }

    public void run()
    {
        // step 1: get all styles from db, and iterate through them
        List<Style> styles = new ArrayList<Style>();
        try
        {
            // A database error is only printed; styles stays the empty list, so the op still posts
            // success with a count of zero.
            styles = ORMHelper.styleDao.queryForAll();
        }
        catch (SQLException e1)
        {
            e1.printStackTrace();
        }

        int fetchedCoverImages = 0;

        // step 2: for each style without a cover image that has a remote cover image url, download it
        for (Style style : styles)
        {
            // Both conditions must hold: a style that already has an image, or lacks a remote URL,
            // is left alone.
            if (!style.hasStyleCoverImage() && style.imageRemoteUrl != null)
            {
                try
                {
                    // False covers an existing file, an image that failed to load and a failed row
                    // update; only true adds to the count.
                    boolean didSucceed = fetchAndSetCoverImage(style);

                    if (didSucceed)
                    {
                        fetchedCoverImages++;
                    }
                }
                catch (FetchStyleCoverImageException e)
                {
                    ANLog.warn("Could not set cover image for video render ... got the following exception: " + e.getLocalizedMessage());
                }
            }
        }
        // step 3: post success message
        messageSuccess(fetchedCoverImages);
    }

    /**
     * Each call takes its own client from getThreadSafeClient instead of sharing one across
     * styles. Returns true only for a new download that loads and is stored; throws
     * FetchStyleCoverImageException when the folder, file or download fails.
     */
    public boolean fetchAndSetCoverImage(Style style) throws FetchStyleCoverImageException
    {
        boolean didSucceed = false;
        HttpClient client = getThreadSafeClient();
        HttpGet fileDownloadReq = new HttpGet(style.imageRemoteUrl);
        HttpEntity downloadEntity = null;
        FileOutputStream fos = null;

        File coverImagesDir = new File(this.context.getFilesDir(), Style.getStyleCoverImageDirectoryName() );
        // mkdirs returns false for an existing folder, so existence is tested afterwards.
        coverImagesDir.mkdirs();

        if (!coverImagesDir.exists())
        {
            throw new FetchStyleCoverImageException("Could not create directory where style cover images get stored.");
        }

        // filename will be <bakedin filename>_downloaded.<extension from url that we're downloading from>
        // here's how we pull the extension from the remote url
        String extension = "";
        int dotIndex = style.imageRemoteUrl.lastIndexOf('.');

        // A dot at index 0, or none at all (-1), leaves the extension empty. Example: a URL ending
        // in sunset.png gives png, so a baked-in name beach yields beach_downloaded.png; with no
        // dot the name would end in a bare dot.
        if (dotIndex > 0)
        {
            extension = style.imageRemoteUrl.substring(dotIndex+1);
        }

        String coverImageToDownloadFilename = style.getBakedInCoverImageFilename() + "_downloaded." + extension;
        File coverImageFile = new File(coverImagesDir,coverImageToDownloadFilename);

        // don't download it again if it's already there
        if (!coverImageFile.exists())
        {
            try
            {
                // FileNotFoundException, a subclass of IOException, has to be caught first, so a
                // failed stream open gets its own message while a failed create is logged.
                coverImageFile.createNewFile();
                fos = new FileOutputStream(coverImageFile);
            }
            catch (FileNotFoundException e)
            {
                throw new FetchStyleCoverImageException("Error creating file output stream for file: " + coverImageFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                ANLog.warn("Could not create file: " + coverImageFile.getAbsolutePath());
                throw new FetchStyleCoverImageException("Could not create file to save style cover image to. ");
            }

            try
            {
                HttpResponse downloadResp = client.execute(fileDownloadReq);

                // A 500 broadcasts the network-error intent and then takes the non-200 branch,
                // which deletes the file and throws.
                if (downloadResp.getStatusLine().getStatusCode() == 500) {
                    Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                if (downloadResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    downloadEntity = downloadResp.getEntity();
                    downloadEntity.writeTo(fos);
                }
                else
                {
                    // Deleting before throwing keeps the exists test from skipping this style on a
                    // later run.
                    cleanupFileOnError(coverImageFile);
                    throw new FetchStyleCoverImageException("Could not download style cover image. Got following status: " + downloadResp.getStatusLine());
                }
            }
            catch (ClientProtocolException e)
            {
                cleanupFileOnError(coverImageFile);
                throw new FetchStyleCoverImageException("Could not download style cover image. Error processing http request or response:  " + e.getLocalizedMessage());
            }
            catch (IOException e)
            {
                cleanupFileOnError(coverImageFile);
                throw new FetchStyleCoverImageException("Could not download style cover image. Error processing http request or response:  " + e.getLocalizedMessage());
            }
            finally
            {
                // Always flushes and closes the stream and consumes any entity content, including
                // after the deletes above.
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
                    throw new FetchStyleCoverImageException("Could not close output stream or entity after download:  " + e.getLocalizedMessage());
                }
            }
            // Set before the load check so the check runs with the new name in place.
            style.imageFileName = coverImageToDownloadFilename;

            // rough verification that the image was saved correctly by loading it, and then update
            if (style.getStyleCoverImage(context,300f) == null)
            {
                ANLog.err("something went wrong saving the downloading cover image as it failed to load for style: " + style.displayName);
                style.imageFileName = null;
                cleanupFileOnError(coverImageFile);
            }
            else
            {
                try
                {
                    // Only a completed update sets didSucceed to true.
                    ORMHelper.styleDao.update(style);
                    didSucceed = true;
                }
                catch (Exception e)
                {
                }
            }
        }

        // When the file already existed everything above was skipped, so false is returned and the
        // style is not counted.
        return didSucceed;
    }

    /**
     * Unchecked; run catches it for each style so one failure does not end the loop.
     */
    public class FetchStyleCoverImageException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public FetchStyleCoverImageException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Deletes the file when present.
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
        // The seed is the package name, the fully qualified class name and the handler's string
        // form, passed through md5; ops with the same handler get the same key.
        String seedString = this.getClass().getPackage().getName()  + "." + this.getClass().getName() + "." + handler;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean safeEquals = false;

        // Same class and matching handler, the only field the key uses.
        if (o != null && o.getClass().equals(getClass()))
        {
            FetchStyleCoverImagesOp oCasted = (FetchStyleCoverImagesOp) o;
            safeEquals = safeEquals(this.handler,oCasted.handler);
        }
        return safeEquals;
    }

    /**
     * The count is logged whenever the op is not cancelled; the message, with the count in arg1
     * and -1 in arg2, also needs a handler.
     */
    public void messageSuccess(int numImagesDownloaded)
    {
        if (!isCancelled())
        {
            ANLog.info("successfully downloaded " + numImagesDownloaded + " style cover images");

            if (handler != null)
            {
                Message msg = Message.obtain(handler,SlideshowBackendUtil.AppServiceOpMessages.FetchStyleCoverImagesSucceeded.ordinal(), numImagesDownloaded, -1);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Sends the FetchStyleCoverImagesFailed ordinal unless cancelled or without a handler.
     */
    public void messageFailure()
    {
        if (!isCancelled() && handler != null)
        {
            Message msg = Message.obtain(handler,SlideshowBackendUtil.AppServiceOpMessages.FetchStyleCoverImagesFailed.ordinal());
            handler.sendMessage(msg);
        }
    }

}
