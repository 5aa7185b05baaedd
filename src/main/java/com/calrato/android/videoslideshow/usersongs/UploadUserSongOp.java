/*
 * Uploads a locally stored user song file to the backend service as a multipart POST and records
 * the outcome on the song's database row. run reloads the row, marks it IN_PROGRESS, and checks
 * codec, size and duration using ffmpeg metadata cached in mMetadata, falling back to the file
 * extension. It then posts the file, pulls the asset URL out of the JSON reply, stores it and
 * marks SUCCESS, or marks FAILURE. Unless cancelled, run sends one final Handler Message whose
 * what is a HandlerMessages ordinal and whose arg1 is the song id; progress messages arrive during
 * the post. The longer constructor lets a caller supply the HTTP client, upload URL and ANError
 * that run would otherwise resolve itself.
 */
package com.calrato.android.videoslideshow.usersongs;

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
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.slideshowbackend.model.UserSong.UploadState;
import com.calrato.android.slideshowbackend.operations.ANError;
import com.calrato.android.slideshowbackend.operations.UploadImageVisualOp;
import com.calrato.android.util.FfmpegUtil;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

/**
 * Perform user song asset push to service and handle response
 *
 */
public class UploadUserSongOp extends AbstractControllableOp {

  /**
   * Handler messages for use with UI thread
   *
   */
  public enum HandlerMessages {
    /**
     * Ordinals travel as Message.what and are decoded back with values() in
     * createErrorWithMessage, so reordering changes what receivers read.
     */
    UploadUserSongSucceeded,
    UploadUserSongProgress,
    UploadUserSongFailed
  };
  
  /**
   * For BAD_FORMAT failures the ordinal is sent as an Integer in Message.obj, for example WAV as
   * 4.
   */
  public enum AudioCodec { 
    MP3,
    AAC,
    ALAC,
    FLAC,
    WAV,
    WMA,
    DRM,
    UNKNOWN
  };
  
  /**
   * Ordinals travel as Message.arg2 on failure messages.
   */
  public enum FailureReason { 
    SERVICE_UNAVAILABLE,
    NO_CONNECTIVITY,
    INVALID_SONG,
    UNAUTHORIZED,
    BAD_REQUEST,
    BAD_FORMAT,
    TOO_LARGE,
    TOO_LONG,
    UNKNOWN
  };
  
  /**
   * Only passes where the upload URL comes back null are repeated; the first pass that has a URL
   * ends the loop.
   */
  protected static final int MAX_NUM_TRIES = 3;
  /**
   * Compared with the file length in bytes.
   */
  protected static final int MAX_NUM_BYTES = 500000000;
  /**
   * Compared with the metadata duration divided by 60, so run treats durationTime as seconds.
   */
  protected static final int MAX_LENGTH_MINUTES = 30;
  
  /**
   * ID of user song to upload
   */
  protected int mUserSongId = -1;
  
  /**
   * Handler on which to send progress messages
   */
  protected Handler mHandler = null;
  
  /**
   * Application Context
   */
  protected Context mContext = null;
  
  /**
   * Record from ormlite db. don't hold on to this. call reloadUserSong()
   */
  protected UserSong mUserSong = null;
  
  /**
   * Utility class, initialized only once
   */
  protected static FfmpegUtil ffmpegUtil = null;
  
  /**
   * Cached metadata, don't retrieve each time codecOfUserSong is invoked
   */
  protected FfmpegUtil.ANAudioVideoMetadata mMetadata = null;
  
  /**
   * Useful for dependency injection
   */
  protected HttpClient mHttpClient = null;
  
  /**
   * Errors associated with this operation
   */
  protected ANError mError = null;
  
