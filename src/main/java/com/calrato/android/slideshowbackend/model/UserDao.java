package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for User. Every path here that adds a user first deletes all users, so the table is meant to
 * hold a single user.
 */
public class UserDao extends BaseDaoImpl<User, Integer> {
    
    public UserDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, User.class);
    }
    
    @Override
    public int create(User u) {
        int result = -1;
        try {
            // Every insert through this DAO stamps created and lastModified with the same instant.
            u.created = new Date();
            u.lastModified = u.created;
            result = super.create(u);
        } catch (SQLException e) {
            ANLog.err("SQLException in create(): " + e.getStackTrace());
        }
        return result;
    }
    
    /**
     * Deletes every stored user and inserts the given one. Meant for the inside of a transaction:
     * a failed delete or insert throws, so the transaction rolls back.
     */
    private static void deleteAllUsersAndCreate(User user) throws SQLException {
        if (!ORMHelper.userDao.deleteAllUsers()) {
            throw new SQLException("Failed to delete users");
        }
        if (ORMHelper.userDao.create(user) < 0) {
            throw new SQLException("Failed to create user");
        }
    }

    /**
     * Creates a new anonymous user, deleting any other users that are in the local database.
     * 
     * @param accessToken The accessToken to the newly created anonymous user.
     * @return The newly created User.
     */
    public static User createNewAnonymousUser(final String accessToken) {
        User newUser = new User();
        newUser.accessToken = accessToken;
        final User user = newUser;
        try {
            ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            // Deleting all users and their capabilities and inserting the new user happen inside
            // one transaction on the default connection source.
            TransactionManager.callInTransaction(ormHelper.getConnectionSource(),
                    new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    deleteAllUsersAndCreate(user);
                    return null;
                }
            });
            // Runs after the transaction so the user row, and its id, already exist. A failure
            // here only logs a warning, and the user is still returned.
            boolean didCreateDefaultCaps = UserDao.createDefaultCapabilitiesForUser(newUser);
            if (!didCreateDefaultCaps) {
                ANLog.warn("Failed to create default user capabilities");
            }
        } catch (Exception e) {
            // null tells the caller the transaction threw.
            newUser = null;
        }
        return newUser;
    }
    
    /**
     * Programatically creates default user capabilties for the specified user.
     * 
     * @param user The user for which to create capabilities
     * @return true if succeeded
     */
    public static boolean createDefaultCapabilitiesForUser(User user) {
        boolean success= false;
        
        // A null user returns false without writing anything.
        if (user != null) {
            int result = 0;
            
            // assign a max source video length
            UserCapability cap = new UserCapability( UserCapability.TYPE_LIMIT, 
                    UserCapability.LIMIT_MAX_FOOTAGE_LENGTH_SEC, UserCapability.DEFAULT_LIMIT_FOOTAGE_LENGTH, user);
            result += ORMHelper.userCapabilityDao.create(cap);
            
            // assign a max number of visual per song
            UserCapability visualsCap = new UserCapability( UserCapability.TYPE_LIMIT, 
                    UserCapability.LIMIT_MAX_VISUALS_PER_SONG_GROUP, 
                    UserCapability.DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_NON_FULL_LENGTH,
                    user);
            result += ORMHelper.userCapabilityDao.create(visualsCap);
            
            // Each create() returns 1 on success and -1 on error, so the sum is 2 only when both
            // succeed. Example: 1 + (-1) = 0 gives false.
            success = (result == 2) ? true : false;
        }
        return success;
    }
    
    @Override
    public int update(User u) {
        int result = -1;
        try {
            // Every update through this DAO refreshes lastModified. created is left unchanged.
            u.lastModified = new Date();
            result = super.update(u);
        } catch (SQLException e) {
            ANLog.err("SQLException in update(): " + e.getStackTrace());
        }
        return result;
    }
    
    /**
     * Query the database for the user identified by the Id.
     * 
     * @param id The user identifier for the user object we are looking for in the database.
     * @return A user if we found one, otherwise null.
     */
    public User queryForUserWithId(int id) {
        List<User> users = new ArrayList<User>();
        //now make a query
        QueryBuilder<User, Integer> userBuilder = ORMHelper.userDao.queryBuilder();
        
        try {
            // Matches the column named userId.
            userBuilder.where().eq("userId", id);
            PreparedQuery<User> userQuery = userBuilder.prepare();
            users.addAll(ORMHelper.userDao.query(userQuery));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        // Zero matches or duplicates both return null.
        return (users.size() != 1) ? null : users.get(0);
    }
    
    /**
     * Query the database for the user identified by the URI.
     * 
     * @param userUri The user URI for the user object we are looking for in the database.
     * @return A user if we found one, otherwise null.
     */
    public User queryForUserWithUri(String userUri) {
        List<User> users = new ArrayList<User>();
        //now make a query
        QueryBuilder<User, Integer> userBuilder = ORMHelper.userDao.queryBuilder();
        
        try {
            userBuilder.where().eq("userUri", userUri);
            PreparedQuery<User> userQuery = userBuilder.prepare();
            users.addAll(ORMHelper.userDao.query(userQuery));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        User userToReturn;
        
        // Unlike queryForUserWithId, duplicates are tolerated here: the first row is returned and
        // a warning is logged.
        if (users.size() < 1) {
        	userToReturn = null;
        } else {
        	if (users.size() > 1) {
        		ANLog.warn("Duplicate user found by URI: " + userUri);
        	}
        	userToReturn = users.get(0);
        }
        
        return userToReturn;
    }
    
    /**
     * Deletes all rows in the user table.
     * 
     * Then calls {@link #create(User user) } to create a new saved {@link User} object.
     * 
     * @param user The newly created user object we'd like to persist in the User table.
     * @return Whether the persist was successfully carried out.
     */
    public boolean replaceUser(final User user) {
        boolean success;
        try {
            ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            // Delete and insert run in one transaction. A failed delete or create() (its -1 error
            // value) throws, so the transaction rolls back and false is returned.
            success = TransactionManager.callInTransaction(ormHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    deleteAllUsersAndCreate(user);
                    return true;
                }
            });
        } catch (Exception e) {
            ANLog.err("Failed to replace user: " + e.getStackTrace());
            success = false;
        }
        return success;
    }
    
    /**
     * Empty the database of all rows in the User table.
     * 
     * @return true if success, false otherwise.
     */
    public boolean deleteAllUsers() {
        // false if the user delete fails, in which case capabilities are left untouched, or if the
        // capability delete fails.
        boolean success = false;
        
        // delete the users
        DeleteBuilder<User, Integer> deleteBuilder = ORMHelper.userDao.deleteBuilder();
        try {
            PreparedDelete<User> preparedDelete = deleteBuilder.prepare();
            delete(preparedDelete);
        } catch (Exception e) {
            ANLog.err("Failed to delete users: " + e.getStackTrace());
            return success;
        }
        
        // delete all user capabilities
        try {
            // With no where clause this removes the capabilities of every user, not just the
            // deleted ones.
            DeleteBuilder<UserCapability, Integer> deleteBuilderUCaps = ORMHelper.userCapabilityDao.deleteBuilder();
            PreparedDelete<UserCapability> preparedDelete = deleteBuilderUCaps.prepare();
            ORMHelper.userCapabilityDao.delete(preparedDelete);
            success = true;
        } catch (Exception e) {
            ANLog.err("Failed to delete user capabiliaties in deleteAllUsers(): " + e.getStackTrace());
        }
        
        return success;
    }
    
    /**
     * Query the database for the count of all users.
     * 
     * @return the count of the number of users, -1 on error.
     */
    public static int getCountOfUsers() {
        // -1 marks a failed query, distinct from 0 users.
        int count = -1;
        List<User> users = new ArrayList<User>();
        //now make a query
        QueryBuilder<User, Integer> userBuilder = ORMHelper.userDao.queryBuilder();
        
        try {
            PreparedQuery<User> userQuery = userBuilder.prepare();
            users.addAll(ORMHelper.userDao.query(userQuery));
            // Every row is loaded just to count them.
            count = users.size();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            
        }
        
        return count;
    }
    
    /**
     * Query the database for the user who is logged in.
     * 
     * @return A user if we found one for the currently logged in user, otherwise null.
     */
    public User getCurrentUser() {
        List<User> users = new ArrayList<User>();
        User user = null;
        //now make a query
        QueryBuilder<User, Integer> userBuilder = ORMHelper.userDao.queryBuilder();
        try {
            // No filter or ordering is applied. The current user is whichever row comes first,
            // which relies on the table holding one user.
            PreparedQuery<User> userQuery = userBuilder.prepare();
            users.addAll(ORMHelper.userDao.query(userQuery));
            if (users.size() < 1) {
                user = null;
            } else {
                user = users.get(0);
            }
        } catch (SQLException e) {
            ANLog.err("getCurrentUser failed: " + e.getStackTrace());
            user = null;
        } catch (Exception e) {
            ANLog.err("Exception in getCurrentUser(): " + e.getMessage());
            e.printStackTrace();
            user = null;
        }
        return user;
    }
    
    /**
     * Replaces all stored users with the specified user.
     * 
     * @param user The user to persist.
     * @return true if the user was saved, false otherwise.
     */
    public boolean saveUser(final User user) {
        boolean savedUser = false;
        try {
            ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            // Same delete-then-create as replaceUser. A failed delete or create throws, so the
            // transaction rolls back and false is returned.
            TransactionManager.callInTransaction(ormHelper.getConnectionSource(),
                    new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    deleteAllUsersAndCreate(user);
                    return null;
                }
            });
            savedUser = true;
        } catch (Exception e) {
            ANLog.err("Failed to delete anonymous user and add logged-in user: " + e.getStackTrace());
            savedUser = false;
        }
        return savedUser;
    }
    
    /**
     * Programatically checks if there's a logged-in user.
     * @return true if there's a logged-in user, false otherwise
     */
    public boolean userIsLoggedIn() {
        // No stored user and an anonymous user both count as not logged in.
        boolean loggedIn = false;
        
        User user = getCurrentUser();
        if (user != null) {
            if (!user.isAnonymous) {
                loggedIn = true;
            } else {
                loggedIn = false;
            }
        }
        
        return loggedIn;
    }
    
    /**
     * Programmatically get the current user's email. If anonymous users, returns default value.
     * 
     * @return The user's email
     */
    public String getUserEmail() {
        String email = null;
        if (userIsLoggedIn()) {
            User user = getCurrentUser();
            email = user.email;
        } else {
            // Fixed placeholder returned both for an anonymous user and when no user is stored.
            email = "anonymous@company.example"; 
        }
        return email;
    }
    
}
