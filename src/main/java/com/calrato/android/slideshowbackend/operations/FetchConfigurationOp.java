/*
 * Downloads the client configuration from the configured endpoint, checks it, and replaces the
 * copy stored in the app files directory only when the text differs. run drives the steps:
 * fetchConfiguration performs the GET and validation, getFileAsString reads the stored file, and
 * overwriteConfig writes the new text. Any exception ends in a FetchConfigurationFailed message to
 * the handler; otherwise FetchConfigurationSucceeded is sent, and both are suppressed once the op
 * is cancelled. getOpKey and equals identify the op by its handler alone.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class FetchConfigurationOp extends AbstractControllableOp
{
    /**
     * Receives the outcome message; when null no message is sent. It is also the only field that
     * equals and getOpKey use.
     */
    Handler handler = null;
    /**
     * Supplies the files directory for the stored configuration and the LocalBroadcastManager for
     * the server-error broadcast.
     */
    Context context = null;

    public FetchConfigurationOp(Handler aHandler, Context c)
    {
        this.handler = aHandler;
        this.context = c;
    }

    /**
     * Compares the fetched text with the stored text so the file is rewritten only on a change.
     * For example, on a first run the file is missing, getFileAsString returns an empty string,
     * the texts differ, and the file is written.
     */
    public void run()
    {
        boolean madeChanges = false;
        try
        {
            String newConfig = fetchConfiguration();
            File configurationFile = new File(context.getFilesDir() , SlideshowBackendConfig.getConfigurationFilename());
            String oldConfig = getFileAsString(configurationFile);

            if (!oldConfig.equals(newConfig))
            {
                madeChanges = overwriteConfig(configurationFile, newConfig);
            }
        }
        catch (FetchConfigurationException e)
        {
            // This catch has to precede the catch of Exception, since Java rejects a subclass
            // catch placed after its superclass; it logs the message instead of printing a stack
            // trace.
            ANLog.warn("Could not fetch configuration ... got the following exception: " + e.getLocalizedMessage());
            messageFailure();
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            messageFailure();
            return;
        }
        // Reached only when no exception was thrown; a failed write still ends here, with
        // madeChanges false.
        messageSuccess(madeChanges);
    }

    /**
     * Returns the raw body only for status 200 with a body that contains all three marker names;
     * other outcomes throw FetchConfigurationException, and transport errors surface as the HTTP
     * client's own exceptions.
     */
    public String fetchConfiguration() throws FetchConfigurationException, ClientProtocolException, IOException
    {
         HttpClient httpClient = getThreadSafeClient();
         HttpGet fetchConfigReq = new HttpGet(SlideshowBackendConfig.getConfigurationEndpoint());
         SlideshowBackendUtil.addStandardHeaders(fetchConfigReq);

         HttpResponse fetchConfigResp = httpClient.execute(fetchConfigReq);

         HttpEntity configEntity = fetchConfigResp.getEntity();

         int responseStatus = fetchConfigResp.getStatusLine().getStatusCode();

         // A 500 also broadcasts a network-error intent to local receivers, and the status check
         // below still throws, so a 500 both broadcasts and fails while a 404 only fails.
         if (responseStatus == 500) {
             Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
             LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
         }

         if (responseStatus != 200) {
             throw new FetchConfigurationException("Unexpected response status when querying configuration: " + responseStatus);
         }

         if (configEntity == null) {
             throw new FetchConfigurationException("Got null entity when querying configuration");
         }

         String configString = EntityUtils.toString(configEntity);
         // A substring test, not a parse: a body holding the three names anywhere passes.
         if (
                 !configString.contains(CLIENT_CONFIG_STRING)
              || !configString.contains(STYLE_COLLECTION_STRING)
              || !configString.contains(STYLES_STRING)
             )
         {
             throw new FetchConfigurationException("response string appears to be corrupted or unexpected:" + configString);
         }

         return configString;
    }

    /**
     * Marker names a configuration body must contain to be accepted.
     */
    private static final String CLIENT_CONFIG_STRING = "client_configuration";
    private static final String STYLE_COLLECTION_STRING = "style_collection";
    private static final String STYLES_STRING = "styles";

    /**
     * Unchecked, so callers of fetchConfiguration are not forced to catch it; run catches it to
     * log the message.
     */
    public class FetchConfigurationException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public FetchConfigurationException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Truncates the file (append is false) and writes the text in the platform default charset;
     * returns true only when write and close both complete, and false with a printed stack trace
     * on any exception.
     */
    public static boolean overwriteConfig(File configurationFile, String newConfig)
    {
        boolean succeeded = false;
        try
        {
            FileOutputStream fos = new FileOutputStream(configurationFile,false);
            fos.write(newConfig.getBytes());
            fos.close();
            succeeded = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return succeeded;
    }

    /**
     * Reads line by line while the stream reports available bytes, adding a newline after each
     * line; a missing or unreadable file yields an empty string.
     */
    public static String getFileAsString(File file)
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bis);

            while (dis.available() != 0)
            {
                sb.append(dis.readLine() + "\n");
            }

            fis.close();
            bis.close();
            dis.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        String output = sb.toString();
        // Example: a file holding a, newline, b gives lines a and b, building a\nb\n, and dropping
        // the last character returns a\nb.
        if (output.length() > 0)
        {
         // need this to remove trailing newline that wasn't in the original
         output = output.substring(0,output.length() - 1);
        }
        return output;
    }

    /**
     * Deletes the file when present; the result of delete is ignored.
     */
    public void cleanupFileOnError(File configurationFile)
    {
        if (configurationFile.exists())
        {
            configurationFile.delete();
        }
    }

    @Override
    public String getOpKey()
    {
        // The seed joins the package name, the fully qualified class name (which repeats the
        // package) and the handler's string form, then passes through md5, so ops built with the
        // same handler get the same key.
        String seedString = getClass().getPackage().getName() + "." + getClass().getName() + "." + handler;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean safeEquals = false;

        // Only instances of exactly this class can be equal, and then the handler alone decides,
        // through the inherited safeEquals.
        if (o != null && o.getClass().equals(getClass()))
        {
            FetchConfigurationOp oCasted = (FetchConfigurationOp) o;
            safeEquals = safeEquals(this.handler,oCasted.handler);
        }
        return safeEquals;
    }

    public void messageSuccess(boolean madeChanges)
    {
        if (!isCancelled() && handler != null)
        {
            // The message's what is the ordinal of FetchConfigurationSucceeded, so the receiver
            // maps ordinals back to AppServiceOpMessages.
            Message msg = Message.obtain(handler,SlideshowBackendUtil.AppServiceOpMessages.FetchConfigurationSucceeded.ordinal());
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends the FetchConfigurationFailed ordinal under the same conditions as messageSuccess: not
     * after cancellation and not without a handler.
     */
    public void messageFailure()
    {
        if (!isCancelled() && handler != null)
        {
            Message msg = Message.obtain(handler,SlideshowBackendUtil.AppServiceOpMessages.FetchConfigurationFailed.ordinal());
            handler.sendMessage(msg);
        }
    }
}
