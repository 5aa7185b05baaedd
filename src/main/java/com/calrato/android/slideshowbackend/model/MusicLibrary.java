/*
 * Defines the ORMLite row for a music library, keyed by a string identifier and carrying a content
 * hash plus separate prefix and suffix URL columns. The column-name constants are shared with
 * MusicLibraryDao and the mapping-table queries, so renaming one changes the SQL those builders
 * produce. numberOfSongs relies on ORMHelper.librarySongDao being set before it is called.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * An object representing a (remote) collection of music tracks. It is used for filtering
 * the contents of songs and matters that relate thereto. The identifier is used as the
 * primary key in this case.
 *
 */
@DatabaseTable(tableName = "MusicLibrary")
public class MusicLibrary {
	
	/**
	 * Column names used both in the field annotations below and as string keys in query builders;
	 * for example, MusicLibraryDao filters on IDENTIFIER_FIELD_NAME.
	 */
	public static final String IDENTIFIER_FIELD_NAME = "identifier";
	public static final String CURRENT_HASH_FIELD_NAME = "current_hash";
	public static final String PREFIX_THUMBNAIL_URL_FIELD_NAME = "prefix_thumbnail_url";
	public static final String PREFIX_SELF_URL_FIELD_NAME = "prefix_self_url";
	public static final String PREFIX_SAMPLE_URL_FIELD_NAME = "prefix_sample_url";
	public static final String SUFFIX_THUMBNAIL_URL_FIELD_NAME = "suffix_thumbnail_url";
	public static final String SUFFIX_SAMPLE_URL_FIELD_NAME = "suffix_sample_url";
	
	public static final String PROCESSING_HASH = "PROCESSING";
	
	/**
	 * These are the two identifiers MusicLibraryDao.availableMusicLibraries chooses between, based
	 * on the user's consumer or commercial access.
	 */
	public static final String CONSUMER_LIBRARY_IDENTIFIER = "consumer";
	public static final String COMMERCIAL_LIBRARY_IDENTIFIER = "commercial";
	
	/**
	 * ORMLite treats this column as the id, so updates and deletes of a library find its row by
	 * identifier.
	 */
	@DatabaseField(id = true, index = true, columnName = IDENTIFIER_FIELD_NAME)
	public String identifier;
	
	@DatabaseField(columnName = CURRENT_HASH_FIELD_NAME)
	public String currentHash;
	
	@DatabaseField(columnName = PREFIX_THUMBNAIL_URL_FIELD_NAME)
	public String prefixThumbnailUrl;
	
	@DatabaseField(columnName = PREFIX_SELF_URL_FIELD_NAME)
	public String prefixSelfUrl;
	
	@DatabaseField(columnName = PREFIX_SAMPLE_URL_FIELD_NAME)
	public String prefixSampleUrl;
	
	@DatabaseField(columnName = SUFFIX_THUMBNAIL_URL_FIELD_NAME)
	public String suffixThumbnailUrl;
	
	@DatabaseField(columnName = SUFFIX_SAMPLE_URL_FIELD_NAME)
	public String suffixSampleUrl;
	
	
	/**
	 * Empty constructor for ORMLite convenience.
	 */
	public MusicLibrary() { }
	
	public MusicLibrary(
			String identifier, 
			String currentHash, 
			String prefixThumbnailUrl,
			String prefixSelfUrl, 
			String prefixSampleUrl, 
			String suffixThumbnailUrl,
			String suffixSampleUrl) {
		this.identifier = identifier;
		this.currentHash = currentHash;
		this.prefixThumbnailUrl = prefixThumbnailUrl;
		this.prefixSelfUrl = prefixSelfUrl;
		this.prefixSampleUrl = prefixSampleUrl;
		this.suffixThumbnailUrl = suffixThumbnailUrl;
		this.suffixSampleUrl = suffixSampleUrl;
	}
	
	/**
	 * Returns the number of songs in the music library, or -1 if they could not be loaded.
	 * <strong>Note</strong>: This loads all songs of the library.
	 */
	public int numberOfSongs() {
		// Starting at -1 makes both a failed load and a null list report -1, which keeps a failure
		// apart from a truly empty library returning 0.
		int songCount = -1;
		try {
			List<LibrarySong> librarySongs = ORMHelper.librarySongDao.allSongsForLibrary(this);
			if (librarySongs != null) {
				songCount = librarySongs.size();
			}
		} catch (ORMHelper.DatabaseException ex) {
			// The DatabaseException is logged and swallowed, so callers learn of a failure only
			// through the -1 result.
			ANLog.warn("Got the following exception: " + ex.getLocalizedMessage());
		}
		return songCount;
	}
	
	@Override
	public String toString() {
		StringBuilder resultBuilder = new StringBuilder("<" + this.getClass().getName() + "> : "); 
		resultBuilder.append("{\n");
		resultBuilder.append("\tidentifier: ").append(identifier).append(",\n");
		resultBuilder.append("\tcurrentHash: ").append(currentHash).append(",\n");
		// Prefixes print in self, thumbnail, sample order, not in field order, and a null field
		// prints as the text null, e.g. [null, t, s].
		resultBuilder.append("\tprefixes: [").
			append(prefixSelfUrl).append(", ").
			append(prefixThumbnailUrl).append(", ").
			append(prefixSampleUrl).append("],\n");
		resultBuilder.append("\tsuffixes: [").
			append(suffixThumbnailUrl).append(", ").
			append(suffixSampleUrl).append("],\n");
		resultBuilder.append("}");
		return resultBuilder.toString();
	}
}