  /**
   * Upload url override, useful for dependency injection
   */
  protected String mUploadUrl = null;
  

  
  /**
   * Constructor 
   *
   * @param handler
   *                a Handler to receive progress messages
   * @param ctx
   *                a Context, currently used for message propagation through broadcast
   *                receiver
   * @param userSongId
   *                the id of the user song to upload to the service
   */
  public UploadUserSongOp(Handler handler, Context ctx, int userSongId) {
    // ffmpegUtil is static and shared by every instance, created on the first construction. If
    // creation throws it stays null and the next construction tries again; meanwhile codec
    // detection falls back to the file extension and duration reads as -1.
    mHandler = handler;
    mContext = ctx;
    mUserSongId = userSongId;
    try {
      if (ffmpegUtil == null)
        ffmpegUtil = new FfmpegUtil(mContext);
    } catch (IOException e) {
      // ignore, hopefully we use an alt method to get metadata!
    }
  }
  
  /**
   * Constructor for dependency injection
   */
  public UploadUserSongOp(Handler handler, Context ctx, int userSongId, HttpClient httpClient, String uploadUrl, ANError error) {
    // Chains to the main constructor so the ffmpeg setup still happens.
    this(handler, ctx, userSongId);
    mHttpClient = httpClient;
    mUploadUrl  = uploadUrl;
    mError = error;
  }
  
  /**
   * Runs the upload op
   */
  @Override
  public void run() {
    // Each cancellation check returns without sending any message; one that fires after the next
    // step leaves the stored state as IN_PROGRESS.
    if (isCancelled) return;
    Message m = null;
    
    // reload so we have latest version of user song
    reloadUserSong();
    // Has no effect when the reload left mUserSong null.
    updateUserSongWithUploadState(UploadState.IN_PROGRESS);
    
    // 0. Bail if we get bad parameters
    if (this.mUserSong == null) {
      updateUserSongWithUploadState(UploadState.FAILURE);
      m = messageFromFailure(mUserSongId, FailureReason.INVALID_SONG);
    } else {
      
      if (isCancelled) return;
      
      // 1. Check codec, filesize, and duration
      AudioCodec codec = codecOfUserSong(mUserSong);
      double filesize  = filesizeOfUserSong(mUserSong);
      double duration  = durationOfUserSong(mUserSong) / 60.0d;
      
      if (!Tracker.isStarted()) {
        Tracker.getInstance().start(mContext);
      }
      // The tracker is started lazily; a null codec is reported as UNKNOWN.
      Tracker.getInstance().trackEvent("create_video", "song_file_format", (codec != null ? codec : AudioCodec.UNKNOWN).toString());
      
      // isValidCodec returns true for null, so codec is never null on this branch. Its ordinal
      // goes into msg.obj: for example, metadata "pcm_s16le" maps to WAV and is sent as 4.
      if (!isValidCodec(codec)) {
        updateUserSongWithUploadState(UploadState.FAILURE);
        m = messageFromFailure(mUserSongId, FailureReason.BAD_FORMAT, codec.ordinal());
      } else if (filesize > MAX_NUM_BYTES ) {
        updateUserSongWithUploadState(UploadState.FAILURE);
        m = messageFromFailure(mUserSongId, FailureReason.TOO_LARGE);
      } else if (duration >= MAX_LENGTH_MINUTES) {
        updateUserSongWithUploadState(UploadState.FAILURE);
        m = messageFromFailure(mUserSongId, FailureReason.TOO_LONG);
      } else if (this.mUserSong.getAssetUrl() == null) { 
        
        if (isCancelled) return;
        
        // try to process, several tries
        int remainingTries = MAX_NUM_TRIES;
        // Starting at 3, a null URL loops while --remainingTries stays above 0. After two null
        // passes the count is 1, so the third null pass records SERVICE_UNAVAILABLE and the loop
        // exits.
        do {
          // get the upload url
          String uploadUrl;
          // An injected URL takes priority over the configured one.
          if (this.mUploadUrl != null) {
            uploadUrl = this.mUploadUrl;
          } else {
            uploadUrl = SlideshowBackendConfig.getServiceUploadUrl();
          }
          
          // if null, there's been a problem with the config
          if (uploadUrl == null) {
            // Clears the configured upload URL before the next pass asks for it again.
            SlideshowBackendConfig.clearUploadUrl();
            if (remainingTries == 1) {
              updateUserSongWithUploadState(UploadState.FAILURE);
              m = messageFromFailure(mUserSongId, FailureReason.SERVICE_UNAVAILABLE);
            }
          } else { 
            
            if (isCancelled) return;
          
            // try actual upload
            HttpResponse uploadResponse = null;
        
            // Upload to the service, then update the user song asset url
            remainingTries = 0;
            uploadResponse = uploadToAppService(mUserSong, uploadUrl);
            if (uploadResponse != null) {
              // process the response
              String assetUrl = processUploadResponse(uploadResponse);
              // The asset URL is persisted first; the state update then writes the same row again
              // with SUCCESS.
              if (assetUrl != null) {
                this.mUserSong.setAssetUrl(assetUrl);
                this.updateUserSong(mUserSong);
                // UploadUserSongOp succeeded. notify UI thread
                updateUserSongWithUploadState(UploadState.SUCCESS);
                m = messageFromSuccess(this.mUserSong.id);
              } else {
                updateUserSongWithUploadState(UploadState.FAILURE);
                // The service answered but gave no usable asset URL, so the status code picks the
                // reason.
                m = messageFromResponseFailure(uploadResponse, mUserSongId);
              }
            } else { 
              updateUserSongWithUploadState(UploadState.FAILURE);
              // A null response, whether from a missing file or a request exception, is reported
              // as SERVICE_UNAVAILABLE.
              m = messageFromResponseFailure(uploadResponse, mUserSongId);
            }
          }
        } while ( --remainingTries > 0);
      } else {
        updateUserSongWithUploadState(UploadState.SUCCESS);
        m = messageFromSuccess(this.mUserSongId);
      }
    }
    
    // We don't notify on cancelled and we don't notify if we have nothing !!!
    if (!isCancelled && m != null) {
      this.createErrorWithMessage(m);
      if (mHandler != null)
        mHandler.sendMessage(m);
    }
  }
  
