/*
 * Maps one slideshow/video project to an ORMLite row and passes it between Android components
 * through its id alone. Each change* method, finalizeProject and clearRemoteSaveInfoForProject
 * runs the same sequence in a transaction: refresh the object from its row, set the new value,
 * then update the row. A refresh that does not find exactly one row makes the change* methods and
 * finalizeProject throw, which rolls the transaction back, and the method returns false instead of
 * throwing. The constructors and most helpers read through the static DAOs on ORMHelper, so those
 * must be initialised before any Project is built, loaded or unparcelled.
 */
package com.calrato.android.slideshowbackend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.backend.IBackend;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * ORM implementation of the Project model object. Changes to a project's title,
 * style, song and state are written to the database inside a transaction.
 */
@DatabaseTable(tableName = "Project")
public class Project implements Parcelable {

    /* CONSTANTS */
    public static final String ERROR = "failed";
    /**
     * Only IN_PROGRESS and FINALIZED are written in this class: finalizeProject sets FINALIZED,
     * and clearRemoteSaveInfoForProject sets IN_PROGRESS again.
     */
    public static final String COMPLETED = "completed";
    public static final String IN_PROGRESS = "in progress";
    public static final String FINALIZED = "finalized";
    public static final String DEFAULT_TITLE = "Untitled Video";
    public static final String PROJECT_TYPE_BUILDER = "video_builder";
    public static final String PROJECT_TYPE_MAKER = "video_slideshow";
    public static final String PROJECT_TYPE_SHORTFORM = "short_form";
    /**
     * This column name is final, unlike the other COLNAME_ fields, because an annotation value
     * such as columnName must be a compile-time constant.
     */
    public static final String COLNAME_PROJECTTYPE = "projectType";
    public static final int PROJECT_OPERATION_ADD_VISUAL = 1;
    public static final int PROJECT_OPERATION_ADD_TEXT = 2;
    public static final int PROJECT_OPERATION_DUPLICATE = 3;
    public static final int TITLE_CHAR_LIMIT = 200;

    public static final int MAX_ASSETS_TO_ADD_CONCURRENTLY = 30;

	/* DATABASE FIELDS */
    public static String COLNAME_TITLE = "title";
    public static String COLNAME_STYLEID = "style_id";
    public static String COLNAME_STATE = "state";
    public static String COLNAME_CREATED = "created";
    public static String COLNAME_LASTMODIFIED = "last_modified";
    public static String COLNAME_FINALIZED = "finalized";
    public static String COLNAME_STARTEDLOCALLY = "started_locally";

    //Extra Fields:
    public static String COLNAME_EDITCOUNTREMOTE = "edit_count_remote";

    /**
     * The database assigns the id on insert, so an object that has not been stored still has the
     * int default of 0; parcelling and equals both key on this value.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String uri;
    @DatabaseField
    public int styleId;
    
    /**
     * As a foreign field, only the song's id is stored in this table, so a Song loaded with the
     * project may hold only its id until it is refreshed.
     */
    @DatabaseField(foreign=true)
    private Song song;

	//Defaults to DEFAULT_TITLE
    @DatabaseField(canBeNull = false, defaultValue = DEFAULT_TITLE)
    public String title;

    //values: in progress, finalized
    @DatabaseField(canBeNull = false, defaultValue = IN_PROGRESS)
    public String state;

    //values: video_slideshow, video_builder, short_form
    @DatabaseField(canBeNull = false, columnName=COLNAME_PROJECTTYPE)
    public String projectType;

    /**
     * No default is given, so an insert fails unless the creating code sets this first.
     */
    @DatabaseField(canBeNull = false, index = true)
    public String creatorClient;

    @DatabaseField(index = true)
    public String belongsToUser;

    @DatabaseField
    public Date created;

    @DatabaseField
    public Date lastModified;

    @DatabaseField
    public Date finalized;
    
    @DatabaseField(canBeNull = false, defaultValue = "false", index = true)
    public boolean startedLocally;
    
    @DatabaseField
    public int editCountRemote;
    
    @DatabaseField
    public boolean isDeleting;
    
