package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for UserCapability rows keyed by integer id. create() keeps at most one row per (user, type,
 * name).
 */
public class UserCapabilityDao extends BaseDaoImpl<UserCapability, Integer> {
    
    public UserCapabilityDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserCapability.class);
    }
    
    @Override
    public int create(UserCapability uCapability) {
        // Stays -1 if the lookup or insert throws. Otherwise it holds the row count from update()
        // or create().
        int result = -1;
        
        try {
            // Makes create() an upsert on (user, type, name). Example: creating
            // limit/max_footage_length_in_seconds with 5 and then with 10 leaves one row valued
            // 10.
            UserCapability dupCapability = getCapabilityForUser(uCapability.user, uCapability.type, uCapability.name);
            if (dupCapability != null) {
                // there is already an existing user capability with this info; instead, 
                // we want to simply update the value
                dupCapability.value = uCapability.value;
                // Only value is copied. The passed object itself is not saved and its id stays
                // unset.
                result = update(dupCapability);
            } else {                
                result = super.create(uCapability);
            }
        } catch (SQLException e) {
            ANLog.err("SQLException in create(): " + e.getStackTrace());
        }
        
        return result;
    }
    
    /**
     * Retrieves a list of all the capabilities for the specified user.
     * 
     * @param usr The user we are retrieving the capabilities for.
     * @return The list of capabilities for the specified user.
     */
    public List<UserCapability> getCapabilitiesForUser(User usr) {
    	List<UserCapability> list = null;
        try {
            // Goes through the shared ORMHelper DAO rather than this instance. Returns an empty
            // list when the user has no rows and null when the query throws.
            list = ORMHelper.userCapabilityDao.queryForEq(UserCapability.COL_NAME_USER_ID, usr.id);
        } catch (SQLException e) {
            ANLog.err("SQLException in getCapabilitiesForUser: " + e.getStackTrace());
        }
        return list;
    }
    
    /**
     * Retrieves a capability with the specified type and name for the specified user.
     * 
     * @param usr The user we are retrieving the capability for.
     * @param capabilityType The capability type.
     * @param capabilityName The capability name.
     * @return The capability for the specified user.
     */
    public UserCapability getCapabilityForUser(User usr, String capabilityType, String capabilityName) {
    	UserCapability capability = null;
        try {
            QueryBuilder<UserCapability, Integer> queryBuilder = this.queryBuilder();
            queryBuilder.where().eq(UserCapability.COL_NAME_USER_ID, usr.id).and().eq(UserCapability.COL_NAME_TYPE, capabilityType).and().eq(UserCapability.COL_NAME_NAME, capabilityName);
            PreparedQuery<UserCapability> preparedQuery = queryBuilder.prepare();
            List<UserCapability> results = query(preparedQuery);
            // More than one match breaks the one-row-per-key rule that create() keeps. The
            // exception is caught below, so the caller gets null.
            if (results.size() > 1) {
            	throw new SQLException("should only return one result for a capability");
            }
            capability = results.size() == 1 ? results.get(0) : null;
        } catch (SQLException e) {
            ANLog.err("SQLException in getCapabilitiesForUser: " + e);
        }
        return capability;
    }
    
    /**
     * Empty the database of user capabilities for the passed in user.
     * 
     * @return The number deleted.
     */
    public int deleteCapabilitiesForUser(User usr) {
        // 0 is returned on failure as well as when the user had no rows.
        int result = 0;
        
        DeleteBuilder<UserCapability, Integer> deleteBuilder = this.deleteBuilder();
        
        try {
            deleteBuilder.where().eq(UserCapability.COL_NAME_USER_ID, usr.id);
            PreparedDelete<UserCapability> preparedDelete = deleteBuilder.prepare();
            result = delete(preparedDelete);
        } catch (Exception e) {
            ANLog.err("Failed to delete user capabilities: " + e.getStackTrace());
        }
        
        return result;
    }
    
    
}