  /**
   * Performs the upload to the service
   * 
   * @param userSong
   * @param appServiceUrl
   */
  protected HttpResponse uploadToAppService(final UserSong userSong, final String appServiceUrl) {
    
    // post to the target
    HttpClient httpclient;
    // An injected client wins; otherwise the inherited thread-safe client is used.
    if (this.mHttpClient != null)
      httpclient = this.mHttpClient;
    else 
      httpclient = getThreadSafeClient();
    HttpPost httppost = new HttpPost(appServiceUrl);

    // upload the file
    String fileToUpload = userSong.getLocalFullSizeUrl();
    
    File file = new File(fileToUpload);
    // Returning null here makes run report SERVICE_UNAVAILABLE.
    if (file != null && file.exists() == false) {
      ANLog.warn("File to upload does not exist: " + userSong.getLocalFullSizeUrl());
      return null;
    } 
   
    // Captured for the progress listener, which treats num as the bytes sent so far.
    final long fileSize = file.length();
    CustomMultipartEntity mpEntity = new CustomMultipartEntity(
        new CustomMultipartEntity.ProgressListener() {
            // Sends a message only when progress enters a higher 10% band. With fileSize 1,000,000
            // and num 250,000 the percent is 25 and the band is 2, so a move up from band 1
            // reports 25.
            int oldChunk = 0;
            int chunkSize = 10; // out of 100%, i.e. report messages every ChunkSize %
            @Override
            public void transferred(long num) {
              
              final int newPercent = (int)(( (float)num /  (float)fileSize ) * 100);
              final int newChunk = newPercent / chunkSize;
              
              if (newChunk > oldChunk)
                messageProgress( (int) ( ((float) num / (float) fileSize) * 100) );
              oldChunk = newChunk;
            }   
        });
    
    // Adding file upload to the request
    ContentBody cbFile = new FileBody(file, userSong.mimeType);
    // The whole file goes in one part named "Filedata", tagged with the song's MIME type.
    mpEntity.addPart("Filedata", cbFile);
    httppost.setEntity(mpEntity);

    // send the request
    HttpResponse uploadResponse = null;
    // Each listed exception is logged and swallowed, so callers see only a null response.
    try {
        uploadResponse = httpclient.execute(httppost);
    }  catch (ClientProtocolException e) {
        ANLog.warn("There was an exception: " + e.toString());
        e.printStackTrace();
    } catch (IOException e) {
        ANLog.warn("There was an exception: " + e.toString());
        e.printStackTrace();
    } catch (java.lang.IllegalStateException e) {
        ANLog.warn("There was an exception: " + e.toString());
        e.printStackTrace();
    }

    return uploadResponse;
  }
 
