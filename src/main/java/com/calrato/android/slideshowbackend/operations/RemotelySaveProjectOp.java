/*
 * Pushes one locally stored slideshow project to a remote HTTP API and reports the outcome. run
 * loads the project by id, and saveProject chooses a POST to the projects endpoint when the
 * project has no uri, or a PUT to its uri otherwise. Both paths send the same JSON body, built by
 * buildRequestBodyForProject and buildVisualsSection. After a successful reply, the edit number
 * and self link parsed from it are written back through the project DAO, so the next save starts
 * from the server's values. The outcome reaches an optional Handler as a success or failure
 * message carrying the project id.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserCapability;
import com.calrato.android.slideshowbackend.model.Visual;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RemotelySaveProjectOp
  extends AbstractControllableOp
{
  private Context context;
  /**
   * When this stays null, messageSuccess and messageFailure send nothing, so the op still saves
   * but reports to no one.
   */
  private Handler handler = null;
  /**
   * Stays -1 when the no-argument constructor is used, so run would query the DAO for id -1.
   */
  protected int projectId = -1;
  
  
  /**
   * Gson target for save replies: everything under the top-level "response" key is parsed into
   * nested maps, and values are then read by key path through
   * SlideshowBackendUtil.getObjectForKeys.
   */
  public class SaveProjectResponse
  {
    public HashMap<String, HashMap> response;
  }
  
  /**
   * Compared case-insensitively as a substring of a 400 reply body in updateRemoteProject; a match
   * makes the project get recreated remotely with a POST.
   */
  public static final String PROJECT_FROZEN_ERROR = "Manifest is frozen and cannot be further modified";
  
  /**
   * Leaves handler null, context null and projectId at -1.
   */
  public RemotelySaveProjectOp(){}
  
  public RemotelySaveProjectOp(Handler aHandler, int aProjectsId, Context c)
  {
    this.handler = aHandler;
    this.projectId = aProjectsId;
    this.context = c;
  }
  
  @Override
  public void run()
  {
    Project p = null;
    try
    {
      p = ORMHelper.projectDao.queryForId(this.projectId);
    }
    catch (SQLException e)
    {
      // A query failure is only logged; p stays null and the null branch below handles it.
      ANLog.warn("Project couldn't be fetched in RemotelySaveProjectOp.run(): " + this.projectId + "\nHere is the exception: " + e.getLocalizedMessage());
    }
    
    if (p == null)
    {
      // On this branch neither messageSuccess nor messageFailure runs, so a listening handler gets
      // no message at all.
      ANLog.warn("Could not save project in RemotelySaveProjectOp.run() ... was given a null or non-existent project. Here is the projectId: " + this.projectId);
    }
    else if (saveProject(p))
    {
      messageSuccess(p);
    }
    else
    {
      messageFailure(p);
    }
  }
  
  /**
   * Saves the project remotely, either for first time or for if already saved.
   * @param p Project to save remotely
   * @return T if successful, F if not
   */
  public boolean saveProject(Project p)
  {
    boolean toReturn = false;
    // A null uri means the project has no remote copy yet, so it is created; any stored uri is PUT
    // to directly.
    if (p.uri == null) {
      toReturn = createNewRemoteProject(p);
    } else {
      toReturn = updateRemoteProject(p);
    }
    return toReturn;
  }
  
  /**
   * Creates a project remotely for the first time (e.g. there is no uri stored)
   * @param p Project to save remotely
   * @return T if successful, F if not
   */
  public boolean createNewRemoteProject(Project p)
  {
    boolean saveSuccess = false;
    
    if (!SlideshowBackendUtil.ensureAccessTokenExists())
    {
      // Without an access token no request is built or sent, and the caller sees a plain failure.
      return false;
    }
    
    HashMap requestBody = buildRequestBodyForProject(p);
    Gson gson = new Gson();
    
    String requestBodyStr = gson.toJson(requestBody);
    HttpClient saveProjectHttpClient = getThreadSafeClient();
    HttpPost saveProjectReq = new HttpPost(SlideshowBackendConfig.getProjectsEndpoint());
    SlideshowBackendUtil.addStandardHeaders(saveProjectReq);
    
    // Declared outside the try so the finally block can release the reply entity even when parsing
    // or the DAO call throws later.
    HttpEntity saveResponseEntity = null;
    try
    {
      saveProjectReq.setEntity(new StringEntity(requestBodyStr, "UTF-8"));
      HttpResponse saveProjectResp = saveProjectHttpClient.execute(saveProjectReq);
      saveResponseEntity = saveProjectResp.getEntity();
      // The body is read once into a string and reused for logging and Gson parsing.
      String saveResponseBody = EntityUtils.toString(saveProjectResp.getEntity());
      
      // For debugging
      SlideshowBackendUtil.logRequestAndResponse("createNewRemoteProject() request", saveProjectReq, requestBodyStr, saveProjectResp, saveResponseBody);
      
      // If the save goes through successfully ...
      if (saveProjectResp.getStatusLine().getStatusCode() == 201)
      {
        // Parse the response to get the manifest's edit number, and update the project with that
        SaveProjectResponse respObj = gson.fromJson(saveResponseBody, SaveProjectResponse.class);
        
        int newEditNumber = getEditNumberFromSaveResponse(respObj);
        if (newEditNumber < 0)
        {
          // -1 is the sentinel from getEditNumberFromSaveResponse. Throwing IOException jumps to
          // the IOException catch, which only logs, so saveSuccess stays false.
          throw new IOException("Could not parse out an edit number from response after saving project remotely");
        }
        
        String projectUri = getProjectUriFromSaveResponse(respObj);
        if (projectUri == null)
        {
          throw new IOException("Could not parse out a project link from response after saving project remotely");
        }
        
        // The DAO is updated only after both values parse, so a 201 missing either field leaves
        // the local project's remote info unchanged.
        ORMHelper.projectDao.updateProjectAfterRemoteSave(p, newEditNumber, projectUri);
        
        // Save was sucessful
        saveSuccess = true;
      }
      else
      // If there's an internal server error ...
      if (saveProjectResp.getStatusLine().getStatusCode() == 500)
      {
        // Report the network error to local listeners
        Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
        // Only a 500 is broadcast to local listeners; any other status besides 201 just falls
        // through to the warning below.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
      }
      
      // Covers both the 500 case and every other non-201 status.
      if (!saveSuccess)
      {
        ANLog.warn("Could not save project: " + p + "\n\nGot the following status code: " + saveProjectResp.getStatusLine() + "\nHere is the response body: " + saveResponseBody);
      }
    }
    catch (UnsupportedEncodingException ex)
    {
      ANLog.warn("UnsupportedEncodingException: " + ex.getLocalizedMessage());
    }
    catch (ClientProtocolException ex)
    {
      ANLog.warn("ClientProtocolException: " + ex.getLocalizedMessage());
    }
    catch (IOException ex)
    {
      ANLog.warn("IOException: " + ex.getLocalizedMessage());
    }
    catch (JsonParseException ex)
    {
      ANLog.warn("JsonParseException: " + ex.getLocalizedMessage());
    }
    finally
    {
      // Consuming the entity releases the underlying connection back to the client.
      if (saveResponseEntity != null)
      {
        try
        {
          saveResponseEntity.consumeContent();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    return saveSuccess;
  }
  
  /**
   * Updates project remotely once it's already been saved at least once.
   * @param p Project to save remotely
   * @return T if successful, F if not
   */
  public boolean updateRemoteProject(Project p)
  {
    boolean toReturn = false;
    
    // A missing token, null project or missing uri all return false without a request.
    if (SlideshowBackendUtil.ensureAccessTokenExists() && p != null && p.uri != null)
    {
      HashMap requestBody = buildRequestBodyForProject(p);
      Gson gson = new Gson();
      
      String requestBodyStr = gson.toJson(requestBody);
      HttpClient saveProjectHttpClient = getThreadSafeClient();
      HttpPut saveProjectReq = new HttpPut(p.uri);
      SlideshowBackendUtil.addStandardHeaders(saveProjectReq);
      
      HttpEntity saveResponseEntity = null;
      try
      {
        saveProjectReq.setEntity(new StringEntity(requestBodyStr, "UTF-8"));
        HttpResponse saveProjectResp = saveProjectHttpClient.execute(saveProjectReq);
        saveResponseEntity = saveProjectResp.getEntity();
        String saveResponseBody = EntityUtils.toString(saveProjectResp.getEntity());
        
        SlideshowBackendUtil.logRequestAndResponse("updateRemoteProject() request", saveProjectReq, requestBodyStr, saveProjectResp, saveResponseBody);
        
        // On an edit number conflict, take over the remote edit number and retry once
        if (saveProjectResp.getStatusLine().getStatusCode() == 409)
        {
          // A 409 body is parsed for the server's current edit number so the request can be resent
          // against it.
          SaveProjectResponse respObj = gson.fromJson(saveResponseBody, SaveProjectResponse.class);
          // Parse the response to get the manifest's edit number, and update the local project with that
          int newEditNumber = getEditNumberFromSaveResponse(respObj);
          if (newEditNumber != p.editCountRemote)
          {
            // The body is rebuilt from p after this call, so the retry carries whatever edit
            // number p holds once the DAO has updated it.
            ORMHelper.projectDao.updateProjectAfterRemoteSave(p, newEditNumber, p.uri);
          }
          
          requestBody = buildRequestBodyForProject(p);
          requestBodyStr = gson.toJson(requestBody);
          // A new HttpPut with fresh headers and entity is built for the retry instead of reusing
          // the first request.
          saveProjectReq = new HttpPut(p.uri);
          SlideshowBackendUtil.addStandardHeaders(saveProjectReq);
          saveProjectReq.setEntity(new StringEntity(requestBodyStr, "UTF-8"));
          // The retry happens only once: its reply falls through to the status checks below, so a
          // second 409 ends up in the warning branch and returns false.
          saveProjectResp = saveProjectHttpClient.execute(saveProjectReq);
          saveResponseEntity = saveProjectResp.getEntity();
          saveResponseBody = EntityUtils.toString(saveProjectResp.getEntity());
          SlideshowBackendUtil.logRequestAndResponse("updateRemoteProject() retry after edit number reset", saveProjectReq, requestBodyStr, saveProjectResp, saveResponseBody);
          
        }
        
        // Updates succeed with 200, while creation in createNewRemoteProject expects 201.
        if (saveProjectResp.getStatusLine().getStatusCode() == 200)
        {
          // If the save goes through successfully ...
          
          // Parse the response to get the manifest's edit number, and update the project with that
          SaveProjectResponse respObj = gson.fromJson(saveResponseBody, SaveProjectResponse.class);
          int newEditNumber = getEditNumberFromSaveResponse(respObj);
          
          if (newEditNumber < 0)
          {
            throw new IOException("Could not parse out an edit number from response after saving project remotely");
          }
          
          String projectUri = getProjectUriFromSaveResponse(respObj);
          if (projectUri == null)
          {
            throw new IOException("Could not parse out a project link from response after saving project remotely");
          }
          
          ORMHelper.projectDao.updateProjectAfterRemoteSave(p, newEditNumber, projectUri);
          
          // Save was sucessful
          toReturn = true;
        }
        else
        // If the project is "frozen" ...
        if (saveProjectResp.getStatusLine().getStatusCode() == 400)
        {
          if (saveResponseBody != null)
          {
            if (saveResponseBody.toLowerCase().contains(RemotelySaveProjectOp.PROJECT_FROZEN_ERROR.toLowerCase()))
            {
              // Remote save info is cleared first because createNewRemoteProject builds its body
              // from p and then stores the new link and edit number over it. Its own reply entity
              // is released in its own finally block.
              p.clearRemoteSaveInfoForProject();
              
              // Go ahead and re-save the project after clearing saved info
              toReturn = createNewRemoteProject(p);
            }
          }
        }
        else
        {
          ANLog.warn("Could not save existing project: " + p + "\n\nGot the following status code: " + saveProjectResp.getStatusLine() + "\nHere is the response body: " + saveResponseBody);
        }
      }
      catch (UnsupportedEncodingException ex)
      {
        ANLog.warn("UnsupportedEncodingException: " + ex.getLocalizedMessage());
      }
      catch (ClientProtocolException ex)
      {
        ANLog.warn("ClientProtocolException: " + ex.getLocalizedMessage());
      }
      catch (IOException ex)
      {
        ANLog.warn("IOException: " + ex.getLocalizedMessage());
      }
      catch (JsonParseException ex)
      {
        ANLog.warn("JsonParseException: " + ex.getLocalizedMessage());
      }
      finally
      {
        if (saveResponseEntity != null)
        {
          try
          {
            saveResponseEntity.consumeContent();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    
    return toReturn;
  }
  
  /**
   * Provides project's uri (e.g. links.self field), parsed from the save project request response.
   * @param resp The save project's response object
   * @return Project's links.self uri, or null if it couldn't be found.
   */
  public String getProjectUriFromSaveResponse(SaveProjectResponse resp)
  {
    String projectUri = null;
    // Walks response.payload.project.links.self; a missing key or a non-String value both give
    // null.
    Object projectUriParsed = SlideshowBackendUtil.getObjectForKeys(resp, "response", "payload", "project", "links", "self");
    if (projectUriParsed != null && projectUriParsed instanceof String)
    {
      projectUri = (String)projectUriParsed;
    }
    return projectUri;
  }
  
  /**
   * Provides updated edit number parsed from the save project request's response.
   * @param resp The save project's response Object
   * @return The updated edit number, or -1 if value couldn't be found.
   */
  public int getEditNumberFromSaveResponse(SaveProjectResponse resp)
  {
    int newEditNumber = -1;
    // Gson parses JSON numbers inside untyped maps as Double, so an edit number of 7 arrives as
    // 7.0 and intValue gives 7. Any missing or non-numeric value gives -1.
    Object editNumberParsed = SlideshowBackendUtil.getObjectForKeys(resp, "response", "payload", "project", "metadata", "edit_number");
    if (editNumberParsed != null && editNumberParsed instanceof Double)
    {
      newEditNumber = ((Double)editNumberParsed).intValue();
    }
    return newEditNumber;
  }
  
  /**
   * Function to send a message about the successful save of the project
   */
  protected void messageSuccess(Project p)
  {
    if (handler != null)
    {
      // what is the enum ordinal, so receivers must compare against
      // ProjectRemoteSaveSuccess.ordinal(); arg1 carries the project id, and arg2 is always -1.
      Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteSaveSuccess.ordinal(), p.id, -1);
      handler.sendMessage(msg);
    }
  }
  
  /**
   * Same message shape as messageSuccess, but with the ProjectRemoteSaveFailure ordinal.
   */
  protected void messageFailure(Project p)
  {
    if (handler != null)
    {
      Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteSaveFailure.ordinal(), p.id, -1);
      handler.sendMessage(msg);
    }
  }
  
  /**
   * Returns an object corresponding to the json data that should be sent as the value for the "visuals" key.
   * @param p Project to build the visuals section for
   * @return ArrayList<HashMap> value for "visuals" key in project save request
   */
  protected ArrayList<HashMap> buildVisualsSection(Project p)
  {
    // didSetCoverImage latches to true once any included image or footage visual is flagged as
    // cover. firstEligibleCoverVisual remembers the first included image or footage entry, as a
    // fallback cover.
    boolean didSetCoverImage = false;
    int firstEligibleCoverVisual = -1;
    ArrayList<HashMap> visuals = new ArrayList<HashMap>();
    List<Visual> visualObjs = ORMHelper.visualDao.queryForVisuals(p);
    
    for (Visual v : visualObjs)
    {
      if (v instanceof ImageVisual)
      {
        ImageVisual imgVis = (ImageVisual)v;
        // Images without an appServiceUrl are left out entirely and cannot become the cover.
        if (imgVis.appServiceUrl != null)
        {
          HashMap visualInfo = new HashMap();
          visualInfo.put("spotlit", imgVis.spotlight);
          visualInfo.put("type", "image");
          visualInfo.put("cover", imgVis.isCover);
          visualInfo.put("source_url", imgVis.appServiceUrl);
          // The cast applies to rotationDegrees before integer division, so 270 degrees gives 3
          // quarter turns and 45 degrees gives 0.
          visualInfo.put("rotation", (int)imgVis.rotationDegrees / 90);
          if (imgVis.caption != null)
          {
            visualInfo.put("caption", imgVis.caption);
          }
          visuals.add(visualInfo);
          
          // Once true, the flag is never reset; only the first cover flag seen matters.
          if (!didSetCoverImage && !imgVis.isCover)
          {
            didSetCoverImage = false;
          }
          else
          {
            didSetCoverImage = true;
          }
          
          if (firstEligibleCoverVisual < 0)
          {
            // Indexes into visuals, not visualObjs. Skipped images and included title cards shift
            // positions, so the index must match the list being sent.
            firstEligibleCoverVisual = visuals.size() - 1;
          }
        }
      }
      else
      if (v instanceof TextVisual)
      {
        // Title cards are always included and never count as cover candidates.
        TextVisual textVis = (TextVisual)v;
        HashMap visualInfo = new HashMap();
        visualInfo.put("spotlit", textVis.spotlight);
        visualInfo.put("type", "title_card");
        visualInfo.put("h1", textVis.heading);
        visualInfo.put("h2", textVis.subheading);
        visuals.add(visualInfo);
      }
      else
      if (v instanceof FootageVisual)
      {
        FootageVisual footageVis = (FootageVisual)v;
        // Footage without an appServiceUrl is skipped, just like images.
        if (footageVis.appServiceUrl != null)
        {
          HashMap visualInfo = new HashMap();
          visualInfo.put("type", "footage");
          visualInfo.put("source_url", footageVis.appServiceUrl);
          visualInfo.put("cover", footageVis.isCover);
          // Footage always starts at 0 and plays for its stored duration.
          visualInfo.put("start_time", 0);
          visualInfo.put("duration", footageVis.duration);
          visualInfo.put("rotation", (int)footageVis.rotationDegrees / 90);
          if (footageVis.muted)
          {
            visualInfo.put("audio_mix", "none");
          }
          else
          {
            visualInfo.put("audio_mix", "mix");
          }
          visuals.add(visualInfo);
        
          if (!didSetCoverImage && !footageVis.isCover)
          {
            didSetCoverImage = false;
          }
          else
          {
            didSetCoverImage = true;
          }
          
          if (firstEligibleCoverVisual < 0)
          {
            firstEligibleCoverVisual = visuals.size() - 1;
          }
        }
      }
    }
    
    // Example: visuals [title card, image A, footage B], neither flagged as cover.
    // firstEligibleCoverVisual is 1, so image A is sent with cover true. With no image or footage
    // included, no cover is set.
    if (!didSetCoverImage && firstEligibleCoverVisual >= 0)
    {
      visuals.get(firstEligibleCoverVisual).put("cover", true);
    }
    
    return visuals;
  }
  
  /* Builds the json request body (metadata and manifest) for saving the given project. */
  protected HashMap buildRequestBodyForProject(Project p)
  {
    // Shape sent: {"project": {"metadata": {title, edit_number}, "manifest": {postroll, sections,
    // short, style}}}.
    HashMap project = new HashMap();
    HashMap metadata = new HashMap();
    project.put("metadata", metadata);
    HashMap manifest = new HashMap();
    project.put("manifest", manifest);
    
    String title = p.title;
    if (title == null)
    {
      // A null title is sent as an empty string rather than omitted.
      title = "";
    }
    
    metadata.put("title", title);
    // The current remote edit count goes into every save; the 409 branch in updateRemoteProject
    // refreshes it before resending.
    metadata.put("edit_number", p.editCountRemote);
    
    HashMap postroll = new HashMap();
    // Called before userDao is used below; its return value is not needed here.
    ORMHelper.getDefaultOrmHelper();
    User currentUser = ORMHelper.userDao.getCurrentUser();
    // A missing user or one without the hide-logo entitlement gets the consumer_no_credits
    // postroll.
    if (currentUser != null && currentUser.hasEntitlement(UserCapability.ENTITLEMENT_HIDE_LOGO))
    {
      postroll.put("template", "white_label");
    }
    else
    {
      postroll.put("template", "consumer_no_credits");
    }
    
    manifest.put("postroll", postroll);
    
    ArrayList<HashMap> sections = new ArrayList<HashMap>();
    HashMap firstSection = new HashMap();
    Song projectSong = p.getSong();
    if (projectSong != null)
    {
      HashMap firstSectionAudio = new HashMap();
      // "audio" is put last, so a DatabaseException from any song accessor drops the whole audio
      // entry while the section is still sent with its visuals.
      try
      {
        firstSectionAudio.put("source_url", projectSong.getAssetUrl());
        firstSectionAudio.put("start_time", 0.0);
        if (projectSong.getTitle() != null)
        {
          firstSectionAudio.put("title", projectSong.getTitle());
        }
        if (projectSong.getArtist() != null)
        {
          firstSectionAudio.put("artist", projectSong.getArtist());
        }
        firstSection.put("audio", firstSectionAudio);
      }
      catch (ORMHelper.DatabaseException e)
      {
        ANLog.err("Encountered an error while trying to construct audio section of project. Skipping creation of audio section ...");
      }
    }
    
    ArrayList<HashMap> firstSectionVisuals = buildVisualsSection(p);
    firstSection.put("visuals", firstSectionVisuals);
    
    // The manifest always holds exactly one section, containing the project's audio and all of its
    // visuals.
    sections.add(firstSection);
    
    manifest.put("sections", sections);
    
    boolean isShort = false;
    User currUser = ORMHelper.userDao.getCurrentUser();
    // With no current user, short stays false and the save still proceeds.
    if (currUser == null)
    {
      ANLog.err("current user is null and should not be");
    }
    else
    {
      isShort = currUser.isRestrictedToShortRenders();
    }
    manifest.put("short", isShort);
    
    Style style = ORMHelper.styleDao.getStyleById(p.styleId);
    if (style != null)
    {
      manifest.put("style", style.name);
    }
    else
    {
      // An unknown or missing style id falls back to "original".
      manifest.put("style", "original");
    }
    
    HashMap requestBody = new HashMap();
    requestBody.put("project", project);
    
    return requestBody;
  }
  
  @Override
  public String getOpKey()
  {
    // The key is the MD5 of the class name, the handler's toString and projectId, so two ops for
    // the same handler and project share a key. getName already includes the package, so the
    // package name appears twice in the seed.
    String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() +
      "." + handler + "." + projectId;
    return SlideshowBackendUtil.md5(seedString);
  }
  
  @Override
  public boolean equals(Object o)
  {
    boolean toReturn = false;
    // Matches on exact runtime class, handler and projectId, the same inputs getOpKey uses.
    // Context is ignored, so ops that differ only by context compare equal.
    if (o != null && o.getClass().equals(this.getClass()))
    {
      RemotelySaveProjectOp oCasted = (RemotelySaveProjectOp)o;
      if (safeEquals(this.handler, oCasted.handler) && this.projectId == oCasted.projectId)
      {
        toReturn = true;
      }
    }
    
    return toReturn;
  }
}
