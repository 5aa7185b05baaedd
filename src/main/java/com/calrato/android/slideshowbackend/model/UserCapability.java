package com.calrato.android.slideshowbackend.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Defines a user capability - what accounts are entitled to (e.g., premium songs or themes) as well as the
 * user's limits (e.g., max project length or max number of videos for a single music group). 
 *
 */
@DatabaseTable(tableName = "UserCapability")
public class UserCapability {

    /**
     * Primary key that the database generates on insert; ORMLite fills it in after create(), so an
     * unsaved object has no meaningful id.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    public int id;

    /**
     * One of TYPE_LIMIT, TYPE_ENTITLEMENT or TYPE_CREDIT. The "n/a" default remains only if
     * nothing sets the field.
     */
    @DatabaseField(columnName = COL_NAME_TYPE)
    public String type = "n/a";

    /**
     * Indexed because UserCapabilityDao looks up rows by name together with user and type.
     */
    @DatabaseField(columnName = COL_NAME_NAME, index = true)
    public String name = "n/a";

    /**
     * Its meaning depends on type. For a limit it is the limit amount, e.g. 5 for
     * LIMIT_MAX_FOOTAGE_LENGTH_SEC, which counts seconds.
     */
    @DatabaseField(columnName = COL_NAME_VALUE)
    public long value = 0;

    /**
     * Stored as the user's id in user_id. A row loaded from the database gets a User with only
     * that id set, because the field is not auto-refreshed.
     */
    @DatabaseField(columnName = COL_NAME_USER_ID, foreign = true)
    public User user;
    
    /** Flag to use the hardcoded default asset limits */
    public static boolean OVERRIDE_TO_USE_DEFAULT_ASSET_LIMIT = true;
    
    /** Default limit for the length of user footage */
    public static long DEFAULT_LIMIT_FOOTAGE_LENGTH = 5;
    
    /** Default limit for the number of visuals per song for non full-length projects */
    public static long DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_NON_FULL_LENGTH = 20;

    /** Default limit for the number of visuals per song for full length tracks */
    public static long DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_FULL_LENGTH = 300;
        
    // *****************
    // Column Names
    // *****************
    /** Column name for primary key ID field. */
    public static final String COL_NAME_ID = "id";
    
    /** Column name for user ID field. */
    public static final String COL_NAME_USER_ID = "user_id";
    
    /** Column name for the user capability type field. */
    public static final String COL_NAME_TYPE = "type";
    
    /** Column name for the user capability's name. */
    public static final String COL_NAME_NAME = "name";
    
    /** Column name for the user capability value field. */
    public static final String COL_NAME_VALUE = "value";
    
    // *****************
    // Types
    // *****************
    /** Default capability type value for 'limit' */
    public static String TYPE_LIMIT = "limit";
    
    /** Default capability type value for 'entitlement' */
    public static String TYPE_ENTITLEMENT = "entitlement";
    
    /** Default capability type value for 'credit' */
    public static String TYPE_CREDIT = "credit";
    
    // *****************
    // Limits (type = TYPE_LIMIT)
    // *****************
    /** Limit capability type name for maximum footage length in seconds */
    public static String LIMIT_MAX_FOOTAGE_LENGTH_SEC = "max_footage_length_in_seconds";
    
    /** Limit capability type name for maximum share emails per month */
    public static String LIMIT_MAX_SHARE_EMAILS_PER_MONTH = "max_share_emails_per_month";
    
    /** Limit capability type name for maximum project length in seconds */
    public static String LIMIT_MAX_VIDEO_LENGTH_SEC = "max_video_length_in_seconds";
    
    /** Limit capability type name for maximum number of visuals per project */
    public static String LIMIT_MAX_VISUALS_PER_PROJECT = "max_visuals_per_project";
    
    /** Limit capability type name for maximum number of visuals per song group */
    public static String LIMIT_MAX_VISUALS_PER_SONG_GROUP = "max_visuals_per_song_group";
    
    // *****************
    // Entitlements (type = TYPE_ENTITLEMENT)
    // *****************
    /** Entitlement capability type name for allowing call to action in video player */
    public static String ENTITLEMENT_CALL_TO_ACTION = "call_to_action";
    
    /** Entitlement capability type name for cause postroll */
    public static String ENTITLEMENT_CAUSE_POSTROLL = "cause_postroll";
    
    /** Entitlement capability type name for commercial songs */
    public static String ENTITLEMENT_COMMERCIAL_SONGS = "commercial_songs";
    
    /** Entitlement capability type name for configuring comments */
    public static String ENTITLEMENT_CONFIG_COMMENTS = "configure_comments";
    
