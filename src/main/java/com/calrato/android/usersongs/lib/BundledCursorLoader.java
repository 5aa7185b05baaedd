/*
 * A CursorLoader that also keeps the Bundle it was built from, so the finished cursor can be
 * matched back to its media type, listener id and request id.
 */
package com.calrato.android.usersongs.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

public class BundledCursorLoader extends CursorLoader
{
	private Bundle args;

	public BundledCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle args)
	{
		super (context, uri, projection, selection, selectionArgs, sortOrder);
		this.args = args;
	}

	public Bundle getArgs()
	{
		return this.args;
	}
}
