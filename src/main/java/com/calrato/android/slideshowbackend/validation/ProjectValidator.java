/*
 * Checks whether a project is ready for preview and returns user-facing messages, one per problem
 * found. An empty list means the project passes. validateForPreview runs its checks in a fixed
 * order and, for a non-null project, runs every one of them, so several messages can come back
 * together. The helpers it calls query the project's image and footage visuals through the ORM
 * DAOs, test their remote URLs, and inspect the project's song. Each helper runs its own queries,
 * so the visual lists are fetched more than once per validation.
 */
package com.calrato.android.slideshowbackend.validation;

import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.UserSong;

import java.util.ArrayList;
import java.util.List;

/*
 Class for verifying project has valid structure for preview
 */

public class ProjectValidator
{
	public static final String VALIDATION_ERROR_NO_STYLE = "Please select a style from the video tools menu.";
	public static final String VALIDATION_ERROR_NO_SONG = "Please select a song from the video tools menu.";

	public static final String VALIDATION_ERROR_UNKNOWN = "Unknown error.";
	public static final String VALIDATION_ERROR_VISUALS_NOT_UPLOADED = "Your items are still uploading.";
	public static final String VALIDATION_ERROR_CUSTOM_SONG_NOT_UPLOADED = "Your song is still uploading.";
	public static final String VALIDATION_ERROR_NO_IMAGE_OR_FOOTAGE_VISUALS = "Your video must contain at least one photo or video clip.";
	public static final String VALIDATION_ERROR_NO_IMAGE_VISUALS = "Your video must contain at least one photo.";

	

	/**
	 * Example: a project with styleId -1, no song, and two images, one of them with a null
	 * appServiceUrl, gives three messages in this order: no style, no song, visuals not uploaded.
	 */
	public static List<String> validateForPreview (Project project)
	{
		ArrayList<String> validationErrors = new ArrayList<String> ();
		
		// A null project gets only the unknown-error message, and none of the other checks run.
		if(project == null)
		{			
			validationErrors.add(VALIDATION_ERROR_UNKNOWN);
		}
		else
		{
			// Only a negative styleId counts as "no style chosen"; a styleId of 0 passes.
			if(project.styleId < 0)
			{
				validationErrors.add(VALIDATION_ERROR_NO_STYLE);
			}
			
			if(project.getSong() == null)
			{
				validationErrors.add(VALIDATION_ERROR_NO_SONG);
			}
			
			if(imageFootageVisualCount (project) <= 0)
			{
				// The footage feature flag only changes the wording of the message, so users are
				// not asked for video clips when footage is turned off.
				if (FeatureConfig.isFootage_enabled())
				{
					validationErrors.add(VALIDATION_ERROR_NO_IMAGE_OR_FOOTAGE_VISUALS);
				}
				else
				{
					validationErrors.add(VALIDATION_ERROR_NO_IMAGE_VISUALS);
				}
				
			}
			
			if(!imagesFootageAreUploaded (project))
			{
				validationErrors.add(VALIDATION_ERROR_VISUALS_NOT_UPLOADED);
			}
			
			// The upload check is made only when a song is set, so a missing song produces just
			// the no-song message.
			if (project.getSong() != null && !customSongIsUploadedIfCustom (project))
			{
				validationErrors.add(VALIDATION_ERROR_CUSTOM_SONG_NOT_UPLOADED);
			}
		}
		return validationErrors;
	}
	
	
	/**
	 * Adds the sizes of the two DAO query results. Zero means the project has neither images nor
	 * footage.
	 */
	public static int imageFootageVisualCount (Project project)
	{
		List <ImageVisual> imageVisuals = ORMHelper.imageVisualDao.queryForImageVisuals(project);
		List <FootageVisual> footageVisuals = ORMHelper.footageVisualDao.queryForFootageVisuals (project);
		
		int visualCount = imageVisuals.size() + footageVisuals.size();
		return visualCount;
	}
	
	
	/**
	 * Each break leaves only its own loop. If an image fails, the footage list is still looped
	 * over, but allUploaded can never go back to true.
	 */
	public static boolean imagesFootageAreUploaded (Project project) {
		
		boolean allUploaded = true;
		
		List <ImageVisual> imageVisuals = ORMHelper.imageVisualDao.queryForImageVisuals(project);
		List <FootageVisual> footageVisuals = ORMHelper.footageVisualDao.queryForFootageVisuals (project);
		
		for (ImageVisual currentImageVisual : imageVisuals)
		{
			if(!isValidRemoteAssetUrl(currentImageVisual.appServiceUrl))
			{
				allUploaded = false;
				break;
			}
		}
		
		for (FootageVisual currentFootageVisual : footageVisuals)
		{
			if(!isValidRemoteAssetUrl(currentFootageVisual.appServiceUrl))
			{
				allUploaded = false;
				break;
			}
		}
		
		return allUploaded;
	}
	
	
	/**
	 * A null, empty or whitespace-only value means "not uploaded yet". Any other string passes;
	 * its URL format is not checked.
	 */
	public static boolean isValidRemoteAssetUrl(String s)
	{		
		return (s != null && !s.trim().equals(""));
	}


	/**
	 * Returns false only when a custom song resolves to a UserSong whose asset URL is null. No
	 * song, a non-custom song, or a custom song that resolves to null all count as uploaded. An
	 * empty asset URL also passes, unlike the blank test used for visuals.
	 */
	public static boolean customSongIsUploadedIfCustom(Project project)
	{
		boolean uploaded = true;

		Song song = project.getSong();
		if (song != null)
		{
			if (song.isCustomSong())
			{
				UserSong userSong = song.resolveToUserSong();		
				if (userSong != null && userSong.getAssetUrl() == null)
				{
					uploaded = false;
				}
			}			
		}		
		
		return uploaded;
	}
	
	
	/**
	 * Uses the same non-blank rule as isValidRemoteAssetUrl: null and whitespace-only titles are
	 * rejected.
	 */
	public static boolean isValidProjectTitle(String s)
	{
		return (s != null && ! s.trim().equals(""));
	}
}
