package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;

/**
 * Runnable object that allows for asynchronous attempt to delete projects marked for deletion and cleanup image
 * and footage visuals for Finished projects.
 *
 * The projects will be deleted remotely using a HTTP DELETE request to the Calrato service.
 *
 */
public class CleanupProjectsOp extends AbstractControllableOp {
    
    /** Handler to message upon completion of op */
    protected Handler handler;
    
    /**
     * Static so that the static deleteProject can broadcast through it. Each new op replaces the
     * value for every instance.
     */
    private static Context context;
    
    /**
     * CTOR
     * @param aHandler Handler used to message the caller at the end of op
     * @param aContext Context used to broadcast network errors
     */
    public CleanupProjectsOp(Handler aHandler, Context aContext) {
        handler = aHandler;
        context = aContext;
    }

    @Override
    public void run() {
        // Success is always messaged afterwards. A project whose remote delete did not succeed is
        // left in the database as it was.
        deleteProjectsMarkedForDeletion();
        
        messageSuccess();
    }
    
    /**
     * Issues a DELETE request for all Projects of the current user that are marked for deletion,
     * then deletes the image and footage visuals of finalized projects from the database
     * and removes orphaned footage files.
     * Once a project is successfully deleted from the server, it is also purged locally so that
     * the marked for deletion project will not interfere with queries
     * that are intended to query for currently active, pending, or finished projects.
     */
    public void deleteProjectsMarkedForDeletion() {
        
        User user = ORMHelper.userDao.getCurrentUser();
        // With no current user nothing is cleaned, including the visuals of finished projects.
        if(user != null) {
            List<Project> projectsToDelete = ORMHelper.projectDao.queryForProjectMarkedForDeletion(user);
            for(Project proj : projectsToDelete) {
                deleteProject(proj);
            }
            
            List<ImageVisual> imageVisualsToClean = ORMHelper.imageVisualDao.queryForFinalizedProjectImageVisuals();
            for(ImageVisual imageVisual : imageVisualsToClean) {
                ORMHelper.imageVisualDao.delete(imageVisual);
            }
            
            List<FootageVisual> footageVisualsToClean = ORMHelper.footageVisualDao.queryForFinalizedProjectFootageVisuals();
            for(FootageVisual footageVisual : footageVisualsToClean) {
                ORMHelper.footageVisualDao.delete(footageVisual);
            }
            // Called after the footage rows above are deleted, so files freed by those deletes are
            // part of this pass.
            FootageVisual.deleteOrphanedFootageFiles();
        }
    }
    
