/*
 * Holds one account's profile, subscription and login state as an ORMLite row in the User table,
 * and answers questions about what the account may do. The limit and access checks look up
 * UserCapability rows for this user through ORMHelper.userCapabilityDao on every call. When no row
 * is found, most of them fall back to defaults kept on UserCapability. The column-name constants
 * are the names given in the field annotations.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * a POJO that represents a user model object
 */
@DatabaseTable(tableName = "User")
public class User {

    /**
     * Each name appears in the columnName of the matching field below, so renaming a constant
     * renames that database column.
     */
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_APP_SERVICE_ID = "appServiceId";
    public static final String COL_NAME_USER_URI = "userUri";
    public static final String COL_NAME_FIRST_NAME = "firstName";
    public static final String COL_NAME_LAST_NAME = "lastName";
    public static final String COL_NAME_EMAIL = "email";
    public static final String COL_NAME_GENDER = "gender";
    public static final String COL_NAME_DATE_OF_BIRTH = "dateOfBirth";
    public static final String COL_NAME_SUB_EXPIRES = "subscriptionExpires";
    public static final String COL_NAME_LAST_SUB_REMINDER = "lastSubscriptionReminder";
    public static final String COL_NAME_HAS_ACTIVE_RECURR_PAYMENT = "hasActiveRecurringPayment";
    public static final String COL_NAME_CREATED = "created";
    public static final String COL_NAME_LAST_MODIFIED = "lastModified";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_ACCESS_TOKEN = "accessToken";
    public static final String COL_NAME_ACCOUNT_TYPE = "accountType_id";
    public static final String COL_NAME_IS_ANONYMOUS = "isAnonymous";
    public static final String COL_NAME_LOGGED_IN_WITH_FB = "loggedInWithFacebook";
    public static final String COL_NAME_OKEY = "okey";
    public static final String COL_NAME_SUB_TYPE = "subscriptionType";
    public static final String COL_NAME_SUB_DISPLAY_NAME = "subscriptionDisplayName";

    public static final String ANONYMOUS_USER_EMAIL = "anonymous@company.example";

    public static final String DEFAULT_SUBSCRIPTION_TYPE = "lite";
    public static final String DEFAULT_SUBSCRIPTION_DISPLAY_NAME = "Lite";

    /**
     * Holds only the default "lite" type, so isLiteSubscriptionType compares against that one
     * value.
     */
    public static final ArrayList<String> LITE_ACCOUNT_TYPES = new ArrayList<String>(
            Arrays.asList(DEFAULT_SUBSCRIPTION_TYPE));

    /**
     * generatedId lets the database assign the id when the row is created.
     */
    @DatabaseField(generatedId = true, columnName = COL_NAME_ID)
    public int id;

    @DatabaseField(columnName = COL_NAME_APP_SERVICE_ID)
    public int appServiceId;

    @DatabaseField(columnName = COL_NAME_USER_URI)
    public String userUri;

    @DatabaseField(columnName = COL_NAME_FIRST_NAME)
    public String firstName;

    @DatabaseField(columnName = COL_NAME_LAST_NAME)
    public String lastName;

    @DatabaseField(columnName = COL_NAME_EMAIL)
    public String email;

    @DatabaseField(columnName = COL_NAME_GENDER)
    public String gender;// Default is null

    @DatabaseField(columnName = COL_NAME_DATE_OF_BIRTH)
    public Date dateOfBirth;// Default is null

    @DatabaseField(columnName = COL_NAME_SUB_EXPIRES)
    public Date subscriptionExpires;

    @DatabaseField(columnName = COL_NAME_LAST_SUB_REMINDER)
    public Date lastSubscriptionReminder;

    @DatabaseField(columnName = COL_NAME_HAS_ACTIVE_RECURR_PAYMENT)
    public boolean hasActiveRecurringPayment;

    @DatabaseField(columnName = COL_NAME_CREATED)
    public Date created;

    @DatabaseField(columnName = COL_NAME_LAST_MODIFIED)
    public Date lastModified;

    @DatabaseField(columnName = COL_NAME_STATE)
    public String state;

    @DatabaseField(columnName = COL_NAME_ACCESS_TOKEN)
    public String accessToken;

    @DatabaseField(columnName = COL_NAME_IS_ANONYMOUS)
    public boolean isAnonymous;

    @DatabaseField(columnName = COL_NAME_LOGGED_IN_WITH_FB)
    public boolean loggedInWithFacebook;

    @DatabaseField(columnName = COL_NAME_OKEY)
    public String okey;

    @DatabaseField(columnName = COL_NAME_SUB_TYPE)
    public String subscriptionType;

    @DatabaseField(columnName = COL_NAME_SUB_DISPLAY_NAME)
    public String subscriptionDisplayName;