    /** Entitlement capability type name for configuring sharing */
    public static String ENTITLEMENT_CONFIG_SHARING = "configure_sharing";
    
    /** Entitlement capability type name for custom postroll */
    public static String ENTITLEMENT_CUSTOM_POSTROLL = "custom_postroll";
    
    /** Entitlement capability type name for allowing users to download videos */
    public static String ENTITLEMENT_DOWNLOAD_VIDEOS = "download_videos";
    
    /** Entitlement capability type name for marking songs as favorites */
    public static String ENTITLEMENT_FAVORITE_SONGS = "favorite_songs";
    
    /** Entitlement capability type name for full length projects */
    public static String ENTITLEMENT_FULL_LENGTH = "full_length";
    
    /** Entitlement capability type name for hiding the logo in the video player */
    public static String ENTITLEMENT_HIDE_LOGO = "hide_logo";
    
    /** Entitlement capability type name for hiding share links on the play page */
    public static String ENTITLEMENT_HIDE_SHARE_LINKS = "hide_share_links";
    
    /** Entitlement capability type name for 480p ISO files */
    public static String ENTITLEMENT_ISO_480P = "iso_r480p";
    
    /** Entitlement capability type name for exporting projects to 1080p MP4 */
    public static String ENTITLEMENT_MP4_1080P = "mp4_r1080p";
    
    /** Entitlement capability type name for exporting projects to 480p MP4 */
    public static String ENTITLEMENT_MP4_480P = "mp4_r480p";
    
    /** Entitlement capability type name for exporting projects to 720p MP4 */
    public static String ENTITLEMENT_MP4_720P = "mp4_r720p";
    
    /** Entitlement capability type name for multi-song / CD */
    public static String ENTITLEMENT_MULTISONG = "multisong";
    
    /** Entitlement capability type name for 'Plus' themes */
    public static String ENTITLEMENT_PLUS_THEMES = "plus_themes";
    
    /** Entitlement capability type name for 'Pro' premium songs */
    public static String ENTITLEMENT_PRO_PREMIUM_SONGS = "pro_premium_songs";
    
    /** Entitlement capability type name for 'Pro' project title */
    public static String ENTITLEMENT_PRO_PROJECT_TITLE = "pro_project_title";
    
    /** Entitlement capability type name for 'Pro' themes */
    public static String ENTITLEMENT_PRO_THEMES = "pro_themes";
    
    /** Entitlement capability type name for displaying the producer name in the video player */
    public static String ENTITLEMENT_PRODUCER_NAME = "producer_name";
    
    /** Entitlement capability type name for recently used songs */
    public static String ENTITLEMENT_RECENT_SONGS = "recent_songs";
    
    /** Entitlement capability type name for allowing unbranded play pages */
    public static String ENTITLEMENT_UNBRANDED_PLAY_PAGE = "unbranded_play_page";
    
    // *****************
    // Credits (type = TYPE_CREDIT)
    // *****************
    /** Credit capability type name for rendering a 480p MP4 */
    public static String CREDIT_MP4_480P = "Mp4R480p";
    
    /** Credit capability type name for rendering a 720p MP4 */
    public static String CREDIT_MP4_720P = "Mp4R720p";
    
    /** Credit capability type name for rendering a 1080p MP4 */
    public static String CREDIT_MP4_1080P = "Mp4R1080p";
    
    
    /**
     * Default constructor
     */
    public UserCapability() {
    }
        
    /**
     * Contructor for creating a newly saved user capability object in the database
     *  
     * @param type The capability type: limit, entitlement, or credit
     * @param name The name of the capability
     * @param value The value of the capability
     * @param user The user this capability belongs to
     */
    public UserCapability(String type, String name, long value, User user) {
        // Runs the no-argument constructor first. The arguments below then replace the "n/a" and 0
        // defaults. id stays unset until the DAO inserts the row.
        this();
        this.type = type;
        this.name = name;
        this.value = value;
        // The user's id is what gets written to user_id, so pass a user that already has one.
        this.user = user;
    }
    
    @Override
    public String toString() {
        // Reads user.email, so user must be non-null when this is called. For a capability loaded
        // from the database, email prints as null unless the user was refreshed.
        String userCapabilityString = "{ UserCapability: {\n" +
            "\tid: " + id + "\n" +
            "\ttype: " + type + "\n" +
            "\tname: " + name + "\n" +
            "\tvalue: " + value + "\n" +
            "\tuser (email): " + user.email + "\n" +
            "}\n";
        return userCapabilityString;
    }
}