    /**
     * Attempts to delete a given project from the application service.  If the project was never
     * persisted remotely, or the service confirms it is gone, its visuals are deleted and the
     * project is purged locally.
     * @param p The Project object to delete either locally or remotely
     * @return always false
     */
    public static boolean deleteProject(Project p) {
        
        // The project is removed locally only when it has no uri or the server confirms removal.
        // Any other outcome keeps the project and its visuals.
        boolean readyToDeleteLocally = false;
        
        // Project hasn't even been persisted yet so just go ahead
        // and delete from database.
        if(p.uri == null) {
            readyToDeleteLocally = true;
        }
        
        // Without an access token the request is skipped, so a project that has a uri is kept.
        if(p.uri != null && SlideshowBackendUtil.ensureAccessTokenExists()) {
            HttpClient client = getThreadSafeClient();
            HttpDelete deleteProjectReq = new HttpDelete(p.uri);
            SlideshowBackendUtil.addStandardHeaders(deleteProjectReq);
            
            HttpResponse deleteProjResponse = null;
            HttpEntity deleteResponseEntity = null;
            boolean wasErrorCaught = false;
            try {
                // Blocks the calling thread until the server answers.
                deleteProjResponse = client.execute(deleteProjectReq);
                
                int responseStatus = deleteProjResponse.getStatusLine().getStatusCode();
                
                SlideshowBackendUtil.logRequestAndResponse("deleteProject() request", deleteProjectReq, "", deleteProjResponse, "");
                
                // If the app service responds with HTTP 410 (gone), HTTP 204 (no content) 
                // or HTTP 404 (wasn't found), 
                // then the delete operation was sucessfully received and we should
                // also "remove" the project locally.
                if(responseStatus == HttpURLConnection.HTTP_GONE 
                        || responseStatus == HttpURLConnection.HTTP_NO_CONTENT 
                        || responseStatus == HttpURLConnection.HTTP_NOT_FOUND) {
                    // 404 and 410 count as success because the server no longer holds the project
                    // either way, so retrying could never succeed.
                    readyToDeleteLocally = true;
                }
                // A 500 also notifies local receivers of a network error, and the project is kept.
                if(deleteProjResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
                    Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (UnsupportedEncodingException e) {
                ANLog.warn("UnsupportedEncodingException: " + e.getLocalizedMessage());
                wasErrorCaught = true;
            } catch (ClientProtocolException e) {
                ANLog.warn("ClientProtocolException: " + e.getLocalizedMessage());
                wasErrorCaught = true;
            } catch (IOException e) {
                ANLog.warn("IOException: " + e.getLocalizedMessage());
                wasErrorCaught = true;
            } finally {
                if(wasErrorCaught) {
                    if ((deleteResponseEntity != null)) {
                        try {
                            deleteResponseEntity.consumeContent();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } // if(p.uri != null && ensureAccessTokenExists()) 
        
        // Delete the visuals belonging to the project
        if (readyToDeleteLocally) {
            // Visuals are removed before the project, so no visual rows remain for a purged
            // project.
            deleteImageVisualsForProject(p);
            deleteFootageVisualsForProject(p);
        }
        
        // Trigger a local purge of the project
        if(readyToDeleteLocally) {
            ORMHelper.projectDao.purgeProjectLocally(p);
        }
        
        return false;
    }


    /**
     * Deletes each ImageVisual of the given project from the database.
     * @param p Project object whose ImageVisuals should be deleted
     */
    protected static void deleteImageVisualsForProject(Project p) {
        List<ImageVisual> imgVisuals = ORMHelper.imageVisualDao.queryForImageVisuals(p);
        for(ImageVisual imgVis : imgVisuals) {
            // Null entries in the query result are skipped.
            if(imgVis != null) {
                ORMHelper.imageVisualDao.delete(imgVis);
            }
        }
    }
    
    
    /**
     * Deletes each FootageVisual of the given project from the database.
     * 
     * @param p Project object whose FootageVisuals should be deleted
     */
    protected static void deleteFootageVisualsForProject(Project p) {
        List<FootageVisual> footageVisuals = ORMHelper.footageVisualDao.queryForFootageVisuals(p);
        for (FootageVisual footageVis : footageVisuals) {
            if(footageVis != null) {
                ORMHelper.footageVisualDao.delete(footageVis);
            }
        }
    }


    /**
     * Sends a message to the Handler that this op has finished cleaning up deleted projects.
     */
    protected void messageSuccess() {
        if (handler != null) {
            // The message "what" is the enum ordinal, so reordering AppServiceOpMessages changes
            // the value the handler receives.
            Message msg = Message.obtain(handler, AppServiceOpMessages.CleanupDeletedProjectsFinished.ordinal());
            handler.sendMessage(msg);
        }
    }

    @Override
    public String getOpKey() {
        // The key depends only on the class and the handler. It matches equals, which compares
        // only handlers.
        String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." + handler;
        return SlideshowBackendUtil.md5(seedString);
    }
    
    @Override
    public boolean equals (Object o) {
        boolean result = false;
        
        if ( o != null){
            if(o.getClass().equals(getClass())){
                CleanupProjectsOp oCasted = (CleanupProjectsOp)o;
                result = safeEquals(this.handler, oCasted.handler);
            }
        }
        
        return result;
    }
}
