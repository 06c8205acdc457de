/*
 * Drives the picker's list through its filters, dialogs, view options and sort menu, clicking real
 * views and reading back titles, row views and button art. startWithSounds seeds seven sounds
 * across both storages and all five types, and the default types show five of them. Each test
 * changes a control and compares the titles in the adapter's cursor. The helpers run the main
 * looper after every click, so dialogs appear and the list reloads before anything is asserted.
 * Cancel and full restarts show which choices are kept.
 */
package com.brinotia.android.ringtonespicker;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListViewTest extends MainHost {
	/**
	 * The apostrophe checks that folder names survive SQL quoting; the folders dialog shows it
	 * doubled.
	 */
	private static final String QUOTED_FOLDER = "/storage/emulated/0/it's mine/";

	/**
	 * The default types are ringtone, alarm and notification, so Song (music only) and cast
	 * (podcast) stay hidden while hum shows through its ringtone flag; titles sort without regard
	 * to case, putting apple before Bell.
	 */
	private void startWithSounds() {
		addSound(true, "/system/media/audio/ringtones/Bell.ogg", "Bell", "Android", 125000, 1700000000L, RINGTONE);
		addSound(true, "/system/media/audio/alarms/wake.ogg", "wake", "Android", 3000, 1700100000L, ALARM);
		addSound(true, "/system/media/audio/notifications/Ding.ogg", "Ding", "Android", 900, 1700200000L, NOTIFICATION);
		addSound(false, "/storage/emulated/0/Ringtones/apple.mp3", "apple", "Band", 61000, 1700300000L, RINGTONE);
		addSound(false, QUOTED_FOLDER + "hum.mp3", "hum", "O'Neil", 30000, 1700400000L, RINGTONE | MUSIC);
		addSound(false, "/storage/emulated/0/Music/Song.mp3", "Song", "Band", 200000, 1700500000L, MUSIC);
		addSound(false, "/storage/emulated/0/Podcasts/cast.mp3", "cast", "Radio", 900000, 1700600000L, PODCAST);
		start(pickerIntent(null));
		assertEquals(asList("apple", "Bell", "Ding", "hum", "wake"), titles());
	}

	/**
	 * Returns the newest dialog, which is the right one only if the click opened a dialog.
	 */
	private Dialog open(int buttonId) {
		main.findViewById(buttonId).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static CheckBox box(Dialog dialog, int id) {
		return dialog.findViewById(id);
	}

	/**
	 * Idling after each click lets the dialog's handlers and any list reload finish before the
	 * next step.
	 */
	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	/** The check box of the folders or artists dialog whose text is given. */
	private static CheckBox box(Dialog dialog, int listId, String text) {
		// Boxes are matched by their shown text, so a folder must be given in the
		// doubled-apostrophe form the dialog uses; a text with no box fails the test.
		LinearLayout boxes = dialog.findViewById(listId);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			if (text.equals(((CheckBox) boxes.getChildAt(i)).getText().toString())) {
				return (CheckBox) boxes.getChildAt(i);
			}
		}
		throw new AssertionError("no box for " + text);
	}

	/**
	 * The resource the button's current image came from, used to tell the red icon from the plain
	 * one.
	 */
	private int icon(int buttonId) {
		return shadowOf(((ImageButton) main.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
	}

	private int background(int buttonId) {
		return shadowOf(main.findViewById(buttonId).getBackground()).getCreatedFromResId();
	}

	@Test
	public void storageBoxesFilterAndOneAlwaysStaysOn() {
		startWithSounds();
		CheckBox internal = main.findViewById(R.id.topMenuInternalCB);
		CheckBox external = main.findViewById(R.id.topMenuExternalCB);

		// Unticking internal leaves only the external sounds.
		internal.performClick();
		idle();
		assertEquals(asList("apple", "hum"), titles());

		// Unticking the only box still on may not empty the list: external goes off and internal
		// comes back on, so just the three internal sounds remain.
		external.performClick();
		idle();
		assertTrue(internal.isChecked());
		assertFalse(external.isChecked());
		assertEquals(asList("Bell", "Ding", "wake"), titles());

		// The layout around the box toggles it too; with both storages on, all five return.
		main.findViewById(R.id.topMenuExternalCBLLO).performClick();
		idle();
		assertTrue(external.isChecked());
		assertEquals(asList("apple", "Bell", "Ding", "hum", "wake"), titles());
	}

	@Test
	public void fileTypesDialogChoosesTheTypesShown() {
		startWithSounds();
		Dialog dialog = open(R.id.topMenuFileTypesButton);
		assertTrue(box(dialog, R.id.f2_FileTypesDialog_RegRingtonesCB).isChecked());
		assertTrue(box(dialog, R.id.f2_FileTypesDialog_RegAlarmsCB).isChecked());
		assertTrue(box(dialog, R.id.f2_FileTypesDialog_RegNotificationsCB).isChecked());
		assertFalse(box(dialog, R.id.f2_FileTypesDialog_RegMusicCB).isChecked());
		assertFalse(box(dialog, R.id.f2_FileTypesDialog_RegPodCastCB).isChecked());

		// Music on and ringtones off make the shown types alarm, notification and music: apple and
		// Bell drop out, and Song and hum (through its music flag) come in.
		click(dialog, R.id.f2_FileTypesDialog_RegMusicCB);
		click(dialog, R.id.f2_FileTypesDialog_RegRingtonesCB);
		click(dialog, R.id.f2_FileTypesDialog_OkButton);
		assertEquals(asList("Ding", "hum", "Song", "wake"), titles());
		assertEquals(R.drawable.filesiconred, icon(R.id.topMenuFileTypesButton));

		// The last type shown cannot be taken away.
		dialog = open(R.id.topMenuFileTypesButton);
		// Alarm and notification go off, but the click on music is refused, so hum and Song, the
		// two music sounds, remain.
		click(dialog, R.id.f2_FileTypesDialog_RegAlarmsCB);
		click(dialog, R.id.f2_FileTypesDialog_RegNotificationsCB);
		click(dialog, R.id.f2_FileTypesDialog_RegMusicCB);
		click(dialog, R.id.f2_FileTypesDialog_OkButton);
		assertEquals(asList("hum", "Song"), titles());

		dialog = open(R.id.topMenuFileTypesButton);
		// Adding the other four types shows all seven sounds and brings back the plain icon.
		for (int id : new int[] {R.id.f2_FileTypesDialog_RegRingtonesCB, R.id.f2_FileTypesDialog_RegAlarmsCB,
				R.id.f2_FileTypesDialog_RegNotificationsCB, R.id.f2_FileTypesDialog_RegPodCastCB}) {
			click(dialog, id);
		}
		click(dialog, R.id.f2_FileTypesDialog_OkButton);
		assertEquals(7, titles().size());
		assertEquals(R.drawable.filesicon, icon(R.id.topMenuFileTypesButton));
	}

	@Test
	public void foldersDialogHidesUntickedFolders() {
		startWithSounds();
		Dialog dialog = open(R.id.topMenuFoldersButton);
		// Folder texts carry the SQL-doubled apostrophe, so the box is looked up in that form.
		String quoted = QUOTED_FOLDER.replace("'", "''");
		assertTrue(box(dialog, R.id.f2_FoldersDialogFoldersLLO, quoted).isChecked());
		// Seven folders, one per seeded sound, including those of Song and cast even though their
		// type hides them.
		assertEquals(7, ((LinearLayout) dialog.findViewById(R.id.f2_FoldersDialogFoldersLLO)).getChildCount());
		box(dialog, R.id.f2_FoldersDialogFoldersLLO, quoted).performClick();
		click(dialog, R.id.f2_FoldersDialog_OkButton);
		assertEquals(asList("apple", "Bell", "Ding", "wake"), titles());
		assertEquals(R.drawable.foldericonred, icon(R.id.topMenuFoldersButton));

		dialog = open(R.id.topMenuFoldersButton);
		assertFalse(box(dialog, R.id.f2_FoldersDialogFoldersLLO, quoted).isChecked());
		assertTrue(box(dialog, R.id.f2_FoldersDialogFoldersLLO, "/storage/emulated/0/Ringtones/").isChecked());
		// With one folder unticked, Check All ticks them all; pressed again with all ticked, it
		// unticks them all.
		click(dialog, R.id.f2_FoldersDialog_CheckAllButton);
		assertTrue(box(dialog, R.id.f2_FoldersDialogFoldersLLO, quoted).isChecked());
		click(dialog, R.id.f2_FoldersDialog_CheckAllButton);
		assertFalse(box(dialog, R.id.f2_FoldersDialogFoldersLLO, "/storage/emulated/0/Ringtones/").isChecked());
		// Cancel drops those changes, so the earlier choice still hides hum.
		click(dialog, R.id.f2_FoldersDialog_CancelButton);
		assertEquals(asList("apple", "Bell", "Ding", "wake"), titles());

		dialog = open(R.id.topMenuFoldersButton);
		click(dialog, R.id.f2_FoldersDialog_CheckAllButton);
		click(dialog, R.id.f2_FoldersDialog_OkButton);
		assertEquals(asList("apple", "Bell", "Ding", "hum", "wake"), titles());
		assertEquals(R.drawable.foldericon, icon(R.id.topMenuFoldersButton));
	}

	@Test
	public void artistsDialogHidesUntickedArtists() {
		startWithSounds();
		Dialog dialog = open(R.id.topMenuArtistButton);
		// Artist texts keep the single apostrophe. Unticking O'Neil and Band hides hum and apple,
		// leaving the three Android sounds.
		box(dialog, R.id.f2_ArtistDialogFoldersLLO, "O'Neil").performClick();
		box(dialog, R.id.f2_ArtistDialogFoldersLLO, "Band").performClick();
		click(dialog, R.id.f2_ArtistDialog_OkButton);
		assertEquals(asList("Bell", "Ding", "wake"), titles());
		assertEquals(R.drawable.artisticonred, icon(R.id.topMenuArtistButton));

		dialog = open(R.id.topMenuArtistButton);
		assertFalse(box(dialog, R.id.f2_ArtistDialogFoldersLLO, "O'Neil").isChecked());
		assertTrue(box(dialog, R.id.f2_ArtistDialogFoldersLLO, "Android").isChecked());
		click(dialog, R.id.f2_ArtistDialog_CheckAllButton);
		click(dialog, R.id.f2_ArtistDialog_OkButton);
		assertEquals(5, titles().size());
		assertEquals(R.drawable.artisticon, icon(R.id.topMenuArtistButton));
	}

	@Test
	public void viewingOptionsShapeTheRows() {
		startWithSounds();
		Dialog dialog = open(R.id.bottomMenuOptionsButton);
		assertTrue(box(dialog, R.id.f2_OptionsDialog_ShowIndexerCB).isChecked());
		assertTrue(box(dialog, R.id.f2_OptionsDialog_ShowArtistCB).isChecked());
		assertTrue(box(dialog, R.id.f2_OptionsDialog_ShowFullPathCB).isChecked());
		assertFalse(box(dialog, R.id.f2_OptionsDialog_ShowDurationCB).isChecked());
		assertFalse(box(dialog, R.id.f2_OptionsDialog_ShowDateCreatedCB).isChecked());
		assertTrue(box(dialog, R.id.f2_OptionsDialog_SmallTextCB).isChecked());

		// Bell lasts 125000 ms, which is 125 seconds, shown as 02:05.
		click(dialog, R.id.f2_OptionsDialog_ShowDurationCB);
		click(dialog, R.id.f2_OptionsDialog_OkButton);
		assertEquals("02:05", text(row("Bell"), R.id.f2_ListViewFileDurationTV));

		dialog = open(R.id.bottomMenuOptionsButton);
		// Duration and date share one text view, so ticking date unticks duration. The size boxes
		// act as a choice of one: a second click leaves large ticked and small off.
		click(dialog, R.id.f2_OptionsDialog_ShowArtistCB);
		click(dialog, R.id.f2_OptionsDialog_ShowDateCreatedCB);
		assertFalse(box(dialog, R.id.f2_OptionsDialog_ShowDurationCB).isChecked());
		click(dialog, R.id.f2_OptionsDialog_LargeTextCB);
		click(dialog, R.id.f2_OptionsDialog_LargeTextCB);
		assertTrue(box(dialog, R.id.f2_OptionsDialog_LargeTextCB).isChecked());
		assertFalse(box(dialog, R.id.f2_OptionsDialog_SmallTextCB).isChecked());
		click(dialog, R.id.f2_OptionsDialog_OkButton);

		View bell = row("Bell");
		assertEquals(View.GONE, bell.findViewById(R.id.f2_ListViewArtistTV).getVisibility());
		// DATE_ADDED is in seconds; multiplied by 1000 it gives the MM/dd/yy date shown in the
		// duration's text view.
		assertEquals(new java.text.SimpleDateFormat("MM/dd/yy").format(new java.util.Date(1700000000000L)),
				text(bell, R.id.f2_ListViewFileDurationTV));
		assertEquals(25f, ((TextView) bell.findViewById(R.id.f2_ListViewTitleTV)).getTextSize(), 0.01f);

		dialog = open(R.id.bottomMenuOptionsButton);
		click(dialog, R.id.f2_OptionsDialog_ShowFullPathCB);
		click(dialog, R.id.f2_OptionsDialog_OkButton);
		// With the path off but the date still on, the path view keeps its space and the row
		// holding it stays shown.
		assertEquals(View.INVISIBLE, row("Bell").findViewById(R.id.f2_ListViewFilePathTV).getVisibility());
		assertEquals(View.VISIBLE, ((View) row("Bell").findViewById(R.id.f2_ListViewFilePathTV).getParent()).getVisibility());

		dialog = open(R.id.bottomMenuOptionsButton);
		// Date was the last of duration and date still on; with it and the path both off, the
		// whole row holding them is gone.
		click(dialog, R.id.f2_OptionsDialog_ShowDateCreatedCB);
		click(dialog, R.id.f2_OptionsDialog_OkButton);
		assertEquals(View.GONE, ((View) row("Bell").findViewById(R.id.f2_ListViewFilePathTV).getParent()).getVisibility());
	}

	@Test
	public void sortMenuOrdersTheList() {
		startWithSounds();
		View sortMenu = main.findViewById(R.id.rightMenuLL);
		main.findViewById(R.id.bottomMenuSortButton).performClick();
		assertEquals(View.VISIBLE, sortMenu.getVisibility());
		// a drag on the list closes it
		long now = SystemClock.uptimeMillis();
		// An 80-pixel upward drag, from y 100 to y 20.
		list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 20, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 20, 0));
		idle();
		assertEquals(View.GONE, sortMenu.getVisibility());

		// Orders traced from the seeded values: length shortest first (Ding 900 ms up to Bell
		// 125000 ms), date newest first (hum 1700400000 down to Bell 1700000000), path ascending
		// with the it's-mine folder before Ringtones, and title and artist descending (O'Neil,
		// then Band, then Android).
		Object[][] sorts = {
				{R.id.rightMenuSortByArtistButton, asList("hum", "apple", "Bell", "wake", "Ding")},
				{R.id.rightMenuSortByLengthButton, asList("Ding", "wake", "hum", "apple", "Bell")},
				{R.id.rightMenuSortByTitleButton, asList("wake", "hum", "Ding", "Bell", "apple")},
				{R.id.rightMenuSortByPathButton, asList("hum", "apple", "wake", "Ding", "Bell")},
				{R.id.rightMenuSortByDateButton, asList("hum", "apple", "Ding", "wake", "Bell")}};
		for (Object[] sort : sorts) {
			// The menu is reopened each round. Each choice closes it and gives the pressed
			// background to the chosen button only.
			main.findViewById(R.id.bottomMenuSortButton).performClick();
			main.findViewById((Integer) sort[0]).performClick();
			idle();
			assertEquals(sort[1], titles());
			assertEquals(View.GONE, sortMenu.getVisibility());
			assertEquals(R.drawable.main_sortmenubuttonbrpressed, background((Integer) sort[0]));
			assertEquals(R.drawable.main_sortmenubuttonbrunpressed, background(R.id.rightMenuSortByCheckedButton));
		}
		// Checking Ding and then sorting by checked brings it to the top.
		row("Ding").findViewById(R.id.f2_ListViewCB).performClick();
		main.findViewById(R.id.rightMenuSortByCheckedButton).performClick();
		idle();
		assertEquals("Ding", titles().get(0));
		assertEquals(R.drawable.main_sortmenubuttonbrpressed, background(R.id.rightMenuSortByCheckedButton));
	}

	/** Flings the list and returns what the indexer showed, or null; it must hide at rest. */
	private String fling() {
		TextView indexer = main.findViewById(R.id.indexerTV);
		// A fast fling starts scrolling. The looper then steps one task at a time, at most 40,
		// until the indexer appears, and runs ten more seconds so the indexer must have hidden
		// again.
		list().fling(8000);
		String shown = null;
		ShadowLooper looper = shadowOf(getMainLooper());
		for (int i = 0; i < 40 && shown == null; i++) {
			looper.runOneTask();
			if (indexer.getVisibility() == View.VISIBLE) {
				shown = indexer.getText().toString();
			}
		}
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, indexer.getVisibility());
		return shown;
	}

	private void sortBy(int buttonId) {
		main.findViewById(buttonId).performClick();
		idle();
	}

	@Test
	public void indexerFollowsTheSortWhileFlung() {
		// Forty sounds, four per letter from a to j: folder, title and artist take the letter, the
		// duration is i seconds (0 to 39 s) and the dates are a day apart, so every sort gives the
		// indexer something to show.
		for (int i = 0; i < 40; i++) {
			addSound(false, "/storage/emulated/0/Ringtones/" + (char) ('a' + i / 4) + "/t" + i + ".ogg",
					(char) ('a' + i / 4) + " tone", "Artist " + (char) ('a' + i / 4), 1000 * i, 1700000000L + 86400L * i, RINGTONE);
		}
		start(pickerIntent(null));
		// The title sort shows the letter upper-cased.
		assertTrue(fling().matches("[A-J]"));
		sortBy(R.id.rightMenuSortByArtistButton);
		assertTrue(fling().matches("Artist [a-j]"));
		sortBy(R.id.rightMenuSortByPathButton);
		assertTrue(fling().matches("/storage/emulated/0/Ringtones/[a-j]/"));
		sortBy(R.id.rightMenuSortByLengthButton);
		assertTrue(fling().matches("00:[0-3][0-9]"));
		sortBy(R.id.rightMenuSortByDateButton);
		assertTrue(fling().matches("\\d\\d/\\d\\d/\\d\\d"));
		sortBy(R.id.rightMenuSortByCheckedButton);
		// The checked sort shows no indexer.
		assertNull(fling());

		sortBy(R.id.rightMenuSortByTitleButton);
		Dialog dialog = open(R.id.bottomMenuOptionsButton);
		// Unticking the option stops the indexer even on the title sort.
		click(dialog, R.id.f2_OptionsDialog_ShowIndexerCB);
		click(dialog, R.id.f2_OptionsDialog_OkButton);
		assertNull(fling());

		// Switched off, it stays off after a new start.
		controller.pause().stop().destroy();
		start(pickerIntent(null));
		assertNull(fling());
	}

	@Test
	public void choicesAreKeptAcrossStarts() {
		startWithSounds();
		// External only, music added, the Ringtones folder and O'Neil removed: apple and hum drop
		// out, cast stays hidden as a podcast, and Song is left.
		main.findViewById(R.id.topMenuInternalCBLLO).performClick();
		idle();
		Dialog dialog = open(R.id.topMenuFileTypesButton);
		click(dialog, R.id.f2_FileTypesDialog_RegMusicCB);
		click(dialog, R.id.f2_FileTypesDialog_OkButton);
		dialog = open(R.id.topMenuFoldersButton);
		box(dialog, R.id.f2_FoldersDialogFoldersLLO, "/storage/emulated/0/Ringtones/").performClick();
		click(dialog, R.id.f2_FoldersDialog_OkButton);
		dialog = open(R.id.topMenuArtistButton);
		box(dialog, R.id.f2_ArtistDialogFoldersLLO, "O'Neil").performClick();
		click(dialog, R.id.f2_ArtistDialog_OkButton);
		dialog = open(R.id.bottomMenuOptionsButton);
		click(dialog, R.id.f2_OptionsDialog_ShowArtistCB);
		click(dialog, R.id.f2_OptionsDialog_MediumTextCB);
		click(dialog, R.id.f2_OptionsDialog_OkButton);
		sortBy(R.id.rightMenuSortByLengthButton);
		assertEquals(asList("Song"), titles());

		// A full teardown and fresh start must restore every filter, icon, the sort button, the
		// hidden artist and the medium text size of 20.
		controller.pause().stop().destroy();
		start(pickerIntent(null));
		assertEquals(asList("Song"), titles());
		assertFalse(((CheckBox) main.findViewById(R.id.topMenuInternalCB)).isChecked());
		assertEquals(R.drawable.filesiconred, icon(R.id.topMenuFileTypesButton));
		assertEquals(R.drawable.foldericonred, icon(R.id.topMenuFoldersButton));
		assertEquals(R.drawable.artisticonred, icon(R.id.topMenuArtistButton));
		assertEquals(R.drawable.main_sortmenubuttonbrpressed, background(R.id.rightMenuSortByLengthButton));
		assertEquals(View.GONE, row("Song").findViewById(R.id.f2_ListViewArtistTV).getVisibility());
		assertEquals(20f, ((TextView) row("Song").findViewById(R.id.f2_ListViewTitleTV)).getTextSize(), 0.01f);
	}
}
