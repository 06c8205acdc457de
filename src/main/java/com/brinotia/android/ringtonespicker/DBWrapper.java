/*
 * Builds the app's SQLite schema the first time a database is opened: onCreate hands off to
 * createDB, which wraps createTables so that a failure is reported before it propagates. The
 * database name given to the constructor also labels the analytics error page. createTables makes
 * a MEDIA table of audio entries with type flags and a CONTACTS table of list preferences for each
 * owner, then seeds one CONTACTS row for the phone.
 */
package com.brinotia.android.ringtonespicker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class DBWrapper extends SQLiteOpenHelper {
	private String myCurrentBoard;
	Context mContext;
	
	public DBWrapper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		// The database name doubles as the board label, so a failure in a database named X is
		// tracked as /X/error.
		myCurrentBoard = name;
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public void createDB(SQLiteDatabase db) {
		// A failure is logged and, in production builds, reported as a page view. It is then
		// rethrown, so the creation is rolled back and tried again at the next open.
		try {
			createTables(db);
		} catch (Exception e) {
			Log.e("db exception", e.toString());
			// Reporting runs only when the production string resource is exactly yes; with any
			// other value the failure is only logged.
			if (mContext.getString(R.string.production).equals("yes")) {
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker
						.getInstance();
				tracker.startNewSession(mContext
						.getString(R.string.googleTrackingId), mContext);
				tracker.trackPageView("/" + myCurrentBoard + "/error");
				tracker.dispatch();
			}
			throw e;
		}
	}
	/**
	 * Runs two CREATE statements and one INSERT on the given handle. The phone row sets only its
	 * type and id, so each preference takes its column default: sorting by title through M_TITLE
	 * COLLATE NOCASE ASC and a list text size of 15. The duration, date and highlight flags have
	 * no default and stay null.
	 */
	private void createTables(SQLiteDatabase db) {
		// create media table
		db
				.execSQL("CREATE TABLE MEDIA (_id integer PRIMARY KEY autoincrement"
						+ ",M_ISINTERIOR int"
						+ ",M_TITLE text"
						+ ",M_ARTIST text"
						+ ",M_FILENAME text"
						+ ",M_PATH text"
						+ ",M_DURATIONINT int"
						+ ",M_ISALARM int"
						+ ",M_ISMUSIC int"
						+ ",M_ISNOTIFICATION int"
						+ ",M_ISPODCAST int"
						+ ",M_ISRINGTONE int"
						+ ",M_DATE_ADDED int"
						+ ",M_DATE_ADDEDSTR int"
						+ ",M_ORIGINALTYPE text"
						+ ",M_TEMPISCHECKED int" // temporary checked name.  0 means unchecked, 1 means checked
						+ ",M_TEMP int"
						+ ");");
		// create contacts table
		db
				.execSQL("CREATE TABLE CONTACTS (_id integer PRIMARY KEY autoincrement"
						+ ",C_CONTACTTYPE text"
						+ ",C_INTERNALCONTACTID int" // zero for internal, contact id for external
						+ ",C_PREF_ARTISTSELECTED text default ''"
						+ ",C_PREF_DIRSUNSELECTED text default ''"
						+ ",C_PREF_MENUSORTBY text default 'title'"
						+ ",C_PREF_INTERNALMEMISCHECKED int default 1"
						+ ",C_PREF_EXTERNALMEMISCHECKED int default 1"
						+ ",C_PREF_RINGTONESISCHECKED int default 1"
						+ ",C_PREF_ALARMSISCHECKED int default 1"
						+ ",C_PREF_NOTIFICATIONSISCHECKED int default 1"
						+ ",C_PREF_MUSICISCHECKED int default 0"
						+ ",C_PREF_PODCASTISCHECKED int default 0"
						+ ",C_PREF_ARTISTISCHECKED int default 1"
						+ ",C_PREF_FULLPATHISCHECKED int default 1"
						+ ",C_PREF_DURATIONISCHECKED int"
						+ ",C_PREF_DATEISCHECKED int"
						+ ",C_PREF_INDEXERISCHECKED int default 1" // indexer
						+ ",C_PREF_HIGHLIGHTPLAYOPTIONSISCHECKED int"
						+ ",C_PREF_SORTBYSQL text default 'M_TITLE COLLATE NOCASE ASC'"
						+ ",C_PREF_FILESTVTEXTSIZE int default 15"
						+ ",C_PREF_LISTPOSITION int default 0"
						+ ");");
		// default row for the phone itself
		db.execSQL("INSERT INTO CONTACTS (C_CONTACTTYPE,C_INTERNALCONTACTID) VALUES('phone',0);");
	}
	
}
