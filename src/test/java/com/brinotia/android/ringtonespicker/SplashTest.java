/*
 * Checks that the Splash button opens the system sound settings and finishes the activity. It also
 * checks that the install page is logged through the analytics tracker on the first start but not
 * on a second start in the same test.
 */
package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Counts install page views in the log; the tracker logs each dispatched page as the account
	 * id, a space and the page, hence the suffix match.
	 */
	private static long installsTracked() {
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.filter(log -> log.msg.endsWith(" /rotatone/install")).count();
	}

	@Test
	public void buttonOpensSoundSettingsAndOnlyTheFirstStartIsTracked() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Button button = splash.findViewById(R.id.button1);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(1, installsTracked());

		button.performClick();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_SOUND_SETTINGS, started.getAction());
		assertTrue(splash.isFinishing());

		Robolectric.buildActivity(Splash.class).setup();
		assertEquals(1, installsTracked());
	}
}
