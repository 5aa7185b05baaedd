package com.calrato.android.slideshowbackend.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Uses the Ormlite lib to represent key events for the current user, eg 'Removed New Clip Banner'
 * 
 */
@DatabaseTable (tableName = "UserEvent")
public class UserEvent {    
    /**
     * Bare bones constructor; all fields must be set manually.
     */
    public UserEvent() {
    }
    
    // Events link to a user only through the belongsToUser string, not a foreign key, so
    // deleteAllUsers() leaves them in place.
    @DatabaseField(generatedId = true)
    public int id;
    
    /** The user this event belongs to */
    @DatabaseField(canBeNull = false, index = true)
    public String belongsToUser;
    
    /** Type of the event */ 
    @DatabaseField(canBeNull = false, index = true)
    public String type;
    
    /** Date the event happened */
    @DatabaseField(canBeNull = false)
    public Date date;
    
    /** 
     * Any related data that may be relevant to this event.
     */
    @DatabaseField
    public String data;
    
    /**
     * Prefix of URL to use to detect when user is not logged in
     */
    public static final String ANONYMOUS_USER_URL_PREFIX = "calrato://anonymous/";
}
