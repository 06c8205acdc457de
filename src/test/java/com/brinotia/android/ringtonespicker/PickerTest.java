/*
 * Drives the Main activity as a ringtone picker under Robolectric, over sounds put into the media
 * store with addSound, and reads its own MEDIA table back with library. The tests cover four
 * things. The first launch fills that table once behind a progress overlay and leaves music and
 * podcasts out of the list. Picking works by ticking one row or the silent box. A tone passed in
 * comes up ticked and scrolled to, or is found by a media scan when the table lacks it. Back is
 * held while the table fills or a scan runs.
 */
package com.brinotia.android.ringtonespicker;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PickerTest extends MainHost {
	/**
	 * URIs from addSound for the sounds that later steps pass in, pick or compare against.
	 */
	private Uri bell, wake, apple;

	/**
	 * The boolean marks the interior sounds: Bell's row later reads M_ISINTERIOR 1 and apple's
	 * reads null. The kind flags combine with |. Song (music only) and cast (podcast) never show
	 * in the list.
	 */
	private void addSounds() {
		bell = addSound(true, "/system/media/audio/ringtones/Bell.ogg", "Bell", "Android", 125000, 1700000000L, RINGTONE);
		wake = addSound(true, "/system/media/audio/alarms/wake.ogg", "wake", "Android", 3000, 1700000100L, ALARM);
		addSound(true, "/system/media/audio/notifications/Ding.ogg", "Ding", "Android", 900, 1700000200L, NOTIFICATION);
		apple = addSound(false, "/storage/emulated/0/Ringtones/apple.mp3", "apple", "Band", 61000, 1700000300L, RINGTONE | MUSIC);
		addSound(false, "/storage/emulated/0/Music/Song.mp3", "Song", "Band", 200000, 1700000400L, MUSIC);
		addSound(false, "/storage/emulated/0/Podcasts/cast.mp3", "cast", "Radio", 900000, 1700000500L, PODCAST);
	}

	private static String libraryCount() {
		return library("SELECT COUNT(*) FROM MEDIA");
	}

	@Test
	public void firstLaunchFillsTheLibraryOnce() {
		addSounds();
		// Seven sounds go in but the library below counts 6, so this sound with no path is never
		// stored.
		addSound(false, null, "no path", "Band", 1000, 1700000900L, RINGTONE);
		// Only create() runs here, so the first fill can be watched task by task before the
		// activity resumes.
		controller = Robolectric.buildActivity(Main.class, pickerIntent(null)).create();
		main = controller.get();
		View overlay = main.findViewById(R.id.progressBarLLO);
		TextView progress = main.findViewById(R.id.progressTV);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		List<String> stages = new ArrayList<String>();
		// Runs the main looper one task at a time and keeps each new progress text in order;
		// idling all at once would show only the last one.
		for (ShadowLooper looper = shadowOf(getMainLooper()); !looper.isIdle(); looper.runOneTask()) {
			if (!stages.contains(progress.getText().toString())) {
				stages.add(progress.getText().toString());
			}
		}
		// The empty string is the overlay's text before the first task sets it.
		assertEquals(asList("", "initializing data for the first time...", "reading media files on your device..."), stages);
		controller.start().resume().visible();
		idle();

		assertEquals(View.GONE, overlay.getVisibility());
		// This is not code point order, which would put Bell and Ding before apple; it matches a
		// sort by title that ignores case.
		assertEquals(asList("apple", "Bell", "Ding", "wake"), titles());
		View row = row("Bell");
		assertEquals("Android", text(row, R.id.f2_ListViewArtistTV));
		// Only the folder part of the path is shown, with its trailing slash.
		assertEquals("/system/media/audio/ringtones/", text(row, R.id.f2_ListViewFilePathTV));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.f2_ListViewFileDurationTV).getVisibility());

		assertEquals("6", libraryCount());
		String bellRow = "SELECT %s FROM MEDIA WHERE M_TITLE = 'Bell'";
		assertEquals("1", library(String.format(bellRow, "M_ISINTERIOR")));
		assertEquals("1", library(String.format(bellRow, "M_ISRINGTONE")));
		// A flag the sound lacks is stored as NULL, not 0.
		assertNull(library(String.format(bellRow, "M_ISALARM")));
		assertEquals("1700000000", library(String.format(bellRow, "M_DATE_ADDED")));
		// M_DATE_ADDED keeps the seconds given to addSound. The text column is those seconds times
		// 1000, formatted as MM/dd/yy in the default time zone.
		assertEquals(new SimpleDateFormat("MM/dd/yy").format(new Date(1700000000000L)),
				library(String.format(bellRow, "M_DATE_ADDEDSTR")));
		assertEquals("Bell.ogg", library(String.format(bellRow, "M_FILENAME")));
		assertNull(library("SELECT M_ISINTERIOR FROM MEDIA WHERE M_TITLE = 'apple'"));

		// A later start reads the library as it is.
		controller.pause().stop().destroy();
		// late reaches the media store after the fill, yet the count stays 6 and the titles are
		// unchanged, so a later start runs no second fill.
		addSound(false, "/storage/emulated/0/Ringtones/late.mp3", "late", "Band", 1000, 1700000600L, RINGTONE);
		start(pickerIntent(null));
		assertEquals("6", libraryCount());
		assertEquals(asList("apple", "Bell", "Ding", "wake"), titles());
	}

	@Test
	public void tickingPicksOneToneAndBackReturnsIt() {
		addSounds();
		// With EXTRA_RINGTONE_SHOW_DEFAULT and no tone passed in, the silent box is labelled
		// default and starts ticked in red.
		start(pickerIntent(null).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true));
		CheckBox silent = main.findViewById(R.id.bottomMenuSilentCB);
		assertEquals("default", silent.getText().toString());
		assertTrue(silent.isChecked());
		assertEquals(Color.RED, silent.getCurrentTextColor());

		// Ticking a row unticks the silent box and turns its text yellow.
		checkBox("apple").performClick();
		idle();
		assertTrue(checkBox("apple").isChecked());
		assertFalse(silent.isChecked());
		assertEquals(Color.YELLOW, silent.getCurrentTextColor());

		// Ticking a second row unticks the first, so at most one row is ticked.
		checkBox("Bell").performClick();
		idle();
		assertTrue(checkBox("Bell").isChecked());
		assertFalse(checkBox("apple").isChecked());

		// The picked row cannot be unticked by hand, nor the silent box.
		checkBox("Bell").performClick();
		idle();
		assertTrue(checkBox("Bell").isChecked());
		// Ticking the silent box clears the picked row and turns the box red again; a second click
		// on it changes nothing.
		silent.performClick();
		idle();
		assertTrue(silent.isChecked());
		assertEquals(Color.RED, silent.getCurrentTextColor());
		assertFalse(checkBox("Bell").isChecked());
		silent.performClick();
		assertTrue(silent.isChecked());

		checkBox("apple").performClick();
		idle();
		// Only apple's id is taken from its insert URI, and the result is rebuilt under
		// external_primary. Leaving also clears every temporary tick in the library.
		pressBack();
		assertEquals(Uri.parse("content://media/external_primary/audio/media/" + ContentUris.parseId(apple)),
				pickedUri());
		assertEquals("0", library("SELECT COUNT(*) FROM MEDIA WHERE M_TEMPISCHECKED IS NOT NULL"));
	}

	@Test
	public void incomingToneComesUpPickedAndScrolledTo() {
		addSounds();
		// The six chimes sort between Bell and Ding, making ten rows, so wake is last and the list
		// has to scroll to reach it.
		for (int i = 1; i <= 6; i++) {
			addSound(true, "/system/media/audio/ringtones/chime" + i + ".ogg", "chime " + i, "Android", 1000, 1700000000L, RINGTONE);
		}
		start(pickerIntent(wake));
		assertEquals("wake", titles().get(titles().size() - 1));
		assertTrue(list().getFirstVisiblePosition() > 0);
		assertTrue(checkBox("wake").isChecked());
		pressBack();
		// A tone that was passed in and left unchanged comes back as the same URI.
		assertEquals(wake, pickedUri());
		controller.pause().stop().destroy();

		// The system ringtone setting is not a row of the library, so the silent box comes up
		// ticked and back returns null.
		start(pickerIntent(Uri.parse("content://settings/system/ringtone")));
		CheckBox silent = main.findViewById(R.id.bottomMenuSilentCB);
		assertTrue(silent.isChecked());
		assertEquals(Color.RED, silent.getCurrentTextColor());
		pressBack();
		assertNull(pickedUri());
		controller.pause().stop().destroy();

		// A tone the library does not hold yet is found by a media scan and marked.
		Uri fresh = addSound(false, "/storage/emulated/0/Ringtones/fresh.ogg", "fresh", "Band", 1000, 1700000700L, RINGTONE);
		start(pickerIntent(fresh));
		// The passed tone is missing at first. Moving the clock by SCAN_MILLIS fires
		// MediaStoreProvider's delayed scanner-finished broadcast. After that the sound is listed,
		// marked in M_TEMPISCHECKED, and a toast reports the refresh.
		assertFalse(titles().contains("fresh"));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MediaStoreProvider.SCAN_MILLIS));
		idle();
		assertTrue(titles().contains("fresh"));
		assertEquals("1", library("SELECT M_TEMPISCHECKED FROM MEDIA WHERE M_TITLE = 'fresh'"));
		assertEquals("files refresh done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backIsHeldDuringTheFirstFillAndAScan() {
		addSounds();
		// Back is pressed after create() only, while the first fill is still pending, and is
		// refused with a toast.
		controller = Robolectric.buildActivity(Main.class, pickerIntent(null)).create();
		main = controller.get();
		pressBack();
		assertEquals("hold please...", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		controller.start().resume().visible();
		idle();
		pressBack();
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();

		// A tone the library lacks starts a system scan, and back is held again until the scan
		// ends.
		start(pickerIntent(addSound(false, "/storage/emulated/0/Ringtones/new.ogg", "new", "Band", 1000, 1700000800L, RINGTONE)));
		assertEquals("performing system file scan...", ((TextView) main.findViewById(R.id.progressTV)).getText().toString());
		pressBack();
		assertEquals("hold please...", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
