/*
 * Exercises the per-row actions of the Main picker list under Robolectric: previewing a tone with
 * a tap, ticking a row from the left of its title, changing a sound's registration flags through a
 * long-press menu and its dialog, and each dialog's help icon. Previews are checked on
 * Robolectric's shadow media player, which plays only data sources registered with addMediaInfo.
 * Registration changes are read back both from the app's MEDIA table through library and from the
 * media store through the content resolver.
 */
package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest extends MainHost {
	private static final String BELL = "/system/media/audio/ringtones/Bell.ogg";
	private static final String APPLE = "/storage/emulated/0/Ringtones/apple.mp3";

	/**
	 * Builds the file: URI data source the app is expected to set for a path. It keys addMediaInfo
	 * and is compared with the player's data source.
	 */
	private static DataSource source(String path) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)));
	}

	/**
	 * Sends a down and an up at the same instant at x, with y at 1, so the view sees a short tap
	 * at that spot. The spot matters because the left of a title ticks the row and the rest
	 * previews. It then idles so posted work runs.
	 */
	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
		idle();
	}

	private int titleColor(String title) {
		return ((TextView) row(title).findViewById(R.id.f2_ListViewTitleTV)).getCurrentTextColor();
	}

	/**
	 * Long-clicks the title and checks that the first context menu item is change registration. It
	 * clicks that item and returns the latest dialog, which is the registration dialog.
	 */
	private Dialog openRegistration(String title) {
		row(title).findViewById(R.id.f2_ListViewTitleTV).performLongClick();
		idle();
		AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("change registration", String.valueOf(contextMenu.getListView().getAdapter().getItem(0)));
		shadowOf(contextMenu).clickOnItem(0);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tapOnARowPreviewsItsTone() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer the app creates. The test uses the first one, and the later
		// checks show it is reused for every preview.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay; without such an
		// entry the shadow player does not accept the data source.
		ShadowMediaPlayer.addMediaInfo(source(BELL), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(source(APPLE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		addSound(true, BELL, "Bell", "Android", 1000, 1700000000L, RINGTONE);
		addSound(false, APPLE, "apple", "Band", 1000, 1700000100L, RINGTONE);
		start(pickerIntent(null));
		MediaPlayer player = players.get(0);

		// A click on the path text starts the preview: the row gets the clicked background and its
		// title turns white.
		row("Bell").findViewById(R.id.f2_ListViewFilePathTV).performClick();
		idle();
		assertTrue(player.isPlaying());
		assertEquals(source(BELL), shadowOf(player).getDataSource());
		assertEquals(R.drawable.f2_listviewbackroundonclick, shadowOf(row("Bell").getBackground()).getCreatedFromResId());
		assertEquals(Color.WHITE, titleColor("Bell"));

		// Clicking the same row again stops the preview, and the title turns back to black.
		row("Bell").findViewById(R.id.f2_ListViewFilePathTV).performClick();
		idle();
		assertFalse(player.isPlaying());
		assertEquals(Color.BLACK, titleColor("Bell"));

		View bellTitle = row("Bell").findViewById(R.id.f2_ListViewTitleTV);
		tap(bellTitle, bellTitle.getWidth() - 1);
		assertEquals(source(BELL), shadowOf(player).getDataSource());
		View appleArtist = row("apple").findViewById(R.id.f2_ListViewArtistTV);
		// A tap near the right edge of another row's artist switches the one player to apple, and
		// Bell's title is black again.
		tap(appleArtist, appleArtist.getWidth() - 1);
		assertTrue(player.isPlaying());
		assertEquals(source(APPLE), shadowOf(player).getDataSource());
		assertEquals(Color.BLACK, titleColor("Bell"));
		assertEquals(Color.WHITE, titleColor("apple"));

		// Moving the clock by 1000 ms, apple's registered duration, lets playback end and returns
		// the title to black.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(player.isPlaying());
		assertEquals(Color.BLACK, titleColor("apple"));

		// A reload for a sort ends the preview.
		tap(appleArtist, appleArtist.getWidth() - 1);
		// Sorting reloads the list and stops a preview that is playing.
		main.findViewById(R.id.rightMenuSortByArtistButton).performClick();
		idle();
		assertFalse(player.isPlaying());
		assertEquals(Color.BLACK, titleColor("apple"));

		// The left quarter of a title ticks the row's box instead.
		bellTitle = row("Bell").findViewById(R.id.f2_ListViewTitleTV);
		// x = 1 lies in the left quarter of the title, so the tap ticks Bell instead of previewing
		// it.
		tap(bellTitle, 1);
		assertFalse(player.isPlaying());
		assertTrue(((CheckBox) row("Bell").findViewById(R.id.f2_ListViewCB)).isChecked());
	}

	@Test
	public void changeRegistrationWritesTheFlagsToBothStores() {
		addSound(true, BELL, "Bell", "Android", 1000, 1700000000L, RINGTONE);
		// The path and title carry an apostrophe, which the SQL below doubles as 'it''s'.
		String quoted = "/storage/emulated/0/Ringtones/it's.ogg";
		// RINGTONE | ALARM sets two flags, which the dialog shows as two ticked boxes.
		addSound(false, quoted, "it's", "Band", 1000, 1700000100L, RINGTONE | ALARM);
		start(pickerIntent(null));

		Dialog dialog = openRegistration("it's");
		assertEquals("it's", ((TextView) dialog.findViewById(R.id.f2_RegisterDialogTitleTV)).getText().toString());
		assertEquals("/storage/emulated/0/Ringtones/", ((TextView) dialog.findViewById(R.id.f2_RegisterDialogPathTV)).getText().toString());
		CheckBox ringtone = dialog.findViewById(R.id.f2_RegisterDialog_RegRingtoneCB);
		CheckBox alarm = dialog.findViewById(R.id.f2_RegisterDialog_RegAlarmCB);
		CheckBox music = dialog.findViewById(R.id.f2_RegisterDialog_RegMusicCB);
		assertTrue(ringtone.isChecked());
		assertTrue(alarm.isChecked());
		assertFalse(music.isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.f2_RegisterDialog_RegNotificationCB)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.f2_RegisterDialog_RegPodCastCB)).isChecked());

		// Unticking both leaves no type chosen, so save only shows a toast and the dialog stays
		// open.
		ringtone.performClick();
		alarm.performClick();
		dialog.findViewById(R.id.f2_RegisterDialog_SaveButton).performClick();
		assertEquals("you must choose at least 1", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// With music ticked, save asks for confirmation. The negative button leaves the library as
		// it was, with M_ISRINGTONE still 1.
		music.performClick();
		dialog.findViewById(R.id.f2_RegisterDialog_SaveButton).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1", library("SELECT M_ISRINGTONE FROM MEDIA WHERE M_TITLE = 'it''s'"));

		// The positive button closes the dialog and writes the flags: M_ISRINGTONE becomes 0 and
		// M_ISMUSIC becomes 1.
		dialog.findViewById(R.id.f2_RegisterDialog_SaveButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("0", library("SELECT M_ISRINGTONE FROM MEDIA WHERE M_TITLE = 'it''s'"));
		assertEquals("1", library("SELECT M_ISMUSIC FROM MEDIA WHERE M_TITLE = 'it''s'"));
		// The same flags are read from the media store by _data, served here by
		// MediaStoreProvider. The quoted path goes in as a selection argument.
		Cursor media = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"is_ringtone", "is_alarm", "is_music"},
				"_data = ?", new String[] {quoted}, null);
		media.moveToFirst();
		assertEquals(0, media.getInt(0));
		assertEquals(0, media.getInt(1));
		assertEquals(1, media.getInt(2));
		media.close();
		// As a music-only sound it drops out of the list, as Song does in the picker tests.
		assertFalse(titles().contains("it's"));
	}

	@Test
	public void eachDialogsHelpIconShowsItsOwnHelp() {
		addSound(true, BELL, "Bell", "Android", 1000, 1700000000L, RINGTONE);
		start(pickerIntent(null));
		// Each row pairs a top menu button with the help icon of the dialog it opens, in the same
		// order as helps.
		int[][] buttonsAndIcons = {
				{R.id.topMenuFoldersButton, R.id.f2_FoldersDialog_HelpImageView},
				{R.id.topMenuArtistButton, R.id.f2_ArtistDialog_HelpImageView},
				{R.id.topMenuFileTypesButton, R.id.f2_FileTypesDialog_HelpImageView}};
		String[] helps = {"which folders to show", "include or exclude artists", "which kind of files"};
		for (int i = 0; i < helps.length; i++) {
			// No idle runs between the clicks, so each dialog must be showing as soon as its
			// button is clicked.
			main.findViewById(buttonsAndIcons[i][0]).performClick();
			ShadowDialog.getLatestDialog().findViewById(buttonsAndIcons[i][1]).performClick();
			assertHelp(helps[i]);
		}
		openRegistration("Bell").findViewById(R.id.f2_RegisterDialog_HelpImageView).performClick();
		assertHelp("Use this screen to change a file's registration");
	}

	/**
	 * Checks that the latest alert dialog is titled Help, has an Ok button and has a message
	 * containing the text.
	 */
	private static void assertHelp(String text) {
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		assertTrue(shadowOf(help).getMessage().toString().contains(text));
		assertEquals("Ok", help.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