  /**
   * Performs the processing of the 'uploadResponse' from appService. Extracts and returns the asset url!
   * @param uploadResponse
   * @return
   */
  protected String processUploadResponse(HttpResponse uploadResponse) {
    String processedS3Url = null;
    // Only status 200 is parsed for an asset URL; every other code, 201 included, yields null.
    if (uploadResponse.getStatusLine().getStatusCode() == 200) {
      // convert the entity
      String uploadResponseBody = null;
      try {
        uploadResponseBody = EntityUtils.toString(uploadResponse.getEntity());
      } catch (ParseException e1) {
        ANLog.warn("There was an exception: " + e1.toString());
      } catch (IOException e1) {
        ANLog.warn("There was an exception: " + e1.toString());
      }
      UploadImageVisualOp.UploadResponseContainer uploadResponseDict = null;
      Gson gson = new Gson();
      // An unreadable body ends processing with null.
      if (uploadResponseBody == null) {
        return null;
      } 
      
      try {  
        // A malformed body is logged and leaves uploadResponseDict null, which again yields null.
        uploadResponseDict = gson.fromJson(uploadResponseBody, UploadImageVisualOp.UploadResponseContainer.class);
      } catch ( JsonSyntaxException e ) {
        ANLog.err("JSON is incorrectly formatted");
      }
      if (uploadResponseDict != null) {
        // Asks getObjectForKeys for the value at the path response, payload, asset, links, self,
        // and only a String there is accepted as the asset URL.
        Object processedS3UrlObject = SlideshowBackendUtil.getObjectForKeys(uploadResponseDict, new String[] { "response", "payload", "asset", "links", "self" });
        if (processedS3UrlObject != null && processedS3UrlObject instanceof String) {
          processedS3Url = (String)processedS3UrlObject;
        }
      }

    } else {
      // A 500 also raises a local network-error broadcast, which needs mContext to be non-null.
      if (uploadResponse.getStatusLine().getStatusCode() == 500) {
        Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
      }
      ANLog.warn("There was a problem with uploading ... " + uploadResponse.getStatusLine().getStatusCode());
    }
    return processedS3Url;
  }
  
  /**
   * Persist the local user song
   * 
   * @param userSong
   */
  protected void updateUserSong(UserSong userSong) {
    try { 
      // Writes mUserSong; run always passes that same object in. SQL failures are only logged.
      ORMHelper.userSongDao.updateUserSongOnly(mUserSong);
    } catch (SQLException e) {
      ANLog.warn("Could not update UserSong with id " + userSong.id + " ... got " + e.getLocalizedMessage());
    }
  }
  
  /**
   * Send progress message upstream
   * @param percent
   */
  protected void messageProgress(int percent) {
    // Runs on the uploading thread: arg1 is the song id and arg2 the percent from 0 to 100.
    // Nothing is sent when there is no Handler.
    if (mHandler != null) {
      Message m = Message.obtain();
      m.what = HandlerMessages.UploadUserSongProgress.ordinal();
      m.arg1 = mUserSongId;
      m.arg2 = percent;
      mHandler.sendMessage(m);
    }
  }
  
  /**
   * Build failure message for parent
   * 
   * @param userSongId 
   *                   the user song id for which we have failed
   * @param reason
   *               the reason we failed
   * @return
   */
  protected Message messageFromFailure(int userSongId, FailureReason reason) {
    // No extra information, so msg.obj is null and createErrorWithMessage adds no codec entry.
    return messageFromFailure(userSongId, reason, null);
  }
  
