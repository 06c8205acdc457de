package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DBWrapperTest {

	@Test
	public void failedTableCreationIsReportedAndSwallowed() {
		DBWrapper wrapper = new DBWrapper(RuntimeEnvironment.getApplication(), "rotatoneDB", null, 1);
		SQLiteDatabase db = wrapper.getWritableDatabase();
		assertEquals(0, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").size());

		// The tables exist now, so creating them again fails.
		wrapper.createDB(db);

		assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.filter(log -> log.msg.endsWith(" /rotatoneDB/error")).count());
		wrapper.close();
	}
}
