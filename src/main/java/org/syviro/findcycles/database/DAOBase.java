/*
 * Gives subclasses the writable database named by NOM through mHandler. Each use calls open() to
 * set mDb and close() afterwards; calling close() before any open() fails, because mDb starts
 * null.
 */
package org.syviro.findcycles.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DAOBase
{
	public static final int			SUCCESS		= 1;
	public static final int			ERROR		= -1;
	protected static final int		VERSION		= 1;
	protected static final String	NOM			= "database.db";
	protected SQLiteDatabase		mDb			= null;
	protected DataBaseHandler		mHandler	= null;

	public DAOBase(final Context pContext)
	{
		mHandler = new DataBaseHandler(pContext, NOM, null, VERSION);
	}

	public SQLiteDatabase open()
	{
		mDb = mHandler.getWritableDatabase();
		return mDb;
	}

	public void close()
	{
		mDb.close();
	}

}
