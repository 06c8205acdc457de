/*
 * Checks how the library database recovers when its first creation fails. An open whose size cap
 * leaves no room throws SQLiteFullException and logs exactly one error event. A later plain open
 * of the same file then builds the schema and the CONTACTS row.
 */
package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DBWrapperTest {

	@Test
	public void creationThatRunsOutOfRoomIsReportedAndTriedAgainAtTheNextOpen() {
		Context app = RuntimeEnvironment.getApplication();
		// The library's first open on a disk with no room past the file's first page.
		DBWrapper onAFullDisk = new DBWrapper(app, "rotatoneDB", null, 1) {
			@Override
			public void onConfigure(SQLiteDatabase db) {
				// SQLite rounds this cap up to whole pages, so the file cannot grow past one page
				// and creating the tables fails.
				db.setMaximumSize(1);
			}
		};
		assertThrows(SQLiteFullException.class, onAFullDisk::getWritableDatabase);
		// Releases the failed helper before a second one opens the same file name.
		onAFullDisk.close();
		// One event under the tracker's log tag whose message ends in the database's error path:
		// the failure was reported once.
		assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.filter(log -> log.msg.endsWith(" /rotatoneDB/error")).count());

		// With room again, the next open creates the tables and the phone's row.
		DBWrapper wrapper = new DBWrapper(app, "rotatoneDB", null, 1);
		// Reads the first row of CONTACTS; a failed creation that had left a half-built file would
		// break this query.
		assertEquals("phone", DatabaseUtils.stringForQuery(wrapper.getWritableDatabase(),
				"SELECT C_CONTACTTYPE FROM CONTACTS", null));
		wrapper.close();
	}
}