    // Public constructor
    public User() {
        // A new user starts anonymous, with loggedInWithFacebook false and created set to the
        // current time. All other fields stay null, 0 or false.
        this.created = new Date();
        this.isAnonymous = true;
        this.loggedInWithFacebook = false;
    }

    /**
     * Public copy constructor.  Makes a deep copy of original.
     */
    public User(User originalUser) {
        this.id = originalUser.id;
        this.appServiceId = originalUser.appServiceId;
        this.userUri = originalUser.userUri;
        this.firstName = originalUser.firstName;
        this.lastName = originalUser.lastName;
        this.email = originalUser.email;
        this.gender = originalUser.gender;
        // Date is mutable, so each date is cloned to keep the copy independent, and null dates
        // stay null. Strings are immutable and shared.
        this.dateOfBirth = (originalUser.dateOfBirth == null ? null : (Date) originalUser.dateOfBirth.clone());
        this.subscriptionExpires = (originalUser.subscriptionExpires == null ? null : (Date) originalUser.subscriptionExpires.clone());
        this.lastSubscriptionReminder = (originalUser.lastSubscriptionReminder == null ? null : (Date) originalUser.lastSubscriptionReminder.clone());
        this.hasActiveRecurringPayment = originalUser.hasActiveRecurringPayment;
        this.created = (originalUser.created == null ? null : (Date) originalUser.created.clone());
        this.lastModified = (originalUser.lastModified == null ? null : (Date) originalUser.lastModified.clone());
        this.state = originalUser.state;
        this.accessToken = originalUser.accessToken;
        this.isAnonymous = originalUser.isAnonymous;
        this.loggedInWithFacebook = originalUser.loggedInWithFacebook;
        this.okey = originalUser.okey;
        this.subscriptionType = originalUser.subscriptionType;
        this.subscriptionDisplayName = originalUser.subscriptionDisplayName;
    }

    public boolean isLiteSubscriptionType() {
        // ArrayList.contains uses equals, so a null subscriptionType, or one with different case
        // such as "Lite", gives false.
        return LITE_ACCOUNT_TYPES.contains(subscriptionType);
    }

    public boolean hasConsumerSongAccess(){
        // Always true; the user's capabilities are not consulted.
        return true;
    }

    public boolean hasCommercialSongAccess(){
        UserCapability capability = ORMHelper.userCapabilityDao.getCapabilityForUser(this, UserCapability.TYPE_ENTITLEMENT, UserCapability.ENTITLEMENT_COMMERCIAL_SONGS);
        // True only when a capability was found and its type equals TYPE_ENTITLEMENT; a missing
        // row gives false.
        return capability != null && capability.type.equals(UserCapability.TYPE_ENTITLEMENT);
    }

    public boolean hasProPremiumSongAccess(){
        UserCapability capability = ORMHelper.userCapabilityDao.getCapabilityForUser(this, UserCapability.TYPE_ENTITLEMENT, UserCapability.ENTITLEMENT_PRO_PREMIUM_SONGS);
        // Same rule as commercial access, applied to the pro premium songs entitlement.
        return capability != null && capability.type.equals(UserCapability.TYPE_ENTITLEMENT);
    }


    /**
     * Chooses the maximum number of visuals per song group in three steps. When the override flag
     * is on and the user lacks the full-length entitlement, the non-full-length default is used
     * without a lookup. Otherwise a LIMIT_MAX_VISUALS_PER_SONG_GROUP capability supplies the
     * value, truncated to int, so 12.9 becomes 12. If that row is missing, the full-length or
     * non-full-length default is chosen according to the entitlement.
     */
    public int getProjectAssetLimit() {
        int limit;

		// override if User has full-length song entitlement
        boolean hasFullLengthEntitlement = hasEntitlement(UserCapability.ENTITLEMENT_FULL_LENGTH);

        if (UserCapability.OVERRIDE_TO_USE_DEFAULT_ASSET_LIMIT && !hasFullLengthEntitlement) {
            limit = (int) UserCapability.DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_NON_FULL_LENGTH;
        } else {
            UserCapability capability = ORMHelper.userCapabilityDao.getCapabilityForUser(this, UserCapability.TYPE_LIMIT, UserCapability.LIMIT_MAX_VISUALS_PER_SONG_GROUP);
            if (capability != null) {
                limit = (int) capability.value;
            } else {
                ANLog.err("could not retreive project asset limit. Reverting to default values.");
                // Reached when no limit row is stored; the error is logged and the entitlement
                // decides which default applies.
                limit = hasFullLengthEntitlement ? (int) UserCapability.DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_FULL_LENGTH : (int) UserCapability.DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_NON_FULL_LENGTH;
            }
        }

        return limit;
    }

