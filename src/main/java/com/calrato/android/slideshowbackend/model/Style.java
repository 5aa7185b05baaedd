package com.calrato.android.slideshowbackend.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calrato.android.ANLog;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Style row. StyleDao looks styles up by name, which is expected to be unique.
 */
@DatabaseTable(tableName="Style")
public class Style {
    public static final String COL_NAME_VALID_ENTITLEMENTS = "validEntitlements";
    /**
     * Format arguments are the current style's name first, then the new one's.
     */
    public static final String WRONG_CORRESPONDING_STYLE_EXCEPTION = "Current Style: %s and New Corresponding Style: %s";
    
    public static final String COL_NAME_IMAGE_NAME = "imageName";
    public static final String COL_NAME_IMAGE_URL = "imageUrl";
    
    @DatabaseField(generatedId=true)
    public int id;
    
    @DatabaseField(columnName = COL_NAME_VALID_ENTITLEMENTS)
    public String validEntitlements;
    
    @DatabaseField
    public String name;
    
    @DatabaseField
    public String displayName;
    
    @DatabaseField
    public int rank;
    
    @DatabaseField(columnName = COL_NAME_IMAGE_NAME)
    public String imageFileName;
    
    @DatabaseField(columnName = COL_NAME_IMAGE_URL)
    public String imageRemoteUrl;
    
    @DatabaseField
    public String sampleUrl;

    public Style() {
        // No-args constructor needed by ORMLite
    }
    
    public Style(String name, String displayName, String imageFileName, String imageRemoteUrl, String sampleUrl) {
        this.name = name;
        this.displayName = displayName;
        // New styles start at rank 0.
        this.rank = 0;
        this.imageFileName = imageFileName;
        this.imageRemoteUrl = imageRemoteUrl;
        this.sampleUrl = sampleUrl;
    }
    
    @Override
    public String toString() {
        final StringBuffer str = new StringBuffer();
        str.append("Style: {");
        str.append("name : ").append(this.name).append(", ");
        str.append("displayName : ").append(this.displayName);
        str.append("}");
        return str.toString();
    }
    
    /**
     * Two styles are equal only when they share the same non-negative id.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj == null) {
            result = false;
        } else if (obj == this) {
            result = true;
        } else if (!(obj instanceof Style)) {
            result = false;
        } else {
            Style otherStyle = (Style)obj;
            // A negative id never equals another style, even one with the same id. The identity
            // check above still makes an instance equal to itself.
            result = (this.id < 0 || this.id != otherStyle.id) ? false : true;
        }
        
        return result;
    }
    
    protected class WrongCorrespondingStyleException extends IllegalArgumentException {
        public WrongCorrespondingStyleException(String message) {
            super(message);
        }
    }

    /**
     * Compares this Style to another corresponding Style. Compare the properties: 
     * <ul>
     * <li> The name property of both styles must match.
     * <li> Either the entitlements, remoteURL, sampleURL, or the displayNames of the corresponding
     * styles must be different in order for an update to take place.
     * </ul>
     */
    public boolean needsUpdate(Style correspondingNewStyle) throws Exception {
        boolean differs = true;
        
        // Throws on a name mismatch. A null name on this style gives a NullPointerException
        // instead.
        if (!this.name.equals(correspondingNewStyle.name)) {
            throw new WrongCorrespondingStyleException(String.format(WRONG_CORRESPONDING_STYLE_EXCEPTION, this.name, correspondingNewStyle.name));  
        } else {
            // rank and imageFileName are not compared, so changes to only those report no update.
            if ( areStringsEqual(this.displayName, correspondingNewStyle.displayName) && 
                    areStringsEqual(this.imageRemoteUrl, correspondingNewStyle.imageRemoteUrl) && 
                    areStringsEqual(this.sampleUrl, correspondingNewStyle.sampleUrl) && 
                    areStringsEqual(this.validEntitlements, correspondingNewStyle.validEntitlements) ){
                        
                        differs = false;
            }
        }
        
        return differs;
    }
    
    /**
     * Returns id. This is consistent with equals, since equal styles always share an id.
     */
    public int hashCode() {
        return this.id;
    }
    
