/*
 * Stand-in for the device's media store and its scanner, for hosts that have no usable one
 * (Robolectric's own answers both audio collections with the same rows). It keeps the audio rows
 * of the internal and the external volume in its own SQLite table and serves
 * content://media/<volume>/audio/media and its items .../<_id> with query, insert, update and
 * delete; "internal" is the internal volume, any other name (external, external_primary) the
 * external one. Once created it also answers the scanner's part: after a broadcast of
 * ACTION_MEDIA_MOUNTED for a file: URI it broadcasts ACTION_MEDIA_SCANNER_FINISHED with the
 * same data, SCAN_MILLIS later. Register it with Robolectric.setupContentProvider(
 * MediaStoreProvider.class, "media").
 */
package mediastore;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	public static final long SCAN_MILLIS = 2000;

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
				+ " _data TEXT, _display_name TEXT, title TEXT, artist TEXT, duration INTEGER,"
				+ " date_added INTEGER, is_ringtone INTEGER, is_alarm INTEGER,"
				+ " is_notification INTEGER, is_music INTEGER, is_podcast INTEGER)");

		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Nothing is scanned. Android's scanner reads the mounted volume and adds or
				// updates its rows before it reports the end; this only posts the finished
				// broadcast, so rows must already be inserted.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
					}
				}, SCAN_MILLIS);
			}
		}, filter);
		return true;
	}

	private static boolean isItem(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	private static String where(Uri uri, String selection) {
		String where = isItem(uri) ? "volume = ? AND _id = ?" : "volume = ?";
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		args.add(volume(uri));
		if (isItem(uri)) {
			args.add(uri.getLastPathSegment());
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[0]);
	}

	private static String volume(Uri uri) {
		return "internal".equals(uri.getPathSegments().get(0)) ? "internal" : "external";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", volume(uri));
		return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets a null type here, unlike Android's media provider, which gives a MIME
		// type for audio lists and items.
		return null;
	}
}