    /**
     * Starts from DEFAULT_LIMIT_FOOTAGE_LENGTH and replaces it with the user's
     * LIMIT_MAX_FOOTAGE_LENGTH_SEC capability value when one is stored. A missing row is logged,
     * but the default is still returned.
     */
    public double getFootageDurationLimit() {

        double limit = UserCapability.DEFAULT_LIMIT_FOOTAGE_LENGTH;

        UserCapability capability = ORMHelper.userCapabilityDao.getCapabilityForUser(this, UserCapability.TYPE_LIMIT, UserCapability.LIMIT_MAX_FOOTAGE_LENGTH_SEC);
        if (capability != null){
            limit = capability.value;
        } else {
            ANLog.err("could not retreive footage length limit");
        }

        return limit;
    }

    /**
     * Static form for callers that may hold no user: null gives the default, and any other user
     * defers to getFootageDurationLimit.
     */
    public static double getFootageDurationLimitForUser(User aUser) {

        double limit = UserCapability.DEFAULT_LIMIT_FOOTAGE_LENGTH;
        if (aUser == null) {
            ANLog.err("user is null.  returning default footage limit");
        } else {
            limit = aUser.getFootageDurationLimit();
        }

        return limit;
    }

    public static double getDefaultFootageDurationLimit() {
        return UserCapability.DEFAULT_LIMIT_FOOTAGE_LENGTH;
    }

    public boolean isRestrictedToShortRenders() {
        // Always false, whatever the subscription or capabilities.
        return false;
    }

    /**
     * String.matches tests the whole name, so a match needs at least one character before a
     * trailing "_themes". For example, "pro_themes" matches, while "_themes" and "pro_themes_x" do
     * not.
     */
    private static final String STYLE_CAPABILITIES_REGEX_FILTER_STRING = ".+_themes";

    /**
     * Filters all of the user's capabilities down to those whose name matches the style pattern,
     * keeping the order the DAO returned them in.
     */
    public List<UserCapability> getStyleCapabilites() {
        List<UserCapability> caps = ORMHelper.userCapabilityDao.getCapabilitiesForUser(this);
        List<UserCapability> styleCaps = new ArrayList<UserCapability>();
        for (UserCapability aCapability : caps) {
            if (aCapability.name.matches(STYLE_CAPABILITIES_REGEX_FILTER_STRING)) {
                styleCaps.add(aCapability);
            }
        }
        return styleCaps;
    }

    public List<UserCapability> getUserCapabilities() {
        // Queries the database on every call; nothing is cached on the User.
        return ORMHelper.userCapabilityDao.getCapabilitiesForUser(this);
    }

    /**
     * Keys capabilities by name. If two share a name, the later one in the list replaces the
     * earlier one.
     */
    public HashMap<String, UserCapability> getUserCapabiltiesAsHashMap() {
        HashMap<String, UserCapability> result = new HashMap<String, UserCapability>();
        List<UserCapability> caps = getUserCapabilities();
        for (UserCapability aUserCap : caps) {
            result.put(aUserCap.name, aUserCap);
        }
        return result;
    }

    /**
     * Looks only at capability names, not at their type, and reloads every capability from the
     * database on each call.
     */
    public boolean hasEntitlement(String entitlement) {
        return getUserCapabiltiesAsHashMap().containsKey(entitlement);
    }

    public int deleteUserCapabilities() {
        // Returns the value from deleteCapabilitiesForUser unchanged.
        return ORMHelper.userCapabilityDao.deleteCapabilitiesForUser(this);
    }

    @Override
    public String toString() {
        // Builds a multi-line text dump of the stored fields, with each field on its own line
        // indented by two spaces.
        String userString = "{ \tUser: {\n  id: " + id
                + "\n  appServiceId: " + appServiceId
                + "\n  userUri: " + userUri
                + "\n  firstName: " + firstName
                + "\n  lastName: " + lastName
                + "\n  email: " + email
                + "\n  dateOfBirth: " + dateOfBirth
                + "\n  subscriptionExpires: " + subscriptionExpires
                + "\n  lastSubscriptionReminder: " + lastSubscriptionReminder
                + "\n  hasActiveRecurringPayment: " + hasActiveRecurringPayment
                + "\n  created: " + created
                + "\n  lastModified: " + lastModified
                + "\n  state: " + state
                + "\n  accessToken: " + accessToken
                + "\n  isAnonymous: " + isAnonymous
                + "\n  loggedInWithFacebook: " + loggedInWithFacebook
                + "\n  okey: " + okey
                + "\n  subscriptionType: " + subscriptionType
                + "\n  subscriptionDisplayName: " + subscriptionDisplayName + "\n}\n";
        return userString;
    }

}