    /**
     * Checks if two strings are equal
     * 
     * @return true if string1 and string2 are equal or false if not
     */
    public static boolean areStringsEqual(String string1, String string2) {
        boolean result = false;
        // Two nulls count as equal. One null and one non-null do not.
        if (string1 == null && string2 == null) {
            result = true;
        } else if ((string1 != null && string2 == null)
                || (string1 == null && string2 != null)) {
            
            result = false;   
        } else {
            result = string1.equals(string2);
        }
        return result;
    }
    
    /**
     * Checks whether this style has an accompanying style cover image.  It first looks to see if an image has been downloaded, and if so returns true.  Otherwise, if it
     * has a "baked-in" cover image, it returns true.  Finally, if there's no downloaded Image or baked-in cover image, it returns false.
     */
    public boolean hasStyleCoverImage() {
        
        boolean hasCover = false;
        try {
            // A downloaded file name counts as a cover without checking that the file exists.
            if (this.imageFileName != null) {
                hasCover = true;
            } else {
                // Looks the drawable up by reflection on R.drawable. A missing field throws, is
                // caught below, and leaves the result false.
                Field coverImageField = R.drawable.class.getField(getBakedInCoverImageFilename());
                int resId = coverImageField.getInt(null);
                if (resId != -1) {
                    hasCover = true;
                }
            }
        } catch (Exception e) {
            Log.w("Calrato", "There was an exception while loading image for style " + this + ". Exception: " + e.getLocalizedMessage());
        }
        
        return hasCover;
    }
    
    public Bitmap getStyleCoverImage(Context ctx, float width) {
        Bitmap result = null;
        
        try {
            Bitmap loadedImage = null;
            
            // With no downloaded file, the bundled drawable is decoded. Any exception, including a
            // missing drawable, returns null.
            if ( this.imageFileName == null ) {
                Field coverImageField = R.drawable.class.getField(getBakedInCoverImageFilename());
                int resId = coverImageField.getInt(null);
                loadedImage = BitmapFactory.decodeResource(ctx.getResources(), resId);
            } else if (this.imageFileName != null) {
                // Path is <filesDir>/style_cover_images/<imageFileName>, scaled to the given
                // width.
                loadedImage = VideoSlideshowUtils.getWidthScaledBitmap(ctx.getFilesDir() + "/" + getStyleCoverImageDirectoryName() + "/" + this.imageFileName, width);
            }
            
            result = loadedImage;                
            
        } catch (Exception e) {
            Log.w("Calrato", "There was an exception while loading image for style " + this + ". Exception: " + e.getLocalizedMessage());
        }
        
        return result;
    }

    /**
     * This string is used to reference the cover image that is loaded into the application drawable resources.
     * Dashes in the backend name are converted to underscores.
     */
    public String getBakedInCoverImageFilename() {
        // Resource names cannot contain dashes, so "hip-hop" becomes "style_hip_hop".
        return "style_" + this.name.replace('-', '_');
    }
    
    public static String getStyleCoverImageDirectoryName() {
        return "style_cover_images";
    }
    
    /**
     * Delete any cover images that may be downloaded to the cache
     */
    public void clearDownloadedCoverImage(Context ctx) {
        if (this.imageFileName != null) {
            File coverImagesDir = new File(ctx.getFilesDir(), Style.getStyleCoverImageDirectoryName());
            // If the directory cannot be created, the method returns without deleting and leaves
            // imageFileName unchanged.
            coverImagesDir.mkdirs();
            if (!coverImagesDir.exists()) {
                ANLog.err("Could not create directory where style cover images get stored.");
                return;
            } else {
                File coverImageFile = new File(coverImagesDir, this.imageFileName);
                boolean didDelete = coverImageFile.delete();
                if (didDelete) {
                    ANLog.info("did delete file" + coverImageFile.getAbsolutePath());
                } else {
                    ANLog.info("Did not delete file" + coverImageFile.getAbsolutePath());
                }
            }
        }
        // Cleared in memory only, whether or not the delete succeeded. The style must be saved for
        // this to persist.
        this.imageFileName = null;
        
    }

}
