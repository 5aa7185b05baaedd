/*
 * Serves the device's media store and video decoder to Robolectric tests from the host machine.
 * install registers this provider under the media store's authority, and from then on put inserts
 * rows through the application's content resolver. insert and query map each content URI onto one
 * of four tables in an in-memory SQLite database that onCreate builds. make writes real video
 * files with the machine's ffmpeg. The Decoder shadow answers MediaMetadataRetriever calls by
 * running ffprobe or ffmpeg on the path given to setDataSource, and every process call goes
 * through run, which fails on a non-zero exit.
 */
package com.calrato.android.videoslideshow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calrato.android.usersongs.lib.AudioCursorsLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media store, as the host's part: the rows a test puts there (images, videos, songs
 * and their artists) answered from an in-memory database, media files made with the machine's
 * ffmpeg, and a video decoder.
 */
public class DeviceMedia extends ContentProvider {
    /**
     * Made by onCreate and held only by this provider instance.
     */
    private SQLiteDatabase db;

    /** Installs the media store; call before the program queries it. */
    public static void install() {
        // Builds a new instance and registers it, which runs onCreate and so creates the empty
        // tables; media URIs sent to the content resolver reach this class from then on.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Puts a row into a table of the media store: column names and values, in turns. */
    public static void put(Uri table, Object... columns) {
        ContentValues row = new ContentValues();
        // Arguments are read in pairs: an even index holds the column name and the next one its
        // value, so put(uri, "_id", 2, "_data", "/x") gives _id=2 and _data=/x; the count must be
        // even.
        for (int i = 0; i < columns.length; i += 2) {
            row.putObject((String) columns[i], columns[i + 1]);
        }
        // Goes through the resolver rather than the database, so the row reaches insert and the
        // table that table(uri) names.
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
    }

    /** Makes a file in the device's storage with ffmpeg: a test picture and tone of the given length. */
    public static File make(String name, int seconds, String... output) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        // Creates the DCIM directory if it is absent, since ffmpeg will not create it.
        file.getParentFile().mkdirs();
        // Two lavfi inputs of the same length, a 64x48 test pattern at 10 frames a second and a
        // sine tone; a 4 s clip therefore has 40 frames. -y overwrites an earlier file and -v
        // error limits ffmpeg's messages to errors.
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds));
        // The caller's output options must follow both inputs and come before the output path.
        cmd.addAll(Arrays.asList(output));
        cmd.add(file.getPath());
        run(cmd.toArray(new String[0]));
        return file;
    }

    /** Runs a command of the machine and answers its output. */
    static String run(String... cmd) {
        try {
            // The child's stderr goes straight to the test's stderr, so only stdout is captured.
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Stdout is read to its end before waitFor, and the trailing newline is trimmed.
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("failed: " + cmd[0]);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's video decoder, as the host's part (Robolectric has none): a video file's size,
     * length and frames, read with the machine's ffmpeg.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Decoder {
        /**
         * Set by setDataSource; both other methods read it, so that call must come first.
         */
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected String extractMetadata(int key) {
            // Only width, height and duration are answered, each mapped to an ffprobe entry; any
            // other key returns null without running ffprobe.
            String entry = key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                    : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                    : key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "format=duration" : null;
            if (entry == null) {
                return null;
            }
            // Reads the first video stream only; default=nw=1:nk=1 prints the bare value without
            // section wrappers or key, for example 64 for the width.
            String value = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
                    "-of", "default=nw=1:nk=1", path);
            // ffprobe gives the duration in seconds as a decimal, and it is rounded to whole
            // milliseconds, so 4.000000 becomes "4000"; width and height are returned as printed.
            return entry.startsWith("format") ? String.valueOf(Math.round(Double.parseDouble(value) * 1000)) : value;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) throws IOException {
            File frame = File.createTempFile("frame", ".png");
            // The time is converted from microseconds to seconds, so 1500000 becomes 1.5; option
            // and params are not used, and exactly one frame is written as a PNG.
            run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(timeUs / 1e6), "-i", path, "-frames:v", "1", frame.getPath());
            return BitmapFactory.decodeFile(frame.getPath());
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        // The columns have no types, which SQLite allows. The table names follow table(uri), for
        // example images_media for external/images/media.
        db.execSQL("create table images_media (_id integer primary key, _data, date_added, bucket_display_name)");
        db.execSQL("create table video_media (_id integer primary key, _data, date_added, bucket_display_name, duration)");
        // The audio tables take exactly the columns AudioCursorsLoader projects, so every column
        // its queries name exists.
        db.execSQL("create table audio_media (" + String.join(",", AudioCursorsLoader.SONGS_PROJECTION) + ")");
        db.execSQL("create table audio_artists (" + String.join(",", AudioCursorsLoader.ARTISTS_PROJECTION) + ")");
        return true;
    }

    /** external/video/media and the like: the table is named by the last two parts. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.get(1) + "_" + path.get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause is used; the selection, its arguments and the sort order go
        // to SQLite unchanged.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI, for example .../video/media/2;
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the last
        // segment.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * delete and update change nothing and report zero rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
