package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for Style, with styles matched by name. Most lookups log SQLException and return null or an
 * empty list.
 */
public class StyleDao extends BaseDaoImpl<Style, Integer> {

    public StyleDao(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Style.class);
    }
    
    /**
     * Persists this style to the database, whether there is an existing style in the database or not.
     * Check whether a field has actually been updated before you call this method if relevant.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(final Style style) {
        // Stays null if the transaction throws SQLException.
        Dao.CreateOrUpdateStatus returnStatus = null;
        
        try {
            final ORMHelper ormHelper = ORMHelper.getDefaultOrmHelper();
            
            // The name lookup and the insert or update run in one transaction, so they commit or
            // roll back together.
            returnStatus = TransactionManager.callInTransaction(ormHelper.getConnectionSource(),  
                    new Callable<Dao.CreateOrUpdateStatus>() {  
                        @Override
                        public Dao.CreateOrUpdateStatus call() throws Exception { 

                            boolean created = false;
                            boolean updated = false;
                            int rowsChanged;
                            
                            // get the existing style out of the database...

                            Style existingStyle = getStyleByName(style.name);
                           
                            // Matched by name, not id. When a row exists, the passed style's id is
                            // ignored.
                            if (existingStyle == null) {
                                // There is no existing style...
                                rowsChanged = create(style);
                                if (rowsChanged > 0) {
                                    created = true;
                                }
                            } else {
                                // There is already a style in the database...

                                existingStyle.rank = style.rank;
                                // Only rank, imageFileName, sampleUrl and validEntitlements are
                                // copied; the stored displayName and imageRemoteUrl are kept.
                                // updateStyle copies a different set of fields.
                                existingStyle.imageFileName = style.imageFileName;
                                existingStyle.sampleUrl = style.sampleUrl;
                                existingStyle.validEntitlements = style.validEntitlements;
                                
                                rowsChanged = update(existingStyle);
                                if (rowsChanged > 0) {
                                    updated = true;
                                }
                            }

                            // rowsChanged comes from whichever call ran. created or updated is
                            // true only when it is positive.
                            return new Dao.CreateOrUpdateStatus(created, updated, rowsChanged);  
                        }  
                    }
            );
        }
        catch (SQLException e) {
            ANLog.err("Failed to insert or update style " + style.displayName + ": " + e.getStackTrace());
        }
        
        return returnStatus;
    }
    
    /**
     * Insert this new style into the database without doing an update if style already exists.
     */
    public void insertStyle(final Style style) throws Exception {
        
        // A null name is rejected before any lookup.
        if (style.name == null) {
            throw new NullPointerException("Style name is null"); 
        }
        
        Style existingStyle = getStyleByName(style.name);
       
        // A duplicate name is logged, not thrown, and the new style is not stored.
        if (existingStyle != null) {
            ANLog.err(String.format("A style with the same name %s has already been inserted.", style.name));
        } else {
            create(style);
        }       
    }
    
    /**
     * Update and existing style in the database with this newer version with no ORM transaction.
     * Properties that do not make sense to change, are not changed in the database. 
     * Property changes like display name, valid entitlements, 
     * image link information, and sample link information are updated or inserted in the database.
     * If no style with a similar name is found insert this style in the database as a new style.
     */
    public void updateStyle(final Style style) throws Exception {
        
        if (style.name == null) {
            throw new NullPointerException("Style name is null!"); 
        }
       
        Style existingStyle = getStyleByName(style.name);
       
        if (existingStyle != null) {
             
            // Copies displayName, validEntitlements, both image fields and sampleUrl; the stored
            // rank and id stay. This runs outside a transaction, so the lookup and the write are
            // separate statements.
            existingStyle.displayName = style.displayName;
            existingStyle.validEntitlements = style.validEntitlements;
            existingStyle.imageFileName = style.imageFileName;
            existingStyle.imageRemoteUrl = style.imageRemoteUrl;
            existingStyle.sampleUrl = style.sampleUrl;                    
            
            update(existingStyle);

        } else {
            // No style with this name exists, so it is inserted as new.
            create(style);
        }
    }
    
    /**
     * Delete a style from the Style table if it is there, and if the there exists a logged in 
     * User (thus a current user) reset his style to the application default style. 
     */
    public void deleteStyle(Style style) throws Exception {
        deleteStyle(style.name);
    }
    
    /**
     * @see deleteStyle(Style style).
     */
    public void deleteStyle(final String name) throws Exception {
        if (name == null) {
            throw new NullPointerException("Style name is null!"); 
        }
       
        Style existingStyle = getStyleByName(name);
       
        if (existingStyle != null) {
            
            //Check if style exists as the current users 'chosen style' set it back to the default
            final Project inProgress = ORMHelper.getDefaultOrmHelper().projectDao.queryForInProgressProjectOrNull(ORMHelper.getDefaultOrmHelper().userDao.getCurrentUser());
            // The in-progress project is moved off this style before the row is deleted.
            if (inProgress != null && inProgress.styleId == existingStyle.id) {
                inProgress.changeProjectStyle(getDefaultStyle());
                ANLog.warn("UpdateStylesApp: User's chosen style was deleted. Resetting to default style");
            }
            delete(existingStyle);
                    
        } 
       
    }
    
    public Style getDefaultStyle() {
        // Fallback order: "original_creme", then "original", then the first style visible to the
        // current user in case-insensitive display-name order. Returns null if none exists.
        Style defaultStyle = getStyleByName("original_creme");
        if (defaultStyle == null) {
            defaultStyle = getStyleByName("original");
        }
        
        if (defaultStyle == null) {
            List<Style> availableStyles = getStylesForUser(ORMHelper.userDao.getCurrentUser());
            if (availableStyles.size() > 0) {
                defaultStyle = availableStyles.get(0);
            }
        }
        
        return defaultStyle;
    }
    
    public Style getStyleByName(String name) {
        // Get all existing styles.
        ArrayList<Style> styles = new ArrayList<Style>();
        
        QueryBuilder<Style, Integer> queryBuilder = ORMHelper.styleDao.queryBuilder();
        try {
            // The value is bound through a SelectArg after prepare, so the name is passed as a
            // query argument rather than built into the SQL text.
            SelectArg nameSelectArg = new SelectArg();
            queryBuilder.where().eq("name", nameSelectArg);
            PreparedQuery<Style> styleQuery = queryBuilder.prepare();
            nameSelectArg.setValue(name);
            styles.addAll(ORMHelper.styleDao.query(styleQuery)); 
        } catch (SQLException e) {
            ANLog.err("StyleDao failed to look up style with name " + name + ": " + e.getStackTrace()); 
        }
        
        Style style = null;
        if (styles.size() < 1) {
            // no existing style was found with that name...
            return null;
        } else {
            // TODO should never have two styles with the same name
            if (styles.size() > 1) {
                // The query has no ordering, so which duplicate is returned is not fixed.
                ANLog.warn("Duplicate style found: " + name);
            }
            // an existing style was found with that name...
            style =  styles.get(0);
        }
        
        return style;
    }
    
    public Style getStyleByDisplayName(String displayName) {
        // Get all existing styles.
        ArrayList<Style> styles = new ArrayList<Style>();
        
        QueryBuilder<Style, Integer> queryBuilder = ORMHelper.styleDao.queryBuilder();
        try {
            queryBuilder.where().eq("displayName", displayName);
            PreparedQuery<Style> styleQuery = queryBuilder.prepare();
            styles.addAll(ORMHelper.styleDao.query(styleQuery)); 
        } catch (SQLException e) {
            ANLog.err("StyleDao failed to look up style with display name " + displayName + ": " + e.getStackTrace()); 
        }
        
        Style style = null;
        if (styles.size() < 1) {
            // no existing style was found with that name...
            return null;
        } else {
            if (styles.size() > 1) {
                ANLog.warn("Duplicate style found: " + displayName);
            }
            // an existing style was found with that name...
            style =  styles.get(0);
        }
        
        return style;
    }
    
    public Style getStyleById(int inId) {
        // Get all existing styles.
        ArrayList<Style> styles = new ArrayList<Style>();
        
        QueryBuilder<Style, Integer> queryBuilder = ORMHelper.styleDao.queryBuilder();
        try {
            queryBuilder.where().eq("id", String.valueOf(inId));
            PreparedQuery<Style> styleQuery = queryBuilder.prepare();
            styles.addAll(ORMHelper.styleDao.query(styleQuery)); 
        } catch (SQLException e) {
            ANLog.err("StyleDao failed to look up style with id " + inId + ": " + e.getStackTrace()); 
        }
        
        Style style = null;
        // Both zero matches and more than one match give null.
        if (styles.size() == 1) {
            // an existing style was found with that id...
            style =  styles.get(0);
        }
        
        return style;
    }
    
    public List<Style> getStylesForUser(User usr) {
        List<Style> allStyles;
        List<Style> stylesForUser = new ArrayList<Style>();
        
        try {
            
            List<UserCapability> styleCapsForUser;
            if (usr == null) {
                // A null user has no capabilities, so only styles without entitlements are
                // returned.
                styleCapsForUser = new ArrayList<UserCapability>();
            } else {
                styleCapsForUser = usr.getStyleCapabilites();
            }
            
            String regexPattern = "";
            for(UserCapability aCap : styleCapsForUser) {
                // Only named capabilities of type TYPE_ENTITLEMENT contribute to the pattern.
                if (aCap.name != null && aCap.name.length() > 0 && aCap.type.equals(UserCapability.TYPE_ENTITLEMENT)) {
                    regexPattern += ".*(\\["+aCap.name+"\\]).*|";
                }
            }
            
            // Example: capabilities "pro" and "hd" build ".*(\[pro\]).*|.*(\[hd\]).*" once the
            // trailing "|" is cut. This matches validEntitlements such as "[hd]" or "[x][pro]".
            if(regexPattern.endsWith("|")) {
                regexPattern = regexPattern.substring(0,regexPattern.length()-1);
            }
            
            QueryBuilder<Style, Integer> stylesQb = ORMHelper.styleDao.queryBuilder();
            // Sorted case-insensitively by displayName. getDefaultStyle's last fallback takes the
            // first entry of this order.
            stylesQb.orderByRaw("displayName COLLATE NOCASE");
            
            PreparedQuery<Style> stylesPQ = stylesQb.prepare();
            allStyles = query(stylesPQ);
            
            // NOTE: highly inefficient - Swtich to building a complex sql query to let sqlite do this job if
            // this does not scale
            for(Style aStyle : allStyles) {
                // Styles with null or empty validEntitlements are open to everyone. With no
                // capabilities the pattern is "", which matches only the empty string, so
                // restricted styles are excluded.
                if (aStyle.validEntitlements == null || aStyle.validEntitlements.length() == 0) {
                    stylesForUser.add(aStyle);
                } else if (aStyle.validEntitlements.length() > 0 && aStyle.validEntitlements.matches(regexPattern)) {
                    stylesForUser.add(aStyle);
                }
            }
            
        } catch (SQLException e) {
            ANLog.err("could not load styles for user with error: " + e.getStackTrace());
            // On failure any partial results are discarded and an empty list is returned.
            stylesForUser = new ArrayList<Style>();
        }

        return stylesForUser;  
    }
}
