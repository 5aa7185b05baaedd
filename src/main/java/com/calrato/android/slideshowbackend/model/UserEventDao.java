/*
 * Provides ORMLite database access to UserEvent rows, adding nothing to the create, query, update
 * and delete methods inherited from BaseDaoImpl.
 */
package com.calrato.android.slideshowbackend.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UserEventDao extends BaseDaoImpl<UserEvent, Integer> {
    
    public UserEventDao(ConnectionSource connectionSource) throws SQLException {
        // ORMLite builds the table mapping from the annotations on UserEvent's fields.
        super(connectionSource, UserEvent.class);
    }
 
}
