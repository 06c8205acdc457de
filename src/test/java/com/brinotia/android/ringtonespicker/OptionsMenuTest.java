/*
 * Exercises the options menu: the rotating promotion item, refresh files with its scan and
 * progress view, and backup and restore of the library database. Menus are built by calling
 * onPreparePanel on a RoboMenu, and items fire through onMenuItemSelected. scan waits out
 * MediaStoreProvider.SCAN_MILLIS on the main looper. The backup test points Environment's data
 * directory at a temporary folder and links the app's databases folder into it, and @After puts
 * the original directory back.
 */
package com.brinotia.android.ringtonespicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest extends MainHost {
	/**
	 * Holds the data directory that the backup test builds; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder device = new TemporaryFolder();

	/**
	 * Captured when the test object is built, before any test replaces it, so restoreDataDirectory
	 * can put it back.
	 */
	private final File dataDirectory = Environment.getDataDirectory();

	@After
	public void restoreDataDirectory() {
		// The static field outlives the test, so restoring it keeps later tests on the normal
		// layout.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
	}

	/** Opens the options menu as the window does, and returns it. */
	private RoboMenu openMenu() {
		RoboMenu menu = new RoboMenu(main);
		// Each call prepares the menu afresh and counts as one showing, which the rotation test
		// relies on.
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private void choose(String title) {
		RoboMenu menu = openMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by title; a title not on the menu fails the test.
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static void scan() {
		// Advances the clock by the provider's scan time so its scan completion fires, then runs
		// whatever that posted.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MediaStoreProvider.SCAN_MILLIS));
		idle();
	}

	@Test
	public void menuPromotesTheNextAppEachTime() {
		start(pickerIntent(null));
		// The ring of promoted apps; the host may already have prepared the menu once.
		java.util.List<String> ring = Arrays.asList("voice changer", "sms picker", "bird sounds", "rain sounds", "water sounds");
		// Finds where the ring starts, whatever preparations came before.
		int first = ring.indexOf(openMenu().getItem(0).getTitle().toString());
		for (int i = 1; i <= 5; i++) {
			RoboMenu menu = openMenu();
			// Each preparation moves one step round the ring of five; from index 4, for example,
			// (4 + 1) % 5 = 0 gives voice changer.
			assertEquals(ring.get((first + i) % 5), menu.getItem(0).getTitle().toString());
			// The promotion icon is scaled to 48 pixels wide.
			assertEquals(48, ((BitmapDrawable) menu.getItem(0).getIcon()).getBitmap().getWidth());
			assertEquals("refresh files", menu.getItem(1).getTitle().toString());
		}
		RoboMenu menu = openMenu();
		// The ring has five entries, so this loop stops within five preparations.
		while (!menu.getItem(0).getTitle().toString().equals("sms picker")) {
			menu = openMenu();
		}
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Choosing the item opens the store page for that app's package id.
		assertEquals(Uri.parse("market://details?id=com.appmaker.ringtonepicker"), store.getData());
	}

	@Test
	public void refreshMatchesTheLibraryToTheMediaStore() {
		String apple = "/storage/emulated/0/Ringtones/apple.mp3";
		// Registers a 60-second entry for apple's file with the shadow media player, so the file
		// can be opened when its path is clicked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(new File(apple))), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Uri bell = addSound(true, "/system/media/audio/ringtones/Bell.ogg", "Bell", "Android", 1000, 1700000000L, RINGTONE);
		addSound(false, apple, "apple", "Band", 60000, 1700000100L, RINGTONE);
		Uri gone = addSound(false, "/storage/emulated/0/Ringtones/gone.mp3", "gone", "Band", 1000, 1700000200L, RINGTONE);
		// Bell's URI is passed as the existing pick, and Bell is still checked after the refresh.
		start(pickerIntent(bell));
		// Clicking the path turns apple's title white; the refresh turns it back to black.
		row("apple").findViewById(R.id.f2_ListViewFilePathTV).performClick();
		assertEquals(Color.WHITE, ((TextView) row("apple").findViewById(R.id.f2_ListViewTitleTV)).getCurrentTextColor());

		// Between start and refresh, one sound is removed, one with a path is added, and one with
		// no path is added; only the one with a path appears after the scan.
		main.getContentResolver().delete(gone, null, null);
		addSound(false, "/storage/emulated/0/Ringtones/new.mp3", "new", "Band", 1000, 1700000300L, RINGTONE);
		addSound(false, null, "no path", "Band", 1000, 1700000400L, RINGTONE);
		choose("refresh files");
		assertEquals(Color.BLACK, ((TextView) row("apple").findViewById(R.id.f2_ListViewTitleTV)).getCurrentTextColor());
		// Until the scan time passes, the progress view shows the scan message.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressBarLLO).getVisibility());
		assertEquals("performing system file scan...", ((TextView) main.findViewById(R.id.progressTV)).getText().toString());

		scan();
		assertEquals(Arrays.asList("apple", "Bell", "new"), titles());
		// After the scan, the text has moved on to the saving stage although the view is already
		// hidden.
		assertEquals("saving data...", ((TextView) main.findViewById(R.id.progressTV)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.progressBarLLO).getVisibility());
		assertEquals("files refresh done", ShadowToast.getTextOfLatestToast());
		assertTrue(((CheckBox) row("Bell").findViewById(R.id.f2_ListViewCB)).isChecked());
		// DATE_ADDED of 1700000300 seconds is stored as an MM/dd/yy string.
		assertEquals(new SimpleDateFormat("MM/dd/yy").format(new Date(1700000300000L)),
				library("SELECT M_DATE_ADDEDSTR FROM MEDIA WHERE M_TITLE = 'new'"));
	}

	/** The host as a current platform is: apps may not send ACTION_MEDIA_MOUNTED. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ProtectedMountedBroadcast extends ShadowContextImpl {
		@Implementation
		@Override
		protected void sendBroadcast(Intent intent) {
			// Only this action is refused with a SecurityException; every other broadcast passes
			// to the normal shadow.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
			}
			super.sendBroadcast(intent);
		}
	}

	@Test
	@Config(shadows = ProtectedMountedBroadcast.class)
	public void refreshWhereTheMountedBroadcastIsRefused() {
		addSound(true, "/system/media/audio/ringtones/Bell.ogg", "Bell", "Android", 1000, 1700000000L, RINGTONE);
		start(pickerIntent(null));
		addSound(false, "/storage/emulated/0/Ringtones/new.mp3", "new", "Band", 1000, 1700000300L, RINGTONE);

		// There is no scan wait here: with the broadcast refused, the refresh finishes at once
		// with the new sound listed.
		choose("refresh files");
		assertEquals(Arrays.asList("Bell", "new"), titles());
		assertEquals(View.GONE, main.findViewById(R.id.progressBarLLO).getVisibility());
		assertEquals("files refresh done", ShadowToast.getTextOfLatestToast());
	}

	/** The app's tasks on a thread of their own that has not run them yet: a list load is in flight when the scan ends. */
	@Test
	public void refreshWaitsForAListLoadInFlight() {
		addSound(true, "/system/media/audio/ringtones/Bell.ogg", "Bell", "Android", 1000, 1700000000L, RINGTONE);
		start(pickerIntent(null));
		// From here on the app's tasks wait in a queue until run by hand, so loads stay pending.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		addSound(false, "/storage/emulated/0/Ringtones/new.mp3", "new", "Band", 1000, 1700000300L, RINGTONE);

		main.findViewById(R.id.bottomMenuSortButton).performClick();
		choose("refresh files");
		// A date sort chosen while the refresh runs queues a list load.
		main.findViewById(R.id.rightMenuSortByDateButton).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MediaStoreProvider.SCAN_MILLIS));
		// Finished tasks post more work, so tasks and looper alternate until the queue stays
		// empty.
		do {
			tasks.runAll();
			idle();
		} while (tasks.hasQueuedTasks());
		assertEquals(View.GONE, main.findViewById(R.id.progressBarLLO).getVisibility());
		// The date sort is newest first: new (1700000300) comes before Bell (1700000000).
		assertEquals(Arrays.asList("new", "Bell"), titles());
		tasks.shutdown();
	}

	@Test
	public void backupAndLoadFromBackup() throws Exception {
		File data = device.newFolder("data");
		// The data directory now points at an empty temporary folder that has no app folder in it.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
		addSound(true, "/system/media/audio/ringtones/Bell.ogg", "Bell", "Android", 1000, 1700000000L, RINGTONE);
		addSound(false, "/storage/emulated/0/Ringtones/apple.mp3", "apple", "Band", 60000, 1700000100L, RINGTONE);
		addSound(false, "/storage/emulated/0/Alarms/siren.mp3", "siren", "Band", 60000, 1700000200L, ALARM);
		start(pickerIntent(null));
		// Where backup writes its copy under external storage.
		File backup = new File(Environment.getExternalStorageDirectory(), "rotatone/backup/rotatoneDB");

		// Before any backup both actions fail with toasts: load finds no file, and backup cannot
		// copy yet.
		choose("load from backup");
		assertEquals("Upload backup failed: cannot find backup file 'rotatoneDB' on SD card root", ShadowToast.getTextOfLatestToast());
		choose("backup");
		assertEquals("Backup failed. Is the SD card available?", ShadowToast.getTextOfLatestToast());

		// The device's layout: the library under the data directory.
		File packageDir = new File(data, "data/" + main.getPackageName());
		packageDir.mkdirs();
		Files.createSymbolicLink(new File(packageDir, "databases").toPath(),
				main.getDatabasePath("rotatoneDB").getParentFile().toPath());
		checkBox("apple").performClick();
		main.findViewById(R.id.topMenuFoldersButton).performClick();
		Dialog folders = ShadowDialog.getLatestDialog();
		((LinearLayout) folders.findViewById(R.id.f2_FoldersDialogFoldersLLO)).getChildAt(0).performClick();
		folders.findViewById(R.id.f2_FoldersDialog_OkButton).performClick();
		idle();
		choose("backup");
		assertEquals("Backup succeded.", ShadowToast.getTextOfLatestToast());
		assertTrue(backup.length() > 0);

		// Checking Bell unchecks apple, as only one sound is picked at a time.
		checkBox("Bell").performClick();
		idle();
		assertFalse(checkBox("apple").isChecked());
		choose("load from backup");
		assertEquals("Uploading database please wait...", ShadowToast.getTextOfLatestToast());
		// The load finishes only after the scan time passes.
		scan();
		assertEquals("Upload from backup complete", ShadowToast.getTextOfLatestToast());
		assertTrue(checkBox("apple").isChecked());
		assertEquals("", library("SELECT C_PREF_DIRSUNSELECTED FROM CONTACTS"));
		// The folder excluded before the load is listed again.
		assertEquals(Arrays.asList("apple", "Bell", "siren"), titles());
		assertEquals(R.drawable.foldericon, shadowOf(((ImageButton) main.findViewById(R.id.topMenuFoldersButton)).getDrawable()).getCreatedFromResId());

		// A copy at the storage root is found first.
		assertTrue(backup.renameTo(new File(Environment.getExternalStorageDirectory(), "rotatoneDB")));
		checkBox("Bell").performClick();
		idle();
		choose("load from backup");
		scan();
		assertTrue(checkBox("apple").isChecked());

		// After Back and a full restart, the restored library still lists all three sounds.
		pressBack();
		controller.pause().stop().destroy();
		start(pickerIntent(null));
		assertEquals(Arrays.asList("apple", "Bell", "siren"), titles());
	}
}