  /**
   * Build failure message for parent with additional info
   * 
   * @param userSongId
   * @param additionalInfo
   * @return
   */
  protected Message messageFromFailure(int userSongId, FailureReason reason, Object additionalInfo) {
    Message msg = Message.obtain();
    msg.what = HandlerMessages.UploadUserSongFailed.ordinal();
    msg.arg1 = userSongId;
    msg.arg2 = reason.ordinal();
    // Read back by createErrorWithMessage as an Integer codec ordinal whenever it is non-null.
    msg.obj = additionalInfo;
    return msg;
  }
  
  protected Message messageFromResponseFailure(HttpResponse resp, int userSongId) {
    Message msg = null;
    if (resp == null) {
      ANLog.warn("Unable to upload user song ... invalid parameters for processing service response.");
      msg = messageFromFailure(userSongId, FailureReason.SERVICE_UNAVAILABLE);
    } else { 
      msg = Message.obtain();
      msg.what = HandlerMessages.UploadUserSongFailed.ordinal();
      msg.arg1 = userSongId;
      FailureReason reason;
      int statusCode = resp.getStatusLine().getStatusCode();
      // 200 and 201 reach here only when the body gave no asset URL, so they map to UNKNOWN. Any
      // unlisted code, such as 404 or 500, is reported as BAD_REQUEST.
      switch (statusCode) {
      case HttpStatus.SC_OK:
      case HttpStatus.SC_CREATED:
        // this shouldn't occur
        reason = FailureReason.UNKNOWN;
        break;
      case HttpStatus.SC_BAD_REQUEST:
        reason = FailureReason.BAD_REQUEST;
        break;
      case HttpStatus.SC_SERVICE_UNAVAILABLE:
        reason = FailureReason.SERVICE_UNAVAILABLE;
        break;
      case HttpStatus.SC_UNAUTHORIZED:
        reason = FailureReason.UNAUTHORIZED;
        break;
      default:
        reason = FailureReason.BAD_REQUEST;
        break;
      }
      msg.arg2 = reason.ordinal();
    }
    return msg;
  }
  
  /**
   * Message successful upload
   * 
   * @param userSongId
   * @return
   */
  protected Message messageFromSuccess(int userSongId) {
    Message msg = Message.obtain();
    msg.what = HandlerMessages.UploadUserSongSucceeded.ordinal();
    msg.arg1 = userSongId;
    return msg;
  }
  
  protected void reloadUserSong() {
    try { 
      // A missing row or an SQLException leaves mUserSong null, which run reports as INVALID_SONG.
      mUserSong = ORMHelper.userSongDao.queryForId(mUserSongId);
    } catch (SQLException e) {
      ANLog.info("Could not load user song with id: " + mUserSongId);
      mUserSong = null;
    }
  }
  
  protected void updateUserSongWithUploadState(UploadState uploadState) {
    // Does nothing without a loaded song; write failures are only logged, so the stored state can
    // lag the message that is sent.
    if (mUserSong != null) {
      mUserSong.uploadState = uploadState;
      try { 
        ORMHelper.userSongDao.updateUserSongOnly(mUserSong);
      } catch (SQLException e) {
        ANLog.info("Could not update user song with id: " + mUserSongId);
      }
    }
  }
  
