package com.calrato.android.videoslideshow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calrato.android.ANLog;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for decoding width-scaled bitmaps, reading a stream or raw resource into JSON or
 * text, and finding which video MIME type the device can play.
 */
public class VideoSlideshowUtils
{

  /**
   * Get the bitmap at the given path, scaled to the given width while keeping its aspect ratio.
   * 
   * @param localBitmapPath
   * @param width
   * @return the scaled bitmap, or null if the file could not be decoded
   */
  public static Bitmap getWidthScaledBitmap(String localBitmapPath, float width)
  {
      BitmapFactory.Options bFOptions = new BitmapFactory.Options();
      bFOptions.inDither = false;                     //Disable Dithering mode
      bFOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      bFOptions.inScaled = true;
      bFOptions.inPurgeable = true;                   //Tell to nicely go grab the memory when needed
      bFOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
      // A fresh 32 KB scratch buffer is handed to the decoder on each call.
      bFOptions.inTempStorage = new byte[32 * 1024]; 

      Bitmap unscaledBm = BitmapFactory.decodeFile(localBitmapPath, bFOptions);
      if ( unscaledBm == null )
      {
        return null;
      }
      int ih = unscaledBm.getHeight();
      int iw = unscaledBm.getWidth();
      // Height uses the same factor as width, so the aspect ratio holds; e.g. a 1600x1200 image
      // with width 400 gives factor 0.25 and a 400x300 result.
      float scalefactor = width / (float)iw;
      
      // The int casts truncate, so a fractional size such as 299.7 becomes 299.
      Bitmap bm = Bitmap.createScaledBitmap(unscaledBm, (int)(iw * scalefactor), (int)(ih * scalefactor), true);
      // createScaledBitmap can return its input when the size is unchanged, and recycling it then
      // would free the bitmap being returned.
      if ( unscaledBm != bm )
      {
        unscaledBm.recycle();
      }
      return bm;
  }

  /**
   * Get the bitmap resource, scaled to the given width while keeping its aspect ratio.
   * 
   * @param res
   * @param resid
   * @param width
   * @return the scaled bitmap, or null if the resource could not be decoded
   */
  public static Bitmap getWidthScaledBitmap(Resources res, int resid, float width)
  {
      BitmapFactory.Options bFOptions = new BitmapFactory.Options();
      bFOptions.inDither = false;                     //Disable Dithering mode
      bFOptions.inScaled = true;
      bFOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      bFOptions.inPurgeable = true;                   //Tell to nicely go grab the memory when needed
      bFOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
      bFOptions.inTempStorage = new byte[32 * 1024]; 

      Bitmap unscaledBm = BitmapFactory.decodeResource(res, resid, bFOptions);
      if ( unscaledBm == null )
      {
        return null;
      }
      int ih = unscaledBm.getHeight();
      int iw = unscaledBm.getWidth();
      // Same scaling rule as the file overload; e.g. a 1000x500 resource at width 250 gives factor
      // 0.25 and 250x125.
      float scalefactor = width / (float)iw;
      
      Bitmap bm = Bitmap.createScaledBitmap(unscaledBm, (int)(iw * scalefactor), (int)(ih * scalefactor), true);
      if ( unscaledBm != bm )
      {
        unscaledBm.recycle();
      }
      return bm;
  }
  
  /**
   * Reads a raw resource and parses it as a JSON object
   * @param ctx
   * @param resid
   * @return
   * @throws IOException
   * @throws IllegalArgumentException
   * @throws JSONException
   */
  public static JSONObject jsonObjectFromResource(Context ctx, int resid) throws IOException, IllegalArgumentException, JSONException 
  {
    if ( ctx == null )
    {
      throw new IllegalArgumentException("Cannot pass a null context for fetching JSON");
    }
    InputStream inputStream = ctx.getResources().openRawResource(resid);
    return jsonObjectFromInputStream(inputStream);
  }
  
  public static JSONObject jsonObjectFromInputStream(InputStream sourceStream) throws IOException, JSONException {
    if ( sourceStream == null )
    {
      throw new IllegalArgumentException("Null sourceStream");
    }
    
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    int ctr = sourceStream.read();
    while (ctr != -1) {
        byteArrayOutputStream.write(ctr);
        ctr = sourceStream.read();
    }
    // The caller's stream is closed here, so it cannot be read again afterwards.
    sourceStream.close();
    
    // The collected bytes are decoded with the platform default charset before parsing.
    return new JSONObject(byteArrayOutputStream.toString());
}
  
  public static String readFile(InputStream inputStream) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream), 1024);
    if ( inputStream != null )
    {
      String read;
      while (true)
      {
        read = br.readLine();
        if ( read == null )
        {
          break;
        }
        // Every line gets a trailing "\n", so any non-empty result ends in a newline and CRLF
        // input comes back as LF.
        sb.append(read);
        sb.append("\n");
      }
    }
    inputStream.close();
    return sb.toString();
  }

  /**
   * Parses the stream as a JSON object and reads the string under key as a US-locale date in the
   * form "MMM dd, yyyy HH:mm:ss z".
   */
  public static Date getUpdateTimeFromResource(InputStream inputStream, String key) throws IOException
  {
    String input = readFile(inputStream);
    
    Gson gson = new Gson();
    HashMap<String,Object> map = gson.fromJson(input, HashMap.class);
    String updatedStr = (String)map.get(key);
    Date updateTime;
    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z", Locale.US);
    try
    {
      updateTime = format.parse(updatedStr);
    }
    catch(ParseException e)
    {
      ANLog.err("Can't parse update date " + updatedStr);
      // An unparsable date becomes the epoch (time 0), so it sorts before any real update time.
      updateTime = new Date(0);
    }
    return updateTime;
  }
  
  /**
   * Gets the mime type for playing videos on the device
   * @param activity
   * @return the first supported mime type, or an empty string if none is supported
   */
  public static String getMimeTypeForVideoPlayback(Context activity) {
    
    // Order matters: the first type with a handler wins, and the wildcard is tried last as the
    // broadest match.
    String[] mimeTypes = { "video/mpeg","video/mp4", "video/*" };
    for ( String mimeType : mimeTypes )
    {
      if ( hasPlaybackForMimeType(mimeType, activity) )
      {
        return mimeType;
      }
    }
    return "";
  }

  /**
   * Helper method to check if there is a player installed for the given mimetype
   * @param inputMimeType
   * @param activity
   * @return
   */
  public static boolean hasPlaybackForMimeType(String inputMimeType, Context activity) {
    
    final PackageManager packageManager = activity.getPackageManager();
    Intent testIntent = new Intent(Intent.ACTION_VIEW);
    // The URL only makes the probe intent resolve like a real video link; it is never opened.
    testIntent.setDataAndType(Uri.parse("http://video.example/sample/240p.mp4"), inputMimeType);
    List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
    // With flags 0 any matching activity counts, including ones not marked as default handlers.
    return ( list.size() != 0);
  }
  
}
