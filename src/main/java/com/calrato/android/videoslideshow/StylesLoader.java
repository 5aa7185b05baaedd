/*
 * Reads the configuration JSON file saved in the app's files directory and parses it with Gson
 * into the nested container classes below. It then brings the stored Style rows in line with the
 * parsed style list: new names are inserted, changed styles are rewritten, and rows whose names
 * were not confirmed in this pass are deleted. If the file yields no style list, the method
 * returns 0 and the database is left as it was. After a successful sync it starts BackendManager
 * to fetch cover images.
 */
package com.calrato.android.videoslideshow;

import android.content.Context;
import android.content.Intent;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.StyleDao;
import com.calrato.android.slideshowbackend.operations.FetchConfigurationOp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class StylesLoader {

    private static final long MAXIMUM_STYLE_UPDATES_CHECK_INTERVAL = 1000 * 60 * 60 * 24; // 24 hours

    public static final String  STYLES_UPDATED = "stylesUpdated";
    public static final String  STYLE_UPDATES_CHECKED = "styleUpdatesChecked";

    private Date newestStylesDate = null;

    private Context context;

    public StylesLoader(final Context context) {
        this.context = context;
    }

    /**
     * Returns the number of parsed styles that have both a name and a display name. That count
     * includes styles whose database write failed, so it can be higher than the number of rows
     * actually stored.
     */
    public int load() {


        ANLog.info("StylesLoader running...");

        StyleDao styleDao;
        styleDao = ORMHelper.styleDao;
        // Collects names whose insert or update finished without an exception. The delete pass at
        // the end keeps only these names.
        HashSet<String> upToDateStyleNames = new HashSet<String>();
        int upToDateStyleCount = 0;

        Style theCurrentStyle;
        File styleFile;
        String styleFileString;

        styleFile = new File(context.getFilesDir(), SlideshowBackendConfig.getConfigurationFilename());
        styleFileString = FetchConfigurationOp.getFileAsString(styleFile);

        Gson gson;
        gson = new Gson();

        // A null topContainer is handled just below, as is a broken chain of nested objects, so
        // both lead to the early return.
        TopLevelParsedContainer topContainer = gson.fromJson(styleFileString, TopLevelParsedContainer.class);

        List<StyleContainer> styleContainers = null;
        if(topContainer != null)
            styleContainers = topContainer.getStyles();

        // no parsable configuration: leave the stored styles untouched
        if (styleContainers == null)
            return upToDateStyleCount;

        for (StyleContainer styleContainer : styleContainers) {

            String remoteCoverImageUrl = null;
            String previewUrl = null;
            List<HashMap<String, Object>> sampleSets = styleContainer.sample_sets;

            // Only the first sample set is read: its 480p cover image URL and its 240p preview
            // video URL. Each stays null when the set is missing or empty.
            if ((sampleSets != null) && (sampleSets.size() > 0)) {

                remoteCoverImageUrl = (String) SlideshowBackendUtil.getObjectForKeys(sampleSets.get(0), 
                        "samples", "480p", "source_cover_image_url");
                previewUrl = (String)SlideshowBackendUtil.getObjectForKeys(sampleSets.get(0), "samples", "240p", "video_url");
            }

            // A style without a name or display name is skipped entirely. Its name never enters
            // upToDateStyleNames, so an existing row with that name is deleted later.
            if (styleContainer.name != null && styleContainer.display_name != null) {
                upToDateStyleCount++;
                theCurrentStyle = new Style(styleContainer.name, styleContainer.display_name, null, remoteCoverImageUrl, previewUrl);

                // Turns the comma list from extended_metadata into bracketed form, for example
                // "gold, silver" becomes "[gold],[silver]". A missing key gives null.
                String validEntitlementsString = (String)SlideshowBackendUtil.getObjectForKeys(styleContainer.extended_metadata, "valid_entitlements");
                String formattedEntitlements = formatEntitlementStringResponse(validEntitlementsString);
                theCurrentStyle.validEntitlements = formattedEntitlements;
                
                Style correspondingExistingStyle = null;
                try {
                    correspondingExistingStyle = styleDao.getStyleByName(theCurrentStyle.name);

                    if (correspondingExistingStyle == null) {
                        styleDao.insertStyle(theCurrentStyle);
                    } else {
                        if (correspondingExistingStyle.needsUpdate(theCurrentStyle)) {

                            // if the remote cover image URL has changed, clear out the currently downloaded cover image
                            if (!Style.areStringsEqual(correspondingExistingStyle.imageRemoteUrl, theCurrentStyle.imageRemoteUrl)) {
                                // The old cover image no longer matches the new URL, so it is
                                // dropped. theCurrentStyle.imageFileName stays null, and the cover
                                // fetch started at the end of load can download it again.
                                correspondingExistingStyle.clearDownloadedCoverImage(context);
                            }
                            else {
                                // Same cover URL, so the already downloaded file is carried over
                                // to the new row instead of being lost on update.
                                theCurrentStyle.imageFileName = correspondingExistingStyle.imageFileName;
                            }
                            
                            // Writes the freshly built style, not the existing row, so any stored
                            // field not copied over above is replaced by its default.
                            styleDao.updateStyle(theCurrentStyle);
                        }
                    }
                    
                    // Reached only when the lookup and any write succeed. An exception skips this
                    // line, and that style's row is then removed by the delete pass below.
                    upToDateStyleNames.add(theCurrentStyle.name);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // any style that wasn't updated in the above loop can be safely assumed
        // to have been disabled on the remote side and deleted here
        
        try {
            // Removes every stored style whose name was not confirmed above, including those whose
            // write failed in this run.
            List<Style> allStylesInDB = styleDao.queryForAll();
            
            for (Style aStyle : allStylesInDB) {
                if (!upToDateStyleNames.contains(aStyle.name)) {
                    styleDao.deleteStyle(aStyle.name);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs only when a style list was parsed. The early return above skips this cover image
        // fetch.
        Intent i;
        i = new Intent(context, BackendManager.class);
        i.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_STYLE_COVER_IMAGES");
        context.startService(i);

        return upToDateStyleCount;
    }

    /**
     * Returns null for null input and "" for "". Otherwise it strips all whitespace, splits on
     * commas, drops empty pieces and wraps each remaining piece in brackets. For example, " a,
     * b,,c " becomes "a,b,,c", then "[a],[b],[c]". Input of only whitespace or commas gives "".
     */
    private static String formatEntitlementStringResponse(String inputString) {

        String outputString;        
        String[] inputStringComponents;

        if (inputString == null) {
            outputString = null;
        }
        else {

            if (inputString.length() == 0) {
                outputString = inputString;
            }
            else {
                outputString = "";
                // Removes whitespace everywhere, including inside a name, so "gold plan" becomes
                // "goldplan".
                inputString = inputString.replaceAll("\\s","");
                inputStringComponents = inputString.split(",");

                for (String anItem : inputStringComponents) {
                    if (anItem.length() > 0) {
                        outputString = outputString + "[" + anItem + "],";
                    }
                }

                // Trims the single trailing separator. When no piece survived, the string is ""
                // and is left unchanged.
                if (outputString.endsWith(",")) {
                    outputString = outputString.substring(0, outputString.length() - 1);
                }
            }
        }

        return outputString;

    }

    /**
     * Key names used inside a style's extended_metadata map. VALID_ENTITLEMENTS matches the
     * literal key read in load.
     */
    public static class StyleExtendedMetaDataConstants {
        public static final String CATEGORY_NAMES = "category_names";
        public static final String RECOMMENDED_SONGS = "recommended_songs";
        public static final String VALID_ENTITLEMENTS = "valid_entitlements";
    }


    /********************
     * 
     * GSON Parsed Container Classes
     * 
     ********************/
    
    public static class StyleContainer {

        public List<Integer> available_framerates;
        public List<String> available_resolutions;
        public String display_name;
        public HashMap<String, String> extended_metadata;
        public HashMap<String, String> links;
        public HashMap<String, String> localized_display_names;
        public String name;
        /**
         * Each set is a loosely typed nested map, read by key path with
         * SlideshowBackendUtil.getObjectForKeys.
         */
        public List<HashMap<String, Object>> sample_sets;

        /**
         * The raw JSON string lands in this underscored field, and getReleased_at turns it into a
         * Date when asked.
         */
        @SerializedName("released_at")
        public String _released_at;

        @SerializedName("disabled_at")
        public String _disabled_at;

        /**
         * Builds a new US-locale formatter on each call and returns null when the field is absent
         * or does not match the pattern. The error is logged, not thrown.
         */
        public Date getReleased_at() {
            Date date = null;
            try {
                if (_released_at != null) {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US);
                    date = dateFormatter.parse(_released_at);
                }
            } catch (Exception e) {
                ANLog.err("Unable to parse released at date");
            }
            return date;
        }

        /**
         * Same parsing and null rules as getReleased_at, applied to the disabled_at string.
         */
        public Date getDisabled_at() {
            Date date = null;
            try {
                if (_disabled_at != null) {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US);
                    date = dateFormatter.parse(_disabled_at);
                }
            } catch (Exception e) {
                ANLog.err("Unable to parse disabled at date");
            }
            return date;
        }

    }

    /**
     * The containers below mirror the JSON path
     * response.payload.client_configuration.style_configuration.style_collection.styles, one class
     * per level.
     */
    public static class StyleCollectionContainer {
        public List<StyleContainer> styles;
    }

    public static class StyleConfigContainer {
        public StyleCollectionContainer style_collection;
    }

    public static class ClientConfigContainer {
        public StyleConfigContainer style_configuration;
    }

    public static class PayloadContainer {
        public ClientConfigContainer client_configuration;
    }

    public static class ResponseContainer {
        public PayloadContainer payload;
    }

    public static class TopLevelParsedContainer {
        public ResponseContainer response;
        
        /**
         * Walks that path and returns null as soon as any level, or the final list, is missing, so
         * load never sees a partial chain.
         */
        public List<StyleContainer> getStyles() {
            if(this.response    != null && 
                    this.response.payload != null && 
                    this.response.payload.client_configuration != null && 
                    this.response.payload.client_configuration.style_configuration != null && 
                    this.response.payload.client_configuration.style_configuration.style_collection != null && this.response.payload.client_configuration.style_configuration.style_collection.styles != null) {
                return this.response.payload.client_configuration.style_configuration.style_collection.styles;
            }
            else {
                return null;
            }
        }
    }
}