  /**
   * Any failure leaves mMetadata null, so the next codec or duration call tries loading again.
   */
  protected void loadMetadata(UserSong userSong) {
    if (ffmpegUtil != null) { 
      FfmpegUtil.ANAudioVideoMetadata m = null;
      try {
        m = ffmpegUtil.getMetaDataForAudioVideo(userSong.getLocalFullSizeUrl().toString());
      } catch (IOException e) {
        ANLog.warn("Could not get metadata for userSongId " + userSong.id + ", got ... " + e.getLocalizedMessage());
      } catch (InterruptedException e) {
        ANLog.warn("Could not get metadata " + userSong.id + ", got ... " + e.getLocalizedMessage());
      }
      mMetadata = m;
    } else {
      ANLog.warn("FfmpegUtil was null");
    }
  }
  

  
  protected AudioCodec codecOfUserSong(UserSong userSong) {
    
    if (mMetadata == null)
      loadMetadata(userSong); 
    
    String codecStr;
    AudioCodec c = null;
    // Matches ffmpeg codec-name prefixes, so "aac" maps to AAC and "pcm_s16le" to WAV. Any other
    // name becomes UNKNOWN, which is rejected.
    if (mMetadata != null) {
      codecStr = mMetadata.audioCodec;
      c = AudioCodec.UNKNOWN;
      if (codecStr == null) {
        c = AudioCodec.UNKNOWN;
      } else if (codecStr.startsWith("mp3")) {
        c = AudioCodec.MP3;
      } else if (codecStr.startsWith("aac")) {
        c = AudioCodec.AAC;
      } else if (codecStr.startsWith("alac")) {
        c = AudioCodec.ALAC;
      } else if (codecStr.startsWith("flac")) {
        c = AudioCodec.FLAC;
      } else if (codecStr.startsWith("pcm")) {
        c = AudioCodec.WAV;
      } else if (codecStr.startsWith("wma")) {
        c = AudioCodec.WMA;
      }
    } else {
      // The extension fallback returns null for unmatched names such as ".m4a", and isValidCodec
      // lets null through.
      String filename = userSong.getLocalFullSizeUrl();
      if (filename.endsWith(".mp3"))
        c = AudioCodec.MP3;
      else if (filename.endsWith(".flac"))
        c = AudioCodec.FLAC;
      else if (filename.endsWith(".wav"))
        c = AudioCodec.WAV;
      else if (filename.endsWith(".wma"))
        c = AudioCodec.WMA;
      else if (filename.endsWith(".m4p"))
        c = AudioCodec.DRM;
    }
    return c;
  }
  
  protected double filesizeOfUserSong(UserSong userSong) {
    // Returns -1 when there is no path or no file there.
    double size = -1;
    if (userSong != null && userSong.getLocalFullSizeUrl() != null) {
      File f = new File(userSong.getLocalFullSizeUrl());
      if (f.exists()) {
        size = (int)f.length();
      }
    }
    return size;
  }
  
  protected double durationOfUserSong(UserSong userSong) {
    if (mMetadata == null) { 
      loadMetadata(userSong);
    }
    // Returns -1 when metadata could not be loaded.
    return mMetadata != null ? mMetadata.durationTime : -1; 
  }
  
  protected boolean isValidCodec(AudioCodec codec) {
    // Only MP3, AAC, or an undetected codec (null) are accepted.
    return codec == AudioCodec.MP3 || codec == AudioCodec.AAC || codec == null;
  }
  
  protected void createErrorWithMessage(Message m) {
    if (mError != null) {
      // Relies on the enum orders used when the message was built. A failure rebuilds
      // additionalInfo from arg1, arg2 and obj, and any other message clears it.
      HandlerMessages hm = HandlerMessages.values()[m.what];
      if (hm == HandlerMessages.UploadUserSongFailed) {
        mError.additionalInfo = new HashMap<String, Object>();
        mError.additionalInfo.put("com.calrato.android.videoslideshow.songselector.util.kUSER_SONG_ID", m.arg1);
        mError.additionalInfo.put(FailureReason.class.toString(), FailureReason.values()[m.arg2]);
        if (m.obj != null) {
           mError.additionalInfo.put(AudioCodec.class.toString(), AudioCodec.values()[(Integer)m.obj]);
        }
      } else { 
        mError.additionalInfo = null;
      }
    }
  }

  @Override
  public String getOpKey() {
    // Built from the same handler, context and song id that equals compares, so ops that are equal
    // also share a key.
    String seedString = getClass().getPackage().getName() + "." + getClass().getName() + "." + mHandler + "." + mContext + "." + mUserSongId;
    return SlideshowBackendUtil.md5(seedString);
  }

  @Override
  public boolean equals(Object o) {
    boolean retval = false;
    // Both ops must be of the same concrete class; the handler and context go through safeEquals,
    // and the song ids must match.
    if (o != null && o.getClass().equals(this.getClass())) {
      UploadUserSongOp oCasted = (UploadUserSongOp)o;
      retval =  
            safeEquals(mHandler, oCasted.mHandler)
          && safeEquals(mContext, oCasted.mContext)
          && this.mUserSongId == oCasted.mUserSongId;
    }
    
    return retval;
  }
  
}
