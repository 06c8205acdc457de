/*
 * Provides the shared base for the picker tests. Before each test it registers the media store
 * provider and makes AsyncTasks run at once. Tests seed sounds with addSound and call start with
 * pickerIntent. Reading helpers use the list's adapter cursor for titles and its child views for
 * rows, running the main looper so reloads settle first. library opens the app's rotatoneDB file
 * read-only to check stored values.
 */
package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

/**
 * Hosts Main as the system does: the media store stand-in registered for authority "media", a few
 * sounds of the test's own in it, and Main started with the ringtone picker intent. AsyncTasks run
 * inline, so each test is deterministic.
 */
public abstract class MainHost {
	/**
	 * Bit flags for addSound's types, combined with | as in RINGTONE | MUSIC; each maps to its IS_
	 * column as 1 or 0.
	 */
	protected static final int RINGTONE = 1, ALARM = 2, NOTIFICATION = 4, MUSIC = 8, PODCAST = 16;

	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void setUpHost() {
		// Inline execution runs a task's background work on the calling thread at once; tests that
		// need tasks held replace this executor themselves.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@After
	public void tearDownHost() {
		// Undoes any executor override so it cannot carry into the next test.
		ShadowPausedAsyncTask.reset();
	}

	/** Adds a sound to the media store stand-in and returns its item URI; a null data leaves its file path out. */
	protected static Uri addSound(boolean internal, String data, String title, String artist,
			int durationMs, long dateAddedSeconds, int types) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, data);
		// The display name is the path's last segment; with no slash, lastIndexOf gives -1, so the
		// whole string is used.
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, data == null ? null : data.substring(data.lastIndexOf('/') + 1));
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.DURATION, durationMs);
		values.put(MediaStore.Audio.Media.DATE_ADDED, dateAddedSeconds);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, (types & RINGTONE) != 0 ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_ALARM, (types & ALARM) != 0 ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, (types & NOTIFICATION) != 0 ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_MUSIC, (types & MUSIC) != 0 ? 1 : 0);
		values.put(MediaStore.Audio.Media.IS_PODCAST, (types & PODCAST) != 0 ? 1 : 0);
		// The flag picks the internal or external table; the returned URI lets tests delete the
		// row or pass it as the existing pick.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(internal
				? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
				: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	protected static Intent pickerIntent(Uri existing) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
		return intent;
	}

	protected Main start(Intent intent) {
		// setup takes the activity through create, start, resume and visible; idle then runs the
		// work it posted.
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the list's rows, in order. */
	protected List<String> titles() {
		// Reads the cursor rather than the views, so rows off the screen count too; it leaves the
		// cursor past its end, and the adapter moves it to each row again as it binds that row.
		Cursor cursor = ((CursorAdapter) list().getAdapter()).getCursor();
		List<String> titles = new ArrayList<String>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			titles.add(cursor.getString(cursor.getColumnIndex("M_TITLE")));
		}
		return titles;
	}

	protected ListView list() {
		return main.findViewById(R.id.listView1);
	}

	/** The row whose title is given, scrolled into view first where it is off the screen. */
	protected View row(String title) {
		// A title not in the list gives -1, which fails the range check, and the search below then
		// ends in the AssertionError.
		int position = titles().indexOf(title);
		if (position < list().getFirstVisiblePosition() || position > list().getLastVisiblePosition()) {
			list().setSelection(position);
			idle();
		}
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.f2_ListViewTitleTV)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row shown for " + title);
	}

	protected CheckBox checkBox(String title) {
		return row(title).findViewById(R.id.f2_ListViewCB);
	}

	protected String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected void pressBack() {
		// Only a key-down event is dispatched; no key-up follows.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The URI that Back returned; read before the pause, which builds the result again. */
	protected Uri pickedUri() {
		// Fails unless the activity set RESULT_OK; the picked URI travels in
		// EXTRA_RINGTONE_PICKED_URI.
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		return shadowOf(main).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	}

	/** One value from the library's database beside Main; null for NULL. */
	protected static String library(String sql) {
		// A separate read-only connection; stringForQuery returns the first column of the first
		// row and throws when there is no row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("rotatoneDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.stringForQuery(db, sql, null);
		} finally {
			db.close();
		}
	}
}
