/*
 * Gives the app its SQLite database through SQLiteOpenHelper, creating the STATION table on first
 * open: one row per stored station, with its number, name and contract name.
 */
package org.syviro.findcycles.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the STATION table that holds the selected stations.
 */
public class DataBaseHandler extends SQLiteOpenHelper
{
	/**
	 * No key or unique constraint is declared, so the table itself does not block duplicate rows.
	 */
	private static final String	CREATE_STATION	= "CREATE TABLE STATION (NUMERO INTEGER, NAME TEXT, CONTRACT TEXT);";

	public DataBaseHandler(final Context context, final String name, final CursorFactory factory, final int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		db.execSQL(CREATE_STATION);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Only version 1 exists.
	}

}
