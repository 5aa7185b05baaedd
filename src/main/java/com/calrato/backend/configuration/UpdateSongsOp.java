/*
 * Refreshes the local song database from remote library manifests. run first seeds the music file
 * cache from the bundled library files. It then reads the saved configuration file to find the
 * songs manifest URL, fetches that manifest and every library manifest it lists with the
 * FALLBACK_TO_CACHED policy, and passes each parsed library to updateDbWithLibraryData. That
 * method compares the stored hash, adds new songs in batched transactions through
 * addSongsToMusicLibrary and removes songs no longer listed. An exception that escapes run is
 * logged and, when a Handler was given, reported to it as a SongsUpdateFailure message.
 */
package com.calrato.backend.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.ToolBelt;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.Genre;
import com.calrato.android.slideshowbackend.model.GenreDao;
import com.calrato.android.slideshowbackend.model.GenreForSong;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.MusicLibrary;
import com.calrato.android.slideshowbackend.model.MusicLibraryForLibrarySong;
import com.calrato.android.slideshowbackend.model.SongDao;
import com.calrato.android.slideshowbackend.operations.FetchConfigurationOp;
import com.calrato.android.videoslideshow.R;
import com.calrato.backend.StaticFileManager;
import com.calrato.backend.configuration.gson.SongLibraryInfo;
import com.calrato.backend.configuration.gson.SongLibraryManifest;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Equality and the op key both depend only on the handler, so two instances built with the same
 * handler count as the same op.
 */
public class UpdateSongsOp extends AbstractControllableOp {
    public static final int MANIFEST_RESOURCE_ID = R.raw.manifest;
    public static final String MANIFEST_FILENAME = "manifest.json";

    private Handler mHandler;
    private Context mContext;
    protected ToolBelt mTb;
    private StaticFileManager mSfm;
    /**
     * Passed as the domain when getSfm creates the StaticFileManager.
     */
    protected static final String MUSIC_STATIC_FILE_DOMAIN = "calrato_library_music";