    /**
     * ORMLite also needs this no-argument constructor to build objects from query rows, so each
     * loaded project first runs these default style and song lookups before its columns overwrite
     * them.
     */
    public Project() {
    	isDeleting = false;

    	this.title = DEFAULT_TITLE;
    	
        //By default, style is the default style
        Style defaultStyle = ORMHelper.styleDao.getDefaultStyle();
        // If no default style exists, styleId stays 0.
        if (defaultStyle != null) {
            this.styleId = defaultStyle.id;
        }
        
        //By default, song is default song
        Song defaultSong = ORMHelper.librarySongDao.getDefaultSong();
        // song is null when the library has no default song.
        this.song = defaultSong;
    }
    
    /*********************************************************************************************/
    /** Parcelable                                                                               */
    /*********************************************************************************************/
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the id is written; the receiving side reloads every other field from the database.
		dest.writeInt(this.id);
	}
    
    /**
     * The Parcel constructor does not run the no-argument constructor; if refresh finds no row,
     * every field except id keeps its Java default, such as a null title.
     */
    public Project(Parcel in) {
    	this.id = in.readInt();
    	try {
			ORMHelper.projectDao.refresh(this);
		} catch (SQLException e) {
			ANLog.warn("There was an error unparceling project object. ");
		}
    }

	public static final Parcelable.Creator<Project> CREATOR
			= new Parcelable.Creator<Project>() {
		public Project createFromParcel(Parcel in) {
		    return new Project(in);
		}

		public Project[] newArray(int size) {
		    return new Project[size];
		}
	};
	
	/*********************************************************************************************/
	/** Functions                                                                                */
	/*********************************************************************************************/
	public synchronized boolean changeProjectTitle(final String title) {
        boolean changed = false;

        final String titleNew = title;
        final Project project = this;
        try {
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                        	// refresh reloads every column into this object, so in-memory edits
                        	// that were never saved, such as a song set through setSong, are
                        	// discarded here; 1 means the row was found.
                        	if (ORMHelper.projectDao.refresh(project) == 1) {
                                project.title = titleNew;
                                ORMHelper.projectDao.update(project);
                        	} else {
                        		// Throwing inside the callable rolls the transaction back and
                        		// reaches the catch below, so the method returns false.
                        		throw new SQLException("Didn't find any projects to update");
                        	}
                            return null;
                        }
                    }
            );
            // Reached only when the callable returned without throwing.
            changed = true;
        } catch (SQLException e) {
            ANLog.warn("Could not change title in Project.changeProjectTitle(). " +
                    "Got the following exception: " + e.getLocalizedMessage());
        }
        
        return changed;
    }

    public Song getSong() {
        return this.song;
    }
    
    /**
     * Changes only the in-memory reference; changeProjectSong is the path that stores it, and any
     * later change* call refreshes and discards an unstored value.
     */
    public void setSong(Song s) {
        this.song = s;
    }

    /**
     * Runs a DAO count on every call rather than caching the result.
     */
    public int getVisualsCount() {
        return ORMHelper.visualDao.countVisuals(this);
    }
    
    public synchronized boolean changeProjectStyle(final Style style) {
        boolean changed = false;

        final Style styleNew = style;
        final Project project = this;
        try {
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                        	if (ORMHelper.projectDao.refresh(project) == 1) {
                                // Only the style's id is stored, so style must be non-null.
                                project.styleId = styleNew.id;
                                ORMHelper.projectDao.update(project);
                                ANLog.info("Changed Style!");
                                
                        	} else {
                        		throw new SQLException("Didn't find any projects to update");
                        	}
                            return null;
                        }
                    }
            );
            changed = true;
        } catch (SQLException e) {
            ANLog.warn("Could not change style in Project.changeProjectStyle(). " +
                    "Got the following exception: " + e.getLocalizedMessage());
        }
        
        return changed;
    }

    public synchronized boolean changeProjectSong(final Song song) {
        boolean changed = false;

        final Song newSong = song;
        final Project project = this;
        try {
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                        	// Both rows are refreshed in the same transaction, so newSong must
                        	// already have a stored id; it also gets its current columns loaded
                        	// before it is attached.
                        	int foundProjects = ORMHelper.projectDao.refresh(project);
                        	int foundSongs = ORMHelper.songDao.refresh(newSong);
                        	// The update needs both the project row and the song row; if either is
                        	// missing, nothing is written.
                        	if (foundProjects == 1 && foundSongs == 1) {
						  		project.setSong(newSong);
						  		ORMHelper.projectDao.update(project);
                        	} else {
                        		throw new SQLException("Didn't find any projects or songs to update with");
                        	}
                            return null;
                        }
                    }
            );
            changed = true;
        } catch (SQLException e) {
            ANLog.warn("Could not change song in Project.changeProjectSong(). " +
                    "Got the following exception: " + e.getLocalizedMessage());
        }
        
        return changed;
    }

    public synchronized boolean finalizeProject(final Job j) {
        boolean finalized = false;

        // A null job, a job without a url, or a job for another project id returns false before
        // any database access.
        if(j == null || j.url == null || j.getProject().id != this.id) return finalized;

        try {
            final Job job = j;
            final Project project = this;
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                        	// store the job
                        	Job storedJob = ORMHelper.jobDao.createIfNotExists(job);

                            //Update the project
                            //Project must already exist
                            if (ORMHelper.projectDao.refresh(project) == 1) {
						  	    project.state = FINALIZED; //"finalized"
						  		ORMHelper.projectDao.update(project);
                            } else {
                            	throw new SQLException("Didn't find any projects to update");
                            }
                            return null;
                        }
                    }
            );
            finalized = true;
        } catch (SQLException e) {
            ANLog.err("Could not finalize project. Got the following " +
                    "exception: " + e.getLocalizedMessage());
        }

        return finalized;
    }

    /**
     * Unlike the change* methods, a missing row does not throw here: nothing is updated and the
     * method still returns true. It catches any Exception, not only SQLException.
     */
    public boolean clearRemoteSaveInfoForProject() {
        boolean result = false;

        try {
        	final Project project = this;
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
            		new Callable<Void>() {
						@Override
						public Void call() throws Exception {
	                        // Resets the remote-save columns together: the finalized date, uri and
	                        // remote edit count are cleared, and the state returns to IN_PROGRESS.
	                        if (ORMHelper.projectDao.refresh(project) == 1) {
		  						project.finalized = null;
		  						project.state = IN_PROGRESS;
		  						project.uri = null;
		  						project.editCountRemote = 0;
		  			            ORMHelper.projectDao.update(project);
	                        }
	                        return null;
						}
                    }
            );
            result = true;
        } catch (Exception e) {
            ANLog.warn("Could not change project (id = " + this.id + ") after remote save.\nGot the following exception: " +
                e.getLocalizedMessage());

        }

        return result;
    }

    /**
     * The new state is stored as given without checking it against the state constants. A failure
     * returns false without logging.
     */
    public synchronized boolean changeProjectState(final String state) {
        boolean changed = false;

        final String stateNew = state;
        final Project project = this;
        try {
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                        	if (ORMHelper.projectDao.refresh(project) == 1) {
                                project.state = stateNew;
                                ORMHelper.projectDao.update(project);
                        	} else {
                        		throw new SQLException("Didn't find any projects to update");
                        	}
                            return null;
                        }
                    }
            );
            changed = true;
        } catch (SQLException e) {
        }
        return changed;
    }
    
    /**
     * Returns the per-project asset limit of the current user minus countBeingAdded, clamped at
     * zero. For example, a limit of 50 with 20 being added gives 30, and 60 being added gives -10,
     * which becomes 0. With no current user, 0 is returned.
     */
    public int assetsAllowedToBeAddedConcurrently(int countBeingAdded) {
    	int numAssetsThatCanBeAdded = 0;
    	
		//Compare the count being added against the per-project asset limit of the current user.
		User currentUser = ORMHelper.userDao.getCurrentUser();
		
		if (currentUser == null){
			//This is an error condition, but we should not crash here. Just don't let the user add any assets
			ANLog.err("user is null");
		} else { 
			int maxAssetsPerProject = currentUser.getProjectAssetLimit();
			numAssetsThatCanBeAdded = maxAssetsPerProject - countBeingAdded;

	    	//The user has reached the limit, so no more assets may be added
	    	if (numAssetsThatCanBeAdded < 0) {
	    		numAssetsThatCanBeAdded = 0;
	    	}
			
		}
		
		return numAssetsThatCanBeAdded;
    }

    /**
     * If the Project's song is a custom song whose UserSong upload has not succeeded
     * and is no longer uploading, the Project's song is reset to the default song.
	 *
	 * @param backend backend used to check whether the UserSong is still uploading
     */
    public void resetInProgressUserSongUploads(IBackend backend) {
        Song activeSong = getSong();
        // Only custom songs are checked, and only when the song resolves to a UserSong.
        if(activeSong != null && activeSong.isCustomSong()) {
            UserSong aUS = activeSong.resolveToUserSong();
            // The song is replaced only if its upload has not reached SUCCESS and the backend
            // reports that it is no longer uploading. An upload still in progress keeps the song.
            if(aUS != null && aUS.uploadState != UserSong.UploadState.SUCCESS &&
                    !aUS.isStillUploading(backend)) {
                // Goes through changeProjectSong, so the default song is stored in a transaction,
                // and any failure is logged there rather than thrown.
                changeProjectSong(ORMHelper.librarySongDao.getDefaultSong());
            }
        }
    }

    /*      ----
     *      END
     *      Functions for writing
     *      to ORM database.
     *      ----
     */
    /*********************************************************************************************/
    /** Utility Functions                                                                        */
    /*********************************************************************************************/
    @Override
    public String toString() {
    	// Builds a multi-line, JSON-like string for logging; title and other values are inserted
    	// without escaping.
    	return "{Project:\n\t{\n\t\tid:"+this.id+", \n\t\ttitle:\""+this.title+"\", " +
    			"\n\t\ttype:\""+this.projectType+"\", \n\t\turi:\""+this.uri+"\", " +
    			"\n\t\tstate:\""+this.state+"\"\n\t\teditCountRemote:"+this.editCountRemote+", " +
    			"\n\t\tbelongsToUser:\""+this.belongsToUser+"\"\n\t}\n}";
    }
    
    /**
     * All four checks must hold. A null title, a missing default style and a null song each count
     * as default, and the visual count queries the database.
     */
    public boolean isDefault() {
        boolean defaultTitle = title == null || title.equals(DEFAULT_TITLE);
        boolean noVisuals = ORMHelper.visualDao.countVisuals(this) <= 0;

        Style defaultStyle = ORMHelper.styleDao.getDefaultStyle();
        boolean usingDefaultStyle = defaultStyle ==  null || styleId == defaultStyle.id;


        boolean defaultSong = song == null || song.isDefault();

        return defaultTitle && noVisuals && usingDefaultStyle && defaultSong;
    }
    
    /**
     * Equality depends only on id, so a negative id equals nothing but the same instance. Two
     * unsaved projects, both with id 0, compare equal.
     */
    @Override
    public boolean equals(Object obj) {
    	boolean isEqual = false;
    	if (obj == null)
    		return isEqual;
    	if (obj == this) {
    		isEqual = true;
    	} else if (obj instanceof Project) {
			Project p = (Project)obj;
			if (this.id < 0 || this.id != p.id) {
				isEqual = false;
			} else {
				isEqual = true;
			}
    	}
    	return isEqual;
    }
    
    

    /*********************************************************************************************/
    /** Convenience Functions                                                                     */
    /*********************************************************************************************/
    public boolean isMakerProject() {
    	// projectType must be non-null here; it is compared against PROJECT_TYPE_MAKER, one of the
    	// three type constants.
    	return projectType.equals(PROJECT_TYPE_MAKER);
    }

    public boolean isBuilderProject() {
        return projectType.equals(PROJECT_TYPE_BUILDER);
    }

    public boolean isShortFormProject() {
        return projectType.equals(PROJECT_TYPE_SHORTFORM);
    }

}
