package com.calrato.android.util;

import android.content.Context;
import android.os.Environment;

import com.calrato.android.ANLog;
import com.calrato.android.videoslideshow.EnvironmentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * @class SandboxFileUtils
 *
 * Isolate tasks that work with files in the context of our application sandbox.
 */
public class SandboxFileUtils {
	private static final String ANDROID_PRIVATE_DATA_DIRECTORY = "/data/data/"; // This is where App-specific data (like Database) is stored
	private static final String APP_SANDBOX_PACKAGE_NAME = "com.calrato.android.videoslideshow";

	// Works with local database
	public static void copyDatabaseToSdCard(Context ctx) {
		// Runs only in debug mode; otherwise nothing is written. The copy goes to
		// calrato/databases/workspace_db.sqlite under external storage, and the result of copyFile
		// is ignored.
		if (EnvironmentConfig.IS_DEBUG_MODE) {
			File db = ctx.getDatabasePath("workspace_db");
			File sdCard = Environment.getExternalStorageDirectory();
			File sdCardTarget = new File(sdCard, "/calrato/databases/");
			if (!sdCardTarget.exists()) {
				sdCardTarget.mkdirs();
			}
			File sqliteFile = new File(sdCardTarget, "workspace_db.sqlite");
			copyFile(db, sqliteFile);
		}
	}

	/**
	 * Overwrites dst rather than appending. Any IOException from opening, reading or writing is
	 * logged and turns the result into false.
	 */
	public static boolean copyFile(File src, File dst) {
		boolean success = true;
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, and only the first len bytes of buf are valid on
			// each pass.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException exception) {
			ANLog.info("IOException while trying to copy file: " + exception);
			success = false;
		}
		return success;
	}

	/**
	 * Outside debug mode this copies nothing and returns null. In debug mode it returns the target
	 * under calrato/ even if the copy failed.
	 */
	public static File copyFileToExternalStorage(File inputFile, String destinationFilename) {
		File outputFile = null;
		if (EnvironmentConfig.IS_DEBUG_MODE) {
			File externalStorage = Environment.getExternalStorageDirectory();
			outputFile = new File(externalStorage, "/calrato/");
			if (!outputFile.exists()) {
				outputFile.mkdirs();
			}
			outputFile = new File(outputFile, destinationFilename);
			copyFile(inputFile, outputFile);
		}

		return outputFile;
	}

	/**
	 * Breadth-first walk that queues directories and collects regular files, so results come level
	 * by level. A path that is not a directory gives an empty list.
	 */
	public static ArrayList<File> getFilesInDirectory(String dirpath) {
		File rootFile = new File(dirpath);
		ArrayList<File> allFiles = new ArrayList<File>();

		Queue<File> dirs = new LinkedList<File>();
		if (rootFile.isDirectory()) {
			dirs.add(rootFile);
		}
		while (!dirs.isEmpty()) {
			File dir = dirs.poll();
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (f.isFile()) {
					allFiles.add(f);
				}
			}
		}
		return allFiles;
	}

	public static String printFilesInDirectory(String dirpath) {
		ArrayList<File> allFiles = getFilesInDirectory(dirpath);
		String results = "";
		for (File aFile : allFiles) {
			// Size in kB rounded to two decimals, e.g. 1536 bytes gives 1.5 and 1000 bytes gives
			// 0.98.
			results += aFile.getAbsolutePath() + "\t\t" + (Math.round((aFile.length() / 1024.0) * 100.0) / 100.0) + " kB\n";
		}
		ANLog.info("SandboxFileUtils.copyFileToExternalStorage ---------------\n" + results);
		return results;
	}

	public static String printFilesInAppSandboxDirectory() {
		return printFilesInDirectory(ANDROID_PRIVATE_DATA_DIRECTORY + APP_SANDBOX_PACKAGE_NAME);
	}
}
