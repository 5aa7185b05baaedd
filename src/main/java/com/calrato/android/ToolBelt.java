/*
 * Stateless helpers for URL scheme handling, copying streams into files or strings, joining path
 * parts, rendering stack traces and copying the current row of a database Cursor into a map.
 * fileToString reads through inputStreamToString, and inputStreamToFile reports failures through
 * ANLog.
 */
package com.calrato.android;

import android.annotation.SuppressLint;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.util.HashMap;

public class ToolBelt {
	public enum UrlType {
		LOCAL, REMOTE, OTHER,
	}

	@SuppressLint("DefaultLocale")
	public String ensureProtocolInUrl(String url, String defaultProtocol) {
		String urlToReturn = url;
		if (url != null && !url.trim().equals("")) {
			if (defaultProtocol == null || defaultProtocol.trim().equals("")) {
				defaultProtocol = "http://";
			}

			String urlLowered = urlToReturn.toLowerCase();
			if (!urlLowered.startsWith("http://") && !urlLowered.startsWith("https://") && !urlLowered.startsWith("ftp://")) {
				urlToReturn = defaultProtocol + urlToReturn;
			}
		}
		return urlToReturn;
	}

	@SuppressLint("DefaultLocale")
	public UrlType getUrlType(String url) {
		String[] remoteSchemes = { "http://", "https://", "ftp://" };
		String[] localSchemes = { "content://", "/" };

		String urlToCheck = url.toLowerCase().trim();

		for (String p : remoteSchemes) {
			if (urlToCheck.startsWith(p)) {
				return UrlType.REMOTE;
			}
		}

		for (String p : localSchemes) {
			if (urlToCheck.startsWith(p)) {
				return UrlType.LOCAL;
			}
		}

		return UrlType.OTHER;
	}

	/**
	 * Returns the number of bytes written, or -1 when either argument is null or an IOException
	 * occurs; both streams are closed after a complete copy.
	 */
	public long inputStreamToFile(InputStream stream, File file) {
		long total = -1;
		if (stream != null && file != null) {
			total = 0;
			try {
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = stream.read(buffer)) >= 0) {
					fos.write(buffer, 0, len);
					total += len;
				}
				stream.close();
				fos.close();
			} catch (IOException e) {
				total = -1;
				ANLog.warn("Exception while writing stream to file: " + file.getAbsolutePath());
			}
		}
		return total;
	}

	/**
	 * Returns null when an IOException occurs; the whole content is decoded with the platform
	 * default charset.
	 */
	public String inputStreamToString(InputStream inputStream) {
		String sourceContents = null;
		try {
			ByteArrayOutputStream builder = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;

			while ((len = inputStream.read(buffer)) > 0) {
				builder.write(buffer, 0, len);
			}
			sourceContents = builder.toString();
			inputStream.close();
		} catch (IOException e) {

		}
		return sourceContents;
	}

	/**
	 * Returns null for a null or nonexistent file or on any read failure; inputStreamToString
	 * closes the stream it is given.
	 */
	public String fileToString(File f) {
		String s = null;
		if (f != null && f.exists()) {

			try {
				FileInputStream fis = new FileInputStream(f);
				s = this.inputStreamToString(fis);
			} catch (FileNotFoundException e) {

			}
		}
		return s;
	}

	/**
	 * Joins the parts with the platform separator, so {a, b, c} gives a/b/c on Android; null or
	 * empty input gives an empty string.
	 */
	public String buildFilesystemPath(String[] components) {
		String s = "";
		if (components != null && components.length != 0) {
			if (components.length == 1) {
				s = components[0];
			} else {
				StringBuilder builder = new StringBuilder(components[0]);
				for (int i = 1; i < components.length; i++) {
					builder.append(File.separator).append(components[i]);
				}
				s = builder.toString();
			}
		}
		return s;
	}

	public String exceptionStackTraceAsString(Exception e) {
		String s = "";
		if (e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			s = sw.toString();
		}
		return s;
	}

	/**
	 * Returns null unless the cursor sits on a row. Values are read by column index i, so
	 * columnNames[i] is only the map key for cursor column i. The loop stops at the shortest of
	 * the names, types and cursor columns. Types other than the seven listed map to null, and
	 * Blob.class yields the byte array from getBlob.
	 */
	public HashMap<String, Object> hashMapFromCursor(Cursor cursor, String[] columnNames, Class[] types) {
		HashMap<String, Object> map = null;
		if (cursor != null && cursor.getPosition() < cursor.getCount() && !cursor.isBeforeFirst() && types != null && columnNames != null) {
			map = new HashMap<String, Object>();
			for (int i = 0; i < columnNames.length && i < types.length && i < cursor.getColumnCount(); i++) {
				String colName = columnNames[i];
				Class colType = types[i];
				Object o = null;

				if (colType.equals(String.class)) {
					o = cursor.getString(i);
				} else if (colType.equals(Long.class)) {
					o = cursor.getLong(i);
				} else if (colType.equals(Integer.class)) {
					o = cursor.getInt(i);
				} else if (colType.equals(Short.class)) {
					o = cursor.getShort(i);
				} else if (colType.equals(Blob.class)) {
					o = cursor.getBlob(i);
				} else if (colType.equals(Double.class)) {
					o = cursor.getDouble(i);
				} else if (colType.equals(Float.class)) {
					o = cursor.getFloat(i);
				}

				map.put(colName, o);
			}
		}

		return map;
	}
}
