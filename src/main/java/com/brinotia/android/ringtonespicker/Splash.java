/*
 * Shows a splash screen whose button opens the system sound settings and closes the splash. On the
 * first launch of a production build it records an install page view through ga, and a shared
 * preference flag ensures the report is made only once.
 */
package com.brinotia.android.ringtonespicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Splash extends Activity {

	SharedPreferences mySharedPrefs;

	Context mContext = this;

	ContentResolver cr = null;

	private String myCurrentBoard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		myCurrentBoard = getString(R.string.myCurrentBoard);

		Button splashButton = (Button) findViewById(R.id.button1);
		splashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
				startActivity(myIntent);
				// Finishing after starting the settings screen keeps Back from returning to the
				// splash.
				finish();
			}

		});
		// track first time initialization
		if (mContext.getString(R.string.production).equals("yes")) {
			if (mySharedPrefs.getBoolean("appinitialized", false) == false) {
				// app is being initialized for the very first time
				mySharedPrefs.edit().putBoolean("appinitialized", true).commit();
				// The flag is committed before reporting, so a failed report is not retried on
				// later launches.
				ga();
			}
		}
	}
	private void ga() {
		// Any exception from the tracker is caught and ignored, so analytics problems do not
		// surface from onCreate.
		try {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker
					.getInstance();

			// The session outlives this activity, so it is bound to the application.
			tracker.startNewSession(mContext
					.getString(R.string.googleTrackingId), getApplicationContext());
			tracker.trackPageView("/" + getString(R.string.myCurrentBoard)
					+ "/install");
			tracker.dispatch();
		} catch (Exception c) {
		}
	}
}
