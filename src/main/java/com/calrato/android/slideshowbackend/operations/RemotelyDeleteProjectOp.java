/*
 * Deletes one project on the remote service and then from the local database. run() loads the
 * project by projectId through ORMHelper.projectDao, saves it with isDeleting set, and sends an
 * HTTP DELETE to its uri via deleteProject and deleteRemoteProject. On success it posts a success
 * message to the handler and deletes the local row; on failure it clears isDeleting, saves again
 * and posts a failure message. getOpKey and equals both derive the op's identity from the handler
 * and projectId.
 */
package com.calrato.android.slideshowbackend.operations;

import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.Project;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;

public class RemotelyDeleteProjectOp extends AbstractControllableOp 
{
	
	/**
	 * May be null, in which case messageSuccess and messageFailure send nothing.
	 */
	private Handler handler = null;
	/**
	 * The no-arg constructor leaves this at -1, which run() passes unchanged to queryForId.
	 */
	protected int projectId = -1;
	public RemotelyDeleteProjectOp() 
	{
		this.handler = null;
		this.projectId = -1;
	}

	public RemotelyDeleteProjectOp(Handler aHandler, int aProjectId)
	{
		this.handler = aHandler;
		this.projectId = aProjectId;
	}
	
	public void run()
	{
		Project p = null;
		
		try
		{
			// A SQLException is only logged, so p stays null and run() takes the warning branch
			// below without touching the database.
			p = ORMHelper.projectDao.queryForId(projectId);
		}
		catch(SQLException e)
		{
			ANLog.warn("Project couldn't be fetched in RemotelyDeleteProjectOp.run(): " + projectId + "\nHere is the exception: " + e.getLocalizedMessage());
		}
		
		if(p == null)
		{
			ANLog.warn("Could not delete project in RemotelyDeleteProjectOp.run() ... was given a null or non-existent project. Here is the projectId: " + projectId);
		}
		else
		{
			ANLog.info("Deleting project with url: " + p.uri);
			// The flag is saved before the network call and reset on failure, so a stored row
			// keeps it set only while the request is pending.
			p.isDeleting = true;
			ORMHelper.projectDao.update(p);
			if(deleteProject(p))
			{
				// The success message is posted before the local row is deleted, so it carries
				// p.id while the row still exists.
				this.messageSuccess(p);
				ANLog.info("Successfully remotely deleted project with url: " + p.uri);
				//Remove the local copy once the remote delete succeeded
				ORMHelper.projectDao.delete(p);
			}
			else
			{
				p.isDeleting = false;
				ORMHelper.projectDao.update(p);
				this.messageFailure(p);
				ANLog.info("Failed to delete project with url: " + p.uri);
			}
		}
	}
	
	public boolean deleteProject(Project p)
	{
		// A project without a uri counts as a failed delete, so run() keeps its local row and
		// resets isDeleting.
		if(p.uri != null)
		{
			return deleteRemoteProject(p);
		}
		
		return false;
	}
	
	public boolean deleteRemoteProject(Project p)
	{
		boolean returnValue = true;

		// The access token check runs first; if it fails, no request is made and the method
		// returns false.
		if(SlideshowBackendUtil.ensureAccessTokenExists() && p != null && p.uri != null)
		{
			//First delete remote
			Gson gson = new Gson();
			HttpClient deleteProjectClient = AbstractControllableOp.getThreadSafeClient();
			HttpDelete deleteProjectReq = new HttpDelete(p.uri);
			
			SlideshowBackendUtil.addStandardHeaders(deleteProjectReq);
			
			HttpResponse deleteProjectResp;
			HttpEntity deleteResponseEntity = null;
			
			try
			{
				deleteProjectResp = deleteProjectClient.execute(deleteProjectReq);
				deleteResponseEntity = deleteProjectResp.getEntity();
				
				SlideshowBackendUtil.logRequestAndResponse("deleteRemoteProject() request", deleteProjectReq, "Delete: " + p.uri, deleteProjectResp, null);
				
				//204 on success, 410 or 404 if it was already deleted
				if(deleteProjectResp.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
				{
					ANLog.info("The project was deleted: " + p);
					returnValue = true;	
				}
				else if(deleteProjectResp.getStatusLine().getStatusCode() == HttpStatus.SC_GONE || deleteProjectResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
				{
					ANLog.info("The project has already been deleted elsewhere: " + p);
					returnValue = true;
				}
				else
				{
					// Any other status, for example 500, returns false; a null entity is only
					// distinguished in the log message.
					if(deleteResponseEntity == null)
					{
						ANLog.warn("Couldn't connect to app service: " + p);
					}
					else
					{
						ANLog.warn("Could not delete existing project: " + p);
					}
					
					returnValue = false;
				}
			}
			catch (UnsupportedEncodingException e)
			{
				ANLog.warn("UnsupportedEncodingException: " + e.getLocalizedMessage());
				returnValue = false;
			}
			catch (ClientProtocolException e)
			{
				ANLog.warn("ClientProtocolException: " + e.getLocalizedMessage());
				returnValue = false;
			}
			catch (IOException e)
			{
				ANLog.warn("IOException: " + e.getLocalizedMessage());
				returnValue = false;
			}
			finally
			{
				// Consuming the entity in finally releases the connection back to the shared
				// client even when the status check or logging fails.
				if(deleteResponseEntity != null)
				{
					try{deleteResponseEntity.consumeContent();}catch(IOException e){e.printStackTrace();}
				}
			}
		}
		else
		{
			returnValue = false;
		}

		return returnValue;
	}
	
	
	public class DeleteProjectResponse
	{
		public HashMap<String,HashMap> response;
	}
	
	protected void messageSuccess(Project p)
	{
		if(this.handler != null)
		{
			// The message's what is the enum ordinal and arg1 is the project id; arg2 is fixed at
			// -1.
			Message msg = Message.obtain(this.handler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteDeleteSuccess.ordinal(), p.id, -1);
			this.handler.sendMessage(msg);
		}
	}
	
	protected void messageFailure(Project p)
	{
		if(this.handler != null)
		{
			Message msg = Message.obtain(this.handler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteDeleteFailure.ordinal(), p.id, -1);
			this.handler.sendMessage(msg);
		}
	}
	
	@Override
	public String getOpKey() 
	{
		// The handler's string form is part of the seed, so the same projectId with different
		// handlers gives different keys; the MD5 digest keeps the key a fixed length.
		String seedString = getClass().getPackage().getName() + "." + this.getClass().getName() + "." + this.handler + "." + this.projectId;
		return SlideshowBackendUtil.md5(seedString);
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean e = false;

		// Requires the exact same class, so an instance of a subclass never equals this op.
		if(o != null && o.getClass().equals(this.getClass()))
		{
			RemotelyDeleteProjectOp oCasted = (RemotelyDeleteProjectOp)o;
			
			if(this.safeEquals(this.handler, oCasted.handler) &&
					this.projectId == oCasted.projectId)
			{
				e = true;
			}
		}
		
		return e;
	}
}
