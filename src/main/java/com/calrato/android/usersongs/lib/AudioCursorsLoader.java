/*
 * Runs MediaStore audio queries for artists, albums or songs through a LoaderManager and hands
 * each finished cursor to a registered listener, one time only. loadMediaAsync stores a weak
 * reference to the listener, keyed by media type and listener id. It packs the query into a Bundle
 * and starts a loader under a fresh id. onCreateLoader unpacks that Bundle, picks the external
 * content URI, and checks the projection against the fixed column list for that type.
 * onLoadFinished reads the same Bundle back from the BundledCursorLoader, calls the listener with
 * the request id, and then drops the registration.
 */
package com.calrato.android.usersongs.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class AudioCursorsLoader implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * These keys name the Bundle entries that carry one request from loadMediaAsync into
	 * onCreateLoader, and back again in onLoadFinished.
	 */
	protected static final String BUNDLE_LISTENER_ID = "com.calrato.android.usersongs.lib.AudioCursorManager.LISTENER_ID";
	protected static final String BUNDLE_MEDIA_TYPE = "com.calrato.android.usersongs.lib.AudioCursorManager.MEDIA_TYPE";

	protected static final String BUNDLE_PROJECTION = "com.calrato.android.usersongs.lib.AudioCursorManager.PROJECTION";
	protected static final String BUNDLE_SELECT_STRING = "com.calrato.android.usersongs.lib.AudioCursorManager.SELECT_STRING";
	protected static final String BUNDLE_SELECT_VARS = "com.calrato.android.usersongs.lib.AudioCursorManager.SELECT_VARS";
	protected static final String BUNDLE_SORT_ORDER = "com.calrato.android.usersongs.lib.AudioCursorManager.SORT_ORDER";

	protected static final String BUNDLE_REQUEST_ID = "com.calrato.android.usersongs.lib.AudioCursorManager.REQUEST_ID";

	public static final String IS_ALBUM_TYPE = "is_album_type";

	/**
	 * Each value is used both as the int stored in the Bundle and as the index into listeners. The
	 * values must therefore stay 0, 1 and 2, with no gaps.
	 */
	public static enum MediaType
	{
		ARTISTS(0),
		ALBUMS(1),
		SONGS(2);

		private final int value;

		private MediaType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Static, so it is shared by every instance. It is incremented on every request so that
	 * initLoader always gets an unused id. LoaderManager.initLoader reuses an existing loader, and
	 * ignores the new args, when the id is already taken.
	 */
	private static int nextCursorLoaderId = 0;

	private LoaderManager loaderManager;
	private Context context;
	/**
	 * The outer list is indexed by MediaType value; each inner SparseArray maps a listener id to
	 * that listener. Weak references keep this class from holding listeners alive after their
	 * owners are gone.
	 */
	private ArrayList<SparseArray<WeakReference<CursorLoaderListener>>> listeners;

	public AudioCursorsLoader(Context context, LoaderManager loaderManager)
	{
		super ();
		if (context == null || loaderManager == null)
		{
			throw new IllegalArgumentException ("Arguments must not be null.");
		}

		this.loaderManager = loaderManager;
		this.context = context;

		// array of sparse arrays, index is media type value
		this.listeners = new ArrayList<SparseArray<WeakReference<CursorLoaderListener>>> (MediaType.values().length);
		// Creates one SparseArray per media type up front, so listeners.get(mediaType.getValue())
		// never goes out of bounds.
		for (int i = 0; i < MediaType.values().length; i++)
		{
			this.listeners.add (new SparseArray<WeakReference<CursorLoaderListener>> ());
		}
	}

	/**
	 * Does nothing at all if mediaType or listener is null, or if the listener has no id. A second
	 * request with the same listener id and media type replaces the earlier registration, so only
	 * the newest listener receives cursors under that key.
	 */
	public void loadMediaAsync(MediaType mediaType, String[] projection, String selectString, String[] selectVars, String sortOrder, int requestId, CursorLoaderListener listener)
	{
		if (mediaType != null && listener != null)
		{
			if (listener.hasId())
			{
				// set the listener
				this.listeners.get(mediaType.getValue()).put (listener.getId(), new WeakReference<CursorLoaderListener>(listener));

				// initialize the loader
				Bundle args = new Bundle();
				args.putInt (BUNDLE_MEDIA_TYPE, mediaType.getValue());		// media type
				args.putStringArray (BUNDLE_PROJECTION, projection);		// projection
				args.putString (BUNDLE_SELECT_STRING, selectString);		// select string
				args.putStringArray (BUNDLE_SELECT_VARS, selectVars);		// select args
				args.putString (BUNDLE_SORT_ORDER, sortOrder);				// sort order
				args.putInt (BUNDLE_REQUEST_ID, requestId);					// request id
				args.putInt (BUNDLE_LISTENER_ID, listener.getId());			// listener id

				// start the CursorLoader
				this.loaderManager.initLoader(nextCursorLoaderId++, args, this);
			}
		}
	}

	/**
	 * Returns null when the Bundle is missing, lacks the media type or listener id, holds an
	 * unknown media type, or has a negative listener id. A null or empty projection falls back to
	 * the full column list for the type. A projection containing any column outside that list
	 * throws IllegalArgumentException. Example: media type 1 with projection {Albums.ALBUM}
	 * queries the albums URI and is accepted.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		BundledCursorLoader loader = null;

		if (args != null &&
			args.containsKey(BUNDLE_MEDIA_TYPE) &&
			args.containsKey(BUNDLE_LISTENER_ID) &&
			args.getInt(BUNDLE_MEDIA_TYPE, -1) != -1 &&
			args.getInt(BUNDLE_LISTENER_ID, -1) != -1)
		{
			String[] projection = null;
			Uri uri = null;
	
			int listenerId = args.getInt (BUNDLE_LISTENER_ID);
			int mediaType = args.getInt(BUNDLE_MEDIA_TYPE);
			projection = args.getStringArray(BUNDLE_PROJECTION);
			
			String select = args.getString (BUNDLE_SELECT_STRING);
			String[] selectVars = null;
			// Selection arguments are read only when a selection string exists, so stray args
			// without a selection are dropped.
			if(select != null)
			{
				selectVars = args.getStringArray(BUNDLE_SELECT_VARS);
			}
	
			String sort = args.getString (BUNDLE_SORT_ORDER);
	
			if (mediaType == MediaType.ARTISTS.getValue())
			{
				uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				
				// check if projection matches expected
				if (projection == null || projection.length == 0)
				{
					projection = ARTISTS_PROJECTION;
				}
				else if (!this.isValidProjection(projection, MediaType.ARTISTS))
				{
					throw new IllegalArgumentException ("Invalid column specified in projection.");
				}
				
			}
			else if (mediaType == MediaType.ALBUMS.getValue())
			{
				uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				
				// check if projection matches expected
				if (projection == null || projection.length == 0)
				{
					projection = ALBUMS_PROJECTION;
				}
				else if (!this.isValidProjection(projection, MediaType.ALBUMS))
				{
					throw new IllegalArgumentException ("Invalid column specified in projection.");
				}
	
			}
			else if (mediaType == MediaType.SONGS.getValue())
			{
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				
				// check if projection matches expected
				if (projection == null || projection.length == 0)
				{
					projection = SONGS_PROJECTION;
				}
				else if (!this.isValidProjection(projection, MediaType.SONGS))
				{
					throw new IllegalArgumentException ("Invalid column specified in projection.");
				}
			}
			else
			{
				// unknown media type, no loader
				return loader;
			}
	
			if (listenerId >= 0)
			{
				// The original Bundle is passed to the loader so onLoadFinished can find the
				// listener, media type and request id again.
				loader = new BundledCursorLoader (this.context, uri, projection, select, selectVars, sort, args);
			}
		}

		return loader;
	}

	/**
	 * Every requested column must appear in the type's default list; order and repeats don't
	 * matter. It returns false at the first unknown column, and also when mediaType maps to no
	 * list.
	 */
	private boolean isValidProjection(String[] proj, MediaType mediaType)
	{
		boolean isValid = false;

		String[] validProj = this.defaultProjection(mediaType);
		if (validProj != null)
		{
			ArrayList<String> validCols = new ArrayList<String>(Arrays.asList(validProj));
			for (String col : proj)
			{
				if (validCols.indexOf(col) == -1)
				{
					return isValid;
				}
			}
			isValid = true;
		}

		return isValid;
	}

	private String[] defaultProjection(MediaType mediaType)
	{
		String[] proj = null;
		if (mediaType == MediaType.ARTISTS)
		{
			proj = ARTISTS_PROJECTION;
		}
		else if (mediaType == MediaType.ALBUMS)
		{
			proj = ALBUMS_PROJECTION;
		}
		else if (mediaType == MediaType.SONGS)
		{
			proj = SONGS_PROJECTION;
		}

		return proj;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Loaders this class did not create with a Bundle are ignored.
		if (loader != null && loader instanceof BundledCursorLoader)
		{
			BundledCursorLoader cursorLoader = (BundledCursorLoader) loader;
			Bundle args = cursorLoader.getArgs();

			if (args.containsKey(BUNDLE_MEDIA_TYPE) &&
				args.containsKey(BUNDLE_LISTENER_ID) &&
				args.getInt(BUNDLE_MEDIA_TYPE, -1) != -1 &&
				args.getInt(BUNDLE_LISTENER_ID, -1) != -1)
			{
				int listenerId = args.getInt (BUNDLE_LISTENER_ID);
				int mediaType = args.getInt (BUNDLE_MEDIA_TYPE);
				// A Bundle without a request id reports -1 to the listener.
				int requestId = args.getInt (BUNDLE_REQUEST_ID, -1);

				// The media type is range-checked here before it is used as a list index, because
				// this value comes straight from the Bundle.
				if (this.listeners != null && mediaType >= 0 && mediaType < MediaType.values().length && listenerId >= 0)
				{
					WeakReference<CursorLoaderListener> listenerRef = this.listeners.get(mediaType).get(listenerId);
					if (listenerRef != null && listenerRef.get() != null)
					{
						CursorLoaderListener listener = listenerRef.get();
						// The listener is called and then unregistered, so any later delivery from
						// the same loader finds no listener and only repeats the removal.
						listener.onCursorLoaded (cursor, requestId);		// do work
						listenerRef.clear(); 								// clear the weakref
						this.listeners.get(mediaType).remove(listenerId); 	// remove the listener
					}
					else
					{
						// the listener is gone, so we do a clean up
						// remove either way
						if (listenerRef != null)
						{
							listenerRef.clear();
						}
						// The entry is removed even when the listener was garbage-collected, so
						// dead registrations don't pile up.
						this.listeners.get(mediaType).remove(listenerId); 	// remove the listener
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }

	// List of Artists Columns
	public static final String[] ARTISTS_PROJECTION =
	{
		Artists._ID,
		Artists.ARTIST,
		Artists.ARTIST_KEY,
		Artists.NUMBER_OF_ALBUMS,
		Artists.NUMBER_OF_TRACKS,
	};
	/**
	 * This list is parallel to ARTISTS_PROJECTION: the entry at each index gives the Java value
	 * type of the column at the same index (5 entries each).
	 */
	public static final Class[] ARTISTS_PROJECTION_TYPES =
	{
		Long.class,
		String.class,
		String.class,
		Integer.class,
		Integer.class
	};

	// List of Albums Columns
	public static final String[] ALBUMS_PROJECTION =
	{
		Albums._ID,
		Albums.ALBUM,
		Albums.ALBUM_ART,
		Albums.ALBUM_KEY,
		Albums.ARTIST,
		Albums.FIRST_YEAR,
		Albums.LAST_YEAR,
		Albums.NUMBER_OF_SONGS,
	};
	/**
	 * This list is parallel to ALBUMS_PROJECTION, index for index, with 8 entries each.
	 */
	public static final Class[] ALBUMS_PROJECTION_TYPES =
	{
		Long.class,
		String.class,
		String.class,
		String.class,
		String.class,
		Integer.class,
		Integer.class,
		Integer.class
	};

	// List of Songs Columns
	public static final String[] SONGS_PROJECTION =
	{
		Media._ID,
		Media.TITLE_KEY,
		Media.TITLE,
		Media.ALBUM,
		Media.ALBUM_ID,
		Media.ALBUM_KEY,
		Media.ARTIST,
		Media.ARTIST_ID,
		Media.ARTIST_KEY,
		Media.DURATION,
		Media.BOOKMARK,
		Media.COMPOSER,
		Media.IS_MUSIC,
		Media.TRACK,
		Media.YEAR,
		Media.DISPLAY_NAME,
		Media.MIME_TYPE,
		Media.DATA,
	};
	/**
	 * This list is parallel to SONGS_PROJECTION, index for index, with 18 entries each.
	 */
	public static final Class[] SONGS_PROJECTION_TYPES =
	{
		Long.class,
		String.class,
		String.class,
		String.class,
		Long.class,
		String.class,
		String.class,
		Long.class,
		String.class,
		Long.class,
		Long.class,
		String.class,
		Integer.class,
		Integer.class,
		Integer.class,
		String.class,
		String.class,
		String.class,
	};
}
