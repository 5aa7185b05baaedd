/*
 * The callback base for AudioCursorsLoader results. The id starts at -1, meaning unset, and
 * loadMediaAsync ignores a listener until setId gives it another value. hashCode and ordering both
 * follow that id.
 */
package com.calrato.android.usersongs.lib;

import android.database.Cursor;

public abstract class CursorLoaderListener implements Comparable<CursorLoaderListener>
{
	private int listenerId;

	public CursorLoaderListener()
	{
		super ();
		this.listenerId = -1;
	}

	public int getId() { return this.listenerId; }

	public void setId(int id) { this.listenerId = id; }

	public boolean hasId() { return this.listenerId != -1; }

	@Override
	public int compareTo(CursorLoaderListener another)
	{
		return this.listenerId - another.getId();
	}

	@Override
	public int hashCode()
	{
		return this.listenerId;
	}

	abstract public void onCursorLoaded (Cursor cursor, int requestId);
}