    public UpdateSongsOp(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    @Override
    public void run() {
        try {
            // getSfm returns null without a Context, so the next call then throws a
            // NullPointerException that the catch below reports as a failure.
            StaticFileManager sfm = getSfm();
            // Seeds the cache from the bundled music library files before any network fetch below.
            sfm.primeCacheWithResources(SlideshowBackendConfig.getBundledMusicLibraryFiles());

            // Reads the configuration stored in the app's private files directory under the
            // configured filename.
            File configFile = new File(
                mContext.getFilesDir(),
                SlideshowBackendConfig.getConfigurationFilename()
            );
            String configContents = FetchConfigurationOp.getFileAsString(configFile);
            Configuration config = new Configuration(configContents);
            String songManifestUrl = config.getSongManifestUrl();

            String manifest = sfm.getBodyAsString(
                songManifestUrl, StaticFileManager.CachePolicy.FALLBACK_TO_CACHED
            );
            // A null manifest body skips every library update and the cache trim, and no failure
            // message is sent.
            if (manifest != null) {
                SongLibraryManifest m = SongLibraryManifest.build(manifest);
                SongLibraryInfo[] libInfos = m.getLibraries();
                for (SongLibraryInfo libInfo : libInfos) {
                    String libUrl = getToolBelt().ensureProtocolInUrl(libInfo.url, "http://");
                    String libManifest = sfm.getBodyAsString(
                        libUrl, StaticFileManager.CachePolicy.FALLBACK_TO_CACHED
                    );
                    Gson gson = new Gson();
                    HashMap jsonHashMap = gson.fromJson(libManifest, HashMap.class);
                    // Database errors are caught and logged inside updateDbWithLibraryData, so a
                    // library that fails there does not stop the loop over the remaining
                    // libraries.
                    updateDbWithLibraryData(jsonHashMap);
                }
                // Runs only after every listed library has been processed.
                sfm.trimCache();
            }
        } catch (Exception e) {
            // Any other exception skips the remaining libraries and the cache trim.
            ANLog.warn("Could not update songs: " + e.getMessage());
            messageFailure(e);
        }
    }

    /**
     * Built on first use and reused afterwards; the field is protected, so a subclass can preset
     * it.
     */
    protected ToolBelt getToolBelt() {
        if (mTb == null) {
            mTb = new ToolBelt();
        }
        return mTb;
    }

    protected StaticFileManager getSfm() {
        if (mSfm == null && mContext != null) {
            mSfm = new StaticFileManager(mContext, MUSIC_STATIC_FILE_DOMAIN);
        }
        if (mSfm == null) ANLog.warn("static file manager could not be initialized for managing music");
        return mSfm;
    }

    /**
     * mkdirs creates any missing parent directories and does nothing when the directory already
     * exists; its boolean result is not checked.
     */
    public File musicDataDirectory() {
        File musicDataDirectory = new File(mContext.getFilesDir(), "/music");
        musicDataDirectory.mkdirs(); 
        return musicDataDirectory;
    }

    /**
     * Reads a static int field by name through reflection, for example an entry of a generated
     * resource class; any exception, such as an unknown name, yields -1.
     */
    public int resourceByName(Class resourceClass, String resourceName) {
        int resourceId;
        try {
            resourceId = resourceClass.getField(resourceName).getInt(null);
        } catch (Exception e) {
            ANLog.err("Could not get resource named: " + resourceName);
            resourceId = -1;
        }
        return resourceId;
    }

    public static String getLastUrlComponent(String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Returns null, after logging, when the file is missing, cannot be read or is not valid JSON.
     */
    public Map loadJsonData(File source) {
        Map jsonData = null;
        FileInputStream fis;
        try {
            fis = new FileInputStream(source);
            Gson gson = new Gson();

            String sourceContents;
            try {
                StringBuilder builder = new StringBuilder();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    String s = new String(buffer, 0, len);
                    builder.append(s);
                }
                sourceContents = builder.toString();
            } finally {
                fis.close();
            }
            jsonData = gson.fromJson(sourceContents, HashMap.class);
        } catch (FileNotFoundException e) {
            ANLog.warn("Exception while loading json data: " + e);
        } catch (JsonSyntaxException e) {
            ANLog.warn("Exception while loading json data: " + e);
        } catch (JsonIOException e) {
            ANLog.warn("Exception while loading json data: " + e);
        } catch (IOException e) {
            ANLog.warn("Exception while loading json data: " + e);
        }
        return jsonData;
    }

    /**
     * Copies a raw resource into the given file and returns the number of bytes copied, or -1 on
     * an I/O error or an unknown resource id.
     */
    public long copyResourceData(Resources resources, int resourceId, File file) {
        long bytesCopied;
        try {
            InputStream resourceInputStream = resources.openRawResource(resourceId);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            bytesCopied = 0;
            int bytesRead;
            while ((bytesRead = resourceInputStream.read(buffer)) >= 0) {
                fos.write(buffer, 0, bytesRead);
                bytesCopied += bytesRead;
            }

            resourceInputStream.close();
            fos.close();
        } catch (IOException e) {
            ANLog.warn("Exception while fetching song manifest: " + e);
            bytesCopied = -1;
        } catch (Resources.NotFoundException e) {
            ANLog.warn("Resource not found");
            bytesCopied = -1;
        }
        return bytesCopied;
    }

    /**
     * Brings one library's songs in line with its parsed JSON. While the update runs, the stored
     * hash is "PROCESSING", and it is replaced by the manifest hash only at the very end. A run
     * that stops partway therefore leaves a value that will not match the next manifest hash, so
     * the library is processed again.
     */
    public void updateDbWithLibraryData(Map libraryData) {
        try {
            String updatedHash = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "library_metadata", "hash"
            );
            String identifier = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "library_metadata", "identifier"
            );
            String prefixThumbnailUrl = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "prefixes", "thumbnail_url"
            );
            String prefixSampleUrl = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "prefixes", "sample_url"
            );
            String prefixSelfUrl = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "prefixes", "self_url"
            );
            String suffixThumbnailUrl = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "suffixes", "thumbnail_url"
            );
            String suffixSampleUrl = SlideshowBackendUtil.getObjectForKeysWithType(
                String.class, libraryData, "suffixes", "sample_url"
            );
            ArrayList updatedSongsList = SlideshowBackendUtil.getObjectForKeysWithType(
                ArrayList.class, libraryData, "songs"
            );

            // A library with an unknown identifier is created with the placeholder hash; a known
            // one gets the placeholder and the fresh URL prefixes and suffixes.
            MusicLibrary ml = ORMHelper.musicLibraryDao.musicLibraryWithIdentifier(identifier);
            if (ml == null) {
                ml = new MusicLibrary(identifier,
                                      "PROCESSING",
                                      prefixThumbnailUrl,
                                      prefixSelfUrl,
                                      prefixSampleUrl,
                                      suffixThumbnailUrl,
                                      suffixSampleUrl);
                ORMHelper.musicLibraryDao.create(ml);
            } else {
                // A matching hash means the stored songs already reflect this manifest, so nothing
                // is changed.
                if (ml.currentHash.equals(updatedHash)) {
                    ANLog.info(
                            "Library \"" + identifier + "\" already loaded with hash " + updatedHash + ". " +
                            "Skipping over ..."
                    );
                    return;
                }
                ml.currentHash = "PROCESSING";
                ml.prefixSampleUrl = prefixSampleUrl;
                ml.prefixThumbnailUrl = prefixThumbnailUrl;
                ml.prefixSelfUrl = prefixSelfUrl;

                ml.suffixSampleUrl = suffixSampleUrl;
                ml.suffixThumbnailUrl = suffixThumbnailUrl;
                ORMHelper.musicLibraryDao.update(ml);
            }

            List<LibrarySong> allSongsForLib = ORMHelper.librarySongDao.allSongsForLibrary(ml);
            // Holds the stored songs by okey. Every okey still in the manifest is removed, so what
            // remains is the set to delete. Example: stored a, b and c with manifest b, c and d
            // gives d to add and a to remove.
            HashMap<String, LibrarySong> okeyToLibrarySongMap = new HashMap<String, LibrarySong>();
            for (LibrarySong l : allSongsForLib) okeyToLibrarySongMap.put(l.okey, l);

            ArrayList<Map> songsToAddToLib = new ArrayList<Map>();
            for (int i = 0; i < updatedSongsList.size(); i++) {
                // Entries that are not JSON objects are skipped.
                if (updatedSongsList.get(i) instanceof Map) {
                    Map currSongInfo = (Map) updatedSongsList.get(i);
                    String currSongOkey = SlideshowBackendUtil.getObjectForKeysWithType(
                        String.class, currSongInfo, "okey"
                    );
                    LibrarySong songWithCurrOkey = okeyToLibrarySongMap.get(currSongOkey);
                    if (songWithCurrOkey == null) {
                        songsToAddToLib.add(currSongInfo);
                    }
                    // Removing an okey that was never stored has no effect.
                    okeyToLibrarySongMap.remove(currSongOkey);
                }
            }
            // Additions run before removals, and a failed batch throws SongUpdateException, which
            // skips the removals and the hash update.
            addSongsToMusicLibrary(songsToAddToLib, ml);

            Set<String> okeysForRemovableSongs = okeyToLibrarySongMap.keySet();
            if (okeysForRemovableSongs != null && okeysForRemovableSongs.size() > 0) {
                ORMHelper.musicLibraryDao.removeSongsByOkeyFromLibrary(
                    new ArrayList<String>(okeysForRemovableSongs), ml
                );
            }

            // Reached only after additions and removals both succeeded; any caught exception
            // leaves "PROCESSING" as the stored hash.
            ml.currentHash = updatedHash;
            ORMHelper.musicLibraryDao.update(ml);
        } catch (SQLException e) {
            ANLog.err("Got the following exception: " + e.getLocalizedMessage());
        } catch (SongUpdateException e) {
            ANLog.err(
                "Could not update library. " +
                "Got SongUpdateException " + e.getLocalizedMessage()
            );
        } catch (ORMHelper.DatabaseException e) {
            ANLog.err(
                "Did not fully update library due to the following exception: " +
                e.getLocalizedMessage()
            );
        }
    }

    /**
     * Adds the entries in transactions of at most SongDao.SONGS_LOADING_BATCH_SIZE songs and
     * returns how many were added. If the batch size were 50, 120 songs would run as entries 0 to
     * 49, 50 to 99 and 100 to 119. A failing batch is rolled back, earlier batches stay committed,
     * and SongUpdateException is thrown.
     */
    public int addSongsToMusicLibrary(ArrayList<Map> songs, MusicLibrary ml)
                                      throws SongUpdateException {
        int songCount = songs.size();
        int songsLoaded = 0;
        while (songsLoaded < songCount) {
            final int songsToLoad = Math.min(SongDao.SONGS_LOADING_BATCH_SIZE, songs.size() - songsLoaded);
            // subList is a view over songs, so the list must not change while the batches run.
            final List<Map> currentSongsBatch = songs.subList(
                songsLoaded,
                songsLoaded + songsToLoad
            );
            try {
                TransactionManager.callInTransaction(
                        ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                        new Callable<Void>() {
                    public Void call() throws Exception {
                        for (Map currSongInfo : currentSongsBatch) {
                            String currSongOkey = SlideshowBackendUtil.getObjectForKeysWithType(
                                String.class, currSongInfo, "okey"
                            );
                            // Songs are shared between libraries by okey: an existing row is
                            // reused, and only the link to this library is created when it is
                            // missing.
                            List<LibrarySong> songsWithOkey =
                                ORMHelper.librarySongDao.queryForEq(
                                    "okey", currSongOkey
                                );
                            LibrarySong songWithCurrOkey = null;
                            if (songsWithOkey.size() == 0) {
                                songWithCurrOkey = new LibrarySong(
                                    currSongOkey,
                                    SlideshowBackendUtil.getObjectForKeysWithType(
                                        String.class, currSongInfo, "title"
                                    ),
                                    SlideshowBackendUtil.getObjectForKeysWithType(
                                        String.class, currSongInfo, "artist"
                                    )
                                );
                                ORMHelper.librarySongDao.create(songWithCurrOkey);
                            } else if (songsWithOkey.size() == 1) {
                                songWithCurrOkey = songsWithOkey.get(0);
                            } else {
                                ANLog.err(
                                    "Too many songs found for a single okey: " +
                                    songsWithOkey.toString()
                                );
                            }
                            // Checked first so a song already linked to this library is not linked
                            // twice.
                            MusicLibraryForLibrarySong mapping =
                                ORMHelper.musicLibraryForLibrarySongDao.existingMapping(ml, songWithCurrOkey);
                            if (mapping == null) {
                                MusicLibraryForLibrarySong mapping1 = new MusicLibraryForLibrarySong(ml, songWithCurrOkey);
                                ORMHelper.musicLibraryForLibrarySongDao.create(mapping1);
                            }
                            // Genre names come from tags.genres; entries that are not strings are
                            // ignored. Each name is looked up or created, then linked to the song
                            // unless that link already exists.
                            ArrayList genresParsed = SlideshowBackendUtil.getObjectForKeysWithType(
                                ArrayList.class, currSongInfo, "tags", "genres"
                            );
                            if (genresParsed != null) {
                                List<String> genreNames = new ArrayList<String>();
                                for (Object genreObj : genresParsed) {
                                    if (genreObj instanceof String) {
                                        genreNames.add((String) genreObj);
                                    }
                                }
                                for (String genreName : genreNames) {
                                    Genre g = GenreDao.getOrAddGenre(genreName);
                                    if (!ORMHelper.genreForSongDao.genreForSongExists(g, songWithCurrOkey)) {
                                        GenreForSong gfs = new GenreForSong(g, songWithCurrOkey);
                                        ORMHelper.genreForSongDao.create(gfs);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
                // Counted only after the batch's transaction has committed.
                songsLoaded += songsToLoad;
            } catch (SQLException e) {
                ANLog.err("Exception while adding songs: " + e.getLocalizedMessage());
                throw new SongUpdateException(
                    "Could not add songs. Got the following exception: " +
                    e.getLocalizedMessage()
                );
            }
        }
        return songsLoaded;
    }

    /**
     * what is the ordinal of SongsUpdateFailure and obj is the exception message. Without a
     * handler nothing is sent.
     */
    private void messageFailure(Exception e) {
        if (mHandler != null) {
            SlideshowBackendUtil.AppServiceOpMessages opMessage = SlideshowBackendUtil.AppServiceOpMessages.SongsUpdateFailure;
            Message failureMessage = Message.obtain(mHandler, opMessage.ordinal(), e.getMessage());
            mHandler.sendMessage(failureMessage);
        }
    }

    /**
     * Only the class and the handler take part; safeEquals compares the two handlers, and the
     * context and cached helpers are ignored.
     */
    public boolean equals(Object o) {
        boolean safeEquals = false;
        if (o != null && o.getClass().equals(getClass())) {
            UpdateSongsOp oCasted = (UpdateSongsOp) o;
            safeEquals = safeEquals(mHandler, oCasted.mHandler);
        }
        return safeEquals;
    }

    @Override
    public String getOpKey() {
        // An MD5 of the package name, class name and the handler's string form, so ops with the
        // same handler get the same key; a null handler contributes the text null.
        String seedString = getClass().getPackage().getName() + "." + 
                            getClass().getName() + "." + mHandler;
        return SlideshowBackendUtil.md5(seedString);
    }

    /**
     * Unchecked. addSongsToMusicLibrary throws it when a batch fails, and updateDbWithLibraryData
     * catches and logs it.
     */
    protected static class SongUpdateException extends RuntimeException {
        public SongUpdateException(String msg) {
            super(msg);
        }
    }
}
